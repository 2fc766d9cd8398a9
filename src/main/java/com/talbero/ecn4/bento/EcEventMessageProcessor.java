/*
 * Handles request message 20010 by reading a bento event node, dispatching on its eventType to a
 * discharge, load or shift-on-board handler, and answering with a response node. The response
 * carries result 0, or -1 plus an error message when any throwable escapes a handler. Each handler
 * records an EC event through createEcEvent, which resolves the quay crane che and the subject
 * units. Domain reads and writes run inside AbstractReadAction or AbstractWriteAction bodies;
 * values leave those bodies through DomainObjectHandler.replicate and are then used by follow-up
 * calls outside the action. Discharge waits for cached work instructions, processes each subject
 * in one write action and groups containers by crane lane, then runs swap checks, truck state
 * changes or straddle dispatch depending on the discharge target. Load waits for the first
 * subject's last work instruction, divorces chassis, and completes TT jobs for subjects diverted
 * to an apron or ramp bin.
 */
package com.talbero.ecn4.bento;

import com.google.common.collect.ImmutableSet;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.AbstractWaitForFilter;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.impl.AbstractChassisValidator;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.ITbdUnitMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.impl.CheNaturalKeyIndexer;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DischargeInfo;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionHistoryCheKind;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.states.EcEventGenerator;
import com.talbero.ecn4.xmlrdt.states.IEcEventGenerator;
import com.talbero.framework.util.time.TimeUtils;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handle EC event message.
 * <p/>
 *
 * <p><table cellpadding="0" cellspacing="0" border="1" width="100%">
 *     <tr><td></td><td>
 *     <br> eventType -- [vesselDischarge, railDischarge, vesselLoad, railLoad, vesselShiftOnBoard].
 *     <br> eventTime -- event time.
 *     <br> eventUser -- login name of the user.
 *     <br> eventChe -- quay crane che.
 *     <br> eventSubjects -- list of event subjects, each with:
 *         <br> eventEquipment -- equipment id.
 *         <br> eventChe -- handler che.
 *         <br> eventChassis -- chassis id.
 *         <br> eventSlotOnCarriage -- slot on carriage.
 *         <br> eventLane -- crane lane.
 *         <br> eventLocSlot -- location slot.
 *         <br> eventTier -- crane lane tier.
 *         <br> eventTbdUnitGKey -- tbd unit key.
 *     </td></tr>
 * </table>
 *
 * @see AbstractRequestProcessor
 */
public final class EcEventMessageProcessor extends AbstractRequestProcessor {
    /**
     * Resolves containers by natural key for each subject in every handler; in the truck path it
     * also supplies the direct vessel load transhipment flag and the load work instruction.
     */
    @NotNull
    private final ContainerHandler _containerHandler;
    /**
     * Used only when the bento names no chassis, to read the chassis already attached to the carry
     * che.
     */
    @NotNull
    private final CheHandler _cheHandler;
    /**
     * Used only to find the twin companion of a put work instruction when deciding whether a truck
     * discharge may swap to the load queue.
     */
    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;
    /**
     * Decides whether a yard bin counts as apron or ramp, which selects the apron discharge path
     * and the load divert list.
     */
    @NotNull
    private final PositionableHandler _positionableHandler;

    //Xml tag for outgoing bento
    private static final String RESPONSE = "response";
    /**
     * Response integer attribute: set to 0 after a handler returns normally and to -1 when a
     * throwable was caught, in handleMessage or in getErrorResponse.
     */
    private static final String RESULT = "result";
    /**
     * Holds the throwable's message, or its toString when the message is null, so a failed
     * response always carries some text.
     */
    private static final String ERROR = "error-message";

    //Xml tag for incoming bento
    private static final String EVENT_TYPE = "eventType";

    /**
     * Accepted eventType values; handleMessage runs no handler for any other value, yet still
     * answers with result 0.
     */
    private static final String VESSEL_DISCHARGE = "vesselDischarge";
    private static final String VESSEL_LOAD = "vesselLoad";
    private static final String SHIFTONBOARD = "vesselShiftOnBoard";
    private static final String RAIL_DISCHARGE = "railDischarge";
    private static final String RAIL_LOAD = "railLoad";
    /**
     * Attribute names read from the message root (eventTime, eventUser, eventChe) or from each
     * subject node (the rest); eventChe appears at both levels, naming the quay crane at the root
     * and the handler che on a subject.
     */
    private static final String EVENT_TIME = "eventTime";
    private static final String EVENT_USER = "eventUser";
    private static final String EVENT_CHE = "eventChe";
    private static final String EVENT_CHASSIS = "eventChassis";
    private static final String EVENT_SLOT_ON_CARRIAGE = "eventSlotOnCarriage";
    private static final String EVENT_EQUIP = "eventEquipment";
    private static final String EVENT_LANE = "eventLane";
    private static final String EVENT_LOC_SLOT = "eventLocSlot";
    private static final String EVENT_TIER = "eventTier";

    /**
     * supporting multiple subjects(container) by considering an event subject list
     */
    private static final String EVENT_SUBJECTS = "eventSubjects";
    /**
     * Only children with this name are examined by needsDivertToApronOrRamp; the other subject
     * loops walk every grandchild of the message regardless of node names.
     */
    private static final String EVENT_SUBJECT = "eventSubject";

    /**
     * Vessel and rail variants share one handler each, so a railLoad takes exactly the same path
     * as a vesselLoad.
     */
    private static final ImmutableSet<String> DISCHARGE_TYPES = ImmutableSet.of(VESSEL_DISCHARGE, RAIL_DISCHARGE);
    private static final ImmutableSet<String> LOAD_TYPES = ImmutableSet.of(VESSEL_LOAD, RAIL_LOAD);

    /**
     * Optional subject attribute; createEcEvent reads it with a default of -1, which it treats as
     * absent.
     */
    private static final String EVENT_TBDUNIT_GKEY = "eventTbdUnitGKey";
    /**
     * Generator parameters for createEcEvent: discharge events pass EVENT_DISCHARGE, while load
     * and shift-on-board events both pass EVENT_LOAD.
     */
    public static final String EVENT_DISCHARGE = "QCPL";
    public static final String EVENT_LOAD = "QCFL";

    /**
     * Looked up from the context under the name CheByNaturalKey; every che lookup in this class
     * takes the first match it returns and treats an empty list as no che.
     */
    private final CheNaturalKeyIndexer _cheNaturalKeyIndexer;
    private static final Logger _LOGGER = Logger.getLogger(EcEventMessageProcessor.class);

    /**
     * Each handler is built once per processor from the same context, so all lookups in this class
     * go through that context.
     */
    public EcEventMessageProcessor(@NotNull IEcn4Context inContext) {
        super(inContext);

        _containerHandler = new ContainerHandler(inContext);
        _cheHandler = new CheHandler(inContext);
        _workInstructionHandler = new WorkInstructionHandler(inContext);
        _positionableHandler = new PositionableHandler(inContext);
        _cheNaturalKeyIndexer = (CheNaturalKeyIndexer)inContext.getIndexer("CheByNaturalKey");
    }

    /**
     * The same id, 20010, is stamped on the response envelope in process and in getErrorResponse.
     */
    @Override
    int getMessageId() {
        return 20010;
    }

    /**
     * Wraps handleMessage in a log context entry; the MDC key is put before any logging and
     * removed in finally, so it is cleared even if building the envelope throws.
     */
    @NotNull
    @Override
    public BentoNodeEnvelope process(@NotNull BentoNodeEnvelope inRequestEnvelope) {
        //CAUTION: This thread name change must happen first and it must always be reset
        //otherwise logs become intensely difficult to follow.
        MDC.put("ThreadNameDetail", "EcEventMessageProcessor");
        if (_LOGGER.isInfoEnabled()) _LOGGER.info("Processing ec event message...");
        try {
            BentoNode requestNode = inRequestEnvelope.getMessage();
            BentoNode responseNode = handleMessage(requestNode);
            BentoNodeEnvelope responseEnvelope = BentoNodeEnvelope.fromMessage(responseNode, 20010);
            return responseEnvelope;
        } finally {
            MDC.remove("ThreadNameDetail");
        }
    }

    /**
     * Builds the response for one request. The inner try catches failures of the selected handler
     * and logs them with the event type; the outer try catches failures before that point, such as
     * reading eventType. Both answer result -1 with the error text and return early, so result 0
     * is only added when no throwable was caught. An unrecognised eventType, e.g. railShift,
     * matches none of the branches and still yields result 0.
     */
    @NotNull
    private BentoNode handleMessage(@NotNull BentoNode inMessageNode) {
        BentoNode response = new BentoNode(RESPONSE);
        try {
            String eventType = inMessageNode.getString(EVENT_TYPE);
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug("eventType: " + eventType);
            }
            try {
                if (DISCHARGE_TYPES.contains(eventType)) {
                    handleDischargeEvent(inMessageNode);
                } else if (LOAD_TYPES.contains(eventType)) {
                    handleLoadEvent(inMessageNode);
                } else if (SHIFTONBOARD.equals(eventType)) {
                    handleShiftOnBoardEvent(inMessageNode);
                }
            } catch (Throwable t) {
                _LOGGER.error(Ecn4Util.buildErrorMessage("Error while processing ec event message >" + eventType + "<", t), t);
                response.addInteger(RESULT, -1);
                response.addString(ERROR, StringUtils.defaultString(t.getMessage() != null ? t.getMessage() : t.toString()));
                return response;
            }
        } catch (Throwable t) {
            _LOGGER.error(Ecn4Util.buildErrorMessage("Error while processing bento node", t), t);
            response.addInteger(RESULT, -1);
            response.addString(ERROR, StringUtils.defaultString(t.getMessage() != null ? t.getMessage() : t.toString()));
            return response;
        }
        response.addInteger(RESULT, 0);
        if (_LOGGER.isInfoEnabled()) _LOGGER.info("...successfully processed ec event message");
        return response;
    }
    /**
     * this method handles load event for container being diverted to apron and ramp
     *
     * @param inMessageNode
     */
    private void handleLoadEvent(@NotNull final BentoNode inMessageNode) {
        //START TT JOB COMPLETION FOR A CONTAINER DIVERTED TO APRON/RAMP
        List<WorkInstruction> wiToLoad = waitForLoadWorkInstructions(inMessageNode);
        // Runs after the wait above, so the event is created once the last work instruction has
        // appeared or the timeout has passed; createEcEvent logs and returns on a blank eventChe,
        // an unknown che or a blank eventUser, and the load path continues either way.
        createEcEvent(EVENT_LOAD, inMessageNode);
        // These containers come from the waited work instructions, which cover only the first
        // subject's container; the other subjects play no part in the chassis divorce.
        List<Container> containersToLoad = getContainers(wiToLoad);
        // Divorces chassis from these containers as ChassisOperations decides; the second argument
        // is passed as null.
        ChassisOperations.divorceContainersIfNeeded(containersToLoad, null, getContext());
        // Separate lookup of subjects whose eventLocSlot is an apron or ramp bin; an empty result
        // ends the load handling here.
        List<WorkInstruction> workInstructions = needsDivertToApronOrRamp(inMessageNode);
        if (workInstructions.isEmpty()) {
            if (_LOGGER.isDebugEnabled()) _LOGGER.debug("No containers diverted to apron or ramp: work instruction list is empty for load diverted to APRON");
            return;
        }
        EcOperations ecOperations = new EcOperations(getContext());
        for(WorkInstruction wi : workInstructions) {
            // Completion needs the ITV work assignment of the work execution; a null assignment is
            // logged and returns from the whole method, so work instructions later in the list are
            // not completed.
            WorkAssignment wa = wi.getWorkExecution().getItvWorkAssignment();
            if(wa == null) {
                _LOGGER.error(String.format("NULL work assignment for %s", wi.getWorkExecution().toErrorString()));
                return;
            }
            if (_LOGGER.isDebugEnabled()) _LOGGER.debug(String.format("Load %s to apron or ramp", wi.getContainer().getEquipmentId()));
            try {
                // A failure for one work instruction is logged and the loop moves on to the next,
                // so one diverted container that cannot be completed does not fail the event.
                ecOperations.completeTTJobToApronOrRamp(wi, wa);
            } catch (Ecn4Exception unexpectedEx) {
                _LOGGER.error(String.format("unable to handle the manual TT job completion for %s and %s", wi.toLogString(), wa.toLogString()), unexpectedEx);
            }
        }
    }

    /**
     * Collects the containers of the given work instructions in list order, skipping null work
     * instructions with a warning and work instructions without a container; an empty input gives
     * an empty list.
     */
    private List<Container> getContainers(List<WorkInstruction> inWiToLoad) {
        List<Container> containersToLoad = new ArrayList<Container>();
        for(WorkInstruction wi : inWiToLoad) {
            if(wi == null) {
                _LOGGER.warn(String.format("inWiToLoad >%s< has null WorkInstruction", inWiToLoad));
                continue;
            }
            Container container = wi.getContainer();
            if (container != null) {
                containersToLoad.add(container);
            }
        }
        return containersToLoad;
    }

    /**
     * Waits, up to the cache update timeout, for the first subject's container to have a last work
     * instruction, and returns replicas of what was found. The read action first resolves every
     * subject's eventEquipment to a container, skipping unknown ids, but only the first resolved
     * container is waited on. A timeout is not an error: the Ecn4Exception is logged at debug and
     * the list stays empty.
     */
    private List<WorkInstruction> waitForLoadWorkInstructions(@NotNull final BentoNode inMessageNode) {
        AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(getContext()) {
            @Override
            protected void run(ActionResult<List<Container>> inResult) {
                List<Container> containers = new ArrayList<Container>();
                for (BentoNode subjectsNode : inMessageNode.getNodes()) {
                    for (BentoNode subjectNode : subjectsNode.getNodes()) {
                        String equipment = subjectNode.getString(EVENT_EQUIP);
                        Container cntr = _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(equipment));
                        if(cntr == null) continue;
                        containers.add(cntr);
                    }
                }
                // The containers leave the read action through replicate so they can be used after
                // the action has finished.
                inResult.setResultValue(DomainObjectHandler.replicate(containers, 0));
            }
        };
        ActionResult<List<Container>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<Container> containers = actionResult.getResultValue();
        // A null action result and an empty container list both yield an empty list, the latter
        // through the result list that never gets filled.
        if (containers != null) {
            final Container cntr = !containers.isEmpty() ? containers.get(0) : null;
            final List<WorkInstruction> result = new ArrayList<WorkInstruction>();
            if(cntr != null) {
                Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(getContext());
                // Timeout in milliseconds from the application setting, 5000 as the default passed
                // to longValue; the same setting bounds waitForHCUpdates.
                long delay = getContext().getAppSettings().getSetting("com.talbero.ecn4.cache.UPDATE_TIMEOUT").longValue(5000L);
                try {
                    gate.waitForRequired(delay, TimeUnit.MILLISECONDS, WorkInstruction.class, new AbstractWaitForFilter() {
                        @NotNull
                        @Override
                        public String describe() {
                            return String.format("verifying work instruction exists for load event container %s", cntr.toLogString());
                        }

                        @Override
                        public boolean accept(@NotNull IDomainObject inCandidate) {
                            // The candidate itself is not examined: each call asks the container
                            // for its last work instruction, and each accepted call appends one
                            // replica of it to the result list.
                            WorkInstruction workInstruction = cntr.getLastWorkInstruction(EcEventMessageProcessor.this.getContext());
                            if (workInstruction == null) return false;
                            result.add(DomainObjectHandler.replicate(workInstruction, 0));
                            return true;
                        }
                    }, false);
                } catch (Ecn4Exception err) {
                    //if the WI is not found in time, the returned WI list stays empty
                    if (_LOGGER.isDebugEnabled()) _LOGGER.debug(err.getMessage(), err);
                }
            }
            return result;
        }
        return Collections.emptyList();
    }
    /**
     * For load event with event parameter containers(eventSubjects), the event subjects are parsed for containers
     * whose locSlot is an apron or ramp bin.
     *
     * @param inMessageNode
     * @return the active work instructions of the diverted containers
     */
    @NotNull
    private List<WorkInstruction> needsDivertToApronOrRamp(@NotNull final BentoNode inMessageNode) {
        // Unlike the other subject loops, this looks only under the node named eventSubjects; a
        // missing node, or one without children, gives an empty list before any action is started.
        BentoNode subjectsNode = inMessageNode.findNode(EVENT_SUBJECTS);
        if (subjectsNode == null) {
            if (_LOGGER.isDebugEnabled()) _LOGGER.debug("No event subject found for divert to apron");
            return Collections.emptyList();
        }
        final Collection<BentoNode> subjectNodes = subjectsNode.getNodes();
        if (subjectNodes.isEmpty()) {
            if (_LOGGER.isDebugEnabled()) _LOGGER.debug("No subject nodes found for divert to apron");
            return Collections.emptyList();
        }
        final IEcn4Context context = getContext();
        AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(context) {          
            @Override
            protected void run(@NotNull ActionResult<List<WorkInstruction>> inResult) {
                // The yard model is required; without it the read action fails with
                // IllegalStateException instead of treating the subjects as not diverted.
                IXpsYardModel theYard = context.getStorageIndexManager().getYardModel();
                if (theYard == null) {
                    throw new IllegalStateException("Unable to process diverting to apron without a yard model");
                }
                List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
                for (BentoNode subjNode : subjectNodes) {
                    // Per subject the bin must exist in the yard model, the equipment must be a
                    // known container and the bin must be an apron or ramp bin. E.g. a subject
                    // whose eventLocSlot names an apron bin, with a container that has an active
                    // work instruction, contributes that work instruction, while an unknown bin
                    // name is logged at debug and skipped.
                    if (subjNode.getName().equals(EVENT_SUBJECT)) {
                        String binToLoadStr = subjNode.getString(EVENT_LOC_SLOT);
                        String containerID = subjNode.getString(EVENT_EQUIP);
                        IXpsYardBin binToLoad = theYard.getBin(binToLoadStr);
                        if (binToLoad == null) {
                            if (_LOGGER.isDebugEnabled()) {
                                _LOGGER.debug(String.format("Possible divert of %s, %s is not a valid bin", containerID, binToLoadStr));
                            }
                            continue;
                        }
                        Container container = _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(containerID));
                        if(container == null) {
                            if (_LOGGER.isDebugEnabled()) {
                                _LOGGER.debug(String.format("Diverting %s, %s is not a valid container", binToLoadStr, containerID));
                            }
                            continue;
                        }
                        if (_positionableHandler.isBinApron(binToLoad) || _positionableHandler.isBinRamp(binToLoad)) {
                            WorkInstruction wi = container.getActiveWorkInstruction(context);
                            // The active work instruction may be null, and then the container is
                            // skipped.
                            if (wi != null) {
                                workInstructions.add(DomainObjectHandler.replicate(wi, 0));
                            }
                        }
                    }
                }
                inResult.setResultValue(workInstructions);
            }
        };
        ActionResult<List<WorkInstruction>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<WorkInstruction> result = actionResult.getResultValue();
        // A null action result is logged and treated as no diverted containers.
        if(result == null) {
            _LOGGER.error(String.format("NULL result for needsDivertToApronOrRamp, returning empty list"));
            return Collections.emptyList();
        }
        if (!result.isEmpty() && _LOGGER.isDebugEnabled()) {
            _LOGGER.debug(String.format("%s is diverted to apron or ramp", Ecn4Util.concatenateLogStrings(result)));
        }
        return result;
    }

    /**
     * Handles vessel ShiftOnBoard event
     * @param inMessageNode -  Message node
     */
    private void handleShiftOnBoardEvent(@NotNull final BentoNode inMessageNode) {
        // Shift-on-board only records an EC event with the load parameter; no work instruction or
        // container state is changed here.
        createEcEvent(EVENT_LOAD, inMessageNode);
    }

    /**
     * handling discharge certain container onto apron, straddle, power ITV.
     *
     * @param inMessageNode
     * @throws Ecn4Exception
     */
    private void handleDischargeEvent(@NotNull final BentoNode inMessageNode) throws Ecn4Exception {
        // Order matters: the EC event is recorded first, then each discharge or load work
        // instruction is waited for in the cache, and only then does the write action update the
        // domain, so processDischarge sees work instructions that passed the wait or whose wait
        // timed out.
        createEcEvent(EVENT_DISCHARGE, inMessageNode);

        waitForPlannedWorkInstructionUpdateFromXPS(inMessageNode);

        AbstractAction<QuadrupleValue<DischargedTo, String, Map<Long, List<Container>>, DischargeInfo>> action =
                new AbstractWriteAction<QuadrupleValue<DischargedTo, String, Map<Long, List<Container>>, DischargeInfo>>(getContext()) {
                    @Override
			        protected void run(ActionResult<QuadrupleValue<DischargedTo, String, Map<Long, List<Container>>, DischargeInfo>> inResult) throws Ecn4Exception {

				        Date eventTime = inMessageNode.getInstant(EVENT_TIME, new Date());
                        assert eventTime != null;

				        // The message-level eventChe names the quay crane; processDischarge uses
				        // it to find the fetch che, and it is carried out of the action for the
				        // swap check.
				        String quayCrane = inMessageNode.getString(EVENT_CHE);

                        StringBuilder errorMessages = new StringBuilder();
                        // Discharged containers grouped by the crane lane of their next work
                        // execution; a container whose lane is unset lands under the null key,
                        // which HashMap allows.
                        final Map<Long, List<Container>> containerMap = new HashMap<Long, List<Container>>();
                        DischargeInfo dischargeInfo = null;
                        DischargedTo dischargedTo = null;

                        for (BentoNode subjectsNode : inMessageNode.getNodes()) {
                            for (BentoNode subjectNode : subjectsNode.getNodes()) {
                                // processDischarge returns an error text, the discharge target,
                                // the discharge info and the container for one subject.
                                QuadrupleValue<String, DischargedTo, DischargeInfo, Container> result =
                                        processDischarge(subjectNode, quayCrane);
                                String firstResult = result.getFirst();
                                // Error texts are collected with a trailing space rather than
                                // thrown at once, so every subject of a subjects node is processed
                                // before the failure is raised.
                                if (firstResult != null) {
                                    errorMessages.append(firstResult).append(" ");
                                }
                                // Overwritten for each subject, so the target of the last
                                // processed subject decides the follow-up after the action; e.g. a
                                // straddle subject followed by one with an ignored handler che
                                // leaves null, and nothing further is done.
                                dischargedTo = result.getSecond();
                                DischargeInfo retDischargeInfo = result.getThird();
                                // merge the discharge info of all subjects
                                if (dischargeInfo == null) {
                                    // The first non-null info becomes the accumulator and later
                                    // ones are appended into it, so the merged info is held in the
                                    // object the first contributing subject returned.
                                    dischargeInfo = retDischargeInfo;
                                } else if (retDischargeInfo != null) {
                                    dischargeInfo.append(retDischargeInfo);
                                }

                                Container dischargedContainer = result.getForth();
                                // A null container comes back when the subject failed validation
                                // or named unknown equipment; its error text, if any, was recorded
                                // above and is raised after the loop.
                                if(dischargedContainer == null) {
                                    _LOGGER.error("Null container Discharged");
                                    continue;
                                }
                                // The next work instruction is read again after processDischarge
                                // has run, and a container without one is left out of the crane
                                // lane grouping.
                                WorkInstruction workInstruction = dischargedContainer.getNextWorkInstruction(EcEventMessageProcessor.this.getContext());
                                if (workInstruction == null) {
                                    _LOGGER.warn(String.format("Discharged %s has no workInstruction", dischargedContainer.toLogString()));
                                    continue;
                                }
                                WorkExecution workExecution = workInstruction.getWorkExecution();
                                final Long craneLane = workExecution.getCraneLane();
                                // Grouping example: subjects A and B in lane 3 and C in lane 5
                                // give {3: [A, B], 5: [C]}.
                                if (!containerMap.containsKey(craneLane)) {
                                    containerMap.put(craneLane, new ArrayList<Container>());
                                }
                                List<Container> theCntrList = containerMap.get(craneLane);
                                theCntrList.add(dischargedContainer);
                            }
                            // Checked after each subjects node: any collected error aborts the
                            // write action with all messages joined and the final trailing space
                            // removed, e.g. two unknown ids A and B give "Equipment >A< is not a
                            // container. Equipment >B< is not a container."
                            if (errorMessages.length() > 0) {
                                throw new IllegalArgumentException(errorMessages.substring(0, errorMessages.length() - 1));
                            }
                            // Set once per subjects node from everything accumulated so far, so
                            // with several subjects nodes the last value set reaches the caller;
                            // the crane lane map is replicated for use outside the action.
                            QuadrupleValue<DischargedTo, String, Map<Long, List<Container>>, DischargeInfo> result =
                                    new QuadrupleValue<DischargedTo, String, Map<Long, List<Container>>, DischargeInfo>(dischargedTo, quayCrane, DomainObjectHandler.replicate(containerMap, 0), dischargeInfo);
                            inResult.setResultValue(result);
                        }
                    }
                };
        ActionResult<QuadrupleValue<DischargedTo, String, Map<Long, List<Container>>, DischargeInfo>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        QuadrupleValue<DischargedTo, String, Map<Long, List<Container>>, DischargeInfo> result = actionResult.getResultValue();

        DischargedTo dischargedTo = result.getFirst();

        final String quayCrane = result.getSecond();

	    final Map<Long, List<Container>> containers = result.getThird();
	    final DischargeInfo dischargeInfo = result.getForth();


	    // A null target, from an ignored handler che, a subject without a work instruction or
	    // simply the last subject's outcome, needs no follow-up.
	    if (dischargedTo == null) {
		    return;
	    }
        // Crane lane discharges need the quay crane name and the lane map before swaps can be
        // checked.
        if (DischargedTo.QCL.equals(dischargedTo)
                || DischargedTo.QCL_TWICE.equals(dischargedTo)) {
		    if (quayCrane == null) {
			    return;
		    }
		    if (containers == null) {
			    return;
		    }

		    final PointOfWorkNaturalKey quayCraneNaturalKey = PointOfWorkNaturalKey.get(quayCrane);
            // Swap checks run for each crane lane group only when the helper returns true, which
            // it does for every single discharge and for a double discharge whose dispatched
            // carriers are neither carry underway nor waiting at the ship.
            if (shouldPreventCheckForSwapBecauseOfDoubleDischarge(
                    DischargedTo.QCL_TWICE.equals(dischargedTo), containers)) {
                for (List<Container> subsetSpreaderCntrs : containers.values()) {
                    checkForSwap(quayCraneNaturalKey, subsetSpreaderCntrs, containers.keySet().iterator().next());
                }
            }
        } else if (DischargedTo.TRUCK.equals(dischargedTo)) {
            EcOperations ecOperations = new EcOperations(getContext());
            // Truck discharges pass the merged info and a one-element list holding an empty string
            // to handleExtraTruckStateChanges.
            ecOperations.handleExtraTruckStateChanges(dischargeInfo, Arrays.asList(new String[]{""}));
        } else if (DischargedTo.STRADDLE.equals(dischargedTo)) {
            EcOperations ecOperations = new EcOperations(getContext());
            // Straddle discharges dispatch the work instructions using the merged info and the
            // crane lane map.
            ecOperations.dispatchWorkInstructionsToStraddle(dischargeInfo, containers);
        }
    }

    /**
     * Records one EC event for the message. Equipment ids and TBD unit keys are gathered from
     * every subject, then a read action resolves the quay crane che from the root eventChe and
     * turns ids and keys into a unit list without duplicates by key. The generator is then called
     * with the parameter, che, units and eventUser. A blank eventChe, blank parameter, unknown
     * che, null units or blank eventUser is logged and ends the method without an event; the user
     * is checked only after the read action.
     */
    private void createEcEvent(@NotNull String inEcEventGeneratorParameter, @NotNull BentoNode inMessageNode) {
        final String cheCrane = inMessageNode.getString(EVENT_CHE, "");
        if (StringUtils.isBlank(cheCrane)) {
            _LOGGER.error(String.format("eventChe attribute not found or empty in bento %s", inEcEventGeneratorParameter));
            return;
        }
        if (StringUtils.isBlank(inEcEventGeneratorParameter)) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("EcEvent is not created for empty parameter"));
            }
            return;
        }
        final List<String> equipmentIDs = new ArrayList<String>();
        final List<Long> tbdUnitKeys = new ArrayList<Long>();
        //**create EcEvent has 2 types: container, tbdunit
        for (BentoNode subjectsNode : inMessageNode.getNodes()) {
            for (BentoNode subjectNode : subjectsNode.getNodes()) {

                // A blank eventEquipment is logged, but the same subject's TBD unit key is still
                // read, so a subject may contribute a container, a TBD unit or both.
                String equipment = subjectNode.getString(EVENT_EQUIP, "");
                if (StringUtils.isNotBlank(equipment)) {
                    equipmentIDs.add(equipment);
                } else {
                    _LOGGER.error(String.format("Invalid EQID parameter in bento %s", inEcEventGeneratorParameter));
                }

                // -1 marks an absent key; e.g. a subject with eventTbdUnitGKey 42 and no equipment
                // contributes only the TBD unit with key 42, if the mapper finds it.
                Long tbdUnitKey = subjectNode.getLong(EVENT_TBDUNIT_GKEY, -1L);
                if (tbdUnitKey != -1) {
                    tbdUnitKeys.add(tbdUnitKey);
                } else {
                    if (_LOGGER.isTraceEnabled()) {
                        _LOGGER.trace(String.format("Invalid TBDUnit GKEY parameter in bento %s", inEcEventGeneratorParameter));
                    }
                }
            }
        }
        final IEcn4Context context = getContext();
        final ITbdUnitMapper tbdUnitMapper = context.getTbdUnitMapper();
        AbstractAction<DoubleValue<Che, List<IUnit>>> readAction = new AbstractReadAction<DoubleValue<Che, List<IUnit>>>(context) {
            @Override
            protected void run(ActionResult<DoubleValue<Che, List<IUnit>>> inResult) {
                // Only the first che with the crane's natural key is used; none found leaves che
                // null, which is logged after the action and stops event creation.
                List<Che> ches = _cheNaturalKeyIndexer.getDomainObjects(CheNaturalKey.get(cheCrane));
                Che che = ches.isEmpty() ? null : ches.get(0);

                final List<IUnit> units = new ArrayList<IUnit>();
                //**create EcEvent by container
                for (String equipmentID : equipmentIDs) {

                    Container container = _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(equipmentID));
                    if (container == null) {
                        _LOGGER.error(String.format("Creating EC Event %s has bad container ID %s",
                                inEcEventGeneratorParameter, equipmentID));
                        continue;
                    }
                    // Linear scan against units already collected, so an equipment id listed twice
                    // yields one unit; the check grows quadratically with the number of subjects.
                    boolean addEntry = true;
                    for (IUnit existingUnit : units) {
                        if (existingUnit.equalsByKeyUnit(container)) {
                            addEntry = false;
                            break;
                        }
                    }
                    if (addEntry) units.add(container);
                }
                //**create EcEvent by tbdunit
                for (Long tbdUnitKey : tbdUnitKeys) {
                    TbdUnit tbdUnit = tbdUnitMapper.getByKey(tbdUnitKey);
                    if (tbdUnit == null) {
                        if (_LOGGER.isTraceEnabled()) {
                            _LOGGER.trace(String.format("Creating EC Event %s has null tbdunit gkey %d",
                                    inEcEventGeneratorParameter, tbdUnitKey));
                        }
                        continue;
                    }
                    boolean addEntry = true;
                    for (IUnit existingUnit : units) {
                        if (existingUnit.equalsByKeyUnit(tbdUnit)) {
                            addEntry = false;
                            break;
                        }
                    }
                    if (addEntry) units.add(tbdUnit);
                }
                // Che and units leave the read action through replicate; a null che passes through
                // and is handled after the action.
                inResult.setResultValue(new DoubleValue<Che, List<IUnit>>(DomainObjectHandler.replicate(che, 0), DomainObjectHandler.replicate(units, 0)));
            }
        };
        ActionResult<DoubleValue<Che, List<IUnit>>> readActionResult = readAction.execute();
        readActionResult.throwExceptionIfExists();
        DoubleValue<Che, List<IUnit>> resultValue = readActionResult.getResultValue();

        if (resultValue == null) {
            _LOGGER.error(String.format("resultValue for read is null for %s", inEcEventGeneratorParameter));
            return;
        }
        Che che = resultValue.getFirst();
        if(che == null) {
            _LOGGER.error(String.format("eventChe attribute not found in bento for %s", inEcEventGeneratorParameter));
            return;
        }
        List<IUnit> units = resultValue.getSecond();
        if (units == null) {
            _LOGGER.error(String.format("Invalid units array after bento for %s", inEcEventGeneratorParameter));
            return;
        }
        final String loginName = inMessageNode.getString(EVENT_USER, "");
        if (StringUtils.isBlank(loginName)) {
            _LOGGER.error(String.format("eventUser attribute not found in bento for %s", inEcEventGeneratorParameter));
            return;
        }
        IEcEventGenerator ecEventGenerator = new EcEventGenerator();
        // Reached only when che, units and user are all present; units may still be empty when no
        // subject resolved.
        ecEventGenerator.createEcEvent(inEcEventGeneratorParameter, che, units, loginName, context);
    }

    /**
     * Processes the discharge of a single event subject. Without a handler che the container is discharged to the
     * apron or the crane lane (QCL); otherwise to a straddle or a truck.
     *
     * @param inSubjectNode    the event subject
     * @param inFetchChe       the fetch che of the event
     * @return QuadrupleValue  error message, discharge target, discharge info and container of the subject
     * @throws Ecn4Exception
     */
    @NotNull
    private QuadrupleValue<String, DischargedTo, DischargeInfo, Container> processDischarge(@NotNull BentoNode inSubjectNode,
                                                                                            String inFetchChe)
            throws Ecn4Exception {

        // Validation and domain update for one subject. Lane, slot and tier default to "0" and the
        // handler id to empty; chassis and slot on carriage default to null so an absent attribute
        // can be told apart from an empty one in getChassisIDFromMessage. Validation failures come
        // back as an error text with no container, while a missing work instruction comes back as
        // no error with only the container.
        String containerId = inSubjectNode.getString(EVENT_EQUIP);
        String craneLane = inSubjectNode.getString(EVENT_LANE, "0");
        String craneSlot = inSubjectNode.getString(EVENT_LOC_SLOT, "0");
        String craneLaneTier = inSubjectNode.getString(EVENT_TIER, "0");
        String handlerId = inSubjectNode.getString(EVENT_CHE, "");
        final String bentoChassisId = inSubjectNode.getString(EVENT_CHASSIS, null);
        final String tkps = inSubjectNode.getString(EVENT_SLOT_ON_CARRIAGE, null);

        // 1) validate equipment id and container id
        Container container = _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(containerId));
        if (container == null) {
            return new QuadrupleValue<String, DischargedTo, DischargeInfo, Container>
                    (String.format("Equipment >%s< is not a container.", containerId), null, null, null);
        }

        // 2) Work Instruction Preliminary
        WorkInstruction workInstruction = container.getNextWorkInstruction(getContext());
        // No next work instruction is not an error: the container is returned with a null target,
        // and handleDischargeEvent later logs and skips it.
        if (workInstruction == null) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("No WorkInstruction is found for %s", container.toErrorString()));
            }
            return new QuadrupleValue<String, DischargedTo, DischargeInfo, Container>(null, null, null, container);
        } if(_LOGGER.isDebugEnabled()){
            _LOGGER.debug(String.format("Processing discharge for %s", workInstruction.toErrorString()));
        }

        // The fetch che is the quay crane named at message level; if it is unknown the subject
        // fails with an error text.
        List<Che> fetchChes = _cheNaturalKeyIndexer.getDomainObjects(CheNaturalKey.get(inFetchChe));
        if (fetchChes.isEmpty()) {
            return new QuadrupleValue<String, DischargedTo, DischargeInfo, Container>
                    (String.format("%s does not have a fetch Che.", workInstruction.toErrorString()), null, null, null);
        }
        Che fetchChe = fetchChes.get(0);

        // An empty handler id skips the lookup; an unknown handler id also leaves handler null, so
        // both take the no-handler path below to the apron or crane lane.
        List<Che> handlers = StringUtils.isEmpty(handlerId) ? Collections.<Che>emptyList()
                : _cheNaturalKeyIndexer.getDomainObjects(CheNaturalKey.get(handlerId));
        Che handler = handlers.isEmpty() ? null : handlers.get(0);

        // 3) Validate Chassis
        String chassisId = this.getChassisIDFromMessage(bentoChassisId, workInstruction, handler);
        XmlRdtError xmlRdtError = this.validateChassisIdAndMarry(chassisId, container, handler);
        if (XmlRdtErrorCode.OK.getId() != xmlRdtError.getId()) {
            String errorDescription = xmlRdtError.getDescription();
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(errorDescription);
            }
            return new QuadrupleValue<String, DischargedTo, DischargeInfo, Container>(errorDescription, null, null, null);
        }
        // The chassis container is looked up only for a non-null id and is used only by the truck
        // path.
        Container chassis = chassisId != null ?
                _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisId)) : null;

        final DischargeInfo dischargeInfo;
        DischargedTo dischargedTo;
        WorkExecution workExecution = workInstruction.getWorkExecution();

        // Without a handler the slot decides: an eventLocSlot naming an apron bin goes to the
        // apron, any other slot goes to the crane lane. No discharge info is built on this path.
        if (handler == null) {
            dischargeInfo = null;
            if (isApronBin(craneSlot)) {
                dischargedTo = handleDischargeToApron(workInstruction, container, craneSlot, fetchChe);
            } else {
                dischargedTo = handleDischargeToCraneLane(craneLane, craneLaneTier, workInstruction, workExecution);
            }
            // update the slot on carriage of the container from the bento
            handleDecoupledTkps(container, tkps);
        }
        else {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("Move stage and crane lane not set for %s because handlerID not null = %s",
                        workInstruction.toLogString(), handlerId));
            }
            // A handler whose kind ECN4 ignores yields no target and no info, but the work
            // execution history below is still updated unless the work instruction is dispatched
            // externally.
            if (!CheKind.isCheIgnoredByEcn4(handler.getCheKind(), getContext())) {
                if (CheKind.isStrad(handler.getCheKind())) {
                    // Straddle: the move stage goes to carry ready and the info names the straddle
                    // with this single container and no source ches.
                    dischargeInfo = new DischargeInfo(handler.getNaturalKey(), null, Arrays.<IUnit>asList(container), Collections.<CheNaturalKey>emptySet());
                    workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
                    dischargedTo = DischargedTo.STRADDLE;
                } else {
                    // Truck: handleTruckDischarge places a work instruction on the ITV and reports
                    // the source che keys, which the info carries.
                    final Set<CheNaturalKey> sourceCheNaturalKeys = handleTruckDischarge(workInstruction, container, chassis, handler, chassisId, tkps);
                    dischargeInfo = new DischargeInfo(handler.getNaturalKey(), null, Arrays.<IUnit>asList(container), sourceCheNaturalKeys);
                    dischargedTo = DischargedTo.TRUCK;
                }
            } else {
                dischargedTo = null;
                dischargeInfo = null;
                if(_LOGGER.isDebugEnabled()) {
                    _LOGGER.debug(String.format("TargetChe %s is ignored by ECN4", handler.toLogString()));
                }
            }
        }

        // Skip the domain update of the WE if the POW is not expected to be carried by ECN4.
        if(workInstruction.isDispatchedExternally(getContext())) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("processDischarge not doing domain update for WE since ECN4 ignoring this POW: %s",
                        workInstruction.toLogString()));
            }
        } else {
            // Otherwise the fetch che and discharge time are stamped with the current time and the
            // work execution is persisted through the mapper.
            workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, fetchChe, TimeUtils.getCurrentTime(), true);
            workExecution.setHistoryDischargeTime(TimeUtils.getCurrentTime());
            getContext().getWorkExecutionMapper().update(workExecution);
        }
        return new QuadrupleValue<String, DischargedTo, DischargeInfo, Container>(null, dischargedTo, dischargeInfo, container);
    }
    /**
     * Detect if specified bin is apron bin, or another bin.
     * @param inCraneLane
     * @return result of detect.
     */
    private boolean isApronBin(@Nullable String inCraneLane) {

        // Looks the name up in the yard model; an unknown name gives a null bin, which is handed
        // to isBinApron as it is. A missing yard model throws IllegalStateException.
        IXpsYardModel theYard = getContext().getStorageIndexManager().getYardModel();
        if (theYard == null) {
            throw new IllegalStateException("Unable to process diverting to apron without a yard model");
        }
        IXpsYardBin binToLoad = theYard.getBin(inCraneLane);

        return (_positionableHandler.isBinApron(binToLoad));
    }
    /**
     * this method is to update the container slot on carriage when the slot on carriage exists in the discharge bento.
     *
     * @param inContainer
     * @param inTkps
     */
    private void handleDecoupledTkps(@NotNull Container inContainer, @Nullable String inTkps) {
        // Runs only for a real container with a non-blank slot on carriage; the position type is
        // mapped through XmlRdtJposType and parsed as a long, so a non-numeric mapping throws
        // NumberFormatException out of processDischarge.
        if(inContainer.isAContainer() && !StringUtils.isBlank(inTkps)) {
            ContainerPosition containerPosition = inContainer.getContainerPosition();
            final String containerPositionOnCarriage = XmlRdtJposType.getPositionFromPositionType(inTkps);
            containerPosition.setLocSlotOnCarriage(Long.parseLong(containerPositionOnCarriage));
            IContainerPositionMapper containerPositionMapper = getContext().getContainerPositionMapper();
            containerPositionMapper.update(containerPosition);
        }
    }
    /**
     * Sets the move stage to carry ready and inventories the container to the crane slot, unless its
     * position is already an apron bin.
     * @param inWorkInstruction
     * @param inContainer
     * @param inCraneSlot
     * @param inFetchChe
     * @return APRON
     * @throws com.talbero.ecn4.Ecn4Exception
     */
    private DischargedTo handleDischargeToApron(@NotNull final WorkInstruction inWorkInstruction,
                                                @NotNull final Container inContainer, @Nullable final String inCraneSlot,
                                                @NotNull final Che inFetchChe) throws Ecn4Exception {

        // The move stage goes to carry ready before the position check, so it changes even when
        // the inventory step is skipped.
        inWorkInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
        ContainerPosition currentContainerPosition = inContainer.getContainerPosition();
        // A container already in an apron bin keeps its position; otherwise it is inventoried to
        // the crane slot with the fetch che and the work instruction's move kind.
        if(this.isApronBin(currentContainerPosition.getLocSlot())) {
            if(_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("Skipping to update ContainerPosition for %s as it is already updated APRON/BR(might be by XPS)",
                        inContainer.toLogString()));
            }
        } else {
            EcOperations ecOperations = new EcOperations(getContext());
            ecOperations.inventoryContainer(inFetchChe, Collections.singletonList(inContainer), inCraneSlot,
                    null, null, inWorkInstruction.getMoveKindEnum(), true);
        }
        return DischargedTo.APRON;
    }
    /**
     * should be discharge to crane lane/track.
     * @param inCraneLane
     * @param inCraneLaneTier
     * @param inWi
     * @param inWe
     * @return result of detect.
     */
    private DischargedTo handleDischargeToCraneLane(@Nullable final String inCraneLane,
                                                    @Nullable final String inCraneLaneTier, @NotNull final WorkInstruction inWi,
                                                    @NotNull final WorkExecution inWe) {
        // Classifies the discharge and updates the work execution. A move stage at or past carry
        // ready means the container was discharged before, giving QCL_TWICE; a null or earlier
        // stage gives QCL. A QCL_TWICE at or past carry underway is left untouched, while any
        // other case goes through the ignored-che and external-dispatch checks before the update.
        WorkExecutionMoveStage moveStage = inWe.getMoveStageEnum();
        DischargedTo dischargedTo;

        if (moveStage != null && WorkExecutionMoveStage.CARRY_READY.isBeforeOrEqual(moveStage)) {
            dischargedTo = DischargedTo.QCL_TWICE;
        } else {
            dischargedTo = DischargedTo.QCL;
        }

        // set move stage to carry ready and remember the crane lane
        if (DischargedTo.QCL_TWICE.equals(dischargedTo)) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("Detected double discharge, may skip movestage %s update to carry ready %s",
                        moveStage != null ? moveStage.toString() : "null", inWi.toLogString()));
            }
        }
        if (DischargedTo.QCL_TWICE.equals(dischargedTo) && moveStage != null &&
            WorkExecutionMoveStage.CARRY_UNDERWAY.isBeforeOrEqual(moveStage)) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("Skipping processing double discharge %s", inWi.toLogString()));
            }
        } else if (inWe.getItvWorkAssignment() != null && inWe.getItvWorkAssignment().getChe() != null && CheKind.isCheIgnoredByEcn4(inWe.getItvWorkAssignment().getChe().getCheKind(), getContext())) {
            // the ITV work assignment belongs to a che ignored by ECN4, leave the move stage
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("Move stage not changed because this WI %s linked to ignored che's WA %s", inWi.toLogString(),
                        inWe.getItvWorkAssignment().toLogString()));
            }
        } else if (inWi.getCurrentPow(getContext()) != null && inWi.isDispatchedExternally(getContext())) {
            // the POW job is dispatched externally, leave the move stage
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("Move stage not changed because this WI %s to QCL for Auto POW expected carried by ignored che", inWi.toLogString()));
            }
        } else {
            // Only this branch changes the work execution: carry ready first, then crane lane and
            // tier parsed from the subject.
            inWe.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("Move stage set to be carry ready for %s", inWi.toLogString()));
            }

            try {
                // A blank lane sets null; a non-numeric lane throws NumberFormatException, which
                // is swallowed and leaves the previous lane in place. E.g. "12" sets 12, "A1"
                // keeps the old value.
                Long craneLane = StringUtils.isNotBlank(inCraneLane) && inCraneLane != null
                        ? Long.valueOf(Long.parseLong(inCraneLane)) : null;
                inWe.setCraneLane(craneLane);
            } catch (NumberFormatException e) {
                if (_LOGGER.isTraceEnabled()) {
                    _LOGGER.trace(String.format("Number format exception for crane lane %s , %s", inCraneLane, e.getMessage()));
                }
            }
            try {
                // The tier is guarded by the lane's blankness, not its own: lane "" with tier "2"
                // stores null, lane "4" with tier "2" stores 2, and a non-numeric tier leaves the
                // old tier.
                Long craneLaneTier = StringUtils.isNotBlank(inCraneLane) && inCraneLaneTier != null
                        ? Long.valueOf(Long.parseLong(inCraneLaneTier)) : null;
                inWe.setCraneLaneTier(craneLaneTier);
            } catch (NumberFormatException err) {
                if (_LOGGER.isTraceEnabled()) {
                    _LOGGER.trace(String.format("Number format exception for crane lane tier %s , %s", inCraneLaneTier, err.getMessage()));
                }
            }
        }
        return dischargedTo;
    }
    /**
     * Picks the chassis id for a subject. A non-empty bento id wins outright; an empty one is
     * logged as a warning and, like an absent one, falls back to the chassis attached to the carry
     * che; with no carry che the result is null. E.g. bento "" and a carry che with chassis C1
     * gives C1.
     */
    @Nullable
    private String getChassisIDFromMessage(@Nullable String inBentoChassisId,
                                           @NotNull final WorkInstruction inWi, @Nullable final Che inCarryChe) {

        if (inBentoChassisId != null && !inBentoChassisId.isEmpty()) {
            // the discharge bento contains a chassis, use it, even if the
            // carry che already has a different chassis id attached.
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("Found the chassis id %s from the discharge Bento %s", inBentoChassisId, inWi.toLogString()));
            }
            return inBentoChassisId;
        } // check if the bento has an EMPTY chassis id
        else if (inBentoChassisId != null) {
            _LOGGER.warn(String.format("Discharge Bento %s contains empty chassisID - assume chassis ID is valid", inWi.toLogString()));
        } // else, chassis is null which typically corresponds to discharging to bomb cart chassis

        if (inCarryChe != null) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("Chassis ID was not specified in the discharge bento - see if the CHE is already attached %s", inWi.toLogString()));
            }
            return _cheHandler.getChassisId(inCarryChe);
        } else {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("No Carry che so no chassis %s", inWi.toLogString()));
            }
            return null;
        }
    }

    /**
     * Checks run in order and the first match decides: an ignored carry che, no che with a blank
     * id, and a null id with a che all return OK without any drop; a blank but non-null id with a
     * che returns INVALID_TRAILER; otherwise the container is dropped onto the chassis and that
     * call's result is returned. E.g. carry che present and id " " gives INVALID_TRAILER, while no
     * che and id " " gives OK.
     */
    @NotNull
    private XmlRdtError validateChassisIdAndMarry(@Nullable final String inChassisId, @NotNull final Container inContainer,
                                                  @Nullable final Che inCarryChe) {
        if (inCarryChe != null && CheKind.isCheIgnoredByEcn4(inCarryChe.getCheKind(), getContext())) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug("Carry Che is ignored by ECN4, do not try to marry dropped container.");
            }
            return XmlRdtError.create(XmlRdtErrorCode.OK, null);
        }

        // no carry che and no chassis, assume container is being discharged to lane.
        if (inCarryChe == null && StringUtils.isBlank(inChassisId)) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug("Carry Che is null and so is chassisId this is ok assume the container is being discharged to lane.");
            }
            return XmlRdtError.create(XmlRdtErrorCode.OK, null);
        }

        if (inChassisId == null) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("... Landed on a bombcart, no need to validate"));
            }
            return XmlRdtError.create(XmlRdtErrorCode.OK, null);
        }

        if (StringUtils.isBlank(inChassisId)) { // invalid chassis id
            return XmlRdtError.createQuoteEmptyStrings(XmlRdtErrorCode.INVALID_TRAILER, null, inChassisId);
        }

        // DROP_FROM_CLERK selects the validation used for the drop; the carry che may be null here
        // when the chassis id came from the bento.
        return ChassisOperations.dropContainerOntoChassis(inChassisId, Arrays.asList(inContainer),
                inCarryChe, AbstractChassisValidator.ValidationType.DROP_FROM_CLERK, getContext());
    }

    /**
     * Returns true when swap checks should run. For a single discharge it always returns true. For
     * a double discharge it scans every container's active dispatched work instruction and returns
     * false at the first whose move stage is at or past carry underway, or whose dispatched che is
     * waiting at the ship to collect a container. Failures of the read action are logged and
     * rethrown as Ecn4Exception.
     */
    private boolean shouldPreventCheckForSwapBecauseOfDoubleDischarge(final boolean inDoubleDischarge,
                                                                      @NotNull final Map<Long, List<Container>> inDischargeContainers) throws Ecn4Exception {
        final IEcn4Context context = getContext();
        AbstractAction<Boolean> doubleDischargeAction = new AbstractReadAction<Boolean>(context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                if (inDoubleDischarge) {
                    for (List<Container> dischargedContainerList : inDischargeContainers.values()) {
                        for (Container dischargedContainer : dischargedContainerList) {
                            WorkInstruction workInstruction = dischargedContainer.getActiveWorkInstruction(context);
                            if (workInstruction != null && workInstruction.isDispatched()) {
                                WorkExecution workExecution = workInstruction.getWorkExecution();
                                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                                WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
                                Che dispatchedChe = workAssignment.getChe();

                                // carry underway or beyond, skip looking for swap
                                if (moveStage != null && WorkExecutionMoveStage.CARRY_UNDERWAY.isBeforeOrEqual(moveStage)) {
                                    if (_LOGGER.isTraceEnabled()) {
                                        _LOGGER.trace(String.format("%s is carry underway, skip swap", dispatchedChe.toLogString()));
                                    }
                                    inResult.setResultValue(Boolean.FALSE);
                                    return;
                                }

                                // waiting at quay, skip looking for swap
                                if (dispatchedChe != null) {
                                    // This test needs a che; without one the container is only
                                    // subject to the move stage test above.
                                    CheECState cheState = dispatchedChe.getCheECState();
                                    JobStepStatus jbss = cheState.getJobStepStateEnum();
                                    if (JobStepStatus.AT_SHIP_TO_COLLECT_CNTR.equals(jbss)) {
                                        if (_LOGGER.isTraceEnabled()) {
                                            _LOGGER.trace(String.format("%s is waiting at quay, skip swap", dispatchedChe.toLogString()));
                                        }
                                        inResult.setResultValue(Boolean.FALSE);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
                inResult.setResultValue(Boolean.TRUE);
            }
        };
        ActionResult<Boolean> actionDDResult = doubleDischargeAction.execute();
        if (actionDDResult.hasException()) {
            String message = "unable to check for double discharge";
            Throwable actionException = actionDDResult.getException();
            _LOGGER.error(Ecn4Util.buildErrorMessage("unable to check for double discharge", actionException), actionException);
            throw new Ecn4Exception("unable to check for double discharge", actionException);
        }
        // A null result is treated like true, so swaps are still checked.
        Boolean shouldLookForSwap = actionDDResult.getResultValue();
        if (shouldLookForSwap != null && shouldLookForSwap.equals(Boolean.FALSE)) {
            if (_LOGGER.isTraceEnabled()) {
                _LOGGER.trace(String.format("%s Skipping looking for swap, double discharge", inDischargeContainers.values().toString()));
            }
            return false;
        }
        return true;
    }

    /**
     * Runs the swap checks for one crane lane group. Groups with any container dispatched to an
     * ITV, or with no container discharged for ECN4, are left alone. Otherwise the wrong point of
     * work, twin and sequence checks run in that order, then a write action tries swaps with
     * waiting ches at the quay. Failures of that action are logged and rethrown as Ecn4Exception.
     */
    private void checkForSwap(@NotNull final PointOfWorkNaturalKey inQuayPointOfWorkNaturalKey, List<Container> inDischargeContainers,
                              Long inCraneLane) throws Ecn4Exception {
        final IEcn4Context context = getContext();
        EcOperations operation = new EcOperations(context);
        if (operation.isAnyContainerDispatchedToITV(inDischargeContainers)) {
            if (_LOGGER.isTraceEnabled()) {
                _LOGGER.trace(String.format("%s are dispatched to truck - method supposed to be for straddles",
                        Ecn4Util.concatenateLogStrings(inDischargeContainers)));
            }
            return;
        }

        if (!operation.isAnyContainerDischargedForECN4(inDischargeContainers)) {
            if (_LOGGER.isTraceEnabled()) {
                _LOGGER.trace(String.format("%s will not be checked for swaps because ECN4 not responsible for EC for this move",
                        Ecn4Util.concatenateLogStrings(inDischargeContainers)));
            }
            return;
        }

        operation.checkForDischargeFromWrongPow(inDischargeContainers);
        // The single-instead-of-twin check applies only to a group of exactly one container; the
        // twin-instead-of-single and sequence checks run for every group size.
        if (inDischargeContainers.size() == 1) {
            operation.checkForSingleInsteadOfTwin(inDischargeContainers.get(0));
        }
        operation.checkForTwinInsteadOfSingle(inDischargeContainers);
        operation.checkForOutOfSequenceTwins(inDischargeContainers);
        AbstractAction<Void> action = new AbstractWriteAction<Void>(context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                SwapOperations swpOperation = new SwapOperations(EcEventMessageProcessor.this.getContext());
                Che oldestWaitingChe = null;
                WorkAssignment workAssignment;
                WorkAssignment possiblyNewAssignment;
                // Walks waiting ches from the oldest, each search starting after the previous che,
                // until none is left, a che has no work assignment, or a swap attempt returns an
                // assignment that differs by key, so at most one changed assignment is produced
                // per call.
                do {
                    oldestWaitingChe = swpOperation.findOldestWaitingCheAtQuayForSwap(inQuayPointOfWorkNaturalKey, oldestWaitingChe, inCraneLane);
                    if (oldestWaitingChe == null) {
                        if (_LOGGER.isDebugEnabled()) _LOGGER.debug("... no waiting che");
                        break;
                    }
                    workAssignment = oldestWaitingChe.getCurrentWorkAssignment(context);
                    if (workAssignment == null) {
                        if (_LOGGER.isDebugEnabled()) _LOGGER.debug(String.format("... %s has no work assignment", oldestWaitingChe.toLogString()));
                        break;
                    }
                    possiblyNewAssignment = swpOperation.checkForWorkAssignmentSwapAtShipNoLaneChangeIfLaneKnown(workAssignment);
                    // keep looking at the next waiting che while the assignment is unchanged
                } while(possiblyNewAssignment.equalsByKey(workAssignment));
            }
        };
        ActionResult<Void> actionResult = action.execute();
        if (actionResult.hasException()) {
            String message = "unable to checkForSwap";
            Throwable actionException = actionResult.getException();
            _LOGGER.error(Ecn4Util.buildErrorMessage("unable to checkForSwap", actionException), actionException);
            throw new Ecn4Exception("unable to checkForSwap", actionException);
        }
    }

    /**
     * Same response shape as a failed handleMessage: result -1 and the cause's message or
     * toString, wrapped with message id 20010.
     */
    @NotNull
    @Override
    public BentoNodeEnvelope getErrorResponse(@NotNull Throwable inCause) {
        BentoNode response = new BentoNode(RESPONSE);
        response.addInteger(RESULT, -1);
        response.addString(ERROR, StringUtils.defaultString(inCause.getMessage() != null ? inCause.getMessage() : inCause.toString()));

        BentoNodeEnvelope errorEnvelope = BentoNodeEnvelope.fromMessage(response, 20010);

        return errorEnvelope;
    }

    /**
     * Collects the next work instruction of each subject's container when its move kind is DSCH,
     * LOAD, RDSC or RLOD, then waits for each one in turn. Waits are sequential and their
     * Ecn4Exceptions are swallowed, so the worst case is the timeout times the count; e.g. three
     * work instructions at the default 5000 ms wait up to 15 seconds before the discharge write
     * action starts.
     */
    private void waitForPlannedWorkInstructionUpdateFromXPS(@NotNull final BentoNode inMessageNode) {
        AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(getContext()) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
                for (BentoNode subjectsNode : inMessageNode.getNodes()) {
                    for (BentoNode subjectNode : subjectsNode.getNodes()) {
                        String equipment = subjectNode.getString(EVENT_EQUIP);
                        Container cntr = _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(equipment));
                        if(cntr == null) continue;
                        WorkInstruction wi = cntr.getNextWorkInstruction(EcEventMessageProcessor.this.getContext());
                        if(wi == null) continue;
                        WorkInstructionMoveKind workInstructionMoveKind = wi.getMoveKindEnum();
                        if (WorkInstructionMoveKind.DSCH.equals(workInstructionMoveKind)
                                || WorkInstructionMoveKind.LOAD.equals(workInstructionMoveKind)
                                || WorkInstructionMoveKind.RDSC.equals(workInstructionMoveKind)
                                || WorkInstructionMoveKind.RLOD.equals(workInstructionMoveKind))
                            workInstructions.add(wi);
                    }
                }
                inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 0));
            }
        };
        ActionResult<List<WorkInstruction>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<WorkInstruction> workInstructions = actionResult.getResultValue();
        if(workInstructions == null) return;
        for (WorkInstruction wi : workInstructions) {
            try {
                waitForHCUpdates(wi, WorkExecutionMoveStage.PLANNED, getContext());
            } catch (Ecn4Exception err) {
                //continue with the event instead of failing it
                if(_LOGGER.isDebugEnabled()) _LOGGER.debug(err.getMessage(), err);
            }
        }
    }

    /**
     * Waits until the work instruction is in the domain model with a move stage not beyond the required one,
     * or until the cache update timeout expires.
     * @param inWorkInstruction work instruction of interest
     * @param inRequiredMoveStage required move stage for the request to be considered fulfilled
     * @param inContext ecn4 context
     */
    private void waitForHCUpdates(@NotNull final WorkInstruction inWorkInstruction, @NotNull final WorkExecutionMoveStage inRequiredMoveStage,
                                  @NotNull final IEcn4Context inContext) throws Ecn4Exception {
        // Blocks in the gate until it accepts a cached work instruction or the timeout from
        // com.talbero.ecn4.cache.UPDATE_TIMEOUT, 5000 ms by default, runs out; the caller catches
        // the Ecn4Exception from the wait.
        if (_LOGGER.isInfoEnabled()) _LOGGER.info(String.format("Waiting for %s in domain model through XPS cache update...", inWorkInstruction.toLogString()));
        Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(inContext);
        long delay = getContext().getAppSettings().getSetting("com.talbero.ecn4.cache.UPDATE_TIMEOUT").longValue(5000L);
        gate.waitForRequired(delay, TimeUnit.MILLISECONDS, WorkInstruction.class, new AbstractWaitForFilter() {
            @NotNull
            @Override
            public String describe() {
                return String.format("de-twinned %s", inWorkInstruction.toLogString());
            }
            @Override
            public boolean accept(@NotNull IDomainObject inCandidate) {
                // Accepts only the same work instruction by key whose move stage is unset or not
                // earlier than the required stage; e.g. with PLANNED required, a candidate at
                // PLANNED or later passes, and one earlier than PLANNED is rejected.
                WorkInstruction workInstruction = (WorkInstruction) inCandidate;
                if (!workInstruction.equalsByKey(inWorkInstruction)) return false;

                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();

                if (workExecutionMoveStage != null && !(inRequiredMoveStage.isBeforeOrEqual(workExecutionMoveStage)))
                    return false;

                if (_LOGGER.isInfoEnabled()) _LOGGER.info(String.format("...Found %s. Now in domain model.", workInstruction.toLogString()));
                return true;
            }
        }, false);
    }

    /**
     * Returns TRUE if the WI has no twin companion container, or if the twin companion container is itself
     * a direct vessel load transhipment container.
     * @param inWorkInstruction - WI for the container which can be part of a twin
     * @return TRUE / FALSE
     */
    private Boolean hasValidTwinnedContainerDirectVesselLoad(@NotNull final WorkInstruction inWorkInstruction) {
        // Lookup order is twin companion, then its container, then the transhipment info; a
        // missing companion or companion container counts as valid, while a null info or null flag
        // counts as not valid and is warned about.
        WorkInstruction twinCompanionWI = _workInstructionHandler.getTwinCompanionForPut(inWorkInstruction);
        if (twinCompanionWI == null) {
            if (_LOGGER.isTraceEnabled()) {
                _LOGGER.trace(String.format("...No Twinned WorkInstruction found %s..", inWorkInstruction.toLogString()));
            }
            return Boolean.TRUE;
        }
        Container twinnedContainer = twinCompanionWI.getContainer();
        if(twinnedContainer == null) {
            if (_LOGGER.isTraceEnabled()) {
                _LOGGER.trace(String.format("...No twinned Companion container is null for the WI %s..", inWorkInstruction.toLogString()));
            }
            return Boolean.TRUE;
        }
        DoubleValue<Boolean, WorkInstruction> resultValue = _containerHandler.gatherDirectVesselLoadTranshipmentContainerInfo(
                twinnedContainer.getNaturalKey(), getContext());
        //find out whether the twin companion container is a DVLTranshipContainer
        Boolean validTwinnedDVLContainer = resultValue != null && resultValue.getFirst() != null ? resultValue.getFirst() : Boolean.FALSE;
        if(!validTwinnedDVLContainer) {
            _LOGGER.warn(String.format("...The twinned container %s is not a valid companion for the validated direct vessel load transhipment container %s",
                    twinnedContainer.toLogString(), inWorkInstruction.getContainer().toLogString()));
        }
        return validTwinnedDVLContainer;
    }

    /**
     * Places a discharged container on a truck and returns the source che keys collected while
     * doing so. When the container is a direct vessel load transhipment container and its twin
     * check passes, the discharge work execution is completed and persisted, the container is
     * inventoried to APRON through the handler, and the load work instruction is the one placed on
     * the ITV; otherwise the discharge work instruction is placed.
     */
    private Set<CheNaturalKey> handleTruckDischarge(
            @NotNull final WorkInstruction inWorkInstruction,
            @NotNull final Container inContainer,
            @Nullable final Container inChassis,
            @NotNull final Che inHandler,
            @Nullable final String inChassisId,
            @Nullable final String inTkps
    ) throws Ecn4Exception {
        DoubleValue<Boolean, WorkInstruction> resultValue = _containerHandler.gatherDirectVesselLoadTranshipmentContainerInfo(
                inContainer.getNaturalKey(), getContext());
        if(_LOGGER.isTraceEnabled()) {
            _LOGGER.trace(String.format("...Completing the %s and Inventoring the Container to %s as Swapping to the Load WorkQueue is true..",
                    inWorkInstruction.toLogString(), "APRON"));
        }
        boolean isDirectVesselLoadContainer = false;
        WorkInstruction loadWorkInstruction = null;
        // A null info leaves the container treated as not a transhipment container, so no swap
        // happens; a null flag counts as false.
        if(resultValue != null) {
            //find out whether the container is a DVLTranshipContainer and get its load WI
            isDirectVesselLoadContainer = resultValue.getFirst() == null ? Boolean.FALSE : resultValue.getFirst().booleanValue();
            loadWorkInstruction = resultValue.getSecond();
        }
        // The override sends container position updates straight to the context's container
        // position mapper.
        final EcOperations ecOperations = new EcOperations(getContext()) {
            @Override
            protected void updateContainerPositionMapper(
                    @NotNull final ContainerPosition inContainerPosition ) {
             IContainerPositionMapper containerPositionMapper = EcEventMessageProcessor.this.getContext().getContainerPositionMapper();
             containerPositionMapper.update(inContainerPosition);
            }
        };
        // The twin check runs only for transhipment containers, since && stops at a false first
        // operand.
        Boolean swapToLoadQueueWI = (isDirectVesselLoadContainer && hasValidTwinnedContainerDirectVesselLoad(inWorkInstruction));
        if(swapToLoadQueueWI) {
            //1. mark the discharge WorkExecution complete
            IWorkExecutionMapper workExecutionMapper = getContext().getWorkExecutionMapper();
            WorkExecution dischargeWorkExecution = inWorkInstruction.getWorkExecution();
            dischargeWorkExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
            workExecutionMapper.update(dischargeWorkExecution);
            //2. Inventory the Discharge Container to the APRON
            ecOperations.inventoryContainer(inHandler,Arrays.asList(inContainer), "APRON", null, null,
                    WorkInstructionMoveKind.DSCH, true);
            if(_LOGGER.isTraceEnabled()) {
                _LOGGER.trace(String.format("...Completing the %s and Inventoried the Container %s to %s as Swapping to the Load WorkQueue is true..",
                        inWorkInstruction.toLogString(),
                        inContainer.toLogString(),
                        "APRON"));
            }
        }
        //3. Place the Load WI on the truck instead of the discharge WI when swapping to the load queue
        List<WorkInstruction> workInstructionsToProcess = Arrays.asList(swapToLoadQueueWI ? loadWorkInstruction : inWorkInstruction);

        // The position is built with slot NO_SLOT on the handler ITV with the subject's slot on
        // carriage; the chassis id is added only when the chassis container was found, so an id
        // naming no known equipment is left off.
        final UnitAndPosition.Builder unitAndPositionBuilder =
                new UnitAndPosition.Builder(inContainer, "NO_SLOT", null, getContext())
                        .itv(inHandler)
                        .tkps(inTkps);
        if (inChassis != null) {
            if (_LOGGER.isDebugEnabled()) {
                _LOGGER.debug(String.format("Appending %s to unit and positions", inChassis.toLogString()));
            }
            unitAndPositionBuilder.chassis(inChassisId);
        }
        final UnitAndPosition unitAndPosition = unitAndPositionBuilder.build();
        // Filled by processPlacedOnITV and ordered by the comparator below.
        Set<CheNaturalKey> sourceCheNaturalKeys = new TreeSet<CheNaturalKey>(COMPARE_BY_CHE_NATURAL_KEY);
        ecOperations.processPlacedOnITV(workInstructionsToProcess, inHandler, sourceCheNaturalKeys, Arrays.asList(unitAndPosition));

        return sourceCheNaturalKeys;
    }

    /**
     * Orders che natural keys by their string form; when either key is null it reports equality,
     * so a TreeSet treats the two as the same entry.
     */
    private static final Comparator<CheNaturalKey> COMPARE_BY_CHE_NATURAL_KEY = new Comparator<CheNaturalKey>() {
        @Override
        public int compare(CheNaturalKey inChe1, CheNaturalKey inChe2) {
            if (inChe1 != null && inChe2 != null) {
                return inChe1.toString().compareTo(inChe2.toString());
            }
            return 0;
        }
    };

    /**
     * Where a discharged container was placed; QCL_TWICE marks a repeated discharge to the crane lane.
     */
    private enum DischargedTo {
        /**
         * APRON comes from handleDischargeToApron, QCL and QCL_TWICE from
         * handleDischargeToCraneLane, STRADDLE and TRUCK from the handler che's kind in
         * processDischarge; handleDischargeEvent acts on QCL, QCL_TWICE, TRUCK and STRADDLE, and
         * APRON needs no follow-up there.
         */
        QCL, TRUCK, STRADDLE, APRON, QCL_TWICE
    }
}
