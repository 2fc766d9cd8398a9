// Stand-in for the cache library's Che Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts Che objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class CheBentoConverter extends AbstractBentoConverter {

    private static final CheBentoConverter INSTANCE = new CheBentoConverter();

    private CheBentoConverter() {
        super("Che");
    }

    @NotNull
    public static CheBentoConverter getInstance() {
        return INSTANCE;
    }
}
