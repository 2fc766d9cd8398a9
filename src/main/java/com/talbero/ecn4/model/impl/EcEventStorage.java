/*
 * Holds an event's name, type and sub-type; the package-private constructor sets all three, and
 * with getters only, the values stay fixed after construction.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Storage container for event type, sub-type and name
 */
public class EcEventStorage {

    private String _name = null;
    private EcEventType _ecEventType = null;
    private EcEventSubType _eventSubType = null;

    EcEventStorage(@NotNull String inName, @NotNull EcEventType inEcEventType, @NotNull EcEventSubType inEcEventSubType) {
        _name = inName;
        _ecEventType = inEcEventType;
        _eventSubType = inEcEventSubType;
    }

    public String getName() {
        return _name;
    }

    public EcEventType getEcEventType() {
        return _ecEventType;
    }

    public EcEventSubType getEventSubType() {
        return _eventSubType;
    }
}
