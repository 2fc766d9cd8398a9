/*
 * Handles a truck (ITV) that pulls a bare chassis while idle and then dispatches itself to the
 * chassis job. perform reads the context, message and CHE data from the state context and rethrows
 * any pre-event error. It then resolves the CHE, containers and active work instructions in a read
 * action and hands them to pullBareChassisAndDispatchItv. That method validates the chassis,
 * self-dispatches, marks the instructions as carried in a write action, and updates the transfer
 * point and trailer status. A finally block records the last job step transition time whether or
 * not the pull succeeds.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Preconditions;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.TripleNotNullableValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TruckPullsBareChassisFromIdleTransitionEvent extends BasePullParkTransitionEvent {

    private static final Logger LOGGER = Logger.getLogger(TruckPullsBareChassisFromIdleTransitionEvent.class);

    /**
     * Each required request attribute (CONTEXT, MESSAGE and the message CHE) is checked in turn,
     * and a missing one fails fast with IllegalArgumentException before any domain data is read.
     */
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing pull and dispatch transition action from [%s] to [%s]...", inFrom, inTo));
        }

        //Get the context instance from the state context
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute...");
        }

        //Get the XmlRdtMessageWrapper from the state request context attribute
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);

        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        //Get the XmlRdtChe from the message
        XmlRdtChe xmlRdtChe = message.getChe();

        if (xmlRdtChe == null) {
            throw new IllegalArgumentException("Unable to perform truck pull because the CHE data is invalid");
        }

        //form id is used for PDS truck operation
        String formId = message.getFormId();
        //check if this is PDS message
        boolean isPdsMessage = StringUtils.isBlank(formId);

        CheNaturalKey cheName = message.getCheName();
        // The assert only runs when assertions are enabled; otherwise a null CHE name reaches
        // getPdsDispatchDetails and fails later there.
        assert cheName != null;

        List<XmlRdtPosition> xmlRdtPositions = xmlRdtChe.getPositions();

        //Get the pre event error attribute from the state context
        XmlRdtError xmlRdtPreEventError = (XmlRdtError) inStateContext.getRequestAttribute(StateRequestAttributeKey.PRE_EVENT_ERROR);

        // The user message is set on the CHE before throwing, so the driver sees the pre-event
        // failure even though the transition is aborted.
        if (xmlRdtPreEventError != null) {
            //Errors during the pre-event should throw an exception
            XmlRdtHelper.setUserMessage(cheName, xmlRdtPreEventError, context);
            throw new XmlRdtStateTransitionException(xmlRdtPreEventError, true);
        }

        // Container IDs from the message take priority over positions when the dispatch details
        // are resolved.
        List<ContainerNaturalKey> containerIDs = message.getContainerIds();
        // The result is null when the message carries neither container IDs nor positions, because
        // no container is found and the read action leaves its result unset.
        TripleNotNullableValue<Che, List<Container>, List<WorkInstruction>> dispatchDetails = getPdsDispatchDetails(message, cheName, containerIDs, context);

        if (dispatchDetails == null) {
            throw new IllegalArgumentException("Unable to perform truck pull because the pull/dispatch detail data is invalid");
        }

        // The pull runs inside try/finally so the transition time and the debug log below are
        // still handled when the pull throws.
        try {
            //Delegate the pull
            pullBareChassisAndDispatchItv(dispatchDetails, isPdsMessage, xmlRdtPositions, xmlRdtChe, context);
        } finally {
            //Mobile CHE Handler updates the last job step state transition time for the CHE's state attributes after completing its (Inbound + Outbound Transition) actions.
            //But, Some messages would just require Only Outbound Transition logic unlike inbound + outbound.
            XmlRdtMessageType messageTypeEnum = message.getMessage().getMessageTypeEnum();
            // TYPE_2631 messages skip the timestamp update; for every other type the current time
            // in milliseconds is stored as the CHE's LAST_JOB_STEP_STATE_TRANSITION_TIME
            // attribute.
            if (!XmlRdtMessageType.TYPE_2631.equals(messageTypeEnum)) {
                XmlRdtHelper.setStateAttribute(xmlRdtChe.getCheId(), StateAttributeKey.LAST_JOB_STEP_STATE_TRANSITION_TIME, System.currentTimeMillis(), context);
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("The last transition time is not set for %s ", inFrom));
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...performed pull and dispatch transition action for the truck on pulling bare chassis from [%s] to [%s]", inFrom, inTo));
            }
        }
    }



    /**
     * Expects the triple from getPdsDispatchDetails, which holds at least one container and one
     * work instruction per container. Either it completes the dispatch or it throws
     * XmlRdtStateTransitionException with the validation error. A null chassis ID is delegated to
     * handleNullChassisId, after which it returns without dispatching.
     */
    protected void pullBareChassisAndDispatchItv(TripleNotNullableValue<Che, List<Container>, List<WorkInstruction>> inDispatchDetails , boolean inIsPdsMessage, @NotNull List<XmlRdtPosition> inXmlRdtPositions, @NotNull XmlRdtChe inXmlRdtChe, @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException{


        Che che = inDispatchDetails.getFirst();
        List<Container> containers = inDispatchDetails.getSecond();
        List<WorkInstruction> workInstructions =inDispatchDetails.getThird();

        Preconditions.checkNotNull(che,"Che must not be null");
        // These two asserts are only checked with assertions enabled; with them disabled, an empty
        // list fails at get(0) below.
        assert(!containers.isEmpty()) : "Containers must not empty";
        assert (!workInstructions.isEmpty()) : "There must be at least one work instruction: returned list must not empty";
        List<IKeyHolder<WorkInstruction>> workInstructionKeys = WorkInstructionHandler.getWorkInstructionKeys(workInstructions);
        assert(workInstructionKeys != null && !workInstructionKeys.isEmpty()) : "There must be at least one work instruction Key: returned list must not empty" ;

        // The first container's equipment ID is taken as the chassis being pulled; only that one
        // is considered even if more containers were resolved.
        String chassisID = containers.get(0).getEquipmentId();

        CheECState itvState = che.getECState();

        // The chassis already attached to the ITV, kept so it can stand in for a missing chassis
        // ID or be moved to CITC.
        String dispatchedChassis = itvState.getAttachedChassisId();

        IStateContext stateContext = XmlRdtHelper.getStateContext(che.getNaturalKey(), inContext);

        // Fallback example: the message has container IDs but no positions, the container's
        // equipment ID is blank, and the ITV has chassis "A" attached; chassisID then becomes "A"
        // and the pull continues with the attached chassis.
        if (StringUtils.isBlank(chassisID) && inXmlRdtPositions.isEmpty() && StringUtils.isNotBlank(dispatchedChassis)) {
            //if we don't get the chassis id in the pds message and if itv is already connected with chassis set it to this value
            chassisID = dispatchedChassis;
        }

        // Only null is handled here. A blank but non-null ID continues to validation and skips the
        // trailer status update at the end.
        if (chassisID == null) {
            handleNullChassisId(inXmlRdtChe, inIsPdsMessage, stateContext);
            return;
        }

        //There is always one container in this transition
        XmlRdtError error = ChassisOperations.getValidChassisForPull(containers.get(0).getEquipmentId(), che, new ArrayList<>(), inContext);
        // Validation uses the first container's equipment ID rather than the possibly substituted
        // chassisID, and passes an empty list. Any code other than OK goes to the else branch and
        // aborts the transition.
        if (XmlRdtErrorCode.OK.getId() == error.getId()) {

            // Reaching here with a blank chassisID and an attached chassis means the message had
            // positions, because otherwise the fallback above would have filled chassisID. In that
            // case the attached chassis is moved to the CITC block, provided this pull is not a
            // housekeeping move.
            if (!isHouseKeepingMove(chassisID, inContext)) {
                //we don't update yard managed chassis location to CITC
                //this is to avoid case in which yard managed chassis is removed from wrong position and immediately gets moved to
                //CITC from there incorrect chassis operations get displayed, we should not treat itv state as pull bare chassis if the incoming yard managed chassis
                //and the connected chassis is invalid
                if (StringUtils.isBlank(chassisID) && StringUtils.isNotBlank(dispatchedChassis)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("request to pull new chassis %s and  itv %s is already connected with chassis %s", chassisID, che.toLogString(), dispatchedChassis));
                    }
                    //Itv is already connected to one chassis and truck driver want to pullBareChassis other chassis , since we have not got any chassis id in message
                    //update lift off position of the already connected chassis to CITC
                    ChassisOperations.updateBareChassisLocation(che, XpsLogicalBlockPurpose.CITC.getName(), dispatchedChassis, inIsPdsMessage, inContext);
                }
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("request to pull bare chassis %s with a housekeeping move", chassisID));
            }

            //Self dispatch
            selfDispatchJob(che, workInstructionKeys, inContext);

            if (XmlRdtErrorCode.OK.getId() != error.getId()) {
                XmlRdtHelper.setUserMessage(che.getNaturalKey(), error, inContext);
            }

            //update CHE state and work instruction carrier
            updateCheStateAndWorkInstruction(che.getNaturalKey(), inContext);

            //Check if zone is set as a transfer zone or not
            boolean isTransferZone = getIsTransferZone(inXmlRdtPositions, inContext);
            // The transfer point is only updated when the reported positions resolve to a transfer
            // zone.
            if (isTransferZone) {
                //Call To send a position update
                updateTransferPointIfNeeded(workInstructions, inXmlRdtPositions, inContext);
            }

            // A blank chassisID leaves the trailer status unchanged; otherwise the state context
            // records that the truck has this specific trailer.
            if(StringUtils.isNotBlank(chassisID)) {
                setTrailerStatus(HasTrailer.HAS_SPECIFIC_TRAILER, stateContext, chassisID);
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...Chassis pull validation failed for %s %s %s", che.toLogString(), chassisID, error.getDescription()));
            }

            // For PDS messages the chassis is looked up only for logging; nothing is changed
            // before the exception below.
            if (inIsPdsMessage && StringUtils.isNotBlank(chassisID)) {
                Container chassis = ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), inContext);
                if (chassis != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("...Error during pull, but setting to has trailer %s", chassisID));
                    }
                }
            }
            // The validation error is rethrown with the flag set to true, as for pre-event errors.
            throw new XmlRdtStateTransitionException(error, true);
        }
    }






    /**
     * Method to get the pds dispatch details for given che name and posName
     * @return Triple of Che, Container, Work Instruction set to the data
     */
    @Nullable
    private TripleNotNullableValue<Che, List<Container>, List<WorkInstruction>> getPdsDispatchDetails(@NotNull final XmlRdtMessageWrapper inMessage,
                                                                                                      @NotNull final CheNaturalKey inCheName,
                                                                                                      @NotNull final List<ContainerNaturalKey> inContainerIDs,
                                                                                                      @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
        // Both handlers are created outside the action and captured by the anonymous read action.
        final CheHandler cheHandler = new CheHandler(inContext);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);

        AbstractAction<TripleNotNullableValue<Che, List<Container>, List<WorkInstruction>>> validateDispatchAction =
                new AbstractReadAction<TripleNotNullableValue<Che, List<Container>, List<WorkInstruction>>>(inContext) {
                    @Override
                    protected void run(ActionResult<TripleNotNullableValue<Che, List<Container>, List<WorkInstruction>>> inResult) throws XmlRdtStateTransitionException {

                        // An unknown CHE aborts with UNKNOWN_CHE and the flag set to true, while
                        // the container and job lookup failures below use false.
                        Che che = cheHandler.getCheByNaturalKey(inCheName);
                        if (che == null) {
                            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheName);
                            throw new XmlRdtStateTransitionException(xmlRdtError, true);
                        }
                        List<Container> containers = new ArrayList<>();
                        //the message has only one tract
                        XmlRdtChe xmlChe = inMessage.getChe();
                        assert xmlChe != null;
                        // Container ids take priority over positions. Each id must match exactly
                        // one container, and doUniqueContainerValidation enforces this.
                        if (!inContainerIDs.isEmpty()) {
                            // Each ID is matched by partial natural key, and
                            // doUniqueContainerValidation is called on the matches before they are
                            // added. This is meant to ensure that one ID yields one container.
                            for (ContainerNaturalKey containerID : inContainerIDs) {
                                List<Container> matchingContainers = containerHandler.getContainersByPartialNaturalKey(containerID);
                                containerHandler.doUniqueContainerValidation(matchingContainers, containerID);
                                containers.addAll(matchingContainers);
                            }
                        } else if (!xmlChe.getPositions().isEmpty()) {
                            // Only the first position is used; any further positions are ignored.
                            List<XmlRdtPosition> xmlRdtPositions = xmlChe.getPositions();
                            //there is always first element
                            XmlRdtPosition xmlRdtPosition = xmlRdtPositions.get(0);
                            assert xmlRdtPosition != null;
                            String chassisID = xmlRdtPosition.getChassisID();
                            // An explicit chassis ID in the position wins. Without one, the first
                            // bare chassis at the named position is taken.
                            Container bareChassis = StringUtils.isNotBlank(chassisID)
                                    ? ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), inContext)
                                    : ChassisOperations.getFirstBareChassisFromPosition(xmlRdtPosition.getPositionName(), inContext);
                            // A missing chassis is reported against the position name, not the
                            // chassis ID.
                            if (bareChassis == null) {
                                XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_CONTAINER_FOR_JOB_POS, null, xmlRdtPosition.getPositionName());
                                throw new XmlRdtStateTransitionException(xmlRdtError, false);
                            }
                            containers.add(bareChassis);
                        }
                        // When no container was resolved the result value stays unset, so the
                        // method returns null and perform raises IllegalArgumentException.
                        if (!containers.isEmpty()) {
                            List<WorkInstruction> workInstructions = new ArrayList<>();
                            // Every container must have an active work instruction; the first one
                            // without it aborts the whole lookup, so the two lists stay the same
                            // length and in the same order.
                            for (Container container : containers) {
                                WorkInstruction workInstruction = container.getActiveWorkInstruction(inContext);
                                if (workInstruction == null) {
                                    XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_JOB_FOR_CONTAINER, null, container.toLogString());
                                    throw new XmlRdtStateTransitionException(xmlRdtError, false);
                                }
                                workInstructions.add(workInstruction);
                            }
                            // The CHE, containers and work instructions are each passed through
                            // replicate with 0 before they are placed in the triple that leaves
                            // the read action.
                            TripleNotNullableValue<Che, List<Container>, List<WorkInstruction>> dispatchDetails = new TripleNotNullableValue<>((Che) che.replicate(0), DomainObjectHandler.replicate(containers, 0), DomainObjectHandler.replicate(workInstructions, 0));
                            inResult.setResultValue(dispatchDetails);
                        }
                    }

                };
        // Exceptions thrown inside run are carried in the ActionResult. handleInputException is
        // given PULL_NOT_ALLOWED and a message for that case, and the result value is returned
        // only after it.
        ActionResult<TripleNotNullableValue<Che, List<Container>, List<WorkInstruction>>> actionResult = validateDispatchAction.execute();
        this.handleInputException(actionResult, "Error processing pull request for a bare chassis", XmlRdtErrorCode.PULL_NOT_ALLOWED, LOGGER);
        return actionResult.getResultValue();
    }


    /**
     * Method that determines if given chassis is part of a housekeeping move, i.e. the chassis has an active work instruction.
     *
     * @param inChassisId bare chassis ID
     */
    private boolean isHouseKeepingMove(@NotNull final String inChassisId, @NotNull final IEcn4Context inContext) {

        // The chassis is re-read by natural key inside its own read action, independent of the
        // containers resolved earlier.
        AbstractAction<Boolean> action =
                new AbstractReadAction<Boolean>(inContext) {

                    @Override
                    protected void run(ActionResult<Boolean> inResult) {
                        ContainerNaturalKey chassisNaturalKey = ContainerNaturalKey.get(inChassisId);
                        final ContainerHandler containerHandler = new ContainerHandler(inContext);
                        final Container chassis = containerHandler.getContainerByNaturalKey(chassisNaturalKey);
                        // A chassis that is not known is treated as not housekeeping, so the
                        // caller may move an attached chassis to CITC.
                        if (chassis == null) {
                            inResult.setResultValue(Boolean.FALSE);
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Chassis %s isn't house keeping chassis", inChassisId));
                            }
                            return;
                        }
                        WorkInstruction housekeepingWorkInstruction = chassis.getActiveWorkInstruction(inContext);
                        // The move counts as housekeeping exactly when the chassis has an active
                        // work instruction.
                        inResult.setResultValue(housekeepingWorkInstruction != null);
                    }
                };

        ActionResult<Boolean> actionResult = action.execute();

        // A null action result or a null result value both default to FALSE. An exception held in
        // the result is rethrown instead.
        if (actionResult == null) {
            return Boolean.FALSE;
        }
        actionResult.throwExceptionIfExists();

        Boolean isHouseKeepingMove = actionResult.getResultValue();
        return (isHouseKeepingMove != null) ? isHouseKeepingMove : Boolean.FALSE;
    }


    /**
     * Method that is used update job carry status and update the Estimate Fetch Ready Time and Estimate Put Ready Time.
     */
    private void updateCheStateAndWorkInstruction(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) {

        // The CHE is reloaded by natural key in a write action, so the updates below use the CHE
        // as read in this action rather than the object passed around earlier.
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull final ActionResult<Void> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);

                // A CHE that cannot be found is skipped silently. A CHE without a work assignment
                // only logs an error, and neither case throws.
                if (che != null) {
                    WorkAssignment cheWorkAssignment = che.getCurrentWorkAssignment(inContext);
                    if (cheWorkAssignment == null) {
                        LOGGER.error(String.format("Couldn't update Che %s as it has no work assignment", che.toLogString()));
                        return;
                    }

                    List<WorkInstruction> cheWorkInstructions = cheWorkAssignment.getWorkInstructions(inContext);
                    EcOperations ecOperations = new EcOperations(inContext);

                    // One timestamp is taken for the whole loop, so all instructions get the same
                    // fetch and put ready times.
                    Date now = new Date();

                    // Every instruction in the CHE's current assignment is marked as carried by
                    // this CHE. Its work execution gets both estimated ready times set to now and
                    // is written back through the mapper.
                    for (WorkInstruction workInstruction : cheWorkInstructions) {
                        ecOperations.markAsCarried(workInstruction, che);
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        //Update the EstimatedFetchReadyTime
                        workExecution.setCarryCheEstFetchReadyTime(now);
                        //Update the EstimatedPutReadyTime
                        workExecution.setCarryCheEstPutReadyTime(now);
                        inContext.getWorkExecutionMapper().update(workExecution);
                    }
                }
            }
        };
        ActionResult<Void> actionResult = action.execute();
        // Failures inside the write action surface here as exceptions to the caller.
        actionResult.throwExceptionIfExists();
    }


}
