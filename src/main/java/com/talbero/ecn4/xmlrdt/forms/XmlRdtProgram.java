/*
 * Immutable program holding an id and its forms. The form list is copied into an unmodifiable list
 * at construction, so later changes to the caller's list do not reach it and getForms cannot be
 * used to modify it.
 */
package com.talbero.ecn4.xmlrdt.forms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class XmlRdtProgram implements IXmlRdtProgram {

    public XmlRdtProgram(
            @NotNull final String inId,
            @NotNull final List<IXmlRdtForm> inForms) {

        _id = inId;
        _forms = Collections.unmodifiableList(new ArrayList<>(inForms));
    }

    @Override
    public @NotNull String getId() {
        return _id;
    }

    @Override
    public @NotNull List<IXmlRdtForm> getForms() {
        return _forms;
    }

    private final @NotNull String _id;
    private final @NotNull List<IXmlRdtForm> _forms;
}
