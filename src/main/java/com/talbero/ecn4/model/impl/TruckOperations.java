/*
 * Answers questions that need both a truck (a TT-kind CHE) and the yard model: whether a truck's
 * current or planned position is a protected bin or a transfer zone, whether a park position suits
 * its work instructions, which truck slot a dropped unit takes, and when fetch or put readiness is
 * stamped. Most public methods wrap their lookups in an anonymous AbstractReadAction, fill the
 * ActionResult inside run, then call execute, throwExceptionIfExists and getResultValue in that
 * order. Truck context usually comes from a CheNaturalKey, the CHE's current WorkAssignment and
 * that assignment's earliest WorkInstruction. Yard facts come from the IXpsYardModel held by the
 * context's storage index manager. getUnitPositionableYardAndChe packs unit, position, yard and
 * CHE into a QuadrupleValue that the two-argument isProtectedBin consumes. All members are static,
 * and the class keeps no mutable state of its own.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p/>
 * This class is basically for re-usable methods that involve interaction between truck and yard.
 * <p/>
 * One of the re-usable method identified here is
 * <pre>
 * {@link #isProtectedBin} 
 * </pre>
 * This method does check protected nature of bin based on inCheckPosition parameter
 * 
 * # Always use TruckOperations methods when we need information from both truck and infrastructure side, Basically this class has all the
 * interaction between Truck and yard
 * 
 * @see XmlRdtPositionFormatType
 * 
 */
public class TruckOperations {

    /**
     * Name of the settings component under which the equipment-level switch for landside transfer
     * zone move kind checks is looked up.
     */
    private static final String COM_NAVIS_ECN4_EQUIPMENT = "com.talbero.ecn4.equipment";
    /**
     * Key of the boolean setting that
     * shouldValidateMoveKindAllowedForTruckParkToLandsideTransferZone reads from that component.
     * When it reads false, parks in end or side loading zones other than CARMG skip the move kind
     * check.
     */
    private static final String VALIDATE_MOVE_KIND_ON_LSTP_UTR_PARK = "VALIDATE_MOVE_KIND_ON_LSTP_UTR_PARK";

    //Private constructor so that no one creates instance of this class because all methods are static
    private TruckOperations() {

    }
    
    /**
     * This method does check protected nature of bin based on inCheckPosition parameter. If inCheckPosition
     * is of type {@link com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType#FROM_POSITION }
     * then checking the protected nature is applied on current position (from position) of the container associated with workInstruction
     * if not based on planned position (To Position).
     * 
     * @param inCheckPosition
     * @param inMessageWrapper
     * @param inContext
     * @return
     */
    public static boolean isProtectedBin(@NotNull final XmlRdtPositionFormatType inCheckPosition, @NotNull final XmlRdtMessageWrapper inMessageWrapper,
            final IEcn4Context inContext) {
        // The CHE key is read from the message before any action is opened, so a message without a
        // CHE fails at once with IllegalArgumentException and no read action runs.
        final CheNaturalKey cheName = inMessageWrapper.getCheName();

        if (cheName == null) {
            throw new IllegalArgumentException("Message does not have a valid Che element");
        }
        // The handler is built outside the action and captured by the anonymous class, which uses
        // it only inside run.
        final CheHandler cheHandler = new CheHandler(inContext);
        final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            protected void run(final ActionResult<Boolean> inResult) {

                final Che che = cheHandler.getCheByNaturalKey(cheName);

                if (che == null) {
                    throw new IllegalArgumentException(String.format("Che %s is invalid", cheName));
                }
                // A CHE that is not a truck kind yields false rather than an error, so callers
                // need not filter CHE kinds first.
                if (CheKind.isTT(che.getCheKind()) == false) {
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }

                // For a truck, a missing current assignment or instruction is treated as an error
                // and thrown from inside run, unlike the quiet false given for non-trucks.
                final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);

                if (workAssignment == null) {
                    throw new IllegalArgumentException(String.format("Che %s has no workassignment", cheName));
                }
                // Only the earliest instruction of the assignment is examined; later instructions
                // in the same assignment never affect the answer.
                final WorkInstruction workInstruction = workAssignment.getEarliestWorkInstruction(inContext);

                if (workInstruction == null) {
                    throw new IllegalArgumentException(String.format("WorkAssignment %s has no workinstructions", workAssignment.toLogString()));
                }
                //Check to see if it is a TBD field containers

                final TbdUnit tbdUnit = workInstruction.getTbd();
                // The TBD branch applies only when the current (FROM) position is asked for. For
                // any other format, a TBD instruction falls through to the instruction's own
                // planned slot.
                if (tbdUnit != null && XmlRdtPositionFormatType.FROM_POSITION.equals(inCheckPosition)) {
                    final String slot = tbdUnit.getLocSlot(inContext);
                    // A blank slot, a non-yard location type or a slot that does not resolve to a
                    // bin all give false, so "not protected" is also the answer when the position
                    // cannot be judged.
                    if (StringUtils.isBlank(slot)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("The Slot position of tbd %s is invalid", tbdUnit.toErrorString()));
                        }
                        inResult.setResultValue(Boolean.FALSE);
                        return;

                    }
                    if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(tbdUnit.getLocType())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Planned position for a tbd is not a yard type it is  >%s<", tbdUnit.getLocType()));
                        }
                        inResult.setResultValue(Boolean.FALSE);
                        return;

                    }
                    // Here the TBD's own location type must be exactly yard; unlike the path
                    // below, a null or unknown type is not treated as yard.
                    IXpsYardBin tbdbin = Ecn4Util.getBinFromSlot(slot, inContext);
                    if (null == tbdbin) {
                        LOGGER.error(String.format("Could not find if position is valid because it did not resolve to a tbd bin for the tbd container %s",
                                tbdUnit.toErrorString()));
                        inResult.setResultValue(Boolean.FALSE);
                        return;
                    }
                    inResult.setResultValue(tbdbin.isProtectedBin());
                    return;

                }

                // FROM_POSITION checks where the container currently is; any other format checks
                // the work instruction itself, whose slot is the planned TO position.
                final IPositionable positionable = XmlRdtPositionFormatType.FROM_POSITION.equals(inCheckPosition) ? workInstruction.getContainer() : workInstruction;

                // Only logs. The null or unknown type is then reinterpreted as yard just below, so
                // it still goes on to the bin lookup.
                if (positionable.getLocType() == null || AbstractXpsYardBin.LOC_TYPE_UNKNOWN.equals(positionable.getLocType())) {
                    LOGGER.warn(String.format("location type  for the container %s is unknown %s ", workInstruction.getContainer().getEquipmentId(),
                            positionable.getLocType()));

                }

                //A missing or unknown location type is treated as yard type

                final Character locType = (positionable.getLocType() != null && !AbstractXpsYardBin.LOC_TYPE_UNKNOWN.equals(positionable.getLocType()))
                        ? positionable.getLocType()
                        : AbstractXpsYardBin.LOC_TYPE_YARD;

                // Example: a null or unknown type has become yard and continues to the bin lookup,
                // while any other known non-yard type ends here with false.
                if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Planned position %s is not a yard type", positionable.getLocType()));
                    }
                    inResult.setResultValue(Boolean.FALSE);
                    return;

                }
                // A slot that has no bin in the yard gives false instead of an exception.
                final IXpsYardBin bin = Ecn4Util.getBinFromSlot(positionable.getLocSlot(), inContext);
                if (null == bin) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Could not find if position is valid because %s did not resolve to a bin", positionable.getLocSlot()));
                    }
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }

                // The answer is the bin's own protected flag; every earlier exit in run reports
                // false.
                inResult.setResultValue(bin.isProtectedBin());
            }
        };
        // execute runs the read action. throwExceptionIfExists comes before getResultValue so that
        // an exception raised in run, such as a missing CHE or assignment, reaches the caller
        // instead of a value being read.
        final ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        // The Boolean is unboxed on return; every path through run either sets a value or throws.
        return result.getResultValue();
    }

    /**
     * Reports whether the truck's current slot (FROM_POSITION) or planned slot is a landside or
     * waterside transfer zone. It uses the same CHE, assignment and earliest-instruction chain as
     * isProtectedBin: non-truck CHEs give false, and a missing assignment or instruction throws.
     */
    public static boolean isTransferZoneBin(@NotNull final XmlRdtPositionFormatType inCheckPosition, @NotNull final XmlRdtMessageWrapper inMessageWrapper,
            final IEcn4Context inContext) {
        final CheNaturalKey cheName = inMessageWrapper.getCheName();

        if (cheName == null) {
            throw new IllegalArgumentException("Message does not have a valid Che element");
        }
        final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            protected void run(final ActionResult<Boolean> inResult) {

                final CheHandler cheHandler = new CheHandler(inContext);
                final Che che = cheHandler.getCheByNaturalKey(cheName);

                if (che == null) {
                    throw new IllegalArgumentException(String.format("Che %s is invalid", cheName));
                }
                if (CheKind.isTT(che.getCheKind()) == false) {
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }

                final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);

                if (workAssignment == null) {
                    throw new IllegalArgumentException(String.format("Che %s has no workassignment", cheName));
                }
                final WorkInstruction workInstruction = workAssignment.getEarliestWorkInstruction(inContext);

                if (workInstruction == null) {
                    throw new IllegalArgumentException(String.format("WorkAssignment %s has no workinstructions", workAssignment.toLogString()));
                }
                // The yard model is fetched inside the action; a missing model is an error, not a
                // false answer.
                final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
                if (theYard == null) {
                    throw new IllegalArgumentException("Unable to get yard model");
                }
                //get the position from workinstruction based on the inCheckPosion value
                final String position = XmlRdtPositionFormatType.FROM_POSITION.equals(inCheckPosition) ? workInstruction.getFromLocSlot() : workInstruction.getLocSlot();

                //call the API to know the position is given as TransferZone or not
                final TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(position);
                // Only LANDSIDE and WATERSIDE count. RAIL, CARMG or whatever kind the yard reports
                // for an ordinary slot gives false.
                inResult.setResultValue(TransferZoneKind.LANDSIDE.equals(transferZoneKind) || TransferZoneKind.WATERSIDE.equals(transferZoneKind));
            }
        };
        // Same execute, rethrow and read sequence as isProtectedBin.
        final ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();

    }

    /**
     * @param inSlot
     * @param inContext
     * @return
     * Checks whether the inSlot is of type ASC_TRANSFER_ZONE
     */
    public static boolean isASCTransferZonePosition(@Nullable final String inSlot, @NotNull final IEcn4Context inContext) {
        // A blank or null slot returns false at once, so no read action or yard lookup happens for
        // it.
        if (StringUtils.isBlank(inSlot)) {
            return false;
        }
        final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            protected void run(final ActionResult<Boolean> inResult) {
                final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
                if (theYard == null) {
                    throw new IllegalArgumentException("Unable to get yard model");
                }
                final TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(inSlot);
                // Membership is decided by the TransferZoneKind.IS_ASC_TRANSFER_ZONE set, so
                // changing that set changes this answer without touching this method.
                inResult.setResultValue(TransferZoneKind.IS_ASC_TRANSFER_ZONE.contains(transferZoneKind));
            }
        };
        final ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();

    }

    /**
     * Checks whether the inSlot is of RAIL or CARMG type, or an ASC transfer zone position.
     * 
     * @param inSlot
     * @param inContext
     * @return
     */
    public static boolean isYardPositionGoodForParkAndWait(@Nullable final String inSlot, @NotNull final IEcn4Context inContext) {
        // Two separate read actions run. This one tests for RAIL or CARMG, and
        // isASCTransferZonePosition then opens its own action for the ASC test.
        final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            protected void run(final ActionResult<Boolean> inResult) {
                final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
                if (theYard == null) {
                    throw new IllegalArgumentException("Unable to get yard model");
                }
                final TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(inSlot);

                final boolean validTransferZoneType = TransferZoneKind.RAIL.equals(transferZoneKind) || TransferZoneKind.CARMG.equals(transferZoneKind);

                inResult.setResultValue(validTransferZoneType);
            }

        };

        final ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        // Called only after the first action's exception has been rethrown, so a failure in the
        // first action stops the method before the second lookup.
        final boolean isAscTransferZone = TruckOperations.isASCTransferZonePosition(inSlot, inContext);

        // A null first result falls back to the ASC answer alone; otherwise either test is enough.
        // For example, a RAIL slot gives true even when the ASC test is false.
        return (result.getResultValue() != null) ? result.getResultValue() || isAscTransferZone : isAscTransferZone;

    }

    /**
     * This method does check whether the truck is parked at the wrong ASC_TRANSFER_ZONE or not 
     * Return true <if> truck is parked at the wrong ASC_TRANSFER_ZONE positions
     * @param inWorkInstructions 
     * @param inParkPosition 
     * @param inContext
     * @return 
     * 
     */
    public static boolean isParkedInWrongASCTransferZonePosition(@NotNull final List<WorkInstruction> inWorkInstructions, @Nullable final String inParkPosition,
            @NotNull final IEcn4Context inContext) {
        // An empty instruction list or a blank park position leaves nothing to compare, so the
        // answer is false and no action is opened.
        if ((inWorkInstructions.isEmpty()) || (StringUtils.isBlank(inParkPosition))) {
            return false;
        }

        final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            protected void run(final ActionResult<Boolean> inResult) {
                final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
                if (theYard == null) {
                    throw new IllegalArgumentException("Unable to get Yard");
                }

                // The park position must resolve to a bin with a block. Failure here is an
                // IllegalArgumentException, whereas planned positions below that fail to resolve
                // are simply skipped.
                final IXpsYardBin parkBin = Ecn4Util.getBinFromSlot(inParkPosition, inContext);

                if (parkBin == null) {
                    throw new IllegalArgumentException(String.format("Invalid park position %s", inParkPosition));
                }
                IXpsYardBlock parkBlock = parkBin.getBlock();
                if (parkBlock == null) {
                    throw new IllegalArgumentException(String.format("Invalid park Block in %s", inParkPosition));
                }

                final TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(inParkPosition);
                // Only landside and waterside zones are judged; parking anywhere else is reported
                // as not wrong.
                final boolean parkBareChassisInAscTransferZone = TransferZoneKind.LANDSIDE.equals(transferZoneKind) || TransferZoneKind.WATERSIDE.equals(transferZoneKind);
                //If the parkposition is not of Acs transfer zone type, then this call is not applicable
                //return as false
                if (!parkBareChassisInAscTransferZone) {
                    inResult.setResultValue(false);
                    return;

                }

                /**
                 * If the planned block of any workinstruction
                 * doesn't match the park block, the truck is parked in the wrong position
                 */

                for (final WorkInstruction inWorkInstruction : inWorkInstructions) {

                    // Each instruction's planned slot is resolved to its block. Instructions whose
                    // slot has no bin or whose bin has no block are skipped and never make the
                    // park wrong.
                    final String plannedPosition = inWorkInstruction.getLocSlot();

                    final IXpsYardBin planBin = Ecn4Util.getBinFromSlot(plannedPosition, inContext);
                    if (planBin == null) {
                        continue;
                    }

                    IXpsYardBlock planBlock = planBin.getBlock();

                    if (planBlock == null) {
                        continue;
                    }
                    //If for the plan position we do boom set , then we need to refer to TZ Bin that is associated with
                    //it to get block to check whether its equals to parksblock
                    if (planBlock.isProtectedBin()) {

                        assert plannedPosition != null;
                        // For a protected planned block, the comparison uses the first landside
                        // transfer zone associated with the planned slot. If this returns null,
                        // parkBlock.equals(null) is false and the truck is reported as parked
                        // wrongly.
                        planBlock = theYard.getFirstAssociatedTransferZone(plannedPosition, TransferZoneKind.LANDSIDE);

                    }
                    // The first mismatch decides. With planned blocks A and B and the truck parked
                    // in A, B makes the result true. If every block matches or every instruction
                    // is skipped, the result is false.
                    if (!parkBlock.equals(planBlock)) {
                        inResult.setResultValue(true);
                        return;

                    }

                }

                inResult.setResultValue(false);

            }

        };

        final ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * Returns the names of the ASC transfer zone blocks associated with the planned positions of the given work instructions.
     * 
     * @param inWorkInstructions
     * @param inContext
     * @return
     */
    public static Set<String> getAllAssociatedAscTZ(@NotNull final List<WorkInstruction> inWorkInstructions, @NotNull final IEcn4Context inContext) {

        // The set is created before the early return, so an empty list yields an empty set. The
        // same set object is filled inside run and handed back through the result.
        final Set<String> ascTzSlots = new HashSet<String>();

        if (inWorkInstructions.isEmpty()) {
            return ascTzSlots;
        }

        final AbstractAction<Set<String>> action = new AbstractReadAction<Set<String>>(inContext) {
            protected void run(final ActionResult<Set<String>> inResult) {
                final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
                if (theYard == null) {
                    throw new IllegalArgumentException("Unable to get Yard");
                }

                for (final WorkInstruction inWorkInstruction : inWorkInstructions) {

                    // Planned slots that resolve to no bin, or to a bin without a block, add
                    // nothing.
                    final String plannedPosition = inWorkInstruction.getLocSlot();

                    final IXpsYardBin planBin = Ecn4Util.getBinFromSlot(plannedPosition, inContext);
                    if (planBin == null) {
                        continue;
                    }

                    IXpsYardBlock planBlock = planBin.getBlock();

                    if (planBlock == null) {
                        continue;
                    }
                    //If for the plan position we do boom set , then we need to refer to the landside TZ
                    //that is associated with it
                    if (planBlock.isProtectedBin()) {

                        assert plannedPosition != null;
                        // A protected planned block is replaced by its first associated landside
                        // transfer zone. When none is found, the instruction adds nothing, whereas
                        // isParkedInWrongASCTransferZonePosition counts a missing zone as a
                        // mismatch.
                        planBlock = theYard.getFirstAssociatedTransferZone(plannedPosition, TransferZoneKind.LANDSIDE);
                        if (planBlock == null) {
                            continue;
                        }
                    }
                    //Adding the planned block, or its associated transfer zone block
                    ascTzSlots.add(planBlock.getBlockName());

                }
                // Block names, not slots, are collected, and the HashSet drops duplicates; for
                // example, three instructions planned into one block add one entry. Non-protected
                // planned blocks are added as they are, whether or not they are transfer zones.
                inResult.setResultValue(ascTzSlots);

            }

        };

        final ActionResult<Set<String>> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();

    }

    /**
     * Returns true when every work instruction of the truck allows parking at inParkPosition. If
     * one does not, it throws XmlRdtStateTransitionException with PARKED_IN_NOT_ALLOWED_TZ.
     * Non-truck CHEs pass with true, and a blank park position gives false before any action runs.
     */
    public static boolean isMoveKindAllowedToParkTruck(@NotNull final CheNaturalKey inCheNaturalKey, @Nullable final String inParkPosition,
            @NotNull final IEcn4Context inContext) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("calling method isMoveKindAllowedToParkTruck for the park position %s ", inParkPosition));
        }

        if (StringUtils.isBlank(inParkPosition)) {
            return false;
        }
        // Both handlers are created outside the action and captured by run.
        final PositionableHandler positionableHandler = new PositionableHandler(inContext);
        final CheHandler cheHandler = new CheHandler(inContext);

        final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            protected void run(final ActionResult<Boolean> inResult) throws XmlRdtStateTransitionException {
                final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();

                if (theYard == null) {
                    throw new IllegalArgumentException("Unable to get Yard");
                }

                final Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    LOGGER.warn(String.format("No che found with natural key %s", inCheNaturalKey));
                    throw new IllegalArgumentException(String.format("No che found with natural key %s", inCheNaturalKey));
                }
                // A CHE that is not a truck is not subject to the check and passes.
                if (!CheKind.isTT(che.getCheKind())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("che is not of kind truck %s", inCheNaturalKey));
                    }
                    inResult.setResultValue(true);
                    return;
                }

                // An empty instruction list skips the loop and ends with true.
                final List<WorkInstruction> cheWIList = cheHandler.getCheWorkInstructions(che);

                for (final WorkInstruction inWorkInstruction : cheWIList) {

                    final String plannedPosition = inWorkInstruction.getLocSlot();
                    // Instructions are skipped when they have no planned slot, or when the park
                    // bin, block or the instruction's move kind cannot be found; skipped
                    // instructions never block the park.
                    if (plannedPosition == null) {
                        continue;
                    }

                    // These lookups depend only on inParkPosition and return the same values on
                    // every pass. Because they come after the planned-slot check, a list with no
                    // planned slots never reaches them and ends with true.
                    final IXpsYardBin bin = Ecn4Util.getBin(inParkPosition, inContext);
                    if (bin == null) {
                        LOGGER.warn(String.format("unknown bin found for the park position %s ", inParkPosition));
                        continue;
                    }
                    final IXpsYardBlock parkedBlock = bin.getBlock();
                    if (parkedBlock == null) {
                        LOGGER.warn(String.format("unknown block found for the park position %s ", inParkPosition));
                        continue;
                    }
                    final WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
                    if (moveKind == null) {
                        LOGGER.warn(String.format("movekind not found for the workInstruction %s ", inWorkInstruction.toLogString()));
                        continue;
                    }

                    final TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(inParkPosition);
                    //If the parkposition is not an end or side loading transfer zone, then this call is not applicable
                    //return as true
                    if (!TransferZoneKind.IS_END_OR_SIDE_LOADING.contains(transferZoneKind)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("park position %s is not a Asc transferzone and CARMG TZ so no movekind validation applied", inParkPosition));
                        }
                        // Outside end or side loading zones, the method returns true on the first
                        // instruction that reaches this point, and later instructions are not
                        // examined.
                        inResult.setResultValue(true);
                        return;

                    }

                    boolean isMoveAllowed;

                    // CARMG zones check the move kind against the parked block. Other end or side
                    // loading zones check the park slot, but only when the equipment setting asks
                    // for it. When the setting is off, the left operand is true and
                    // isMoveKindAllowed is not called.
                    if (TransferZoneKind.CARMG.equals(transferZoneKind)) {
                        isMoveAllowed = positionableHandler.isMovekindAllowedInBlock(parkedBlock, moveKind);
                    } else {
                        isMoveAllowed = (!shouldValidateMoveKindAllowedForTruckParkToLandsideTransferZone(che, inWorkInstruction, inParkPosition, inContext))
                                || positionableHandler.isMoveKindAllowed(inParkPosition, inWorkInstruction.getMoveKindEnum());
                    }

                    // The first disallowed instruction stops the loop. The result is set to false,
                    // and the exception carrying the park position and move kind is thrown from
                    // run, to be raised again by throwExceptionIfExists below.
                    if (!isMoveAllowed) {

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("truck %s parked in position %s not allowed for move kind %s", che.toLogString(), inParkPosition, moveKind));
                        }
                        inResult.setResultValue(false);
                        throw new XmlRdtStateTransitionException(
                                XmlRdtError.create(XmlRdtErrorCode.PARKED_IN_NOT_ALLOWED_TZ, null, inParkPosition, moveKind), true);
                    }

                }
                // Reached when every instruction was either skipped or allowed.
                inResult.setResultValue(true);
            }

        };

        final ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();

    }

    /**
     * Reads the equipment setting that decides whether the move kind is validated when a truck parks in a landside transfer zone.
     *
     * @param inWorkInstruction the work instruction being worked
     * @param inParkPosition the position being parked in.
     * @param inContext usual.
     * @return true iff we should validate move kind to survey discharging in a landside (LSTP) yard zone.
     */
    private static boolean shouldValidateMoveKindAllowedForTruckParkToLandsideTransferZone(@NotNull final Che inChe,
                                                                                           @NotNull final WorkInstruction inWorkInstruction,
                                                                                           @NotNull final String inParkPosition,
                                                                                           @NotNull final IEcn4Context inContext) {

        // Reads the equipment component of the application settings and then its
        // VALIDATE_MOVE_KIND_ON_LSTP_UTR_PARK entry. True is passed to booleanValue as the
        // fallback, so validation stays on unless the setting says otherwise.
        final AppSettings appSettings = inContext.getAppSettings();
        final AppSettings equipSettings = appSettings.getComponent(COM_NAVIS_ECN4_EQUIPMENT);
        if (equipSettings.getSetting(VALIDATE_MOVE_KIND_ON_LSTP_UTR_PARK).booleanValue(true)) {
            return true;
        }

        // Logged at info so that each bypassed check leaves a record naming the CHE, the slot and
        // the instruction.
        LOGGER.info(String.format("Bypass LSTP move kind screening for %s parking to slot %s handling WI %s",
            inChe.getFullName(), inParkPosition, inWorkInstruction.toLogString()));
        // Returning false makes the caller skip isMoveKindAllowed and accept the park for this
        // instruction.
        return false;
    }


    /**
     * Throws XmlRdtStateTransitionException with PARK_POSITION_OCCUPIED when the slot already
     * holds primary units, and returns normally when it holds none.
     */
    public static void validateForOccupiedEquipmentsInParkSlot(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inPosition,
            @NotNull final IEcn4Context inContext) {
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final AbstractReadAction<Void> action = new AbstractReadAction<Void>(inContext) {
            @Override
            protected void run(@NotNull final ActionResult<Void> inResult) throws XmlRdtStateTransitionException {
                // Only the primary units the container handler finds at the slot count as
                // occupying it.
                final List<Container> equipmentsInSlot = containerHandler.getPrimaryUnitsFromLocSlot(inPosition, inContext);
                if (equipmentsInSlot.size() > 0) {
                    final XmlRdtError xmlRdtUserMessage =
                            XmlRdtError.create(XmlRdtErrorCode.PARK_POSITION_OCCUPIED, null, inPosition, Ecn4Util.concatenateLogStrings(equipmentsInSlot));
                    // The error is set as the CHE's user message before the exception is thrown,
                    // so the CHE carries the same text naming the slot and the units found.
                    XmlRdtHelper.setUserMessage(inCheNaturalKey, xmlRdtUserMessage, inContext);
                    throw new XmlRdtStateTransitionException(xmlRdtUserMessage, true);
                }
            }
        };

        final ActionResult<Void> actionResult = action.execute();
        // The void action yields no value; this call is how the occupied error leaves the method.
        actionResult.throwExceptionIfExists();
    }

    /**
     * This method does check whether the truck is parked at the wrong RAIL_TRANSFER_ZONE or not 
     * Return true <if> truck is parked at the wrong RAIL_TRANSFER_ZONE positions
     * @param inWorkInstructions 
     * @param inParkPosition 
     * @param inContext
     * @return 
     * 
     */
    public static boolean isParkedInWrongRailTransferZonePosition(@NotNull final List<WorkInstruction> inWorkInstructions, @Nullable final String inParkPosition,
            @NotNull final IEcn4Context inContext) {

        // Same early false as the ASC variant for an empty list or a blank park position.
        if ((inWorkInstructions.isEmpty()) || (StringUtils.isBlank(inParkPosition))) {
            return false;
        }
        final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            protected void run(final ActionResult<Boolean> inResult) {
                final IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
                if (theYard == null) {
                    throw new IllegalArgumentException("Unable to get Yard");
                }

                // An unresolvable park position or block is an error here as well, not a false
                // answer.
                final IXpsYardBin parkBin = Ecn4Util.getBinFromSlot(inParkPosition, inContext);
                if (parkBin == null) {
                    throw new IllegalArgumentException(String.format("Invalid park position %s", inParkPosition));
                }
                IXpsYardBlock parkBlock = parkBin.getBlock();
                if (parkBlock == null) {
                    throw new IllegalArgumentException(String.format("Invalid park Block in %s", inParkPosition));
                }

                final TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(inParkPosition);

                // Truck park in RAIL_TRANSFER_ZONE position

                final boolean parkChassisInRailTransferZone = TransferZoneKind.RAIL.equals(transferZoneKind);

                //If the parkposition is not of RAIL transfer zone type, then this call is not applicable

                if (!parkChassisInRailTransferZone) {
                    // Parking anywhere other than a RAIL transfer zone is never judged wrong by
                    // this method.
                    inResult.setResultValue(false);
                    return;
                }

                for (final WorkInstruction inWorkInstruction : inWorkInstructions) {

                    final String plannedPosition = inWorkInstruction.getLocSlot();

                    // Planned slots with no bin or no block are skipped.
                    final IXpsYardBin planBin = Ecn4Util.getBinFromSlot(plannedPosition, inContext);
                    if (planBin == null) {
                        continue;
                    }

                    IXpsYardBlock planBlock = planBin.getBlock();

                    if (planBlock == null) {
                        continue;
                    }

                    //if for the plan position we do rail boom set, then we need to refer to TZ Bin attached to it to get block to check whether its equals to parksblock
                    if (planBlock.isProtectedBin()) {
                        // A protected planned block is swapped for the first RAIL transfer zone
                        // associated with the planned slot. If that lookup returns null, the
                        // comparison below counts it as a mismatch and reports true.
                        planBlock = theYard.getFirstAssociatedTransferZone(plannedPosition, TransferZoneKind.RAIL);
                    }

                    // Example: with park block R1 and planned blocks R1 and R2, the R2 instruction
                    // is not equal and returns true without looking further.
                    if (!parkBlock.equals(planBlock)) {

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("Truck being parked on wrong Rail Transfer Zone position");
                        }
                        inResult.setResultValue(Boolean.TRUE);
                        return;

                    }
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Truck is being parked on valid Rail Transfer Zone position");
                }

                // Every instruction matched the park block or was skipped.
                inResult.setResultValue(Boolean.FALSE);
            }
        };

        final ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    /**
     * True only when an ASC CHE drops onto a truck-kind ITV whose last yard position maps to the
     * same BASIC20 area as the instruction's slot. A non-truck ITV, or a null or non-ASC work CHE,
     * gives false before any action is opened.
     */
    public static boolean isAscDropOnItv(@NotNull final WorkInstruction inWorkInstruction, @Nullable final Che inWorkChe, @NotNull final Che inITV,
            @NotNull final IEcn4Context inContext) {
        // Handle only drop on ITV from ASC
        if (!CheKind.isTT(inITV.getCheKind())) {
            return false;
        }
        if (inWorkChe == null || !CheKind.ASC.equals(inWorkChe.getCheKindEnum())) {
            return false;
        }

        final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            protected void run(final ActionResult<Boolean> inResult) {
                final CheECState cheECState = inITV.getCheECState();
                final WorkExecution workExecution = inWorkInstruction.getWorkExecution();

                // Once the work execution is complete, the instruction's FROM slot is used; before
                // that, its planned slot.
                final String wilocSlot = workExecution.isComplete() ? inWorkInstruction.getFromLocSlot() : inWorkInstruction.getLocSlot();

                // Both positions are reduced to area names at BASIC20 length before the
                // comparison, so two different slot strings that map to the same area name still
                // match.
                final String cheLastPosition = Ecn4Util.getAreaNameForYardSlot(cheECState.getLastYardPosition(), EquipBasicLengthEnum.BASIC20, inContext);
                final String locSlot = Ecn4Util.getAreaNameForYardSlot(wilocSlot, EquipBasicLengthEnum.BASIC20, inContext);

                // A null area for the instruction's slot gives false. Because equals is called on
                // that area, a null truck area also gives false.
                inResult.setResultValue(locSlot != null && locSlot.equals(cheLastPosition));
            }
        };

        final ActionResult<Boolean> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        return actionResult.getResultValue();

    }

    /**
     * Picks, as a string, the position on the truck for a dropped unit, based on how many
     * containers the ITV already carries. With more than one carried and a unit given, it returns
     * the unit's own carriage slot. With none carried, it returns "2" for a 40-foot unit,
     * otherwise "3" when EC parameter TRK_SSQ is 1 and "1" if not. With one carried, it returns
     * that unit's slot if it is the same unit, or else the opposite slot.
     */
    public static String getPositionOnTruckByEcParamTRKSSQ(@NotNull final Che inITV, @Nullable final CheNaturalKey inDropCheKey, @Nullable final IUnit inUnit,
            @NotNull final IEcn4Context inContext) {
        // Returned for a 40-foot unit on an empty truck and when more than one container is
        // carried but no unit is given.
        final String defaultPositionOnTruck = "2";

        final CheHandler cheHandler = new CheHandler(inContext);
        // The carried count decides the branch; getCheContainers below feeds only the log
        // messages.
        final List<Container> cheCarriedContainers = cheHandler.getCheCarriedContainers(inITV);
        final int numberCheCarriedContainers = cheCarriedContainers.size();

        if (numberCheCarriedContainers > 1 && inUnit != null) {
            Container container = (Container) inUnit;
            final ContainerPosition containerPosition = container.getContainerPosition();
            final long locSlotOnCarriage = containerPosition.getLocSlotOnCarriage();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("using exisint TKPS >%s< Since >%s< carrying more than 1 container",defaultPositionOnTruck, inITV.toLogString()));
            }
            // The unit's recorded carriage slot is returned unchanged; the default "2" is only
            // logged here.
            return Long.toString(locSlotOnCarriage);

        }
        String positionOnTruck;
        final List<Container> cheContainers = cheHandler.getCheContainers(inITV);

        if (numberCheCarriedContainers == 0) {

            final ContainerHandler containerHandler = new ContainerHandler(inContext);

            // The NOM40 test runs only when a unit is given; a null unit goes to the TRK_SSQ
            // branch.
            if (inUnit != null && containerHandler.isNOMContainer(inUnit, NominalLength.NOM40)) {
                positionOnTruck = defaultPositionOnTruck;
                LOGGER.warn(String.format("%s Drop message did not contain TKPS, %s dispatched %s,  TKPS %s", inDropCheKey == null ? "" : inDropCheKey.toString(),
                        inITV.toLogString(), Ecn4Util.concatenateLogStrings(cheContainers), positionOnTruck));
            } else {
                final SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(inContext);
                final Integer trkSSQInt = sharedParameterHandler.getEcParameter(EcParameter.TRK_SSQ);
                // Example: TRK_SSQ of 1 gives "3"; 0, any other value or an unset parameter gives
                // "1".
                positionOnTruck = (trkSSQInt != null && trkSSQInt == 1) ? "3" : "1";
                final String format = "%s Drop message did not contain TKPS, %s dispatched %s carrying none using trkssq of >%d< set TKPS %s";
                LOGGER.warn(String.format(format, inDropCheKey == null ? "" : inDropCheKey.toString(), inITV.toLogString(),
                        Ecn4Util.concatenateLogStrings(cheContainers), trkSSQInt, positionOnTruck));
            }

            return positionOnTruck;

        }
        if (numberCheCarriedContainers == 1) {
            final Container firstPlacedContainer = cheCarriedContainers.get(0);
            final ContainerPosition firstContainerPosition = firstPlacedContainer.getContainerPosition();
            final long locSlotOnCarriage = firstContainerPosition.getLocSlotOnCarriage();
            // Compared by key, a unit already aboard keeps its current carriage slot.
            if (inUnit != null && firstPlacedContainer.equalsByKey(inUnit)) {
                return Long.toString(locSlotOnCarriage);
            }
            // Example: a container carried at slot 1 sends the new one to "3"; one carried at any
            // other slot sends it to "1".
            positionOnTruck = locSlotOnCarriage == 1 ? "3" : "1";
            final String format = "%s Drop message did not contain TKPS, %s dispatched %s carrying %s, set tkps %s opposite carried container";
            LOGGER.warn(String.format(format, inDropCheKey == null ? "" : inDropCheKey.toString(), inITV.toLogString(), Ecn4Util.concatenateLogStrings(cheContainers),
                    firstPlacedContainer.toLogString(), positionOnTruck));

            return positionOnTruck;

        }

        // Reached only when more than one container is carried and the unit is null.
        return defaultPositionOnTruck;
    }

    /**
     * Gathers the earliest instruction's unit, the position to check (the container for
     * FROM_POSITION, otherwise the instruction), the yard model and the CHE. Each domain object is
     * first passed through DomainObjectHandler.replicate. Returns null for a non-truck CHE; a
     * missing CHE, assignment or instruction throws. The result is the input the two-argument
     * isProtectedBin expects.
     */
    @Nullable
    public static QuadrupleValue<IUnit, IPositionable, IXpsYardModel, Che> getUnitPositionableYardAndChe(@NotNull final XmlRdtPositionFormatType inPositionType,
            @NotNull final XmlRdtMessageWrapper inMessageWrapper, @NotNull final IEcn4Context inContext) {
        final CheNaturalKey cheName = inMessageWrapper.getCheName();

        if (cheName == null) {
            throw new IllegalArgumentException("Message does not have a valid Che element");
        }

        final CheHandler cheHandler = new CheHandler(inContext);
        final AbstractAction<QuadrupleValue<IUnit, IPositionable, IXpsYardModel, Che> > action =
                new AbstractReadAction<QuadrupleValue<IUnit, IPositionable, IXpsYardModel, Che>>(inContext) {

            protected void run(final ActionResult<QuadrupleValue<IUnit, IPositionable, IXpsYardModel, Che>> inResult) {
                final Che che = cheHandler.getCheByNaturalKey(cheName);

                if (che == null) {
                    throw new IllegalArgumentException(String.format("Che %s is invalid", cheName));
                }

                if (!CheKind.isTT(che.getCheKind())) {
                    inResult.setResultValue(null);
                    return;
                }

                final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);

                if (workAssignment == null) {
                    throw new IllegalArgumentException(String.format("Che %s has no workassignment", cheName));
                }
                final WorkInstruction workInstruction = workAssignment.getEarliestWorkInstruction(inContext);

                if (workInstruction == null) {
                    throw new IllegalArgumentException(String.format("WorkAssignment %s has no workinstructions", workAssignment.toLogString()));
                }

                final IUnit unit = workInstruction.getUnit();
                final IPositionable positionable = XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionType) ? workInstruction.getContainer() : workInstruction;
                // The yard model goes into the quadruple without replicate and is not checked for
                // null here; the two-argument isProtectedBin asserts that it is present.
                inResult.setResultValue(new QuadrupleValue<>(DomainObjectHandler.replicate(unit, 0), DomainObjectHandler.replicate(positionable, 0),
                        inContext.getStorageIndexManager().getYardModel(), DomainObjectHandler.replicate(che, 0)));
            }

        };

        final ActionResult<QuadrupleValue<IUnit, IPositionable, IXpsYardModel, Che>> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();

    }

    /**
     * a dup of {@link #isProtectedBin} as methods with LOTS of arguments are hard to read and use.
     * <p/>
     * If you need to test the target position of a move which is a bin, use this method. If you need to test the source from a tbd then
     * use the above method: {@link #isProtectedBin}.
     *
     * @param inUpy upy of a unit, plan position and current yard. Plan position for a container CANNOT be null.
     * @return true iff the bin is found and is protected
     */
    public static boolean isProtectedBin(@NotNull final QuadrupleValue<IUnit, IPositionable, IXpsYardModel, Che> inUpy, @NotNull final IEcn4Context inContext) {
        // The quadruple is unpacked outside the action; its fourth element, the CHE, is not used
        // by this method.
        final IUnit unit = inUpy.getFirst();
        assert unit != null;
        final IPositionable positionable = inUpy.getSecond();
        final IXpsYardModel xpsYardModel = inUpy.getThird();
        assert xpsYardModel != null;

        final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            protected void run(final ActionResult<Boolean> inResult) {
                /** verify a few things:
                 * 1) a container must have a plan position?!
                 * 2) position must be a yard bin.
                 */
                if (unit.isAContainer() || positionable instanceof WorkInstruction) {

                    // The branch is entered when the unit is a container or the positionable is a
                    // WorkInstruction. Since instanceof is false for null, a null positionable
                    // arrives here only through the container case.
                    if (positionable == null) {
                        LOGGER.error(String.format("%s is a container, the TO position is required, but the WorkInstruction is null", unit.toLogString()));
                        inResult.setResultValue(Boolean.FALSE);
                        return;
                    }

                    // As in the three-argument form, a null or unknown location type is logged and
                    // then treated as yard.
                    if (positionable.getLocType() == null || AbstractXpsYardBin.LOC_TYPE_UNKNOWN.equals(positionable.getLocType())) {
                        LOGGER.warn(String.format("location type for the container %s is unknown %s ", unit.getEquipmentId(), positionable.getLocType()));
                    }
                    //A missing or unknown location type is treated as yard type
                    final Character locType =
                            (positionable.getLocType() != null && !AbstractXpsYardBin.LOC_TYPE_UNKNOWN.equals(positionable.getLocType()))
                                    ? positionable.getLocType() : AbstractXpsYardBin.LOC_TYPE_YARD;

                    if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Planned position %s is not a yard type", positionable.getLocType()));
                        }
                        inResult.setResultValue(Boolean.FALSE);
                        return;
                    }
                    // Bins are resolved through the quadruple's yard model rather than Ecn4Util,
                    // so the yard captured by getUnitPositionableYardAndChe is the one consulted.
                    final IXpsYardBin bin = xpsYardModel.getBinFromSlot(positionable.getLocSlot());
                    if (null == bin) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Could not find if position is valid because %s did not resolve to a bin", positionable.getLocSlot()));
                        }
                        inResult.setResultValue(Boolean.FALSE);
                        return;
                    }
                    inResult.setResultValue(bin.isProtectedBin());
                    return;
                }

                // Every unit that is neither a container nor paired with a WorkInstruction is
                // handled as a TBD: its own slot is read, and it is then cast to TbdUnit.
                final String slot = unit.getLocSlot(inContext);
                if (StringUtils.isBlank(slot)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("The Slot position of tbd %s is invalid", unit.toErrorString()));
                    }
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }

                final TbdUnit tbdUnit = (TbdUnit) unit;
                // A TBD needs an exact yard location type; null or unknown is not treated as yard
                // here.
                if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(tbdUnit.getLocType())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Planned position for a tbd is not a yard type it is  >%s<", tbdUnit.getLocType()));
                    }
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }
                final IXpsYardBin tbdbin = xpsYardModel.getBinFromSlot(slot);
                if (null == tbdbin) {
                    LOGGER.error(
                            String.format("Could not find if position is valid because it did not resolve to a tbd bin for the tbd container %s", tbdUnit.toErrorString()));
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }
                // Returns the TBD bin's protected flag; every other exit of run gives false.
                inResult.setResultValue(tbdbin.isProtectedBin());
            }
        };

        final ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        return result.getResultValue();
    }
    
    /**
     * Updates the carry CHE fetch or put ready time of each work execution of the current work assignment,
     * depending on whether the CHE is at the origin or at the destination of the work instruction.
     *
     * @param inChe
     *            ITV CHE
     * @param inContext
     */
   public static void updateFetchOrPutReadyTime(@NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
    	
    	// Only CHEs in REQUIRE_HANDLER or TRUCK operating mode are stamped; any other mode returns
    	// at once.
    	if ((CheOperatingMode.REQUIRE_HANDLER.equals(inChe.getCheOperatingModeEnum()) || CheOperatingMode.TRUCK.equals(inChe.getCheOperatingModeEnum())) == false) {
    		return;
    	}
    	
    	final CheECState cheECState = inChe.getCheECState();
    	
    	final JobStepStatus jobStepStatus = cheECState.getJobStepStateEnum();
    	// This null check lets updateFetchReadyTime and updatePutReadyTime use the job step status
    	// without checking it again, since both are called only from this method.
    	if (jobStepStatus == null) {
    		if(LOGGER.isDebugEnabled()){
    			LOGGER.debug(String.format("%s has a null job step status",inChe.toLogString()));
    		}
    		return;
    	}
    	
        final WorkAssignment currentWorkAssignment = inChe.getCurrentWorkAssignment(inContext);
        
        if (currentWorkAssignment == null) {
            LOGGER.warn(String.format("Handle Exception Case: No work assignment associated with CHE %s on position update", inChe.toLogString()));
            return;
        }

        // Each instruction of the assignment is stamped separately through its own work execution.
        final List<WorkInstruction> currentWorkInstructions = currentWorkAssignment.getWorkInstructions(inContext);
        if (currentWorkInstructions.isEmpty()) {
            LOGGER.warn(String.format("Handle Exception Case: No work instruction(s) associated with %s on CHE position update", currentWorkAssignment.toLogString()));
            return;
        }

        final CheHandler cheHandler = CheHandler.getCheHandler(inChe, inContext);
        for (WorkInstruction workInstruction : currentWorkInstructions) {
            final WorkExecution workExecution = workInstruction.getWorkExecution();

            // Origin is tested before destination, so an instruction for which both hold gets only
            // a fetch ready time.
            if (cheHandler.isCheAtOrigin(inChe, workInstruction)) {
            	updateFetchReadyTime(inChe, workExecution, inContext);
            	continue;
            }
            if (cheHandler.isCheAtDestination(inChe, workInstruction)) {
            	updatePutReadyTime(inChe, workExecution, inContext);
            	continue;
            }
            // An instruction at neither end gets no time; only a warning is logged.
            LOGGER.warn(String.format("%s is NOT at Origin and NOT at Destination", inChe.toLogString()));
        }
    }

    /**
     * During job FETCH stage, this method updates work execution Carry CHE Fetch Ready Time, if the move stage is before CARRY_UNDERWAY
     * and the ITV CHE is at collecting.
     *
     * @param inChe
     *            ITV CHE
     * @param inWorkExecution
     * @param inContext
     */
   private static void updateFetchReadyTime(@NotNull final Che inChe, @NotNull final WorkExecution inWorkExecution, @NotNull final IEcn4Context inContext) {
    	
        // The fetch time is set only when CARRY_UNDERWAY.isAfter(moveStage) holds for the current
        // stage and the truck's job step is at collecting.
        final WorkExecutionMoveStage moveStage = inWorkExecution.getMoveStageEnum();
        if(!WorkExecutionMoveStage.CARRY_UNDERWAY.isAfter(moveStage)){
        	if(LOGGER.isDebugEnabled()){
        		LOGGER.debug(String.format("Skipped to update Carry Che fetch ready time, Since %s Movestage is >%s<", inWorkExecution.toLogString(), moveStage));
        	}
        	return;
        }
        final CheECState cheECState = inChe.getCheECState();
        final JobStepStatus jobStepStatus = cheECState.getJobStepStateEnum();
        if (jobStepStatus.isTTAtCollecting() == false) {
        	if(LOGGER.isDebugEnabled()){
        		LOGGER.debug(String.format("Skipped to update Carry Che fetch ready time, Since current job step state is >%s<", jobStepStatus.toString()));
        	}
        	return;
        }
        // The stamp is the clock time of this call, and the work execution is written back through
        // the mapper at once.
        inWorkExecution.setCarryCheFetchReadyTime(new Date());
        final IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
        workExecutionMapper.update(inWorkExecution);
    }
    
    /**
     * During job PUT stage, this method update work execution Carry CHE Put Ready Time, if the move stage is CARRY_UNDERWAY
     * and the ITV CHE is at dropping.
     *
     * @param inChe
     *            ITV CHE
     * @param inWorkExecution
     * @param inContext
     */
    private static void updatePutReadyTime(@NotNull final Che inChe, @NotNull final WorkExecution inWorkExecution, @NotNull final IEcn4Context inContext) {
    	
    	final WorkExecutionMoveStage moveStage = inWorkExecution.getMoveStageEnum();
    	// The put time needs the move stage to be exactly CARRY_UNDERWAY; every other stage is
    	// skipped.
    	if(!WorkExecutionMoveStage.CARRY_UNDERWAY.equals(moveStage)){
    		if(LOGGER.isDebugEnabled()){
        		LOGGER.debug(String.format("Skipped to update Carry Che put ready time since %s Movestage is >%s<", inWorkExecution.toLogString(), moveStage));
        	}
    		return;
    	}
    	
    	final CheECState cheECState = inChe.getCheECState();
    	final JobStepStatus jobStepStatus = cheECState.getJobStepStateEnum();
    	// The truck's job step must be at dropping; otherwise nothing is written.
    	if ( jobStepStatus.isTTAtDropping() == false) {
        	if(LOGGER.isDebugEnabled()){
        		LOGGER.debug(String.format("Skipped to update Carry Che put ready time, Since current job step state is >%s<", jobStepStatus.toString()));
        	}
    		return;
    	}
    	
    	// The current time is persisted through the mapper, as in updateFetchReadyTime.
    	inWorkExecution.setCarryChePutReadyTime(new Date());
        final IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper(); 
        workExecutionMapper.update(inWorkExecution);
    }
    
    /**
     * This method tries to find the truck {@code Che} from which the single work instruction carried by the lift CHE was plausibly lifted.
     *
     * @param inLiftCheNaturalKey
     * @param inContext
     * @return
     */
    @Nullable
    public static Che getPlausiblyLiftedFromTT(@NotNull final CheNaturalKey inLiftCheNaturalKey, @NotNull final IEcn4Context inContext) {
        final CheHandler cheHandler = new CheHandler(inContext);
        final Che liftChe = cheHandler.getChe(inLiftCheNaturalKey);
        final List<WorkInstruction> carriedWorkInstructions = cheHandler.getCheCarriedWorkInstructions(liftChe);
        // A lift CHE with no carried instruction gives null with a warning.
        if (carriedWorkInstructions.isEmpty()) {
            LOGGER.warn(String.format("Not possible to find the carried container from %s", liftChe.toLogString()));
            return null;
        }
        
        // Only a single carried instruction is handled; two or more fall through to the null at
        // the end without a log.
        if (carriedWorkInstructions.size() == 1) {
            final WorkInstruction workInstruction = carriedWorkInstructions.get(0);
            final WorkExecution workExecution = workInstruction.getWorkExecution();
            final WorkAssignment itvWorkAssignmentFromWE = workExecution.getItvWorkAssignment();
            if (itvWorkAssignmentFromWE == null) {
                LOGGER.warn(String.format("No associated ITV Workassignment found for %s", workExecution.toLogString()));
                return null;
            }
            // A carry CHE id that is null or 0 counts as having no carry CHE.
            if (workExecution.getCarryCheId() != null && workExecution.getCarryCheId() != 0) {
                final Che truck = cheHandler.getCheByCheID(workExecution.getCarryCheId());

                // The carry CHE must be a truck kind to be returned.
                if (!CheKind.isTT(truck.getCheKind())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s is not TT", truck.toLogString()));
                    }
                    return null;
                }

                final WorkAssignment itvWorkAssignment = truck.getCurrentWorkAssignment(inContext);
                if (itvWorkAssignment == null) {
                    LOGGER.warn(String.format("No ITV workassignment found for %s", truck.toLogString()));
                    return null;
                }

                // The truck counts as the source only if its current assignment equals, by key,
                // the ITV assignment stored on the work execution. A truck whose current
                // assignment differs from that one is rejected.
                if (!itvWorkAssignmentFromWE.equalsByKey(itvWorkAssignment)) {
                    LOGGER.warn(String.format("ITV %s does not match with WI %s", itvWorkAssignment.toLogString(), itvWorkAssignmentFromWE.toLogString()));
                    return null;
                }

                LOGGER.info(String.format("Plausibly lifted from ITV %s", truck.toLogString()));
                return truck;

            } else {
                LOGGER.warn(String.format("No carry che found for %s", workExecution.toLogString()));
            }
        }

        return null;
    }

    /**
     * Declared last but used by every method. Class initialisation assigns it before any static
     * method of the class can be called from outside.
     */
    private static final Logger LOGGER = Logger.getLogger(TruckOperations.class);
}
