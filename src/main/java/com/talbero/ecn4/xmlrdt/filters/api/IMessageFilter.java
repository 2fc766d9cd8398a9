package com.talbero.ecn4.xmlrdt.filters.api;

import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

/**
 * A message filter is a message manipulation decorator, which can be chained to silently manipulate an RDT message exchanged between the Terminal(s) and CHE(s).
 */
public interface IMessageFilter extends IEcn4ContextDependent, IExtension {

    /**
     * Used to manipulate the XML message
     * @param inElement - the XML message
     * @param inStateContext - the state context
     * @return the filtered XML message
     */
    @NotNull
    Element filter(@NotNull final Element inElement, @NotNull final IStateContext inStateContext) throws StateMachineException;

}
