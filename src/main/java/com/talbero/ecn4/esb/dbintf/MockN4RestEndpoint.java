package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.esb.dbintf.api.ITransferPointStatus;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

/**
 * Mock N4 REST endpoint; reads the transfer point status payload and answers with null
 *
 */
public class MockN4RestEndpoint  implements Callable {

    @Override
    public Object onCall(@NotNull MuleEventContext inEventContext) throws Exception {
        // The payload is converted to ITransferPointStatus and then ignored; the null return means
        // the caller gets no reply data.
        ITransferPointStatus transferPointStatus = inEventContext.getMessage().getPayload(ITransferPointStatus.class);
        return null;
    }


    final Map<String,String> chassisDetails = new HashMap<>();

}
