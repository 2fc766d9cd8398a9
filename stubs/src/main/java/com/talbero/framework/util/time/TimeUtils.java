// Stand-in for the maker's framework time helpers (not served by any registry).
package com.talbero.framework.util.time;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Time helpers. A reasonable date lies in [{@link #EARLIEST_REASONABLE_DATE}, {@link #LATEST_REASONABLE_DATE});
 * dates outside it are placeholders such as "never" (Long.MAX_VALUE) or unset (epoch 0).
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * @return the current time
     */
    @NotNull
    public static Date getCurrentTime() {
        return new Date();
    }

    /**
     * @return true if the date is NOT reasonable, i.e. null or outside [EARLIEST_REASONABLE_DATE,
     * LATEST_REASONABLE_DATE) (callers treat true as "not usable")
     */
    public static boolean validateReasonableRange(@Nullable final Date inDate) {
        if (inDate == null) {
            return true;
        }
        long time = inDate.getTime();
        return time < EARLIEST_REASONABLE_MILLIS || time >= LATEST_REASONABLE_MILLIS;
    }

    /** 1980-01-01T00:00:00Z */
    private static final long EARLIEST_REASONABLE_MILLIS = 315532800000L;
    /** 2100-01-01T00:00:00Z */
    private static final long LATEST_REASONABLE_MILLIS = 4102444800000L;
    /** 1980-01-01T00:00:00Z, the earliest reasonable date (do not modify). */
    public static final Date EARLIEST_REASONABLE_DATE = new Date(EARLIEST_REASONABLE_MILLIS);
    /** 2100-01-01T00:00:00Z, the first date after the reasonable range (do not modify). */
    public static final Date LATEST_REASONABLE_DATE = new Date(LATEST_REASONABLE_MILLIS);
}
