package com.talbero.ecn4.esb.api;

import org.jetbrains.annotations.NotNull;

/**
 * Has the same contract as IAscComponentProvider, with the same five members and the same
 * signatures.
 */
public interface IComponentProvider {

    /**
     * @return the inventory synchronizer for this component.
     */
    @NotNull
    IInventorySynchronizer getSynchronizer();

    /**
     * @return the status update observer.
     */
    @NotNull
    IStatusObserver getObserver();

    /**
     * @return the order notifier
     */
    @NotNull
    IOrderProcessor getNotifier();

    /**
     * @return the factory for creating new che operations instances.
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
