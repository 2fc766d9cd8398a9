// Stand-in for the cache library's JMX log level control interface (not served by any registry).
package com.talbero.xpscache.util.jmx;

/**
 * Management interface of {@link Log4jConfiguration}.
 */
public interface Log4jConfigurationMBean {

    String getRootLogLevel();

    void setRootLogLevel(String inLevel);

    /**
     * @return the effective level of a logger.
     */
    String getLogLevel(String inLoggerName);

    void setLogLevel(String inLoggerName, String inLevel);
}
