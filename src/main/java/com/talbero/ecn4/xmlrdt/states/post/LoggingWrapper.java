/*
 * Wraps another post-transition handler and logs a call entry and a return around each postProcess
 * call, passing the arguments through unchanged. The wrapped handler and the logger are handed to
 * the base wrapper, which supplies logCall, logReturn and getExtension.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class LoggingWrapper extends AbstractLoggingWrapper<IStateTransitionPostEvent> implements IStateTransitionPostEvent {

    public LoggingWrapper(@NotNull IStateTransitionPostEvent inTransitionPostEventHandler) {
        super(inTransitionPostEventHandler, LOGGER);
    }

    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
        logCall();
        try {
            getExtension().postProcess(inFrom, inTo, inStateContext);
        } finally {
            logReturn();
        }
    }


    private static final Logger LOGGER = Logger.getLogger(LoggingWrapper.class);
}
