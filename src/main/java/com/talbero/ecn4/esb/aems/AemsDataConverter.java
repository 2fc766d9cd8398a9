/*
 * Translates between the terminal model and the AEMS web-service types, in both directions.
 * Container facts (length in feet, truncated weight, height converted from millimetres to feet)
 * are packed into AEMS container data or into AscContainer objects. Slots and AEMS positions are
 * converted by removing dots or reinserting the tier dot. Yard lookups, done inside read actions
 * or through the storage index, classify positions as transfer-zone, ASC-stack or wheeled, and
 * those checks drive the carrier id. The only instance state is the context given to the
 * constructor; the static tables fix which module area statuses are kept and how order statuses
 * map to job step states.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.impl.AscContainer;
import com.talbero.ecn4.esb.impl.DoorDirectionConverter;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.StackStatusArea;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4MeasurementUtil;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

import nl.obbedor.aems.types.Wstype_Area;
import nl.obbedor.aems.types.Wstype_ContainerData;
import nl.obbedor.aems.types.Wstype_ModuleAreaStatus;
import nl.obbedor.aems.types.Wstype_TEAreaType;
import nl.obbedor.aems.types.Wstype_TEDeviceType;
import nl.obbedor.aems.types.Wstype_TEDoorDirection;
import nl.obbedor.aems.types.Wstype_TEOrderStatus;
import nl.obbedor.aems.types.Wstype_TETruckPosition;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class to convert data between CN4 and AEMS
 */
@Immutable
public final class AemsDataConverter {

    /**
     * The context is the only per-instance state; it is used by the read actions and the bin
     * lookups below, so every yard query runs against this context.
     */
    public AemsDataConverter(@NotNull final IEcn4Context inContext) {
        _context = inContext;
    }

    /**
     * Builds AEMS container data straight from the model container: the weight's fractional part
     * is dropped by intValue, and the height is converted from millimetres to feet and narrowed to
     * float. The door direction is always the fixed Unknown value from getDoorDirection(). The
     * dot-free slot is computed but only logged; it is not part of the result.
     */
    @NotNull
    public Wstype_ContainerData getContainerData(@NotNull final Container inContainer) {
        // These model reads are not wrapped in a read action here, unlike
        // convertToAscContainer(Container), so the caller decides what context they run in.
        int physicalHeightInMm = inContainer.getPhysicalHeight(_context);
        String id = inContainer.getNaturalKey().value();
        int length = inContainer.getNominalLength(_context).getLengthInFeet();
        int weight = inContainer.getWeight().intValue();
        float height = (float) Ecn4MeasurementUtil.mmToFoot(physicalHeightInMm);
        Wstype_TEDoorDirection doorDirection = getDoorDirection();
        String slot = getPosition(inContainer);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Container id: " + id);
            LOGGER.debug("Container length (ft): " + length);
            LOGGER.debug("Container weight (kg): " + weight);
            LOGGER.debug("Container height (ft): " + height);
            LOGGER.debug("Container door direction: " + doorDirection);
            LOGGER.debug("Container slot: " + slot);
        }
        Wstype_ContainerData containerData = new Wstype_ContainerData(id, length, weight, height, doorDirection);

        return containerData;
    }

    /**
     * Same output shape as the Container overload, but every value is copied unchanged from the
     * AscContainer, so the height is taken as already being in feet.
     */
    @NotNull
    public Wstype_ContainerData getContainerData(@NotNull final AscContainer inAscContainer) {
        String id = inAscContainer.getContainerId().value();
        int length = inAscContainer.getSize();
        int weight = inAscContainer.getWeight();
        float height = inAscContainer.getHeight();
        Wstype_TEDoorDirection doorDirection = getDoorDirection();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Asc Container id: " + id);
            LOGGER.debug("Asc Container length (ft): " + length);
            LOGGER.debug("Asc Container weight (kg): " + weight);
            LOGGER.debug("Asc Container height (ft): " + height);
            LOGGER.debug("Asc Container door direction: " + doorDirection);
        }
        Wstype_ContainerData containerData = new Wstype_ContainerData(id, length, weight, height, doorDirection);

        return containerData;
    }

    /**
     * Filter incoming module area statuses based on the filters for device type and area type. Then convert the
     * remaining module area status to stack status areas.
     *
     * @param inModuleAreaStatuses areas statuses to react to and to be converted as stack status areas
     * @return resulting stack status areas
     */
    @NotNull
    public List<StackStatusArea> convertToStackStatusArea(@Nullable Wstype_ModuleAreaStatus[] inModuleAreaStatuses) {
        // A null array gives an empty immutable list, so callers must not add to the result.
        if (inModuleAreaStatuses == null) {
            return Collections.emptyList();
        }

        // Every kept area gets the same category and setting pair, so the result tells only where
        // blocks apply, not why.
        String fixedStackStatusCategory = "STATUS";
        String fixedStackStatusCategorySetting = "TEMPBLOCK";

        List<StackStatusArea> result = new ArrayList<StackStatusArea>();
        for (Wstype_ModuleAreaStatus moduleAreaStatus : inModuleAreaStatuses) {
            Wstype_TEDeviceType[] blockedDeviceTypes = moduleAreaStatus.getBlockedDeviceTypes();

            // An area is kept only if both filters pass: at least one blocked device type is Asc,
            // Che or Agv, and the area type is Module, IZls or IZws. For example, an IZls area
            // blocked only for a device type outside that list is dropped.
            if (isHandleBlockDeviceTypeNeeded(blockedDeviceTypes)) {
                Wstype_Area area = moduleAreaStatus.getArea();
                Wstype_TEAreaType blockedAreaType = area.getAreaType();

                if (isHandleBlockedAreaTypeNeeded(blockedAreaType)) {
                    StackStatusArea stackStatusArea = new StackStatusArea(area.getMinPosition(),
                            area.getMaxPosition(),
                            fixedStackStatusCategory,
                            fixedStackStatusCategorySetting);
                    result.add(stackStatusArea);
                }
            }
        }
        return result;
    }

    /**
     * Returns true on the first blocked device type found in HANDLED_BLOCK_STATUS_DEVICE_TYPES; a
     * null or empty array returns false, so that status is skipped.
     */
    private boolean isHandleBlockDeviceTypeNeeded(@Nullable Wstype_TEDeviceType[] inBlockedDeviceTypes) {
        if (inBlockedDeviceTypes == null) {
            return false;
        }

        for (Wstype_TEDeviceType blockedDeviceType : inBlockedDeviceTypes) {
            if (HANDLED_BLOCK_STATUS_DEVICE_TYPES.contains(blockedDeviceType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null area type is not in the list, so it yields false and the area is skipped.
     */
    private boolean isHandleBlockedAreaTypeNeeded(@NotNull Wstype_TEAreaType inAreaType) {
        return HANDLED_BLOCK_STATUS_AREA_TYPES.contains(inAreaType);
    }

    /**
     * The door direction in the incoming data is not copied; the result always carries DIR_MAYBE.
     * Size, weight and height are copied as given.
     */
    @NotNull
    public AscContainer convertToAscContainer(@NotNull Wstype_ContainerData inContainerData) {
        ContainerNaturalKey containerId = ContainerNaturalKey.get(inContainerData.getId());
        AscContainer ascContainer = new AscContainer(containerId);

        ascContainer.setSize(inContainerData.getSize());
        ascContainer.setWeight(inContainerData.getWeight());
        ascContainer.setHeight(inContainerData.getHeight());
        ascContainer.setDoorDirection(DIR_MAYBE);
        return ascContainer;
    }

    /**
     * Hands the position, the fallback DIR_MAYBE and the context to DoorDirectionConverter and
     * returns its AEMS door direction string.
     */
    public String getDoorDirection(@NotNull ContainerPosition inPosition) {
        DoorDirectionConverter converter = new DoorDirectionConverter(inPosition, DIR_MAYBE, _context);
        return converter.toAemsDoorDir();
    }

    /**
     * All model reads run inside a read action, and the AscContainer is built there and handed
     * back through the ActionResult. Unlike the AEMS-data overload, the door direction is derived
     * from the container's position.
     */
    @NotNull
    public AscContainer convertToAscContainer(@NotNull final Container inContainer) {
        AbstractAction<AscContainer> populateAscContainerAction = new AbstractReadAction<AscContainer>(_context) {
            @Override
            protected void run(ActionResult<AscContainer> inResult) {
                int length = inContainer.getNominalLength(_context).getLengthInFeet();
                int weight = inContainer.getWeight().intValue();
                int physicalHeightInMm = inContainer.getPhysicalHeight(_context);
                float height = (float) Ecn4MeasurementUtil.mmToFoot(physicalHeightInMm);
                ContainerNaturalKey containerId = inContainer.getNaturalKey();
                AscContainer ascContainer = new AscContainer(containerId);
                ascContainer.setSize(length);
                ascContainer.setWeight(weight);
                ascContainer.setHeight(height);
                ascContainer.setDoorDirection(getDoorDirection(inContainer.getPosition()));
                inResult.setResultValue(ascContainer);
            }
        };

        // throwExceptionIfExists is called before the value is read, so a failed action surfaces
        // to the caller and does not come back as a missing container.
        ActionResult<AscContainer> actionResult = populateAscContainerAction.execute();
        actionResult.throwExceptionIfExists();
        AscContainer ascContainer = actionResult.getResultValue();
        // The run method always sets a value, so null here would mean the action ended without
        // running it; the assert only checks this when assertions are enabled.
        assert ascContainer != null;
        return ascContainer;
    }


    /**
     * @param inBlock the block from where the module is retrieved. Must not be null.
     * @return block name without its first character. Possibly null.
     */
    @Nullable
    public String getModule(@NotNull IXpsYardBlock inBlock) {
        // Example: a block named "X12" gives module "12". A name must have at least one character,
        // or substring(1) throws.
        String blockName = inBlock.getBlockName();
        if (blockName == null) {
            return null;
        }
        String module = blockName.substring(1);
        return module;
    }

    @Nullable
    public String getModule(@NotNull IPositionable inPositionable) {
        // Takes the second and third characters of the dot-free slot. For example, a slot
        // "A.01.B02.C" becomes "A01B02C", giving module "01". A position shorter than three
        // characters makes substring throw.
        String position = getPosition(inPositionable);
        if (position == null) {
            return null;
        }
        String module = position.substring(1, 3);
        return module;
    }

    @Nullable
    public String getPosition(@NotNull IPositionable inPositionable) {
        String rawSlot = inPositionable.getLocSlot();
        String slot = getPosition(rawSlot);
        return slot;
    }

    /**
     * Converts the slot to the AEMS position by removing all dots.
     *
     * @param inRawSlot the slot from where the position is retrieved. Can be null.
     * @return the string converted to the AEMS position. Possibly null.
     */
    @Nullable
    public String getPosition(@Nullable String inRawSlot) {
        // StringUtils.remove keeps null as null; for example "A01.B02.C" becomes "A01B02C".
        return StringUtils.remove(inRawSlot, '.');
    }

    /**
     * Convert an AEMS position to a model position by inserting a dot before the last character, if the position
     * includes a tier.
     *
     * @param inAemsPosition the position as received from AEMS. Possibly null or blank.
     * @return the position in the model format. Possibly null.
     */
    @Nullable
    public String getModelPosition(@Nullable String inAemsPosition) {
        // Blank covers null, empty and whitespace-only input; all three give null.
        if (StringUtils.isBlank(inAemsPosition)) {
            return null;
        }
        // Only an exact seven-character match gets a dot; anything else, including positions that
        // already contain dots, is returned unchanged.
        if (!MODEL_POSITION_WITH_TIER.matcher(inAemsPosition).matches()) {
            return inAemsPosition;
        }

        StringBuilder stringBuilder = new StringBuilder(inAemsPosition);
        // Inserting at length minus one puts the dot before the tier character, for example
        // "A01B02C" becomes "A01B02.C", which reverses getPosition(String) for this shape.
        stringBuilder.insert(inAemsPosition.length() - 1, '.');
        return stringBuilder.toString();
    }

    /**
     * Checks whether the position is in a transfer zone block and starts with "L".
     *
     * @param inPosition position string to check
     * @return true if position within the transfer zone
     */
    public boolean isInLSTransferZone(@Nullable final String inPosition) {
        // The yard model is read inside a read action; if the storage index has no yard model the
        // bin is null and the result is false.
        AbstractAction<IXpsYardBin> findYardBinAction = new AbstractReadAction<IXpsYardBin>(_context) {
            @Override
            protected void run(ActionResult<IXpsYardBin> inResult) {
                IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
                IXpsYardBin yardBin = (xpsYardModel != null) ? xpsYardModel.getBinFromSlot(inPosition) : null;
                inResult.setResultValue(yardBin);
            }
        };

        ActionResult<IXpsYardBin> actionResult = findYardBinAction.execute();
        actionResult.throwExceptionIfExists();
        IXpsYardBin yardBin = actionResult.getResultValue();

        // Each link in the chain is null-checked, so a slot with no bin or a bin with no block
        // counts as outside the transfer zone.
        boolean isTransferZoneBlock = (yardBin != null && yardBin.getBlock() != null && yardBin.getBlock().isTransferZone());
        // The letter test ignores case but looks only at the first character. Both conditions must
        // hold, so an "L..." position in a block that is not a transfer zone gives false.
        boolean positionStartsWithL = (inPosition != null && (inPosition.startsWith("L") || inPosition.startsWith("l")));
        return isTransferZoneBlock && positionStartsWithL;
    }

    /**
     * Checks whether the position is in a transfer zone block and starts with "W".
     *
     * @param inPosition position string to check
     * @return true if position within the transfer zone
     */
    public boolean isInWSTransferZone(@Nullable final String inPosition) {
        // Same read-action lookup as isInLSTransferZone; only the required first letter differs.
        AbstractAction<IXpsYardBin> findYardBinAction = new AbstractReadAction<IXpsYardBin>(_context) {
            @Override
            protected void run(ActionResult<IXpsYardBin> inResult) {
                IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
                IXpsYardBin yardBin = (xpsYardModel != null) ? xpsYardModel.getBinFromSlot(inPosition) : null;
                inResult.setResultValue(yardBin);
            }
        };

        ActionResult<IXpsYardBin> actionResult = findYardBinAction.execute();
        actionResult.throwExceptionIfExists();
        IXpsYardBin yardBin = actionResult.getResultValue();

        boolean isTransferZoneBlock = (yardBin != null && yardBin.getBlock() != null && yardBin.getBlock().isTransferZone());
        // Accepts "W" or "w" as the first character; a null position always gives false, whatever
        // the bin lookup returned.
        boolean positionStartsWithW = (inPosition != null && (inPosition.startsWith("W") || inPosition.startsWith("w")));
        return isTransferZoneBlock && positionStartsWithW;
    }

    /**
     * @param inPosition position to find block from
     * @return true if position within an ASC stack
     */
    public boolean isInAscStack(@Nullable final String inPosition) {
        // Same read-action bin lookup as the transfer-zone checks; only the block's type number is
        // tested.
        AbstractAction<IXpsYardBin> findYardBinAction = new AbstractReadAction<IXpsYardBin>(_context) {
            @Override
            protected void run(ActionResult<IXpsYardBin> inResult) {
                IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
                IXpsYardBin yardBin = (xpsYardModel != null) ? xpsYardModel.getBinFromSlot(inPosition) : null;
                inResult.setResultValue(yardBin);
            }
        };

        ActionResult<IXpsYardBin> actionResult = findYardBinAction.execute();
        actionResult.throwExceptionIfExists();
        IXpsYardBin yardBin = actionResult.getResultValue();

        // A missing bin or block gives false, never an exception.
        IXpsYardBlock yardBlock = (yardBin != null) ? yardBin.getBlock() : null;
        // block type 7 is an ASC block
        boolean isASCBlock = yardBlock != null && yardBlock.getBlockType() == 7;
        return isASCBlock;
    }

    @NotNull
    public Wstype_TEDoorDirection getDoorDirection() {
        // always report the unknown door direction
        return Wstype_TEDoorDirection.Unknown;
    }

    @NotNull
    public Wstype_TETruckPosition getTruckPosition(@NotNull WorkInstruction inWorkInstruction) {
        String positionOnTruck = inWorkInstruction.getGatePositionOnTruck();

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Calculating truckPosition for %s with gate position on truck >%s<...",
                    inWorkInstruction.toLogString(),
                    positionOnTruck));
        }
        Wstype_TETruckPosition truckPosition = Wstype_TETruckPosition.Undefined;
        if ("1".equals(positionOnTruck)) {
            truckPosition = Wstype_TETruckPosition.Front;
        } else if ("3".equals(positionOnTruck)) {
            truckPosition = Wstype_TETruckPosition.Aft;
        } else if ("2".equals(positionOnTruck)) {
            truckPosition = Wstype_TETruckPosition.Centre;
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...truckPosition is >%s< for %s",
                    truckPosition.toString(),
                    inWorkInstruction.toLogString()));
        }
        return truckPosition;
    }

    @Nullable
    public String getCarrierId(@NotNull WorkInstruction inWorkInstruction) {
        // This reads the container of the work instruction without a null check, so the
        // instruction must have a container.
        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        String plannedPosition = inWorkInstruction.getLocSlot();
        String currentPosition = inWorkInstruction.getContainer().getLocSlot();

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format(
                    "Calculating carrierId for %s of move kind %s with planned position >%s< and current container position >%s<...",
                    inWorkInstruction.toLogString(),
                    moveKind,
                    plannedPosition,
                    currentPosition));
        }
        // block type 3 is a wheeled block
        if (WorkInstructionMoveKind.DLVR.equals(moveKind)) {
            // For deliveries only the planned position decides. An unknown bin gives -1, which
            // never equals 3, so it also returns null.
            int blockType = getBlockType(plannedPosition);
            if (blockType == 3) {
                String carrierId = buildCarrierId(inWorkInstruction);
                return carrierId;
            } else {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("...carrierId is null for %s of move kind %s - non-matching block type %d for position %s",
                            inWorkInstruction.toLogString(),
                            moveKind,
                            blockType,
                            plannedPosition));
                }
                return null;
            }
        } else if (WorkInstructionMoveKind.RECV.equals(moveKind)) {
            // For receivals only the container's current position decides.
            int blockType = getBlockType(currentPosition);
            if (blockType == 3) {
                String carrierId = buildCarrierId(inWorkInstruction);
                return carrierId;
            } else {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("...carrierId is null for %s of move kind %s - non-matching block type %d for position %s",
                            inWorkInstruction.toLogString(),
                            moveKind,
                            blockType,
                            currentPosition));
                }
                return null;
            }
        } else if (WorkInstructionMoveKind.YARD.equals(moveKind)) {
            // For yard moves both ends are looked up, and either end being wheeled is enough.
            int blockTypePlanned = getBlockType(plannedPosition);
            int blockTypeCurrent = getBlockType(currentPosition);
            if (blockTypePlanned == 3 || blockTypeCurrent == 3) {
                String carrierId = buildCarrierId(inWorkInstruction);
                return carrierId;
            } else {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("For %s move is not from or to wheeled - instead from %s to %s - returing null carried ID",
                            inWorkInstruction.toLogString(),
                            blockTypeCurrent,
                            plannedPosition));
                }
                return null;
            }
        } else {
            // Move kinds other than DLVR, RECV and YARD, including a null move kind, always give
            // null.
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("...carrierId is null for %s - non-matching move kind %s",
                        inWorkInstruction.toLogString(),
                        moveKind));
            }
            return null;
        }
    }

    /**
     * Goes from slot to bin name through StorageIndex and then to the yard bin. An unknown bin is
     * logged as an error and gives -1; a bin with no block gives -1 without logging.
     */
    private int getBlockType(@Nullable String inSlot) {
        int unknownBlockType = -1;
        String binName = StorageIndex.getBinNameForSlot(inSlot);

        IXpsYardBin bin = Ecn4Util.getBin(binName, _context);
        if (bin == null) {
            LOGGER.error(String.format("Position >%s< is an unknown bin", inSlot));
            return unknownBlockType;
        }

        IXpsYardBlock block = bin.getBlock();
        return block == null ? unknownBlockType : block.getBlockType();
    }

    @NotNull
    private String buildCarrierId(@NotNull WorkInstruction inWorkInstruction) {
        // A null, empty or whitespace-only licence falls back to "TRUCK", so this never returns
        // null.
        String truckLicense = inWorkInstruction.getGateTruckLicense();
        String carrierId = StringUtils.isNotBlank(truckLicense) ? truckLicense : CARRIER_ID_FOR_NO_TRUCK_LICENSE;

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...carrierId is >%s< for %s",
                    carrierId,
                    inWorkInstruction.toLogString()));
        }
        return carrierId;
    }


    @NotNull
    public JobStepStatus getJobStepStateFromOrderStatus(@Nullable Wstype_TEOrderStatus inOrderStatus) {
        // HashMap allows a null key, so a null status finds the IDLE entry rather than failing. A
        // status with no entry in the table returns null, despite the annotation.
        return JOB_STEP_STATUS_MAPPING.get(inOrderStatus);
    }

    @NotNull
    public static String logAreaStatuses(@Nullable Wstype_ModuleAreaStatus[] inAreaStatuses) {
        // Null input is treated as an empty array, so the result is "0 area(s) [ ]".
        Wstype_ModuleAreaStatus[] areaStatuses = inAreaStatuses == null ? new Wstype_ModuleAreaStatus[0] : inAreaStatuses;
        StringBuilder sb = new StringBuilder();
        sb.append(areaStatuses.length).append(" area(s) [ ");
        // Each area is written as areaType(min,max followed by each blocked device's value) and a
        // space. For example, one area with min P1, max P2 and no blocked devices gives "1 area(s)
        // [ <areaType>(P1,P2) ]".
        for (Wstype_ModuleAreaStatus areaStatus : areaStatuses) {
            Wstype_Area area = areaStatus.getArea();
            sb.append(area.getAreaType()).append("(");
            sb.append(area.getMinPosition()).append(",");
            sb.append(area.getMaxPosition());

            Wstype_TEDeviceType[] blockedDeviceTypes = areaStatus.getBlockedDeviceTypes();
            if (blockedDeviceTypes != null) {
                for (Wstype_TEDeviceType deviceType : blockedDeviceTypes) {
                    sb.append(",").append(deviceType.getValue());
                }
            }
            sb.append(") ");
        }
        sb.append("]");
        return sb.toString();
    }

    private static final Logger LOGGER = Logger.getLogger(AemsDataConverter.class);

    /**
     * The device types whose block status is acted on; convertToStackStatusArea needs at least one
     * of them in a status.
     */
    private static final List<Wstype_TEDeviceType> HANDLED_BLOCK_STATUS_DEVICE_TYPES = Arrays.asList(Wstype_TEDeviceType.Asc, Wstype_TEDeviceType.Che, Wstype_TEDeviceType.Agv);
    /**
     * The area types that may become stack status areas; any other type is dropped even when a
     * handled device is blocked.
     */
    private static final List<Wstype_TEAreaType> HANDLED_BLOCK_STATUS_AREA_TYPES = Arrays.asList(
            Wstype_TEAreaType.Module,
            Wstype_TEAreaType.IZls,
            Wstype_TEAreaType.IZws
    );

    /**
     * Filled once by the static block below, which runs after this field's initializer because
     * static initializers run in source order.
     */
    private static final Map<Wstype_TEOrderStatus, JobStepStatus> JOB_STEP_STATUS_MAPPING = new HashMap<>();

    /**
     * Door direction used when the direction is not known.
     */
    private static final String DIR_MAYBE = "?";

    /**
     * Carrier id sent when a wheeled move has no usable truck licence.
     */
    private static final String CARRIER_ID_FOR_NO_TRUCK_LICENSE = "TRUCK";
    @NotNull
    private final IEcn4Context _context;

    /**
     * Matches exactly seven characters: an upper-case letter, two digits, an upper-case letter,
     * two digits, and an upper-case letter, for example "A01B02C".
     */
    private static final Pattern MODEL_POSITION_WITH_TIER = Pattern.compile("\\p{Upper}\\d{2}\\p{Upper}\\d{2}\\p{Upper}");

    static {
        // Statuses are grouped by equipment phase: before pick travel goes to EMPTY_TO_ROW,
        // lowering and picking to EMPTY_AT_ROW, lifting and travel to deposit to LADEN_TO_ROW,
        // deposit and finishing to LADEN_AT_ROW. Undefined, end and failure statuses go to IDLE.
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.Undefined, JobStepStatus.IDLE);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.Accepted, JobStepStatus.EMPTY_TO_ROW);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.Planned, JobStepStatus.EMPTY_TO_ROW);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.Started, JobStepStatus.EMPTY_TO_ROW);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.DrivingOnly, JobStepStatus.EMPTY_TO_ROW);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.DrivingToPick, JobStepStatus.EMPTY_TO_ROW);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.LoweringToPick, JobStepStatus.EMPTY_AT_ROW);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.Picking, JobStepStatus.EMPTY_AT_ROW);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.LiftingAfterPick, JobStepStatus.LADEN_TO_ROW);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.DrivingToDeposit, JobStepStatus.LADEN_TO_ROW);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.LoweringToDeposit, JobStepStatus.LADEN_AT_ROW);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.Depositing, JobStepStatus.LADEN_AT_ROW);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.LiftingAfterDepositing, JobStepStatus.LADEN_AT_ROW);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.Finishing, JobStepStatus.LADEN_AT_ROW);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.Finished, JobStepStatus.IDLE);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.Aborted, JobStepStatus.IDLE);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.Rejected, JobStepStatus.IDLE);
        JOB_STEP_STATUS_MAPPING.put(Wstype_TEOrderStatus.Error, JobStepStatus.IDLE);
        // The null key lets getJobStepStateFromOrderStatus return IDLE for a missing status.
        JOB_STEP_STATUS_MAPPING.put(null, JobStepStatus.IDLE);

    }
}
