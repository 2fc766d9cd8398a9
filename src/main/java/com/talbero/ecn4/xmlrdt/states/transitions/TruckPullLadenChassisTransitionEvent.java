/*
 * Handles a truck (CHE) pulling laden equipment. It first works out which equipment keys are being
 * pulled: from the message units, then from the primary units at the reported position, then from
 * chassis IDs on the CHE positions. It builds PulledData from those keys, merges TBD dispatched
 * units, and then decides whether the pulled equipment must replace the dispatched equipment. That
 * replacement is either a housekeeping chassis swap that dispatches a new assignment, or a
 * container swap through swapPulledForDispatched. It then performs the lift-for-carry on the
 * chosen assignment and inventories a plan-less chassis at the pull position. Finally it sets the
 * trailer status and releases an ASC transfer point when the position is one.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.Ordering;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.PulledData;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.ecn4.xmlrdt.states.conditions.TbdUnitStateTransitionHelper;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Pull transition for laden equipment. Helpers called without qualification, such as
 * getPositionString, getNextWorkInstruction, inventoryLadenChassis, setTrailerStatus,
 * updateTransferPoint and handleExecutionException, are inherited through
 * BasePullParkTransitionEvent.
 */
public final class TruckPullLadenChassisTransitionEvent extends BasePullParkTransitionEvent {

    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
            throws StateMachineException {
        // Formatting happens only when debug logging is on, so the String.format cost is skipped
        // otherwise.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing truck pull laden transition action from [%s] to [%s]...", inFrom, inTo));
        }

        // CONTEXT and MESSAGE request attributes are preconditions. If either is missing, an
        // IllegalArgumentException is thrown rather than an XmlRdt error, so no RDT error code is
        // produced.
        final IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // The CHE name is required because both the CHE lookup and PulledData.getPulledData are
        // keyed by it.
        final CheNaturalKey itvName = message.getCheName();
        if (itvName == null) {
            throw new IllegalArgumentException("Cannot pull when the CHE name has not been supplied.");
        }

        String formId = message.getFormId();
        final XmlRdtActionType rdtActionType = message.getActionEnum();
        // A blank form id marks the request as a PDS message. That flag controls the yard-slot
        // validation below and the trailer-status update in the failure path.
        final boolean isPdsMessage = StringUtils.isBlank(formId);

        final List<String> unitKeys = new ArrayList<String>();
        List<XmlRdtUnit> xmlRdtUnits = message.getUnits();
        List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();
        // The position may come back empty, which disables the position-based unit lookup. The
        // final copy exists because the anonymous read action and the transfer-zone action capture
        // it, and captured locals must be final.
        String inPosition = getPositionString(itvName, xmlRdtUnits, xmlRdtPositions);
        final String pullPositionString = inPosition;


        EcOperations ecOperations = new EcOperations(context);
        // Equipment IDs named explicitly in the message take precedence. Blank IDs are skipped, so
        // a message whose units all have blank IDs falls through to the position lookup.
        for (XmlRdtUnit xmlRdtUnit : xmlRdtUnits) {
            if (StringUtils.isNotBlank(xmlRdtUnit.getEquipmentId())) {
                unitKeys.add(xmlRdtUnit.getEquipmentId());
            }
        }

        // This branch is taken only when a position was reported and no unit was named. For a PDS
        // message that also carries no chassis ID, the position must be a valid yard slot,
        // otherwise INVALID_YARD_POSITION is raised.
        if (!inPosition.isEmpty() && unitKeys.isEmpty()) {
            boolean pdsPullWithNoEquipmentSpecified = isPdsMessage && StringUtils.isBlank(message.getChassisID());
            if (pdsPullWithNoEquipmentSpecified) {
                if (!ecOperations.isValidYardSlotPosition(inPosition)) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(
                            XmlRdtErrorCode.INVALID_YARD_POSITION, null, inPosition), true);
                }
            }

            final ContainerHandler containerHandler = new ContainerHandler(context);
            // The slot lookup runs inside an AbstractReadAction, and its result is read back from
            // the ActionResult. A null list simply adds no keys.
            AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(context) {
                @Override
                protected void run(@NotNull ActionResult<List<Container>> inResult) {

                    inResult.setResultValue(containerHandler.getPrimaryUnitsFromLocSlot(pullPositionString, context));
                }
            };
            ActionResult<List<Container>> actionResult = action.execute();

            final List<Container> primaryUnitsInPos = actionResult.getResultValue();
            if (primaryUnitsInPos != null) {
                for (Container primaryUnit : primaryUnitsInPos) {
                    unitKeys.add(primaryUnit.getEquipmentId());
                }
            }
        }

        // This is the last fallback. A chassis ID on a CHE position is used only if a container
        // with that natural key exists, so unknown IDs are silently dropped.
        if (unitKeys.isEmpty()) {
            for (XmlRdtPosition position : xmlRdtPositions) {
                String chassisID = position.getChassisID();
                if (StringUtils.isNotBlank(chassisID)) {
                    Container truck = ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), context);
                    if (truck != null) {
                        unitKeys.add(chassisID);
                    }
                }
            }
        }

        // The CHE must exist. Its trailer-attached flag is only logged here; the trailer status
        // actually applied later comes from PulledData.
        final Che che = ChassisOperations.getCheFromNaturalKey(itvName, context);
        if (che == null) {
            throw new IllegalArgumentException("No che found with natural key >" + itvName + "<");
        }
        boolean isTrailerAttached = che.getCheECState().isTrailerAttached();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("trailer status for %s is %s", che.toLogString(), isTrailerAttached));
        }

        // Every source came up empty. For example, a message with no units, an empty position and
        // positions without chassis IDs ends here with NO_UNITS_SPECIFIED_FOR_TRUCK_PULL.
        if (unitKeys.isEmpty()) {
            throw new XmlRdtStateTransitionException(
                    XmlRdtError.create(XmlRdtErrorCode.NO_UNITS_SPECIFIED_FOR_TRUCK_PULL, null), true);
        }

        // This must run before PulledData.getPulledData, which reads unitKeys, so any keys it puts
        // into the list become part of the pull.
        getPairedContainerIfAny(unitKeys, context);

        final PulledData pulledData = PulledData.getPulledData(itvName, unitKeys, context);

        // The TBD merge runs before the swap decisions below, which inspect the dispatched and
        // pulled unit lists.
        handleTbdUnitMerge(pulledData, context);

        WorkAssignment dispatchedWorkAssignment = pulledData.getDispatchedWorkAssignment();
        List<IKeyHolder<WorkInstruction>> pulledWorkInstructions = pulledData.getPulledWorkInstructions();
        HasTrailer trailerStatus = pulledData.getTrailerStatus();
        String chassisID = pulledData.getChassisId();

        // By default the lift is performed against the dispatched assignment; the swap branches
        // may replace it.
        WorkAssignment selectedWorkAssignment = dispatchedWorkAssignment;

        // There are two swap paths. In the housekeeping chassis path, a new assignment is
        // dispatched for the pulled chassis and the pulled work instructions are replaced by that
        // chassis's next one. If the first pulled unit is not a container, or it has no next work
        // instruction, perform returns before the lift, the trailer status and the transfer-point
        // update. In the other path, a null result from the container swap falls back to the
        // dispatched assignment.
        if (isSwappable(pulledData, context)) {
            if (isHousekeepingChassisSwapByXPS(pulledData, context)) {
                WorkAssignment newSwappedAssignment = swapChassisIfNeeded(pulledData, inStateContext, context);

                // get(0) cannot fail here because isSwappable returns true only when there is at
                // least one pulled unit.
                IUnit unitToSwap = pulledData.getPulledUnits().get(0);
                Container chassisToSwap = unitToSwap.isAContainer()? (Container)unitToSwap: null;
                if (chassisToSwap == null) {
                    return;
                }
                WorkInstruction newWorkInstructionForChassis = getNextWorkInstruction(chassisToSwap, context);
                if (newWorkInstructionForChassis == null) {
                    return;
                }
                pulledWorkInstructions = Arrays.asList(newWorkInstructionForChassis.getKeyHolder());
                selectedWorkAssignment = newSwappedAssignment;
            } else {
                WorkAssignment pulledWorkAssignment = swapPulledContainerWithDispatchedContainer(context, pulledData);
                selectedWorkAssignment = pulledWorkAssignment != null? pulledWorkAssignment: dispatchedWorkAssignment;
            }
        }

        try {
            ecOperations.processLiftForCarryAction(selectedWorkAssignment, inPosition, pulledWorkInstructions);

            // An empty pulled-unit list is only logged; processing continues to the chassis check.
            if (pulledData.getPulledUnits().isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("No pulled unit details are found  %s", pulledData.getPulledUnits().size()));
                }
            }
            // When PulledData names a chassis, a single read action fetches the chassis and
            // whether it has an active work instruction. DoubleValue carries both values back out
            // of the action.
            if (StringUtils.isNotBlank(pulledData.getChassisId())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("pulling the laden chassis   %s", pulledData.getChassisId()));
                }

                final ContainerHandler handler = new ContainerHandler(context);
                AbstractAction<DoubleValue<Container, Boolean>> containerAbstractAction = new AbstractReadAction<DoubleValue<Container, Boolean>>(context) {
                    @Override
                    protected void run(ActionResult<DoubleValue<Container, Boolean>> inResult) {
                        Container pulledChassis = handler.getContainerByNaturalKey(ContainerNaturalKey.get(pulledData.getChassisId()));
                        Boolean isPulledChassisHasPlan = (pulledChassis != null
                                && (pulledChassis.getActiveWorkInstruction(context) != null));
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("pulledChassis  %s has plan %s", pulledChassis != null ? pulledChassis.getEquipmentId() : null, isPulledChassisHasPlan));
                        }

                        inResult.setResultValue(new DoubleValue<Container, Boolean>(pulledChassis, isPulledChassisHasPlan));
                    }
                };

                final ActionResult<DoubleValue<Container, Boolean>> containerActionResult = containerAbstractAction.execute();
                // A missing result or a null flag is treated as "no chassis" and "no plan", so the
                // lookup cannot cause a NullPointerException here.
                boolean isValidResult = containerActionResult != null && containerActionResult.getResultValue() != null;
                final Container chassis = isValidResult ? containerActionResult.getResultValue().getFirst() : null;
                boolean isChassisWithPlan = isValidResult && containerActionResult.getResultValue().getSecond() != null ?
                        containerActionResult.getResultValue().getSecond() : false;

                if (chassis == null) {
                    LOGGER.error("invalid chassis id found skipping the location update for laden chassis");
                } else {
                    // Only chassis-like equipment without an active plan is inventoried at the
                    // pull position. A chassis that has a plan is left to that plan.
                    if (chassis.isChassisLike() && !isChassisWithPlan) {
                        inventoryLadenChassis(selectedWorkAssignment, chassis, inPosition, rdtActionType != null ? rdtActionType.getName() : null, context);
                    }
                }
            }
        } catch (Exception e) {
            // For a PDS message with a known, existing chassis, the trailer status is still
            // recorded even though the lift failed, before the exception is handed to
            // handleExecutionException.
            if (isPdsMessage && StringUtils.isNotBlank(chassisID)) {
                Container chassis = ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), context);
                if (chassis != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("...Error during pull, but setting to has trailer %s", chassisID));
                    }
                    setTrailerStatus(trailerStatus, inStateContext, chassisID);
                }
            }

            // Any failure during the lift or the chassis update is reported under
            // INVALID_PAYLOAD_TRANSITON.
            handleExecutionException(e, "Error becoming laden",
                    XmlRdtErrorCode.INVALID_PAYLOAD_TRANSITON, LOGGER);
        }

        // trailerStatus and chassisID were read from PulledData before any swap, so they describe
        // the equipment that was physically pulled.
        setTrailerStatus(trailerStatus, inStateContext, chassisID);
        final String ascTransferPoint = pullPositionString;
        // When the pull position is an ASC transfer zone, the transfer point is marked UnOccupied
        // for the earliest work instruction of the selected assignment. throwExceptionIfExists
        // rethrows any failure raised inside the action.
        Boolean isTransferZone = TruckOperations.isASCTransferZonePosition(ascTransferPoint, context);
        if (isTransferZone) {
            final WorkAssignment workAssignment = selectedWorkAssignment;
            AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
                @Override
                protected void run(ActionResult<Void> inResult) {
                    WorkInstruction earliestWorkInstruction = workAssignment.getEarliestWorkInstruction(context);
                    updateTransferPoint(earliestWorkInstruction, null, ascTransferPoint, AscTransferPointStatusEnum.UnOccupied, context);
                }
            };
            ActionResult<Void> actionResult = action.execute();
            actionResult.throwExceptionIfExists();
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed truckLaden transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Returns true only when there are dispatched and pulled units, every pulled and dispatched
     * unit is a container, no pulled container matches a dispatched one by key, and the dispatch
     * is not to a matching pair. For example, dispatched [A] and pulled [B], with no pairing,
     * gives true. Pulled [A] instead validates that A is attached to the carrying CHE and then
     * returns false.
     */
    private boolean isSwappable(PulledData inPulledData, IEcn4Context inContext) throws XmlRdtStateTransitionException {
        if (inPulledData.getPulledWorkInstructions().size() > 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(".... pulling more than one WI, not swapping to housekeeping");
            }
        }

        if (inPulledData.getDispatchedUnits().isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(".... not dispatched any WI, not chassis housekeeping");
            }
            return false;
        }

        if (inPulledData.getDispatchedUnits().size() > 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....dispatched more than 1 WI, not dispatched chassis housekeeping move");
            }
        }
        if (inPulledData.getPulledUnits().isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....No units to pull, nothing to swap");
            }
            return false;
        }

        for (IUnit pulledUnit : inPulledData.getPulledUnits()) {
            final Container pulledContainer = pulledUnit.isAContainer() ? (Container) pulledUnit : null;
            if (pulledContainer == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("....No container pull, nothing to swap");
                }
                return false;
            }
            for (IUnit dispatchedUnit : inPulledData.getDispatchedUnits()) {
                final Container dispatchedContainer = dispatchedUnit.isAContainer() ? (Container) dispatchedUnit : null;
                if (dispatchedContainer == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("....No intended container, nothing to swap");
                    }
                    return false;
                }

                // The truck is pulling the very container it was dispatched for. The chassis
                // attachment is validated against the carrying CHE before reporting that no swap
                // is needed.
                if (dispatchedContainer.equalsByKey(pulledContainer)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("....Pulling dispatched container, nothing to swap");
                    }
                    final Che carryChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);
                    validateChassisPullAttached(inContext, carryChe, pulledContainer);
                    return false;
                }
            }
        }

        // A pull that matches a dispatched pair is treated as the dispatched work, not as a swap.
        if (isDispatchedToPairedContainers(inPulledData, inContext)) {
            return false;
        }

        return true;
    }

    /**
     * True only when exactly two units are dispatched and the container handler reports that the
     * dispatched and pulled units share the same unit combination. For example, dispatched [A, B]
     * as a pair and pulled [A, B] gives true, so no swap happens.
     */
    private boolean isDispatchedToPairedContainers(final PulledData inPulledData, IEcn4Context inContext) {
        if (inPulledData.getPulledUnits().isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("No pulled equipment found");
            }
            return false;
        }

        final ContainerHandler handler = new ContainerHandler(inContext);

        if (!inPulledData.getDispatchedUnits().isEmpty() && inPulledData.getDispatchedUnits().size() == 2) {
            boolean isEquipmentsHasSameCombo = handler.isAllEquipmentsHasSameUnitCombo(inPulledData.getDispatchedUnits(), inPulledData.getPulledUnits());
            if (isEquipmentsHasSameCombo) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Pulled and dispatched equipments unit combo are same");
                }
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Collects the next work instruction of each pulled container, sorts them by sequence number
     * and swaps them into the dispatched assignment. Returns null when the attachment validation
     * fails, or when no assignment results; the latter is reported under PULL_NOT_ALLOWED. When
     * the resulting assignment differs from the dispatched one, the CHE user receives a
     * SWAPPED_EMPTY_DELIVERY message.
     */
    @Nullable
    private WorkAssignment swapPulledContainerWithDispatchedContainer(IEcn4Context inContext, PulledData inPulledData) throws XmlRdtStateTransitionException {
        // The cast holds because isSwappable has already confirmed that every pulled unit is a
        // container.
        IUnit unitToSwap = inPulledData.getPulledUnits().get(0);
        Container pulledContainer = (Container)unitToSwap;
        Che carryChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);

        assert carryChe != null;
        List<WorkInstruction> dispatchedWorkInstructions = getWorkInstructionsFromWorkAssignment(inPulledData.getDispatchedWorkAssignment(), inContext);

        assert dispatchedWorkInstructions != null;
        final List<WorkInstruction> pulledWorkInstructions = new ArrayList<WorkInstruction>();
        final StringBuilder pulledWorkInstructionSummary = new StringBuilder();
        final StringBuilder pulledEquipment = new StringBuilder();
        final StringBuilder dispatchedEquipment = new StringBuilder();
        // Builds a space-separated list of dispatched container IDs for the user message.
        for (IUnit dispatchUnit : inPulledData.getDispatchedUnits()) {
            if (dispatchUnit != null && dispatchUnit.isAContainer()) {
                dispatchedEquipment.append(dispatchUnit.getEquipmentId());
                dispatchedEquipment.append(" ");
            }
        }

        for (IUnit pulledUnit : inPulledData.getPulledUnits()) {
            if (pulledUnit != null && pulledUnit.isAContainer()) {
                if (!validateChassisPullAttached(inContext, carryChe, pulledContainer)) {
                    return null;
                }

                // The chassis itself is left out of the list of pulled equipment. For example,
                // pulled [C1, CH1] with chassis ID CH1 produces "C1 ".
                if (!pulledUnit.getEquipmentId().equals(inPulledData.getChassisId())) {
                    pulledEquipment.append(pulledUnit.getEquipmentId());
                    pulledEquipment.append(" ");
                }

                // Pulled units without a next work instruction contribute nothing, which can leave
                // the list empty.
                WorkInstruction workInstruction = getNextWorkInstruction((Container) pulledUnit, inContext);
                if (workInstruction != null) {
                    pulledWorkInstructions.add(workInstruction);

                    pulledWorkInstructionSummary.append(workInstruction.toSummaryString());
                    pulledWorkInstructionSummary.append(" ");
                }
            }
        }

        final Ordering<WorkInstruction> workInstructionOrdering = Ordering.from(WorkInstructionComparators.COMPARE_BY_SEQUENCE_NUMBER);
        List<WorkInstruction> sortedWorkInstructions = workInstructionOrdering.sortedCopy(pulledWorkInstructions);

        // With several work instructions, the summary is rebuilt in sequence order instead of pull
        // order. For example, sequences 5 then 3 end up summarised as 3 then 5.
        if (pulledWorkInstructions.size() > 1) {
            pulledWorkInstructionSummary.setLength(0);
            for (WorkInstruction aWI : sortedWorkInstructions) {
                pulledWorkInstructionSummary.append(aWI.toSummaryString());
                pulledWorkInstructionSummary.append(" ");
            }
        }

        // An empty list skips the swap call and yields null, which leads to the "doesn't have a
        // plan" error text below.
        final WorkAssignment workAssignment = sortedWorkInstructions.isEmpty() ? null
                : swapPulledForDispatched(inPulledData.getDispatchedWorkAssignment(), sortedWorkInstructions, inContext);

        if (workAssignment == null) {
            String pulledUnit = pulledEquipment.toString();
            // The extra text is empty when work instructions existed but the swap still returned
            // null.
            String noWorkInstructionMessage = !sortedWorkInstructions.isEmpty()? "":
                    String.format("%s doesn't have a plan.", pulledUnit);

            String errorMessage = String.format("Tried to pull %s but failed to swap. %s", pulledUnit, noWorkInstructionMessage);
            LOGGER.error(errorMessage);

            handleExecutionException(new XmlRdtStateTransitionException(
                    XmlRdtError.create( XmlRdtErrorCode.PULL_NOT_ALLOWED, null, errorMessage)),
                    "Couldn't swap with the unit that the Che trying to pull",
                    XmlRdtErrorCode.PULL_NOT_ALLOWED, LOGGER);
        }

        // The user is notified only when the swap produced an assignment other than the dispatched
        // one.
        if ((workAssignment != null) && (!workAssignment.equalsByKey(inPulledData.getDispatchedWorkAssignment()))) {
            XmlRdtError xmlRdtSwapMessage = XmlRdtError.create(XmlRdtErrorCode.SWAPPED_EMPTY_DELIVERY,
                    null, dispatchedEquipment, pulledWorkInstructionSummary.length() > 0? pulledWorkInstructionSummary: "");
            XmlRdtHelper.setUserMessage(carryChe.getNaturalKey(), xmlRdtSwapMessage, inContext);
        }
        return workAssignment;
    }

    /**
     * Returns false for more than one pulled unit or for equipment that is not chassis-like.
     * Returns true when the chassis has no next work instruction, or when that instruction has no
     * assignment for the carrying CHE's kind. A chassis whose work instruction already has such an
     * assignment therefore takes the container-swap path.
     */
    private boolean isHousekeepingChassisSwapByXPS(@NotNull PulledData inPulledData, @NotNull IEcn4Context inContext) {
        if (inPulledData.getPulledUnits().size() > 1) {
            return false;
        }
        IUnit unitToSwap = inPulledData.getPulledUnits().get(0);
        // The cast relies on isSwappable having already confirmed that the pulled units are
        // containers.
        Container chassisToSwap = (Container)unitToSwap;

        if (!chassisToSwap.isChassisLike()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....No chassis pull, nothing to swap");
            }
            return false;
        }

        if (chassisToSwap.isChassisLike()) {
            Che carryChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);

            if (carryChe == null) {
                // Without a CHE for the pulled data, no housekeeping swap is attempted.
                LOGGER.warn("....No che pull, nothing to swap, also something is wrong");
                return false;
            }
            WorkInstruction pulledWorkInstruction = getNextWorkInstruction(chassisToSwap, inContext);
            if (pulledWorkInstruction != null) {
                final WorkAssignment pulledWorkAssignment = pulledWorkInstruction.getWorkExecution().getWorkAssignmentByCheKind(carryChe);
                return pulledWorkAssignment == null;
            }
        }
        return true;
    }

    /**
     * Validates the pulled chassis for this CHE and requires exactly one dispatched unit. It then
     * swaps the chassis into the dispatched work instruction and dispatches the pulled chassis's
     * next work instruction to the CHE as a new assignment. Finally it undispatches the swapped
     * instruction from that new assignment. An Ecn4Exception is routed through
     * handleExecutionException, after which null is returned.
     */
    @Nullable
    private WorkAssignment swapChassisIfNeeded(@NotNull final PulledData inPulledData,
                                               @NotNull final IStateContext inStateContext,
                                               @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
        final SwapOperations swpOperations = new SwapOperations(inContext);
        IUnit unitToSwap = inPulledData.getPulledUnits().get(0);
        final Container chassisToSwap = unitToSwap.isAContainer()? (Container)unitToSwap: null;
        if (chassisToSwap == null) {
            LOGGER.warn("....No container, nothing to swap, also something is wrong");
            return null;
        }

        Che carryChe = ChassisOperations.getCheFromNaturalKey(inPulledData.getChe(), inContext);
        if (carryChe == null) {
            LOGGER.warn("....No che pull, nothing to swap, also something is wrong");
            return null;
        }

        try {
            final List<WorkInstruction> dispatchedWorkInstructions = getWorkInstructionsFromWorkAssignment(inPulledData.getDispatchedWorkAssignment(),
                    inContext);
            assert dispatchedWorkInstructions != null;

            // getValidChassisForPull returns an error object rather than throwing. Any id other
            // than OK becomes a state-transition exception.
            final XmlRdtError xmlRdtError = ChassisOperations.getValidChassisForPull(chassisToSwap.getEquipmentId(), carryChe, dispatchedWorkInstructions, inContext);

            if (XmlRdtErrorCode.OK.getId() != xmlRdtError.getId()) {
                throw new XmlRdtStateTransitionException(xmlRdtError, true);
            }

            // No dispatched unit, or more than one, means there is no single chassis to swap with,
            // so null is returned.
            if (inPulledData.getDispatchedUnits().isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("....No dispatched units, nothing to swap");
                }
                return null;
            }

            if (inPulledData.getDispatchedUnits().size() > 1) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("....dispatched more than one unit, not a chassis swap");
                }
                return null;
            }

            Container dispatchedChassis = (Container)inPulledData.getDispatchedUnits().get(0);
            if (dispatchedChassis == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("....No intended container, nothing to swap");
                }
                return null;
            }

            final WorkInstruction workInstructionToSwap = getNextWorkInstruction(dispatchedChassis, inContext);
            // A non-null error from swapChassis aborts the swap.
            final XmlRdtError swappableError = swpOperations.swapChassis(workInstructionToSwap, chassisToSwap, inContext);
            if (swappableError != null) {
                throw new XmlRdtStateTransitionException(swappableError, true);
            }

            // If the swapped work instruction's container is not the pulled chassis, the same
            // SWAPPED_EMPTY_DELIVERY message is set for the CHE user and stored as the
            // CONTAINER_MESSAGE state attribute.
            if (!workInstructionToSwap.getContainer().equalsByKeyUnit(chassisToSwap)) {
                XmlRdtError xmlRdtUserMessage =  XmlRdtError.create(XmlRdtErrorCode.SWAPPED_EMPTY_DELIVERY, null,
                        chassisToSwap.getNaturalKey(), workInstructionToSwap.toSummaryString());
                XmlRdtHelper.setUserMessage(inPulledData.getChe(), xmlRdtUserMessage, inContext);
                inStateContext.setAttribute(StateAttributeKey.CONTAINER_MESSAGE, xmlRdtUserMessage);
            }

            // Clears the CHE's stored swap work-instruction key holder.
            XmlRdtHelper.clearStateAttribute(inPulledData.getChe(), StateAttributeKey.SWAP_WI_KEY_HOLDER, inContext);

            final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            WorkInstruction newWorkInstructionForChassis = getNextWorkInstruction(chassisToSwap, inContext);
            // The pulled chassis's next work instruction is dispatched first, so the new
            // assignment exists before the swapped instruction is undispatched from it.
            final WorkAssignment newWorkAssignment = dispatcherDelegate.dispatchWorkInstructions(carryChe.getNaturalKey(),
                    Arrays.asList(newWorkInstructionForChassis.getKeyHolder()), null);

            EcOperations ecOperations = new EcOperations(inContext);
            ecOperations.undispatchWorkInstruction(newWorkAssignment, workInstructionToSwap);

            return newWorkAssignment;
        } catch (Ecn4Exception e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("....Swap chassis is not possible");
            }
            handleExecutionException(e, "Error becoming laden",
                    XmlRdtErrorCode.INVALID_PAYLOAD_TRANSITON, LOGGER);
        }

        return null;
    }

    /**
     * Pairs pulled and dispatched units by index and stops at the end of the shorter list. For
     * example, pulled [C1, C2] with dispatched [T1] checks only C1 against T1. A container pulled
     * against a non-container dispatched unit is passed on as a TbdUnit to the TBD dispatch
     * helper.
     */
    private void handleTbdUnitMerge(@NotNull PulledData inPulledData, @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {
        List<IUnit> dispatchedUnits = inPulledData.getDispatchedUnits();
        List<IUnit> pulledUnits = inPulledData.getPulledUnits();
        CheNaturalKey itvName = inPulledData.getChe();
        ListIterator<IUnit> dispatchedUnitsIterator = dispatchedUnits.listIterator();
        ListIterator<IUnit> unitIterator = pulledUnits.listIterator();
        while (unitIterator.hasNext() && dispatchedUnitsIterator.hasNext()) {
            IUnit pulledunit = unitIterator.next();
            IUnit dispatchedunit = dispatchedUnitsIterator.next();
            if (pulledunit.isAContainer() && !dispatchedunit.isAContainer()) {
            	TbdUnitStateTransitionHelper.handleTbdUnitDispatch(itvName, (Container)pulledunit, (TbdUnit)dispatchedunit, inContext);
            }
        }
    }

    /**
     * Logger for this class.
     */
    private static final Logger LOGGER = Logger.getLogger(TruckPullLadenChassisTransitionEvent.class);

}
