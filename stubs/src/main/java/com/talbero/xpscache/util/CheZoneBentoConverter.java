// Stand-in for the cache library's CheZone Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts CheZone objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class CheZoneBentoConverter extends AbstractBentoConverter {

    private static final CheZoneBentoConverter INSTANCE = new CheZoneBentoConverter();

    private CheZoneBentoConverter() {
        super("CheZone");
    }

    @NotNull
    public static CheZoneBentoConverter getInstance() {
        return INSTANCE;
    }
}
