/*
 * Decorates a pre-event handler so that each preProcess call is logged on entry and on exit around
 * the call to the wrapped handler.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class LoggingWrapper extends AbstractLoggingWrapper<IStateTransitionPreEvent> implements IStateTransitionPreEvent {

	public LoggingWrapper(@NotNull IStateTransitionPreEvent inTransitionPreEventHandler) {
		super(inTransitionPreEventHandler, LOGGER);
	}

	@Override
	public void preProcess(@NotNull StateId inFrom, @NotNull StateId inTo,
						   @NotNull IStateContext inStateContext) throws StateMachineException {
		logCall();
		// The finally block makes logReturn run even when the wrapped handler throws, and the
		// exception still propagates to the caller.
		try {
			getExtension().preProcess(inFrom, inTo, inStateContext);
		}
		finally {
			logReturn();
		}
	}


	private final static Logger LOGGER = Logger.getLogger(LoggingWrapper.class);
}
