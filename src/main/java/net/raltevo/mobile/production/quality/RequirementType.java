/*
 * Kinds of value a requirement expects, from boolean to list.
 */
package net.raltevo.mobile.production.quality;

enum RequirementType {
    BOOLEAN,
    NUMERIC,
    TEXT,
    RANGE,
    DICTIONARY,
    LIST
}
