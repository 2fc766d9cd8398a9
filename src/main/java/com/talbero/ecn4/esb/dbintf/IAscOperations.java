package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.esb.dbintf.api.IAscCheStatus;
import com.talbero.ecn4.esb.dbintf.api.ITransferPointStatus;
import com.talbero.ecn4.esb.dbintf.api.ITransportOrder;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;

/**
 * Acts as the bridge between the ASC interface and N4.
 *
 * This interface is how all the information flows back and forth from N4 to ASC. In N4 code this interface
 * should never be used directly. Instead, the code there should use the appropriate Adapter type interface
 * to obtain the data that they need.
 *
 */
public interface IAscOperations {

    /**
     * Issue a transport order to the ASC.
     *
     * @param inTransportOrder
     * @return The ASC order id
     */
    public String issueOrder(final ITransportOrder inTransportOrder) throws MuleException;

    /**
     * Update an order.
     *
     * Should be used when planned pick up and/or drop off names have changed.
     *
     * @param inTransportOrder
     * @throws MuleException
     */
    public void updateOrder(@NotNull final ITransportOrder inTransportOrder) throws MuleException;

    /**
     * Cancel an active transport order in the ASC.
     *
     */
    public void cancelOrder(@NotNull final String inAscOrderId) throws MuleException;

    /**
     * Get the status of the specified chassis.
     *
     * @return The ASC status of the chassis or null if not able to be retrieved.
     */
    @Nullable
    public IAscCheStatus getCheStatusByContainerId(@NotNull final String inChassisId);

    /**
     * Update the state of a transfer point
     *
     * Does it synchronously.
     * Caution when using. This should be used infrequently. If it is used too much then it should be converted to an async call.
     *
     * @param inArea   The area to be updated.
     */
    public void updateTransferPoint(@NotNull final ITransferPointStatus inArea) throws MuleException;

    /**
     * Update the state of a transfer point using a one-way call.
     * This is the preferred option.
     *
     * Does it asynchronously.  Better.
     *
     * Another alternative is to use updateTransferPointStatus
     *
     * @param inArea   The area to be updated.
     */
    public void updateTransferPointAsync(@NotNull final ITransferPointStatus inArea) throws MuleException;

    /**
     * Update the status of a transfer point.
     *
     * @param inArea   The area to be updated.
     */
    public void updateTransferPointStatus(@NotNull final ITransferPointStatus inArea) throws MuleException;

    /**
     * Gives callers the settings used by the implementation, so they can check the DBINTF flags
     * that are declared in Ecn4DbIntfBootstrap.
     */
    public AppSettings getSettings();
}
