// Stand-in for the maker's framework message key factory (not served by any registry).
package com.talbero.framework.util.internationalization;

import org.jetbrains.annotations.NotNull;

/**
 * Creates {@link PropertyKey}s.
 */
public final class PropertyKeyFactory {

    private PropertyKeyFactory() {
    }

    /**
     * @param inKey the key (by convention the name of the constant holding it)
     * @param inDefaultFormat the default text, a MessageFormat pattern
     */
    @NotNull
    public static PropertyKey keyWithFormat(@NotNull final String inKey, @NotNull final String inDefaultFormat) {
        return new PropertyKey(inKey, inDefaultFormat);
    }
}
