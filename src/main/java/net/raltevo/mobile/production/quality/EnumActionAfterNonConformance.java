package net.raltevo.mobile.production.quality;

/**
 * Package-private, so only types in this package can refer to it.
 */
enum EnumActionAfterNonConformance {
    CREATE_PRODUCTION_ORDER, CREATE_TASK;
}
