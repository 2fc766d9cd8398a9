// Stand-in for the maker's Bento library float attribute (not served by any registry).
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A float attribute of a {@link BentoNode}.
 */
public final class BentoFloat extends BentoAttribute {

    public BentoFloat(@NotNull final String inName, final float inValue) {
        super(inName);
        _value = inValue;
    }

    public float getValue() {
        return _value;
    }

    @Override
    @NotNull
    public BentoDataType getDataType() {
        return BentoDataType.FLOAT;
    }

    @Override
    @NotNull
    public Object getValueAsObject() {
        return Float.valueOf(_value);
    }

    @Override
    @NotNull
    public String getValueAsString() {
        return String.valueOf(_value);
    }

    @Override
    protected void writeValue(@NotNull final DataOutput inOutput) throws IOException {
        inOutput.writeFloat(_value);
    }

    private final float _value;
}
