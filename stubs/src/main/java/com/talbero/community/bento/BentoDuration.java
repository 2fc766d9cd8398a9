// Stand-in for the maker's Bento library duration attribute (not served by any registry).
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;
import java.time.Duration;
import java.time.format.DateTimeParseException;

import org.jetbrains.annotations.NotNull;

/**
 * A duration of a {@link BentoNode}, in milliseconds. The text form is the number of milliseconds.
 */
public final class BentoDuration extends BentoAttribute {

    public BentoDuration(@NotNull final String inName, final long inMillis) {
        super(inName);
        _value = inMillis;
    }

    public long getValue() {
        return _value;
    }

    @Override
    @NotNull
    public BentoDataType getDataType() {
        return BentoDataType.DURATION;
    }

    @Override
    @NotNull
    public Object getValueAsObject() {
        return Long.valueOf(_value);
    }

    @Override
    @NotNull
    public String getValueAsString() {
        return String.valueOf(_value);
    }

    @Override
    protected void writeValue(@NotNull final DataOutput inOutput) throws IOException {
        inOutput.writeLong(_value);
    }

    /**
     * Parses the text form (milliseconds); an ISO-8601 duration such as {@code PT1H30M} is accepted too.
     *
     * @return the duration in milliseconds
     * @throws IllegalArgumentException if the text is in neither form
     */
    public static long parseStringToDuration(@NotNull final String inText) {
        String text = inText.trim();
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        try {
            return Duration.parse(text).toMillis();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Not a bento duration: >" + inText + "<", e);
        }
    }

    private final long _value;
}
