// Stand-in for the maker's framework message key (not served by any registry).
package com.talbero.framework.util.internationalization;

import java.text.MessageFormat;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A key of a localizable message together with its default (English) text, a {@link MessageFormat} pattern
 * ({@code {0}}, {@code {1}}, … for the parameters).
 */
public final class PropertyKey {

    PropertyKey(@NotNull final String inKey, @NotNull final String inDefaultFormat) {
        _key = inKey;
        _defaultFormat = inDefaultFormat;
    }

    @NotNull
    public String getKey() {
        return _key;
    }

    @NotNull
    public String getDefaultFormat() {
        return _defaultFormat;
    }

    /**
     * @return the default text with the parameters filled in
     */
    @NotNull
    public String format(@Nullable final Object... inParms) {
        if (inParms == null || inParms.length == 0) {
            return _defaultFormat;
        }
        try {
            return MessageFormat.format(_defaultFormat, inParms);
        } catch (IllegalArgumentException e) {
            return _defaultFormat;
        }
    }

    @Override
    public boolean equals(final Object inOther) {
        return this == inOther || (inOther instanceof PropertyKey && _key.equals(((PropertyKey) inOther)._key));
    }

    @Override
    public int hashCode() {
        return _key.hashCode();
    }

    @Override
    public String toString() {
        return _key;
    }

    @NotNull
    private final String _key;
    @NotNull
    private final String _defaultFormat;
}
