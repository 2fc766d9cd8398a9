package com.talbero.ecn4.model;

import org.jetbrains.annotations.Nullable;

/**
 * Whether a move goes to a CARMG block, from a CARMG block, or neither.
 */
public enum CarmgDirectionKind
{
    FromCARMGBlock,
    ToCARMGBlock,
    NotToOrFromCARMGBlock;

    /**
     * A null kind counts as not going to or from a CARMG block, so callers need no null check.
     */
    public static boolean isGoingToOrFromACARMGBlock(@Nullable CarmgDirectionKind inCarmgDirectionKind)
    {
        // Comparing against the ordinal of the same constant means reordering the constants does
        // not change the result.
        return inCarmgDirectionKind != null && inCarmgDirectionKind.ordinal() != NotToOrFromCARMGBlock.ordinal();
    }

    /**
     * This is the exact negation of the check above, so it returns true for null.
     */
    public static boolean isNotGoingToOrFromACARMGBlock(@Nullable CarmgDirectionKind inCarmgDirectionKind)
    {
        return !isGoingToOrFromACARMGBlock(inCarmgDirectionKind);
    }
}
