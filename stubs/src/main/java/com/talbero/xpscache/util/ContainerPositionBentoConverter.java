// Stand-in for the cache library's ContainerPosition Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts ContainerPosition objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class ContainerPositionBentoConverter extends AbstractBentoConverter {

    private static final ContainerPositionBentoConverter INSTANCE = new ContainerPositionBentoConverter();

    private ContainerPositionBentoConverter() {
        super("ContainerPosition");
    }

    @NotNull
    public static ContainerPositionBentoConverter getInstance() {
        return INSTANCE;
    }
}
