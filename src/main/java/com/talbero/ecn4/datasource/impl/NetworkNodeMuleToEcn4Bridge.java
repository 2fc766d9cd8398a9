/*
 * Passes network node messages from Mule on to ECN4: process takes the data source stored as
 * "dataSourceApi" in the event's Mule registry, casts it to MuleDataSource, and hands the event
 * with that source's network node listeners to the inherited two-argument process.
 */
package com.talbero.ecn4.datasource.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;

public class NetworkNodeMuleToEcn4Bridge
        extends AbstractMuleToEcn4Bridge {

    // ------------------------------------------------------------
    // Public Methods
    // ------------------------------------------------------------

    @Nullable
    public MuleEvent process(@NotNull MuleEvent inEvent)
            throws MuleException {
        final MuleDataSource api = (MuleDataSource) inEvent.getMuleContext().getRegistry().get("dataSourceApi");
        return process(inEvent, api.getNetworkNodeListeners());
    }
}
