/*
 * Wraps another message filter and passes each filter, getContext and setContext call on to it
 * unchanged, logging the call before it runs and the return after it finishes through the shared
 * logging base class.
 */
package com.talbero.ecn4.xmlrdt.filters.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.xmlrdt.filters.api.IMessageFilter;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public final class MessageFilterLoggingWrapper extends AbstractLoggingWrapper<IMessageFilter> implements IMessageFilter  {

    public MessageFilterLoggingWrapper(@NotNull final IMessageFilter inIMessageFilter) {
        super(inIMessageFilter, LOGGER);
    }


    @Override
    @NotNull
    public Element filter(@NotNull final Element inElement, @NotNull final IStateContext inStateContext) throws StateMachineException {
        try {
            logCall();
            return getExtension().filter(inElement, inStateContext);
        } finally {
            logReturn();
        }
    }

    @Override
    @NotNull
    public IEcn4Context getContext() {
        try {
            logCall();
            return getExtension().getContext();
        } finally {
            logReturn();
        }
    }

    @Override
    public void setContext(@NotNull IEcn4Context inContext) {
        try {
            logCall();
            getExtension().setContext(inContext);
        } finally {
            logReturn();
        }
    }

    /**
     * The constructor hands this logger to the base class, so the wrapper logs under its own class
     * and not under the wrapped filter's class.
     */
    private static final Logger LOGGER = Logger.getLogger(MessageFilterLoggingWrapper.class);
}
