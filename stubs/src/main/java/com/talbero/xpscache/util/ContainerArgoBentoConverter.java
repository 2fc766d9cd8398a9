// Stand-in for the cache library's ContainerArgo Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts ContainerArgo objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class ContainerArgoBentoConverter extends AbstractBentoConverter {

    private static final ContainerArgoBentoConverter INSTANCE = new ContainerArgoBentoConverter();

    private ContainerArgoBentoConverter() {
        super("ContainerArgo");
    }

    @NotNull
    public static ContainerArgoBentoConverter getInstance() {
        return INSTANCE;
    }
}
