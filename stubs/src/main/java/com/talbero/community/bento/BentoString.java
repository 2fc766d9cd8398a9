// Stand-in for the maker's Bento library string attribute (not served by any registry).
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A string attribute of a {@link BentoNode}; the value may be null.
 */
public final class BentoString extends BentoAttribute {

    public BentoString(@NotNull final String inName, @Nullable final String inValue) {
        super(inName);
        _value = inValue;
    }

    @Nullable
    public String getValue() {
        return _value;
    }

    @Override
    @NotNull
    public BentoDataType getDataType() {
        return BentoDataType.STRING;
    }

    @Override
    @Nullable
    public Object getValueAsObject() {
        return _value;
    }

    @Override
    @Nullable
    public String getValueAsString() {
        return _value;
    }

    @Override
    protected void writeValue(@NotNull final DataOutput inOutput) throws IOException {
        writeString(inOutput, _value);
    }

    @Nullable
    private final String _value;
}
