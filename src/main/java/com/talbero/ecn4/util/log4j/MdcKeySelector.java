package com.talbero.ecn4.util.log4j;

import org.apache.log4j.Appender;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.Nullable;

/**
 * Maps an MDC key's value in an event to a dedicated appender.
 */
public interface MdcKeySelector
{
	/**
	 * Without a factory, select cannot create appenders for new values.
	 */
	void setAppenderFactory(AppenderFactory inAppenderFactory);

	/**
	 * @return an appender for the given mdc key.
	 */
	@Nullable
	Appender select(String inMdcKey, LoggingEvent inLoggingEvent);

	/**
	 * Request closing the MdcKeySelector
	 */
	void close();

}
