/*
 * Mule exception strategy that logs the exception together with the event and returns the original
 * event. The flow therefore continues with the unchanged message instead of producing an error
 * result.
 */
package com.talbero.ecn4.esb.dbintf;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleEvent;
import org.mule.exception.AbstractMessagingExceptionStrategy;

/**
 * Exception strategy that only logs and lets the event pass through unchanged
 */
public class LogOnlyExceptionStrategy extends AbstractMessagingExceptionStrategy {

    @Override
    public MuleEvent handleException(@NotNull final Exception inE, @NotNull final MuleEvent inEvent) {
        // The only work done here is the logging in doHandleException; the incoming event itself
        // is returned as the result.
        doHandleException(inE, inEvent);
        return inEvent;
    }

    @Override
    protected void doHandleException(@NotNull final Exception inE, @NotNull final MuleEvent inEvent) {
        LOGGER.error(String.format("Non interrupting error for event %s", inEvent), inE);
    }

    @Override
    protected void logException(@NotNull final Throwable inT) {
        LOGGER.error("Ignoring", inT);
    }

    private static final Logger LOGGER = Logger.getLogger(LogOnlyExceptionStrategy.class);
}
