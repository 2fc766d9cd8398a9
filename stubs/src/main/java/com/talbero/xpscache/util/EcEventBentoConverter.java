// Stand-in for the cache library's EcEvent Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts EcEvent objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class EcEventBentoConverter extends AbstractBentoConverter {

    private static final EcEventBentoConverter INSTANCE = new EcEventBentoConverter();

    private EcEventBentoConverter() {
        super("EcEvent");
    }

    @NotNull
    public static EcEventBentoConverter getInstance() {
        return INSTANCE;
    }
}
