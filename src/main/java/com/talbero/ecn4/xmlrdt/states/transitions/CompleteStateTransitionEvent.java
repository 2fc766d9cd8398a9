/*
 * Handles a complete message for a CHE and finishes its dispatched work assignment. A read action
 * first loads the CHE, the dispatched work assignment, each handled unit's active work
 * instructions and one UnitAndPosition per message unit; the constructor of the inner
 * DomainModelData type rejects inconsistent input. perform then checks positions on the carriage,
 * processes the ITV or chassis for the first unit, validates yard slots and twin adjacency when no
 * ITV is given, and updates transfer points in a write action. Last, EcOperations completes the
 * assignment. IFT moves need a truck license and exactly one unit, and the unit merger is notified
 * before any of these checks.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.CarHandler;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.RefIDPositionHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.tbdunit.api.ITbdUnitManager;
import com.talbero.ecn4.tbdunit.api.ITbdUnitMerger;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.xmlrdt.forms.PositionOnEquipmentHelper;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Complete. Completes the work assignment dispatched to the CHE for the units and drop positions given in the
 * message, after validating the positions, the chassis and the ITV.
 */
@SuppressWarnings({"InstanceMethodNamingConvention"})
public class CompleteStateTransitionEvent extends AbstractStateTransitionEvent {

    // Steps run in a fixed order: read the domain data, pick the work instructions for the chassis
    // checks, send the IFT notification, then validate, write transfer points and complete. The
    // IFT notification runs before the try block, so its exceptions are not routed through the
    // generic CANNOT_COMPLETE_JOB handling at the end. Every exception raised inside the try
    // block, including the XmlRdtStateTransitionExceptions built there, goes to
    // handleExecutionException.
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                        @NotNull final IStateContext inStateContext) throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing complete transition action from [%s] to [%s]...",
                                       inFrom, inTo));
        }
        // The attribute is cast without a type check. A missing value is a programming error and
        // surfaces as IllegalArgumentException rather than as a message error for the user.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(
                StateRequestAttributeKey.MESSAGE);

        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        // A message without a CHE name is reported to the user as UNKNOWN_CHE with an empty
        // argument. The DomainModelData constructor raises the same code when the name does not
        // resolve.
        CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, ""),
                    true);
        }

        List<XmlRdtUnit> xmlRdtUnits = message.getUnits();
        // The license comes from the message's first container. DomainModelData requires it to be
        // non-blank when the assignment is planned to an IFT, and null otherwise. Even a blank,
        // non-null license therefore fails a non-IFT completion.
        String truckLicense = message.getFirstContainerTruckLicense();

        // Runs inside a read action and throws XmlRdtStateTransitionException for an unknown CHE,
        // a missing work assignment, a mismatch between message units and handled units, or a
        // wrong truck license.
        DomainModelData domainModelData = getDomainModelData(cheName, xmlRdtUnits, truckLicense, context);
        final Che che = domainModelData.getChe(); // never null
        final WorkAssignment workAssignment = domainModelData.getDispatchedWorkAssignment(); // never null
        final UnitAndPosition[] unitAndPositionsArray = domainModelData.getUnitAndPosition(); // never null or empty
        // These asserts record what the DomainModelData constructor already enforced. The CHE and
        // work assignment were checked for null. The array has one entry per message unit, and
        // that count equals the handled units and is at least one. A truck license implies an IFT,
        // and an IFT must have exactly one unit.
        assert che != null;
        assert workAssignment != null;
        assert unitAndPositionsArray.length > 0;
        assert truckLicense == null || unitAndPositionsArray.length == 1;

        // Loads all work instructions of the dispatched assignment in a separate read action and
        // returns an empty list when there are none.
        List<WorkInstruction> dispatchedWIs = domainModelData.getDispatchedWorkInstructions(context);
        if (!dispatchedWIs.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Completing transtion for the selected work instruction(s) from the joblist filter");
            }
        }
        // Only one work instruction is kept for the chassis checks. Example: dispatched [null,
        // wiA, wiB] gives [wiA]. With no dispatched instructions, it falls back to the first
        // non-null instruction of the first handled unit's active list.
        List<WorkInstruction> workInstructions =
                !dispatchedWIs.isEmpty() ? domainModelData.filterNullGetFirstElementInList(dispatchedWIs)
                        : domainModelData.getFirstWorkInstructions();
        if (truckLicense != null) {
            // The IFT path is only reached with a single unit, so index zero is that unit. If the
            // unit carries no container, completion stops with IllegalArgumentException.
            Container iftContainer = unitAndPositionsArray[0].getContainer();
            if (iftContainer == null) {
                throw new IllegalArgumentException("There is no valid container in the unit and position array");
            }

            handleIFTMoveNotification(iftContainer, truckLicense, context);

        }

        try {
            EcOperations ecOperations = new EcOperations(context);
            List<UnitAndPosition> unitAndPositions = Arrays.asList(unitAndPositionsArray);
            // With several units, every non-blank TKPS is parsed as a long, and a repeated value
            // is rejected. Example: TKPS "1", "2", "1" passes the first two and throws
            // DUPLICATE_POSITION_ON_CARRIAGE for the third unit's container. A non-numeric TKPS
            // throws NumberFormatException, which the catch below converts.
            if (unitAndPositions.size() > 1) {
                List<Long> posOnCarriageArray = new ArrayList<Long>();
                for (UnitAndPosition unitAndPosition : unitAndPositions) {
                    if (!(StringUtils.isBlank(unitAndPosition.getTkps()))) {
                        Long containerOccupiedPosition = Long.parseLong(unitAndPosition.getTkps());
                        if (posOnCarriageArray.contains(containerOccupiedPosition)) {
                            Container container = unitAndPosition.getContainer();
                            XmlRdtError xmlRdtUserMessage = XmlRdtError.create(
                                    XmlRdtErrorCode.DUPLICATE_POSITION_ON_CARRIAGE, null, container.getEquipmentId());
                            throw new XmlRdtStateTransitionException(xmlRdtUserMessage, true); // message
                        } else {
                            posOnCarriageArray.add(containerOccupiedPosition);
                        }
                    }
                }
            }
            // The first unit stands in for the whole move when looking at the ITV and chassis; the
            // guard only matters if the list were empty, which the asserts exclude.
            UnitAndPosition unitAndPositionItv = !(unitAndPositions.isEmpty()) ? unitAndPositions.get(0) : null;
            // The inherited check against other positions on the carriage only runs when the first
            // unit names a position on the carriage.
            if (unitAndPositionItv != null && StringUtils.isNotBlank(unitAndPositionItv.getTkps())) {
                validateForDuplicateContainerPositionOnCarriage(unitAndPositions, context);
            }
            List<Container> containers = getContainers(unitAndPositions);
            // Containers are separated from chassis where needed before any marrying below. Units
            // without a container, such as TBD units, were filtered out by getContainers.
            ChassisOperations.divorceContainersIfNeeded(containers, null, context);
            if (unitAndPositionItv != null) {
                Container unitAndPositionContainer = unitAndPositionItv.getContainer();
                // A null container counts as not a container, so those units also skip chassis
                // processing.
                boolean isAContainer = unitAndPositionContainer != null ? unitAndPositionContainer.isAContainer() : false;
                // Special case for Chassis that are being stacked - no chassis marrying to be done
                if (isAContainer) {
                    performContainerChassisProcessing(unitAndPositionItv, che, workInstructions, context);
                }

                // Yard slots and twin adjacency are only checked when the first unit has no ITV.
                // With an ITV, the ITV and chassis validation in performContainerChassisProcessing
                // takes their place.
                if (unitAndPositionItv.getItv() == null) {
                    // No ITV given: validate the drop positions against the work instructions
                    validatePosition(domainModelData.getAllWorkInstructions(), ecOperations, unitAndPositions, che,
                                     context);
                }


                // Transfer points are written in one write action across all units. When the
                // message gave no position, the container's next work instruction supplies its loc
                // slot and is passed to AscUtil. Otherwise null is passed as the work instruction.
                // A unit with no container, or with no position from either source, is only
                // logged. throwExceptionIfExists rethrows any failure from inside the action, so
                // completion does not run after a failed update.
                new AbstractWriteAction<Void>(context) {
                    @Override
                    protected void run(final ActionResult<Void> inResult) throws Throwable {
                        for (UnitAndPosition unitAndPosition : unitAndPositions) {
                            Container container = unitAndPosition.getContainer();
                            String position = unitAndPosition.getPosition();
                            WorkInstruction nextWorkInstruction = null;
                            if (position == null && container != null) {
                                nextWorkInstruction = container.getNextWorkInstruction(context);
                                position = nextWorkInstruction != null ? nextWorkInstruction.getLocSlot() : null;
                            }
                            if (position != null && container != null) {
                                AscUtil.updateTransferPoint(nextWorkInstruction,
                                        unitAndPosition.getContainer(),
                                        position,
                                        AscTransferPointStatusEnum.OccupiedByContainer,
                                        context);
                            } else {
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format("Position value:[%s]..container value [%s]...",
                                                               position,
                                                               container));
                                }
                            }
                        }
                    }
                }.execute().throwExceptionIfExists();
            }
            // Completion runs only after every validation and the transfer point update have
            // succeeded; the same list of unit positions is handed on.
            completeWorkAsssignment(workAssignment, unitAndPositions, context);
        } catch (Exception e) {
            // Any failure in validation, chassis handling, transfer points or completion is
            // reported with CANNOT_COMPLETE_JOB.
            handleExecutionException(e, "Error handling complete message", XmlRdtErrorCode.CANNOT_COMPLETE_JOB, LOGGER);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                    "...performed complete transition action from [%s] to [%s]",
                    inFrom,
                    inTo));
        }
    }

    // Protected, so a subclass can change how the assignment is completed. It builds its own
    // EcOperations and passes null as the third argument of completeWorkAssignment.
    protected void completeWorkAsssignment(@NotNull WorkAssignment inWorkAssignment,
                                           @NotNull List<UnitAndPosition> inUnitAndPositions,
                                           @NotNull IEcn4Context inContext) throws Ecn4Exception {
        EcOperations ecOperations = new EcOperations(inContext);
        ecOperations.completeWorkAssignment(inWorkAssignment, inUnitAndPositions, null);
    }


    /**
     * @param inUnitAndPosition  Unit and position of the container.
     * @param inChe              CHE that is performing this work instruction.
     * @param inWorkInstructions Work instructions used for the ITV and chassis validation
     * @param inContext          Current ECN context.
     * @throws XmlRdtStateTransitionException Well, chassis marrying might result in an XMLRDT state transition
     *                                        exception.
     */
    private void performContainerChassisProcessing(@NotNull UnitAndPosition inUnitAndPosition,
                                                   @NotNull Che inChe,
                                                   @NotNull List<WorkInstruction> inWorkInstructions,
                                                   @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {
        // Picks one of three paths. With an ITV, the ITV and chassis state are validated against
        // the work instructions and then married. Without an ITV, a chassis id that resolves to a
        // known container is treated as an unattached chassis. A blank chassis id only updates the
        // position on carriage for an untracked chassis. A non-blank id that resolves to no
        // container falls through all three branches and nothing is done. The chassis id is looked
        // up even when the ITV branch ignores it.
        String chassisID = getChassisID(inUnitAndPosition, inContext);
        if (inUnitAndPosition.getItv() != null) {
            EcOperations ecOperations = new EcOperations(inContext);
            validateITVAndChassisStateThenMarry(Arrays.asList(inUnitAndPosition),
                                                inChe,
                                                inWorkInstructions,
                                                ecOperations,
                                                inContext);

        } else if (chassisID != null && ChassisOperations.getContainerFromNaturalKey(
                ContainerNaturalKey.get(chassisID), inContext) != null) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(" Null ITV, assuming unattached chassis");
            validateChassisStateThenMarry(Arrays.asList(inUnitAndPosition), inContext);
        } else if (StringUtils.isBlank(chassisID)) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(" Null chassisID, assuming untracked chassis");
            updatePositionOnCarriageForUnTrackedChassis(Arrays.asList(inUnitAndPosition));
        }
    }

    // Keeps message order and drops null containers, so the result can be shorter than the input
    // when TBD units are handled.
    private List<Container> getContainers(List<UnitAndPosition> inUnitAndPositions) {
        List<Container> containers = new ArrayList<Container>();
        for (UnitAndPosition unitAndPosition : inUnitAndPositions) {
            Container container = unitAndPosition.getContainer();
            if (container != null) {
                containers.add(container);
            }
        }
        return containers;
    }


    /**
     * @param inWorkInstruction A loading work instruction
     * @param inContext         Current ECN context
     * @return the id of the chassis at the planned location if it is in a wheeled or yard transfer zone block,
     *         otherwise null
     */
    @Nullable
    private String getUnattachedChassisId(WorkInstruction inWorkInstruction, IEcn4Context inContext) {
        // Returns a chassis id only when the work instruction's loc slot resolves to an
        // XpsYardStack whose block is wheeled or a yard transfer zone, and a non-blank chassis id
        // is found at that slot. getUnitAndPosition uses this to decide whether the planned slot
        // becomes the default drop position.
        if (inWorkInstruction == null) {
            return null;
        }
        if (StringUtils.isBlank(inWorkInstruction.getLocSlot())) {
            return null;
        }
        IXpsYardBin locSlotBin = Ecn4Util.getBinFromSlot(inWorkInstruction.getLocSlot(), inContext);
        if (locSlotBin == null) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(String.format("Unable to resolve bin from location %s",
                        inWorkInstruction.getLocSlot()));
            return null;
        }
        // Any bin type other than XpsYardStack falls through to the final null.
        if (locSlotBin instanceof XpsYardStack) {
            XpsYardStack xpsYardStack = (XpsYardStack) locSlotBin;
            IXpsYardBlock block = xpsYardStack.getBlock();
            if (block == null) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug(String.format("Unable to resolve block from bin %s", locSlotBin));
                return null;
            }
            if (!block.isWheeledOrYardTransTZ()) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug(String.format("  block type %s for the bin %s is not wheeled and CARMG transferzone ",
                            block.getBlockType(), locSlotBin));
                return null;
            }

            String chassisId = ChassisOperations.getChassisIdFromPosition(inWorkInstruction.getLocSlot(), inContext);
            if (LOGGER.isDebugEnabled())
                LOGGER.debug(String.format("found equipment  %s in location %s",
                        chassisId,
                        inWorkInstruction.getLocSlot()));
            if (StringUtils.isBlank(chassisId)) {
                return null;
            }
            return chassisId;
        }
        return null;
    }

    // Walks units and per-unit work instruction lists in parallel and stops when either runs out.
    // An empty list consumes a list but not a unit. Positions are trimmed and upper-cased. A
    // non-null blank position is rejected at once, while a null position is allowed under the
    // rules below. Mixing given and missing positions is rejected in either order. Example: "a01"
    // then null validates "A01", then throws NO_POSITION_SPECIFIED because the previous slot is
    // not blank. After the loop, the two planned slots are checked for twin adjacency when neither
    // unit gave a position.
    private void validatePosition(@NotNull List<List<WorkInstruction>> inWorkInstructions,
                                  @NotNull EcOperations inEcOperations,
                                  @NotNull List<UnitAndPosition> inUnitAndPositions,
                                  @NotNull final Che inChe,
                                  @NotNull final IEcn4Context inContext)
            throws XmlRdtStateTransitionException {

        ListIterator<List<WorkInstruction>> workInstructionListIterator = inWorkInstructions.listIterator();
        ListIterator<UnitAndPosition> unitIterator = inUnitAndPositions.listIterator();
        // Starts blank so the first unit has no twin partner. Only units whose slot was fully
        // validated update it.
        String previousSlotName = "";
        WorkInstruction previousWorkInstruction = null;
        boolean isFirstSlotIsEmpty = false;
        while (unitIterator.hasNext() && workInstructionListIterator.hasNext()) {
            List<WorkInstruction> workInstructions = workInstructionListIterator.next();
            if (workInstructions.isEmpty()) {
                LOGGER.error(String.format("Unable to validate yard position because there are no work instructions for %s",
                        inChe.toLogString()));
                continue;
            }
            UnitAndPosition unitAndPosition = unitIterator.next();
            String position = unitAndPosition.getPosition();
            WorkInstruction firstWorkInstruction = workInstructions.get(0);
            String slotName = position != null ? position.trim().toUpperCase() : null;
            if (StringUtils.isBlank(slotName)) {
                // Distinguishes a supplied but blank position, which needs user input, from a
                // missing one, which can still be acceptable.
                if (slotName != null) {
                    // tell the user to supply a place to drop
                    throw new XmlRdtStateTransitionException(
                            XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED, null), true);
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Unable to validate yard pos because the position supplied is blank for %s",
                            inChe.toLogString()));
                }
                // Marks that a missing position was accepted, so any later unit that does give a
                // position is rejected.
                isFirstSlotIsEmpty = true;
                // A previous unit had a position but this one has none, which is not valid
                if (StringUtils.isNotBlank(previousSlotName)) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED,
                            null),
                            true);

                }
                // A blank position is not allowed for a load unless the CHE is a WSVGC or straddle
                // or works in self-complete mode
                if (!(CheKind.WSVGC.equals(inChe.getCheKindEnum())) &&
                    !(CheKind.STRAD.equals(inChe.getCheKindEnum())) &&
                    !(CheOperatingMode.SELF_COMPLETE.equals(inChe.getCheOperatingModeEnum())) &&
                    WorkInstructionMoveKind.LOAD.equals(firstWorkInstruction.getMoveKindEnum())) {
                    // The message text completes the CANNOT_COMPLETE_JOB error for a load that
                    // needs an explicit quay position.
                    String error = String.format(" to Quay area by >%s<", inChe.toLogString());
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_COMPLETE_JOB,
                            null,
                            error));
                }
                continue;
            }
            // A position is given here but an earlier unit had none
            if (isFirstSlotIsEmpty) {
                throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED,
                        null), true);
            }

            // When the follow-on instruction is a rail move and the slot matches the rail car
            // pattern, yard validation is skipped. previousSlotName is not updated either, so this
            // unit takes no part in the twin check.
            if (workInstructions.size() >= 2) {
                WorkInstruction followOnWorkInstruction = workInstructions.get(1);
                Character followOnMoveLocType = followOnWorkInstruction.getLocType();
                if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(followOnMoveLocType) && CarHandler.RAIL_CAR_PATTERN.matcher(
                        slotName).matches()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Not validating yard position %s because it looks like a rail car " +
                                                   "position and there is a follow-on rail move %s",
                                slotName,
                                followOnWorkInstruction.toLogString()));
                    }
                    continue;
                }
            }

            Character locType = firstWorkInstruction.getLocType();
            // A first instruction with no loc type cannot be checked against the yard. It is
            // logged as an error and the unit is skipped, not rejected.
            if (locType == null) {
                // not necessarily an error, but we should know about this case.
                LOGGER.error(String.format("Not Validating yard position %s because %s has a null location type",
                        slotName,
                        firstWorkInstruction.toErrorString()));
                continue;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s has %d WIs, for %s loc type is %c - planning to perform yardSlotValidation",
                        inChe.toLogString(),
                        workInstructions.size(),
                        firstWorkInstruction.toLogString(),
                        locType));
            }
            // The inherited getLocType can change the instruction's loc type based on the slot
            // actually given, and validateSlotPosition checks the slot against that result.
            Character updatedLocType = getLocType(slotName, locType, firstWorkInstruction, inEcOperations);
            validateSlotPosition(slotName, updatedLocType, firstWorkInstruction.getUnit(), inEcOperations, inContext);
            // The previous unit's instruction and slot act as the forward container and the
            // current ones as the aft, so a twin pair is checked when the second of the two is
            // reached.
            addRelatedTwinWorkInstructions(inChe,
                    firstWorkInstruction,
                    slotName,
                    previousWorkInstruction,
                    previousSlotName, inContext);
            // Updated only after every check for this unit has passed.
            previousWorkInstruction = firstWorkInstruction;
            previousSlotName = slotName;
        }

        // Covers the case where no positions were given at all: the planned slots of a two-unit
        // move are then checked for adjacency.
        validateWiPosGetFromXd(inWorkInstructions, inUnitAndPositions, inChe, inContext);

    }

    // Reads the raw positions of the first two units; a missing second unit counts as blank. Only
    // when both are blank and there are exactly two non-null work instruction lists, each
    // non-empty, is the first instruction of each list passed to the twin check with its planned
    // loc slot. Instructions without a loc slot skip the check.
    private void validateWiPosGetFromXd(@NotNull List<List<WorkInstruction>> inWorkInstructions,
                                        @NotNull List<UnitAndPosition> inUnitAndPositions,
                                        @NotNull final Che inChe,
                                        @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {

        //getting unit and position
        final ListIterator<UnitAndPosition> unitIteratorToCheckPosValidation = inUnitAndPositions.listIterator();

        String fwdContainerSlot = getSlotFromUnitPosition(unitIteratorToCheckPosValidation);
        String aftContainerSlot = getSlotFromUnitPosition(unitIteratorToCheckPosValidation);
        if (StringUtils.isBlank(fwdContainerSlot) && StringUtils.isBlank(aftContainerSlot)) {
            if (inWorkInstructions.size() == 2 && inWorkInstructions.get(0) != null && inWorkInstructions.get(1)
                    != null) {
                // here we are getting first element from the list of items
                if (inWorkInstructions.get(0).listIterator().hasNext()
                        && inWorkInstructions.get(1).listIterator().hasNext()) {
                    final WorkInstruction fwdWi = inWorkInstructions.get(0).listIterator().next();
                    final WorkInstruction aftWi = inWorkInstructions.get(1).listIterator().next();
                    if (fwdWi.getLocSlot() != null && aftWi.getLocSlot() != null) {
                        addRelatedTwinWorkInstructions(inChe,
                                fwdWi,
                                fwdWi.getLocSlot(),
                                aftWi,
                                aftWi.getLocSlot(),
                                inContext);
                    }

                }
            }

        }

    }

    // Advances the shared iterator, so consecutive calls return consecutive units. Returns null
    // once the units are exhausted, and returns the position untrimmed.
    private String getSlotFromUnitPosition(final ListIterator<UnitAndPosition> inUnitIteratorToCheckPosValidation) {
        if (inUnitIteratorToCheckPosValidation.hasNext()) {
            UnitAndPosition unitAndPosition = inUnitIteratorToCheckPosValidation.next();
            return unitAndPosition.getPosition();
        }
        return null;
    }

    // Applies only to RMG or RTG CHEs that are twin-lift capable, and only when a previous
    // instruction with a non-blank slot exists. The previous instruction is the forward container
    // and the current one the aft. Positionables are resolved by move kind, and if either is
    // missing the method returns without error. Positions that RefIDPositionHandler does not
    // report as adjacent throw YARD_POSITIONS_ARE_NOT_ADJACENT, with both natural keys and both
    // slots.
    private void addRelatedTwinWorkInstructions(@NotNull Che inChe,
                                                @NotNull WorkInstruction inWorkInstruction,
                                                @NotNull String inSlotName,
                                                @Nullable WorkInstruction inPreviousWorkInstruction,
                                                @NotNull String inPreviousSlotName,
                                                @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {

        if (TWIN_JOBLIST_CHE_KINDS.contains(inChe.getCheKindEnum()) && inChe.getTwinLiftCapable()) {
            if (inPreviousWorkInstruction != null && !StringUtils.isBlank(inPreviousSlotName)) {
                Container fwdContainer = inPreviousWorkInstruction.getContainer();
                Container aftContainer = inWorkInstruction.getContainer();
                // A blank aft slot ends the check quietly rather than failing it.
                if (StringUtils.isBlank(inSlotName)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Twin: Unable to validate yard pos, As the position supplied for "
                                                   + "fwd container %s And aft container %s are blank for %s",
                                fwdContainer.toLogString(),
                                aftContainer.toLogString(),
                                inChe.toLogString()));
                    }
                    return;
                }

                String fwdSlotName = inPreviousSlotName;
                String aftSlotName = inSlotName;
                RefIDPositionHandler refIDPositionHandler = new RefIDPositionHandler(inContext);
                DoubleValue<IPositionable, IPositionable> retVal =
                        new DoubleValue<IPositionable, IPositionable>(
                                refIDPositionHandler.getPositionalByMoveKind(inPreviousWorkInstruction),
                                refIDPositionHandler.getPositionalByMoveKind(inWorkInstruction));

                IPositionable fwdPositionable = retVal.getFirst();
                IPositionable aftPositionable = retVal.getSecond();
                if (fwdPositionable == null || aftPositionable == null) {
                    if (LOGGER.isDebugEnabled()) {
                        if (fwdPositionable == null) {
                            LOGGER.debug(String.format("FWD Container %s, Positionaable value is NULL",
                                    fwdContainer.toLogString()));
                        }
                        if (aftPositionable == null) {
                            LOGGER.debug(String.format("AFT Container %s, Positionaable value is NULL",
                                    aftContainer.toLogString()));
                        }
                    }
                    return;
                }
                boolean isPositionsAreAdjacentForTwinCompatable = refIDPositionHandler.isRefIdsAjacent(fwdSlotName,
                        aftSlotName,
                        fwdContainer,
                        aftContainer,
                        fwdPositionable,
                        aftPositionable);

                // Non-adjacent slots for a twin pair stop the completion, and the user sees both
                // containers and the slots that were given.
                if (!isPositionsAreAdjacentForTwinCompatable) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("FWD Container %s And AFT Container %s are twined, But the "
                                                   + "positions are not Adjacent For TwinCompatable",
                                fwdContainer.toLogString(),
                                aftContainer.toLogString()));

                    }
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.YARD_POSITIONS_ARE_NOT_ADJACENT,
                            null,
                            fwdContainer.getNaturalKey(),
                            fwdSlotName,
                            aftContainer.getNaturalKey(),
                            aftSlotName), true);
                }
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Provided pos %s of fwd Cntr %s and %s of aft Cntr %s "
                                               + "are not adjacent positions for twin Compatable containers",
                            fwdPositionable.toLogString(),
                            fwdContainer.toLogString(),
                            aftPositionable.toLogString(),
                            aftContainer.toLogString()));
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(
                            "No processing of related work instructions because previous slot %s "
                            + "blank, and previousWorkInstruction %s null",
                            StringUtils.isBlank(inPreviousSlotName) ? "is" : "is not",
                            inPreviousWorkInstruction == null ? "is" : "is not"));
                }
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Che type is not RMG/RTG or che is not twin lift capable"));
            }
        }
    }

    /**
     * @param inCheName        Che name
     * @param inXmlRdtUnits    xmlRdt Units
     * @param inTruckLicense   truck license
     * @param inEcn4Context    current ECN context
     * @return DomainModelData
     */
    @NotNull
    private DomainModelData getDomainModelData(@NotNull final CheNaturalKey inCheName,
                                               @NotNull final List<XmlRdtUnit> inXmlRdtUnits,
                                               @Nullable final String inTruckLicense,
                                               @NotNull final IEcn4Context inEcn4Context)
            throws XmlRdtStateTransitionException {


        // All domain reads happen inside the builder's read action, so the data is gathered before
        // any write in perform.
        DomainModelDataBuilder domainModelDataBuilder =
                new DomainModelDataBuilder(inCheName, inXmlRdtUnits, inTruckLicense, inEcn4Context);
        return domainModelDataBuilder.build();

    }


    // True only when a position entry exists, a position name was resolved, no ITV name was sent
    // and a chassis name was. In that case getUnitAndPosition attaches no ITV and does not take
    // the chassis from an ITV.
    private boolean isOnUnattachedChassis(@Nullable XmlRdtContainerPosition inXmlRdtContainerPosition,
                                          @Nullable String inPositionNameCaseInsensitive) {
        if (inXmlRdtContainerPosition == null) {
            return false;
        }
        if (inPositionNameCaseInsensitive == null) {
            return false;
        }

        final String chassisName = inXmlRdtContainerPosition.getChassis();
        final CheNaturalKey itvName = inXmlRdtContainerPosition.getCheName();
        return itvName == null && StringUtils.isNotBlank(chassisName);
    }


    @Nullable
    private static Che getItvChe(@NotNull String inEquipmentId,
                                 @NotNull CheHandler inCheHandler,
                                 @NotNull XmlRdtContainerPosition inXmlRdtContainerPosition,
                                 @Nullable String inPositionNameCaseInsensitive,
                                 CheNaturalKey inCheName)
            throws XmlRdtStateTransitionException {
        // Only a position matching EcOperations.NO_SLOT_PATTERN needs an ITV; any other position,
        // or none, returns null without checking the ITV fields.
        if (inPositionNameCaseInsensitive == null) {
            return null;
        }
        final Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(inPositionNameCaseInsensitive);
        if (!m.matches()) {
            return null;
        }
        final CheNaturalKey itvName = inXmlRdtContainerPosition.getCheName();
        // An ITV name that is absent or unknown is reported as
        // CANNOT_PLACE_CONTAINER_ON_INVALID_ITV, with the equipment id, the CHE name and the
        // message CHID passed twice.
        final Che itv = itvName != null ? inCheHandler.getCheByNaturalKey(itvName) : null;
        if (itv == null) {
            final String itvCHID = inXmlRdtContainerPosition.getCHID();
            throw new XmlRdtStateTransitionException(
                    XmlRdtError.create(XmlRdtErrorCode.CANNOT_PLACE_CONTAINER_ON_INVALID_ITV, null,
                            inEquipmentId,
                            inCheName,
                            itvCHID,
                            itvCHID),
                    true);
        }
        return itv;
    }


    // Notifies the TBD unit merger of the IFT move before any completion work. A
    // ValidationException and any other exception get the same message and CANNOT_COMPLETE_IFT_JOB
    // code, and differ only in the trailing flag passed to handleExecutionException.
    private static void handleIFTMoveNotification(@NotNull final Container inContainer,
                                                  @NotNull final String inTruckLicense,
                                                  @NotNull final IEcn4Context inContext)
            throws XmlRdtStateTransitionException {
        ITbdUnitManager tbdUnitManager = inContext.getTbdUnitManager();
        ITbdUnitMerger tbdUnitMerger = tbdUnitManager.getTbdUnitMerger();
        try {
            tbdUnitMerger.notifyIFTMove(inTruckLicense, inContainer);
        } catch (ValidationException ve) {
            String message = String.format("Error handling IFT complete message: Unable to validate "
                                           + "%s being moved by %s",
                    inContainer.toLogString(),
                    inTruckLicense);
            handleExecutionException(ve,
                    message,
                    XmlRdtErrorCode.CANNOT_COMPLETE_IFT_JOB,
                    LOGGER,
                    true);
        } catch (Exception e) {
            String message = String.format("Error handling IFT complete message: Unable to validate "
                                           + "%s being moved by %s",
                    inContainer.toLogString(),
                    inTruckLicense);
            handleExecutionException(e,
                    message,
                    XmlRdtErrorCode.CANNOT_COMPLETE_IFT_JOB,
                    LOGGER, false);
        }
    }

    /**
     * Holds helper methods and stores data derived from the domain model - getting it may involve interaction with the
     * database and running in an action.
     */
    private class DomainModelData {
        /**
         * Set once in the constructor, which throws before finishing if the CHE or work assignment
         * cannot be found. The getters therefore never return null for a built instance.
         */
        @Nullable
        private final Che _che;
        @Nullable
        private final WorkAssignment _dispatchedWorkAssignment;
        /**
         * Not final because getUnitAndPosition fills it at the end of the constructor. It holds
         * one entry per message unit, in message order.
         */
        @NotNull
        private UnitAndPosition[] _unitAndPosition;
        /**
         * One list per handled unit, in the order of handledUnits, each holding that unit's active
         * work instructions sorted by move stage and move number. A null unit yields an empty
         * list.
         */
        @NotNull
        private final List<List<WorkInstruction>> _workInstructions;

        /**
         * @param inDomainModelDataBuilder The Domain model data builder that contain the proper data to build this DMD
         * @throws XmlRdtStateTransitionException the list of xmlRdtUnits and the work assignments must be have the same
         *                                        size and there must be at least one xmlRdtUnit.  Furthermore we must
         *                                        have a truck license is the IFT and must not have one
         *                                        if not an ift.
         */
        private DomainModelData(@NotNull DomainModelDataBuilder inDomainModelDataBuilder)
                throws XmlRdtStateTransitionException {

            // Runs inside the builder's read action. The checks below throw in this order: unknown
            // CHE, no current work assignment, an invalid logical block that is not a rail
            // discharge, a unit count mismatch, a missing IFT truck license, an unexpected
            // license, an IFT with more than one unit. Example: two message units against one
            // handled unit gives INVALID_NR_OF_DROP_POSITIONS with 2 and 1.
            CheHandler cheHandler = new CheHandler(inDomainModelDataBuilder._context);
            _che = DomainObjectHandler.replicate(
            cheHandler.getCheByNaturalKey(inDomainModelDataBuilder._cheName), 0
            );
            if (_che == null) {
                throw new XmlRdtStateTransitionException(
                        XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inDomainModelDataBuilder._cheName), true
                );
            }
            _dispatchedWorkAssignment = DomainObjectHandler.replicate(
                    _che.getCurrentWorkAssignment(inDomainModelDataBuilder._context), 0
            );
            if (_dispatchedWorkAssignment == null) {
                throw new XmlRdtStateTransitionException(
                        XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inDomainModelDataBuilder._context));
            }
            // A work assignment planned to an invalid logical block may only be completed for a rail discharge
            if (_dispatchedWorkAssignment.isPlannedToInvalidLogicalBlock(inDomainModelDataBuilder._context)) {
                // A rail discharge is the only case allowed to complete although it was planned to
                // an invalid logical block; every other case gets CANNOT_COMPLETE_TO_EC_OR_FTD.
                Boolean isRailDischarge = _dispatchedWorkAssignment.isARailDischarge(inDomainModelDataBuilder._context);
                if (!isRailDischarge) {
                    throw new XmlRdtStateTransitionException(
                            XmlRdtError.create(XmlRdtErrorCode.CANNOT_COMPLETE_TO_EC_OR_FTD, null));
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format(
                                "Allow %s to complete for rail discharge cases - even though its planned invalid",
                                _dispatchedWorkAssignment.toLogString()));
                    }
                }
            }
            List<IUnit> handledUnits = DomainObjectHandler.replicate(
                    _dispatchedWorkAssignment.getHandledUnits(inDomainModelDataBuilder._context), 0
            );
            _workInstructions = ImmutableList.copyOf(
                    Iterables.transform(handledUnits, new Function<IUnit, List<WorkInstruction>>() {
                        @Override
                        public List<WorkInstruction> apply(@Nullable IUnit inIUnit) {
                            return inIUnit != null ?
                                    DomainObjectHandler.replicate(
                                            inIUnit.getActiveWorkInstructionsByMoveStageAndMoveNumber(
                                                    inDomainModelDataBuilder._context
                                            ), 0
                                    ) : Collections.<WorkInstruction>emptyList();
                        }
                    })
            );
            // Do an initial sanity check comparing the XmlRdtUnits to the handled units.  Make sure we have the
            // same number of each and that there is at least one message element.
            if (inDomainModelDataBuilder._xmlRdtUnits.size() != handledUnits.size() || inDomainModelDataBuilder._xmlRdtUnits.isEmpty()) {
                throw new XmlRdtStateTransitionException(
                        XmlRdtError.create(XmlRdtErrorCode.INVALID_NR_OF_DROP_POSITIONS,
                                null, inDomainModelDataBuilder._xmlRdtUnits.size(), handledUnits.size()));
            }

            // If we are an IFT we should have a truck license
            Boolean isPlannedToIFT =
            _dispatchedWorkAssignment.isPlannedToIFT(inDomainModelDataBuilder._context);
            if (isPlannedToIFT) {
                // For an IFT, the license is checked with isBlank, so both null and whitespace
                // fail.
                if(StringUtils.isBlank(inDomainModelDataBuilder._truckLicense)) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_TRUCKLICENSE_SPECIFIED,
                    null), true);
                }
            }
            // otherwise if we are not an IFT we should not have a truck license
            if (!isPlannedToIFT) {
                // For a non-IFT move, any non-null license is refused, even a blank one.
                if(inDomainModelDataBuilder._truckLicense != null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.TRUCKLICENSE_SPECIFIED,
                            null));
                }
            }

            // if the dispatched WI represents an IFT move it must have only one container
            if (isPlannedToIFT && handledUnits.size() != 1) {
                throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.IFT_MOVE_FOR_ONE_CONTAINER,
                                null),
                                true);
            }

            // Runs last, so every count and license rule has already passed and the array size
            // matches the message units exactly.
            getUnitAndPosition(inDomainModelDataBuilder, cheHandler, handledUnits);
        }

        /**
         * The first handled unit decides whether every message unit is looked up as a container or
         * as a TBD unit. Each unit must exist and be handled by the dispatched assignment. The
         * position name is the message value if it is non-blank. Otherwise it is the planned slot,
         * but only when that slot holds an unattached chassis. The name is upper-cased without
         * trimming. Index i follows message order, and the size check in the constructor keeps it
         * inside the array.
         */
        private void getUnitAndPosition(DomainModelDataBuilder inDomainModelDataBuilder, CheHandler inCheHandler, List<IUnit> inHandledUnits) throws XmlRdtStateTransitionException {
            ContainerHandler containerHandler = new ContainerHandler(inDomainModelDataBuilder._context);
            TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(inDomainModelDataBuilder._context);
            boolean handlingContainer = inHandledUnits.get(0).isAContainer();
            // Build the unit and position and also make sure that we can resolve all of the units.
            _unitAndPosition = new UnitAndPosition[inHandledUnits.size()];
            int i = 0;
            for (XmlRdtUnit xmlRdtUnit : inDomainModelDataBuilder._xmlRdtUnits) {
                String equipmentId = xmlRdtUnit.getEquipmentId();
                // resolve the equipmentId to a container or a TBD unit.
                IUnit unit = handlingContainer
                        ? containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(equipmentId))
                        : tbdUnitHandler.getTbdUnitByNaturalKey(TbdUnitNaturalKey.get(equipmentId));
                if (unit == null) {
                    throw new XmlRdtStateTransitionException(
                            XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, equipmentId));
                }
                // Unreachable from the constructor, which already rejected a missing assignment.
                if (_dispatchedWorkAssignment == null) {
                    LOGGER.error("Cannot continue because the dispatched work assignment is null");
                    return;
                }
                if (!_dispatchedWorkAssignment.containsHandledUnit(unit, inDomainModelDataBuilder._context)) {
                    throw new XmlRdtStateTransitionException(
                            XmlRdtError.create(XmlRdtErrorCode.CONTAINER_NOT_HANDLED, null,
                                    equipmentId, _dispatchedWorkAssignment.getNaturalKey()));
                }
                // The unit stored in UnitAndPosition is the replicate, not the unit returned by
                // the handler.
                IUnit unitReplicant = handlingContainer ? (Container)unit.replicate(0) : (TbdUnit)unit.replicate(0);
                XmlRdtContainerPosition xmlRdtContainerPosition = xmlRdtUnit.getPosition();
                WorkInstruction workInstructionForUnit =
                        _dispatchedWorkAssignment.getWorkInstructionForUnit(unitReplicant, inDomainModelDataBuilder._context);
                String plannedLocation =
                        workInstructionForUnit != null && StringUtils.isNotBlank(
                                getUnattachedChassisId(workInstructionForUnit, inDomainModelDataBuilder._context))
                                ? workInstructionForUnit.getLocSlot() : null;

                String positionName = xmlRdtContainerPosition != null && StringUtils.isNotBlank(xmlRdtContainerPosition.getPositionName())
                        ? xmlRdtContainerPosition.getPositionName() : plannedLocation;

                String positionNameCaseInsensitive =
                        positionName != null ? positionName
                                .toUpperCase() : null; // do this here so we don't horse around in 2 places
                // TKPS is converted to a loc slot on the carriage and turned into a string. A
                // blank result or "0" means no position on the carriage, so tkps is left unset.
                // The raw TKPS is also validated by PositionOnEquipmentHelper, which can throw.
                String customContainerPositionPosition = xmlRdtContainerPosition != null ? String.valueOf(
                                                        XmlRdtJposType.getLocSlotOnCarriageFromCustomString(xmlRdtContainerPosition.getTKPS())) : null;
                PositionOnEquipmentHelper.validatePositionOnCarriage(xmlRdtContainerPosition != null ?
                                                        xmlRdtContainerPosition.getTKPS() : null);

                String containerPosition = StringUtils.isNotBlank(customContainerPositionPosition) &&
                        !customContainerPositionPosition.equals("0") ? customContainerPositionPosition : null;
                UnitAndPosition.Builder builder = new UnitAndPosition.Builder(unitReplicant,
                        positionNameCaseInsensitive,
                        null,
                        inDomainModelDataBuilder._context);
                WorkInstruction workInstruction = _dispatchedWorkAssignment.getWorkInstructionForUnit(unitReplicant, inDomainModelDataBuilder._context);
                // The work instruction is attached as the positionable only when a position name
                // exists, so a unit without a position keeps the builder default.
                if (positionNameCaseInsensitive != null && workInstruction != null) {
                    builder.positionable(workInstruction);
                }
                final boolean isOnUnattachedChassis = isOnUnattachedChassis(xmlRdtContainerPosition,
                        positionNameCaseInsensitive);
                // Looked up whenever a position entry exists, including for an unattached chassis,
                // so a position matching the no-slot pattern with no valid ITV still throws here.
                final Che itv = xmlRdtContainerPosition != null
                        ? getItvChe(equipmentId, inCheHandler, xmlRdtContainerPosition,
                        positionNameCaseInsensitive, inDomainModelDataBuilder._cheName)
                        : null;
                // On an unattached chassis, the ITV is deliberately not attached to the unit and
                // position.
                if (!isOnUnattachedChassis) {
                    final Che itvReplicant = itv != null ?
                            (Che)itv.replicate(0) : null;
                    if (itvReplicant != null)
                        builder.itv(itvReplicant);
                }
                // A chassis standing at the named yard slot is resolved as the last fallback for
                // the chassis id.
                final Container equipment = StringUtils.isNotBlank(positionNameCaseInsensitive) ?
                        ChassisOperations.resolveChassisFromYardLocSlot(inDomainModelDataBuilder._context, positionNameCaseInsensitive) : null;
                final String chassisIdFromPosition = equipment != null ? equipment.getEquipmentId() : null;
                final CheECState itvState = itv != null ?
                        itv.getECState() : null;
                final String itvAttachedChassisId = itvState != null ? itvState.getAttachedChassisId() : null;
                final String chassis;
                // Chassis precedence: first the ITV's attached chassis, unless the unit is on an
                // unattached chassis, then the message chassis, then the chassis found at the yard
                // slot. Example: the ITV state says X and the message says Y, so X is used and
                // logged at info.
                if (!isOnUnattachedChassis && !StringUtils.isEmpty(itvAttachedChassisId)) {
                    LOGGER.info(String.format("UnitAndPosition sets chassis='%s' from ITV %s", itvAttachedChassisId, itv.getFullName()));
                    chassis = itvAttachedChassisId;
                } else {
                    chassis = xmlRdtContainerPosition != null && StringUtils.isNotBlank(xmlRdtContainerPosition.getChassis()) ?
                            xmlRdtContainerPosition.getChassis() : chassisIdFromPosition;
                }
                // tkps and chassis are only set when known, so the builder keeps its own values
                // otherwise.
                if (containerPosition != null)
                    builder.tkps(containerPosition); // Only set position onCarrige if not null
                if (chassis != null)
                    builder.chassis(chassis);
                UnitAndPosition unitAndPosition = builder.build();
                _unitAndPosition[i] = unitAndPosition;
                i++;
            }
        }

        @Nullable
        public Che getChe() {
            return _che;
        }

        @Nullable
        public WorkAssignment getDispatchedWorkAssignment() {
            return _dispatchedWorkAssignment;
        }

        @NotNull
        public UnitAndPosition[] getUnitAndPosition() {
            return _unitAndPosition;
        }

        @NotNull
        public List<WorkInstruction>filterNullGetFirstElementInList(@NotNull List<WorkInstruction> inWorkInstructionList) {
            final List<WorkInstruction> cheWorkInstructions =
                    Lists.newArrayList(Iterables.filter(inWorkInstructionList, new Predicate<WorkInstruction>() {
                        @Override
                        public boolean apply(@Nullable WorkInstruction inWorkInstruction) {
                            return inWorkInstruction != null;
                        }
                    }));

            return cheWorkInstructions.isEmpty() ?
                    Collections.<WorkInstruction>emptyList() :
                    Lists.newArrayList(cheWorkInstructions.get(0));
        }

        @NotNull
        public List<List<WorkInstruction>> filterNullValuesFromList(@NotNull List<List<WorkInstruction>> inWorkInstructionList) {
            List<List<WorkInstruction>> workInstructions =
                    Lists.newArrayList(Iterables.filter(inWorkInstructionList, new Predicate<List>() {
                        @Override
                        public boolean apply(@Nullable List inListElement) {
                            return inListElement != null;
                        }
                    }));
            return workInstructions;
        }

        @NotNull
        public List<WorkInstruction> getFirstWorkInstructions() {
            List<List<WorkInstruction>> workInstructions = filterNullValuesFromList(_workInstructions);
            return workInstructions.isEmpty() ?
                    Collections.<WorkInstruction>emptyList() : filterNullGetFirstElementInList(workInstructions.get(0));
        }

        @NotNull
        public final List<WorkInstruction> getDispatchedWorkInstructions(final IEcn4Context inContext) {
            AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(inContext) {
                @Override
                protected void run(final ActionResult<List<WorkInstruction>> inResult) {
                    if (_dispatchedWorkAssignment == null) {
                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug("No work assignment found");
                        inResult.setResultValue(null);
                        return;
                    }
                    inResult.setResultValue(
                            DomainObjectHandler.replicate(
                                    _dispatchedWorkAssignment.getWorkInstructions(inContext), 0
                            )
                    );
                }
            };
            ActionResult<List<WorkInstruction>> retVal = action.execute();
            retVal.throwExceptionIfExists();
            List<WorkInstruction> workInstructions = retVal.getResultValue();
            return workInstructions == null ? Collections.<WorkInstruction> emptyList() : workInstructions;
        }

        @NotNull
        public final List<List<WorkInstruction>> getAllWorkInstructions() {
            return _workInstructions;
        }

    }

    // Holds the request inputs until build runs the DomainModelData constructor inside a read
    // action. It is an inner class, so the action can reach the outer handler and logger.
    private class DomainModelDataBuilder {

        @NotNull
        private final CheNaturalKey _cheName;
        @NotNull
        private final List<XmlRdtUnit> _xmlRdtUnits;
        @Nullable
        private final String _truckLicense;
        @NotNull
        private final IEcn4Context _context;


        /**
         * Stores the references as given; nothing is checked here, and all validation happens in
         * the DomainModelData constructor.
         */
        private DomainModelDataBuilder(@NotNull final CheNaturalKey inCheName,
                                       @NotNull final List<XmlRdtUnit> inXmlRdtUnits,
                                       @Nullable final String inTruckLicense,
                                       @NotNull final IEcn4Context inEcn4Context) {
            _cheName = inCheName;
            _xmlRdtUnits= inXmlRdtUnits;
            _truckLicense = inTruckLicense;
            _context = inEcn4Context;
        }

        /**
         * handleInputException processes any failure recorded in the action result, including the
         * constructor's XmlRdtStateTransitionExceptions, with CANNOT_COMPLETE_JOB as the fallback
         * code. A null result after that is treated as an IllegalArgumentException.
         */
        private DomainModelData build()
                throws  XmlRdtStateTransitionException {
            AbstractAction<DomainModelData> action = new AbstractReadAction<DomainModelData>(_context) {
                @Override
                protected void run(final ActionResult<DomainModelData> inResult)
                        throws XmlRdtStateTransitionException {
                    inResult.setResultValue(new DomainModelData(DomainModelDataBuilder.this));
                }
            };

            ActionResult<DomainModelData> retVal = action.execute();
            handleInputException(retVal,
                    "Error processing completion request",
                    XmlRdtErrorCode.CANNOT_COMPLETE_JOB,
                    LOGGER);
            final DomainModelData domainModelData = retVal.getResultValue();
            if (domainModelData == null) {
                throw new IllegalArgumentException("No work Instructions were found during container pull.");
            }
            return domainModelData;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(CompleteStateTransitionEvent.class);


    // Only these CHE kinds, and only when the CHE is twin-lift capable, get the twin yard
    // adjacency check.
    private static final EnumSet<CheKind> TWIN_JOBLIST_CHE_KINDS = EnumSet.of(CheKind.RMG, CheKind.RTG);

}
