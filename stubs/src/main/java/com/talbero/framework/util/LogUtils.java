// Stand-in for the maker's framework logging helpers (not served by any registry).
package com.talbero.framework.util;

import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.net.JMSAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Logging helpers: log levels at run time, and a log4j appender that publishes the log events of this JVM to a
 * JMS topic for central log collection.
 * <p>
 * The JMS appender connects to the ActiveMQ broker named by the system property {@value #BROKER_URL_PROPERTY}
 * (default {@value #DEFAULT_BROKER_URL}) and publishes serialized log4j events to the topic
 * {@code log.<application>.<node>}. If the broker cannot be reached, creation fails with an exception and no
 * appender is added.
 */
public final class LogUtils {

    private LogUtils() {
    }

    /**
     * Sets the level of the named logger.
     */
    public static void setLogLevel(@NotNull final String inLoggerName, @Nullable final Level inLevel) {
        Logger.getLogger(inLoggerName).setLevel(inLevel);
    }

    /**
     * Adds the JMS log appender to the root logger, replacing one added before.
     *
     * @param inApplicationName e.g. "ecn4"
     * @param inNodeName the node (facility) name; null gives "unknown"
     * @throws IllegalStateException if the appender cannot connect to the broker
     */
    public static synchronized void createJmsLogAppender(@NotNull final String inApplicationName,
                                                         @Nullable final String inNodeName) {
        destroyJmsLogAppender();
        String brokerUrl = System.getProperty(BROKER_URL_PROPERTY, DEFAULT_BROKER_URL);
        String topicName = "log." + inApplicationName + "." + (inNodeName == null ? "unknown" : inNodeName);
        ConnectionCheckingJmsAppender appender = new ConnectionCheckingJmsAppender();
        appender.setName(APPENDER_NAME);
        appender.setLayout(new PatternLayout("%d %-5p [%t] %c - %m%n"));
        appender.setInitialContextFactoryName(ActiveMQInitialContextFactory.class.getName());
        appender.setProviderURL(brokerUrl);
        appender.setTopicConnectionFactoryBindingName("TopicConnectionFactory");
        appender.setTopicBindingName("dynamicTopics/" + topicName);
        // The broker client's own log events are not published, which would recurse into the appender.
        appender.addFilter(new Filter() {
            @Override
            public int decide(final LoggingEvent inEvent) {
                return inEvent.getLoggerName().startsWith("org.apache.activemq") ? DENY : NEUTRAL;
            }
        });
        try {
            appender.activateOptions();
        } catch (LinkageError e) {
            // An incomplete JMS client on the class path must not end the caller, which expects an exception.
            appender.close();
            throw new IllegalStateException("Cannot create the JMS log appender: " + e, e);
        }
        if (!appender.isConnected()) {
            appender.close();
            throw new IllegalStateException(String.format("Cannot connect the JMS log appender to %s (topic %s)",
                                                          brokerUrl, topicName));
        }
        Logger.getRootLogger().addAppender(appender);
        _appender = appender;
        LOGGER.info(String.format("JMS log appender publishes to %s on %s", topicName, brokerUrl));
    }

    /**
     * Removes and closes the JMS log appender, if there is one.
     */
    public static synchronized void destroyJmsLogAppender() {
        if (_appender != null) {
            Logger.getRootLogger().removeAppender(_appender);
            _appender.close();
            _appender = null;
        }
    }

    /**
     * Tells whether activation connected the appender.
     */
    private static final class ConnectionCheckingJmsAppender extends JMSAppender {
        boolean isConnected() {
            return getTopicConnection() != null && getTopicPublisher() != null;
        }
    }

    /** System property with the ActiveMQ broker URL of the JMS log appender. */
    public static final String BROKER_URL_PROPERTY = "com.talbero.framework.log.JMS_BROKER_URL";
    public static final String DEFAULT_BROKER_URL = "tcp://localhost:61616";
    private static final String APPENDER_NAME = "JmsLogAppender";
    private static JMSAppender _appender;
    private static final Logger LOGGER = Logger.getLogger(LogUtils.class);
}
