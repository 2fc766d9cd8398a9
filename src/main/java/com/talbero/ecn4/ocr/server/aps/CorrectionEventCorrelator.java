/*
 * Subclasses Mule's EventCorrelator only to make two lookups by group id available to other code:
 * whether that group was already processed, and its current event group. The constructor passes
 * its arguments to the superclass unchanged, and no state is added.
 */
package com.talbero.ecn4.ocr.server.aps;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleContext;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.routing.MessageInfoMapping;
import org.mule.routing.EventGroup;
import org.mule.routing.correlation.EventCorrelator;
import org.mule.routing.correlation.EventCorrelatorCallback;

/**
 * To expose {@link #eventGroups(String)} outside the correlator framework.
 */
public final class CorrectionEventCorrelator
		extends EventCorrelator {

	public CorrectionEventCorrelator(@NotNull final EventCorrelatorCallback inCallback,
	                                 @NotNull final MessageProcessor inMessageProcessor,
	                                 @NotNull final MessageInfoMapping inMessageInfoMapping,
	                                 @NotNull final MuleContext inMuleContext) {
		super(inCallback, inMessageProcessor, inMessageInfoMapping, inMuleContext);
	}

	public boolean eventGroupProcessed(@NotNull final String inGroupId) {
		return isGroupAlreadyProcessed(inGroupId);
	}

	/**
	 * The group is returned exactly as getEventGroup yields it; this method adds no check of its
	 * own.
	 */
	public EventGroup eventGroups(@NotNull final String inGroupId) {
		return getEventGroup(inGroupId);
	}
}
