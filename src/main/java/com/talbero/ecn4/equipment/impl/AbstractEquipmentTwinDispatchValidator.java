/*
 * Base for twin dispatch validators: it holds a context and locale set through setters and offers
 * a no-op init. Both toLogString and toString return the name, so a subclass is identified in logs
 * without overriding anything.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.IEquipmentTwinDispatchValidator;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractEquipmentTwinDispatchValidator implements IEquipmentTwinDispatchValidator {

    @Override
    public void init() {
    }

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


    @NotNull
    @Override
    public String getName() {
        // getClass() returns the concrete subclass, so each subclass reports its own canonical
        // name.
        return getClass().getCanonicalName();
    }

    @NotNull
    @Override
    public String toLogString() {
        return getName();
    }

    @Override
    public String toString() {
        return toLogString();
    }
}
