// Stand-in for the cache library's base yard block (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.EquipmentBasicLengthSetType;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A block: its name, type code, tier labels, label scheme and sections (rows).
 */
public abstract class AbstractXpsYardBlock extends AbstractParentXpsYardBin implements IXpsYardBlock {

    public static final int BLOCK_TYPE_UNKNOWN = 0;
    public static final int BLOCK_TYPE_WHEELED = 3;
    public static final int BLOCK_TYPE_LOGICAL = 4;
    public static final int BLOCK_TYPE_STRADDLE = 5;
    public static final int BLOCK_TYPE_ASC = 7;
    public static final int BLOCK_TYPE_RAIL = 8;
    public static final int BLOCK_TYPE_WHEELED_HEAP = 11;
    public static final int BLOCK_TYPE_TRANSFER_GRID = 18;
    public static final int BLOCK_TYPE_CARMG_TZ = 19;

    private static final String[] BLOCK_TYPE_NAMES = {"Unknown", "Fork", "Building", "Wheeled", "Logical", "Straddle",
            "RTG", "ASC", "Rail", "StackedHeap", "BufferHeap", "WheeledHeap", "WareHouseStackedInside",
            "WareHouseStackedOutside", "WareHouseHeapInside", "WareHouseHeapOutside", "BufferParallel", "BufferSerial",
            "TransferGrid", "CarmgTransferZone"};

    @NotNull
    private final String _blockName;
    /** Read and written by name through reflection by test utilities. */
    private int _blockType;
    @NotNull
    private List<String> _tierNames = Collections.emptyList();
    @NotNull
    private XpsYardLabelScheme _labelScheme = new XpsYardLabelScheme(null);
    @Nullable
    private Character _trafficFlow;
    private boolean _protected;
    @NotNull
    private String _subYardName = "";
    @NotNull
    private String _codeChars = " ";
    @Nullable
    private TransferZoneKind _declaredTransferZoneKind;
    @NotNull
    private EquipmentBasicLengthSetType _basicLengthsAllowed = EquipmentBasicLengthSetType.BASIC_LENGTH_20s_40s;
    private int _roadwayColumn = -1;
    private boolean _accessBlockedAtFirstColumn;
    private boolean _accessBlockedAtLastColumn;

    protected AbstractXpsYardBlock(@NotNull XpsYardModel inYard, @NotNull String inBlockName, int inBlockType) {
        super(inYard);
        _blockName = inBlockName;
        _blockType = inBlockType;
        _protected = inBlockType == BLOCK_TYPE_ASC;
    }

    @NotNull
    public static String yardBlockTypeToString(int inBlockType) {
        return inBlockType >= 0 && inBlockType < BLOCK_TYPE_NAMES.length ? BLOCK_TYPE_NAMES[inBlockType] : "Type" + inBlockType;
    }

    @Override
    @NotNull
    public String getBinName(@Nullable EquipBasicLengthEnum inBasicLength) {
        return _blockName;
    }

    @Override
    @NotNull
    public String getBlockName() {
        return _blockName;
    }

    @Override
    public int getBlockType() {
        return _blockType;
    }

    @Override
    @NotNull
    public IXpsYardBlock getBlock() {
        return this;
    }

    // ------------------------------------------------------------------ tiers

    void setTierNames(@NotNull List<String> inTierNames) {
        _tierNames = new ArrayList<String>(inTierNames);
    }

    /**
     * @return the number of tiers of the block's stacks
     */
    public int getTierCount() {
        return _tierNames.size();
    }

    @Override
    @Nullable
    public String getConvertedTierName(int inTierIndex) {
        return inTierIndex >= 0 && inTierIndex < _tierNames.size() ? _tierNames.get(inTierIndex) : null;
    }

    @Override
    public int convertTierNameToTier(@Nullable String inTierName) {
        if (StringUtils.isBlank(inTierName)) {
            return 0;
        }
        String tierName = inTierName.trim();
        for (int i = 0; i < _tierNames.size(); i++) {
            if (_tierNames.get(i).equalsIgnoreCase(tierName)) {
                return i + 1;
            }
        }
        // a numeric tier is taken as the tier number itself
        if (StringUtils.isNumeric(tierName)) {
            int tier = Integer.parseInt(tierName);
            return tier <= _tierNames.size() ? tier : 0;
        }
        return 0;
    }

    // ------------------------------------------------------------------ sections

    void addSection(@NotNull AbstractXpsYardSection inSection) {
        addChild(inSection);
    }

    /**
     * @return the sections (rows) of the block, ordered by row
     */
    @SuppressWarnings("unchecked")
    @NotNull
    public <T extends IXpsYardSection> List<T> getSections() {
        List<T> sections = new ArrayList<T>();
        for (AbstractXpsYardBin child : getChildren()) {
            sections.add((T) child);
        }
        return sections;
    }

    /**
     * @return the section with the one based row index, null when there is none
     */
    @Nullable
    public AbstractXpsYardSection getSectionAtRow(long inRowIndex) {
        for (AbstractXpsYardBin child : getChildren()) {
            AbstractXpsYardSection section = (AbstractXpsYardSection) child;
            if (section.getSectionRowIndex() == inRowIndex) {
                return section;
            }
        }
        return null;
    }

    public int getFirstRow() {
        int first = Integer.MAX_VALUE;
        for (AbstractXpsYardBin child : getChildren()) {
            first = Math.min(first, ((AbstractXpsYardSection) child).getSectionRowIndex());
        }
        return first == Integer.MAX_VALUE ? 0 : first;
    }

    public int getLastRow() {
        int last = 0;
        for (AbstractXpsYardBin child : getChildren()) {
            last = Math.max(last, ((AbstractXpsYardSection) child).getSectionRowIndex());
        }
        return last;
    }

    public int getFirstColumn() {
        int first = Integer.MAX_VALUE;
        for (AbstractXpsYardBin child : getChildren()) {
            AbstractXpsYardSection section = (AbstractXpsYardSection) child;
            if (!section.getStacks().isEmpty()) {
                first = Math.min(first, section.getFirstColumn());
            }
        }
        return first == Integer.MAX_VALUE ? 0 : first;
    }

    public int getLastColumn() {
        int last = 0;
        for (AbstractXpsYardBin child : getChildren()) {
            last = Math.max(last, ((AbstractXpsYardSection) child).getLastColumn());
        }
        return last;
    }

    // ------------------------------------------------------------------ kind

    @Override
    public boolean isWheeled() {
        return _blockType == BLOCK_TYPE_WHEELED || _blockType == BLOCK_TYPE_WHEELED_HEAP;
    }

    @Override
    public boolean isGrounded() {
        switch (_blockType) {
            case 1:
            case BLOCK_TYPE_STRADDLE:
            case 6:
            case BLOCK_TYPE_ASC:
            case 12:
            case 13:
            case 16:
            case 17:
            case BLOCK_TYPE_CARMG_TZ:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isWheeledOrYardTransTZ() {
        return isWheeled() || _blockType == BLOCK_TYPE_CARMG_TZ;
    }

    @Override
    public boolean isBlockTypeStraddle() {
        return _blockType == BLOCK_TYPE_STRADDLE;
    }

    @Override
    public boolean isBlockTypeAscOrCarmg() {
        return _blockType == BLOCK_TYPE_ASC || _blockType == BLOCK_TYPE_CARMG_TZ;
    }

    /**
     * @return true when the block is a transfer zone: a transfer zone block, a block with a declared transfer zone
     * kind, or the transfer zone block of an association of the yard
     */
    @Override
    public boolean isTransferZone() {
        XpsYardModel yard = getYardModel();
        if (yard != null) {
            return !TransferZoneKind.NOT_A_TRANSFERZONE.equals(yard.getTransferZoneKind(this));
        }
        return _declaredTransferZoneKind != null && !TransferZoneKind.NOT_A_TRANSFERZONE.equals(_declaredTransferZoneKind);
    }

    public boolean isProtected() {
        return _protected;
    }

    void setProtected(boolean inProtected) {
        _protected = inProtected;
    }

    @Nullable
    public TransferZoneKind getDeclaredTransferZoneKind() {
        return _declaredTransferZoneKind;
    }

    void setDeclaredTransferZoneKind(@Nullable TransferZoneKind inKind) {
        _declaredTransferZoneKind = inKind;
    }

    // ------------------------------------------------------------------ other attributes

    @Override
    @Nullable
    public Character getTrafficFlow() {
        return _trafficFlow;
    }

    public void setTrafficFlow(@Nullable Character inTrafficFlow) {
        _trafficFlow = inTrafficFlow;
    }

    @NotNull
    public XpsYardLabelScheme getLabelSchemeBinName() {
        return _labelScheme;
    }

    void setLabelScheme(@NotNull XpsYardLabelScheme inLabelScheme) {
        _labelScheme = inLabelScheme;
    }

    @NotNull
    public String getSubYardName() {
        return _subYardName;
    }

    void setSubYardName(@NotNull String inSubYardName) {
        _subYardName = inSubYardName;
    }

    /**
     * @return the block code characters; a blank first character means "any"
     */
    @NotNull
    public String getCodeChars() {
        return _codeChars;
    }

    void setCodeChars(@NotNull String inCodeChars) {
        _codeChars = inCodeChars.isEmpty() ? " " : inCodeChars;
    }

    @NotNull
    public EquipmentBasicLengthSetType getBasicLengthsAllowed() {
        return _basicLengthsAllowed;
    }

    void setBasicLengthsAllowed(@NotNull EquipmentBasicLengthSetType inBasicLengthsAllowed) {
        _basicLengthsAllowed = inBasicLengthsAllowed;
    }

    /**
     * @return the column index next to the roadway, -1 when none
     */
    public int getRoadwayColumn() {
        return _roadwayColumn;
    }

    void setRoadwayColumn(int inRoadwayColumn) {
        _roadwayColumn = inRoadwayColumn;
    }

    public boolean isAccessBlockedAtFirstColumn() {
        return _accessBlockedAtFirstColumn;
    }

    public boolean isAccessBlockedAtLastColumn() {
        return _accessBlockedAtLastColumn;
    }

    void setAccessBlocked(boolean inAtFirstColumn, boolean inAtLastColumn) {
        _accessBlockedAtFirstColumn = inAtFirstColumn;
        _accessBlockedAtLastColumn = inAtLastColumn;
    }
}
