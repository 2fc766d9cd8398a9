/*
 * Classifies where a unit was dropped compared with its work instruction, and decides from that
 * whether the move stage must be rolled back. Builder collects the unit, the reported position, an
 * optional Cartesian point, the context and optional extras such as the plan, ITV and chassis.
 * build() runs determinePositionType once, stores the result as a SetPositionTypes value, and may
 * rewrite the position for NO_SLOT drops. isMoveStageRollBackRequired then combines that stored
 * type with live yard-model checks, each run inside an AbstractReadAction through the context's
 * storage index manager. Position, ITV validity and the bare-chassis flag can still change after
 * build, but the stored classification does not.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.util.ILogable;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlock;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnitAndPosition implements ILogable {

    /**
     * LOAD and SHOB count as vessel moves. With one of them, a vessel-pattern slot is accepted as
     * the planned position, and an invalid yard slot becomes UNMAPPED_POSITION_NO_INVENTORY_UPDATE
     * instead of UNMAPPED_POSITION.
     */
    private static final Collection<WorkInstructionMoveKind> VESSEL_MOVES = EnumSet.of(WorkInstructionMoveKind.LOAD, WorkInstructionMoveKind.SHOB);
    /**
     * Only LOAD and DLVR plans can turn a NO_SLOT drop into PLANNED_POSITION, through
     * isValidNOSLOTDest.
     */
    private static final Collection<WorkInstructionMoveKind> OUTBOUND_MOVES = EnumSet.of(WorkInstructionMoveKind.LOAD, WorkInstructionMoveKind.DLVR);

    /**
     * The position type determined when the instance was built.
     */
    @Nullable
    private final SetPositionTypes _setPositionData;

    /**
     * The plan for the move. Every method that uses it as a plan casts it to WorkInstruction, so
     * any other IPositionable implementation would fail with ClassCastException there.
     */
    @Nullable
    private final IPositionable _positionable;
    @NotNull
    private final IEcn4Context _context;
    @Nullable
    private final IUnit _unit;
    /**
     * Not final: build() may replace it with the planned slot for a resolved NO_SLOT drop, and
     * setPosition may change it later without recomputing _setPositionData.
     */
    @Nullable
    private String _position;
    @Nullable
    private Point3D _cartesianPosition;
    @Nullable
    private LocOrientation _locOrientation;
    /**
     * Read during classification: a truck-kind ITV turns a NO_SLOT position into TRUCK_POSITION
     * before the plan is consulted.
     */
    @Nullable
    private final Che _itv;
    @Nullable
    private final String _tkps;

    /**
     * Stays null until setItvInValid sets it to false. Nothing in this class sets it to true, so
     * isItvValid returns either null or false.
     */
    @Nullable
    private Boolean _itvValid;
    /**
     * When non-null, it changes the rollback decision for VALID_OTHER_POSITION drops: rollback is
     * required unless the move is a rail discharge dropped on a wheeled block that is not a
     * transfer zone.
     */
    @Nullable
    private final String _chassis;
    /**
     * Null means never set; isBareChassis reports that as false.
     */
    @Nullable
    private Boolean _bareChassis;
    @Nullable
    private final String _positionType;
    @Nullable
    private final String _trkl;

    private static final Logger LOGGER = Logger.getLogger(UnitAndPosition.class);

    /**
     * Optional setters such as itv and positionable must be called before build(), because
     * determinePositionType reads _itv and _positionable at that moment.
     */
    public static class Builder {
        @Nullable
        private final IUnit _unit;
        @Nullable
        private String _position;
        @Nullable
        private Point3D _cartesianPosition;
        @NotNull
        private final IEcn4Context _context;

        /**
         * The position type determined in {@link #build()}.
         */
        @Nullable
        private SetPositionTypes _setPositionData;

        @Nullable
        private IPositionable _positionable;
        @Nullable
        private LocOrientation _doorDirection;
        @Nullable
        private Che _itv;
        @Nullable
        private String _tkps;
        @Nullable
        private String _chassis;
        @Nullable
        private String _positionType;
        @Nullable
        private String _trkl;

        /**
         * Sets the door direction of the container.
         */
        public Builder locOrientation(@Nullable LocOrientation inLocOrientation) {
            _doorDirection = inLocOrientation;
            return this;
        }


        /**
         * Sets the ITV carrying the container, if any.
         */
        public Builder itv(@Nullable Che inItv) {
            _itv = inItv;
            return this;
        }

        public Builder tkps(@Nullable String inTkps) {
            _tkps = inTkps;
            return this;
        }

        public Builder positionType(@Nullable String inPositionType) {
            _positionType = inPositionType;
            return this;
        }

        public Builder trkl(@Nullable String inTrkl) {
            _trkl = inTrkl;
            return this;
        }

        /**
         * If this is never called, the built instance has a null chassis, and the chassis-based
         * rollback branch in isMoveStageRollBackRequired is skipped.
         */
        public Builder chassis(@NotNull String inChassis) {
            _chassis = inChassis;
            return this;
        }

        /**
         * The plan given here decides PLANNED_POSITION and most other classifications; without it,
         * most slots classify as UNMAPPED_POSITION or
         * VALID_OTHER_POSITION_NON_MATCHING_BLOCK_AFFILIATION.
         */
        public Builder positionable(@NotNull IPositionable inIPositionable) {
            _positionable = inIPositionable;
            return this;
        }

        /**
         * @param inPosition The last known position: a yard, truck, vessel or rail position, or the lift
         */
        public Builder(@Nullable IUnit inInUnit, @Nullable String inPosition, @Nullable Point3D inCartesianPosition, @NotNull IEcn4Context inContext) {
            _unit = inInUnit;
            _position = inPosition;
            _cartesianPosition = inCartesianPosition;
            _context = inContext;
        }

        /**
         * Builder that also takes the ITV carrying the unit.
         */
        public Builder(@Nullable IUnit inInUnit, @Nullable String inPosition, @Nullable Point3D inCartesianPosition, @Nullable Che inItv,
					   @NotNull IEcn4Context inContext) {
            _unit = inInUnit;
            _position = inPosition;
            _cartesianPosition = inCartesianPosition;
            _itv = inItv;
            _context = inContext;
        }


        /**
         * Determine the position type: Lift, Planned, Truck, Vessel, Valid Other, or else the default UnMapped Position.
         */
        @Nullable
        private SetPositionTypes determinePositionType(@Nullable IUnit inInUnit, @Nullable String inSlotPosition,
                                                       @Nullable IPositionable inPositionable, @NotNull IEcn4Context inContext) {

            // A non-container unit gets a null type, so every isOnePosition* check on the built
            // instance is false.
            if (inInUnit != null && !(inInUnit.isAContainer())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Invalid Unit{Container} or TdbUnit");
                }
                return null;
            }
            // Casting null succeeds, so a missing unit passes the cast and is rejected by the null
            // check below.
            final Container container = (Container) inInUnit;
            if (container == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Invalid Unit{Container}");
                }
                return null;
            }
            // A null slot also yields a null type, and build() still returns an instance.
            if (inSlotPosition == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("The slot position for the of %s is invalid", inInUnit.getEquipmentId()));
                }
                return null;
            } else if (inSlotPosition.equals(container.getLocSlot())) {
                // The drop slot equals the container's current slot, so it was put back where it
                // was lifted. LIFT_POSITION always forces a rollback.
                return SetPositionTypes.LIFT_POSITION;

            } else if (inPositionable != null && inSlotPosition.equals(((WorkInstruction) inPositionable).getLocSlot())) {
                // The plan's own slot was reached exactly.
                return SetPositionTypes.PLANNED_POSITION;

            } else {
                // For a NO_SLOT drop, a truck-kind ITV wins. Otherwise an outbound plan whose slot
                // is not a valid yard position, or is TIP, takes over as the planned position. Any
                // other case is unmapped.
                final Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(inSlotPosition);
                if (m.matches()) {
                    if (_itv != null && CheKind.isTT(_itv.getCheKind())) {
                        return SetPositionTypes.TRUCK_POSITION;
                    } else {
                        if (inPositionable != null && isValidNOSLOTDest((WorkInstruction) inPositionable)) {
                            // The reported no-slot string is replaced by the plan's slot, so
                            // getPosition afterwards returns the planned location.
                            _position = ((WorkInstruction) inPositionable).getLocSlot();
                            return SetPositionTypes.PLANNED_POSITION;
                        } else {
                            return SetPositionTypes.UNMAPPED_POSITION;
                        }
                    }
                } else if (EcOperations.VESSEL_PATTERN.matcher(inSlotPosition).matches() &&
                        inPositionable != null) {
                    // This branch is only reached with a plan. A vessel-pattern slot without a
                    // plan falls through to the rail car and yard checks below.
                    if (VESSEL_MOVES.contains(((WorkInstruction) inPositionable).getMoveKindEnum())) {
                        // Vessel slot for a vessel move.
                        return SetPositionTypes.PLANNED_POSITION;

                    } else {
                        // Vessel slot although the plan is not a vessel move.
                        return SetPositionTypes.UNMAPPED_POSITION_VESSEL;
                    }
                } else {
                    // Rail car slots are checked before the yard checks, so a rail car position
                    // never reaches the yard validation.
                    boolean validRailCarPath = CarHandler.RAIL_CAR_PATTERN.matcher(inSlotPosition).matches();
                    if (validRailCarPath) {
                        if (inPositionable != null) {
                            WorkInstructionMoveKind moveKind = ((WorkInstruction) inPositionable).getMoveKindEnum();
                            // The move kind can be null, so it is checked before isRailMove. A
                            // rail slot counts as planned only when it equals the plan's slot.
                            if (moveKind != null && moveKind.isRailMove() && inSlotPosition.equals(((WorkInstruction) inPositionable).getLocSlot())) {
                                return SetPositionTypes.PLANNED_POSITION;
                            }
                        }
                        // A rail car slot that is not the planned rail slot is still accepted as a
                        // valid other position.
                        return SetPositionTypes.VALID_OTHER_POSITION;
                    } else {
                        // Validation runs in a read action through isInvalidYardPosition; any
                        // exception from it is rethrown here and aborts build().
                        boolean invalidPosition = isInvalidYardPosition(inSlotPosition, inPositionable, inContext);
                        if (invalidPosition) {
                            if (inPositionable != null) {
                                if (VESSEL_MOVES.contains(((WorkInstruction) inPositionable).getMoveKindEnum())) {
                                    // A vessel move dropped on an invalid yard slot is kept apart
                                    // from plain UNMAPPED_POSITION, which is the only unmapped
                                    // kind that isMoveStageRollBackRequired checks directly.
                                    return SetPositionTypes.UNMAPPED_POSITION_NO_INVENTORY_UPDATE;
                                } else if (WorkInstructionMoveKind.RLOD.equals(((WorkInstruction) inPositionable).getMoveKindEnum())) {
                                    // respect actual location if RLOD
                                    return SetPositionTypes.VALID_OTHER_POSITION;
                                }
                            }
                            // Reached with no plan, or with a plan whose move kind is neither a
                            // vessel move nor RLOD.
                            return SetPositionTypes.UNMAPPED_POSITION;
                        } else {
                            // check block affiliation
                            boolean blockAffiliationCharactersMatch = isBlockAffiliationCharactersEqual(inSlotPosition, (WorkInstruction) inPositionable, inContext);
                            return !blockAffiliationCharactersMatch ? SetPositionTypes.VALID_OTHER_POSITION_NON_MATCHING_BLOCK_AFFILIATION : SetPositionTypes.VALID_OTHER_POSITION;
                        }
                    }
                }
            }
        }

        /**
         * Called only after the container check in determinePositionType, so _unit is non-null
         * when the debug messages use it. Example: a DLVR plan to slot TIP returns true. A LOAD
         * plan to a slot that validates as a yard position returns false.
         */
        private boolean isValidNOSLOTDest(@NotNull WorkInstruction inWorkInstruction) {

            if (!OUTBOUND_MOVES.contains(inWorkInstruction.getMoveKindEnum())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("WorkInstruction movekind is not DLVR or RLOAD, this is not a valid NO_SLOT Drop container %s, WI %s, Loc Slot %s ", _unit.toLogString(), inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot()));
                }
                return false;
            }
            final String locSlot = inWorkInstruction.getLocSlot();
            // locSlot is passed to a parameter marked NotNull, so the plan is expected to carry a
            // slot here. The boxed result is unboxed in the test below.
            Boolean isInvalidPosition = isInvalidYardPosition(locSlot, inWorkInstruction, _context);

            // Either condition is enough. An invalid yard slot or TIP means the plan leaves the
            // yard, so the drop is treated as the planned outbound location.
            if (isInvalidPosition || locSlot.equalsIgnoreCase("TIP")) {
                return true;
            } else {

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Out bound move is planned to a Yard Location , this is not a valid NO_SLOT Drop container %s, WI %s,  Loc Slot %s, isValidPosition %s ", _unit.toLogString(), inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(), !isInvalidPosition));
                }

                return false;
            }

        }

        /**
         * Whether the slot matches the block affiliation characters of the work instruction; false without one.
         */
        private boolean isBlockAffiliationCharactersEqual(@NotNull final String inSlot, @Nullable final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) {

            // The comparison runs inside a read action. throwExceptionIfExists rethrows any
            // failure, and the Boolean result is unboxed on return.
            final EcOperations ecOperations = new EcOperations(inContext);

            AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
                @Override
                protected void run(ActionResult<Boolean> inResult) {
                    boolean blockAffiliationCharactersEqual = inWorkInstruction != null
                            && ecOperations.compareBlockAffiliationCharacters(inSlot, inWorkInstruction);
                    inResult.setResultValue(blockAffiliationCharactersEqual);
                }
            };
            ActionResult<Boolean> result = action.execute();
            result.throwExceptionIfExists();
            return result.getResultValue();
        }

        /**
         * The classification is computed only here. Later calls to setPosition keep the type
         * computed for the original position.
         */
        public UnitAndPosition build() {
            _setPositionData = determinePositionType(_unit, _position, _positionable, _context);
            return new UnitAndPosition(this);
        }
    }

    /**
     * Runs EcOperations.validateYardPosition in a read action and negates the result, so true
     * means not a valid yard position. A null positionable passes through the cast as null.
     */
    private static boolean isInvalidYardPosition(@NotNull final String inSlot, @Nullable final IPositionable inPositionable, @NotNull final IEcn4Context inContext) {

        final EcOperations ecOperations = new EcOperations(inContext);

        final WorkInstruction workInstruction = (WorkInstruction) inPositionable;

        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                boolean invalidYardPosition = !(ecOperations.validateYardPosition(inSlot, workInstruction));
                inResult.setResultValue(invalidYardPosition);
            }
        };
        ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * The builder's _doorDirection becomes _locOrientation. All other fields are copied under
     * their own names.
     */
    private UnitAndPosition(@NotNull Builder inUnitAndPositionBuilder) {
        _unit = inUnitAndPositionBuilder._unit;
        _position = inUnitAndPositionBuilder._position;
        _cartesianPosition = inUnitAndPositionBuilder._cartesianPosition;
        _context = inUnitAndPositionBuilder._context;
        _setPositionData = inUnitAndPositionBuilder._setPositionData;
        _positionable = inUnitAndPositionBuilder._positionable;
        _itv = inUnitAndPositionBuilder._itv;
        _tkps = inUnitAndPositionBuilder._tkps;
        _chassis = inUnitAndPositionBuilder._chassis;
        _trkl = inUnitAndPositionBuilder._trkl;
        _positionType = inUnitAndPositionBuilder._positionType;
        _locOrientation = inUnitAndPositionBuilder._doorDirection;
    }

    @Override
    @NotNull
    public String toLogString() {
        // Log output is identical to toString.
        return toString();
    }

    /**
     * All entries are searched for a key match before falling back. For example, with entries
     * [unit A, no unit, unit B], a search for B returns the third entry, not the unitless second
     * one. The result is null only when nothing matches and every entry has a unit.
     */
    @Nullable
    public static UnitAndPosition findForUnit(@NotNull final IUnit inUnit, @NotNull final List<UnitAndPosition> inUnitAndPositions) {

        // try to find a match first; but if no match then use the UAP without a unit
        for (UnitAndPosition unitAndPosition : inUnitAndPositions) {
            if (inUnit.equalsByKeyUnit(unitAndPosition.getUnit())) {
                return unitAndPosition;
            }
        }

        for (UnitAndPosition unitAndPosition : inUnitAndPositions) {
            if (unitAndPosition.getUnit() == null) {
                return unitAndPosition;
            }
        }

        return null;
    }

    /**
     * These checks only compare the type stored at build time. Each one is false when
     * classification returned null.
     */
    boolean isOnePositionLift() {
        return isPositionType(SetPositionTypes.LIFT_POSITION);
    }

    public boolean isOnePositionUnmapped() {
        return isPositionType(SetPositionTypes.UNMAPPED_POSITION);
    }

    public boolean isOnePositionUnmappedVessel() {
        return isPositionType(SetPositionTypes.UNMAPPED_POSITION_VESSEL);
    }

    boolean isOnePositionValidOtherPosition() {
        return isPositionType(SetPositionTypes.VALID_OTHER_POSITION);
    }

    boolean isOnePositionValidOtherNonBlockAffiliation() {
        return isPositionType(SetPositionTypes.VALID_OTHER_POSITION_NON_MATCHING_BLOCK_AFFILIATION);
    }

    boolean isOnePositionTruck() {
        return isPositionType(SetPositionTypes.TRUCK_POSITION);
    }

    /**
     * True when the plan is not to a yard location (for example NO_SLOT, TIP, FLIP, etc.) but the
     * container has been dropped to a valid yard position.
     *
     * @see #isInQCTransferZone
     */
    public boolean isPlanNotInYardButDropInYard() {
        // Needs both a unit and a plan. It is true only when the plan's loc type is not yard and
        // the current position validates as a yard position. Each call runs a new read action.
        IUnit unit = getUnit();
        if (unit == null) {
            return false;
        }
        final IPositionable workInstruction = getPositionable();
        if (workInstruction == null) {
            return false;
        }
        if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(workInstruction.getLocType())) {
            String position = getPosition();
            if (position != null) {
                if (!(isInvalidYardPosition(position, workInstruction, _context))) {
                    LOGGER.warn(String.format("For %s, position >%s< is a valid yard position yet the loc type is %c - reset move stage",
                            workInstruction.toLogString(), position, workInstruction.getLocType()));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks whether a rail discharge was dropped to a ground position, i.e. not on a chassis,
     * a rail car slot or a vessel slot.
     */
    public boolean isRailDischargeDropPositionToTheGround() {
        // Checks run in order: unit, yard model, RDSC plan, non-null position, a bin for the
        // position, and a block for that bin; any failure returns false. Only then is the drop
        // called ground, meaning no chassis at the position, not a valid rail car slot, and not a
        // vessel slot.
        final IUnit unit = getUnit();
        if (unit == null) {
            LOGGER.error("There is no unit to be discharged");
            return false;
        }

        IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
        if (theYard == null) {
            LOGGER.error("There is no yard model in the context");
            return false;
        }
        PositionableHandler positionableHandler = new PositionableHandler(_context);

        final WorkInstruction workInstruction = (WorkInstruction) getPositionable();

        if (workInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("There is no valid plan");
            }
            return false;
        }

        if (!WorkInstructionMoveKind.RDSC.equals(workInstruction.getMoveKindEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Plan >%s< is not Rail discharge", workInstruction.toLogString()));
            }
            return false;
        }

        final String position = getPosition();
        if (position == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Invalid loc slot: loc slot is null");
            }
            return false;
        }

        final IXpsYardBin bin = theYard.getBinFromSlot(position);

        if (bin == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Invalid loc slot: >%s<  : bin is null", position));
            }
            return false;
        }

        final IXpsYardBlock block = bin.getBlock();
        if (block == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Invalid loc slot: >%s< block is null", position));
            }
            return false;
        }

        // A position that matches the vessel pattern, or equals VESSEL??? ignoring case, counts as
        // a vessel slot.
        boolean validVesselSlot = EcOperations.VESSEL_PATTERN.matcher(position).matches()
                || "VESSEL???".equalsIgnoreCase(position);

        // A chassis found at the drop position means the container went onto wheels, not onto the
        // ground.
        Container chassisFromPosition = ChassisOperations.getFirstChassisFromPosition(position, _context);
        if (chassisFromPosition == null && !(positionableHandler.isValidRailCarSlot(position)) && !validVesselSlot) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Dropping into the ground position: There is no chassis in the position, position isn't valid Rail car slot and nor is a vessel slot");
            }
            return true;
        }
        return false;
    }

    /**
     * True for a delivery whose drop position is a logical block with TIP or FLIP purpose.
     */
    private boolean isDeliveryPlannedToTipOrFlip() {
        // Only DLVR plans qualify. The drop position's bin must be an XpsLogicalBlock whose
        // purpose name equals TIP or FLIP.
        final WorkInstruction workInstruction = (WorkInstruction) getPositionable();
        if (workInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("There is no valid plan - not a delivery flip");
            }
            return false;
        }
        if (!WorkInstructionMoveKind.DLVR.equals(workInstruction.getMoveKindEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Plan >%s< is not delivery discharge", workInstruction.toLogString()));
            }
            return false;
        }

        final String position = getPosition();
        if (position == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Invalid loc slot: loc slot is null");
            }
            return false;
        }
        final IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
        if (theYard == null) {
            LOGGER.error("There is no yard model in the context");
            return false;
        }

        final IXpsYardBin bin = theYard.getBinFromSlot(position);
        // instanceof is also false for a null bin, so an unknown slot returns false here without a
        // separate null check.
        if (!(bin instanceof XpsLogicalBlock)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Bin for %s is not a logical block - assume not a flip", position));
            }
            return false;
        }
        final String logiclBlockPurpose = ((XpsLogicalBlock) bin).getLogicalBlockPurpose();
        if (XpsLogicalBlockPurpose.TIP.getName().equals(logiclBlockPurpose)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Assume place on Road truck for TIP logical block");
            }
            return true;
        }
        if (XpsLogicalBlockPurpose.FLIP.getName().equals(logiclBlockPurpose)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Assume place on Road truck for FLIP logical block");
            }
            return true;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Logical bloc purpose %s not used for FLIP", logiclBlockPurpose));
        }
        return false;
    }

    /**
     * True only for an RDSC plan whose current position CarHandler accepts as a valid rail car
     * slot. The lookup runs inside a read action, and any exception from it is rethrown.
     */
    public boolean isRailDischargeAndDropPositionOnRailCar() {
        final IUnit unit = getUnit();
        if (unit == null) {
            return false;
        }
        final WorkInstruction workInstruction = (WorkInstruction) getPositionable();

        if (workInstruction == null) {
            return false;
        }

        if (WorkInstructionMoveKind.RDSC.equals(workInstruction.getMoveKindEnum())) {

            final String position = getPosition();
            if (position != null) {

                AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(_context) {
                    @Override
                    protected void run(ActionResult<Boolean> inResult) {

                        CarHandler carHandler = new CarHandler(_context);
                        inResult.setResultValue(carHandler.isValidRailCarSlot(position));
                    }
                };
                ActionResult<Boolean> result = action.execute();
                result.throwExceptionIfExists();
                return result.getResultValue();
            }
        }

        return false;
    }

    //
    // Check if the unit was inventoried in its from block while planned to another block, or in its
    // from row while planned to another row of the same block
    //
    public boolean isLocationMatched() {
        // Needs both a unit and a plan. The read action compares the block and row the unit was
        // inventoried in with those of its active move. Any missing yard model or bin gives false.
        final IUnit unit = getUnit();
        if (unit == null) {
            return false;
        }
        final IPositionable positionable = getPositionable();
        if (positionable == null) {
            return false;
        }
        AbstractAction<Boolean> blockAction = new AbstractReadAction<Boolean>(_context) {
            @Override
            protected void run(@NotNull ActionResult<Boolean> inResult) {
                final IXpsYardModel yardModel = _context.getStorageIndexManager().getYardModel();
                if (yardModel == null) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Job Accept action with no yard model");
                    }
                    inResult.setResultValue(false);
                    return;
                }

                // From and to slots come from the unit's active work instruction fetched through
                // the context, not from _positionable. _positionable supplies only the loc type
                // checked below.
                WorkInstruction activeWorkInstruction = unit.getActiveWorkInstruction(_context);
                // A null active work instruction leaves fromBin null, which ends the check with
                // false.
                IXpsYardBin fromBin = activeWorkInstruction != null ?
                        yardModel.getBinFromSlot(activeWorkInstruction.getFromLocSlot()) : null;
                if (fromBin == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Job Accept action with no yard bin");
                    }
                    inResult.setResultValue(false);
                    return;
                }

                // activeWorkInstruction cannot be null here, because a non-null fromBin was only
                // possible with it.
                IXpsYardBin toBin = yardModel.getBinFromSlot(activeWorkInstruction.getLocSlot());
                if (toBin == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Job Accept action with no yard bin");
                    }
                    inResult.setResultValue(false);
                    return;
                }

                // The inventoried bin is the bin of this instance's current position.
                IXpsYardBin inventoriedBin = yardModel.getBinFromSlot(getPosition());
                if (inventoriedBin == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Job Accept action with no yard bin");
                    }
                    inResult.setResultValue(false);
                    return;
                }
                boolean isInventoried = isInventoriedWithinBlockOrRow(fromBin, toBin, inventoriedBin);
                inResult.setResultValue(isInventoried);
            }

            private boolean isInventoriedWithinBlockOrRow(@NotNull final IXpsYardBin inFromBin
                    , @NotNull final IXpsYardBin inToBin
                    , @NotNull final IXpsYardBin inInventoriedBin) {
                // Only plans whose loc type is yard are compared; every other plan returns false.
                if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(positionable.getLocType())) {
                    String fromBlockName =
                            inFromBin.getBlock() != null ? inFromBin.getBlock().getBlockName() : null;
                    String toBlockName =
                            inToBin.getBlock() != null ? inToBin.getBlock().getBlockName() : null;
                    String inventoriedBlockName =
                            inInventoriedBin.getBlock() != null ? inInventoriedBin.getBlock().getBlockName() : null;

                    // Cross-block plan: from block A, to block B. An inventory in A returns true;
                    // an inventory in C, or with no block name, returns false.
                    if (fromBlockName != null && !(fromBlockName.equals(toBlockName))) {
                        if (inventoriedBlockName != null && inventoriedBlockName.equals(fromBlockName)) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Unit inventoried to same block" + fromBlockName +
                                        ", but plan in different block" + toBlockName);
                            }
                            return true;
                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Unit inventoried to different block" + inventoriedBlockName);
                            }
                            return false;
                        }
                    } else {
                        // Same block, or no from block name: rows are compared through stack
                        // sections. Only XpsYardStack bins have a section, so any other bin leaves
                        // its row null.
                        XpsYardStack fromStack = inFromBin instanceof XpsYardStack ? (XpsYardStack) inFromBin : null;
                        XpsYardStack toStack = inToBin instanceof XpsYardStack ? (XpsYardStack) inToBin : null;
                        XpsYardStack inventoriedStack = inInventoriedBin instanceof XpsYardStack ? (XpsYardStack) inInventoriedBin : null;

                        IXpsYardSection fromRow = fromStack != null ? fromStack.getSection() : null;
                        IXpsYardSection toRow = toStack != null ? toStack.getSection() : null;
                        IXpsYardSection inventoriedRow = inventoriedStack != null ? inventoriedStack.getSection() : null;

                        // Example: the unit moves from row 3 to row 5 of one block and is
                        // inventoried in row 3, which returns true. A plan within the same row
                        // always returns false.
                        if (fromRow != null && !(fromRow.equals(toRow))) {
                            if (fromRow.equals(inventoriedRow)) {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Unit inventoried to same row" + inventoriedStack.getSection().toString() + ",as from row" + fromRow.toString());
                                }
                                return true;
                            } else {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug("Unit inventoried to different row as compared to from row");
                                }
                                return false;
                            }
                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Unit inventoried to same row within same block");
                            }
                            return false;
                        }
                    }
                }
                return false;
            }
        };
        ActionResult<Boolean> actionResult = blockAction.execute();
        actionResult.throwExceptionIfExists();
        // A null result value is reported as false.
        return actionResult.getResultValue() != null ? actionResult.getResultValue() : false;
    }

    /**
     * Determine if a move stage rollback is required; this is the case if one of the positions of this unit and positionable
     * require a rollback.
     */
    public boolean isMoveStageRollBackRequired() {

        // Rules are checked in a fixed order and the first match decides. A lift position forces a
        // rollback even when there is no plan.
        if (isOnePositionLift()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Move Stage rollback (required): One position is the lift position, reset move stage");
            }
            return true;
        }

        // Without a plan, no rule other than the lift check applies.
        final IPositionable workInstruction = getPositionable();
        if (workInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Move Stage rollback (not required): no target work instruction");
            }
            return false;
        }

        // Plan outside the yard but dropped in a yard position: roll back unless dropped in a QC
        // transfer zone or a delivery to a TIP or FLIP block.
        if (isPlanNotInYardButDropInYard()) {
            // Only dropped-in-yard cases for plans outside the yard reach this point. A QC
            // transfer zone drop or a TIP/FLIP delivery is exempt; every other case rolls back.
            if (isInQCTransferZone()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Move Stage rollback (not required): container dropped in gridded QCL");
                }
                return false;
            } else if (isDeliveryPlannedToTipOrFlip()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Move Stage rollback (not required): FLIP delivery");
                }
                return false;
            }
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Move Stage rollback (required): Position is in yard for plan outside of yard");
            }
            return true;
        }

        // For valid other positions, a rail discharge dropped on the ground rolls back. If a
        // chassis was reported, the move rolls back unless it was a rail discharge onto a wheeled
        // block outside a transfer zone. Without a chassis, the checks continue below.
        if (isOnePositionValidOtherPosition()) {
            if (isRailDischargeDropPositionToTheGround()) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Move Stage rollback (required): as it is rail discharge move but dropped on ground position");
                }
                return true;
            }

            if (_chassis != null) {
                if (isRailDischargeDropOnWheeledNotTransferZone()) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Move Stage rollback (not required): Move %s Planned to %s and dropped on Not_a_TransferZone Wheeled block %s",
                                getPositionable() == null ? "null" : getPositionable().toLogString(), getPositionable() == null ? "null" : getPositionable().getLocSlot(), getPosition()));
                    }
                    return false;
                } else {
                    // rollback the move-stage when the container was dropped onto a chassis
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("Move Stage rollback (required): container drop to chassis, reset move stage for %s", getPositionable() == null ? "null" : getPositionable().toLogString()));
                    }
                    return true;
                }
            }
        }

        // Reached by a valid yard drop whose block affiliation does not match, including any valid
        // yard drop classified without a plan.
        if (isOnePositionValidOtherNonBlockAffiliation()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Move Stage rollback (required): One of the positions fails to match in block affiliation");
            }
            return true;
        }

        // Only plain UNMAPPED_POSITION is matched. UNMAPPED_POSITION_VESSEL,
        // UNMAPPED_POSITION_NO_INVENTORY_UPDATE, PLANNED_POSITION and TRUCK_POSITION can only lead
        // to a rollback through the live checks that follow.
        if (isOnePositionUnmapped()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Move Stage rollback (required): One position is the Unmapped position");
            }
            return true;
        }

        // This check does not depend on the stored type: it looks up the rail car slot again from
        // the current position.
        if (isRailDischargeAndDropPositionOnRailCar()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Move Stage rollback (required): as it is rail discharge move but dropped on rail car");
            }
            return true;
        }

        // The last rule is the block or row comparison against the unit's active work instruction.
        if (isLocationMatched()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Inventoried position is either in a same block or in a different row within the same block, reset move stage");
            }
            return true;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Move Stage rollback (not required)");
        }
        return false;
    }

    /**
     * Compares the enum value to give position, if enum match the position type is found to be true else false.
     */
    private Boolean isPositionType(@NotNull SetPositionTypes inPositionType) {

        // Calling equals on the non-null argument makes a null stored type compare as false
        // instead of throwing.
        return inPositionType.equals(_setPositionData);

    }

    /**
     * Is the current position in a vessel (QC) transfer zone.
     *
     * @see #isPlanNotInYardButDropInYard()
     */
    public Boolean isInQCTransferZone() {
        // With no yard model, the action never sets a value, so the result stays null and the
        // method returns false. Only a VESSEL transfer zone kind returns true.
        AbstractAction<TransferZoneKind> action = new AbstractReadAction<TransferZoneKind>(_context) {
            @Override
            protected void run(ActionResult<TransferZoneKind> inResult) {
                IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
                if (theYard != null) {
                    TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(getPosition());
                    inResult.setResultValue(transferZoneKind);
                }
            }
        };
        TransferZoneKind transferZoneKind = action.execute().getResultValue();
        return transferZoneKind != null && transferZoneKind.equals(TransferZoneKind.VESSEL);
    }

    /**
     * We have a rail discharge move and the drop position is on a wheeled block that is NOT a transfer zone.
     */
    private boolean isRailDischargeDropOnWheeledNotTransferZone() {

        // Returns false, logging the reason, for a missing plan, a non-RDSC plan or a null
        // position. Otherwise WorkInstructionHandler decides the wheeled-block test from the
        // position.
        WorkInstruction workInstruction = (WorkInstruction) getPositionable();
        if (workInstruction == null) {
            LOGGER.error("no target workinstruction found");
            return false;
        }
        if (!workInstruction.isOfMoveKind(WorkInstructionMoveKind.RDSC)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Plan >%s< is >%s<, not a Rail discharge ",
                        workInstruction.toLogString(), workInstruction.getMoveKindEnum()));
            }
            return false;
        }
        if (getPosition() == null) {
            LOGGER.error("no position found");
            return false;
        }

        return WorkInstructionHandler.isDroppedOnWheeledButNotATransferZone(getPosition(), _context);
    }

    @Nullable
    public IUnit getUnit() {
        return _unit;
    }

    /**
     * Returns the unit as a Container, or null
     */
    @Nullable
    public Container getContainer() {
        // instanceof is false for a null unit, so null is returned for a missing unit as well as
        // for a non-container one.
        if (_unit instanceof Container) {
            return (Container) _unit;
        }
        return null;
    }

    /**
     * Only the position changes; the position type stored at build time is left as it was.
     */
    public void setPosition(@Nullable String inPosition) {
        _position = inPosition;
    }

    @Nullable
    public String getPosition() {
        return _position;
    }

    @Nullable
    public Point3D getCartesianPosition() {
        return _cartesianPosition;
    }

    @Nullable
    public LocOrientation getLocOrientation() {
        return _locOrientation;
    }

    @Nullable
    public Che getItv() {
        return _itv;
    }

    @Nullable
    public String getChassis() {
        return _chassis;
    }

    @Nullable
    public String getTkps() {
        return _tkps;
    }

    @Nullable
    public String getTrkl() {
        return _trkl;
    }

    @Nullable
    public String getPositionType() {
        return _positionType;
    }

    @Nullable
    public IPositionable getPositionable() {
        return _positionable;
    }

    @Nullable
    public Boolean isItvValid() {
        return _itvValid;
    }

    /**
     * Once set, the flag cannot be returned to null or true by this class.
     */
    public void setItvInValid() {
        _itvValid = false;
    }

    public void setBareChassis() {
        _bareChassis = true;
    }


    /**
     * A flag that was never set reads as false, so callers never receive null.
     */
    public Boolean isBareChassis() {
        if (_bareChassis == null) {
            return false;
        }
        return _bareChassis;
    }

    @Override
    public String toString() {
        // A missing unit prints an empty key. A null position or tkps is printed as the text null
        // by string concatenation.
        return "UnitAndPosition{" +
                "_containerKey=" + (_unit != null ? _unit.getNaturalKey() : "") +
                ", _position='" + _position +
                ", _tkps='" + _tkps +
                '}';
    }

    /**
     * Position type for various MOVE operation performed.
     */
    private enum SetPositionTypes {

        /**
         * Set for a NO_SLOT position when the carrying ITV is of a truck kind.
         */
        TRUCK_POSITION,
        /**
         * Set for an exact plan slot, a vessel slot under LOAD or SHOB, a rail car slot equal to a
         * rail plan's slot, or a NO_SLOT drop resolved to an outbound plan's slot.
         */
        PLANNED_POSITION,

        // The position is the container's current (lift) slot.
        LIFT_POSITION,

        // The position cannot be resolved to any known type.
        UNMAPPED_POSITION,

        // The position is a vessel slot although the plan is not a vessel move.
        UNMAPPED_POSITION_VESSEL,

        // The position is not a valid yard position and the plan is a vessel move;
        // the inventory is not updated.
        UNMAPPED_POSITION_NO_INVENTORY_UPDATE,
        /**
         * Set for a valid yard slot that matches the block affiliation, any rail car slot not
         * matching a rail plan, or an invalid yard slot under an RLOD plan.
         */
        VALID_OTHER_POSITION,

        // valid position that fails to match the block affiliation of the plan
        VALID_OTHER_POSITION_NON_MATCHING_BLOCK_AFFILIATION
    }
}
