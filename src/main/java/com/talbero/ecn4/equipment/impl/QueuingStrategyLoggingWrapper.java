/*
 * Decorator that forwards every IEquipmentQueuingStrategy call to the wrapped strategy returned by
 * getExtension, logging entry with logCall and exit with logReturn. Each method puts logReturn in
 * a finally block, so the exit is logged even when the delegate throws.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.equipment.api.IEquipmentQueuingStrategy;
import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.model.impl.Che;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link IEquipmentQueuingStrategy} that logs
 * each call around a wrapped queuing strategy.
 *
 */
public final class QueuingStrategyLoggingWrapper extends
		AbstractLoggingWrapper<IEquipmentQueuingStrategy> implements
		IEquipmentQueuingStrategy {

	/**
	 * Constructor.
	 * 
	 * @param inQueuingStrategy
	 *            Queuing strategy to decorate.
	 */
	public QueuingStrategyLoggingWrapper(
			@NotNull final IEquipmentQueuingStrategy inQueuingStrategy) {
		// Hands this class's logger to the base wrapper, so the entry and exit lines are
		// attributed to this wrapper.
		super(inQueuingStrategy, LOGGER);
	}

	@Override
	public void addToQueue(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull List<Che> inEquipment) {
		// The call is logged before delegating, and the finally block pairs it with a return log
		// on success and on exception alike.
		try {
			logCall();
			getExtension().addToQueue(inEquipmentQueue, inEquipment);
		} finally {
			logReturn();
		}
	}

	@Override
	public void updateQueueIntegrity(@NotNull final IEquipmentQueue inEquipmentQueue) {
		try {
			logCall();
			getExtension().updateQueueIntegrity(inEquipmentQueue);
		} finally {
			logReturn();
		}
	}

	@NotNull
	@Override
	public IEcn4Context getContext() {
		try {
			logCall();
			// The context comes from the wrapped strategy; nothing in this class stores a context
			// of its own.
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

	private static final Logger LOGGER = Logger
			.getLogger(QueuingStrategyLoggingWrapper.class);
}
