// Stand-in for the maker's Bento library signed 32-bit attribute (not served by any registry).
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A signed 32-bit attribute of a {@link BentoNode}.
 */
public final class BentoS32 extends BentoAttribute {

    public BentoS32(@NotNull final String inName, final int inValue) {
        super(inName);
        _value = inValue;
    }

    public int getValue() {
        return _value;
    }

    @Override
    @NotNull
    public BentoDataType getDataType() {
        return BentoDataType.S32;
    }

    @Override
    @NotNull
    public Object getValueAsObject() {
        return Integer.valueOf(_value);
    }

    @Override
    @NotNull
    public String getValueAsString() {
        return String.valueOf(_value);
    }

    @Override
    protected void writeValue(@NotNull final DataOutput inOutput) throws IOException {
        inOutput.writeInt(_value);
    }

    private final int _value;
}
