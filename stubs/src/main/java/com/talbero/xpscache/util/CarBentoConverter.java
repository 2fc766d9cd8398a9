// Stand-in for the cache library's Car Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts Car objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class CarBentoConverter extends AbstractBentoConverter {

    private static final CarBentoConverter INSTANCE = new CarBentoConverter();

    private CarBentoConverter() {
        super("Car");
    }

    @NotNull
    public static CarBentoConverter getInstance() {
        return INSTANCE;
    }
}
