/*
 * Implements a pass-through message filter. filter hands back the element it receives, init does
 * nothing, and both the name and the log string are the class's fully qualified name.
 */
package com.talbero.ecn4.xmlrdt.filters;

import com.talbero.ecn4.xmlrdt.filters.impl.AbstractMessageFilter;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public final class DefaultMessageFilter extends AbstractMessageFilter {

    @Override
    @NotNull
    public Element filter(@NotNull final Element inElement, @NotNull final IStateContext inStateContext) throws StateMachineException {
        // Returns the same instance without reading the state context.
        return inElement;
    }

    @Override
    public void init() {

    }

    @Override
    @NotNull
    public String getName() {
        // For this top-level class this yields
        // "com.talbero.ecn4.xmlrdt.filters.DefaultMessageFilter".
        return this.getClass().getCanonicalName();
    }

    @Override
    @NotNull
    public String toLogString() {
        return getName();
    }
}
