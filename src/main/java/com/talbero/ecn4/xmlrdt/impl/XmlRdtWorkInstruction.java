/*
 * Wraps a "workinstruction" element and keeps only its WIID attribute, which is parsed to a number
 * when the object is created.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlRdtWorkInstruction extends AbstractXmlRdtMessage {

    @NotNull
    private final Long _workInstructionId;
    // tag names
    @NonNls
    static final String ATTRIBUTE_WIID = "WIID";
    @NonNls
    static final String ELEMENT_NAME = "workinstruction";

    /**
     * A null element gives null; any other element is parsed at once.
     */
    @Nullable
    public static XmlRdtWorkInstruction create(@Nullable final Element inElement) {
        return (inElement == null) ? null : new XmlRdtWorkInstruction(inElement);
    }

    private XmlRdtWorkInstruction(@NotNull final Element inElement) {
        super(inElement);
        // parseLong throws NumberFormatException when WIID is absent or not a decimal long (for
        // example "12a"), so creation fails rather than giving a partial object.
        _workInstructionId = Long.parseLong(inElement.getAttributeValue(ATTRIBUTE_WIID));
    }

    @NotNull
    public Long getWorkInstructionId() {
        return _workInstructionId;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append(ATTRIBUTE_WIID, _workInstructionId);
        return builder.toString();
    }
}
