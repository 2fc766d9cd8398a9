// Stand-in for the cache library's cache test helper (not served by any registry).
package com.talbero.xpscache.util;

/**
 * Waiting helpers for tests that let cache events settle.
 */
public final class CacheHelper {

    private CacheHelper() {
    }

    /**
     * Sleeps the given number of seconds (an interrupt ends the sleep early and is kept on the thread).
     */
    public static void sleep(long inSeconds) {
        sleepMillis(inSeconds * 1000L);
    }

    /**
     * Sleeps the given number of milliseconds (an interrupt ends the sleep early and is kept on the thread).
     */
    public static void sleepMillis(long inMillis) {
        IOUtil.safeThreadSleep(inMillis);
    }
}
