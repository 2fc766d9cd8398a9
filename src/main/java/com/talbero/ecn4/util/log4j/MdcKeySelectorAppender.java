/*
 * A log4j appender that routes each event to a file appender chosen by the event's value of the
 * configured MDC key. append asks the MdcKeySelector for the matching appender and forwards the
 * event to it, dropping the event when no appender is returned. The no-arg constructor wires an
 * MdcKeySelectorImpl to the rolling-file factory from AppenderFactoryUtil. That factory reads this
 * object's file, pattern, size and backup settings whenever it creates an appender, so these
 * settings and the MDC key must be set before events with new values arrive. close delegates to
 * the selector.
 */
package com.talbero.ecn4.util.log4j;

import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MdcKeySelectorAppender extends AppenderSkeleton
{
	public MdcKeySelectorAppender()
	{
		super();
		_mdcKeySelector = new MdcKeySelectorImpl();
		// Passing this lets the factory read the setter values when it creates each appender, not
		// at construction time.
		_mdcKeySelector.setAppenderFactory(AppenderFactoryUtil.createMdcKeySelectorRollingAppenderFactory(this));
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#close()
	 */
	@Override
	public void close()
	{
		final MdcKeySelector mdcKeySelector = getMdcKeySelector();
		// The selector can be null only if null was passed to the one-argument constructor or the
		// setter.
		if (mdcKeySelector != null)
		{
			mdcKeySelector.close();
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#append(org.apache.log4j.spi.LoggingEvent)
	 */
	@Override
	public void append(@NotNull final LoggingEvent inLoggingEvent)
	{
        final MdcKeySelector mdcKeySelector = getMdcKeySelector();
		if (mdcKeySelector == null)
		{
			// The event is dropped after this error.
			LOGGER.error(String.format("...unable to log for mdc key >%s<  because MdcKeySelector has not been set", _mdcKey));
			return;
		}

        final Appender appender = mdcKeySelector.select(_mdcKey, inLoggingEvent);
		// Null means the event's value for the key was missing or blank, or no appender could be
		// made; the event is dropped.
		if (appender == null)
		{
			return;
		}

		// doAppend applies the child appender's own threshold, filters and layout.
		appender.doAppend(inLoggingEvent);
	}

	/* (non-Javadoc)
	 * @see org.apache.log4j.AppenderSkeleton#requiresLayout()
	 */
	public boolean requiresLayout()
	{
		// No layout is needed here because each child appender gets its own PatternLayout from the
		// factory.
		return false;
	}

	/**
	 * @return the mdcKeySelector
	 */
	@Nullable
	public  MdcKeySelector getMdcKeySelector()
	{
		return _mdcKeySelector;
	}

	/**
	 * Unlike the no-arg constructor, this one sets no appender factory on the given selector. The
	 * caller must set one, or selecting a new value yields null.
	 */
	public MdcKeySelectorAppender(final MdcKeySelector inMdcKeySelector)
	{
		super();
		_mdcKeySelector = inMdcKeySelector;
	}

	/**
	 * @return the mdcKey
	 */
	public String getMdcKey()
	{
		return _mdcKey;
	}

	/**
	 * @param inMdcKey the mdcKey to set
	 */
	public void setMdcKey(final String inMdcKey)
	{
		_mdcKey = inMdcKey;
	}

	/**
	 * @param inMdcKeySelector the mdcKeySelector to set
	 */
	public void setMdcKeySelector(@NotNull final MdcKeySelector inMdcKeySelector)
	{
		_mdcKeySelector = inMdcKeySelector;
	}


	/**
	 * @return the appender file
	 */
	public String getAppenderFile()
	{
		return _appenderFile;
	}

	/**
	 * @param inAppenderFile the appender file to set
	 */
	public void setAppenderFile(final String inAppenderFile)
	{
		_appenderFile = inAppenderFile;
	}


	public String getAppenderLayout()
	{
		return _appenderLayout;
	}

	public void setAppenderLayout(String inAppenderLayout)
	{
		this._appenderLayout = inAppenderLayout;
	}

	public String getAppenderLayoutConversionPattern()
	{
		return _appenderLayoutConversionPattern;
	}

	public void setAppenderLayoutConversionPattern(String inAppenderLayoutConversionPattern)
	{
		this._appenderLayoutConversionPattern = inAppenderLayoutConversionPattern;
	}

	public String getAppenderMaxFileSize()
	{
		return _appenderMaxFileSize;
	}

	public void setAppenderMaxFileSize(String inAppenderMaxFileSize)
	{
		this._appenderMaxFileSize = inAppenderMaxFileSize;
	}

	public String getAppenderMaxBackupIndex()
	{
		return _appenderMaxBackupIndex;
	}

	public void setAppenderMaxBackupIndex(String inAppenderMaxBackupIndex)
	{
		this._appenderMaxBackupIndex = inAppenderMaxBackupIndex;
	}

	private MdcKeySelector _mdcKeySelector;

	/**
	 * The key of the mapped diagnostic context (MDC) that will be used as the selection key.
	 */
	private String _mdcKey;

	private String _appenderFile;

	private String _appenderLayout;
	private String _appenderLayoutConversionPattern;
	/**
	 * Passed unchanged to RollingFileAppender.setMaxFileSize, for example 10MB.
	 */
	private String _appenderMaxFileSize;
	/**
	 * Kept as text and parsed to an int each time a file appender is created.
	 */
	private String _appenderMaxBackupIndex;

	private static final Logger LOGGER = Logger.getLogger(MdcKeySelectorAppender.class);

}
