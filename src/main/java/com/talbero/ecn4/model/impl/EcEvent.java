package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IEcEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of the corresponding domain object interface.
 */
public class EcEvent extends AbstractEcEvent implements IEcEvent {

    /**
     * No-argument constructor, not for directly building instances.
     */
    protected EcEvent() {
        // NOP
    }

    /**
     * Constructor with a given key, not for general usage.
     */
    protected EcEvent(long inKey) {
        // The key is passed to the superclass unchanged.
        super(inKey);
    }

    /**
     * {@inheritDoc}.
     */
    @NotNull
    @Override
    public EcEventNaturalKey getNaturalKey() {
        // Built from the CHE id and the timestamp of the event
        return EcEventNaturalKey.get(getCheId() + " at " + getTimestamp().getTime());
    }

    /**
     * Uses the timestamp's string form for display, whereas the natural key uses its millisecond
     * value.
     */
    @NotNull
    @Override
    /* package */ String computeEntityName() {
        String result = getCheId() + " at " + getTimestamp();
        return result;
    }
}
