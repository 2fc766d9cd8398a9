// Stand-in for the cache library's Pool Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts Pool objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class PoolBentoConverter extends AbstractBentoConverter {

    private static final PoolBentoConverter INSTANCE = new PoolBentoConverter();

    private PoolBentoConverter() {
        super("Pool");
    }

    @NotNull
    public static PoolBentoConverter getInstance() {
        return INSTANCE;
    }
}
