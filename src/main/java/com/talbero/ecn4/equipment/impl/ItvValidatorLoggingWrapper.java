/*
 * Wraps an IItvValidator so that every call is logged. accept, getContext and setContext each call
 * logCall, delegate to the wrapped extension, and call logReturn in a finally block, so the return
 * is logged even when the delegate throws. The constructor passes this class's static log4j logger
 * to the base wrapper.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.IItvValidator;
import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.model.api.IDomainObject;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class ItvValidatorLoggingWrapper<T extends IDomainObject> extends AbstractLoggingWrapper<IItvValidator<T>> implements IItvValidator<T> {
    public ItvValidatorLoggingWrapper(IItvValidator<T> inExtension) {
        super(inExtension, LOGGER);
    }

    @Override
    public boolean accept(@NotNull T inItv) {
        try {
            logCall();
            // The delegate's result is returned unchanged; the wrapper only adds logging around
            // it.
            return getExtension().accept(inItv);
        } finally {
            logReturn();
        }
    }

    @NotNull
    @Override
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

    private static final Logger LOGGER = Logger.getLogger(ItvValidatorLoggingWrapper.class);
}
