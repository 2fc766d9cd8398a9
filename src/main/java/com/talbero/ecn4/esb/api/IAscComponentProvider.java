package com.talbero.ecn4.esb.api;

import org.jetbrains.annotations.NotNull;

/**
 * Supplies the synchronizer, observer, order processor and CHE operations factory for one ASC
 * component and binds them to a manager.
 */
public interface IAscComponentProvider {

    /**
     * Returns the inventory synchronizer for this component.
     *
     * @return the inventory synchronizer.
     */
    @NotNull
    IInventorySynchronizer getSynchronizer();

    /**
     * Returns the status update observer.
     *
     * @return the observer.
     */
    @NotNull
    IStatusObserver getObserver();

    /**
     * Returns the order notifier
     *
     * @return the order notifier.
     */
    @NotNull
    IOrderProcessor getNotifier();

    /**
     * Returns the factory for creating new che operations instances.
     *
     * @return the factory.
     */
    @NotNull
    ICheOperationsFactory getCheOperationsFactory();

    /**
     * Binds the passed manager to this component.
     *
     * @param inManager the manager to bind to.
     */
    void bind(IAscManager inManager);
}
