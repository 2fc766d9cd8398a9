/*
 * Handles an ABORT_03 command queue update by logging it only; unlike the other abort variants it
 * makes no call that reads or changes the domain model.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.dbintf.AscOperationalStatus;
import com.talbero.ecn4.esb.dbintf.api.IAbort03AscCommandQueueUpdate;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Abort03 extends AbstractCommandQueueUpdate implements IAbort03AscCommandQueueUpdate {
    public Abort03(@NotNull Map<String, Object> inResults) {
        super(inResults);
    }

    @Override
    public Map<String, Object> execute(@NotNull IEcn4Context inContext) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(getLogString(AscOperationalStatus.ABORT_03));
        }
        // The base results map is returned without any abort processing for this status.
        return _resultsMap;
    }

    private static final Logger LOGGER = Logger.getLogger(Abort03.class);
}
