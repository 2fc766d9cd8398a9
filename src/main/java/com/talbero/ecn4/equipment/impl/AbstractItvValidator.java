/*
 * Generic base for validators over a domain object type T: it stores the context and locale given
 * through setters, offers a no-op init, and makes toString return toLogString.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.IItvValidator;
import com.talbero.ecn4.model.api.IDomainObject;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractItvValidator<T extends IDomainObject> implements IItvValidator<T> {

    @Override
    public void init() {
    }

    /**
     * Null until setContext is called, since no constructor assigns it.
     */
    @NotNull private IEcn4Context _context;

    @NotNull
    @Override
    public IEcn4Context getContext() {
        return _context;
    }

    @Override
    public void setContext(@NotNull IEcn4Context inContext) {
        _context = inContext;
    }

    @Override
    public void setLocale(@NotNull Locale inLocale) {
        _locale = inLocale;
    }

    @Nullable
    public Locale getLocale() {
        return _locale;
    }

    @NotNull private Locale _locale;


    @Override
    public String toString() {
        return toLogString();
    }
}
