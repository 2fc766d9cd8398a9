// Stand-in for the cache library's WorkInstruction Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts WorkInstruction objects; body values are written by position (see {@link AbstractBentoConverter}).
 */
public final class WorkInstructionBentoConverter extends AbstractBentoConverter {

    private static final WorkInstructionBentoConverter INSTANCE = new WorkInstructionBentoConverter();

    private WorkInstructionBentoConverter() {
        super("WorkInstruction");
    }

    @NotNull
    public static WorkInstructionBentoConverter getInstance() {
        return INSTANCE;
    }
}
