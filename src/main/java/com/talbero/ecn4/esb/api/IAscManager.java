package com.talbero.ecn4.esb.api;

import org.jetbrains.annotations.NotNull;

/**
 * The core ASC management service taking care of ASC status updates and sending orders/wi's.
 *
 */
public interface IAscManager extends IAscService {

    /**
     * Each getter on this interface returns what the matching setter last stored. Setters take
     * non-null values, so the getters can promise non-null.
     */
    @NotNull
    IInventorySynchronizer getInventorySynchronizer();

    void setInventorySynchronizer(@NotNull IInventorySynchronizer inSynchronizer);

    @NotNull
    IStatusObserver getStatusObserver();

    void setStatusObserver(@NotNull IStatusObserver inObserver);

    @NotNull
    IOrderProcessor getOrderProcessor();

    void setOrderProcessor(@NotNull IOrderProcessor inProcessor);

    @NotNull
    ICheOperationsFactory getCheOperationsFactory();

    void setCheOperationsFactory(@NotNull ICheOperationsFactory inFactory);
}
