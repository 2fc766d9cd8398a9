/*
 * Handles an ABORT_02 command queue update by logging it and passing the ABORT_02 status to the
 * base class's shared doAbortExecute, then returning the base results map.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.dbintf.AscOperationalStatus;
import com.talbero.ecn4.esb.dbintf.api.IAbort02AscCommandQueueUpdate;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Abort02 extends AbstractCommandQueueUpdate implements IAbort02AscCommandQueueUpdate {

    public Abort02(@NotNull Map<String, Object> inResults) {
        super(inResults);
    }

    @Override
    public Map<String, Object> execute(@NotNull IEcn4Context inContext) {

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(getLogString(AscOperationalStatus.ABORT_02));
        }
        // Unlike Abort01, which does its own lookup and cancel, this variant leaves all abort
        // handling to the shared routine.
        doAbortExecute(inContext, AscOperationalStatus.ABORT_02);
        return _resultsMap;
    }

    private static final Logger LOGGER = Logger.getLogger(Abort02.class);
}
