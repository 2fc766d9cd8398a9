// Stand-in for the maker's JVM diagnostic helpers (not served by any registry).
package com.talbero.carina.diagnostic.system;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * JVM diagnostics.
 */
public final class JvmUtils {

    private JvmUtils() {
    }

    /**
     * @return the stack traces of all live threads, with their locks, as text
     */
    @NotNull
    public static String getThreadDump() {
        StringBuilder builder = new StringBuilder();
        for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
            builder.append('"').append(info.getThreadName()).append("\" id=").append(info.getThreadId())
                .append(' ').append(info.getThreadState());
            if (info.getLockName() != null) {
                builder.append(" on ").append(info.getLockName());
            }
            if (info.getLockOwnerName() != null) {
                builder.append(" owned by \"").append(info.getLockOwnerName()).append('"');
            }
            builder.append('\n');
            for (StackTraceElement element : info.getStackTrace()) {
                builder.append("\tat ").append(element).append('\n');
            }
            builder.append('\n');
        }
        return builder.toString();
    }

    /**
     * Writes the thread dump to the log at INFO level.
     */
    public static void logThreadDump() {
        LOGGER.info("Thread dump:\n" + getThreadDump());
    }

    private static final Logger LOGGER = Logger.getLogger(JvmUtils.class);
}
