/*
 * Immutable holder for a chassis or cassette id with integer length and height; all three are set
 * once in the constructor and only read afterwards.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Chassis or cassette details info
 */
class ChassisDetails {

    private final String _id;
    private final int _length;
    private final int _height;

    /**
     * Constructor
     */
    ChassisDetails(@NotNull String inId, int inLength, int inHeight) {
        _id = inId;
        _length = inLength;
        _height = inHeight;
    }

    public String getId() {
        return _id;
    }

    public int getLength() {
        return _length;
    }

    public int getHeight() {
        return _height;
    }
}
