package com.talbero.ecn4.esb.dbintf.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.api.IAscService;
import com.talbero.ecn4.esb.dbintf.AscBayType;
import com.talbero.ecn4.esb.dbintf.AscOperations;
import com.talbero.ecn4.esb.dbintf.AscService;
import com.talbero.ecn4.esb.dbintf.AscVehicleType;
import com.talbero.ecn4.esb.dbintf.api.IAscPosition;
import com.talbero.ecn4.esb.impl.DoorDirectionConverter;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.ContainerByContainerPositionIndexer;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.NominalHeight;
import com.talbero.ecn4.model.impl.NominalLength;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleNotNullableValue;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;

/**
 *
 * DBInterface helper methods
 */

public class AscUtil {

    /**
     * Default truck position for container
     */
    public static final String DEFAULT_CNTR_TRUCK_POS = "0";
    /**
     * Default container door direction
     */
    public static final String DEFAULT_CNTR_DOOR_DIRECTION = "NA";
    /**
     * Default truck string
     */
    private static final String TRUCK = "TRUCK";

    private static final Logger LOGGER = Logger.getLogger(AscUtil.class);

    /**
     * Don't allow instantiation
     */
    private AscUtil() {
    }

    /**
     * Maps WorkAssignment to workinstruction status convention used by gate to status conventiion used by DBInterface
     * @param inWorkAssignmentStatus the status used by gate
     * @return the corresponding status convention used by rdt
     */
    @Nullable
    public static String getToStatus(WorkAssignmentStatus inWorkAssignmentStatus) {
        // Statuses not listed return null; a null status throws NullPointerException at the
        // switch.
        switch (inWorkAssignmentStatus) {
            case INITIAL:
            case SENDING:
            case SENT:
                return "ENTERED";
            case ACCEPTED:
                return "WORKING";
            case COMPLETED:
                return "COMPLETE";
            default:
                return null;
        }
    }

    /**
     * Retrieve the truck position associated with a container's length.
     * If container is 20ft the position is "1" when the planned position already has a container, otherwise "3";
     * other known lengths use position "2".
     * Other length could not be interpreted so are defaulted
     *
     * @param inContainer the container to be placed on truck
     * @param inHasContainer truck has container aboard
     * @param inDefaultCntrTruckPosition the default truck location
     * @param inContext service context
     * @return the truck position
     */
    @Nullable
    public static String getPositionOnTruckByContainerLength(@NotNull Container inContainer, boolean inHasContainer,
                                                             @Nullable String inDefaultCntrTruckPosition, IEcn4Context inContext) {
        NominalLength nominalLength = inContainer .getNominalLength(inContext);
        switch(nominalLength) {
            case NOM20:
                // A 20 ft container goes to "1" when the planned slot already holds a container,
                // otherwise to "3".
                return  inHasContainer ? "1" : "3";
            case NOM40:
            case NOM45:
            case OTHER:
            case NOM24:
            case NOM48:
            case NOM53:
            case NOM30:
                return "2";
            default:
                // Only lengths not listed above reach the caller's default, which may be null.
                return inDefaultCntrTruckPosition;
        }
    }


    /**
     * Maps move-kind to dbintf vehicle type
     * @param inMoveKind the move-kind to map
     * @return the corresponding vehicle type convention used by rdt
     */
    @Nullable
    public static AscVehicleType getAscVehicleTypeByMoveKind(@Nullable WorkInstructionMoveKind inMoveKind) {
        if (inMoveKind  == null) {
            return null;
        }
        // Only RECV and DLVR map to a vehicle type, both to OTR; every other kind yields null.
        switch(inMoveKind) {
            case RECV:
                return AscVehicleType.OTR;
            case DLVR:
                return AscVehicleType.OTR;
            default:
                return null;
        }
    }

    /**
     * Returns true if the position has a container
     * @param inSlot - already converted slot
     * @param inContext - service  context
     * @return {@code true} if a container is found at the slot
     */
    private static boolean hasContainerInPPOS(@Nullable String inSlot, @NotNull final IEcn4Context inContext) {
        // A null slot is logged and treated as empty, so no read action is started.
        if (inSlot == null) {
            LOGGER.error(String.format("Position is an unknown slot"));
            return false;
        }
        final ContainerHandler containerHandler = new ContainerHandler(inContext);

        AbstractAction<Boolean> containerReadAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                List<Container> container = containerHandler.getContainerListFromLocSlot(inSlot, inContext);
                inResult.setResultValue(!container.isEmpty());
            }
        };
        ActionResult<Boolean> actionResult = containerReadAction.execute();
        Boolean hasContainer = actionResult.getResultValue();
        // Unboxes the action result; a missing result value would throw NullPointerException here.
        return hasContainer;
    }

    /**
     * get truck attributes for dbintf messages
     * @param inWorkInstruction the work instruction
     * @param inDefaultVehicleType the default vehicle
     * @param inDefaultCntrTruckPosition the default position
     * @param inContext the service context
     * @return a triple with the vehicle type, the carrier id, the container truck position
     */
    @NotNull
    public static TripleValue<AscVehicleType, String, String>  getTruckAttrs(@Nullable WorkInstruction inWorkInstruction,
                                                                             @Nullable AscVehicleType inDefaultVehicleType,
                                                                             @Nullable String inDefaultCntrTruckPosition,
                                                                             @NotNull IEcn4Context inContext ) {
        if (inWorkInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No workinstruction supplied using default vehicletype and truckposition");
            }
            // With no instruction, the carrier id is an empty string and both other values are the
            // caller's defaults, any of which may be null.
            return new TripleValue<AscVehicleType, String, String>(inDefaultVehicleType, "",inDefaultCntrTruckPosition );
        }
        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        String plannedPosition = inWorkInstruction.getLocSlot();
        // The instruction is assumed to have a container; a null container throws
        // NullPointerException here.
        String currentPosition = inWorkInstruction.getContainer().getLocSlot();
        String carrierId = getCarrierId(inWorkInstruction, inContext);
        int blockTypePlanned = AscUtil.getBlockType(plannedPosition, inContext);
        int blockTypeCurrent = AscUtil.getBlockType(currentPosition, inContext);
        boolean chassisOrITVAssociated = isChassisOrITVAssociated(inWorkInstruction, inContext);
        // Looks up the planned slot even for move kinds that later ignore the truck position,
        // since it feeds the position calculation below.
        Boolean hasContainer = hasContainerInPPOS(plannedPosition, inContext);
        Long posOnCarriage = inWorkInstruction.getContainer().getPosOnCarriage();
        // A positive position-on-carriage from the container wins. Zero, a negative value or null
        // falls back to the length-based rule; for example a 20 ft container with the planned slot
        // occupied gives "1".
        String positionOnTruck = ((posOnCarriage != null) && (posOnCarriage > 0)) ? String.valueOf(posOnCarriage) :
                AscUtil.getPositionOnTruckByContainerLength(inWorkInstruction.getContainer(), hasContainer,
                        inDefaultCntrTruckPosition, inContext);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Calculating carrierId for %s of move kind %s with planned position >%s< and" +
                    " current container position >%s<...",
                    inWorkInstruction.toLogString(),
                    moveKind,
                    plannedPosition,
                    currentPosition ));
        }
        // Handle DLVR -- always OTR; truck position only at block type 3, else default position
        if (WorkInstructionMoveKind.DLVR.equals(moveKind)) {
            // Block type 3 at either the planned or the current slot gives the computed truck
            // position. Otherwise the caller's default is used, but the vehicle stays OTR.
            if (blockTypePlanned == 3  || blockTypeCurrent == 3) {
                return new TripleValue<AscVehicleType, String, String> (AscVehicleType.OTR, carrierId, positionOnTruck);
            } else {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("...carrierId is null for %s of move kind %s - non-matching block type %d for position %s",
                            inWorkInstruction.toLogString(),
                            moveKind,
                            blockTypePlanned,
                            plannedPosition));
                }
                return new TripleValue<AscVehicleType, String, String> (AscVehicleType.OTR, carrierId, inDefaultCntrTruckPosition);
            }
            // Handle RECV -- always OTR; truck position only at block type 3, else default position
        } else if (WorkInstructionMoveKind.RECV.equals(moveKind)) {
            if (blockTypePlanned == 3  || blockTypeCurrent == 3) {
                return new TripleValue<AscVehicleType, String, String> (AscVehicleType.OTR, carrierId, positionOnTruck );
            } else {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("...carrierId is null for %s of move kind %s - non-matching block type %d for position %s",
                            inWorkInstruction.toLogString(),
                            moveKind,
                            blockTypeCurrent,
                            currentPosition ));
                }
                return new TripleValue<AscVehicleType, String, String> (AscVehicleType.OTR, carrierId, inDefaultCntrTruckPosition);
            }
            // Handle YARD, RLOD, RDSC -- at block type 3 or with chassis or ITV attached use UTR--else default vehicle type
        } else if (WorkInstructionMoveKind.YARD.equals(moveKind) ||
                WorkInstructionMoveKind.RLOD.equals(moveKind) ||
                WorkInstructionMoveKind.RDSC.equals(moveKind)) {
            // Block type 3 at either end, or an attached ITV or chassis, makes these moves UTR
            // with the computed position.
            if (blockTypePlanned == 3  || blockTypeCurrent == 3) {
                return new TripleValue<AscVehicleType, String, String> (AscVehicleType.UTR, carrierId, positionOnTruck );
            } else {
                if (chassisOrITVAssociated) {
                    return new TripleValue<AscVehicleType, String, String> (AscVehicleType.UTR, carrierId, positionOnTruck );

                }
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("...carrierId is null for %s of move kind %s - non-matching block types %d and %d for positions %s and %s",
                            inWorkInstruction.toLogString(),
                            moveKind,
                            blockTypePlanned,
                            blockTypeCurrent,
                            plannedPosition,
                            currentPosition));
                }
                // Without block type 3 or an attached carrier, both the vehicle type and the
                // position fall back to the caller's defaults; the carrier id is still filled in.
                return new TripleValue<AscVehicleType, String, String> (inDefaultVehicleType, carrierId, inDefaultCntrTruckPosition);
            }
        } else {
            // All other move kinds use the default vehicle type
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("...carrierId is null for %s - non-matching move kind %s",
                        inWorkInstruction.toLogString(), moveKind));
            }
            return new TripleValue<AscVehicleType, String, String> (inDefaultVehicleType, carrierId, inDefaultCntrTruckPosition); // Default for other move kinds
        }
    }

    /**
     * Get the block type for a given position
     * @param inSlot the position slot
     * @param inContext the service contex
     * @return the position type of the slot or 0 if not found
     */
    public static int getBlockType(@Nullable String inSlot, @NotNull IEcn4Context inContext) {
        String binName = StorageIndex.getBinNameForSlot(inSlot);
        IXpsYardBin bin = Ecn4Util.getBin(binName, inContext);
        if (bin == null) {
            LOGGER.error(String.format("Position >%s< is an unknown bin", inSlot));
            return  0;
        } else {
            IXpsYardBlock block = bin.getBlock();
            // Zero means the bin or its block could not be resolved, not a real block type.
            return block == null ? 0 : block.getBlockType();
        }
    }

    /**
     * Convert a stack position to include a tier
     * @param inSlot the slot to convert
     * @param inContext the service context
     * @return the converted slot
     */
    public static String getPositionWithTier(@NotNull  String inSlot, @NotNull IEcn4Context inContext) {
        // Slots that already carry a tier are returned unchanged; otherwise tier 0's converted
        // name is appended, for example "SLOT" becomes "SLOT.<tier0>".
        boolean tierFound = XpsYardModel.hasTier(inSlot);
        if (!tierFound) {
            String binName = StorageIndex.getBinNameForSlot(inSlot);
            IXpsYardBin bin = Ecn4Util.getBin(binName, inContext);
            if (bin == null) {
                LOGGER.error(String.format("Position >%s< is an unknown bin", inSlot));
                // When the bin or block is unknown, the slot comes back without a tier, and only a
                // log entry records it.
                return inSlot;
            } else {
                IXpsYardBlock block = bin.getBlock();
                if (block == null) {
                    LOGGER.error(String.format("Position >%s< has an unknown block", inSlot));
                    return inSlot;
                }
                return String.format("%s.%s", inSlot, block.getConvertedTierName(0));
            }

        }
        return inSlot;
    }

    /**
     * Return the name of the carrier CHE (or ITV) for a workassignment
     * @param inWorkInstruction the workinstruction to determine carrier name
     * @param inContext  the service context
     * @return the che (or ITV) name, the string 'TRUCK' if an ITV carrier doesn't have a che, otherwise an empty string
     */
    @NotNull
    public static String getCheOrITV(@NotNull  WorkInstruction inWorkInstruction, IEcn4Context inContext) {
        DoubleValue<WorkAssignment, CheKind> doubleValue = getCarrierCheWA(inWorkInstruction, inContext);
        if (doubleValue == null) {
            return "";
        }
        WorkAssignment workAssignment = doubleValue.getFirst();
        if (workAssignment == null) {
            return "";
        }
        Che carrierChe = workAssignment.getChe();
        if (carrierChe == null) {
            CheKind carrierCheKind = doubleValue.getSecond();
            // An ITV assignment with no CHE reports TRUCK; a CHE assignment with no CHE reports an
            // empty string.
            return CheKind.TRUCK.equals(carrierCheKind) ? TRUCK : "";
        }
        return carrierChe.getFullName();
    }


    /**
     * Find the carrier Workassignment in the workinstruction or work history
     * @param inWorkInstruction the workinstruction to query
     * @param inContext the service context
     * @return a double value containing the carrier's workassignment and che kind or {@code null} if carrier wa not found
     */
    @Nullable
    public static DoubleValue<WorkAssignment, CheKind> getCarrierCheWA(@NotNull WorkInstruction inWorkInstruction, IEcn4Context inContext) {
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        // The ITV assignment is checked before the CHE assignment, and only the ITV one is tagged
        // as TRUCK.
        WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
        if (itvWorkAssignment != null) {
            return new DoubleValue<WorkAssignment, CheKind> (itvWorkAssignment, CheKind.TRUCK);
        }
        WorkAssignment cheWorkAssignment = workExecution.getCheWorkAssignment();
        if (cheWorkAssignment != null) {
            return new DoubleValue<WorkAssignment, CheKind> (cheWorkAssignment, CheKind.UNKNOWN);
        }
        Container container = inWorkInstruction.getContainer();
        List<WorkInstruction> workInstructions = container.getWorkInstructionsByMoveStageAndMoveNumber(inContext);
        if (!workInstructions.isEmpty()) {
            // Falls back to the first instruction in move-stage and move-number order, using only
            // its CHE assignment; its ITV assignment is not consulted.
            WorkInstruction lastWorkInstruction = workInstructions.get(0);
            if (lastWorkInstruction != null) {
                WorkExecution lastWorkExecution = lastWorkInstruction.getWorkExecution();
                WorkAssignment lastCheWorkAssignment = lastWorkExecution.getCheWorkAssignment();
                if (lastCheWorkAssignment != null) {
                    return  new DoubleValue<WorkAssignment, CheKind> (lastCheWorkAssignment, CheKind.UNKNOWN);
                }
            }
        }
        LOGGER.warn(String.format("Unable to get carrier WA information from move history for %s", inWorkInstruction.toLogString()));
        // Null means no carrier was found; getCheOrITV turns this into an empty string.
        return null;
    }

    /**
     * Determines if either a licensed ITV is attached to the move (workinstruction) or a chassis (unlicensed roll supplied ITV)
     * @param inWorkInstruction the workinstruction to query
     * @param inContext the service context
     * @return {@code true} if an ITV or chassis is available otherwise {@code false}
     */
    public static boolean isChassisOrITVAssociated(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
       WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
        if (itvWorkAssignment != null) {
            Che itv = itvWorkAssignment.getChe();
           // Once an ITV assignment exists, the answer depends only on whether it has a CHE; no
           // chassis lookup is done.
           return itv != null;
        }
        Container chassis = ChassisOperations.getChassisFromCheOrWorkInstruction(inWorkInstruction, null, inContext);
        // A chassis counts only when it is chassis-like.
        return chassis != null && chassis.isChassisLike();
    }
    /**
     * Gets The carrier ID to be used when storing in the Double Cycle Table or DTO. Place with the
     * Truck License First and then get the carrier CHE's name
     * @param inWorkInstruction the workinstruction
     * @param inContext the service context
     * @return the carrier name for both carrier/truck ID in DTO and the value for DOUBLE_WORK_INDIC
     */
    @NotNull
    public static String getCarrierId(@NotNull WorkInstruction inWorkInstruction, IEcn4Context inContext) {
        String truckLicense = inWorkInstruction.getGateTruckLicense();
        // A non-blank gate truck license takes priority over the carrier CHE or ITV name.
        String carrierId = StringUtils.isNotBlank(truckLicense) ? truckLicense : getCheOrITV(inWorkInstruction, inContext);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...carrierId is >%s< for %s", carrierId, inWorkInstruction.toLogString()));
        }
        return carrierId;
    }


    /**
     * Determine ASC equipment length from a container nominal length.
     *
     * @param inNominalLength the container nominal length.
     *
     * @return the internal ASC equipment length.
     */
    public static EquipBasicLengthEnum determineBasicLength(@NotNull NominalLength inNominalLength) {
        if (NominalLength.NOM20.equals(inNominalLength)) {
            return EquipBasicLengthEnum.BASIC20;
        }
        // Every length other than NOM20, including OTHER, maps to BASIC40.
        return EquipBasicLengthEnum.BASIC40;
    }

    /**
     * Determines door direction.
     *
     * @param inContainerPosition   -   The container position object.
     * @param inDefaultDoorDirection the default value to use if can not be determined.
     * @param inContext service context
     * @return the door direction.
     */
    @Nullable
    public static String determineDoorDirection(@NotNull ContainerPosition inContainerPosition,
                                                @Nullable String inDefaultDoorDirection,
                                                @NotNull IEcn4Context inContext) {
        DoorDirectionConverter converter = new DoorDirectionConverter(inContainerPosition, inDefaultDoorDirection, inContext);
        return converter.toDbIntfDoorDir();
    }

    /**
     * Calculates container length in centimetres
     * @param inNominalLength the nominal length
     * @return the length in centimetres
     * @throws Ecn4Exception
     */
    public static int determineAscContainerLength(@NotNull NominalLength inNominalLength) throws Ecn4Exception {
        switch (inNominalLength) {
            case NOM20:
                return 610;
            case NOM40:
                return 1219;
            case NOM45:
                return 1372;
            case OTHER:
                return 1219;
            case NOM24:
                return 732;
            case NOM48:
                return 1464;
            case NOM53:
                return 1616;
            case NOM30:
                return 915;
            default:
                // Lengths not listed throw, so any new NominalLength constant needs a value here.
                throw new Ecn4Exception(String.format("Unsupported container length by DBINTF >%s<", inNominalLength.name()));
        }
    }

    /**
     * Calculates container height in centimetres
     * @param inNominalHeight the nominal height
     * @return the height in centimetres
     * @throws Ecn4Exception
     */
    public static int determineAscContainerHeight(@NotNull NominalHeight inNominalHeight) throws Ecn4Exception {
        switch (inNominalHeight) {
            case NOM80:
                return 244;
            case NOM86:
                return 259;
            case NOM91:
                return 279;
            case NOM96:
                return 290;
            case OTHER:
                return 259;
            case NOM21:
                return 64;
            case NOM40:
                return 122;
            case NOM43:
                return 130;
            case NOM49:
                return 145;
            case NOM76:
                return 229;
            case NOM90:
                return 275;
            case NOM10:
                return 305;
            case NOM102:
                return 301;
            case NOM114:
                return 346;
            case NOM116:
                return 351;
            case NOM130:
                return 397;
            default:
                // Heights not listed throw, so any new NominalHeight constant needs a value here.
                throw new Ecn4Exception(String.format("Unsupported container height by DBINTF >%s<", inNominalHeight.name()));

        }
    }

    /**
     * Computed by determineDirection and used to choose which slot key and status to report.
     */
    public enum TransferPointDirection {
        NON_TRANSFER_POINT_CHANGE,
        INTRA_LANDSIDE_TRANSFER_POINT_CHANGE,
        INTRA_WATERSIDE_TRANSFER_POINT_CHANGE,
        LEAVING_LANDSIDE_TRANSFER_POINT,
        ENTERING_LANDSIDE_TRANSFER_POINT ,
        LEAVING_WATERSIDE_TRANSFER_POINT,
        ENTERING_WATERSIDE_TRANSFER_POINT
    }

    /**
     * Determine a transfer point direction
     *
     * @param inPosition - The container position to use for the direction determination
     * @param inContext - The service context
     * @return The direction determined
     */
    public static TripleNotNullableValue<String, TransferPointDirection, String> determineDirection(@NotNull ContainerPosition inPosition,
                                                                                                    @NotNull IEcn4Context inContext) {
        IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
        // A missing yard model throws instead of returning a default direction.
        if (theYard == null) {
            throw new IllegalStateException("Error retrieving yard model for determining direction.");
        }
        String locSlot = inPosition.getLocSlot();
        String previousLocSlot = inPosition.getPreviousLocSlot();
        // Bay types are found through a 20 ft position. The same length is used for both slots so
        // they are classified alike.
        IAscPosition ascPosition = AscPosition.create(locSlot, EquipBasicLengthEnum.BASIC20, inContext);
        AscBayType ascBayType = AscBayType.fromXmlRdtString(ascPosition.getBayType());

        // With no previous slot, only the current bay type decides the direction. For a
        // non-transfer-point slot the third element repeats the current slot, not an empty string.
        if (previousLocSlot == null) {
            if (AscBayType.LANDSIDE.equals(ascBayType)) {
                return new TripleNotNullableValue<String, TransferPointDirection, String>(locSlot, TransferPointDirection.ENTERING_LANDSIDE_TRANSFER_POINT, "");
            } else {
                if (AscBayType.WATERSIDE.equals(ascBayType)) {
                    return new TripleNotNullableValue<String, TransferPointDirection, String>(locSlot, TransferPointDirection.ENTERING_WATERSIDE_TRANSFER_POINT, "");
                } else {
                    return new TripleNotNullableValue<String, TransferPointDirection, String>(locSlot,TransferPointDirection.NON_TRANSFER_POINT_CHANGE, locSlot);
                }
            }
        } else {
            IAscPosition prevAscPosition = AscPosition.create(previousLocSlot, EquipBasicLengthEnum.BASIC20, inContext);
            AscBayType prevBayType = AscBayType.fromXmlRdtString(prevAscPosition.getBayType());

            IXpsYardBin locSlotBin = theYard.getBinFromSlot(locSlot);
            IXpsYardBin previousLocSlotBin = theYard.getBinFromSlot(previousLocSlot);
            IXpsYardBlock locBlock = locSlotBin != null ? locSlotBin.getBlock() : null;
            IXpsYardBlock prevBlock = previousLocSlotBin != null ? previousLocSlotBin.getBlock() : null;

            // The previous bay type is checked first. Staying in the same transfer-point type
            // counts as an intra change only when both slots resolve to the same block; otherwise
            // it counts as leaving.
            if (AscBayType.LANDSIDE.equals(prevBayType)) {
                if (AscBayType.WATERSIDE.equals(ascBayType)) {
                    // Leaving Landside Transfer Point - Entering Waterside Transfer Point
                    return new TripleNotNullableValue<String, TransferPointDirection, String>(locSlot, TransferPointDirection.ENTERING_WATERSIDE_TRANSFER_POINT, previousLocSlot);
                } else if (AscBayType.LANDSIDE.equals(ascBayType) && locBlock != null && locBlock.equals(prevBlock)) {
                    // Intra-Landside Transfer Point Change
                    return new TripleNotNullableValue<String, TransferPointDirection, String>(locSlot, TransferPointDirection.INTRA_LANDSIDE_TRANSFER_POINT_CHANGE, previousLocSlot);
                } else {
                    // Leaving Landside Transfer Point
                    return new TripleNotNullableValue<String, TransferPointDirection, String>(locSlot, TransferPointDirection.LEAVING_LANDSIDE_TRANSFER_POINT, previousLocSlot);
                }
            } else if (AscBayType.WATERSIDE.equals(prevBayType)) {
                if (AscBayType.LANDSIDE.equals(ascBayType)) {
                    // Leaving Waterside Transfer Point - Entering Landside Transfer Point
                    return new TripleNotNullableValue<String, TransferPointDirection, String>(locSlot, TransferPointDirection.ENTERING_LANDSIDE_TRANSFER_POINT, previousLocSlot);
                } else if (AscBayType.WATERSIDE.equals(ascBayType) && locBlock != null && locBlock.equals(prevBlock)) {
                    // Intra-Waterside Transfer Point Change
                    return new TripleNotNullableValue<String, TransferPointDirection, String>(locSlot, TransferPointDirection.INTRA_WATERSIDE_TRANSFER_POINT_CHANGE, previousLocSlot);
                } else {
                    // Leaving Waterside Transfer Point
                    return new TripleNotNullableValue<String, TransferPointDirection, String>(locSlot, TransferPointDirection.LEAVING_WATERSIDE_TRANSFER_POINT, previousLocSlot);
                }
            } else if (AscBayType.LANDSIDE.equals(ascBayType)) {
                // Entering Landside Transfer Point
                return new TripleNotNullableValue<String, TransferPointDirection, String>(locSlot, TransferPointDirection.ENTERING_LANDSIDE_TRANSFER_POINT, previousLocSlot);
            } else if (AscBayType.WATERSIDE.equals(ascBayType)) {
                // Entering Waterside Transfer Point
                return new TripleNotNullableValue<String, TransferPointDirection, String>(locSlot, TransferPointDirection.ENTERING_WATERSIDE_TRANSFER_POINT, previousLocSlot);
            } else {
                // Non-Transfer Point Change
                return new TripleNotNullableValue<String, TransferPointDirection, String>(locSlot, TransferPointDirection.NON_TRANSFER_POINT_CHANGE, previousLocSlot);
            }
        }
    }
    

    /**
     * Gets the module from where container had to be moved.
     * This method should be used for interim work-instructions on RoadTractor
     * OR
     * This method should be used if current destination is dummy slot
     *
     * @param inWorkInstruction the work instruction
     * @param inContext the database context
     * @return the from-position module name
     */
    @Nullable
    public static String getWorkInstructionFromPositionModule(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        String fromLlocSlot = (inWorkInstruction.getFromLocSlot());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                    "Evaluating Module for From-pos >%s< Gate_seq >%d< : %s",
                    fromLlocSlot == null ? "(unknown From-pos)" : fromLlocSlot,
                    inWorkInstruction.getGateTranSeq(),
                    inWorkInstruction.toLogString()
            ));
        }
        // A null from-slot returns null without a yard lookup.
        if (fromLlocSlot == null) {
            return null;
        }

        return getPositionModule(fromLlocSlot, inContext);
    }

    /**
     * Gets the destination module to where container had to be moved.
     * This method should be used for interim work-instructions.
     *
     * @param inWorkInstruction the work instruction
     * @param inContext the database context
     * @return the destination module name
     */
    @Nullable
    public static String getWorkInstructionToPositionModule(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        String locSlot = (inWorkInstruction.getLocSlot());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                    "Evaluating Module for To-pos >%s< Gate_seq >%d< : %s",
                    locSlot == null ? "(unknown To-pos)" : locSlot,
                    inWorkInstruction.getGateTranSeq(),
                    inWorkInstruction.toLogString()
            ));
       }
        // A null to-slot returns null without a yard lookup.
        if (locSlot == null) {
            return null;
        }
        return getPositionModule(locSlot, inContext);
    }

    @Nullable
    private static String getPositionModule(@NotNull String inLocSlot, @NotNull IEcn4Context inContext) {
        IXpsYardBin locSlotBin = Ecn4Util.getBinFromSlot(inLocSlot, inContext);

        if ( locSlotBin != null) {
            IXpsYardBlock locBlock = locSlotBin.getBlock();
            if ( locBlock != null) {
                IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
                // A missing yard model throws here, even though a missing bin or block just
                // returns null.
                if (theYard == null) {
                    throw new IllegalStateException("Error retrieving yard model for determining to-direction module.");
                }
                IXpsTransferZoneAssociationManager tzAssocManager = theYard.getTZAssociationManager();
                // A protected bin's block reports its own name; any other block maps through the
                // transfer-zone association. Either result is trimmed, and null passes through as
                // null.
                String retVal = locBlock.isProtectedBin() ? locBlock.getBlockName() : tzAssocManager.getAssociatedBlockName(locBlock, theYard);
                return retVal != null ? retVal.trim() : null;
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s has no block", locSlotBin));
                }
            }
        }
        return null;
    }

    /**
     * The ASC mapped module this work instruction is related to. The To-slot is used first, followed
     * by the From-slot if the To-slot has no mapping (e.g. out gate).
     * @param inWorkInstruction the work instruction
     * @param inContext the service context
     * @return the module
     */
    @Nullable
    public static String getWorkInstructionModule(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        String retVal = AscUtil.getWorkInstructionToPositionModule(inWorkInstruction, inContext);
        // The to-slot module is preferred; the from-slot is tried only when the to-slot gives no
        // module.
        if (retVal == null) {
            // Use the from block
            retVal =  AscUtil.getWorkInstructionFromPositionModule(inWorkInstruction, inContext);
        }
        return retVal;
    }

    /**
     * Determine transfer point status
     * @param inVehicleType - vehicle type
     * @param inDirection  - direction
     * @param inIsUnLaden whether this is for an Unladen container.
     * @return {@link TripleNotNullableValue} with key and status
     */
    public static TripleNotNullableValue<String, TransferPointDirection, AscTransferPointStatusEnum> determineTransferPointStatus(
            @Nullable AscVehicleType inVehicleType,
            @NotNull TripleNotNullableValue<String, TransferPointDirection, String> inDirection,
            boolean inIsUnLaden) {
        TripleNotNullableValue<String, TransferPointDirection, AscTransferPointStatusEnum> retValue;
        // Leaving cases report on the previous slot, the third element of the triple; every other
        // case reports on the new slot, the first element.
        switch (inDirection.getSecond()) {
            case ENTERING_LANDSIDE_TRANSFER_POINT:    // New location occupied - previous location unoccupied
                // if empty, 'UnOccupied' else 'OccupiedByRoadTruck', 'OccupiedByContainerOnChassisOrCassette', or 'OccupiedByContainer'
                AscTransferPointStatusEnum status = getTransferPointStatusByVehicleType(inVehicleType, inIsUnLaden);
                retValue = new TripleNotNullableValue<String, TransferPointDirection, AscTransferPointStatusEnum>(inDirection.getFirst(),
                        inDirection.getSecond(),
                        status);
                break;
            case LEAVING_LANDSIDE_TRANSFER_POINT:
                // Old location unoccupied - new location occupied
                status = getTransferPointStatusByVehicleType(inVehicleType, inIsUnLaden);
                retValue = new TripleNotNullableValue<String, TransferPointDirection, AscTransferPointStatusEnum>(inDirection.getThird(),
                        inDirection.getSecond(),
                        status);
                break;
            case ENTERING_WATERSIDE_TRANSFER_POINT:
                // New location occupied - previous location unoccupied
                status = AscTransferPointStatusEnum.OccupiedByContainer;
                retValue = new TripleNotNullableValue<String, TransferPointDirection, AscTransferPointStatusEnum>(inDirection.getFirst(),
                        inDirection.getSecond(),
                        status);
                break;
            case LEAVING_WATERSIDE_TRANSFER_POINT:
                // Old location unoccupied - new location occupied
                status = AscTransferPointStatusEnum.UnOccupied;
                retValue = new TripleNotNullableValue<String, TransferPointDirection, AscTransferPointStatusEnum>(inDirection.getThird(),
                        inDirection.getSecond(),
                        status);
                break;
            case INTRA_LANDSIDE_TRANSFER_POINT_CHANGE:
            case INTRA_WATERSIDE_TRANSFER_POINT_CHANGE:
                // New location occupied - previous location unoccupied
                // if empty, 'UnOccupied' else 'OccupiedByRoadTruck', 'OccupiedByContainerOnChassisOrCassette', or 'OccupiedByContainer'
                status = getTransferPointStatusByVehicleType(inVehicleType, inIsUnLaden);
                retValue = new TripleNotNullableValue<String, TransferPointDirection, AscTransferPointStatusEnum>(inDirection.getFirst(),
                        inDirection.getSecond(),
                        status);
                break;
            default:    // New location occupied - previous location occupied
                // if empty, 'UnOccupied' else 'OccupiedByRoadTruck', 'OccupiedByContainerOnChassisOrCassette', or 'OccupiedByContainer'
                status = getTransferPointStatusByVehicleType(inVehicleType, inIsUnLaden);
                retValue = new TripleNotNullableValue<String, TransferPointDirection, AscTransferPointStatusEnum>(inDirection.getFirst(),
                        inDirection.getSecond(),
                        status);
                break;
        }
        return retValue;
    }

    /**
     * if empty, 'UnOccupied' else 'OccupiedByRoadTruck', 'OccupiedByContainerOnChassisOrCassette', or 'OccupiedByContainer'
     * @param inAscVehicleType - vehicle type
     * @param inIsUnLaden - flag for unladen container
     * @return status
     */
    public static AscTransferPointStatusEnum getTransferPointStatusByVehicleType(
            @Nullable AscVehicleType inAscVehicleType,
            boolean inIsUnLaden) {
        // OTR: an unladen truck counts as unoccupied, a laden one as occupied by a road truck.
        if (AscVehicleType.OTR.equals(inAscVehicleType)) {
            return inIsUnLaden ? AscTransferPointStatusEnum.UnOccupied : AscTransferPointStatusEnum.OccupiedByRoadTruck;
        } else if (AscVehicleType.UTR.equals(inAscVehicleType)) {
            return inIsUnLaden ? AscTransferPointStatusEnum.OccupiedByBareChassisOrCassette :
                    AscTransferPointStatusEnum.OccupiedByContainerOnChassisOrCassette;
        } else {
            // Null or any other vehicle type falls back to unoccupied when unladen and occupied by
            // container when laden.
            return inIsUnLaden ? AscTransferPointStatusEnum.UnOccupied : AscTransferPointStatusEnum.OccupiedByContainer;
        }
    }

    /**
     * Adds TP for update
     *
     * @param inTZSlotPosition - The TZ slot position string.
     * @param inCheId          - The CHE's ID
     * @param inStatus         - TP status
     * @param inBasicLengthEnum - BasicLength enum of the current load/presence.
     * @param inContext        - The service context
     * @throws MuleException
     */
    public static void updateTransferPointStatus(@NotNull String inTZSlotPosition,
                                                 @Nullable String inCheId,
                                                 @NotNull AscTransferPointStatusEnum inStatus,
                                                 @Nullable EquipBasicLengthEnum inBasicLengthEnum,
                                                 @NotNull IEcn4Context inContext) throws MuleException {
        IAscService ascService = inContext.getAscService();

        if (ascService.isTransferPointEnabled()) {
            // Anything other than BASIC40, including null, is sent as BASIC20.
            EquipBasicLengthEnum basicLength = EquipBasicLengthEnum.BASIC40.equals(inBasicLengthEnum) ?
                    EquipBasicLengthEnum.BASIC40 :
                    EquipBasicLengthEnum.BASIC20;
            final IAscPosition ascPosition = AscPosition.create(inTZSlotPosition, basicLength, inContext);
            final AscBayType ascBayType = AscBayType.fromXmlRdtString(ascPosition.getBayType());
            // Only landside and waterside bays are updated; every other bay type, or a disabled
            // transfer point, makes this call a no-op.
            if (AscBayType.LANDSIDE.equals(ascBayType) || AscBayType.WATERSIDE.equals(ascBayType)) {
                // These casts assume the context's service is an AscService whose factory creates
                // AscOperations; anything else throws ClassCastException.
                AscOperations ascOperations =  (AscOperations) ((AscService) ascService).getCheOperationsFactory().create();
                ascOperations.updateTransferPointStatus(new AscTransferPointStatus.Builder().setBlock(ascPosition.getStackBlock())
                        .setBayType(ascPosition.getBayType())
                        .setBay(ascPosition.getRow())
                        .setCell(ascPosition.getCol())
                        .setTier(ascPosition.getTier())
                        .setStatus(inStatus.ordinal())
                        .setCheId(inCheId)
                        .build());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("TransferPoint %s status %s, cheId %s", inTZSlotPosition, inStatus, inCheId));
                }
            }
        }
    }

    /**
     * Updates the transfer point for a given work instruction. A mandatory work instruction and the transfer point slot needs to be provided.
     * @param inWorkInstruction The work instruction for which the transfer point should be updated.
     * @param inContainer the container
     * @param inLocSlot The SLOT that's located inside transfer point zone.
     * @param inStatusEnum The status to which the TP is to be updated to.
     * @param inContext The database context
     * @throws MuleException if the database update fails
     */
    public static void updateTransferPoint(@Nullable WorkInstruction inWorkInstruction,
                                           @Nullable Container inContainer,
                                           @NotNull String inLocSlot,
                                           @NotNull AscTransferPointStatusEnum inStatusEnum,
                                           @NotNull IEcn4Context inContext) throws MuleException {
        IAscService ascService = inContext.getAscService();

        if (ascService.isTransferPointEnabled()) {
            // The length here comes from the slot's bin name rather than from a caller-supplied
            // load length.
            EquipBasicLengthEnum basicLength = determineBasicEquipmentLengthByPosition(inLocSlot, inContext);
            final IAscPosition ascPosition = AscPosition.create(inLocSlot, basicLength, inContext);
            final AscBayType ascBayType = AscBayType.fromXmlRdtString(ascPosition.getBayType());
            // Same gate as the status update: only landside or waterside bays with transfer points
            // enabled are updated.
            if (AscBayType.LANDSIDE.equals(ascBayType) || AscBayType.WATERSIDE.equals(ascBayType)) {
                AscOperations ascOperations =  (AscOperations) ((AscService) ascService).getCheOperationsFactory().create();
                ascOperations.updateTransferPoint(new AscTransferPointStatus.Builder(
                        inWorkInstruction,
                        inContainer,
                        inLocSlot,
                        inStatusEnum,
                        inContext).build());
            }
        }
    }

    /**
     * Adds TP for update
     *
     * @param inTZSlotPosition - The TZ slot position string.
     * @param inStatus         - TP status
     * @param inBasicLengthEnum -  The BasicLength enum of the current load/presence.
     * @param inResults        - DBIntf results map to put payload in
     * @param inContext        - The service context
     */
    public static void updateTransferPointStatus(@NotNull String inTZSlotPosition,
                                                 AscTransferPointStatusEnum inStatus,
                                                 @Nullable EquipBasicLengthEnum inBasicLengthEnum,
                                                 @NotNull Map<String, Object> inResults,
                                                 @NotNull IEcn4Context inContext) {
        IAscService ascService = inContext.getAscService();

        if (ascService.isTransferPointEnabled()) {
            // Null or any non-40 ft length falls back to BASIC20.
            EquipBasicLengthEnum basicLength = EquipBasicLengthEnum.BASIC40.equals(inBasicLengthEnum) ?
                    EquipBasicLengthEnum.BASIC40 :
                    EquipBasicLengthEnum.BASIC20;
            final IAscPosition ascPosition = AscPosition.create(inTZSlotPosition, basicLength, inContext);
            final AscBayType ascBayType = AscBayType.fromXmlRdtString(ascPosition.getBayType());
            // The map is filled only for landside or waterside bays; otherwise the caller's map is
            // left untouched.
            if (AscBayType.LANDSIDE.equals(ascBayType) || AscBayType.WATERSIDE.equals(ascBayType)) {
                inResults.put("BLOCK", ascPosition.getStackBlock());
                inResults.put("BAY_TYPE", ascPosition.getBayType());
                inResults.put("BAY", ascPosition.getRow());
                inResults.put("CELL", ascPosition.getCol());
                inResults.put("TIER", ascPosition.getTier());
                // STATUS is the enum ordinal, as in the CHE-based variant, so enum order is part
                // of the payload.
                inResults.put("STATUS", inStatus.ordinal());
                // cheId is not sent for this update
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("TransferPoint %s status %s", inTZSlotPosition, inStatus));
                }
            }
        }
    }

    /**
     * The length depends only on whether the slot's bin name is the stack's 40 ft name.
     */
    public static EquipBasicLengthEnum determineBasicEquipmentLengthByPosition(@NotNull String inLocSlot,
                                                                               @NotNull IEcn4Context inContext) {
        String binName = StorageIndex.getBinNameForSlot(inLocSlot);
        IXpsYardBin bin = Ecn4Util.getBin(binName, inContext);
        EquipBasicLengthEnum basicLength = EquipBasicLengthEnum.BASIC20;
        // The 40 ft length is chosen only when the slot's bin is a yard stack whose 40 ft bin name
        // equals this bin name; every other case stays 20 ft.
        if ((bin != null) && (bin instanceof XpsYardStack)) {
            XpsYardStack yardStack = (XpsYardStack) bin;
            String binName40 = yardStack.getBinName(EquipBasicLengthEnum.BASIC40);
            // The stack's 40 ft name is the receiver of equals, so it must not be null.
            if (binName40.equals(binName)) {
                basicLength = EquipBasicLengthEnum.BASIC40;
            }
        }
        return basicLength;
    }


    /**
     * Retrieve workinstruction and corresponding container for given a position
     * @param inContainerPosition the ASC position
     * @param inContext the service context
     * @return a doublevalue containing the container in the first location and the workinstruction in the second,
     * or {@code null} if no container is at the position
     */
    @Nullable
    public static DoubleValue<Container,WorkInstruction> resolveWorkInstructionFromPosition(@NotNull ContainerPosition inContainerPosition, @NotNull IEcn4Context inContext) throws Ecn4Exception {
        ContainerByContainerPositionIndexer indexer = (ContainerByContainerPositionIndexer) inContext.getIndexer("ContainerByContainerPosition");
        List<Container> containers = indexer.getDomainObjects(inContainerPosition.getKey());
        // More than one container indexed at the same position is treated as an inventory error
        // and thrown, not resolved.
        if (containers.size() > 1) {
            throw new Ecn4Exception(String.format("Invalid Container inventory at %s", inContainerPosition.getLocSlot()));

        }
        // An empty position returns null, not a pair holding a null container.
        if (containers.isEmpty()) {
            return null;
        }
        Container container = containers.get(0);
        // The second element may be null when the container has no next instruction.
        WorkInstruction nextWorkInstruction = container.getNextWorkInstruction(inContext);
        // A put-complete next instruction is still returned; it is only logged as waiting for XPS
        // completion.
        if (nextWorkInstruction != null && nextWorkInstruction.isPutComplete()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is pending to be completed by XPS", nextWorkInstruction.toLogString()));
            }
        }
        return new DoubleValue<Container, WorkInstruction>(container, nextWorkInstruction);

    }

    /**
     * Gets all the work instructions associated with the work instruction
     *
     * @param inWorkInstruction - The work instruction to get the list of work instructions from.
     * @param inIgnoreMovekind - {@code true} Ignore move kind
     * @param inContext - The service context
     * @return A List of work instructions associated with a truck visit.
     */
    @NotNull
    public static List<WorkInstruction> getWorkInstructions(@Nullable WorkInstruction inWorkInstruction, boolean inIgnoreMovekind, @NotNull IEcn4Context inContext) {
        if (inWorkInstruction == null) {
            // A null instruction gives an immutable empty list, never null.
            return Collections.emptyList();
        }
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
        // The ITV work assignment's list is used only when that assignment actually contains this
        // instruction.
        if (itvWorkAssignment != null && itvWorkAssignment.containsWorkInstruction(inWorkInstruction, inContext)) {
            return itvWorkAssignment.getWorkInstructionsByPutTime(inContext);
        }
        WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();
        // RECV and DLVR use the truck-visit lists. The flag picks the whole visit when true, or
        // only the same truck position when false.
        if (WorkInstructionMoveKind.RECV.equals(moveKindEnum) || WorkInstructionMoveKind.DLVR.equals(moveKindEnum)) {
            WorkInstructionHandler inHandler = new WorkInstructionHandler(inContext);
            return inIgnoreMovekind ?
                    inHandler.getWorkInstructionsInTruckVisit(inWorkInstruction) :
                    inHandler.getWorkInstructionsByTruckPos(inWorkInstruction);
        }
        // Every other move kind returns a single-element immutable list holding just the
        // instruction.
        return ImmutableList.of(inWorkInstruction);
    }

    /**
     * Gets all the work instructions associated to the module of the provided work instruction
     *
     *
     *
     * @param inWorkInstruction the work instruction defining the module from which all the related work instructions should be retrieved
     * @param inContext - service context
     * @return A List of work instructions associated with a truck visit filtered by module
     */
    @NotNull
    public static List<WorkInstruction> getWorkInstructionSetForModule(WorkInstruction inWorkInstruction, IEcn4Context inContext) {
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
        // An ITV work assignment that holds this instruction takes priority; its instructions are
        // ordered by put time and then kept only if they share the module.
        if (itvWorkAssignment != null && itvWorkAssignment.containsWorkInstruction(inWorkInstruction, inContext)) {
            List<WorkInstruction> workInstructions = itvWorkAssignment.getWorkInstructionsByPutTime(inContext);
            final String inWIModule = getWorkInstructionModule(inWorkInstruction, inContext);
            List<WorkInstruction> filteredList = ImmutableList.copyOf(
                    Iterables.filter(workInstructions, new Predicate<WorkInstruction>() {
                        public boolean apply(@NotNull WorkInstruction inCandidate) {
                            String inCandidateWIModule = AscUtil.getWorkInstructionModule(inCandidate, inContext);
                            // A candidate with no module never matches, and neither does anything
                            // when the instruction's own module is null.
                            return inCandidateWIModule != null ? inCandidateWIModule.equals(inWIModule) : false;
                        }

                    }));

            return filteredList;
        }
        WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();
        if (WorkInstructionMoveKind.RECV.equals(moveKindEnum) || WorkInstructionMoveKind.DLVR.equals(moveKindEnum)) {
            WorkInstructionHandler inHandler = new WorkInstructionHandler(inContext);
            List<WorkInstruction> workInstructions = inHandler.getWorkInstructionSetInTruckVisit(inWorkInstruction);
            final String inWIModule = getWorkInstructionModule(inWorkInstruction, inContext);
            List<WorkInstruction> filteredList= ImmutableList.copyOf(
                    Iterables.filter(workInstructions, new Predicate<WorkInstruction>() {
                        public boolean apply(@NotNull WorkInstruction inCandidate) {
                            String inCandidateWIModule = AscUtil.getWorkInstructionModule(inCandidate, inContext);
                            // Same module test as the ITV branch: candidates with a null module
                            // are dropped.
                            return inCandidateWIModule != null ? inCandidateWIModule.equals(inWIModule) : false;
                        }

                    }));

            // indexOf relies on WorkInstruction equality; -1 means the instruction's own module
            // did not match, as can happen when its module is null.
            int inWIIdx = filteredList.indexOf(inWorkInstruction);
            long inWIGateTranSeq = inWorkInstruction.getGateTranSeq();

            // Contiguous-sequence trimming only happens when the instruction survived the module
            // filter and has a positive gate sequence; otherwise the whole filtered list is
            // returned.
            if (inWIIdx >= 0 && inWIGateTranSeq > 0) {
                List<WorkInstruction> returnList = new ArrayList<WorkInstruction>();
                WorkInstruction descendWI;
                WorkInstruction ascendWI;
                // The result starts with the given instruction, then earlier neighbours in
                // descending order, then later ones in ascending order, so it is not in list
                // order.
                returnList.add(inWorkInstruction);
                int descendIndex = inWIIdx;
                long targetGateTranSeq = inWIGateTranSeq;
                // Walks backwards from the given instruction while each earlier entry carries
                // exactly one less gate transaction sequence, stopping at the first gap or once
                // the target sequence would reach zero. Given sequences 3,4,5 and a start of 5, it
                // adds 4 and then 3; a 2 followed by a 4 stops at the 2.
                while (--descendIndex  >= 0 && --targetGateTranSeq >  0) {
                    descendWI = filteredList.get(descendIndex);
                    if (descendWI != null && targetGateTranSeq == descendWI.getGateTranSeq().longValue()) {
                        returnList.add(descendWI);
                    } else {
                        break;
                    }
                }
                int ascendIndex = inWIIdx;
                targetGateTranSeq = inWIGateTranSeq;
                // Walks forwards while each later entry carries exactly one more gate transaction
                // sequence. The gate sequence is taken with longValue(), so a null sequence on a
                // neighbour throws NullPointerException.
                while (++ascendIndex  < filteredList.size()  ) {
                    ascendWI = filteredList.get(ascendIndex);
                    if (ascendWI != null && ++targetGateTranSeq == ascendWI.getGateTranSeq().longValue()) {
                        returnList.add(ascendWI);
                    } else {
                        break;
                    }
                }
                return returnList;
            }

            return filteredList;
        }
        return ImmutableList.of(inWorkInstruction);
    }

    /**
     * Check that none of the containers associated with a list of work instructions have been worked.
     *
     * A DLVR or RECV work instruction counts as unprocessed while it is planned or carry ready.
     *
     * @param inWorkInstructions the work instructions (from the same  truck-pos)
     * @return {code true} if no DLVR/RECV container has been processed, otherwise false
     */
    public static boolean isAllContainersUnProcessed(@NotNull List<WorkInstruction> inWorkInstructions) {
        boolean retVal = true;
        for (WorkInstruction workInstruction:inWorkInstructions) {
            if ((WorkInstructionMoveKind.DLVR.equals(workInstruction.getMoveKindEnum()) ||
                    WorkInstructionMoveKind.RECV.equals(workInstruction.getMoveKindEnum())) &&
                    (!workInstruction.isPlanned() && !workInstruction.isCarryReady())) {
                retVal = false;
                break;
            }
        }
        return retVal;
    }

    /**
     * Get latest unprocessed related work instructions to the one supplied.   That is the
     * latest un-put (or unreceived) work instructions except return any if the one supplied is
     * unreceived.
     * @param inCandidateWI the workin sstruction which is the basis for the submitting the response
     * @param inContext the service context
     * @return the WI or {@code null} if there are no previous un-started WIs
     */
    @Nullable
    public static WorkInstruction getNextActiveMoveForModule(@NotNull WorkInstruction inCandidateWI, @NotNull IEcn4Context inContext) {
        List<WorkInstruction> workInstructions = getWorkInstructionSetForModule(inCandidateWI, inContext);
        List<WorkInstruction> filteredList = ImmutableList.copyOf(Iterables.filter(workInstructions, new Predicate<WorkInstruction>() {
            @Override
            public boolean apply(@NotNull WorkInstruction inCandidate) {
                // Planned and carry-ready instructions both count as unstarted here.
                return inCandidate.isPlanned() || inCandidate.isCarryReady(); // WIs could be carry-ready or planned (put-incomplete) state - in ASC sense both unstarted
            }
        }));
        if (!filteredList.isEmpty()) {
            // Takes the last planned or carry-ready entry in the module set, so the set's order
            // decides which one is picked.
            return filteredList.get(filteredList.size() - 1);
        }
        return null;
    }

    /**
     * Check to see if this is the last container to be processed and complete the truck move.
     * This is done by checking each WI to see if it is processed (complete or put-complete)
     *
     * @param inWorkInstructions a  list of work instructions
     * @return {@code true} if at most one work instruction is not yet complete or put-complete
     */
    public static boolean isLastContainerProcessed(@NotNull List<WorkInstruction> inWorkInstructions) {
        // Counts down from the list size, one for each complete or put-complete instruction,
        // leaving the number still open.
        long processed = inWorkInstructions.size();
        for (WorkInstruction workInstruction:inWorkInstructions) {
            if (workInstruction.isCompleteOrPutComplete()) {
                processed--;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("unprocessed %d/%d", processed, inWorkInstructions.size()));
        }
        // True when zero or one instruction is still not complete or put-complete, so the one
        // being processed now may still be open. An empty list also returns true.
        return processed <= 1;

    }

    /**
     * Check to see if this is the last container  related to the work instruction to be processed
     * This is done by checking each WI to see if it is processed (complete or put-complete)
     *
     * @param inWorkInstruction the work instruction
     * @param inContext the service context
     * @return {@code true} if at most one work instruction of the module is not yet complete or put-complete
     */
    public static boolean isLastContainerProcessedForModule(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        List<WorkInstruction> workInstructions = getWorkInstructionSetForModule(inWorkInstruction, inContext);
        return isLastContainerProcessed(workInstructions);
    }

    /**
     * Check a list of work instructions to determine if their are uncompleted moves.
     * @param inWorkInstructions the work instructions to evaluate
     * @return {code true} if there are any pending (unprocessed) moves in the list
     */
    public static boolean areThereAnyUncompletedMoves(@NotNull List<WorkInstruction> inWorkInstructions) {
        // Counts down from the list size in the same way; whatever remains is the number of open
        // moves.
        long processed = inWorkInstructions.size();
        for (WorkInstruction workInstruction:inWorkInstructions) {
            if (workInstruction.isCompleteOrPutComplete()) {
                processed--;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("uncompleted %d/%d", processed, inWorkInstructions.size()));
        }
        // An empty list yields false, meaning there are no uncompleted moves.
        return processed > 0;
    }

    /**
     * Verifies if the position is a ProtectedBin
     *
     * @param inSlot the possition
     * @param inContext the database context
     * @return boolean
     */
    public static boolean isProtectedPosition(@Nullable final String inSlot, @NotNull final IEcn4Context inContext) {
        // Blank or null slots are never treated as protected, and no yard lookup is made for them.
        if (StringUtils.isBlank(inSlot)) {
            return false;
        }
        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                IXpsYardBin bin = Ecn4Util.getBinFromSlot(inSlot, inContext);
                if (bin != null) {
                    IXpsYardBlock block = bin.getBlock();
                    // A bin with no block counts as not protected.
                    inResult.setResultValue(block != null ? block.isProtectedBin() : false);
                } else {
                    inResult.setResultValue(false);
                }
            }
        };
        ActionResult<Boolean> result = action.execute();
        // Any exception raised inside the read action is rethrown here rather than returning a
        // default value.
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * Determine the index of a work instruction within the truck position. Numbering starts with 1
     * @param inWorkInstruction the work instruction
     * @param inContext the service context
     * @return the numbered index (1 based not 0) default 1 if not found
     */
    public static int getWorkInstructionIndexInTP(@Nullable WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        List<WorkInstruction> workInstructions = getWorkInstructions(inWorkInstruction, false, inContext);
        // The index is boxed; the < comparison unboxes it on every pass.
        Integer index = 0;
        while (index < workInstructions.size()) {
            WorkInstruction workInstruction = workInstructions.get(index);
            if (workInstruction.equalsByKey(inWorkInstruction)) {
                // The result is 1-based, so a match at list index 0 returns 1.
                return index + 1;
            }
            index++;
        }
        // Defaults to 1 when the instruction is null or not in the list. This default cannot be
        // told apart from a match at the first position.
        return 1;
    }

    /**
     * Retrieve a work instruction related to the supplied che and container. IF found then the numbered
     * index (1-based) in the truck position is returned.
     * A container can only exist once in a truck position (and ASC cannot handle it twice) however it
     * it is possible to work them in more than one truck-pos (i.e. small/large mix).
     *
     * The last work instruction completed by the che details with the container is used (starting with the
     * completion data of the last work assignment)
     * @param inChe the che
     * @param inContainer the container
     * @param inContext the service context
     * @return a doublevalue with the work instruction in the first and the index (1-based) in the second.   If 'not found' index is '-1'
     */
    @NotNull
    public static DoubleValue<WorkInstruction, Integer> getWorkInstructionIndexInTP(@NotNull Che inChe,  @NotNull Container inContainer, @NotNull IEcn4Context inContext) {
        WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        List<WorkAssignment> workAssignments = workAssignmentHandler.getRelatedFinalizedWorkAssignmentsForChe(inChe);
        if (!workAssignments.isEmpty()) {
            // Only the first finalized work assignment returned for the CHE is examined. Its
            // completion data is scanned in order and the first entry whose container matches and
            // resolves to a work instruction is used.
            WorkAssignment lastWorkAssignment = workAssignments.get(0);
            if (lastWorkAssignment != null) {
                List<WorkAssignment.CompletionData> completionDataList = lastWorkAssignment.getCompletionData();
                for (WorkAssignment.CompletionData completionData:completionDataList) {
                    if (completionData == null) {
                        continue;
                    }
                    Long wiKey = completionData.getWiKey();
                    // Completion entries with no instruction key, or for a different equipment id,
                    // are skipped.
                    if ( wiKey != null && inContainer.getEquipmentId().equals(completionData.getContainerEQID())){
                        // completionData associated with the container
                        WorkInstructionKeyHolder workInstructionKeyHolder = WorkInstructionKeyHolder.get(wiKey);
                        WorkInstruction lastWorkInstruction = workInstructionHandler.get(workInstructionKeyHolder);
                        if (lastWorkInstruction == null) {
                            // A key that no longer resolves to an instruction is skipped so that
                            // later completion entries can still match.
                            continue;
                        }
                        List<WorkInstruction> workInstructions = getWorkInstructions(lastWorkInstruction, false, inContext);
                        Integer index = 0;
                        while (index < workInstructions.size()) {
                            WorkInstruction workInstruction = workInstructions.get(index);
                            if (workInstruction.equalsByKey(lastWorkInstruction)) {
                                return  new DoubleValue<WorkInstruction, Integer>(lastWorkInstruction, index + 1);
                            }
                            index++;
                        }
                    }
                }
            }
        }
        // When nothing matches, the result holds a null instruction and -1 as the index.
        return  new DoubleValue<WorkInstruction, Integer>(null, -1);
    }



    /**
     * Determine a related itv to this workinstruction.   This is done by looking at other work instructions related
     * to the container in move number order
     * @param inWorkInstruction the work instruction
     * @param inContext the service context
     * @return the itv or null if not found
     */
    @Nullable
    public static Che getRelatedITV(@Nullable WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        if (inWorkInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No workinstruction supplied");
            }
            return null;
        }
        final Container container = inWorkInstruction.getContainer();
        if (container == null) {
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug(String.format("%s does not refer to a container, assuming no related ITV", inWorkInstruction.toLogString()));
            }
            return null;
        }
        // The container's instructions are read inside a read action; the result is taken without
        // checking for a stored exception.
        ActionResult<List<WorkInstruction>> actionResult = new AbstractReadAction<List<WorkInstruction>>(inContext){
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                List<WorkInstruction> workInstructions = container.getWorkInstructionsByMoveNumber(inContext);
                inResult.setResultValue(workInstructions);
            }
        }.execute();
        List<WorkInstruction> workInstructions = actionResult.getResultValue();
        // A null list from the read action is treated as having no related ITV.
        if (workInstructions == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s Has no work instructions by move number assuming no related ITV", inWorkInstruction.toLogString()));
            }
            return null;
        }
        for (WorkInstruction workInstruction:workInstructions) {
            if (workInstruction.equalsByKey(inWorkInstruction)) {
                continue;
            }
            WorkExecution workExecution = workInstruction.getWorkExecution();
            WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
            // Finalized ITV assignments are ignored. The first unfinalized one, in move-number
            // order and skipping the instruction itself, wins.
            if (itvWorkAssignment != null && !itvWorkAssignment.isFinalized()) {
                Che itv = itvWorkAssignment.getChe();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("From %s found related itv %s work ass %s", workInstruction.toLogString(), itv.toLogString(), itvWorkAssignment.toLogString()));
                }
                return itv;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Found no related itv for %s", inWorkInstruction.toLogString()));
        }
        return null;
    }

    /**
     * Determine if workInstruction is an 'intra-ASC-block' move
     * @param inWorkInstruction the workinstruction
     * @param inContext the service context
     * @return {@code true} if both the from and the to position are in protected bins
     */
    public static boolean isIntraAscBlockMove(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        IXpsYardBin fromSlotbin = Ecn4Util.getBinFromSlot(inWorkInstruction.getFromLocSlot(),inContext);
        IXpsYardBin toSlotBin = Ecn4Util.getBinFromSlot(inWorkInstruction.getLocSlot(),inContext);
        // Both ends must resolve to a bin and both bins must be protected; a missing bin at either
        // end gives false.
        return fromSlotbin != null && fromSlotbin.isProtectedBin() && toSlotBin != null && toSlotBin.isProtectedBin();
    }
}
