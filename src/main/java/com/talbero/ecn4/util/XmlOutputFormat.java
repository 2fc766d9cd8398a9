/*
 * Offers JDOM's pretty and compact XML formats, each set to US-ASCII encoding when the enum
 * constant is built.
 */
package com.talbero.ecn4.util;

import org.jdom.output.Format;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public enum XmlOutputFormat {

    PRETTY(Format.getPrettyFormat()), COMPACT(Format.getCompactFormat());

    XmlOutputFormat(@NotNull Format inFormat) {
        _format = inFormat;
        _format.setEncoding(ENCODING);
    }

    /**
     * This returns the shared Format object itself, so a change made to it affects every user of
     * that constant.
     */
    @NotNull
    public Format getFormat() {
        return _format;
    }

    private final Format _format;

    @NonNls
    public static final String ENCODING = "US-ASCII";

}
