/*
 * Maps the program code carried in a user message's PGRM attribute to a constant that also names
 * the matching domain-model program type. The only constant, CHE, maps to OPERATOR.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.model.impl.XmlRdtProgramType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum XmlRdtUserProgramType {
    CHE("CHE", XmlRdtProgramType.OPERATOR);

    @NotNull
    private final String _type;
    @NotNull
    private final XmlRdtProgramType _domainModelType;

    XmlRdtUserProgramType(@NotNull final String inType, @NotNull final XmlRdtProgramType inDomainModelType) {
        _type = inType;
        _domainModelType = inDomainModelType;
    }

    @NotNull
    public String getType() {
        return _type;
    }

    @NotNull
    public XmlRdtProgramType getDomainModelType() {
        return _domainModelType;
    }

    /**
     * Returns the same field as getType.
     */
    @NotNull
    public String getXmlRdtString() {
        return _type;
    }

    /**
     * Performs a linear, case-sensitive search over values(). Because equals is called on the
     * constant's string, null input is allowed and gives null. An unknown code such as "che" also
     * gives null.
     */
    @Nullable
    public static XmlRdtUserProgramType fromXmlRdtString(@Nullable final String inXmlRdtString) {
        for (XmlRdtUserProgramType xmlRdtUserProgramType : values()) {
            if (xmlRdtUserProgramType.getXmlRdtString().equals(inXmlRdtString)) {
                return xmlRdtUserProgramType;
            }
        }

        return null;
    }
}
