/*
 * Exception that carries an XmlRdtError, taking its message and cause from that error and keeping
 * the error itself for callers.
 */
package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;

import org.jetbrains.annotations.NotNull;

public class XmlRdtStateTransitionException extends StateMachineException {
    public XmlRdtStateTransitionException(@NotNull final XmlRdtError inError) {
        // Delegates with the user-error flag set to false.
        this(inError, false);
    }

    public XmlRdtStateTransitionException(@NotNull final XmlRdtError inError, boolean inUserError) {
        super(inError.getDescription(), inError.getCause(), inUserError);
        _error = inError;
    }

    @NotNull
    public XmlRdtError getError() {
        return _error;
    }

    @NotNull
    final private XmlRdtError _error;
}
