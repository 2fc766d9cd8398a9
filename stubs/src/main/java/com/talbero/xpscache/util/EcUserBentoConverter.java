// Stand-in for the cache library's EcUser Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts EcUser objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class EcUserBentoConverter extends AbstractBentoConverter {

    private static final EcUserBentoConverter INSTANCE = new EcUserBentoConverter();

    private EcUserBentoConverter() {
        super("EcUser");
    }

    @NotNull
    public static EcUserBentoConverter getInstance() {
        return INSTANCE;
    }
}
