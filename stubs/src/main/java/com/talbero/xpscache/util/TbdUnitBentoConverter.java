// Stand-in for the cache library's TbdUnit Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts TbdUnit objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class TbdUnitBentoConverter extends AbstractBentoConverter {

    private static final TbdUnitBentoConverter INSTANCE = new TbdUnitBentoConverter();

    private TbdUnitBentoConverter() {
        super("TbdUnit");
    }

    @NotNull
    public static TbdUnitBentoConverter getInstance() {
        return INSTANCE;
    }
}
