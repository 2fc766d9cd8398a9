// Stand-in for the cache library's WorkExecution Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts WorkExecution objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class WorkExecutionBentoConverter extends AbstractBentoConverter {

    private static final WorkExecutionBentoConverter INSTANCE = new WorkExecutionBentoConverter();

    private WorkExecutionBentoConverter() {
        super("WorkExecution");
    }

    @NotNull
    public static WorkExecutionBentoConverter getInstance() {
        return INSTANCE;
    }
}
