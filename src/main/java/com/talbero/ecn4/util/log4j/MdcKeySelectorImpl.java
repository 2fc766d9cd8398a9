/*
 * Keeps one appender per distinct value of an MDC key, creating each lazily through the configured
 * AppenderFactory and caching it in a map guarded by a private lock. select reads the event's
 * value and ignores blank values. It calls lookupOrCreateAsNeeded, which returns the cached
 * appender or creates, caches and returns a new one. close closes every cached appender.
 * setAppenderFactory must be called before the first non-blank value arrives, or that value gets
 * no appender.
 */
package com.talbero.ecn4.util.log4j;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *	Splits log based on MDC-key directing to different Appenders depending on the MDC value.
 */
@ThreadSafe
public final class MdcKeySelectorImpl implements MdcKeySelector
{
	public MdcKeySelectorImpl()
	{
		_mdcKeyAppenders = new HashMap<String, Appender>();
	}

	/* (non-Javadoc)
	 * @see com.talbero.ecn4.util.log4j.MdcKeySelector#select(java.lang.String, org.apache.log4j.spi.LoggingEvent)
	 */
	@Override
	@Nullable
	public Appender select(@NotNull final String inMdcKey, @NotNull final LoggingEvent inLoggingEvent)
	{
		final String mdcValue =
			inLoggingEvent.getProperty(inMdcKey);
		// Null, empty and whitespace-only values all count as blank, and no appender is created
		// for them.
		if (StringUtils.isBlank(mdcValue))
		{
			return null;
		}

		final Appender appender = lookupOrCreateAsNeeded(mdcValue, inLoggingEvent);
		if (appender == null)
		{
			// Reached both when no factory is set and when the factory returned null, for example
			// after its IOException.
			LOGGER.error(String.format("...unable to create appender for mdc value >%s< appender factory not set", mdcValue));
		}

		return appender;
	}

	/* (non-Javadoc)
	 * @see com.talbero.ecn4.util.log4j.MdcKeySelector#close()
	 */
	@Override
	public void close()
	{
		synchronized (LOCK_MDC_KEY_APPENDERS)
		{
			for (final Appender appender : _mdcKeyAppenders.values())
			{
				// Closed appenders stay in the map, so later events with the same value are handed
				// a closed appender.
				appender.close();
			}
		}
	}

	/**
	 * @return the appenderFactory
	 */
	@Nullable
	public AppenderFactory getAppenderFactory()
	{
		return _appenderFactory;
	}

	@Override
	public void setAppenderFactory(@NotNull final AppenderFactory inAppenderFactory)
	{
		_appenderFactory = inAppenderFactory;
	}

	@Nullable
	private Appender lookupOrCreateAsNeeded(@NotNull final String inMdcValue,
											@NotNull final LoggingEvent inLoggingEvent)
	{
		// The check and the insert run under one lock, so two threads seeing the same new value
		// create only one appender.
		synchronized (LOCK_MDC_KEY_APPENDERS)
		{
			final boolean appenderDoesNotExist =
				!_mdcKeyAppenders.containsKey(inMdcValue);

			if (appenderDoesNotExist)
			{
				final AppenderFactory appenderFactory = getAppenderFactory();
				if (appenderFactory == null)
				{
					return null;
				}
				final Appender appender = appenderFactory.create(inLoggingEvent);
				// Failed creations are not cached, so the next event with that value tries again.
				if (appender != null)
				{
					_mdcKeyAppenders.put(inMdcValue, appender);
				}
				return appender;
			}

			final Appender appender =
				_mdcKeyAppenders.get(inMdcValue);
			return appender;
		}
	}

	/**
	 * Read and written without taking the lock.
	 */
	private AppenderFactory _appenderFactory;

	@GuardedBy("LOCK_MDC_KEY_APPENDERS") @NotNull
	private Map<String, Appender> _mdcKeyAppenders;
	private final Object LOCK_MDC_KEY_APPENDERS = new Object();
	private static final Logger LOGGER = Logger.getLogger(MdcKeySelectorImpl.class);
}
