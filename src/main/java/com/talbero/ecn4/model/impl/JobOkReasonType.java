package com.talbero.ecn4.model.impl;

/**
 * Represents why a particular job could be assigned to an ITV.
 */
public enum JobOkReasonType {

    /**
     * UNKNOWN is used when none of the specific reasons applies.
     */
    UNKNOWN,
    MATCHED_DEDICATED_POW,
    INDIRECT_LINKAGE,
    MATCHED_CHE_RANGE
}
