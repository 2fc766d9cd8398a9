/*
 * Holds the user parameter, context and locale handed to a quay crane unit sorter through its
 * setters and returns them unchanged from its getters. init does nothing by default, and toString
 * delegates to toLogString. Each field stays null until its setter is called.
 */
package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.xmlrdt.api.sorters.IQuayCraneUnitSorter;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractQuayCraneUnitSorter implements IQuayCraneUnitSorter {

    /**
     * Null until setUserParameter runs, since nothing here supplies a default.
     */
    @Nullable
    private String _userParameter;

    @NotNull
    private IEcn4Context _context;

    @NotNull
    private Locale _locale;

    @Override
    public void init() {

    }

    @Nullable
    @Override
    public String getUserParameter() {
        return _userParameter;
    }

    @Override
    public void setUserParameter(@NotNull String inUserParameter) {
        _userParameter = inUserParameter;
    }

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

    @Override
    public String toString() {
        return toLogString();
    }
}
