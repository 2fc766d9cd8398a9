// Stand-in for the cache library's yard bin interface (not served by any registry).
package com.talbero.xpscache.yardmodel.api;

import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import org.jetbrains.annotations.Nullable;

/**
 * A named place of the yard model: the yard itself, a block, a section (row) or a stack (column).
 */
public interface IXpsYardBin {

    /**
     * @return the position as shown to users, for the given basic length, with the tier appended after a "." (no tier
     * and no separator when the tier name is empty)
     */
    String getUiFullPositionWithTier(EquipBasicLengthEnum inBasicLength, String inTierName);

    /**
     * @return the position as shown to users for the given basic length, without tier
     */
    String getUiFullPosition(EquipBasicLengthEnum inBasicLength);

    /**
     * @return the block holding this bin (a block returns itself), null for the yard and unknown bins
     */
    @Nullable
    IXpsYardBlock getBlock();

    /**
     * @return true when the bin lies in a protected (automated stacking) block
     */
    boolean isProtectedBin();

    /**
     * @return true when the bin lies in a wheeled (chassis) block
     */
    boolean isChassisBin();

    /**
     * @return true when the bin is a logical block
     */
    boolean isLogicalBlock();

    /**
     * @return true when both bins lie in the same block
     */
    boolean isMatchBlock(IXpsYardBin inYardBin);
}
