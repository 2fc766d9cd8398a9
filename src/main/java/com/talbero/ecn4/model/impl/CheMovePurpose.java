package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4Util;

import org.jetbrains.annotations.NotNull;

/**
 * The purpose of a move which will be done by the Che is one of the enumeration values in the following list:
 * <ul>
 * <li>Unknown</li>
 * <li>Transfer_In</li>
 * <li>Transfer_Out</li>
 * <li>Intrastack</li>
 * <li>Split_Transfer_In</li>
 * <li>Split_Transfer_Out</li>
 * <li>Split_Intrastack</li>
 * <li>Rehandle</li>
 * <li>Preposition</li>
 * <li>Housekeeping</li>
 * </ul>
 * <p>
 * Each of the enumeration values should be mutually exclusive.
 * </p>
 */
public enum CheMovePurpose {
    /**
     * Order matters: valueOf(int) maps indexes by ordinal, so new values belong at the end and
     * existing ones must keep their position.
     */
    Unknown,
    Transfer_In,
    Transfer_Out,
    Intrastack,
    Split_Transfer_In,
    Split_Transfer_Out,
    Split_Intrastack,
    Rehandle,
    Preposition,
    Housekeeping;

    /**
     * @return the XML value to use for this {@code enum}
     */
    
    @NotNull
    public String getXmlRdtString() {
        // The constant name is sent as the XML value, so renaming a value changes the output.
        return name();
    }

    /**
     * Returns the move purpose with the given ordinal.
     */
    @NotNull
    public static CheMovePurpose valueOf(int inIndex) {
        // An index outside 0..9 throws ArrayIndexOutOfBoundsException.
        return CheMovePurpose.values()[inIndex];
    }

    @NotNull
    public String getStafString() {
        return Ecn4Util.getVerboseToString(this);
    }

}
