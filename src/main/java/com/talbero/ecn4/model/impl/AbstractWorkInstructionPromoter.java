/*
 * Base for work-instruction promoters: a no-op init, a stored locale, and a toString that
 * delegates to the interface's toLogString.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IWorkInstructionPromoter;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractWorkInstructionPromoter implements IWorkInstructionPromoter {
    @Override
    public void init() {}

    @Override
    public void setLocale(@NotNull Locale inLocale) {
        _locale = inLocale;
    }

    @NotNull
    public Locale getLocale() {
        return _locale;
    }

    @Override
    public String toString() {
        return toLogString();
    }

    /**
     * Null until setLocale is called, despite the annotation.
     */
    @NotNull
    private Locale _locale;
}
