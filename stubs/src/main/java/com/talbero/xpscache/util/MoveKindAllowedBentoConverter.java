// Stand-in for the cache library's MoveKindAllowed Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts MoveKindAllowed objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class MoveKindAllowedBentoConverter extends AbstractBentoConverter {

    private static final MoveKindAllowedBentoConverter INSTANCE = new MoveKindAllowedBentoConverter();

    private MoveKindAllowedBentoConverter() {
        super("MoveKindAllowed");
    }

    @NotNull
    public static MoveKindAllowedBentoConverter getInstance() {
        return INSTANCE;
    }
}
