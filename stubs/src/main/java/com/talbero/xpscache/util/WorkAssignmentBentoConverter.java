// Stand-in for the cache library's WorkAssignment Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts WorkAssignment objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class WorkAssignmentBentoConverter extends AbstractBentoConverter {

    private static final WorkAssignmentBentoConverter INSTANCE = new WorkAssignmentBentoConverter();

    private WorkAssignmentBentoConverter() {
        super("WorkAssignment");
    }

    @NotNull
    public static WorkAssignmentBentoConverter getInstance() {
        return INSTANCE;
    }
}
