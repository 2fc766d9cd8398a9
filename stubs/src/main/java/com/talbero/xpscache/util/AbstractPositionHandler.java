// Stand-in for the cache library's position handler base (not served by any registry).
package com.talbero.xpscache.util;

import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardStack;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Converts between slot names and position reference ids ({@link RefIDPosition}). Reference ids are always built
 * from the 20 foot names, whatever basic length is given. Per location type:
 * <ul>
 * <li>Y (yard): <code>block.row.column.tier</code> of the slot's bin in the yard model (a section has an empty
 * column, a block or unknown bin only its name in the first node), e.g. <code>301A01.A</code> in block AG, row 301,
 * column 01 gives <code>AG.301.01.A</code>; the slot name is put together again with the block's label scheme. An
 * empty slot gives empty nodes.</li>
 * <li>V (vessel): six-character slot <code>bbrrtt</code> gives <code>A.bb.rr.tt</code>, four characters
 * <code>xxyy</code> give <code>.xx.yy.</code>; back only from four non-empty nodes (the last three joined).</li>
 * <li>R (rail): <code>car.&lt;row&gt;&lt;tier letter&gt;&lt;column&gt;</code> (e.g. <code>CAR001.1B1</code>) gives
 * <code>car.row.column.tier</code>; other text after the dot gives <code>car.text.1.1</code>; an empty slot gives
 * empty nodes.</li>
 * <li>T (truck), E and C (CHE): <code>name.position</code> gives <code>name...position</code>.</li>
 * </ul>
 * An empty vessel, truck or CHE slot gives <code>???</code> as first node. Slot names are found back only from
 * reference ids with a location id.
 */
public abstract class AbstractPositionHandler {

    private static final Pattern RAIL_SLOT = Pattern.compile("^(\\d+)([A-Za-z])(\\d+)$");
    private static final String UNKNOWN_NODE = "???";

    /**
     * @return the yard model, or <code>null</code> if none is loaded.
     */
    @Nullable
    public abstract IXpsYardModel getYardModel();

    /**
     * @param inLocType the location type, e.g. 'Y'.
     * @param inLocId the location id (yard code, vessel visit, train visit, ...).
     * @param inSlot the slot name.
     * @param inBasicLength ignored: reference ids use the 20 foot names.
     * @return the reference id text, or <code>null</code> if the location type is null.
     */
    @Nullable
    public String getPositionRefId(@Nullable Character inLocType, @Nullable String inLocId, @Nullable String inSlot,
                                   @Nullable EquipBasicLengthEnum inBasicLength) {
        if (inLocType == null) {
            return null;
        }
        final String slot = inSlot == null ? "" : inSlot.trim();
        final String[] nodes;
        switch (Character.toUpperCase(inLocType)) {
            case 'Y':
                nodes = getYardNodes(slot);
                break;
            case 'V':
                nodes = getVesselNodes(slot);
                break;
            case 'R':
                nodes = getRailNodes(slot);
                break;
            case 'T':
            case 'E':
            case 'C':
                nodes = getNameAndPositionNodes(slot);
                break;
            default:
                nodes = new String[]{slot, "", "", ""};
                break;
        }
        return RefIDPosition.create(inLocType, inLocId, nodes[0], nodes[1], nodes[2], nodes[3]).getRefID();
    }

    /**
     * @return the slot name of the reference id, or <code>null</code> if it cannot be found.
     */
    @Nullable
    public String getSlotNameByRefID(@Nullable String inRefID) {
        return getSlotNameByRefID(RefIDPosition.create(inRefID));
    }

    /**
     * @return the slot name of the reference id, or <code>null</code> if it cannot be found.
     */
    @Nullable
    public String getSlotNameByRefID(@Nullable RefIDPosition inRefID) {
        if (inRefID == null || inRefID.getLocationId().isEmpty()) {
            return null;
        }
        final String block = inRefID.getBlock();
        final String row = inRefID.getRow();
        final String column = inRefID.getColumn();
        final String tier = inRefID.getTier();
        switch (Character.toUpperCase(inRefID.getQualifier())) {
            case 'Y':
                return getYardSlot(block, row, column, tier);
            case 'V':
                return allNotEmpty(block, row, column, tier) ? row + column + tier : null;
            case 'R':
                return allNotEmpty(block, row, column, tier) ? block + "." + row + tier + column : null;
            case 'T':
            case 'E':
            case 'C':
                if (block.isEmpty() || !row.isEmpty() || !column.isEmpty()) {
                    return null;
                }
                return tier.isEmpty() ? block : block + "." + tier;
            default:
                return null;
        }
    }

    @NotNull
    private String[] getYardNodes(@NotNull String inSlot) {
        if (inSlot.isEmpty()) {
            return new String[]{"", "", "", ""};
        }
        final String tierName = XpsYardModel.getTierNameForSlot(inSlot);
        final String tier = tierName == null ? "" : tierName;
        final IXpsYardModel yardModel = getYardModel();
        final IXpsYardBin bin = yardModel == null ? null : yardModel.getBinFromSlot(inSlot);
        if (bin instanceof AbstractXpsYardStack) {
            final AbstractXpsYardStack stack = (AbstractXpsYardStack) bin;
            return new String[]{blockName(stack), stack.getRowName(EquipBasicLengthEnum.BASIC20),
                                stack.getColumnName(EquipBasicLengthEnum.BASIC20), tier};
        }
        if (bin instanceof AbstractXpsYardSection) {
            final AbstractXpsYardSection section = (AbstractXpsYardSection) bin;
            return new String[]{blockName(section), section.getRowName(EquipBasicLengthEnum.BASIC20), "", tier};
        }
        if (bin instanceof IXpsYardBlock) {
            return new String[]{((IXpsYardBlock) bin).getBlockName(), "", "", tier};
        }
        final String binName = XpsYardModel.getBinNameForSlot(inSlot);
        return new String[]{binName == null ? inSlot : binName, "", "", tier};
    }

    @NotNull
    private static String blockName(@NotNull IXpsYardBin inBin) {
        final IXpsYardBlock block = inBin.getBlock();
        return block == null ? "" : block.getBlockName();
    }

    @NotNull
    private static String[] getVesselNodes(@NotNull String inSlot) {
        if (inSlot.isEmpty()) {
            return new String[]{UNKNOWN_NODE, "", "", ""};
        }
        if (inSlot.length() == 6) {
            return new String[]{"A", inSlot.substring(0, 2), inSlot.substring(2, 4), inSlot.substring(4, 6)};
        }
        if (inSlot.length() == 4) {
            return new String[]{"", inSlot.substring(0, 2), inSlot.substring(2, 4), ""};
        }
        return new String[]{inSlot, "", "", ""};
    }

    @NotNull
    private static String[] getRailNodes(@NotNull String inSlot) {
        if (inSlot.isEmpty()) {
            return new String[]{"", "", "", ""};
        }
        final int dot = inSlot.indexOf('.');
        if (dot < 0) {
            return new String[]{inSlot, "", "", ""};
        }
        final String car = inSlot.substring(0, dot);
        final String position = inSlot.substring(dot + 1);
        final Matcher m = RAIL_SLOT.matcher(position);
        if (m.matches()) {
            return new String[]{car, m.group(1), m.group(3), m.group(2)};
        }
        return new String[]{car, position, "1", "1"};
    }

    @NotNull
    private static String[] getNameAndPositionNodes(@NotNull String inSlot) {
        if (inSlot.isEmpty()) {
            return new String[]{UNKNOWN_NODE, "", "", ""};
        }
        final int dot = inSlot.lastIndexOf('.');
        if (dot < 0) {
            return new String[]{inSlot, "", "", ""};
        }
        return new String[]{inSlot.substring(0, dot), "", "", inSlot.substring(dot + 1)};
    }

    @Nullable
    private String getYardSlot(@NotNull String inBlock, @NotNull String inRow, @NotNull String inColumn,
                               @NotNull String inTier) {
        if (inBlock.isEmpty()) {
            return null;
        }
        final IXpsYardModel yardModel = getYardModel();
        if (yardModel == null) {
            return null;
        }
        if (inRow.isEmpty()) {
            if (!inColumn.isEmpty() || !inTier.isEmpty()) {
                return null;
            }
            final IXpsYardBlock block = yardModel.getYardBlock(inBlock);
            if (block != null) {
                return block.getBlockName();
            }
            return yardModel.getBin(inBlock) != null ? inBlock : null;
        }
        final IXpsYardBlock yardBlock = yardModel.getYardBlock(inBlock);
        if (!(yardBlock instanceof AbstractXpsYardBlock)) {
            return null;
        }
        final AbstractXpsYardBlock block = (AbstractXpsYardBlock) yardBlock;
        AbstractXpsYardSection section = null;
        final List<AbstractXpsYardSection> sections = block.getSections();
        for (AbstractXpsYardSection candidate : sections) {
            if (candidate.getRowName(EquipBasicLengthEnum.BASIC20).equalsIgnoreCase(inRow)) {
                section = candidate;
                break;
            }
        }
        if (section == null) {
            return null;
        }
        if (inColumn.isEmpty()) {
            return section.getBinName(EquipBasicLengthEnum.BASIC20);
        }
        final List<AbstractXpsYardStack> stacks = section.getStacks();
        for (AbstractXpsYardStack stack : stacks) {
            if (stack.getColumnName(EquipBasicLengthEnum.BASIC20).equalsIgnoreCase(inColumn)) {
                return block.getLabelSchemeBinName().getFormattedYardPosition(
                        block.getSubYardName(), block.getBlockName(), stack.getRowName(EquipBasicLengthEnum.BASIC20),
                        stack.getColumnName(EquipBasicLengthEnum.BASIC20), inTier);
            }
        }
        return null;
    }

    private static boolean allNotEmpty(@NotNull String... inNodes) {
        for (String node : inNodes) {
            if (node.isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
