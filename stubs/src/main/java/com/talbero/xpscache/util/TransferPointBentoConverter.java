// Stand-in for the cache library's TransferPoint Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts TransferPoint objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class TransferPointBentoConverter extends AbstractBentoConverter {

    private static final TransferPointBentoConverter INSTANCE = new TransferPointBentoConverter();

    private TransferPointBentoConverter() {
        super("TransferPoint");
    }

    @NotNull
    public static TransferPointBentoConverter getInstance() {
        return INSTANCE;
    }
}
