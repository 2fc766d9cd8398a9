// Stand-in for the cache library's yard model (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsRailTrack;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociation;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The yard: blocks, sections (rows) and stacks (columns) by bin name, and the transfer zone associations.
 * <p>
 * A slot is a bin name, optionally followed by "." or "-" and a tier label of one or two characters, e.g.
 * "331A04.B", "M21A01.1", "R01-73". A separator followed by three or more characters belongs to the bin name and is
 * dropped: "XYZ.123.12" is tier "12" of bin "XYZ123". Built by {@link XpsYardModelReader}.
 */
public class XpsYardModel extends AbstractParentXpsYardBin implements IXpsYardModel {

    /** The separators a user may type between the parts of a position. Read by name through reflection by tests. */
    private static final String USER_SEPARATION_REGEX = "[.-]";
    private static final int MAX_TIER_NAME_LENGTH = 2;

    @NotNull
    private final String _yardCode;
    @NotNull
    private final String _yardName;
    /** Every block, section and stack by its 20 and 40 foot bin names (the 20 foot name wins). */
    private final Map<String, AbstractXpsYardBin> _binIndex = new HashMap<String, AbstractXpsYardBin>();
    /** Names in the index that are only 40 foot names. */
    private final Set<String> _aliases40 = new HashSet<String>();
    /** The 20 foot bin names in yard file order. */
    private final List<String> _binNames = new ArrayList<String>();
    /** Blocks by name. Read by name through reflection by test utilities. */
    private final Map<String, AbstractXpsYardBlock> _binIndexForBlocks = new LinkedHashMap<String, AbstractXpsYardBlock>();
    /** Stacks by 20 foot bin name. Read by name through reflection by test utilities. */
    private final Map<String, XpsYardStack> _binIndexForStacks = new HashMap<String, XpsYardStack>();
    @NotNull
    private final XpsTransferZoneAssociationManager _tzAssociationManager = new XpsTransferZoneAssociationManager();

    public XpsYardModel(@NotNull String inYardCode, @Nullable String inYardName) {
        super(null);
        _yardCode = inYardCode;
        _yardName = StringUtils.isBlank(inYardName) ? inYardCode : inYardName;
    }

    // ------------------------------------------------------------------ slot text

    /**
     * @return the bin part of the slot (separators dropped, tier removed), null for null
     */
    @Nullable
    public static String getBinNameForSlot(@Nullable String inSlot) {
        if (inSlot == null) {
            return null;
        }
        String[] parts = inSlot.split(USER_SEPARATION_REGEX, -1);
        int binParts = hasTierPart(parts) ? parts.length - 1 : parts.length;
        StringBuilder binName = new StringBuilder();
        for (int i = 0; i < binParts; i++) {
            binName.append(parts[i]);
        }
        return binName.toString();
    }

    /**
     * @return the tier part of the slot, null when the slot has none
     */
    @Nullable
    public static String getTierNameForSlot(@Nullable String inSlot) {
        if (inSlot == null) {
            return null;
        }
        String[] parts = inSlot.split(USER_SEPARATION_REGEX, -1);
        return hasTierPart(parts) ? parts[parts.length - 1] : null;
    }

    public static boolean hasTier(@Nullable String inSlot) {
        return getTierNameForSlot(inSlot) != null;
    }

    private static boolean hasTierPart(@NotNull String[] inParts) {
        return inParts.length > 1 && !inParts[inParts.length - 1].isEmpty()
                && inParts[inParts.length - 1].length() <= MAX_TIER_NAME_LENGTH;
    }

    /**
     * Splits a position typed as column and tier, e.g. "05.2".
     *
     * @return {column, tier}; an entry is null when that part is missing
     */
    @NotNull
    public static String[] getColAndTierFromPosition(@Nullable String inPosition) {
        String[] colAndTier = new String[2];
        if (StringUtils.isBlank(inPosition)) {
            return colAndTier;
        }
        String[] parts = inPosition.trim().split(USER_SEPARATION_REGEX, -1);
        if (parts.length == 2) {
            colAndTier[0] = StringUtils.isEmpty(parts[0]) ? null : parts[0];
            colAndTier[1] = StringUtils.isEmpty(parts[1]) ? null : parts[1];
        } else if (parts.length == 1) {
            colAndTier[0] = parts[0];
        }
        return colAndTier;
    }

    /**
     * @return the section of the bin (a stack's section, a section itself), null for other bins
     */
    @Nullable
    public static IXpsYardSection getSection(@Nullable IXpsYardBin inBin) {
        return inBin instanceof AbstractXpsYardBin ? ((AbstractXpsYardBin) inBin).getSection() : null;
    }

    // ------------------------------------------------------------------ building (used by the reader)

    void addBlock(@NotNull AbstractXpsYardBlock inBlock) {
        if (_binIndexForBlocks.containsKey(inBlock.getBlockName())) {
            throw new IllegalArgumentException("duplicate block " + inBlock.getBlockName() + " in yard " + _yardCode);
        }
        addChild(inBlock);
        _binIndexForBlocks.put(inBlock.getBlockName(), inBlock);
        index(inBlock);
    }

    void indexSection(@NotNull AbstractXpsYardSection inSection) {
        index(inSection);
    }

    void indexStack(@NotNull XpsYardStack inStack) {
        _binIndexForStacks.put(inStack.getBinName(EquipBasicLengthEnum.BASIC20), inStack);
        index(inStack);
    }

    private void index(@NotNull AbstractXpsYardBin inBin) {
        String name20 = inBin.getBinName(EquipBasicLengthEnum.BASIC20);
        // the first bin with a 20 foot name keeps it (a block keeps its name against a section without row label)
        if (!_binIndex.containsKey(name20) || _aliases40.remove(name20)) {
            _binIndex.put(name20, inBin);
            _binNames.add(name20);
        }
        String name40 = inBin.getBinName(EquipBasicLengthEnum.BASIC40);
        if (!_binIndex.containsKey(name40)) {
            _binIndex.put(name40, inBin);
            _aliases40.add(name40);
        }
    }

    // ------------------------------------------------------------------ bins

    @Override
    @NotNull
    public String getBinName(@Nullable EquipBasicLengthEnum inBasicLength) {
        return _yardCode;
    }

    @Override
    @NotNull
    public String getYardCode() {
        return _yardCode;
    }

    @Override
    @NotNull
    public String getYardName() {
        return _yardName;
    }

    @Override
    @Nullable
    public IXpsYardBin getBin(@Nullable String inBinName) {
        if (inBinName == null) {
            return null;
        }
        if (inBinName.isEmpty()) {
            return this;
        }
        AbstractXpsYardBin bin = _binIndex.get(inBinName);
        if (bin == null) {
            bin = _binIndex.get(inBinName.toUpperCase());
        }
        return bin;
    }

    @Override
    @Nullable
    public IXpsYardBin getBinFromSlot(@Nullable String inSlot) {
        if (inSlot == null) {
            return null;
        }
        return getBin(getBinNameForSlot(inSlot.trim()));
    }

    @Override
    @NotNull
    public IXpsYardBin createUnknownBin(@Nullable String inSlot) {
        return new UnknownBin(inSlot);
    }

    @Override
    @NotNull
    public Collection<String> getAllBinNames() {
        return Collections.unmodifiableList(_binNames);
    }

    @Override
    @Nullable
    public IXpsYardBlock getYardBlock(@Nullable String inBlockName) {
        if (inBlockName == null) {
            return null;
        }
        AbstractXpsYardBlock block = _binIndexForBlocks.get(inBlockName);
        return block != null ? block : _binIndexForBlocks.get(inBlockName.toUpperCase());
    }

    @Override
    @NotNull
    public List<IXpsYardBlock> getYardBlocks() {
        return new ArrayList<IXpsYardBlock>(_binIndexForBlocks.values());
    }

    /**
     * A slot is valid when it names a block, section or stack of the yard (a logical block only when a unit placed
     * there is in the yard) and its tier, if any, is a tier of the block.
     */
    @Override
    public boolean isValidYardSlot(@Nullable String inSlot) {
        IXpsYardBin bin = getBinFromSlot(inSlot);
        if (bin == null || bin == this) {
            return false;
        }
        if (bin instanceof XpsLogicalBlock) {
            String purpose = ((XpsLogicalBlock) bin).getLogicalBlockPurpose();
            if (!LOC_TYPE_YARD.equals(XpsLogicalBlockPurpose.getLocationTypeFromName(purpose))) {
                return false;
            }
        }
        String tierName = getTierNameForSlot(inSlot);
        IXpsYardBlock block = bin.getBlock();
        return tierName == null || block != null && block.convertTierNameToTier(tierName) > 0;
    }

    @Override
    @Nullable
    public IXpsRailTrack getRailTrack(@Nullable String inBlockName, @Nullable String inTrackName) {
        IXpsYardBlock block = getYardBlock(inBlockName);
        if (!(block instanceof AbstractXpsYardBlock) || inTrackName == null) {
            return null;
        }
        List<AbstractXpsYardSection> sections = ((AbstractXpsYardBlock) block).getSections();
        for (AbstractXpsYardSection section : sections) {
            if (section instanceof XpsYardSection
                    && (inTrackName.equalsIgnoreCase(section.getRowName(EquipBasicLengthEnum.BASIC20))
                    || inTrackName.equalsIgnoreCase(section.getBinName(EquipBasicLengthEnum.BASIC20)))) {
                return (XpsYardSection) section;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ transfer zones

    @Override
    @NotNull
    public IXpsTransferZoneAssociationManager getTZAssociationManager() {
        return _tzAssociationManager;
    }

    @Override
    @NotNull
    public TransferZoneKind getTransferZoneKind(@Nullable String inSlot) {
        return getTransferZoneKind(getBinFromSlot(inSlot));
    }

    @Override
    @NotNull
    public TransferZoneKind getTransferZoneKind(@Nullable IXpsYardBin inBin) {
        return getTransferZoneKind(inBin == null ? null : inBin.getBlock());
    }

    /**
     * The kind of a block: for the transfer zone block of an association, the association's kind if it has one,
     * else RAIL when the served block is a rail block, CARMG for a CARMG transfer zone block, else the kind declared
     * for the block, else OTHER. A block without association has its declared kind, OTHER (CARMG for type 19) when
     * it is a transfer zone block, else NOT_A_TRANSFERZONE.
     */
    @Override
    @NotNull
    public TransferZoneKind getTransferZoneKind(@Nullable IXpsYardBlock inBlock) {
        if (!(inBlock instanceof AbstractXpsYardBlock)) {
            return TransferZoneKind.NOT_A_TRANSFERZONE;
        }
        AbstractXpsYardBlock block = (AbstractXpsYardBlock) inBlock;
        TransferZoneKind declared = block.getDeclaredTransferZoneKind();
        IXpsTransferZoneAssociation record = _tzAssociationManager.getRecord(block);
        if (record != null) {
            if (record.getKind() != null) {
                return record.getKind();
            }
            IXpsYardBlock served = getYardBlock(record.getStackBlock());
            if (served != null && served.getBlockType() == AbstractXpsYardBlock.BLOCK_TYPE_RAIL) {
                return TransferZoneKind.RAIL;
            }
            if (block.getBlockType() == AbstractXpsYardBlock.BLOCK_TYPE_CARMG_TZ) {
                return TransferZoneKind.CARMG;
            }
            return declared != null && declared != TransferZoneKind.NOT_A_TRANSFERZONE ? declared : TransferZoneKind.OTHER;
        }
        if (declared != null) {
            return declared;
        }
        if (block instanceof XpsTransferZoneBlock) {
            return block.getBlockType() == AbstractXpsYardBlock.BLOCK_TYPE_CARMG_TZ ? TransferZoneKind.CARMG : TransferZoneKind.OTHER;
        }
        return TransferZoneKind.NOT_A_TRANSFERZONE;
    }

    @Override
    @NotNull
    public List<IXpsYardBlock> getAssociatedTransferZones(@Nullable String inSlot) {
        return getAssociatedTransferZones(getBinFromSlot(inSlot));
    }

    @Override
    @NotNull
    public List<IXpsYardBlock> getAssociatedTransferZones(@Nullable IXpsYardBin inBin) {
        return _tzAssociationManager.getAssociatedTransferZoneBlocks(inBin == null ? null : inBin.getBlock(), this);
    }

    @Override
    @NotNull
    public List<IXpsYardBlock> getAssociatedTransferZones(@Nullable IXpsYardBin inBin, @NotNull TransferZoneKind inKind) {
        List<IXpsYardBlock> blocks = new ArrayList<IXpsYardBlock>();
        for (IXpsYardBlock block : getAssociatedTransferZones(inBin)) {
            if (inKind.equals(getTransferZoneKind(block))) {
                blocks.add(block);
            }
        }
        return blocks;
    }

    @Override
    @Nullable
    public IXpsYardBlock getFirstAssociatedTransferZone(@Nullable String inSlot, @NotNull TransferZoneKind inKind) {
        List<IXpsYardBlock> blocks = getAssociatedTransferZones(getBinFromSlot(inSlot), inKind);
        return blocks.isEmpty() ? null : blocks.get(0);
    }

    @Override
    public boolean isYardContainRailTZ() {
        for (AbstractXpsYardBlock block : _binIndexForBlocks.values()) {
            if (TransferZoneKind.RAIL.equals(getTransferZoneKind(block))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Yard[" + _yardCode + "]";
    }

    /**
     * A bin for a slot the yard does not know; it belongs to no block and no yard. Each instance is distinct.
     */
    private static final class UnknownBin extends AbstractXpsYardBin {

        @NotNull
        private final String _slot;

        private UnknownBin(@Nullable String inSlot) {
            super(null);
            _slot = StringUtils.defaultString(inSlot);
        }

        @Override
        @NotNull
        public String getBinName(@Nullable EquipBasicLengthEnum inBasicLength) {
            return _slot;
        }

        @Override
        public String toString() {
            return "UnknownBin[" + _slot + "]";
        }
    }
}
