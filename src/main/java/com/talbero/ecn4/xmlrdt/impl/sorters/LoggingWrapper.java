/*
 * Decorates an IJobListSorter so that calls through it are logged. Each method declared here calls
 * logCall, forwards to the wrapped sorter from getExtension, and calls logReturn in a finally
 * block, so the return is logged even when the extension throws, and the extension's result or
 * exception passes through unchanged.
 */
package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class LoggingWrapper extends AbstractLoggingWrapper<IJobListSorter> implements IJobListSorter {

    /**
     * The wrapped sorter and the class logger go to AbstractLoggingWrapper, so output for every
     * sorter wrapped this way goes to the single LoggingWrapper logger.
     */
    public LoggingWrapper(@NotNull IJobListSorter inJobListSorter)  {
        super(inJobListSorter, LOGGER);
    }

    /**
     * Because the wrapper is itself a comparator it can be passed straight to Collections.sort,
     * and each pairwise comparison then produces its own call and return log entries.
     */
    public int compare(@NotNull WorkInstruction inWorkInstructionA, @NotNull WorkInstruction inWorkInstructionB) {
        try {
            logCall();
            return getExtension().compare(inWorkInstructionA, inWorkInstructionB);
        } finally {
            logReturn();
        }
    }

    public String getUserParameter() {
        try {
            logCall();
            return getExtension().getUserParameter();
        } finally {
            logReturn();
        }
    }

    public void setUserParameter(@NotNull String inUserParameter) {
        try {
            logCall();
            getExtension().setUserParameter(inUserParameter);
        } finally {
            logReturn();
        }
    }

    @NotNull
    public IEcn4Context getContext() {
        try {
            logCall();
            return getExtension().getContext();
        } finally {
            logReturn();
        }
    }

    public void setContext(@NotNull IEcn4Context inContext) {
        try {
            logCall();
            getExtension().setContext(inContext);
        } finally {
            logReturn();
        }
    }

    private static final Logger LOGGER = Logger.getLogger(LoggingWrapper.class);
}
