// Stand-in for the cache library's I/O helper (not served by any registry).
package com.talbero.xpscache.util;

import org.apache.log4j.Logger;

/**
 * Small I/O and thread helpers.
 */
public final class IOUtil {

    private static final Logger LOGGER = Logger.getLogger(IOUtil.class);

    private IOUtil() {
    }

    /**
     * Sleeps without throwing; an interrupt ends the sleep early and is kept on the thread.
     */
    public static void safeThreadSleep(long inMillis) {
        if (inMillis <= 0) {
            return;
        }
        try {
            Thread.sleep(inMillis);
        } catch (InterruptedException e) {
            LOGGER.debug("Sleep interrupted", e);
            Thread.currentThread().interrupt();
        }
    }
}
