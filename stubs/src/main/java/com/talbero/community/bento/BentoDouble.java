// Stand-in for the maker's Bento library double attribute (not served by any registry).
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A double attribute of a {@link BentoNode}.
 */
public final class BentoDouble extends BentoAttribute {

    public BentoDouble(@NotNull final String inName, final double inValue) {
        super(inName);
        _value = inValue;
    }

    public double getValue() {
        return _value;
    }

    @Override
    @NotNull
    public BentoDataType getDataType() {
        return BentoDataType.DOUBLE;
    }

    @Override
    @NotNull
    public Object getValueAsObject() {
        return Double.valueOf(_value);
    }

    @Override
    @NotNull
    public String getValueAsString() {
        return String.valueOf(_value);
    }

    @Override
    protected void writeValue(@NotNull final DataOutput inOutput) throws IOException {
        inOutput.writeDouble(_value);
    }

    private final double _value;
}
