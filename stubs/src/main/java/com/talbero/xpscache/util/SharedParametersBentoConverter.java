// Stand-in for the cache library's SharedParameters Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts SharedParameters objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class SharedParametersBentoConverter extends AbstractBentoConverter {

    private static final SharedParametersBentoConverter INSTANCE = new SharedParametersBentoConverter();

    private SharedParametersBentoConverter() {
        super("SharedParameters");
    }

    @NotNull
    public static SharedParametersBentoConverter getInstance() {
        return INSTANCE;
    }
}
