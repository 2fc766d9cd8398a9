/*
 * Handles an ABORT_04 command queue update by logging it and passing the ABORT_04 status to the
 * base class's shared doAbortExecute, then returning the base results map.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.dbintf.AscOperationalStatus;
import com.talbero.ecn4.esb.dbintf.api.IAbort04AscCommandQueueUpdate;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Abort04 extends AbstractCommandQueueUpdate implements IAbort04AscCommandQueueUpdate {
    public Abort04(@NotNull Map<String, Object> inResults) {
        super(inResults);
    }

    @Override
    public Map<String, Object> execute(@NotNull IEcn4Context inContext) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(getLogString(AscOperationalStatus.ABORT_04));
        }
        // The status argument is the only difference from Abort02's handling, since both delegate
        // to the same routine.
        doAbortExecute(inContext, AscOperationalStatus.ABORT_04);
        return _resultsMap;
    }

    private static final Logger LOGGER = Logger.getLogger(Abort04.class);

}
