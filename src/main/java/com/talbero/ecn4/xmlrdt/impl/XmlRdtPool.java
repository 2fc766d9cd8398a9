/*
 * Holds the name attribute of a pool element, read once at construction. create returns null for a
 * null element, so callers such as XmlRdtMessageWrapper.getPoolName check the result. toString
 * prints only the name, through ToStringBuilder.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlRdtPool extends AbstractXmlRdtMessage {


    @NotNull
    private final String _name;

    @NonNls
    static final String ATTRIBUTE_NAME = "name";
    @NonNls
    static final String ELEMENT_NAME = "pool";

    @Nullable
    public static XmlRdtPool create(@Nullable Element inElement) {
        XmlRdtPool xmlRdtPool = inElement == null ? null : new XmlRdtPool(inElement);
        return xmlRdtPool;
    }

    private XmlRdtPool(@NotNull Element inElement) {
        super(inElement);
        _name = inElement.getAttributeValue(ATTRIBUTE_NAME);
    }

    @NotNull
    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("name", _name);
        return builder.toString();
    }
}
