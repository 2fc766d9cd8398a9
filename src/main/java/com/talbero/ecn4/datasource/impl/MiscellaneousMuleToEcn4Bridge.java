/*
 * Mule message processor that fetches the MuleDataSource from the Mule registry. It passes the
 * event and that source's miscellaneous listeners to the inherited process method.
 */
package com.talbero.ecn4.datasource.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;

public class MiscellaneousMuleToEcn4Bridge extends AbstractMuleToEcn4Bridge {
    @Nullable
    public MuleEvent process(@NotNull final MuleEvent inEvent) throws MuleException {
        // Requires a MuleDataSource under the key "dataSourceApi". Any other registered type makes
        // this cast throw ClassCastException.
        MuleDataSource api = (MuleDataSource) inEvent.getMuleContext().getRegistry().get("dataSourceApi");
        return process(inEvent, api.getMiscListeners());
    }
}
