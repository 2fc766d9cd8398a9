package com.talbero.ecn4.esb.impl;

import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.esb.api.IInventorySynchronizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default empty implementation of the {@link IInventorySynchronizer} interface. This implementation is needed in case
 * we want to inject an empty implementation into the ECN4 context object so we do not have to check if the
 * {@link IInventorySynchronizer} object is available during runtime or not.
 *
 */
public final class EmptyInventorySynchronizer extends AbstractService implements IInventorySynchronizer {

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
     */
    @Override
    public void synchronize() {
        // nothing to do
    }

    /**
     * Always return <code>null</code>.
     *
     * @param inSlot the container slot
     * @return always <code>null</code>
     */
    @Override
    @Nullable
    public AscContainer getContainerAtPosition(@NotNull final String inSlot) {
        // Callers get null for every slot, which they must already handle as "no container known
        // there".
        return null;
    }

    /**
     * Do nothing.
     *
     * @param inContainer the ECN4 container object reference
     * @param inSlot      The container Position
     */
    @Override
    public void setContainerAtPosition(@NotNull final AscContainer inContainer, @NotNull final String inSlot) {
        // nothing to do
    }

    /**
     * Do nothing.
     */
    @Override
    public void ping() {
        // nothing to do
    }

    /**
     * Returns a description text of this implementation.
     *
     * @return the description.
     */
    @Override
    @Nullable
    public String getDescription() {
        // A fixed name, so logs and diagnostics show that the no-op synchronizer is the one in
        // use.
        return "EmptyInventorySynchronizer";
    }
}
