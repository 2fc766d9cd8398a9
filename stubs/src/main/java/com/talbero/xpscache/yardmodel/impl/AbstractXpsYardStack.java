// Stand-in for the cache library's base yard stack (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.EquipmentBasicLengthSetType;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A stack (column) of a section with its column labels (20 and 40 foot) and one based column index; its tiers run
 * from 1 to the block's tier count.
 */
public abstract class AbstractXpsYardStack extends AbstractXpsYardBin implements IXpsYardStack {

    @NotNull
    private final String _columnName20;
    @NotNull
    private final String _columnName40;
    private final int _columnIndex;
    /** Highest tier of this stack; starts as the block's tier count. Written by name through reflection by tests. */
    private int _lastTier;

    protected AbstractXpsYardStack(@NotNull AbstractXpsYardSection inSection, @NotNull String inColumnName20,
                                   @NotNull String inColumnName40, int inColumnIndex) {
        super(inSection);
        _columnName20 = inColumnName20;
        _columnName40 = inColumnName40;
        _columnIndex = inColumnIndex;
        _lastTier = inSection.getParentBlock().getTierCount();
    }

    @NotNull
    public XpsYardSection getParentSection() {
        return (XpsYardSection) getParent();
    }

    @NotNull
    private AbstractXpsYardBlock getParentBlock() {
        return getParentSection().getParentBlock();
    }

    @NotNull
    public String getRowName(@Nullable EquipBasicLengthEnum inBasicLength) {
        return getParentSection().getRowName(inBasicLength);
    }

    /**
     * @return the column label for the basic length, e.g. "04"
     */
    @NotNull
    public String getColumnName(@Nullable EquipBasicLengthEnum inBasicLength) {
        return EquipBasicLengthEnum.BASIC40.equals(inBasicLength) ? _columnName40 : _columnName20;
    }

    @Override
    @NotNull
    public String getBinName(@Nullable EquipBasicLengthEnum inBasicLength) {
        AbstractXpsYardBlock block = getParentBlock();
        return block.getLabelSchemeBinName().getFormattedYardPosition(block.getSubYardName(), block.getBlockName(),
                getRowName(inBasicLength), getColumnName(inBasicLength), "");
    }

    public int getStackColumnIndex() {
        return _columnIndex;
    }

    public int getFirstTier() {
        return 1;
    }

    public int getLastTier() {
        return _lastTier;
    }

    @NotNull
    public EquipmentBasicLengthSetType getBasicLengthsAllowed() {
        return getParentBlock().getBasicLengthsAllowed();
    }
}
