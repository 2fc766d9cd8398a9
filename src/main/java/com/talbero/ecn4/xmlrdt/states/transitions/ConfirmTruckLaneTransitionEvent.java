/*
 * Handles the XML-RDT transition in which a truck reports the transfer-zone lane or position it
 * has parked in, and moves the truck's jobs forward from that report. perform reads the context,
 * message and CHE from the state context and works out the container basic length once. For each
 * reported position it validates CARMG lanes against the truck's first work instruction in a read
 * action, converts the position to a transfer-zone slot, runs the truck parking checks and then
 * calls positionUpdate. positionUpdate processes every active work instruction inside a write
 * action: it records the CHE's last slot, inventories containers, sets move stages and updates
 * transfer points. Failures reach the client as XmlRdtStateTransitionException with an XmlRdtError
 * code such as CANNOT_UPDATE_POSITION, INVALID_LANE or TZ_ROW_IS_OCCUPIED_BY_UNIT_OR_CHE_WITH_ID.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.AscBayType;
import com.talbero.ecn4.esb.dbintf.AscVehicleType;
import com.talbero.ecn4.esb.dbintf.api.IAscPosition;
import com.talbero.ecn4.esb.dbintf.impl.AscPosition;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.api.ICarmgTZDecker;
import com.talbero.ecn4.model.api.IWorkAssignment;
import com.talbero.ecn4.model.impl.CARMGHandler;
import com.talbero.ecn4.model.impl.CarmgTZDecker;
import com.talbero.ecn4.model.impl.CarmgTZDeckerResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;

/**
 * Transition event that confirms the truck lane (transfer zone position) reported for a CHE.
 */
public class ConfirmTruckLaneTransitionEvent extends AbstractPositionUpdateTransitionEvent {

    /**
     * Handles the reported positions one at a time and in list order, and the first one that fails
     * throws out of the whole transition, so positions earlier in the list have already passed
     * through positionUpdate when a later one is rejected.
     */
    @Override
    public void perform(
            @NotNull StateId inFrom,
            @NotNull StateId inTo,
            @NotNull IStateContext inStateContext)
            throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing ConfirmTruckLaneTransitionEvent transition action from [%s] to [%s]", inFrom, inTo));
        }

        // A missing CONTEXT, MESSAGE or CHE raises IllegalArgumentException rather than an
        // XmlRdtStateTransitionException, so these cases bypass the error-code mapping done in the
        // loop below.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        XmlRdtChe xmlRdtChe = message.getChe();
        if (xmlRdtChe == null) {
            throw new IllegalArgumentException("MESSAGE does not have a valid che attribute");
        }

        // Worked out once per message in its own read action and reused for every position when a
        // CARMG lane is turned into a slot; it falls back to BASIC20 whenever no container length
        // can be found.
        EquipBasicLengthEnum basicLength = getCheContainerBasicLength(xmlRdtChe.getCheId(), context);

        // An empty positions list makes the loop do nothing, so the transition completes without
        // any position or inventory update.
        List<XmlRdtPosition> xmlRdtPositions = xmlRdtChe.getPositions();
        PositionableHandler positionableHandler = new PositionableHandler(context);
        /*
         * Loop through list of positions and the corresponding bins
         */
        for (XmlRdtPosition xmlRdtPosition : xmlRdtPositions) {

            String positionName = xmlRdtPosition.getPositionName();
            String lane = xmlRdtPosition.getLane();
            /*
             * determine if the lane is of type CARMG block or not;
             * for a CARMG block check the TZ parked slot
             * */
            boolean isCarmgBlock = positionableHandler.isGetCarmgBlock(positionName, lane, context);
            // Only CARMG positions get the lane check against the crane plan; for any other block
            // the position goes straight to slot conversion.
            if (isCarmgBlock) {
                // The action in validateCarmgTransferZoneLane only ever stores null as its result
                // value, so its rejections are recorded as exceptions on the ActionResult and are
                // passed to handleInputException instead of arriving through this null check.
                XmlRdtError xmlRdtError = validateCarmgTransferZoneLane(positionName, lane, positionableHandler, xmlRdtChe.getCheId(), context);
                if (xmlRdtError != null) {
                    throw new XmlRdtStateTransitionException(xmlRdtError, true);
                }
            }
            //For CARM TZ block, we will have the physical location format i.e. CNTR1-C-410I but for non-CARMG block will have the position names
            //Figure out the workLocations
            try {
                // A CARMG slot depends on the container length as well as the position and lane,
                // while a landside slot is derived from the position name and lane alone.
                String tzSlotPosition = isCarmgBlock ? positionableHandler.toCarmgTZSlot(positionName, lane, basicLength) :
                        positionableHandler.toLandSideTZSlot(positionName, lane);

                // The result is only written to the debug log and does not change what happens
                // next.
                boolean isITVParkedInNotAllowedTZ = TruckOperations.isMoveKindAllowedToParkTruck
                        (xmlRdtChe.getCheId(), tzSlotPosition, context);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("isMoveKindAllowed %s for ITV %s  to park in the TZ slot position %s ",
                            isITVParkedInNotAllowedTZ, xmlRdtChe.getCheId(), tzSlotPosition));
                }
                // Runs before positionUpdate so that an occupied park slot stops the update;
                // whatever it throws is mapped by the catch block below.
                TruckOperations.validateForOccupiedEquipmentsInParkSlot((xmlRdtChe.getCheId()), tzSlotPosition, context);

                positionUpdate(message, tzSlotPosition, positionName, lane, context);
            } catch (XmlRdtStateTransitionException | RuntimeException inException) {

                //if block is not found, this generally means the user has entered in a bin outside of the yard
                XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_UPDATE_POSITION, inException,
                        (positionName != null) ? positionName : "");

                //Some exceptions will be thrown as XmlRdtStateTransition exceptions and will contain XmlRdtError
                //that has their description block in the cause of the exception. This should allow
                //us to figure out the error and report them accordingly. An example is the OccupiedEquipInSlotBlocking
                if (inException.getMessage() != null && inException.getMessage().contains(xmlRdtError.getDescription())) {
                    // The match is made on message text: when the caught exception's message
                    // already contains the CANNOT_UPDATE_POSITION description, it is reported
                    // under that code with the position name.
                    throw new XmlRdtStateTransitionException(xmlRdtError, true);
                }
                //Rethrow exception without error of INVALID_LANE in case of TZSlotIsOccupiedByContainerException for example
                if (inException.getCause() instanceof XmlRdtStateTransitionException) {
                    // An exception whose cause is itself a transition exception is rethrown
                    // unchanged, so the error code it already carries reaches the client instead
                    // of INVALID_LANE.
                    throw (inException);
                } else {
                    // Every other failure is reported as INVALID_LANE, naming the lane, or the
                    // position name when no lane was sent; for example lane null and position
                    // "TZ3" gives INVALID_LANE for "TZ3".
                    xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.INVALID_LANE, inException,
                            (lane != null) ? lane : positionName);

                    throw new XmlRdtStateTransitionException(xmlRdtError, true);
                }
            }

        }
    }

    /**
     * Validate the transfer zone lane the truck parked in against the CARMG move of its first work instruction.
     */
    @Nullable
    private XmlRdtError validateCarmgTransferZoneLane(@NotNull final String inTzPositionName
            , @Nullable final String inTZLane, @NotNull final PositionableHandler inPositionableHandler
            , @NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {

        // The handler is created outside the read action and captured by it, so both the lookup
        // and the work instruction queries run inside that action.
        final CheHandler cheHandler = new CheHandler(inContext);
        AbstractAction<XmlRdtError> validationAction = new AbstractReadAction<XmlRdtError>(inContext) {
            @Override
            protected void run(ActionResult<XmlRdtError> inResult) {

                // An unknown CHE, or one that is not a TT, only logs an error and stores a null
                // result, so the lane check is skipped and the position still goes on to slot
                // conversion.
                Che utrChe = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (utrChe == null) {
                    LOGGER.error(String.format("Can not find CHE from %s", inCheNaturalKey));
                    inResult.setResultValue(null);
                    return;
                } else {
                    if (!CheKind.isTT(utrChe.getCheKind())) {
                        LOGGER.error(String.format("%s is not of kind TT", inCheNaturalKey));
                        inResult.setResultValue(null);
                        return;
                    }
                }
                //get the first work instruction to use
                List<WorkInstruction> cheWorkInstructions = cheHandler.getSortedJobWorkInstructions(utrChe);
                CARMGHandler carmgHandler = new CARMGHandler(inContext);
                CarmgDirectionKind carmgDirectionKind = carmgHandler.getMoveDirection(cheWorkInstructions);

                WorkInstruction firstWorkInstructionToUse = carmgHandler.getFirstWorkInstructionToUse(cheWorkInstructions, carmgDirectionKind);

                // With no usable work instruction there is no crane plan to compare against, so
                // the lane is accepted.
                if (firstWorkInstructionToUse == null) {
                    inResult.setResultValue(null);
                    return;
                }

                // For a move out of the CARMG block the crane position is the job's from slot; for
                // any other direction it is the job's destination slot.
                String carmgPPosToConsider = CarmgDirectionKind.FromCARMGBlock.equals(carmgDirectionKind) ?
                        firstWorkInstructionToUse.getFromLocSlot() : firstWorkInstructionToUse.getLocSlot();

                ICarmgTZDecker carmgTZDecker = new CarmgTZDecker(inContext);
                // Cast to the concrete decker because the block lookup from a position string is
                // called on CarmgTZDecker, not through ICarmgTZDecker; no matching block means the
                // check is skipped.
                IXpsYardBlock tzBlock = ((CarmgTZDecker) carmgTZDecker).getTzBlockFromBlockString(inTzPositionName);
                if (tzBlock == null) {
                    LOGGER.error(String.format("Can not find Transfer Zone block from given Transfer Zone slot %s", inTzPositionName));
                    inResult.setResultValue(null);
                    return;
                }
                //Get the valid lane for it

                Container container = firstWorkInstructionToUse.getContainer();
                // A job without a container is checked as BASIC20, which is the same default
                // getCheContainerBasicLength uses.
                EquipBasicLengthEnum basicLengthEnum = container == null ? EquipBasicLengthEnum.BASIC20
                        : AscUtil.determineBasicLength(container.getNominalLength(inContext));
                String tzLaneFullPosition;
                try {
                    // With a lane, the full UI position is built from the block, the lane and the
                    // basic length; without a lane the position name is used as sent, and a lookup
                    // failure skips the check rather than rejecting the lane.
                    tzLaneFullPosition = inTZLane != null ?
                            inPositionableHandler.getFullUiPositionForLane(tzBlock, inTZLane, basicLengthEnum) : inTzPositionName;
                } catch (Ecn4Exception ignored) {
                    LOGGER.error(String.format("Can not find full position for  TZ Lane %s in yard", inTZLane));
                    inResult.setResultValue(null);
                    return;
                }

                //check if the current slot is valid for plan
                WorkInstructionMoveKind workInstructionMoveKind = firstWorkInstructionToUse.getMoveKindEnum();
                // The decker compares the truck's full lane position with the crane position for
                // this length and move kind, and reports either validity, an invalid lane, or a
                // calculated slot together with the slots that would be valid.
                CarmgTZDeckerResult carmgTZDeckerResult
                        = carmgTZDecker.isSlotValidForCARMGPos(tzLaneFullPosition, carmgPPosToConsider, basicLengthEnum, workInstructionMoveKind);

                if (!carmgTZDeckerResult.isValid()) {
                    // An invalid lane is reported as INVALID_LANE with the lane the driver sent,
                    // or the position name when no lane was sent.
                    if (carmgTZDeckerResult.isInvalidLane()) {

                        String errorLane = inTZLane != null ? inTZLane : inTzPositionName;
                        inResult.setException(new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.INVALID_LANE
                                        , null, errorLane),
                                true));
                        return;
                    }

                    StringUtils.join(carmgTZDeckerResult.getValidSlots(), ",");
                    // Otherwise the lane exists but the truck is outside row tolerance; the error
                    // carries the calculated slot and the valid slots joined with commas, so valid
                    // slots X and Y appear as "X,Y".
                    inResult.setException(new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.TRUCK_POSITION_OUTSIDE_ROW_TOLERANCE
                            , null, carmgTZDeckerResult.getCalculatedSlot(), StringUtils.join(carmgTZDeckerResult.getValidSlots(), ",")),
                            true));
                    return;
                }

                // The occupancy checks run only once the slot has passed the plan check, so a
                // truck in the wrong row is rejected for its position before occupancy is looked
                // at.
                checkForBlockingUTRorContainerInLane(tzLaneFullPosition, inResult, carmgTZDecker, tzBlock);

            }


            // Containers are checked before trucks, and finding a container returns at once, so
            // only one occupant is ever reported; the first container in the returned list is the
            // one named.
            private void checkForBlockingUTRorContainerInLane(String inTzLaneFullPosition, ActionResult<XmlRdtError> inResult, ICarmgTZDecker inCarmgTZDecker, IXpsYardBlock inTzBlock) {

                List<Container> containerInTransferZoneSlot = inCarmgTZDecker.getContainerInTransferZoneSlot(inTzLaneFullPosition);
                if (!containerInTransferZoneSlot.isEmpty()) {
                    Container occupyingContainer = containerInTransferZoneSlot.get(0);
                    inResult.setException(new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.TZ_ROW_IS_OCCUPIED_BY_UNIT_OR_CHE_WITH_ID
                            , null, (StringUtils.isNotEmpty(inTZLane) ? inTZLane : inTzPositionName), "Container", occupyingContainer.getEquipmentId()),
                            true));
                    return;
                }

                //Now check for slots occupied by UTRs
                Map<CheNaturalKey, String> occupiedSlots = inCarmgTZDecker.getSlotsBlockedByTTsInTransferZone(inTzBlock);
                if (occupiedSlots.containsValue(inTzLaneFullPosition)) {
                    CheNaturalKey occupyingChe = getCheFromOccupiedSlotsMap(occupiedSlots, inTzLaneFullPosition);
                    // When no CHE can be matched the error still names "CHE" but with an empty
                    // identifier.
                    String occupyingCheName = occupyingChe != null ? occupyingChe.value() : "";
                    inResult.setException(new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.TZ_ROW_IS_OCCUPIED_BY_UNIT_OR_CHE_WITH_ID
                            , null, (StringUtils.isNotEmpty(inTZLane) ? inTZLane : inTzPositionName), "CHE", occupyingCheName),
                            true));
                }

            }

            @Nullable
            private CheNaturalKey getCheFromOccupiedSlotsMap(@NotNull Map<CheNaturalKey, String> inOccupiedSlots, @NotNull String inTzLaneFullPosition) {
                // Scans the entries in the map's iteration order and returns the first key whose
                // slot equals the position ignoring case, or null after logging when there is
                // none.
                for (Map.Entry<CheNaturalKey, String> entry : inOccupiedSlots.entrySet()) {
                    if (entry.getValue().equalsIgnoreCase(inTzLaneFullPosition)) {
                        return entry.getKey();
                    }
                }
                LOGGER.error(String.format("Can not find che for occupied slot %s", inTzLaneFullPosition));
                return null;
            }
        };

        // Executes the read action, after which handleInputException receives the result with
        // CANNOT_UPDATE_POSITION as the code to use for an exception the action recorded.
        ActionResult<XmlRdtError> result = validationAction.execute();
        handleInputException(result, "Error processing positionUpdate request",
                XmlRdtErrorCode.CANNOT_UPDATE_POSITION, LOGGER);
        return result.getResultValue();
    }

    private void positionUpdate(@NotNull final XmlRdtMessageWrapper inMessage, @Nullable final String inTZSlotPosition,
                                @Nullable final String inPositionName, @Nullable final String inLane,
                                @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {

        // A blank slot is reported through handleExecutionException as CANNOT_UPDATE_POSITION
        // before any CHE or work assignment is read.
        if (StringUtils.isBlank(inTZSlotPosition)) {
            handleExecutionException(new Ecn4Exception("Invalid transferzone position"), "Invalid transferzone position", XmlRdtErrorCode.CANNOT_UPDATE_POSITION, LOGGER);
        }

        CheNaturalKey cheName = inMessage.getCheName();

        /*
         * Perform various validations on the data, and determine the current version of the
         * CHE and Work Assignment
         */
        DoubleValue<Che, WorkAssignment> result = validatePositionUpdateData(inContext, cheName, LOGGER);

        // Only the work assignment from the validation result is kept; the CHE is read again from
        // it inside the write action.
        final WorkAssignment cheWorkAssignment = result.getSecond();

        final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) throws Ecn4Exception, MuleException {
                // The assignment is reloaded to its current version inside the write action, so
                // the update works on the stored state rather than on the copy read during
                // validation.
                WorkAssignment currentCheWorkAssignment =
                        workAssignmentHandler.getRequiredCurrentVersion(cheWorkAssignment);
                processPositionUpdate(currentCheWorkAssignment, inTZSlotPosition, inPositionName, inLane, inContext);
            }
        };

        // Exceptions raised inside run are recorded on the result and rethrown here, so the
        // caller's catch block in perform sees them.
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    private void processPositionUpdate(@NotNull final IWorkAssignment inCheWorkAssignment,
                                       @NotNull final String inTZSlotPosition,
                                       @Nullable final String inPositionName, @Nullable final String inLane,
                                       @NotNull final IEcn4Context inContext)
            throws Ecn4Exception, MuleException {

        // Active work instructions are filtered from all of the CHE's instructions; when none are
        // active the method logs and returns, and the CHE's last slot is not updated either,
        // because that update happens inside the loop.
        final Che che = inCheWorkAssignment.getChe();
        CheHandler cheHandler = new CheHandler(inContext);
        List<WorkInstruction> cheWorkInstructions = cheHandler.getCheWorkInstructions(che);
        List<WorkInstruction> workInstructions = cheHandler.getCheActiveWorkInstructions(cheWorkInstructions);
        if (workInstructions.isEmpty()) {
            LOGGER.error(String.format("Unable to get container and MoveKind at %s, lane %s", inTZSlotPosition, inLane));
            return;
        }
        // A per-CHE request attribute holding a position format type and a lane; it is null when
        // it has not been set, and updateChePosition rewrites it with the newly reported lane.
        DoubleValue<XmlRdtPositionFormatType, String> tzLaneInfo =
                (DoubleValue<XmlRdtPositionFormatType, String>) XmlRdtHelper.getStateRequestAttribute(che.getNaturalKey(),
                        StateRequestAttributeKey.PROTECTED_BIN_TYPE, inContext);

        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        // Whether the truck is loaded is decided from the first active work instruction only, and
        // that answer is applied to every job in the loop.
        Che carryingITV = WorkInstructionHandler.getCarryingITV(workInstructions.get(0));
        Boolean isContainersOnTruck = carryingITV != null;
        CARMGHandler carmgHandler = new CARMGHandler(inContext);
        //find the first plan to determine if we are a CARMG move
        //the run would have been sorted by the time we get here
        CarmgDirectionKind carmgDirectionKind = carmgHandler.getMoveDirection(workInstructions);
        EcOperations operations = EcOperations.getECOperations(carmgDirectionKind, inContext);
        CarmgTZDecker standardCARMGDecker = new CarmgTZDecker(inContext);

        // handle non refined bins only when not already refined
        Set<String> refinedBlocks = tzLaneInfo != null ?
                getRefinedBlocksForContainers(che, tzLaneInfo.getFirst(), workInstructions, inContext) : Collections.EMPTY_SET;

        // Each work instruction goes through the checks in order: refinement, container, CHE
        // position, direction, inventory, stage and transfer point; a continue skips the remaining
        // steps for that job only.
        for (WorkInstruction workInstructionX : workInstructions) {
            // Each job is reloaded to its current version before it is read or changed.
            WorkInstruction workInstruction = workInstructionHandler.getRequiredCurrentVersion(workInstructionX);
            // With lane info present, the update is rejected unless the refined set is non-empty,
            // contains the position name and does not contain the slot; for example refined
            // {"A1"}, position "A1" and slot "TZ1" passes, while slot "A1" throws. The test does
            // not depend on the job, so it decides on the first pass.
            if (tzLaneInfo != null && (refinedBlocks.isEmpty() || !refinedBlocks.contains(inPositionName) || refinedBlocks.contains(inTZSlotPosition))) {
                XmlRdtError xmlRdtError =
                        XmlRdtError.create(XmlRdtErrorCode.CANNOT_UPDATE_POSITION, null,
                                (inPositionName != null) ? inPositionName : "");
                throw new XmlRdtStateTransitionException(xmlRdtError, true);
            }
            Container container = workInstruction.getContainer();
            // A job without a container is skipped before the first-job test, so when the first
            // active job has no container the CHE's last slot is not updated in this call.
            if (container == null) {
                LOGGER.error(String.format("Found %s with no container skipping inventory update", workInstruction.toErrorString()));
                continue;
            }
            // Compared by key against the first active job, so the CHE position and its
            // PROTECTED_BIN_TYPE attribute are written at most once per call.
            boolean firstTime = workInstruction.equalsByKey(workInstructions.get(0));
            if (firstTime){
                updateChePosition(tzLaneInfo, inCheWorkAssignment, inTZSlotPosition, inLane, inContext);
            }

            // For moves out of a CARMG block the job gets no inventory, stage or transfer-point
            // update here, as the existing comment explains.
            if (CarmgDirectionKind.FromCARMGBlock.equals(carmgDirectionKind)) {
                /*
                 * We cannot update the container's inventory location and 
                 * update Crane progress stage to planned until the truck gets to it's final destination.
                 */
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Not inventorying %s because some jobs are on a UTR",
                            container.toLogString()));
                }
                continue;
            }
            //The first in the array is the closest to CAB so safe to assume
            int slotOffsetFromCab = workInstructionHandler.getSlotOffsetFromCab(cheWorkInstructions, workInstruction);

            // Every job is placed at the single slot the truck reported; only the offset from the
            // cab differs between jobs.
            String slotToUse = inTZSlotPosition;

            EquipBasicLengthEnum basicLengthEnum =
                    AscUtil.determineBasicLength(container.getNominalLength(inContext));
            /*
             * For moves to a CARMG block, skip the job when the truck is not parked at a slot the crane can handle.
             */
            if (CarmgDirectionKind.ToCARMGBlock.equals(carmgDirectionKind)) {
                // For moves into a CARMG block a job the crane cannot reach from this slot is left
                // completely untouched: no inventory, stage change or transfer point.
                if (!okForCraneToHandleMove(workInstruction, basicLengthEnum, standardCARMGDecker, carmgHandler, isContainersOnTruck, slotToUse, inContext)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Not inventorying %s because UTR position is not at expected range",
                                container.toLogString()));
                    }
                    continue;
                }
            }

            // check carrying ITV before EcOperations call
            if (isContainersOnTruck) {
                // Only a loaded truck has its container inventoried at the reported slot; an empty
                // truck keeps its jobs' inventory as it is.
                operations.inventoryContainer(che, Arrays.asList(container),
                        slotToUse, null, null, workInstruction.getMoveKindEnum(), false);
            }

            // A job is skipped here only when the crane cannot handle it from this slot and
            // isAnyTPSlotAllowCraneToHandleMove returns true; when it returns false, processing
            // goes on to the stage and transfer-point updates.
            if (!okForCraneToHandleMove(workInstruction, basicLengthEnum, standardCARMGDecker, carmgHandler, isContainersOnTruck, slotToUse, inContext) &&
                    isAnyTPSlotAllowCraneToHandleMove(slotOffsetFromCab, standardCARMGDecker, slotToUse)
                    ) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Not Setting auto che fetch for %s",
                            workInstruction.toLogString()));
                }
                continue;
            }

            if (isContainersOnTruck) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Updating progress of %s...", workInstruction.toLogString()));
                }
                // A loaded truck's job moves to the PLANNED stage here; an empty truck's job keeps
                // its stage.
                setPlannedMoveStage(workInstruction, inContext);
            }

            AscVehicleType initialAscVechileType;
            // A TT always counts as a UTR; for any other CHE kind the vehicle type comes from the
            // job's move kind, and when no type can be found the transfer point is not updated for
            // that job.
            if (CheKind.isTT(che.getCheKind())) {
                initialAscVechileType = AscVehicleType.UTR;
            } else {
                initialAscVechileType = AscUtil.getAscVehicleTypeByMoveKind(workInstruction.getMoveKindEnum());
            }
            if (initialAscVechileType == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("No Vehicle type could be found for %s", workInstruction.toLogString()));
                }
                continue;
            }
            // The truck attributes can replace the initial vehicle type; when no attributes are
            // returned the vehicle type passed on is null.
            TripleValue<AscVehicleType, String, String> truckAttr = getTruckAttributes(inCheWorkAssignment, inContext, initialAscVechileType);
            AscVehicleType ascVehicleType = truckAttr != null ? truckAttr.getFirst() : null;
            // The bay type of the reported slot decides whether a transfer point exists; only
            // LANDSIDE and WATERSIDE bays get one.
            IAscPosition ascPosition = AscPosition.create(slotToUse, basicLengthEnum, inContext);
            AscBayType ascBayType = AscBayType.fromXmlRdtString(ascPosition.getBayType());
            if (AscBayType.LANDSIDE.equals(ascBayType)
                    || AscBayType.WATERSIDE.equals(ascBayType)) {
                // The status depends on the vehicle type and on whether the truck is empty, which
                // is the opposite of the loaded flag.
                AscTransferPointStatusEnum status = AscUtil.getTransferPointStatusByVehicleType
                        (ascVehicleType, !isContainersOnTruck);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("[TPS] ConfirmTruckLane TRANSFER POINT at %s", inTZSlotPosition));
                }
                AscUtil.updateTransferPoint(workInstruction, container, inTZSlotPosition, status, inContext);
            }
        }
    }


    /**
     * Collects the slots of the given work instructions, refined to their transfer zone slots where possible.
     */
    public Set<String> getRefinedBlocksForContainers(@NotNull Che inChe, @NotNull XmlRdtPositionFormatType inPositionFormatType,
                                                     @NotNull List<WorkInstruction> inWorkInstructions,
                                                     @NotNull IEcn4Context inContext) {
        // A set, so a slot produced by several jobs is returned only once; jobs with a blank slot
        // add nothing.
        Set<String> ascSlots = new HashSet<>();
        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        for (WorkInstruction workInstruction : inWorkInstructions) {
            // TO_POSITION uses each job's destination slot; every other format type uses its from
            // slot.
            String inASCSlot = XmlRdtPositionFormatType.TO_POSITION.equals(inPositionFormatType) ? workInstruction.getLocSlot() : workInstruction.getFromLocSlot();
            if (StringUtils.isBlank(inASCSlot)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Unable to refine %s as the slot position is null", inChe.toLogString()));
                }
                continue;
            }

            // For a CHE that is not a TT the raw slot is added, and processing carries on to the
            // lane lookup below, which can add a further entry.
            if (!CheKind.isTT(inChe.getCheKind())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("The refined slot only applies to TTs not for %s", inChe.toLogString()));
                }
                ascSlots.add(inASCSlot);
            }

            // Read again for each job, although it is the same per-CHE attribute that
            // processPositionUpdate reads before calling this method.
            DoubleValue<XmlRdtPositionFormatType, String> tzLaneInfo =
                    (DoubleValue<XmlRdtPositionFormatType, String>) XmlRdtHelper.getStateRequestAttribute(inChe.getNaturalKey(),
                            StateRequestAttributeKey.PROTECTED_BIN_TYPE, inContext);

            // Without lane info the associated transfer-zone slot is used; getAssociatedTZSlot
            // falls back to the given slot, so a non-blank slot always adds an entry here.
            if (tzLaneInfo == null) {
                String associatedTZSlot = getAssociatedTZSlot(inChe, workInstructionHandler, inASCSlot);
                if (StringUtils.isNotBlank(associatedTZSlot)) {
                    ascSlots.add(associatedTZSlot);
                }
                continue;
            } else {
                // A stored format type different from the requested one adds the raw slot, and
                // processing goes on with the stored lane.
                if (!inPositionFormatType.equals(tzLaneInfo.getFirst())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Position format type mismatch for %s %s", inChe.toLogString(), inPositionFormatType));
                    }
                    ascSlots.add(inASCSlot);
                }
                String tzLane = tzLaneInfo.getSecond();
                // Without a stored lane, the associated transfer-zone slot is used in the same way
                // as when no lane info exists.
                if (StringUtils.isBlank(tzLane)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("No truck lane found for %s", inChe.toLogString()));
                    }
                    String associatedTZSlot = getAssociatedTZSlot(inChe, workInstructionHandler, inASCSlot);
                    if (StringUtils.isNotBlank(associatedTZSlot)) {
                        ascSlots.add(associatedTZSlot);
                    }
                    continue;
                } else {
                    // The landside transfer-zone slot is looked up from the stack slot and lane;
                    // when none is found the raw slot is added.
                    DoubleValue<String, String> landSideTZSlotData = workInstructionHandler.getLandSideTZSlotFromASCStack(inASCSlot, tzLane);
                    if (landSideTZSlotData == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("No Landside TZ slot found for %s", inChe.toLogString()));
                        }
                        ascSlots.add(inASCSlot);
                        continue;
                    } else {
                        String landSideTZSlot = landSideTZSlotData.getFirst();
                        // The raw slot is added only when the landside slot differs from it
                        // ignoring case; for example slot "B01" with landside "TZ05" adds "B01",
                        // while landside "b01" adds nothing for this job.
                        if (landSideTZSlot != null && !inASCSlot.equalsIgnoreCase(landSideTZSlot)) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Refining Slot for %s from %s to %s with lane %s", inChe.toLogString(),
                                        inASCSlot, landSideTZSlot, tzLane));
                            }
                            ascSlots.add(inASCSlot);
                        }
                    }
                }
            }
        }

        return ascSlots;
    }

    /**
     * Returns the first value of the associated block when it is non-empty and otherwise returns
     * the given slot, so a non-null input never produces null.
     */
    private String getAssociatedTZSlot(@NotNull Che inChe, @NotNull WorkInstructionHandler inWorkInstructionHandler, @NotNull String inASCSlot) {
        //If a TT client tries to update the location of the job with a wrong location, see if we can find the associated
        //landside TZ slot to change the location of the job to
        DoubleValue<String, String> associatedTZSlot =
                inWorkInstructionHandler.getAssociatedTZBlock(3, inASCSlot, inChe);
        if (associatedTZSlot == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No Associated TZ slot found for %s %s",
                        inChe.toLogString(), inASCSlot));
            }
        } else {
            String tzSlot = associatedTZSlot.getFirst();
            if (tzSlot != null && !tzSlot.isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Refining the position for %s from %s to %s",
                            inChe.toLogString(), inASCSlot, tzSlot));
                }
                return tzSlot;
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Associated TZ slot is empty for %s %s", inChe, inASCSlot));
                }
            }
        }
        return inASCSlot;
    }

    private boolean isAnyTPSlotAllowCraneToHandleMove(int inSlotOffsetFromCab, @NotNull CarmgTZDecker inCarmgTZDecker,
                                                      @NotNull String inSlotToUse) {
        // Offset 0 is the job nearest the cab, for which the method returns true at once without
        // walking any slots.
        if (inSlotOffsetFromCab == 0) {
            return true;
        }
        String previousSlotInTZ = inSlotToUse;
        //The first in the array is the closest to CAB so safe to assume
        for (int slotOffset = 0; slotOffset < inSlotOffsetFromCab; slotOffset++) {
            previousSlotInTZ =
                    inCarmgTZDecker.findAdjacentSlotInCARMGTP(previousSlotInTZ, false);
        }

        previousSlotInTZ = inCarmgTZDecker.findAdjacentSlotInCARMGTP(previousSlotInTZ, false);

        boolean isAnyTPSlotAllowCraneToHandleMove = StringUtils.isNotBlank(previousSlotInTZ);
        if (!isAnyTPSlotAllowCraneToHandleMove) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("For slot %s, slot offset from cab %d No position the UTR can park at will allow the move to complete",
                        inSlotToUse, inSlotOffsetFromCab));
            }
        }
        return isAnyTPSlotAllowCraneToHandleMove;
    }


    private void updateChePosition(@Nullable DoubleValue<XmlRdtPositionFormatType, String> inTzLaneInfo,
                                   @NotNull IWorkAssignment inCheWorkAssignment,
                                   @NotNull String inTZSlotPosition, @Nullable String inLane,
                                   @NotNull IEcn4Context inContext) {
        // Always records the last slot; the PROTECTED_BIN_TYPE attribute is rewritten only when it
        // already exists, keeping its format type and replacing its lane with the one just
        // reported, which can be null.
        Che che = inCheWorkAssignment.getChe();
        updateCheLastTZSlotPosition(inTZSlotPosition, inCheWorkAssignment, inContext);
        if (inTzLaneInfo != null) {
            DoubleValue<XmlRdtPositionFormatType, String> positionFormatType =
                    new DoubleValue<>(inTzLaneInfo.getFirst(), inLane);
            XmlRdtHelper.setStateRequestAttribute(che.getNaturalKey(), StateRequestAttributeKey.PROTECTED_BIN_TYPE,
                    positionFormatType, inContext);
        }
    }

    private boolean okForCraneToHandleMove(@NotNull WorkInstruction inWorkInstruction,
                                           @NotNull EquipBasicLengthEnum inEquipBasicLength, @NotNull CarmgTZDecker inCarmgTZDecker,
                                           CARMGHandler inCARMGHandler, boolean inIsContainerOnTruck,
                                           @NotNull String inTZSlotPosition, @NotNull IEcn4Context inContext) {

        // The direction is computed for this single job; a job neither to nor from a CARMG block
        // never needs the crane check and returns true.
        CarmgDirectionKind carmgDirectionKind = inCARMGHandler.getMoveDirection(Arrays.asList(inWorkInstruction));
        if (CarmgDirectionKind.NotToOrFromCARMGBlock.equals(carmgDirectionKind)) {
            return true;
        }
        WorkInstructionMoveKind workInstructionMoveKind = inWorkInstruction.getMoveKindEnum();

        // A job without a move kind is treated as not handleable by the crane, which makes
        // processPositionUpdate skip it for moves into a CARMG block.
        if (workInstructionMoveKind == null) {
            LOGGER.error(String.format("%s has no valid move kind assuming not valid for CARMG", inWorkInstruction.toErrorString()));
            return false;
        }

        // A loaded truck is checked against the job's destination slot and an empty one against
        // its from slot, and a blank crane position also counts as not handleable.
        String carmgPPosToConsider = inIsContainerOnTruck ? inWorkInstruction.getLocSlot() : inWorkInstruction.getFromLocSlot(inContext);

        if (StringUtils.isEmpty(carmgPPosToConsider)) {
            LOGGER.error(String.format("The PPOS to consider for %s is null or empty", inWorkInstruction.toErrorString()));
            return false;
        }
        return inCarmgTZDecker.isSlotValidForCARMGPPos(inTZSlotPosition, carmgPPosToConsider,
                inEquipBasicLength, workInstructionMoveKind);
    }


    private void setPlannedMoveStage(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        // A dispatch flag still set on an execution whose CHE work assignment is complete is
        // logged and cleared before the stage is set.
        if (workExecution.getEcStateDispatch() && workExecution.isCheWorkAssignmentComplete()) {
            LOGGER.error(String.format("Detected a bad WE CHE dispatch state (%b): WI=%s  WA=%s  WE=%s - set WE dispatch state to FALSE",
                    workExecution.getEcStateDispatch(),
                    inWorkInstruction.toLogString(),
                    (workExecution.getCheWorkAssignment() != null ?
                            workExecution.getCheWorkAssignment().toLogString() : "<unknown WA>"),
                    workExecution.toLogString()));
            workExecution.setEcStateDispatch(false);
        }
        // The stage is set to PLANNED and the execution is written through its mapper, and only
        // after that write does resetSetBooleans run.
        workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
        IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
        workExecutionMapper.update(workExecution);
        workExecution.resetSetBooleans();
    }


    private void updateCheLastTZSlotPosition(@NotNull String inTZSlotPosition,
                                             @NotNull IWorkAssignment inWorkAssignment, @NotNull IEcn4Context inContext) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Updating progress of %s at location %s...", inWorkAssignment.toLogString(), inTZSlotPosition));
        }
        // A work assignment without a CHE raises IllegalArgumentException before anything is
        // written.
        CheHandler cheHandler = new CheHandler(inContext);
        Che che = inWorkAssignment.getChe();
        if (che == null) {
            throw new IllegalArgumentException(String.format
                    ("%s has no Che set", inWorkAssignment.toErrorString()));
        }

        /*
         * We need to update CHE's ECState data
         */
        CheECState ecState = che.getECState();
        // The CHE's EC state is read first, the last yard position is updated through the handler,
        // and then that EC state object is written through its mapper.
        cheHandler.updateLastYardPosition(che, (WorkAssignment) inWorkAssignment, inTZSlotPosition);

        // persist the updated CHE EC state
        ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
        cheECStateMapper.update(ecState);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...updated progress of %s at location %s", inWorkAssignment.toLogString(), inTZSlotPosition));
        }
    }

    @Nullable
    private TripleValue<AscVehicleType, String, String> getTruckAttributes(
            @NotNull IWorkAssignment inWorkAssignment, @NotNull IEcn4Context inContext, @NotNull AscVehicleType inDefaultVehicleType) {

        Che che = inWorkAssignment.getChe();
        if (che == null) {
            throw new IllegalArgumentException(String.format
                    ("%s has no Che set", inWorkAssignment.toErrorString()));
        }

        // Sorted with the reverse move-stage comparator, and the first job after sorting supplies
        // the truck attributes; the sort reorders the list returned by getWorkInstructions.
        List<WorkInstruction> workInstructions = inWorkAssignment.getWorkInstructions(inContext);
        Collections.sort(workInstructions, WorkInstructionComparators.REVERSE_COMPARE_BY_MOVE_STAGE);
        WorkInstruction workInstruction = workInstructions.get(0);
        if (workInstruction == null) {
            throw new IllegalArgumentException(String.format
                    ("%s has no WorkInstruction", inWorkAssignment.toErrorString()));
        }

        // The default vehicle type and the fixed "0" argument are passed straight through to
        // AscUtil.getTruckAttrs.
        return AscUtil.getTruckAttrs(workInstruction, inDefaultVehicleType, "0", inContext);
    }

    @NotNull
    private EquipBasicLengthEnum getCheContainerBasicLength(@NotNull final CheNaturalKey inCheNaturalKey,
                                                            @NotNull final IEcn4Context inContext) {

        // Runs in its own read action and follows the same steps as the lane check: look up the
        // CHE, derive the direction and pick the first job to use.
        AbstractAction<EquipBasicLengthEnum> readAction = new AbstractReadAction<EquipBasicLengthEnum>(inContext) {
            @Override
            protected void run(ActionResult<EquipBasicLengthEnum> inResult) {

                final CheHandler cheHandler = new CheHandler(inContext);
                final Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                // An unknown CHE, no first job, a job without a container and a null action result
                // all fall back to BASIC20, so the method never returns null.
                if (che == null) {
                    LOGGER.error(String.format("No CHE identified by natural key %s - default equipment basic length to %s",
                            inCheNaturalKey, EquipBasicLengthEnum.BASIC20.getName()));
                    inResult.setResultValue(EquipBasicLengthEnum.BASIC20);
                    return;
                }

                List<WorkInstruction> cheWorkInstructions = cheHandler.getSortedJobWorkInstructions(che);
                final CARMGHandler carmgHandler = new CARMGHandler(inContext);
                final CarmgDirectionKind carmgDirection = carmgHandler.getMoveDirection(cheWorkInstructions);
                final WorkInstruction firstCheWorkInstruction = carmgHandler.getFirstWorkInstructionToUse(cheWorkInstructions, carmgDirection);
                if (firstCheWorkInstruction == null) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("First plan not found for CHE natural key %s - default equipment basic length to %s",
                                inCheNaturalKey, EquipBasicLengthEnum.BASIC20.getName()));
                    }
                    inResult.setResultValue(EquipBasicLengthEnum.BASIC20);
                    return;
                }

                Container container = firstCheWorkInstruction.getContainer();
                inResult.setResultValue(container == null ? EquipBasicLengthEnum.BASIC20
                        : AscUtil.determineBasicLength(container.getNominalLength(inContext)));
            }
        };

        // An exception recorded by the read action is rethrown here, before the result value is
        // read.
        final ActionResult<EquipBasicLengthEnum> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        final EquipBasicLengthEnum basicLength = actionResult.getResultValue();
        return (basicLength == null ? EquipBasicLengthEnum.BASIC20 : basicLength);
    }

    /**
     * Shared by every instance and by the anonymous actions, which all log through this class's
     * logger.
     */
    private static final Logger LOGGER = Logger.getLogger(ConfirmTruckLaneTransitionEvent.class);
}
