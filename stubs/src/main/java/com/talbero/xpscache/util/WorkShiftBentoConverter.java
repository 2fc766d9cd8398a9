// Stand-in for the cache library's WorkShift Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts WorkShift objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class WorkShiftBentoConverter extends AbstractBentoConverter {

    private static final WorkShiftBentoConverter INSTANCE = new WorkShiftBentoConverter();

    private WorkShiftBentoConverter() {
        super("WorkShift");
    }

    @NotNull
    public static WorkShiftBentoConverter getInstance() {
        return INSTANCE;
    }
}
