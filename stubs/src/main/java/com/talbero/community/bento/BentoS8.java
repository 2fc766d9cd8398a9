// Stand-in for the maker's Bento library signed 8-bit attribute (not served by any registry).
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A signed 8-bit attribute of a {@link BentoNode}.
 */
public final class BentoS8 extends BentoAttribute {

    public BentoS8(@NotNull final String inName, final byte inValue) {
        super(inName);
        _value = inValue;
    }

    public byte getValue() {
        return _value;
    }

    @Override
    @NotNull
    public BentoDataType getDataType() {
        return BentoDataType.S8;
    }

    @Override
    @NotNull
    public Object getValueAsObject() {
        return Byte.valueOf(_value);
    }

    @Override
    @NotNull
    public String getValueAsString() {
        return String.valueOf(_value);
    }

    @Override
    protected void writeValue(@NotNull final DataOutput inOutput) throws IOException {
        inOutput.writeByte(_value);
    }

    private final byte _value;
}
