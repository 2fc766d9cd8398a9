package com.talbero.ecn4.esb.mule;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IStatusManager;
import com.talbero.xpscache.cache.NetworkNode;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;
import org.mule.api.registry.MuleRegistry;

/**
 * Service callable through which the status manager can be alerted to non-local network nodes within the cache.
 */
public final class NetworkNodeService implements Callable {

    /**
     * Add the network node within the Mule payload to the network cache.
     *
     * @param inEventContext Mule event context containing the novel cache entry to be advertised to the status manager.
     * @return nothing
     */
    @Override
    public Object onCall(@NotNull MuleEventContext inEventContext) {
        Object networkNode = inEventContext.getMessage().getPayload();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...received network node >%s<", networkNode));
        }
        MuleRegistry registry = inEventContext.getMuleContext().getRegistry();
        // Looked up on each call from the event's own Mule context, under the key that
        // MuleUtils.initializeMule registers.
        IEcn4Context context = (IEcn4Context) registry.get(MuleUtils.ECN4_CONTEXT_KEY);
        if (context == null) {
            throw new IllegalStateException("Ecn4Context not available");
        }
        IStatusManager statusManager = context.getStatusManager();
        // The payload must be a NetworkNode. Any other type fails here with ClassCastException,
        // after the receipt has already been logged.
        statusManager.started((NetworkNode) networkNode);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("successfully added network node >%s<", networkNode));
        }
        // Always returns null, so the caller gets no response payload.
        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(NetworkNodeService.class);
}
