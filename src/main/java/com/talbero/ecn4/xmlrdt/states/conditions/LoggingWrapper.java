package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Wraps around all calls to an {@link IStateTransitionCondition} instance for logging entry and exit of the calls.
 */
public final class LoggingWrapper
        extends AbstractLoggingWrapper<IStateTransitionCondition>
        implements IStateTransitionCondition {
    /**
     * Sole constructor with the object to be wrapped.
     *
     * @param inStateCondition the object to be wrapped for logging.
     */
    public LoggingWrapper(@NotNull IStateTransitionCondition inStateCondition) {
        // Every call is delegated to the wrapped condition, with entry and exit logged around it.
        super(inStateCondition, LOGGER);
    }

    @Override
    public boolean applyCondition(@NotNull StateId inFrom,
                                  @NotNull StateId inTo,
                                  @NotNull IStateContext inStateContext) {
        // The return is logged in finally so exit is recorded even when the wrapped call throws.
        logCall();
        try {
            return getExtension().applyCondition(inFrom, inTo, inStateContext);
        } finally {
            logReturn();
        }
    }

    @Override
    public boolean accept(@NotNull StateId inFrom,
                          @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext) {
        logCall();
        try {
            return getExtension().accept(inFrom, inTo, inStateContext);
        } finally {
            logReturn();
        }
    }

    private static final Logger LOGGER = Logger.getLogger(LoggingWrapper.class);
}
