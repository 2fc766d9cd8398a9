// Stand-in for the maker's Bento library signed 16-bit attribute (not served by any registry).
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A signed 16-bit attribute of a {@link BentoNode}.
 */
public final class BentoS16 extends BentoAttribute {

    public BentoS16(@NotNull final String inName, final short inValue) {
        super(inName);
        _value = inValue;
    }

    public short getValue() {
        return _value;
    }

    @Override
    @NotNull
    public BentoDataType getDataType() {
        return BentoDataType.S16;
    }

    @Override
    @NotNull
    public Object getValueAsObject() {
        return Short.valueOf(_value);
    }

    @Override
    @NotNull
    public String getValueAsString() {
        return String.valueOf(_value);
    }

    @Override
    protected void writeValue(@NotNull final DataOutput inOutput) throws IOException {
        inOutput.writeShort(_value);
    }

    private final short _value;
}
