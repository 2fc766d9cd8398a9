// Stand-in for the cache library's PointOfWork Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts PointOfWork objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class PointOfWorkBentoConverter extends AbstractBentoConverter {

    private static final PointOfWorkBentoConverter INSTANCE = new PointOfWorkBentoConverter();

    private PointOfWorkBentoConverter() {
        super("PointOfWork");
    }

    @NotNull
    public static PointOfWorkBentoConverter getInstance() {
        return INSTANCE;
    }
}
