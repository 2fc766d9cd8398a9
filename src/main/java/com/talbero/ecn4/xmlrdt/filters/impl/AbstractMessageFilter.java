/*
 * Stores the context and locale that concrete message filters are given through their setters, and
 * leaves filtering, naming and init to subclasses; toString reuses the log string, so a printed
 * filter matches its log entries.
 */
package com.talbero.ecn4.xmlrdt.filters.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.xmlrdt.filters.api.IMessageFilter;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractMessageFilter implements IMessageFilter {

    @NotNull
    public IEcn4Context getContext() {
        return _context;
    }

    public void setContext(@NotNull final IEcn4Context inContext) {
        _context = inContext;
    }

    public void setLocale(@NotNull final Locale inLocale) {
        _locale = inLocale;
    }

    @Nullable
    public Locale getLocale() {
        return _locale;
    }

    @Override
    public String toString() {
        return toLogString();
    }

    /**
     * Subclasses read this through getContext during filtering, for example to build a position
     * handler.
     */
    private IEcn4Context _context;
    @NotNull
    private Locale _locale;
}
