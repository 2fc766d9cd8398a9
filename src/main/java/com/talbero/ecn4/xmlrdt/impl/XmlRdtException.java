package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.Ecn4Exception;

import org.jetbrains.annotations.NotNull;

/**
 * Thrown while building an XML-RDT form; carries the XmlRdtError to show, whose description and cause
 * become the exception message and cause.
 */
public class XmlRdtException extends Ecn4Exception {
    public XmlRdtException(@NotNull final XmlRdtError inError) {
        // Without a flag, the error is not marked as a user error.
        this(inError, false);
    }

    public XmlRdtException(@NotNull final XmlRdtError inError, boolean inUserError) {
        // The message is the description as formatted when the error was created; a null cause is
        // passed on as it is.
        super(inError.getDescription(), inError.getCause(), inUserError);
        _error = inError;
    }

    @NotNull
    public XmlRdtError getError() {
        return _error;
    }

    @NotNull
    private final XmlRdtError _error;
}
