/*
 * Wraps a pds element and keeps its token attribute, read once in the private constructor. create
 * is the only way to build one and returns null when given a null element.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@code <pds token='...'/>}
 */
public class XmlRdtPds extends AbstractXmlRdtMessage {
    @NonNls
    private final String _token;
    @NonNls
    static final String ATTRIBUTE_TOKEN = "token";
    @NonNls
    public static final String ELEMENT_NAME = "pds";

    private XmlRdtPds(@NotNull Element inElement) {
        super(inElement);
        _token = inElement.getAttributeValue(ATTRIBUTE_TOKEN);
    }

    @Nullable
    public static XmlRdtPds create(@Nullable Element inElement) {
        return inElement == null ? null : new XmlRdtPds(inElement);
    }

    public String getToken() {
        return _token;
    }

}
