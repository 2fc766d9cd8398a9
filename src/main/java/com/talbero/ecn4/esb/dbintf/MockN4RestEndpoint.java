package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.esb.dbintf.api.ITransferPointStatus;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

/**
 * Stands in for the TOS REST endpoint; answers the transfer point status payload with the chassis details XML
 * that the local ASC service ("ascService" in the registry) holds for its transaction key and chassis ids
 *
 */
public class MockN4RestEndpoint  implements Callable {

    @Override
    public Object onCall(@NotNull MuleEventContext inEventContext) throws Exception {
        ITransferPointStatus transferPointStatus = inEventContext.getMessage().getPayload(ITransferPointStatus.class);
        LocalAscService ascService = (LocalAscService) inEventContext.getMuleContext().getRegistry().lookupObject("ascService");
        return ascService.getChassisXml(String.valueOf(transferPointStatus.getTranGkey()), transferPointStatus.getChassisIds());
    }


    final Map<String,String> chassisDetails = new HashMap<>();

}
