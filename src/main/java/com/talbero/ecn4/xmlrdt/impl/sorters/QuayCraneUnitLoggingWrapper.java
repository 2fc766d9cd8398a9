/*
 * Decorates an IQuayCraneUnitSorter so that each call is logged. Every method logs the call and
 * delegates to the wrapped sorter returned by getExtension. It then logs the return in a finally
 * block, so entry and exit stay paired even when the delegate throws. The class-wide logger is
 * handed to the base class, which owns the wrapped instance.
 */
package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.sorters.IQuayCraneUnitSorter;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class QuayCraneUnitLoggingWrapper
        extends AbstractLoggingWrapper<IQuayCraneUnitSorter>
        implements IQuayCraneUnitSorter {


    /**
     * The wrapped sorter and the static logger go to the base class, which getExtension and the
     * logging calls rely on.
     */
    public QuayCraneUnitLoggingWrapper(@NotNull IQuayCraneUnitSorter inIQuayCraneUnitSorter) {
        super(inIQuayCraneUnitSorter, LOGGER);
    }


    @Override
    public int compare(@NotNull WorkInstruction inWorkInstructionA, @NotNull WorkInstruction inWorkInstructionB) {
        // Because logReturn sits in finally, a comparison that throws is still logged as returned
        // before the exception propagates to the sort.
        try {
            logCall();
            return getExtension().compare(inWorkInstructionA, inWorkInstructionB);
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

    @Override
    public void setUserParameter(@NotNull String inUserParameter) {
        try {
            logCall();
            getExtension().setUserParameter(inUserParameter);
        } finally {
            logReturn();
        }
    }

    @NotNull
    @Override
    public IEcn4Context getContext() {
        try {
            logCall();
            return getExtension().getContext();
        } finally {
            logReturn();
        }
    }

    @Override
    public void setContext(@NotNull IEcn4Context inContext) {
        try {
            logCall();
            getExtension().setContext(inContext);
        } finally {
            logReturn();
        }
    }


    /**
     * Static, so it is initialised when the class loads, before any constructor passes it to the
     * base class.
     */
    private static final Logger LOGGER = Logger.getLogger(QuayCraneUnitLoggingWrapper.class);
}
