// Stand-in for the cache library's base yard section (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A section (row) of a block with its row labels (20 and 40 foot) and one based row index.
 */
public abstract class AbstractXpsYardSection extends AbstractParentXpsYardBin implements IXpsYardSection {

    @NotNull
    private final String _rowName20;
    @NotNull
    private final String _rowName40;
    private final int _rowIndex;

    protected AbstractXpsYardSection(@NotNull AbstractXpsYardBlock inBlock, @NotNull String inRowName20,
                                     @NotNull String inRowName40, int inRowIndex) {
        super(inBlock);
        _rowName20 = inRowName20;
        _rowName40 = inRowName40;
        _rowIndex = inRowIndex;
    }

    @NotNull
    protected AbstractXpsYardBlock getParentBlock() {
        return (AbstractXpsYardBlock) getParent();
    }

    /**
     * @return the row label for the basic length, e.g. "A"
     */
    @NotNull
    public String getRowName(@Nullable EquipBasicLengthEnum inBasicLength) {
        return EquipBasicLengthEnum.BASIC40.equals(inBasicLength) ? _rowName40 : _rowName20;
    }

    /**
     * @return the coordinate of the section inside its block: its row label
     */
    @NotNull
    public String getCoordinateName(@Nullable EquipBasicLengthEnum inBasicLength) {
        return getRowName(inBasicLength);
    }

    @Override
    @NotNull
    public String getBinName(@Nullable EquipBasicLengthEnum inBasicLength) {
        AbstractXpsYardBlock block = getParentBlock();
        return block.getLabelSchemeBinName().getFormattedYardPosition(block.getSubYardName(), block.getBlockName(),
                getRowName(inBasicLength), "", "");
    }

    @Override
    public int getSectionRowIndex() {
        return _rowIndex;
    }

    void addStack(@NotNull AbstractXpsYardStack inStack) {
        addChild(inStack);
    }

    @Override
    @SuppressWarnings("unchecked")
    @NotNull
    public <T extends IXpsYardStack> List<T> getStacks() {
        List<T> stacks = new ArrayList<T>();
        for (AbstractXpsYardBin child : getChildren()) {
            stacks.add((T) child);
        }
        return stacks;
    }

    /**
     * @return the stack at the one based column index, null when there is none
     */
    @Nullable
    public IXpsYardStack getStack(int inColumnIndex) {
        for (AbstractXpsYardBin child : getChildren()) {
            if (((AbstractXpsYardStack) child).getStackColumnIndex() == inColumnIndex) {
                return (AbstractXpsYardStack) child;
            }
        }
        return null;
    }

    /**
     * @return the lowest column index of the section's stacks, 0 without stacks
     */
    public int getFirstColumn() {
        int first = Integer.MAX_VALUE;
        for (AbstractXpsYardBin child : getChildren()) {
            first = Math.min(first, ((AbstractXpsYardStack) child).getStackColumnIndex());
        }
        return first == Integer.MAX_VALUE ? 0 : first;
    }

    /**
     * @return the highest column index of the section's stacks, 0 without stacks
     */
    public int getLastColumn() {
        int last = 0;
        for (AbstractXpsYardBin child : getChildren()) {
            last = Math.max(last, ((AbstractXpsYardStack) child).getStackColumnIndex());
        }
        return last;
    }

    /**
     * @return the highest tier (one based) of the section's stacks
     */
    public int getLastTier() {
        return getParentBlock().getTierCount();
    }

    /**
     * @return the tier label for the zero based tier index
     */
    @Nullable
    public String getTierName(int inTierIndex) {
        return getParentBlock().getConvertedTierName(inTierIndex);
    }

    public int getRoadwayColumn() {
        return getParentBlock().getRoadwayColumn();
    }

    public boolean isAccessBlockedAtFirstColumn() {
        return getParentBlock().isAccessBlockedAtFirstColumn();
    }

    public boolean isAccessBlockedAtLastColumn() {
        return getParentBlock().isAccessBlockedAtLastColumn();
    }
}
