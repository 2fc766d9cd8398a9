// Stand-in for the cache library's set of basic lengths a stack accepts (not served by any registry).
package com.talbero.xpscache.yardmodel.api;

/**
 * The basic container lengths a stack accepts.
 */
public enum EquipmentBasicLengthSetType {
    BASIC_LENGTH_SET_NONE,
    BASIC_LENGTH_20s_ONLY,
    BASIC_LENGTH_40s_ONLY,
    BASIC_LENGTH_20s_40s
}
