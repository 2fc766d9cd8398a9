/*
 * Two-value enum for a position's stack status, where each constant holds the exact text used in
 * the XML stackstatus attribute and fromXmlRdtString turns that text back into a constant.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"UnusedDeclaration"})
public enum XmlRdtPositionStatus {
    UNAVAILABLE("Unavailable"),
    AVAILABLE("Available"),;

    private XmlRdtPositionStatus(@NotNull final String inType) {
        this._type = inType;
    }

    @NotNull
    public String getType() {
        return _type;
    }
    public @NotNull String getXmlRdtString() { return _type; }

    /**
     * Returns the type for the given XML RDT string, or null if none/no match.
     */
    @Nullable
    public static XmlRdtPositionStatus fromXmlRdtString(@Nullable final String inXmlRdtString) {
        // This is a case-sensitive linear scan over the constants. "Available" gives AVAILABLE,
        // but "available", any unknown text or null gives null, because equals never matches null.
        XmlRdtPositionStatus retVal = null;
        final XmlRdtPositionStatus[] xmlRdtPositionStatuses = XmlRdtPositionStatus.values();
        for (XmlRdtPositionStatus xmlRdtPositionStatus : xmlRdtPositionStatuses) {
            if (xmlRdtPositionStatus.getXmlRdtString().equals(inXmlRdtString)) {
                retVal = xmlRdtPositionStatus;
                break;
            }
        }

        return retVal;
    }

    @NotNull private final String _type;
}
