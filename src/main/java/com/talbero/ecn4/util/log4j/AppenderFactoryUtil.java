/*
 * Builds the AppenderFactory that MdcKeySelectorAppender hands to its selector. Each create call
 * reads, from the event, the MDC value named by the selector appender's key. It returns a new
 * RollingFileAppender built from that appender's conversion pattern, file path, maximum size and
 * backup count, or null when opening the file fails.
 */
package com.talbero.ecn4.util.log4j;

import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AppenderFactoryUtil
{

	private AppenderFactoryUtil()
	{
	}

	/**
	 * @return a factory for the given selector.
	 */
	public static AppenderFactory createMdcKeySelectorRollingAppenderFactory(@NotNull final MdcKeySelectorAppender inSelectorAppender)
	{
		// The factory keeps the selector appender and reads its settings on every create call, so
		// settings changed later apply to appenders created afterwards.
		return new AppenderFactory()
		{
			@Override
			@Nullable
			public Appender create(@NotNull final LoggingEvent inLoggingEvent)
			{
				final String mdcKey = inSelectorAppender.getMdcKey();
				final String mdcKeyValue = inLoggingEvent.getProperty(mdcKey);

				LOGGER.info(String.format("Creating file appender for MDC key selector value >%s<...",
						mdcKeyValue));

				try
				{
					final String conversionPattern = inSelectorAppender.getAppenderLayoutConversionPattern();
					final Layout layout = new PatternLayout(conversionPattern);

					// derive unique file name by replacing .log with _MDCVALUE.log:
					final String file = inSelectorAppender.getAppenderFile();

					// Every occurrence of .log is replaced: logs/app.log with value A1 becomes
					// logs/app_A1.log. A path with no .log is left unchanged.
					final String newFilePath = file.replace(".log", String.format("_%s.log", mdcKeyValue));
					final RollingFileAppender rollingFileAppender = new RollingFileAppender(layout,
																									  newFilePath,
																									  true);

					// The appender is named after the MDC value.
					rollingFileAppender.setName(mdcKeyValue);

					final String maxFileSize = inSelectorAppender.getAppenderMaxFileSize();
					rollingFileAppender.setMaxFileSize(maxFileSize);

					final String maxBackupIndex = inSelectorAppender.getAppenderMaxBackupIndex();
					// parseInt throws NumberFormatException on non-numeric text, and the
					// IOException handler below does not catch it.
					final int maxBackupIndexInt = Integer.parseInt(maxBackupIndex);
					rollingFileAppender.setMaxBackupIndex(maxBackupIndexInt);

					LOGGER.info(String.format("...created file appender for MDC key selector value >%s<", mdcKeyValue));
					return rollingFileAppender;
				}
				catch (final IOException ioe)
				{
					LOGGER.error(String.format("unable to create a file appender for MDC key selector value >%s<", mdcKeyValue),
								 ioe);

					// Null makes the selector cache nothing, so the next event with this value
					// tries again.
					return null;
				}
			}
		};
	}

	private static final Logger LOGGER = Logger.getLogger(AppenderFactoryUtil.class);

}
