/*
 * Holds the name, size and pivot attributes of an option-list element, read once from a JDOM
 * element and never changed. create returns null for a null element, while createEmpty builds a
 * new element carrying only the name, which leaves size and pivot null.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * XmlRdtOptionList
 * XMLRdt message option list entity.
 */

public class XmlRdtOptionList {
    private final XmlRdtOptionListType _optionListType;
    private final String _size; // maybe int will be better
    private final String _pivot;

    @NonNls
    private static final String ATTRIBUTE_SIZE = "size";
    @NonNls
    private static final String ATTRIBUTE_PIVOT = "pivot";
    @NonNls
    private static final String ATTRIBUTE_NAME = "name";
    @NonNls
    public static final String ELEMENT_NAME = "option-list";

    /**
     * Factory
     *
     * @param inElement option list element, may be null
     * @return the option list, or null when the element is null
     */
    @Nullable
    public static XmlRdtOptionList create(@Nullable Element inElement) {
        return inElement == null ? null : new XmlRdtOptionList(inElement);
    }

    private XmlRdtOptionList(@NotNull Element inElement) {
        // The name attribute must match an XmlRdtOptionListType constant exactly, case included. A
        // missing attribute makes Enum.valueOf throw NullPointerException, and an unknown name
        // makes it throw IllegalArgumentException.
        _optionListType = Enum.valueOf(XmlRdtOptionListType.class, inElement.getAttributeValue(ATTRIBUTE_NAME));
        _size = inElement.getAttributeValue(ATTRIBUTE_SIZE);
        _pivot = inElement.getAttributeValue(ATTRIBUTE_PIVOT);
    }

    @NotNull
    public static XmlRdtOptionList createEmpty(@NotNull XmlRdtOptionListType inOptionType) {
        Element element = new Element(ELEMENT_NAME);
        element.setAttribute(ATTRIBUTE_NAME, inOptionType.name());
        return new XmlRdtOptionList(element);
    }

    public XmlRdtOptionListType getOptionListType() {
        return _optionListType;
    }

    public String getSize() {
        return _size;
    }

    @Nullable
    public String getPivot() {
        return _pivot;
    }

    /**
     * A missing size or pivot prints as null; for example, createEmpty(sortType) logs "sortType
     * null null".
     */
    @NotNull
    public String toLogString() {
        //noinspection HardCodedStringLiteral
        return String.format("%s %s %s", _optionListType.toString(), _size, _pivot);
    }

}
