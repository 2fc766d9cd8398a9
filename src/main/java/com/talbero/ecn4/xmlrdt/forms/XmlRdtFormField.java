/*
 * Holds the name of one form field, taken from a field element's name attribute.
 */
package com.talbero.ecn4.xmlrdt.forms;

import org.jetbrains.annotations.NotNull;

public final class XmlRdtFormField {

    public XmlRdtFormField(@NotNull final String inName) {
        _name = inName;
    }

    @NotNull
    public String getName() {

        return _name;
    }

    @NotNull
    private final String _name;
}
