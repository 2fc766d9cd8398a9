/*
 * Immutable value pairing a Locale with a property key. equals and hashCode cover both fields, so
 * two instances built from equal values can serve as the same hash-map key.
 */
package com.talbero.ecn4.extensions;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds a locale together with a property key.
 */
public class LocaleAndPropertyKey {

    private final Locale _locale;

    public Locale getLocale() {
        return _locale;
    }

    public String getPropertyKey() {
        return _propertyKey;
    }

    private final String _propertyKey;

    public LocaleAndPropertyKey(@NotNull final Locale inLocale, @NotNull final String inPropertyKey) {
        _locale = inLocale;
        _propertyKey = inPropertyKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(@Nullable final Object inOther) {
        if (this == inOther) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain one.
        // Both fields are then compared null-safely, even though the constructor marks them
        // NotNull.
        if ((inOther == null) || (getClass() != inOther.getClass())) return false;

        LocaleAndPropertyKey that = (LocaleAndPropertyKey) inOther;

        if (_locale != null ? !_locale.equals(that._locale) : that._locale != null) return false;
        return !(_propertyKey != null ? !_propertyKey.equals(that._propertyKey) : that._propertyKey != null);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Multiplies the locale hash by 31 and adds the key hash, with a null field counting as 0,
        // so equal pairs always hash alike. For example, a null locale with key "a" gives 31 * 0 +
        // 97 = 97.
        int result = _locale != null ? _locale.hashCode() : 0;
        result = 31 * result + (_propertyKey != null ? _propertyKey.hashCode() : 0);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "LocaleAndPropertyKey{" +
                "_locale=" + _locale +
                ", _propertyKey='" + _propertyKey + '\'' +
                '}';
    }
}
