// Stand-in for the maker's Bento library string array attribute (not served by any registry).
package com.talbero.community.bento;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A string array attribute of a {@link BentoNode}. The value is kept as an unmodifiable list, so two arrays with
 * the same entries are equal.
 */
public final class BentoStringArray extends BentoAttribute {

    public BentoStringArray(@NotNull final String inName, @NotNull final List<String> inValues) {
        super(inName);
        _values = Collections.unmodifiableList(new ArrayList<String>(inValues));
    }

    @NotNull
    public List<String> getValue() {
        return _values;
    }

    @Override
    @NotNull
    public BentoDataType getDataType() {
        return BentoDataType.STRING_ARRAY;
    }

    @Override
    @NotNull
    public Object getValueAsObject() {
        return _values;
    }

    @Override
    @NotNull
    public String getValueAsString() {
        return _values.toString();
    }

    @Override
    protected void writeValue(@NotNull final DataOutput inOutput) throws IOException {
        inOutput.writeInt(_values.size());
        for (String value : _values) {
            writeString(inOutput, value);
        }
    }

    @Override
    @NotNull
    org.jdom.Element toXmlElement() {
        org.jdom.Element element = new org.jdom.Element(getDataType().getTag());
        element.setAttribute("name", getName());
        for (String value : _values) {
            org.jdom.Element item = new org.jdom.Element("item");
            if (value != null) {
                item.setAttribute("value", stripInvalidXmlCharacters(value));
            }
            element.addContent(item);
        }
        return element;
    }

    @NotNull
    private final List<String> _values;
}
