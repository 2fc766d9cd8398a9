// Stand-in for the cache library's yard block interface (not served by any registry).
package com.talbero.xpscache.yardmodel.api;

import org.jetbrains.annotations.Nullable;

/**
 * A block of the yard. Block type codes: 0 unknown, 1 fork, 2 building, 3 wheeled, 4 logical, 5 straddle, 6 RTG,
 * 7 ASC, 8 rail, 9 stacked heap, 10 buffer heap, 11 wheeled heap, 12/13 warehouse stacked inside/outside,
 * 14/15 warehouse heap inside/outside, 16 buffer parallel, 17 buffer serial, 18 transfer grid, 19 CARMG transfer zone.
 */
public interface IXpsYardBlock extends IXpsYardBin {

    /** Traffic runs from the first to the last column (ascending). */
    Character BLOCK_TRAFFIC_FLOW_LOGICAL = 'L';
    /** Traffic runs from the last to the first column (descending). */
    Character BLOCK_TRAFFIC_FLOW_ANTI_LOGICAL = 'A';
    /** Traffic runs both ways. */
    Character BLOCK_TRAFFIC_FLOW_BOTH = 'B';

    String getBlockName();

    int getBlockType();

    /**
     * @param inTierIndex zero based tier index (tier 1 is index 0)
     * @return the tier label of this block, e.g. "A" or "1"; null when the index is out of range
     */
    @Nullable
    String getConvertedTierName(int inTierIndex);

    /**
     * @return the one based tier for the tier label of this block; 0 when the label is null or unknown
     */
    int convertTierNameToTier(@Nullable String inTierName);

    @Nullable
    Character getTrafficFlow();

    boolean isTransferZone();

    boolean isWheeled();

    boolean isGrounded();

    boolean isWheeledOrYardTransTZ();

    boolean isBlockTypeStraddle();

    boolean isBlockTypeAscOrCarmg();
}
