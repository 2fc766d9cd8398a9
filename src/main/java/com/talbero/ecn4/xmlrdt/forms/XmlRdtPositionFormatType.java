/*
 * Two-valued position format type, each value tied to the string used in XML, "from" or "to".
 */
package com.talbero.ecn4.xmlrdt.forms;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum XmlRdtPositionFormatType {

    FROM_POSITION("from"),
    TO_POSITION("to");

    private final @NotNull String _type;

    private XmlRdtPositionFormatType(@NotNull final String inType) {
        _type = inType;
    }

    public @NotNull String getType() {
        return _type;
    }

    public @NotNull String getXmlRdtString() {
        return _type;
    }

    /**
     * Scans the values in declaration order and returns the first whose string equals the argument
     * exactly. Matching is case-sensitive, so "to" gives TO_POSITION but "TO" gives null; a null
     * argument matches nothing and also gives null.
     */
    public static @Nullable XmlRdtPositionFormatType fromXmlRdtString(@Nullable final String inXmlRdtString) {

        final XmlRdtPositionFormatType[] positionFormatTypes = values();
        for (XmlRdtPositionFormatType positionFormatType : positionFormatTypes) {
            if (positionFormatType.getXmlRdtString().equals(inXmlRdtString)) {
                return positionFormatType;
            }
        }

        return null;
    }

}
