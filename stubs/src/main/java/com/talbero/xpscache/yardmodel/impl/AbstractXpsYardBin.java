// Stand-in for the cache library's base yard bin (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of every bin: knows its parent bin and derives block, section and yard from it.
 */
public abstract class AbstractXpsYardBin implements IXpsYardBin {

    /** Location types of a position (loc type of containers, work instructions, ...). */
    public static final Character LOC_TYPE_YARD = 'Y';
    public static final Character LOC_TYPE_VESSEL = 'V';
    public static final Character LOC_TYPE_RAIL = 'R';
    public static final Character LOC_TYPE_TRUCK = 'T';
    public static final Character LOC_TYPE_CHE = 'C';
    public static final Character LOC_TYPE_COMMUNITY = 'M';
    public static final Character LOC_TYPE_UNKNOWN = 'U';

    /** Separator written between a bin name and its tier. */
    public static final String TIER_SEPARATOR = ".";

    @Nullable
    private final AbstractParentXpsYardBin _parent;

    protected AbstractXpsYardBin(@Nullable AbstractParentXpsYardBin inParent) {
        _parent = inParent;
    }

    @Nullable
    public AbstractParentXpsYardBin getParent() {
        return _parent;
    }

    /**
     * @return the bin name for the basic length (20 and 40 foot names differ where the yard file says so)
     */
    @NotNull
    public abstract String getBinName(@Nullable EquipBasicLengthEnum inBasicLength);

    @NotNull
    public String getBinName() {
        return getBinName(EquipBasicLengthEnum.BASIC20);
    }

    @Override
    public String getUiFullPosition(EquipBasicLengthEnum inBasicLength) {
        return getBinName(inBasicLength);
    }

    @Override
    public String getUiFullPositionWithTier(EquipBasicLengthEnum inBasicLength, String inTierName) {
        String position = getUiFullPosition(inBasicLength);
        return StringUtils.isEmpty(inTierName) ? position : position + TIER_SEPARATOR + inTierName;
    }

    @Override
    @Nullable
    public IXpsYardBlock getBlock() {
        for (AbstractXpsYardBin bin = this; bin != null; bin = bin.getParent()) {
            if (bin instanceof AbstractXpsYardBlock) {
                return (AbstractXpsYardBlock) bin;
            }
        }
        return null;
    }

    @Nullable
    public String getBlockName() {
        IXpsYardBlock block = getBlock();
        return block == null ? null : block.getBlockName();
    }

    /**
     * @return the section holding this bin (a section returns itself), null above section level
     */
    @Nullable
    public IXpsYardSection getSection() {
        for (AbstractXpsYardBin bin = this; bin != null; bin = bin.getParent()) {
            if (bin instanceof AbstractXpsYardSection) {
                return (AbstractXpsYardSection) bin;
            }
        }
        return null;
    }

    /**
     * @return the yard holding this bin, null for bins outside any yard
     */
    @Nullable
    public XpsYardModel getYardModel() {
        for (AbstractXpsYardBin bin = this; bin != null; bin = bin.getParent()) {
            if (bin instanceof XpsYardModel) {
                return (XpsYardModel) bin;
            }
        }
        return null;
    }

    @Override
    public boolean isProtectedBin() {
        IXpsYardBlock block = getBlock();
        return block instanceof AbstractXpsYardBlock && ((AbstractXpsYardBlock) block).isProtected();
    }

    @Override
    public boolean isChassisBin() {
        IXpsYardBlock block = getBlock();
        return block != null && block.isWheeled();
    }

    @Override
    public boolean isLogicalBlock() {
        return false;
    }

    @Override
    public boolean isMatchBlock(IXpsYardBin inYardBin) {
        IXpsYardBlock block = getBlock();
        return inYardBin != null && block != null && block == inYardBin.getBlock();
    }

    @Override
    public String toString() {
        return getBinName();
    }
}
