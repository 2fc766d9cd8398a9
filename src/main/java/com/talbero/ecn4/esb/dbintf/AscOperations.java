/*
 * Forwards crane transport-order and transfer-point requests to local VM Mule endpoints through
 * one MuleClient built from the supplied context. Order calls always go out, and issueOrder
 * returns the reply payload. Every transfer-point update first checks the
 * TRANSFER_POINT_STATUS_ENABLED setting and does nothing when it is off.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.esb.api.ICheOperations;
import com.talbero.ecn4.esb.dbintf.api.IAscCheStatus;
import com.talbero.ecn4.esb.dbintf.api.ITransferPointStatus;
import com.talbero.ecn4.esb.dbintf.api.ITransportOrder;
import com.talbero.ecn4.esb.dbintf.impl.AscTransportOrder;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.client.MuleClient;
import org.mule.client.DefaultLocalMuleClient;

public class AscOperations implements ICheOperations, IAscOperations
{

    @NotNull protected AppSettings _ascSettings;
    @NotNull private MuleClient _muleClient;

    /**
     * One client is created per instance and reused by every send and dispatch below.
     */
    protected AscOperations(@NotNull AppSettings inAscSettings, @NotNull MuleContext inMuleContext) {
        _ascSettings = inAscSettings;
        _muleClient = new DefaultLocalMuleClient(inMuleContext);
    }

    // Disable the default constructor
    private AscOperations() { }

    @Override
    public String issueOrder(@NotNull ITransportOrder inTransportOrder) throws MuleException {
        // send waits for the reply, and its payload is cast to String, so a reply of any other
        // type throws ClassCastException.
        MuleMessage response = _muleClient.send("vm://transportOrder", inTransportOrder, null);
        return (String) response.getPayload();
    }

    @Override
    public void updateOrder(@NotNull ITransportOrder inTransportOrder) throws MuleException {
        _muleClient.send("vm://updateTransportOrder", inTransportOrder, null);
    }

    @Override
    public void cancelOrder(@NotNull String inIdentifier) throws MuleException {
        // Cancellation builds a new order whose only field set here is the identifier, passed as
        // the to-gkey.
        ITransportOrder order = new AscTransportOrder.Builder().setToGkey(inIdentifier).build();
        _muleClient.send("vm://cancelTransportOrder", order, null);
    }

    @Override
    public IAscCheStatus getCheStatusByContainerId(@NotNull String inContainerId) {
        // Always throws, since this class has no way to look up status by container.
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateTransferPoint(@NotNull ITransferPointStatus inTransferPointStatus) throws MuleException {
        // The setting is read on every call rather than cached in this class.
        if(_ascSettings.getSetting("TRANSFER_POINT_STATUS_ENABLED").booleanValue(false)) {
            _muleClient.send("vm://submitUpdatedTransferPoint", inTransferPointStatus, null);
        }
    }

    @Override
    public void updateTransferPointAsync(@NotNull ITransferPointStatus inTransferPointStatus) throws MuleException {
        if(_ascSettings.getSetting("TRANSFER_POINT_STATUS_ENABLED").booleanValue(false)) {
            // dispatch returns without waiting for a reply, unlike the send to the same endpoint
            // in updateTransferPoint.
            _muleClient.dispatch("vm://submitUpdatedTransferPoint", inTransferPointStatus, null);
        }
    }

    @Override
    public void updateTransferPointStatus(@NotNull ITransferPointStatus inTransferPointStatus) throws MuleException {
        if(_ascSettings.getSetting("TRANSFER_POINT_STATUS_ENABLED").booleanValue(false)) {
            _muleClient.send("vm://submitUpdatedTransferPointStatus", inTransferPointStatus, null);
        }
    }

    @Override
    public AppSettings getSettings() {
        return _ascSettings;
    }
}
