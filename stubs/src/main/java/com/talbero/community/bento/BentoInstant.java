// Stand-in for the maker's Bento library instant attribute (not served by any registry).
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

/**
 * A point in time of a {@link BentoNode}. On the wire it is the epoch milliseconds (a long). The text form is
 * {@code yyyy-MM-dd'T'HH:mm:ss.SSS'Z'} in UTC; it covers the years 0001 to 9999 (the text range), and an instant
 * outside it is written as the nearest end of the range.
 */
public final class BentoInstant extends BentoAttribute {

    public BentoInstant(@NotNull final String inName, @NotNull final Date inValue) {
        super(inName);
        _value = inValue.getTime();
    }

    @NotNull
    public Date getValue() {
        return new Date(_value);
    }

    @Override
    @NotNull
    public BentoDataType getDataType() {
        return BentoDataType.INSTANT;
    }

    @Override
    @NotNull
    public Object getValueAsObject() {
        return new Date(_value);
    }

    @Override
    @NotNull
    public String getValueAsString() {
        return formatDateToString(new Date(_value));
    }

    @Override
    protected void writeValue(@NotNull final DataOutput inOutput) throws IOException {
        inOutput.writeLong(_value);
    }

    /**
     * @return a Date for the epoch milliseconds; Long.MAX_VALUE is used by callers as "never".
     */
    @NotNull
    public static Date convertMillisToDate(final long inMillis) {
        return new Date(inMillis);
    }

    /**
     * @return the epoch milliseconds limited to what the text form can express, i.e. the value an instant has after a
     * round trip through its text form.
     */
    public static long convertToTextRange(final long inMillis) {
        return Math.max(MIN_TEXT_MILLIS, Math.min(MAX_TEXT_MILLIS, inMillis));
    }

    /**
     * Formats a date in the text form (limited to the text range).
     */
    @NotNull
    public static String formatDateToString(@NotNull final Date inDate) {
        return createFormat().format(new Date(convertToTextRange(inDate.getTime())));
    }

    /**
     * Parses the text form. Plain epoch milliseconds (an optionally signed integer) are accepted too.
     *
     * @throws IllegalArgumentException if the text is in neither form
     */
    @NotNull
    public static Date parseStringToDate(@NotNull final String inText) {
        String text = inText.trim();
        if (text.matches("-?\\d+")) {
            return new Date(Long.parseLong(text));
        }
        try {
            return createFormat().parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a bento instant: >" + inText + "<", e);
        }
    }

    @NotNull
    private static SimpleDateFormat createFormat() {
        SimpleDateFormat format = new SimpleDateFormat(TEXT_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    private final long _value;
    private static final String TEXT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /** 0001-01-01T00:00:00.000Z */
    private static final long MIN_TEXT_MILLIS = -62135769600000L;
    /** 9999-12-31T23:59:59.999Z */
    private static final long MAX_TEXT_MILLIS = 253402300799999L;
}
