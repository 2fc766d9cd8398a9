// Stand-in for the cache library's JMX log level control (not served by any registry).
package com.talbero.xpscache.util.jmx;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Standard MBean to read and change log4j levels at run time.
 */
public class Log4jConfiguration implements Log4jConfigurationMBean {

    private static final Logger LOGGER = Logger.getLogger(Log4jConfiguration.class);

    @Override
    public String getRootLogLevel() {
        return String.valueOf(LogManager.getRootLogger().getLevel());
    }

    @Override
    public void setRootLogLevel(String inLevel) {
        LogManager.getRootLogger().setLevel(toLevel(inLevel));
        LOGGER.info("Root log level set to " + inLevel);
    }

    @Override
    public String getLogLevel(String inLoggerName) {
        return String.valueOf(LogManager.getLogger(inLoggerName).getEffectiveLevel());
    }

    @Override
    public void setLogLevel(String inLoggerName, String inLevel) {
        LogManager.getLogger(inLoggerName).setLevel(toLevel(inLevel));
        LOGGER.info("Log level of " + inLoggerName + " set to " + inLevel);
    }

    private static Level toLevel(String inLevel) {
        final Level level = Level.toLevel(inLevel, null);
        if (level == null) {
            throw new IllegalArgumentException("Unknown log level >" + inLevel + "<");
        }
        return level;
    }
}
