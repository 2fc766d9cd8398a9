/*
 * Parks a truck carrying a laden chassis at a transfer zone position and gives it its follow-up
 * move. perform reads the context and message and requires a che name. It then picks the park
 * position: the first unit's position when units are present, otherwise a position found through
 * the containers on the che's chassis, otherwise the message's first che position.
 * parkAndWaitTruckAttachedToLadenChassisAtTP resolves the pull work assignment, instruction, che
 * and unit. If the rail transfer zone position is wrong it re-inventories the container as a
 * shift; otherwise it completes the assignment, inventories container and chassis at the position
 * and self-dispatches the follow-up instructions. The attached chassis id it returns is recorded
 * as the specific trailer in the state context.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Optional;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcOperationsFactory;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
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

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An XML RDT state transition event handler that parks a truck with an attached laden chassis at a transfer
 * zone position and waits for the follow-up move.
 */
public class TruckParkAndWaitLadenChassisTransitionEvent extends BasePullParkTransitionEvent {

    private static final Logger LOGGER = Logger.getLogger(TruckParkAndWaitLadenChassisTransitionEvent.class);

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing truck park and wait transition action from [%s] to [%s]...", inFrom, inTo));
        }

        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid 'CONTEXT' attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // Unlike the missing context or message, a missing che name is reported as an XML RDT
        // NO_CHE_SPECIFIED error rather than an IllegalArgumentException.
        CheNaturalKey itvName = message.getCheName();
        if (itvName == null) {
            // park message was sent without a che id
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.NO_CHE_SPECIFIED, null);
            throw new XmlRdtStateTransitionException(xmlRdtError, true);
        }

        String firstPosition;
        List<XmlRdtUnit> xmlrdtContainers = message.getUnits();
        List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();
        // With no units in the message, the che's chassis positions are mapped by chassis id.
        // Those chassis ids are then used to find the containers they carry.
        if (xmlrdtContainers.isEmpty()) {   // special handling for case where message has no containers but has chassis positions
            // mapping of chassis Ids to xmlrdt(position name)
            Map<String, XmlRdtPosition> chassisIdPositionMap =
                    ChassisOperations.getMapOfChassisIdToXmlRdtPosition(xmlRdtPositions);
            // use set of chassis IDs to fetch the container ID for each chassis
            Map<ContainerNaturalKey, String> containerChassisIdMap =
                    ChassisOperations.getMapOfContainerIDsToChassisIDs(chassisIdPositionMap.keySet(), context);
            // When no container is found on any chassis, the first che position name is used. A
            // null name becomes an empty string.
            if (containerChassisIdMap.isEmpty()) {   // no containers found for the chassis
                firstPosition = message.getFirstChePositionName() !=null ? message.getFirstChePositionName() : "";  // fall back to first che position if provided
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s parking at %s - no containers are present on the incoming truck park message", itvName, firstPosition));
                }
            }
            else {
                // containers were found for the chassis, so fetch the first position of a container
                firstPosition = getFirstPosition(containerChassisIdMap, chassisIdPositionMap, itvName);
            }
        }
        else {
            // With units present, the first unit's position wins. A unit with no position yields
            // an empty string.
            XmlRdtContainerPosition firstXmlRdtContainerPosition = xmlrdtContainers.get(0).getPosition();
            firstPosition = firstXmlRdtContainerPosition != null ? firstXmlRdtContainerPosition.getPositionName() : "";
            // Differing positions across units only log a warning; the first unit's position is
            // still used.
            if (hasDifferentPositions(xmlrdtContainers)) {
                LOGGER.warn(String.format("%s park has been supplied more than 1 pull position - assuming the 1st %s is correct]", itvName, firstPosition));
            }
            else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s parking at %s", itvName, firstPosition));
            }
        }

        // Every branch above assigns a non-null string, including the empty-string fallbacks.
        assert (firstPosition != null);
        try {
            // The true flag selects the laden-chassis variant of EcOperations for the park. The
            // returned chassis id becomes the specific trailer stored in the state context.
            String trailerToAttach = parkAndWaitTruckAttachedToLadenChassisAtTP(itvName, message, firstPosition, true, context);
            setTrailerStatus(HasTrailer.HAS_SPECIFIC_TRAILER, inStateContext, trailerToAttach);
        } catch (IllegalArgumentException e) {
            // Every IllegalArgumentException from the helper, including a missing work
            // instruction, unit or attached chassis, is reported with this position message and
            // the INVALID_PARK_POSITION code.
            String errorMessage = String.format("%s is not valid transfer zone position", firstPosition);
            handleExecutionException(e, errorMessage, XmlRdtErrorCode.INVALID_PARK_POSITION, LOGGER);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed truck Laden transition action from [%s] to [%s]", inFrom, inTo));
        }
    }


    /**
     * Requires the che to have a pull work assignment, a work instruction with a container, a unit
     * and an attached chassis. Each missing item raises IllegalArgumentException, except an
     * unknown che, which raises XmlRdtStateTransitionException with UNKNOWN_CHE. Returns the
     * attached chassis's equipment id.
     */
    @Nullable
    private String parkAndWaitTruckAttachedToLadenChassisAtTP(
            @NotNull final CheNaturalKey inItvName, @NotNull XmlRdtMessageWrapper inMessage, @NotNull final String inFirstPosition,
            boolean inIsLadenChassisParkAndWait, @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {

        EcOperations ecOperations = EcOperationsFactory.getECOperationsForTruckParkAndWaitAtTZ(inIsLadenChassisParkAndWait, inContext);

        WorkAssignment workAssignment = TbdUnitStateTransitionHelper.getITVPullWorkAssignment(inItvName, inContext);

        List<UnitAndPosition> containersAndPositions = getContainerAndPositions(inContext, workAssignment, inMessage, inFirstPosition);

        // When no detail data is found, the error depends on whether containers were resolved. If
        // they were, the position is blamed; if none were, the che is reported as having no work
        // instruction.
        Optional<TripleValue<WorkInstruction, Che, UnitAndPosition>> detailData = getDetailedCheDataForPark(inItvName, inFirstPosition, containersAndPositions, inIsLadenChassisParkAndWait, inContext);

        if (!detailData.isPresent()) {
            if(!containersAndPositions.isEmpty()) {
                throw new IllegalArgumentException(String.format("%s can't complete park and wait transition as '%s' is not valid transfer zone position",
                        inItvName,inFirstPosition));
            } else {
                throw new IllegalArgumentException(String.format("Che %s has no WorkInstruction associated with it", inItvName));
            }
        }
        TripleValue<WorkInstruction, Che, UnitAndPosition> results = detailData.get();
        WorkInstruction workInstruction = results.getFirst();
        Che che = results.getSecond();
        if (che == null) {
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inItvName), true);
        }
        if (workInstruction == null) {
            throw new IllegalArgumentException(String.format("Che %s has no WorkInstruction associated with it", inItvName));
        }
        UnitAndPosition unitAndPosition = results.getThird();
        if(unitAndPosition == null) {
            throw new IllegalArgumentException(String.format("Che %s doesn't have a unit", inItvName));
        }

        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        Container container = workInstruction.getContainer();
        // The container is asserted rather than checked, so with assertions off a null container
        // would pass on to the later lists.
        assert container != null;

        String attachedChassisId = che.getCheECState().getAttachedChassisId();
        Container chassis = ChassisOperations.getAttachedChassis(attachedChassisId, inContext);
        if(chassis == null){
            throw new IllegalArgumentException(String.format("Che %s doesn't have attached chassis", inItvName));
        }
        // Follow-up instructions are looked up before the assignment is completed or anything is
        // inventoried.
        Optional<List<WorkInstruction>> remainingWI = workInstructionHandler.getFollowupWorkInstructionsForContainers(Arrays.asList(container));

        /*
         * If the truck parked at the wrong rail TZ position, re-inventory the container there
         * and send the planned position to the user.
         */
        boolean isTruckOnWrongRailTZPosition = TruckOperations.isParkedInWrongRailTransferZonePosition(Arrays.asList(workInstruction), inFirstPosition, inContext);


        try {
            if (isTruckOnWrongRailTZPosition) {
                // On a wrong rail transfer zone position the work assignment is not completed and
                // nothing is dispatched. Only the container is re-inventoried and the user is told
                // the planned position.
                handleParkingInWrongRailTZPosition(che,container,inFirstPosition,inContext);
            } else {

                // complete the work assignment
                ecOperations.completeITVWorkAssignmentWithoutPositionRefiner(workAssignment, containersAndPositions);

                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Successfully completed the Work Assignment for Che %s ", che.toLogString()));
                }

                // The move kind comes from the work instruction. Container and chassis are
                // inventoried together at the park position.
                WorkInstructionMoveKind moveKind = workInstruction.getMoveKindEnum();
                ecOperations.inventoryContainer(che, Arrays.asList(container,chassis) , inFirstPosition,
                        null, null, moveKind, false);
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Successfully inventoried the container and Chassis %s to Rail Tz slot %s", container.toLogString(), inFirstPosition));
                }

                // A null key list raises IllegalStateException. That exception is caught neither
                // by the Ecn4Exception handler here nor by perform's IllegalArgumentException
                // handler.
                List<IKeyHolder<WorkInstruction>> remainingWIKeyHolder = WorkInstructionHandler.getWorkInstructionKeys(remainingWI.get());
                if (remainingWIKeyHolder == null) {
                    LOGGER.error("Couldn't find Split move for the container");
                    throw new IllegalStateException("Couldn't find the follow up move that has already been verified by the isTruckInParkAndWaitGotNextMoveCondition class");
                }
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Found Follow up move(Split move) for the container, and deciding to dispatch the work instruction to Che > %s <",che.toLogString()));
                }

                // Self Dispatching the Work Instruction.
                selfDispatchJob(che, remainingWIKeyHolder, inContext);

            }
        } catch (Ecn4Exception inException) {
            // Any Ecn4Exception from completion, inventory or dispatch, in either branch, is
            // reported with the INVALID_PAYLOAD_TRANSITON code.
            handleExecutionException(inException, "Error trying to park and wait ", XmlRdtErrorCode.INVALID_PAYLOAD_TRANSITON, LOGGER);
        }

        // The chassis id is returned in both the wrong-position and the normal branch.
        return chassis.getEquipmentId();
    }


    /**
     * Inventories the container at the position where the truck actually parked. It then sends the
     * che a PARKED_IN_WRONG_TZ user message naming both that position and the planned one.
     */
    private void handleParkingInWrongRailTZPosition(@NotNull Che inChe, @NotNull Container inContainer, @NotNull String inFirstPosition, @NotNull IEcn4Context inContext) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Che %s is in wrong transfer zone position", inChe.toLogString()));
        }

        EcOperations ecOperations = EcOperationsFactory.getECOperationsForTruckParkAndWaitAtTZ(true, inContext);

        // The move kind is fixed to SHFT, and only the container is inventoried here, not the
        // chassis.
        ecOperations.inventoryContainer(inChe, Arrays.asList(inContainer), inFirstPosition,
                null, null, WorkInstructionMoveKind.SHFT, false);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Successfully inventoried the container %s to Rail Tz slot %s", inContainer.toLogString(), inFirstPosition));
        }

        // The first correct block's name becomes the planned position. When no block is found the
        // planned position stays null.
        List<IXpsYardBlock> theCorrectBlocks = getCorrectLSTZForChe(inChe,inContext);

        String plannedPos = null;
        if (theCorrectBlocks.size() > 0) {
            plannedPos = theCorrectBlocks.get(0).getBlockName();
        }

        XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.PARKED_IN_WRONG_TZ, null, inFirstPosition, plannedPos);
        // The message is attached to the che through its natural key, so it goes to that che's
        // user.
        XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtUserMessage, inContext);
    }
}
