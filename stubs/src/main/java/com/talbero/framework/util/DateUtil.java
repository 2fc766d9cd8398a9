// Stand-in for the maker's framework date helpers (not served by any registry).
package com.talbero.framework.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Date helpers for logging and timing.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * @return the current time in epoch milliseconds (the start time of a measurement)
     */
    public static long getStartTime() {
        return System.currentTimeMillis();
    }

    /**
     * @return the date as {@code yyyy-MM-dd HH:mm:ss.SSS} in the default time zone
     */
    @NotNull
    public static String getMillisecondFormattedDate(@NotNull final Date inDate) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(inDate);
    }
}
