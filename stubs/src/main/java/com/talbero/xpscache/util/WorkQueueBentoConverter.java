// Stand-in for the cache library's WorkQueue Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts WorkQueue objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class WorkQueueBentoConverter extends AbstractBentoConverter {

    private static final WorkQueueBentoConverter INSTANCE = new WorkQueueBentoConverter();

    private WorkQueueBentoConverter() {
        super("WorkQueue");
    }

    @NotNull
    public static WorkQueueBentoConverter getInstance() {
        return INSTANCE;
    }
}
