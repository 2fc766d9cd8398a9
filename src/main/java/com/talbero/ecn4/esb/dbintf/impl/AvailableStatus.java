/*
 * Lists five availability states and turns each one into display text, returning "Undefined" for
 * null and "Unsupported Status" for any state the switch does not list.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum AvailableStatus {
    UNAVAILABLE,
    AVAILABLE,
    UNAVAILABLE_SC_OCCUPIED,
    AVAILABLE_SC_OCCUPIED,
    AVAILABLE_ASC_ASSIGNED;


    /**
     * Null is handled before the switch because switching on a null enum throws a
     * NullPointerException.
     */
    @NotNull
    public static String getAvailableStatusString(@Nullable AvailableStatus inStatus) {
        if (inStatus == null) {
            return UNDEFINED;
        }
        switch (inStatus) {
            case UNAVAILABLE:
                return "Unavailable";
            case AVAILABLE:
                return "Available";
            case UNAVAILABLE_SC_OCCUPIED:
                return "Unavailable SC Occupied";
            case AVAILABLE_SC_OCCUPIED:
                return "Available SC Occupied";
            case AVAILABLE_ASC_ASSIGNED:
                return "Available ASC Occupied";
            default:
                return NOT_SUPPORTED;
        }
    }

    private static final String UNDEFINED = "Undefined";
    private static final String NOT_SUPPORTED = "Unsupported Status";
}
