/*
 * Wraps an IWorkInstructionPromoter so that each of the six promoter methods is logged and then
 * forwarded to the wrapped extension. Each one calls logCall, delegates through getExtension, and
 * calls logReturn in a finally block. The return is therefore logged even when the delegate
 * throws, and the exception still propagates. Arguments and results pass through without change.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;

import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class LoggingWrapper extends AbstractLoggingWrapper<IWorkInstructionPromoter> implements IWorkInstructionPromoter {

    public LoggingWrapper(IWorkInstructionPromoter inExtension) {
        // LOGGER is static, so it is already initialised when any constructor runs, even though it
        // is declared last in the class.
        super(inExtension, LOGGER);
    }

    @Override
    @NotNull
    public Set<Long> getPromotedWorkInstructions(@NotNull Che inChe) {
        // Every method below follows this pattern: logCall before delegating, and logReturn in
        // finally so that a thrown exception still gets a matching return entry.
        try {
            logCall();
            return getExtension().getPromotedWorkInstructions(inChe);
        } finally {
            logReturn();
        }
    }

    @Override
    public void promoteWorkInstructions(@NotNull Che inChe, @NotNull IEcn4Context inContext, @NotNull WorkInstruction... inWorkInstructions) {
        try {
            logCall();
            getExtension().promoteWorkInstructions(inChe, inContext, inWorkInstructions);
        } finally {
            logReturn();
        }
    }

    @Override
    public boolean isWorkInstructionPromoted(@NotNull WorkInstruction inWorkInstruction) {
        try {
            logCall();
            return getExtension().isWorkInstructionPromoted(inWorkInstruction);
        } finally {
            logReturn();
        }
    }

    @Override
    public boolean isWorkInstructionPromotedByChe(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) {
        try {
            logCall();
            return getExtension().isWorkInstructionPromotedByChe(inChe, inWorkInstruction);
        } finally {
            logReturn();
        }
    }

    @Override
    public void clearPromotedWorkInstructions(@NotNull Che inChe, @NotNull WorkInstruction... inWorkInstructions) {
        try {
            logCall();
            getExtension().clearPromotedWorkInstructions(inChe, inWorkInstructions);
        } finally {
            logReturn();
        }
    }

    @Override
    public void clearPromotedWorkInstruction(@NotNull WorkInstruction inWorkInstruction) {
        try {
            logCall();
            getExtension().clearPromotedWorkInstruction(inWorkInstruction);
        } finally {
            logReturn();
        }
    }

    /**
     * Shared by all instances and keyed to this class, so the log configuration for this class
     * name controls the wrapper's output.
     */
    private static final Logger LOGGER = Logger.getLogger(LoggingWrapper.class);
}
