package com.talbero.ecn4.mapper.api;

/**
 * Identifies the originator that updated a DO.
 */
public enum Updater {
    /**
     * Declaration order fixes ordinal values, so insert new constants at the end.
     */
    CACHE,
    XPS_CHECK_TOOL,
    XPS_MANUAL_MOVE_COMPLETION,
    XPS_EXCH_LANE_DLVR,
    XPS_EXCH_LANE_RCVL,
    ECN4
}
