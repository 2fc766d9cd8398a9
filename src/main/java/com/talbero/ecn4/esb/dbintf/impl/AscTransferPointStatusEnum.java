package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.util.Ecn4Util;

import org.jetbrains.annotations.NotNull;

/**
 * The declaration order gives the numeric codes 0 to 4, so reordering the constants changes the
 * meaning of the codes.
 */
public enum AscTransferPointStatusEnum {
    /**
     * A value of 0 means no spreader/cassette is on the transfer point.
     */
    UnOccupied,
    /**
     * A value of 1 means a container is on the guide plates, ISO Container or Empty
     */
    OccupiedByContainer,
    /**
     * A value of 2 means there is bare chassis or cassette on the transfer point or special mode is on.
     */
    OccupiedByBareChassisOrCassette,
    /**
     * A value of 3 means there is container on chassis or cassette, ISO Container or Empty
     */
    OccupiedByContainerOnChassisOrCassette,
    /**
     * A value of 4 means there is road truck with or without container
     */
    OccupiedByRoadTruck;

    public
    @NotNull
    String getStafString() {
        return Ecn4Util.getVerboseToString(this);
    }

    public static @NotNull
    AscTransferPointStatusEnum valueOf(int inIndex) {
        // Maps a numeric code to its constant by position. An index outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        return values()[inIndex];
    }
}
