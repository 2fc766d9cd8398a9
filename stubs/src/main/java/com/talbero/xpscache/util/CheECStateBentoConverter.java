// Stand-in for the cache library's CheECState Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts CheECState objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class CheECStateBentoConverter extends AbstractBentoConverter {

    private static final CheECStateBentoConverter INSTANCE = new CheECStateBentoConverter();

    private CheECStateBentoConverter() {
        super("CheECState");
    }

    @NotNull
    public static CheECStateBentoConverter getInstance() {
        return INSTANCE;
    }
}
