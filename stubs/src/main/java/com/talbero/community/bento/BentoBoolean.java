// Stand-in for the maker's Bento library boolean attribute (not served by any registry).
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A boolean attribute of a {@link BentoNode}.
 */
public final class BentoBoolean extends BentoAttribute {

    public BentoBoolean(@NotNull final String inName, final boolean inValue) {
        super(inName);
        _value = inValue;
    }

    public boolean getValue() {
        return _value;
    }

    @Override
    @NotNull
    public BentoDataType getDataType() {
        return BentoDataType.BOOLEAN;
    }

    @Override
    @NotNull
    public Object getValueAsObject() {
        return Boolean.valueOf(_value);
    }

    @Override
    @NotNull
    public String getValueAsString() {
        return String.valueOf(_value);
    }

    @Override
    protected void writeValue(@NotNull final DataOutput inOutput) throws IOException {
        inOutput.writeBoolean(_value);
    }

    private final boolean _value;
}
