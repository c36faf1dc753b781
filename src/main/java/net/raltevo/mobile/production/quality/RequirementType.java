package net.raltevo.mobile.production.quality;

/**
 * Package-private, so only classes in this package can use these types.
 */
enum RequirementType {
    BOOLEAN,
    NUMERIC,
    TEXT,
    RANGE,
    DICTIONARY,
    LIST
}
