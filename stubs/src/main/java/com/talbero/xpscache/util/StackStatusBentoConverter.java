// Stand-in for the cache library's StackStatus Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts StackStatus objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class StackStatusBentoConverter extends AbstractBentoConverter {

    private static final StackStatusBentoConverter INSTANCE = new StackStatusBentoConverter();

    private StackStatusBentoConverter() {
        super("StackStatus");
    }

    @NotNull
    public static StackStatusBentoConverter getInstance() {
        return INSTANCE;
    }
}
