/*
 * Holds an ASC yard position as five strings (bay type, stack block, row, column, tier) and
 * converts between that form and a yard model slot string. create resolves a slot through
 * getYardBin, which reads the yard model inside a read action, then fills the fields according to
 * the block type and transfer zone of the resolved bin. toNavisLocSlot goes the other way: it
 * formats the parts through the block's label scheme and keeps the result only if the model
 * resolves it to a bin. Both directions swap row and column for block type 5. Unresolvable input
 * comes back from create as an AscPosition with null fields, and from toNavisLocSlot as "???".
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.AscBayType;
import com.talbero.ecn4.esb.dbintf.api.IAscPosition;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.XpsYardLabelScheme;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Mutable value object whose equals and hashCode cover all five fields, so a position changed
 * after being put in a hash set or used as a map key will no longer be found there.
 */
public class AscPosition implements IAscPosition {
    //Valid position types are e.g RMG or Landside
    private String _bayType;
    //Stack Names from Modeled Yard Block or RLG Blocks or RSG Blocks
    private String _stackBlock;
    //Stack Row for RMG or Stack Column for RLG/RSG/Waterside
    private String _row;
    //Stack Column for RMG or Stack Row for RLG/RSG/Waterside
    private String _col;
    //Stack Tier or Sub Tier
    private String _tier;

    /**
     * Leaves every field null; create starts from this and fills only what it can resolve.
     */
    public AscPosition() {

    }

    /**
     * Gets stackBlock
     *
     * @return stackBlock
     */
    public String getStackBlock() {
        return _stackBlock;
    }

    /**
     * Gets bayType
     *
     * @return bayType
     */
    public String getBayType() {
        return _bayType;
    }

    @Nullable
    public AscBayType getBayTypeEnum() {
        // Maps the stored raw string through AscBayType.fromXmlRdtString; the result is nullable,
        // so callers must check it before comparing.
        return AscBayType.fromXmlRdtString(_bayType);
    }

    /**
     * Gets row
     *
     * @return row
     */
    public String getRow() {
        return _row;
    }

    /**
     * Gets col
     *
     * @return col
     */
    public String getCol() {
        return _col;
    }

    /**
     * Gets tier
     *
     * @return tier
     */
    public String getTier() {
        return _tier;
    }

    /**
     * Sets stackBlock
     *
     * @param inBlock Nullable
     */
    public void setStackBlock(@Nullable String inBlock) {
        _stackBlock = inBlock;
    }

    /**
     * Sets bayType
     *
     * @param inBayType Nullable
     */
    public void setBayType(@Nullable String inBayType) {
        _bayType = inBayType;
    }

    /**
     * Sets row
     *
     * @param inRow Nullable
     */
    public void setRow(@Nullable String inRow) {
        _row = inRow;
    }

    /**
     * Sets col
     *
     * @param inCol Nullable
     */
    public void setCol(@Nullable String inCol) {
        _col = inCol;
    }

    /**
     * Sets tier
     *
     * @param inTier Nullable
     */
    public void setTier(@Nullable String inTier) {
        _tier = inTier;
    }

    @Override
    public boolean equals(Object inO) {
        if (this == inO) {
            return true;
        }
        // Uses an exact class match rather than instanceof, so a subclass instance never equals a
        // plain AscPosition.
        if (inO == null || getClass() != inO.getClass()) {
            return false;
        }

        AscPosition o = (AscPosition) inO;

        // Each field is compared null-safely: two nulls match, but a null and a value do not.
        if (_bayType != null ? !_bayType.equals(o.getBayType()) : o.getBayType() != null) {
            return false;
        }
        if (_stackBlock != null ? !_stackBlock.equals(o.getStackBlock()) : o.getStackBlock() != null) {
            return false;
        }
        if (_row != null ? !_row.equals(o.getRow()) : o.getRow() != null) {
            return false;
        }
        if (_col != null ? !_col.equals(o.getCol()) : o.getCol() != null) {
            return false;
        }
        if (_tier != null ? !_tier.equals(o.getTier()) : o.getTier() != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, in a different order (block, row, bay
        // type, column, tier); the order only affects spread, not consistency with equals.
        int result = _stackBlock != null ? _stackBlock.hashCode() : 0;
        result = 31 * result + (_row != null ? _row.hashCode() : 0);
        result = 31 * result + (_bayType != null ? _bayType.hashCode() : 0);
        result = 31 * result + (_col != null ? _col.hashCode() : 0);
        result = 31 * result + (_tier != null ? _tier.hashCode() : 0);
        return result;
    }

    /**
     * Creates a new instance of the AscPosition class and populates the information from the
     * navis location slot.
     *
     * @param inNavisLocSlot navis location slot
     * @return the created AscPostion populated with the passed in information; unpopulated if
     *         the navis location slot cannot be resolved.
     */
    public static IAscPosition create(
        @NotNull String inNavisLocSlot,
        @NotNull EquipBasicLengthEnum inBasicLength,
        @NotNull IEcn4Context inContext
    ) {
        // Returned as-is whenever resolution stops early, so callers get an object with null
        // fields rather than null.
        AscPosition dbintfposition = new AscPosition();

        // getYardBin returns null only when the yard model is missing; an unknown slot instead
        // yields a pair whose bin may be null.
        DoubleValue<IXpsYardBin, TransferZoneKind> yardBinValue = dbintfposition.getYardBin(inNavisLocSlot, inContext);

        if (yardBinValue == null) {
            return dbintfposition;
        }

        IXpsYardBin yardBin = yardBinValue.getFirst();
        TransferZoneKind transferZoneKind = yardBinValue.getSecond();

        // Only XpsYardStack bins get real row and column values; protected bins get a fixed zero
        // position and any other bin leaves the position empty.
        if (yardBin instanceof XpsYardStack) {
            XpsYardStack xpsYardStack = (XpsYardStack) yardBin;
            IXpsYardBlock block = xpsYardStack.getBlock();
            if (block == null) {
                return dbintfposition;
            }
            int blockType = block.getBlockType();
            String blockName = xpsYardStack.getBlockName();
            dbintfposition.setStackBlock(blockName);
            // A tier taken from the slot itself wins; if the slot has none, only case 3 fills the
            // tier with the block's converted name for tier 0, so the other block types leave the
            // tier null.
            boolean tierFound = XpsYardModel.hasTier(inNavisLocSlot);
            if (tierFound) {
                String tier = XpsYardModel.getTierNameForSlot(inNavisLocSlot);
                if (!StringUtils.isEmpty(tier)) {
                    dbintfposition.setTier(tier);
                }
            }
            switch (blockType) {
                // wheeled block
                case 3:
                    dbintfposition.setRow(xpsYardStack.getRowName(inBasicLength));
                    dbintfposition.setCol(xpsYardStack.getColumnName(inBasicLength));
                    if (!tierFound) {
                        dbintfposition.setTier(block.getConvertedTierName(0));
                    }
                    // The bay type follows the transfer zone: LANDSIDE when the slot lies in a
                    // landside zone, RMG otherwise, including when no zone kind was found.
                    AscBayType wheeledBlockType = TransferZoneKind.LANDSIDE.equals(transferZoneKind) ? AscBayType.LANDSIDE : AscBayType.RMG;
                    dbintfposition.setBayType(wheeledBlockType.getName());
                    break;
                // straddle block: row and column are swapped
                case 5:
                    // The stack's column name becomes the row and its row name becomes the column,
                    // mirroring the argument swap toNavisLocSlot applies for the same block type.
                    dbintfposition.setRow(xpsYardStack.getColumnName(inBasicLength));
                    dbintfposition.setCol(xpsYardStack.getRowName(inBasicLength));
                    // For this block type the zone test is WATERSIDE instead of LANDSIDE, with RMG
                    // as the fallback.
                    AscBayType stradBlockType = TransferZoneKind.WATERSIDE.equals(transferZoneKind) ? AscBayType.WATERSIDE : AscBayType.RMG;
                    dbintfposition.setBayType(stradBlockType.getName());
                    break;
                // Any other block type keeps the stack's own row and column and is reported as RMG
                // regardless of transfer zone.
                default:
                    dbintfposition.setRow(xpsYardStack.getRowName(inBasicLength));
                    dbintfposition.setCol(xpsYardStack.getColumnName(inBasicLength));
                    dbintfposition.setBayType(AscBayType.RMG.getName());
                    break;
            }

        } else if (yardBin != null && yardBin.isProtectedBin()) {
            IXpsYardBlock block = yardBin.getBlock();
            if (block != null) {
                dbintfposition.setStackBlock(block.getBlockName());
                // Protected bins have no stack coordinates, so row, column and tier are set to "0"
                // while the block name is still taken from the bin's block.
                dbintfposition.setRow("0");
                dbintfposition.setCol("0");
                dbintfposition.setTier("0");
                dbintfposition.setBayType(AscBayType.RMG.getName());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(">%s< is of a type XpsYardBlock bin for %s", inNavisLocSlot, inBasicLength));
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(">%s< is not a type XpsYardBlock bin for %s", inNavisLocSlot, inBasicLength));
                }
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(">%s< is not a type XpsYardStack bin for %s", inNavisLocSlot, inBasicLength));
            }
        }
        return dbintfposition;
    }

    /**
     * Null, blank input or a lone "?" all become an empty string; anything else is trimmed, e.g. "
     * 12 " gives "12".
     */
    private static String getValidString(@Nullable String inStr) {
        return ((!StringUtils.isBlank(inStr) && !QUESTION_MARK.equals(inStr)) ?
            inStr.trim() : "");
    }

    /**
     * Converts a ASC position to a navis location slot.
     *
     * @param inBayType    bay type
     * @param inStackBlock stack block
     * @param inBay        bay
     * @param inCell       cell
     * @param inTier       tier
     * @param inContext    ECN4Context
     * @return the navis location slot if it is computable, "???"
     *         if it is not valid; empty if no stack block is given.
     */
    @NotNull
    public static String toNavisLocSlot(
        @Nullable String inBayType,
        @Nullable String inStackBlock,
        @Nullable String inBay,
        @Nullable String inCell,
        @Nullable String inTier,
        @NotNull final IEcn4Context inContext
    ) {

        // The block name is cleaned first; if it ends up empty, that empty string is returned
        // before the spreader check or any yard lookup.
        final String blockName = getValidString(inStackBlock);

        if (StringUtils.isBlank(blockName)) {
            return blockName;
        }
        //Spreader positions cannot be mapped to a yard slot
        if (isSpreaderPosition(inBayType)) {
            return DBINTF_UNKNOWN_POSITION;
        }

        //Get Yard Model from Cache
        AbstractAction<String> yardBinAction = new AbstractReadAction<String>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<String> inResult) {

                // A missing yard model is recorded on the result as an Ecn4Exception, which
                // throwExceptionIfExists raises to the caller after execute.
                IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();

                if (xpsYardModel == null) {
                    inResult.setException(new Ecn4Exception("Unable to get YardModel from Storage"));
                    return;
                }


                final String bay = getValidString(inBay);
                final String cell = getValidString(inCell);
                final String tier = getValidString(inTier);
                // An unknown block name yields "???" without any formatting.
                AbstractXpsYardBlock yardBlock = (AbstractXpsYardBlock) xpsYardModel.getYardBlock(blockName);
                if (yardBlock == null) {
                    inResult.setResultValue(DBINTF_UNKNOWN_POSITION);
                    return;
                }
                int blockType = yardBlock.getBlockType();
                XpsYardLabelScheme labelSchemeBinName = yardBlock.getLabelSchemeBinName();
                StringBuilder position = new StringBuilder();

                // The block type decides the argument order given to the label scheme: type 5
                // passes the cell where the bay goes and the bay where the cell goes, while every
                // other type passes bay then cell.
                switch (blockType) {
                    // wheeled block
                    case 3: {
                        position.append(labelSchemeBinName.getFormattedYardPosition(yardBlock.getSubYardName(), blockName, bay, cell, tier));
                        break;
                    }
                    // straddle block
                    case 5: {
                        //swap row and col on straddle block
                        position.append(labelSchemeBinName.getFormattedYardPosition(yardBlock.getSubYardName(), blockName, cell, bay, tier));
                        break;
                    }
                    default: {
                        position.append(labelSchemeBinName.getFormattedYardPosition(yardBlock.getSubYardName(), blockName, bay, cell, tier));
                    }
                }

                // The formatted text is kept only if the model resolves it back to a bin;
                // otherwise "???" is returned.
                IXpsYardBin binFromSlot = xpsYardModel.getBinFromSlot(position.toString());
                if (binFromSlot != null) {
                    //append the tier when the formatted position does not contain one
                    if (!position.toString().contains(".") && StringUtils.isNotBlank(tier)) {
                        // For example, a formatted position "A01" with tier "2" becomes "A01.2"; a
                        // tier that is already present after a dot is not added again.
                        inResult.setResultValue(String.format("%s.%s", position, tier));
                    } else {
                        inResult.setResultValue(position.toString());
                    }
                } else {
                    inResult.setResultValue(DBINTF_UNKNOWN_POSITION);
                }
            }
        };

        // execute runs the anonymous read action; any exception it recorded is raised by
        // throwExceptionIfExists before the value is read.
        ActionResult<String> actionResult = yardBinAction.execute();
        actionResult.throwExceptionIfExists();
        String resultValue = actionResult.getResultValue();

        return resultValue;
    }

    public static boolean isSpreaderPosition(@Nullable String inBayType) {
        // Surrounding whitespace is trimmed before the lookup, and null is never treated as a
        // spreader position.
        return ((inBayType != null) && AscBayType.SPREADER.equals(AscBayType.fromXmlRdtString(inBayType.trim())));
    }

    @Override
    public String toString() {
        // Prints every field, with unset fields shown as null.
        return "AscPosition{" +
            "_bayType='" + _bayType + '\'' +
            ", _stackBlock='" + _stackBlock + '\'' +
            ", _row='" + _row + '\'' +
            ", _col='" + _col + '\'' +
            ", _tier='" + _tier + '\'' +
            '}';
    }

    @Nullable
    private DoubleValue<IXpsYardBin, TransferZoneKind> getYardBin(
        @NotNull final String inSlotPosition,
        @NotNull final IEcn4Context inContext
    ) {
        // Only the model fetch runs inside the read action; the slot and zone lookups happen after
        // execute returns.
        AbstractAction<IXpsYardModel> yardBinAction = new AbstractReadAction<IXpsYardModel>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<IXpsYardModel> inResult) {

                IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();
                inResult.setResultValue(xpsYardModel);
            }
        };

        ActionResult<IXpsYardModel> actionResult = yardBinAction.execute();
        actionResult.throwExceptionIfExists();
        IXpsYardModel xpsYardModel = actionResult.getResultValue();

        // A missing model is logged and turned into null, which create treats as an unresolved
        // slot.
        if (xpsYardModel == null) {
            LOGGER.error(String.format("The yard model is null for %s ", inSlotPosition));
            return null;
        }
        // The pair is built even when the slot matches no bin; create then falls through to its
        // final debug branch.
        IXpsYardBin yardBin = xpsYardModel.getBinFromSlot(inSlotPosition);
        TransferZoneKind transferZoneKind = xpsYardModel.getTransferZoneKind(inSlotPosition);
        return new DoubleValue<>(yardBin, transferZoneKind);
    }

    /**
     * Public marker for a position that cannot be mapped: toNavisLocSlot returns it for spreader
     * bay types, unknown blocks and formatted slots the model does not resolve.
     */
    public static final String DBINTF_UNKNOWN_POSITION = "???";
    private static final Logger LOGGER = Logger.getLogger(AscPosition.class);
    private static final String QUESTION_MARK = "?";
}
