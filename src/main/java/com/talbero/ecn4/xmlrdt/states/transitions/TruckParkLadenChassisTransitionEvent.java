/*
 * Handles a state-machine transition in which a truck (ITV) parks, reading the ECN4 context and
 * the RDT message from the state context and working out a single park position from them. The
 * position is split into bin and tier, checked against the yard, and then used to read the truck's
 * work instructions, which also updates transfer-point status. One of two paths follows. Either
 * the work-instruction containers are inventoried or the work assignment is completed, or an
 * attached laden chassis and its containers are moved directly to the slot. Reads and writes run
 * inside AbstractReadAction/AbstractWriteAction objects that are executed at once, and their
 * recorded failures are rethrown.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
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
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsYardModel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Transition event that handles the parking of a truck carrying a laden chassis.
 *
 */
public final class TruckParkLadenChassisTransitionEvent extends BasePullParkTransitionEvent {


    /**
     * {@inheritDoc}
     */
    @Override
    public void perform(@NotNull final StateId inFrom,
                        @NotNull final StateId inTo,
                        @NotNull final IStateContext inStateContext) throws StateMachineException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing truck park transition action from [%s] to [%s]...", inFrom, inTo));
        }
        // Both CONTEXT and MESSAGE are preconditions. These checks sit before the try block, so
        // their IllegalArgumentException reaches the caller directly instead of going through
        // handleExecutionException.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // Without a CHE name nothing can be looked up, so the transition fails with
        // NO_CHE_SPECIFIED before any yard or work-assignment access.
        CheNaturalKey itvName = message.getCheName();
        if (itvName == null) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.NO_CHE_SPECIFIED, null);
            throw new XmlRdtStateTransitionException(xmlRdtError, true);
        }

        XmlRdtActionType rdtActionType = message.getActionEnum();
        List<XmlRdtUnit> xmlrdtContainers = message.getUnits();
        List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();

        // May be null, or "" when the first unit carries no position. Both cases end up with a
        // blank block name and are rejected below as INVALID_PARK_POSITION.
        String firstPosition = getFirstPosition(message, itvName, xmlrdtContainers, xmlRdtPositions, context);

        EcOperations ecOperations = new EcOperations(context);
        WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(context);
        WorkAssignment workAssignment = TbdUnitStateTransitionHelper.getITVPullWorkAssignment(itvName, context);

        // The position used from here on is "bin.tier" when a tier exists, otherwise just the bin.
        // For example, bin "A01" with tier "2" gives "A01.2", and with a blank tier gives "A01".
        String blockName = XpsYardModel.getBinNameForSlot(firstPosition);
        String tierName = XpsYardModel.getTierNameForSlot(firstPosition);
        String validPosition;
        if (StringUtils.isNotBlank(tierName)) {
            validPosition = String.format("%s.%s", blockName, tierName);
        } else {
            validPosition = blockName;
        }

        // Errors report the raw firstPosition from the message, not the derived validPosition, so
        // the user sees what they sent.
        if (StringUtils.isBlank(blockName)) {
            LOGGER.error(String.format("Block for %s is blank", firstPosition));
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.INVALID_PARK_POSITION, null, firstPosition);
            throw new XmlRdtStateTransitionException(xmlRdtError, true);
        }
        //validate for chassis park & container
        int blockType = XmlRdtHelper.getYardBlockTypeForSlot(validPosition, context);
        // A position passes if its block type is 11 or if it is a fully qualified stack name;
        // anything else is rejected before any state is changed.
        if (blockType != 11 && !ecOperations.isSlotFullyQualifiedStackName(validPosition)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Position %s is not parkable", validPosition));
            }
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.INVALID_PARK_POSITION, null, firstPosition);
            throw new XmlRdtStateTransitionException(xmlRdtError, true);
        }

        // Computed outside the try block, so exceptions from building the unit list are not
        // converted by handleExecutionException.
        List<UnitAndPosition> containersAndPositions = getContainerAndPositions(context, workAssignment, message, validPosition);

        Boolean isTransferZone = TruckOperations.isASCTransferZonePosition(validPosition, context);
        // Inside this block, Ecn4Exception and IllegalArgumentException are caught and passed to
        // handleExecutionException with INVALID_PAYLOAD_TRANSITON. That includes the "no
        // WorkInstruction" case and failures rethrown from the actions.
        try {

            //check for any undispatched untisattached chassis in case of no uturn>if found the park there along with park directly.
            boolean isParkingForPulledUnDispatchedEquipment =
                    isParkingRequiredForPulledUndispatchedEquipment(itvName, firstPosition, false, context);

            // The flag computed above selects between the two main branches. True means the truck
            // pulled undispatched equipment that must be parked here; false means normal
            // work-instruction handling.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("check for if che %s has pulled undispatched equipment and parking required  %s", itvName, isParkingForPulledUnDispatchedEquipment));
            }
            // This read also validates the position against every work instruction and updates
            // each transfer point, so it has side effects even on the path that later ignores the
            // instructions.
            DoubleValue<List<WorkInstruction>, Che> result = getWorkInstructionAndChe(itvName, validPosition, ecOperations, workAssignment, context);
            if (result == null) {
                throw new IllegalArgumentException(String.format("Che %s has no WorkInstruction", itvName));
            }
            // A null instruction list is replaced by an empty list, so the loop and isEmpty calls
            // below need no null checks.
            List<WorkInstruction> workInstructions = result.getFirst() == null? Collections.<WorkInstruction>emptyList(): result.getFirst();
            Che che = result.getSecond();

            if (!isParkingForPulledUnDispatchedEquipment) {
                //To check if valid position to park at TZ
                boolean isITVParkedInNotAllowedTZ = TruckOperations.isMoveKindAllowedToParkTruck(itvName, validPosition, context);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("isMoveKindAllowed %s for ITV %s  to park in the TZ slot position %s ", isITVParkedInNotAllowedTZ, itvName, validPosition));
                }

                // Block type 11 skips the occupied-equipment check, consistent with it also being
                // exempt from the stack-name check above.
                if (blockType != 11) {
                    TruckOperations.validateForOccupiedEquipmentsInParkSlot(itvName, validPosition, context);
                }

                // Per-instruction handling happens only at an ASC transfer zone and only when
                // there are units to place. Otherwise the carry-along path below runs.
                if (isTransferZone && !containersAndPositions.isEmpty()) {
                    // The ASC transfer-zone slots tied to all instructions are gathered once and
                    // later matched against the park position to decide whether to warn the user.
                    Set<String> ascTzSlots = workInstructions != null ? TruckOperations.getAllAssociatedAscTZ(workInstructions, context) : Collections.<String>emptySet();
                    for (final WorkInstruction workInstruction : workInstructions) {
                        // Each instruction is checked on its own. A container that is chassis-like
                        // is treated as a chassis preposition move and skips the inventory and
                        // stage changes.
                        boolean isParkedInWrongAscTZ = TruckOperations.isParkedInWrongASCTransferZonePosition(Arrays.asList(workInstruction), validPosition, context);
                        Container chassis = workInstruction.getContainer();
                        boolean chassisPrepositionMove = chassis != null && chassis.isChassisLike();
                        if (!isParkedInWrongAscTZ && !chassisPrepositionMove) {

                            // The container is inventoried at the park position as a SHFT move on
                            // the truck.
                            Container container = workInstruction.getContainer();
                            ecOperations.inventoryContainer(che, Arrays.asList(container),
                                    validPosition, null, null,
                                    WorkInstructionMoveKind.SHFT, false);

                            //Mark the execution stage of the work instruction as 'Planned'
                            AbstractAction<Void> weAction = new AbstractWriteAction<Void>(context) {
                                @Override
                                protected void run(ActionResult<Void> inResult) {
                                    WorkExecution we = workInstruction.getWorkExecution();
                                    we.setMoveStage((long) WorkExecutionMoveStage.PLANNED.getXpsOrdinal());
                                    we.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
                                }
                            };
                            // The write runs immediately, and any recorded failure is rethrown,
                            // which stops the loop for the remaining instructions. The move stage
                            // is set both as the numeric XPS ordinal and as the enum value.
                            ActionResult<Void> weActionResult = weAction.execute();
                            weActionResult.throwExceptionIfExists();

                            // Only the first correct block name is used, and only as the suggested
                            // position in the wrong-TZ user message. It stays null when no block
                            // is found.
                            List<IXpsYardBlock> theCorrectBlocks = getCorrectLSTZForChe(che, context);
                            String plannedPos = null;
                            if (theCorrectBlocks.size() > 0) {
                                plannedPos = theCorrectBlocks.get(0).getBlockName();
                            }

                            //If in one of the correct ASC transfer Zone position:
                            boolean isTruckParkedInValidTZ = isTruckParkedInValidAscTZ(ascTzSlots, validPosition);
                            // Parking in a non-matching TZ does not fail the transition; it only
                            // sets a user message on the truck.
                            if (!isTruckParkedInValidTZ) {
                                XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.PARKED_IN_WRONG_TZ, null, validPosition, plannedPos);
                                XmlRdtHelper.setUserMessage(itvName, xmlRdtUserMessage, context);
                            }

                            // The finalized state is read from the stored current version on every
                            // iteration, so the assignment is completed only while it is still
                            // unfinalized.
                            boolean isWorkAssignmentFinalized = isWorkAssignmentFinalized(workAssignment, workAssignmentHandler, context);
                            if (!isWorkAssignmentFinalized) {
                                ecOperations.completeITVWorkAssignmentWithoutPositionRefiner(workAssignment, containersAndPositions);
                            }
                        } else {
                            // For a wrong-TZ park or a chassis preposition move, nothing is
                            // inventoried and the stage is not changed; only the assignment is
                            // completed, and only if it is not yet finalized.
                            boolean isWorkAssignmentFinalized = isWorkAssignmentFinalized(workAssignment, workAssignmentHandler, context);
                            if (!isWorkAssignmentFinalized) {
                                //If any other ASC TZ position
                                ecOperations.completeITVWorkAssignmentWithoutPositionRefiner(workAssignment, containersAndPositions);
                            }
                        }
                    }
                } else {
                    // when a itv is dispatched with carryalon units and has no Ute
                    // and chassis being dropped of here
                    // and user managed to reach a different then xpsRdtServer will not know what has been done, so need to blindly move them here.(early move)
                    inventoryCarryAlongUnDispatchedUnits(itvName, firstPosition, context);

                    // On this path the assignment is completed without a finalized check, even
                    // when the unit list is empty; that case is only logged.
                    ecOperations.completeITVWorkAssignmentWithoutPositionRefiner(workAssignment, containersAndPositions);
                    if (containersAndPositions.size() == 0) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("No unit details are found %s", containersAndPositions.size()));
                        }
                    }
                }

                // This runs after either sub-branch and inventories each chassis resolved from the
                // reported units at the park position.
                inventoryChassisIfRequired(rdtActionType, validPosition, workAssignment, containersAndPositions, context);

                //After park, set the trailer status also to 'Does not have trailer'
                setTrailerStatus(HasTrailer.DOES_NOT_HAVE_TRAILER, inStateContext, null);
            } else {
                // move the attached laden chassis and its containers to the park position
                inventoryLadenChassisAndContainerIfRequired(itvName, validPosition, context);

                // On the pulled-undispatched path the first instruction, or null when there is
                // none, is passed on. The trailer status is cleared only when
                // resetTruckNominatedChassis returns false.
                WorkInstruction wi = workInstructions.isEmpty() ? null : workInstructions.get(0);
                if (!resetTruckNominatedChassis(che, wi, context)) {
                    setTrailerStatus(HasTrailer.DOES_NOT_HAVE_TRAILER, inStateContext, null);
                }

            }
        } catch (Ecn4Exception | IllegalArgumentException e) {
            handleExecutionException(e, "Error becoming available", XmlRdtErrorCode.INVALID_PAYLOAD_TRANSITON, LOGGER);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed truckLaden transition action from [%s] to [%s]",
                    inFrom, inTo));
        }
    }

    /**
     * Runs a read action that loads the current version of the assignment and reports isFinalized.
     * A null action result is treated as not finalized.
     */
    private boolean isWorkAssignmentFinalized(final WorkAssignment inWorkAssignment, @NotNull final WorkAssignmentHandler inWorkAssignmentHandler, @NotNull final IEcn4Context inContext) {
        AbstractAction<Boolean> action =
                new AbstractReadAction<Boolean>(inContext) {
                    @Override
                    protected void run(@NotNull final ActionResult<Boolean> inResult) {
                        //Report whether the current version of the work assignment is already finalized
                        final WorkAssignment currentWorkAssignment = inWorkAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                        if (currentWorkAssignment.isFinalized()) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("workAssignment %s is finalized ", currentWorkAssignment.toLogString()));
                            }
                            inResult.setResultValue(true);
                        } else {
                            inResult.setResultValue(false);

                        }
                    }
                };
        ActionResult<Boolean> actionResult = action.execute();
        return actionResult.getResultValue() != null && actionResult.getResultValue();
    }

    /**
     * A match is a prefix test: for example, TZ slot "B1" matches park position "B1.3". A blank
     * position or an empty slot set gives false.
     */
    private boolean isTruckParkedInValidAscTZ(Set<String> inAscTzSlots, String inParkedPosition) {

        if (StringUtils.isBlank(inParkedPosition)) {
            return false;
        }

        for (final String ascTZSlot : inAscTzSlots) {
            if (inParkedPosition.startsWith(ascTZSlot)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("truck parked in slot %s and valid Asc TZs %s", inParkedPosition, inAscTzSlots.toString()));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * In one read action, loads the CHE (failing with IllegalArgumentException if unknown) and the
     * current work assignment's instructions. It then validates the position and updates the
     * transfer point for each instruction. The pair it returns holds DomainObjectHandler.replicate
     * results of the instruction list and the CHE.
     */
    private DoubleValue<List<WorkInstruction>, Che> getWorkInstructionAndChe(final CheNaturalKey inItvName, final String inFirstPosition,
                                                                             final EcOperations inEcOperations, final WorkAssignment inWorkAssignment,
                                                                             final IEcn4Context inContext) {
        final CheHandler cheHandler = new CheHandler(inContext);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        AbstractAction<DoubleValue<List<WorkInstruction>, Che>> action = new
                AbstractReadAction<DoubleValue<List<WorkInstruction>, Che>>(inContext) {
                    @Override
                    protected void run(@NotNull final ActionResult<DoubleValue<List<WorkInstruction>, Che>> inResult) {
                        Che che = cheHandler.getCheByNaturalKey(inItvName);
                        if (che == null) {
                            throw new IllegalArgumentException(String.format("Che %s in park transition is invalid", inItvName));
                        }

                        WorkAssignment latestWorkAssignment = cheHandler.getRequiredCurrentVersion(inWorkAssignment);
                        List<WorkInstruction> currentWorkInstructions = latestWorkAssignment.getWorkInstructions(inContext);
                        for (WorkInstruction workInstruction : currentWorkInstructions) {
                            boolean isValid =
                                    !StringUtils.isEmpty(inFirstPosition) &&
                                    inEcOperations.validateYardPosition(inFirstPosition, workInstruction);
                            if (!isValid) {
                                XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.INVALID_PARK_POSITION, null, inFirstPosition);
                                // The error is recorded rather than thrown, so the loop continues
                                // and every transfer point is still updated. The result value is
                                // also set, and the error surfaces only at throwExceptionIfExists
                                // after execution.
                                inResult.setException(new XmlRdtStateTransitionException(xmlRdtError, true));
                            }
                            Container unitContainer = workInstruction.getContainer();
                            Container container = unitContainer != null ? containerHandler.getRequiredCurrentVersion(unitContainer) : null;
                            // The current container version decides the transfer-point status:
                            // chassis-like gives bare chassis, and otherwise, including a null
                            // container, gives container on chassis.
                            AscTransferPointStatusEnum statusEnum = container != null && container.isChassisLike() ?
                                    AscTransferPointStatusEnum.OccupiedByBareChassisOrCassette :
                                    AscTransferPointStatusEnum.OccupiedByContainerOnChassisOrCassette;
                            updateTransferPoint(workInstruction, container, inFirstPosition, statusEnum, inContext);
                        }
                        inResult.setResultValue(new DoubleValue<List<WorkInstruction>, Che>(DomainObjectHandler.replicate(currentWorkInstructions, 0), DomainObjectHandler.replicate(che, 0)));


                    }
                };
        ActionResult<DoubleValue<List<WorkInstruction>, Che>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    /**
     * Resolves the chassis beneath the reported units and inventories each one as a laden chassis
     * at the position, tagged with the RDT action name. An empty result is only logged.
     */
    private void inventoryChassisIfRequired(@NotNull final XmlRdtActionType inRdtActionType, @NotNull final String inFirstPosition, @NotNull final WorkAssignment inWorkAssignment, @NotNull final List<UnitAndPosition> inContainersAndPositions, @NotNull final IEcn4Context inContext) {
        ContainerHandler containerHandler = new ContainerHandler(inContext);
        List<Container> listOfLadenChassis = containerHandler.resolveChassisFromContainer(inContext, inContainersAndPositions);
        if (!listOfLadenChassis.isEmpty()) {
            for (Container chassis : listOfLadenChassis) {
                ChassisOperations.inventoryLadenChassis(inWorkAssignment, chassis, inFirstPosition, null, inRdtActionType.getName(), inContext);
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("no chassis found list size %s hence skipping the chassis inventory while parking in correct ASC transfer zone", listOfLadenChassis.size()));
            }
        }
    }

    /**
     * A single write action moves the truck's attached chassis and every container mounted on it
     * to the park position in the yard. It returns without changes when no chassis is attached,
     * when the chassis carries no containers, or when the chassis record is not found.
     */
    private void inventoryLadenChassisAndContainerIfRequired(@NotNull final CheNaturalKey inItvName, @NotNull final String inFirstPosition, @NotNull final IEcn4Context inContext) {
        final CheHandler cheHandler = new CheHandler(inContext);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final EcOperations ecOperations = new EcOperations(inContext);

        AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {

                Che itv = cheHandler.getCheByNaturalKey(inItvName);
                if (itv == null) {
                    throw new IllegalArgumentException(String.format("Itv %s in pull transition is invalid", inItvName));
                }

                // A yard model is required because its yard code is passed with every movement
                // below; its absence is an IllegalStateException, not an RDT error.
                IXpsYardModel theYard = inContext.getStorageIndexManager().getYardModel();
                if (theYard == null) {
                    throw new IllegalStateException("Unable to process diverting to apron without a yard model");
                }

                final String chassisId = itv.getCheECState().getAttachedChassisId();
                if (StringUtils.isBlank(chassisId)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("no chassis is attached to che %s", itv.toLogString()));
                    }
                    return;
                }

                List<Container> containerListFromChassis = ChassisOperations.getContainersFromChassis(chassisId, inContext);
                if (containerListFromChassis.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("no containers is mounted on chassis  %s", chassisId));
                    }
                    return;
                }

                Container chassis = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisId));
                if (chassis == null) {
                    LOGGER.warn(String.format("Unable to find container for natural key %s", chassisId));
                    return;
                }

                // The chassis is moved before its containers. The position mapper is updated after
                // each move so lookups see the new location.
                ecOperations.processUndispatchedContainerMovement(itv, chassis, AbstractXpsYardBin.LOC_TYPE_YARD, theYard.getYardCode(), inFirstPosition, null, null);
                inContext.getContainerPositionMapper().update(chassis.getPosition());

                for (Container container : containerListFromChassis) {
                    ecOperations.processUndispatchedContainerMovement(itv, container, AbstractXpsYardBin.LOC_TYPE_YARD, theYard.getYardCode(), inFirstPosition, null, null);
                    inContext.getContainerPositionMapper().update(container.getPosition());
                }

            }
        };

        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * With no units in the message, positions come from the chassis entries. If none of those
     * chassis carry containers, the message's first CHE position is used; otherwise the map-based
     * overload chooses. With units, the first unit's position name is taken, or "" when it has
     * none.
     */
    private
    @Nullable
    String getFirstPosition(@NotNull final XmlRdtMessageWrapper inMessage, @NotNull final CheNaturalKey inItvName, @NotNull final List<XmlRdtUnit> inXmlrdtContainers, @NotNull final List<XmlRdtPosition> inXmlRdtPositions, IEcn4Context inContext) {
        String firstPosition;
        if (inXmlrdtContainers.isEmpty()) {
            final Map<String, XmlRdtPosition> chassisIdPositionMap = ChassisOperations.getMapOfChassisIdToXmlRdtPosition(inXmlRdtPositions);
            final Map<ContainerNaturalKey, String> containerChassisIdMap = ChassisOperations.getMapOfContainerIDsToChassisIDs(chassisIdPositionMap.keySet(), inContext);
            if (containerChassisIdMap.isEmpty()) {
                firstPosition = inMessage.getFirstChePositionName();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s parking at %s - no containers are present on the incoming truck park message", inItvName, firstPosition));
                }
            } else {
                firstPosition = getFirstPosition(containerChassisIdMap, chassisIdPositionMap, inItvName);
            }
        } else {
            final XmlRdtContainerPosition firstXmlRdtContainerPosition = inXmlrdtContainers.get(0).getPosition();
            firstPosition = firstXmlRdtContainerPosition != null ? firstXmlRdtContainerPosition.getPositionName() : "";
            // When units report different positions, the first one is still used and a warning is
            // logged.
            if (hasDifferentPositions(inXmlrdtContainers)) {
                LOGGER.warn(String.format("%s park has been supplied more than 1 pull position - assuming the 1st %s is correct]", inItvName, firstPosition));
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s parking at %s", inItvName, firstPosition));
                }
            }
        }
        return firstPosition;
    }


    /**
     * Static, so the anonymous action classes above can use it even though it is declared at the
     * end of the class.
     */
    private static final Logger LOGGER = Logger.getLogger(TruckParkLadenChassisTransitionEvent.class);
}
