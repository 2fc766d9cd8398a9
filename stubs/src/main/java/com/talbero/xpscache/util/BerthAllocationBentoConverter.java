// Stand-in for the cache library's berth allocation Bento converter (not served by any registry).
package com.talbero.xpscache.util;

import org.jetbrains.annotations.NotNull;

/**
 * Converts berth allocation objects: fields <code>_berthName</code> (string), <code>_lineOperators</code> and
 * <code>_vesselClasses</code> (string arrays), see {@link AbstractBentoConverter}.
 */
public final class BerthAllocationBentoConverter extends AbstractBentoConverter {

    private static final BerthAllocationBentoConverter INSTANCE = new BerthAllocationBentoConverter();

    private BerthAllocationBentoConverter() {
        super("BerthAllocation",
              "_berthName", "STRING",
              "_lineOperators", "STRING_ARRAY",
              "_vesselClasses", "STRING_ARRAY");
    }

    @NotNull
    public static BerthAllocationBentoConverter getInstance() {
        return INSTANCE;
    }
}
