/*
 * Passes ASC command queue updates from Mule to the update wrapper carried in the message, which
 * does the work with the ECN4 context; the processor only logs the update and returns the
 * wrapper's result as the reply.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.esb.dbintf.api.IAscCommandQueueUpdateWrapper;
import com.talbero.ecn4.esb.mule.MuleUtils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

/**
 * ASC CommandQueue Update message handler as mule message processor
 */
public class AscCommandQueueMessageProcessor implements Callable {

    public Object onCall(@NotNull MuleEventContext inEventContext) {
        // The payload is cast without a check, so any other payload type fails with
        // ClassCastException.
        IAscCommandQueueUpdateWrapper payload = (IAscCommandQueueUpdateWrapper)inEventContext.getMessage().getPayload();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Received command queue update: " + payload.toString());
        }
        return payload.onExecute(MuleUtils.getEcn4Context());
    }
    
    
    private static final Logger LOGGER = Logger.getLogger(AscCommandQueueMessageProcessor.class);
}
