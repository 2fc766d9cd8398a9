package com.talbero.ecn4.util;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * ClockTestUtil is a helper class for all clock tests
 */
public final class ClockTestUtil
{
    /**
     * Granularity of the timedWait
     */
    public static final int DELTA_TIMED_WAIT = 10;
    /**
     * Granularity of the system clock
     */
    public static final int DELTA_CURRENT_TIME_MILLIS = 15;

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ClockTestUtil()
    {        
    }

    /**
     * Corrects a measured time converted from the given time unit into milliseconds
     * @param inStart start time
     * @param inEnd end time
     * @param inTimeUnit unit of start and end time
     * @return the measured time in milliseconds plus twice the clock granularity, never negative
     */
    public static long adjustMeasuredTime(final long inStart, final long inEnd,
        @NotNull final TimeUnit inTimeUnit)
    {
        // Adds 30 ms, twice the 15 ms clock granularity, to cover rounding at both ends. For
        // example, readings of 0 and 100 ms give 130. Converting to milliseconds truncates before
        // the padding is added.
        return Math.max(0,  inTimeUnit.toMillis(inEnd - inStart) + 2 * DELTA_CURRENT_TIME_MILLIS);
    }

    /**
     * Corrects a timeout time converted from the given time unit into milliseconds
     * @param inTimeout timeout
     * @param inTimeUnit unit of the timeout
     * @param inCount number of timed waits
     * @return the timeout in milliseconds reduced by the timed wait granularity per wait
     */
    public static long adjustTimeoutTime(final long inTimeout,
        @NotNull final TimeUnit inTimeUnit, final int inCount)
    {
        // Subtracts 10 ms per wait. For example, a 1 s timeout with 3 waits gives 970 ms. The
        // result can be negative, since there is no clamp here.
        return inTimeUnit.toMillis(inTimeout) - inCount * DELTA_TIMED_WAIT;
    }
}
