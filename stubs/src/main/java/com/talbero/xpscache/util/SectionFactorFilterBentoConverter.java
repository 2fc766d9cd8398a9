// Stand-in for the cache library's SectionFactorFilter Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts SectionFactorFilter objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class SectionFactorFilterBentoConverter extends AbstractBentoConverter {

    private static final SectionFactorFilterBentoConverter INSTANCE = new SectionFactorFilterBentoConverter();

    private SectionFactorFilterBentoConverter() {
        super("SectionFactorFilter");
    }

    @NotNull
    public static SectionFactorFilterBentoConverter getInstance() {
        return INSTANCE;
    }
}
