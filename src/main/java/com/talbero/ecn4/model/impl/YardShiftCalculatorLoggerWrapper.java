/*
 * Decorates another IYardShiftCalculator so that its calls are logged. Each method calls logCall,
 * then forwards its arguments unchanged to the wrapped instance from getExtension and returns that
 * result as is. logReturn runs in a finally block, so a return entry is logged even when the
 * delegate throws. The wrapper keeps no state of its own beyond what it passes to the superclass:
 * the wrapped calculator and the class logger.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.model.api.IYardShiftCalculator;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;

import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Yard Shift Calculator wrapper that logs calls to methods before and after their invocation
 *
 */
public final class YardShiftCalculatorLoggerWrapper extends AbstractLoggingWrapper<IYardShiftCalculator> implements IYardShiftCalculator {
    public YardShiftCalculatorLoggerWrapper(final IYardShiftCalculator inExtension) {
        // LOGGER is a static field, so it is initialised when the class loads, before any
        // constructor runs, and is non-null here despite being declared at the end.
        super(inExtension, LOGGER);
    }

    @Override
    @NotNull
    public XpsYardSection getYardSection() {
        try {
            logCall();
            // The delegate's return value is computed before the finally block runs, so logReturn
            // is logged after the wrapped call has completed.
            return getExtension().getYardSection();
        }
        finally {
            logReturn();
        }
    }

    @Override
    public void setYardSection(@NotNull final XpsYardSection inYardSection) {
        try {
            logCall();
            // Setters change state on the wrapped calculator only; the wrapper keeps no copy of
            // the section.
            getExtension().setYardSection(inYardSection);
        }
        finally {
            logReturn();
        }
    }

    @Override
    @NotNull
    public TripleValue<Set<Container>, Long, Long> createShiftList(@NotNull final Che inChe, @NotNull final Container inTargetContainer) {
        try {
            logCall();
            // The triple from the wrapped calculator is returned unchanged, with no copying or
            // checks here.
            return getExtension().createShiftList(inChe, inTargetContainer);
        }
        finally {
            logReturn();
        }
    }

    @Override
    public Container getNextRehandle(@NotNull final Che inChe, @NotNull final Container inTargetContainer) {
        try {
            logCall();
            return getExtension().getNextRehandle(inChe, inTargetContainer);
        }
        finally {
            logReturn();
        }
    }

    @Override
    public DoubleValue<String, String> buildIngressString(@NotNull final Long inTargetColumn, @NotNull final Long inClearanceHeight) {
        try {
            logCall();
            // Both Long arguments are forwarded as received.
            return getExtension().buildIngressString(inTargetColumn, inClearanceHeight);
        }
        finally {
            logReturn();
        }
    }

    @Override
    @NotNull
    public IEcn4Context getContext() {
        try {
            logCall();
            return getExtension().getContext();
        }
        finally {
            logReturn();
        }
    }

    @Override
    public void setContext(@NotNull final IEcn4Context inContext) {
        try {
            logCall();
            // The context is set on the wrapped calculator, so getContext above reads back the
            // value stored there.
            getExtension().setContext(inContext);
        }
        finally {
            logReturn();
        }
    }


    /**
     * Shared by all instances and handed to the superclass, which uses it for the logCall and
     * logReturn entries.
     */
    private static final Logger LOGGER = Logger.getLogger(YardShiftCalculatorLoggerWrapper.class);
}
