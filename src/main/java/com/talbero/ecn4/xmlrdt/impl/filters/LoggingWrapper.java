/*
 * Forwards each IJobListFilter call to the filter held by AbstractLoggingWrapper, returning the
 * wrapped filter's result unchanged. Every overridden method except getFurtherRefinedList brackets
 * its call with logCall and logReturn on this class's logger.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Wraps a job list filter and logs calls to it.
 */
public final class LoggingWrapper extends AbstractLoggingWrapper<IJobListFilter> implements IJobListFilter {

    /**
     * The static LOGGER is handed to the base class, which does the logging.
     */
    public LoggingWrapper(@NotNull final IJobListFilter inJobListFilter) {
        super(inJobListFilter, LOGGER);
    }

    @Override
    public boolean accept(@NotNull final Che inChe, @NotNull final WorkInstruction inWorkInstruction, @NotNull final List<PointOfWork> inPointOfWorkList) {
        // Because logReturn sits in finally, it runs even when the wrapped filter throws, so each
        // logged call gets a matching return entry.
        try {
            logCall();
            return getExtension().accept(inChe, inWorkInstruction, inPointOfWorkList);
        } finally {
            logReturn();
        }
    }

    @Override
    public String getUserParameter() {
        try {
            logCall();
            return getExtension().getUserParameter();
        } finally {
            logReturn();
        }
    }

    @NotNull
    @Override
    public List<WorkInstruction> getFurtherRefinedList(@NotNull final Che inChe, @NotNull final List<WorkInstruction> inWorkInstructions) {
        // This call goes straight through without logCall or logReturn, so it leaves no log
        // entries.
        return getExtension().getFurtherRefinedList(inChe, inWorkInstructions);
    }

    @Override
    public void setUserParameter(@NotNull final String inUserParameter) {
        try {
            logCall();
            getExtension().setUserParameter(inUserParameter);
        } finally {
            logReturn();
        }
    }

    @Override
    @NotNull
    public IEcn4Context getContext() {
        try {
            logCall();
            return getExtension().getContext();
        } finally {
            logReturn();
        }
    }

    @Override
    public void setContext(@NotNull final IEcn4Context inContext) {
        try {
            logCall();
            getExtension().setContext(inContext);
        } finally {
            logReturn();
        }
    }


    /**
     * Passed to the base class in the constructor.
     */
    private static final Logger LOGGER = Logger.getLogger(LoggingWrapper.class);
}
