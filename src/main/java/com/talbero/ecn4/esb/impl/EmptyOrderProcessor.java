package com.talbero.ecn4.esb.impl;

import com.talbero.ecn4.model.impl.WorkAssignment;

import org.jetbrains.annotations.NotNull;

/**
 * Default empty implementation of the {@link IOrderProcessor} interface. This implementation is needed in case we want
 * to inject an empty implementation into the ECN4 context object so we do not have to check if the {@link IOrderProcessor}
 * object is available during runtime or not.
 *
 */
public final class EmptyOrderProcessor extends AbstractOrderProcessor {

    /**
     * Initializes the service.
     */
    @Override
    protected void initService() {
        // nothing to do
    }

    /**
     * Destroys the service.
     */
    @Override
    protected void destroyService() {
        // nothing to do
    }

    /**
     * Do nothing.
     *
     * @param inWorkAssignment The assignment information which is to be sent to external systems, e.g. TOS.
     */
    @Override
    public void submitJob(@NotNull final WorkAssignment inWorkAssignment) {
        // nothing to do
    }
}
