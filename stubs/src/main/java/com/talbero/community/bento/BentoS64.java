// Stand-in for the maker's Bento library signed 64-bit attribute (not served by any registry).
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A signed 64-bit attribute of a {@link BentoNode}.
 */
public final class BentoS64 extends BentoAttribute {

    public BentoS64(@NotNull final String inName, final long inValue) {
        super(inName);
        _value = inValue;
    }

    public long getValue() {
        return _value;
    }

    @Override
    @NotNull
    public BentoDataType getDataType() {
        return BentoDataType.S64;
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

    private final long _value;
}
