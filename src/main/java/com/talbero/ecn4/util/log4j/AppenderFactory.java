package com.talbero.ecn4.util.log4j;

import org.apache.log4j.Appender;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Creates the appender for a log event's MDC value; null means none could be made.
 */
public interface AppenderFactory
{
	/**
	 * @return a new appender for the log.
	 */
	@Nullable
	Appender create(LoggingEvent inLoggingEvent);
}
