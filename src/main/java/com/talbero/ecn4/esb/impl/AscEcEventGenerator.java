/*
 * Turns ASC crane state changes into EC events. Each register method compares a new status, job
 * step, online status or work status with the old one and, on a change, calls createEcEvent with
 * one of the string constants below as the generator argument. The static TRANS_MAP resolves that
 * argument and a move kind to an event type/subtype string, which setUniqueEcEventData applies to
 * the event. setUniquePositionData fills the location slots from the CHE's EC state and the work
 * instruction. Job step events also read the CHE's current, non-finalized work assignment and use
 * the transfer-zone test to choose between carry-CHE and container-position events.
 */
package com.talbero.ecn4.esb.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.dbintf.AscDataConverter;
import com.talbero.ecn4.esb.dbintf.AscOnlineStatus;
import com.talbero.ecn4.esb.dbintf.AscOperationalStatus;
import com.talbero.ecn4.esb.dbintf.AscWorkStatus;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.EcEventSubType;
import com.talbero.ecn4.model.impl.EcEventType;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.states.AbstractEcEventGenerator;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AscEcEventGenerator extends AbstractEcEventGenerator {

    /**
     * Generator arguments that the register methods hand to createEcEvent; those registered in the
     * static block resolve to an event string through getEventString.
     */
    public static final String ASC_AVAILABLE = "ASC_AVAILABLE";
    public static final String ASC_DISPATCH = "ASC_DISPATCH";
    public static final String ASC_IDLE = "ASC_IDLE";
    public static final String ASC_LOGON = "ASC_LOGON";
    public static final String ASC_UNAVAILABLE = "ASC_UNAVAILABLE";

    // Aborted Events
    public static final String ABORT_TOS_CANCELLATION = "ABORT_TOS_CANCELLATION";

    // Advanced Events
    public static final String ASC_STATUS_AUTOMATIC = "ASC_STATUS_AUTOMATIC"; //CheStatusAutoTOS
    public static final String ASC_STATUS_MANUAL = "ASC_STATUS_MANUAL"; //CheStatusManual
    public static final String ASC_STATUS_OFFLINE = "ASC_STATUS_OFFLINE"; //CheStatusOffline

    /**
     * Sent only when the work status changes to FAULT; its table entry is a Che_JobAbort event
     * with the CheFault subtype, not an advanced-status event.
     */
    public static final String ASC_WORK_STATUS_FAULT = "ASC_WORK_STATUS_FAULT";

    // JobStep Enhanced Events
    public static final String ASC_JS_EMPTY_TO_CARRY_CHE = "ASC_JS_EMPTY_TO_CARRY_CHE"; //JSEmptyInRowToCarryChe
    /**
     * The carry-CHE variants are chosen when isAscToCarryCheJobStep finds the relevant slot in a
     * transfer zone, and the container-position variants otherwise.
     */
    public static final String ASC_JS_LADEN_TO_CARRY_CHE = "ASC_JS_LADEN_TO_CARRY_CHE"; //JSLadenInRowToCarryChe
    public static final String ASC_JS_EMPTY_TO_CONTAINER_POS = "ASC_JS_EMPTY_TO_CONTAINER_POS"; //JSEmptyInRowToContainerPosition
    public static final String ASC_JS_LADEN_TO_CONTAINER_POS = "ASC_JS_LADEN_TO_CONTAINER_POS"; //JSLadenInRowToContainerPosition



    /**
     * Two-level lookup from generator argument, then move kind, to the string that
     * setTypeSubTypeAndDescriptionByString reads. Every inner map is an EnumMap filled with one
     * string for all move kinds, so for a registered argument the move kind never changes the
     * result.
     */
    private static final Map<String, Map<WorkInstructionMoveKind, String>> TRANS_MAP;

    private static final Logger LOGGER = Logger.getLogger(AscEcEventGenerator.class);

    static {
        TRANS_MAP = new HashMap<String, Map<WorkInstructionMoveKind, String>>(10);

        // Each block below follows the same steps: put an empty EnumMap, fetch it back, then fill
        // it with initializeEventJobStep. Filling the fetched reference populates the stored map
        // itself, because put stores the map object rather than a copy.
        TRANS_MAP.put(ASC_AVAILABLE, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> available = TRANS_MAP.get(ASC_AVAILABLE);
        initializeEventJobStep(available, EcEventSubType.getStringByTypeSubType(EcEventType.CheAvailable, EcEventSubType.Undefined));

        TRANS_MAP.put(ASC_DISPATCH, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> dispatch = TRANS_MAP.get(ASC_DISPATCH);
        initializeEventJobStep(dispatch, EcEventSubType.getStringByTypeSubType(EcEventType.CheJobDispatch, EcEventSubType.Undefined));

        TRANS_MAP.put(ASC_IDLE, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> idle = TRANS_MAP.get(ASC_IDLE);
        initializeEventJobStep(idle, EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobStep_Idle, EcEventSubType.Undefined));


        TRANS_MAP.put(ASC_UNAVAILABLE, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> unavailable= TRANS_MAP.get(ASC_UNAVAILABLE);
        initializeEventJobStep(unavailable, EcEventSubType.getStringByTypeSubType(EcEventType.CheUnavailable, EcEventSubType.Undefined));


        // The four abort entries are keyed by AscOperationalStatus status strings instead of local
        // constants, so such a status string works directly as a generator argument. Each maps to
        // Che_JobAbort with a different subtype.
        TRANS_MAP.put(AscOperationalStatus.ABORT_01.getStatus(), new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> abort01 = TRANS_MAP.get(AscOperationalStatus.ABORT_01.getStatus());
        initializeEventJobStep(abort01, EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobAbort, EcEventSubType.AbortCraneSet));

        TRANS_MAP.put(AscOperationalStatus.ABORT_02.getStatus(), new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> abort02 = TRANS_MAP.get(AscOperationalStatus.ABORT_02.getStatus());
        initializeEventJobStep(abort02, EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobAbort, EcEventSubType.AbortCraneLift));

        TRANS_MAP.put(AscOperationalStatus.ABORT_03.getStatus(), new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> abort03 = TRANS_MAP.get(AscOperationalStatus.ABORT_03.getStatus());
        initializeEventJobStep(abort03, EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobAbort, EcEventSubType.AbortDoorDir));

        TRANS_MAP.put(AscOperationalStatus.ABORT_04.getStatus(), new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> abort04 = TRANS_MAP.get(AscOperationalStatus.ABORT_04.getStatus());
        initializeEventJobStep(abort04, EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobAbort, EcEventSubType.AbortCraneError));

        // A TOS cancellation shares the Che_JobAbort type with the crane aborts above but uses the
        // AbortTOSCancel subtype.
        TRANS_MAP.put(ABORT_TOS_CANCELLATION, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> tosCancellation= TRANS_MAP.get(ABORT_TOS_CANCELLATION);
        initializeEventJobStep(tosCancellation, EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobAbort, EcEventSubType.AbortTOSCancel));

        // These three entries are sent by registerAscOnlineECEvent. ASC_STATUS_OFFLINE is also
        // sent by registerAscStatusECEvents for the offline CHE statuses.
        TRANS_MAP.put(ASC_STATUS_AUTOMATIC, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> statusAutomatic = TRANS_MAP.get(ASC_STATUS_AUTOMATIC);
        initializeEventJobStep(statusAutomatic, EcEventSubType.getStringByTypeSubType(EcEventType.Che_Advanced, EcEventSubType.CheStatusAutoTOS));


        TRANS_MAP.put(ASC_STATUS_MANUAL, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> statusManual = TRANS_MAP.get(ASC_STATUS_MANUAL);
        initializeEventJobStep(statusManual, EcEventSubType.getStringByTypeSubType(EcEventType.Che_Advanced, EcEventSubType.CheStatusManual));


        TRANS_MAP.put(ASC_STATUS_OFFLINE, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> statusOffline= TRANS_MAP.get(ASC_STATUS_OFFLINE);
        initializeEventJobStep(statusOffline, EcEventSubType.getStringByTypeSubType(EcEventType.Che_Advanced, EcEventSubType.CheStatusOffline));

        TRANS_MAP.put(ASC_WORK_STATUS_FAULT, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> workStatusFault = TRANS_MAP.get(ASC_WORK_STATUS_FAULT);
        initializeEventJobStep(workStatusFault, EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobAbort, EcEventSubType.CheFault));

        // Job-step-enhanced entries, chosen in registerAscJobStepECEvent from the job step status
        // and the transfer-zone test.
        TRANS_MAP.put(ASC_JS_EMPTY_TO_CARRY_CHE, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> jsEmptyToCarryChe = TRANS_MAP.get(ASC_JS_EMPTY_TO_CARRY_CHE);
        initializeEventJobStep(jsEmptyToCarryChe, EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobStep_Enhanced, EcEventSubType.JSEmptyInRowToCarryChe));

        TRANS_MAP.put(ASC_JS_LADEN_TO_CARRY_CHE, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> jsLadenToCarryChe= TRANS_MAP.get(ASC_JS_LADEN_TO_CARRY_CHE);
        initializeEventJobStep(jsLadenToCarryChe, EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobStep_Enhanced, EcEventSubType.JSLadenInRowToCarryChe));

        TRANS_MAP.put(ASC_JS_EMPTY_TO_CONTAINER_POS, new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> jsEmptyToContainerPos = TRANS_MAP.get(ASC_JS_EMPTY_TO_CONTAINER_POS);
        initializeEventJobStep(jsEmptyToContainerPos, EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobStep_Enhanced, EcEventSubType.JSEmptyInRowToContainerPosition));

        TRANS_MAP.put(ASC_JS_LADEN_TO_CONTAINER_POS , new EnumMap<WorkInstructionMoveKind, String>(WorkInstructionMoveKind.class));
        final Map<WorkInstructionMoveKind, String> jsLadenToContainerPos= TRANS_MAP.get(ASC_JS_LADEN_TO_CONTAINER_POS);
        initializeEventJobStep(jsLadenToContainerPos, EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobStep_Enhanced, EcEventSubType.JSLadenInRowToContainerPosition));

    }






    /**
     * Sets the type, subtype and description on the event object.
     */
    @Override
    public void setUniqueEcEventData(
        @NotNull final String inEcEventGeneratorArg,
        @NotNull final EcEvent inEcEvent,
        @NotNull final WorkInstructionMoveKind inMoveKind,
        final Che inChe,
        final boolean inIsTwinMove) {
        // The move kind is part of the key, but each inner map holds one value per argument, so
        // the string depends only on inEcEventGeneratorArg. inChe and inIsTwinMove are not used
        // here.
        final String eventString = getEventString(inEcEventGeneratorArg, inMoveKind);
        setTypeSubTypeAndDescriptionByString(inEcEvent, eventString);
    }

    /**
     * Sets the LocSlot and/or UnladenLocSlot on the ECEvent
     * Stores the last known valid position in LocSlot.
     */
    @Override
    public void setUniquePositionData(
        @NotNull final String inEcEventGeneratorArg,
        @NotNull final EcEvent inEcEvent,
        @Nullable final WorkInstruction inWorkInstruction,
        final Che inChe) {

        // Callers must pass a CHE that has a non-null EC state, because both are dereferenced
        // here.
        final CheECState ecState = inChe.getCheECState();

        //Put the last known valid position in Locslot.
        final String lastKnownPosition = ecState.getLastYardPosition();
        // If no yard position has been recorded, LocSlot keeps whatever value the event already
        // had.
        if (lastKnownPosition != null) {
            inEcEvent.setLocSlot(lastKnownPosition);
        }

        // Only dispatch events get an UnladenLocSlot, taken from the work instruction's from-slot.
        // For any other argument, a missing instruction or a null from-slot, that field is not
        // touched.
        if (inWorkInstruction != null) {
            if (ASC_DISPATCH.equals(inEcEventGeneratorArg)) {
                final String unladenPosition = inWorkInstruction.getFromLocSlot();
                if (unladenPosition != null) {
                    inEcEvent.setUnladenLocSlot(unladenPosition);
                }
            }
        }
    }


    /**
     * Looks up the event string for the given generator argument and move kind.
     */
    protected static String getEventString(@NotNull final String inEcEventGeneratorArg, @NotNull final WorkInstructionMoveKind inWorkInstructionMoveKind) {
        // Precondition: the argument must be one of the keys registered in the static block.
        // Because every move kind is filled, the inner result is null only if the stored string
        // itself is null.
        final String eventString = TRANS_MAP.get(inEcEventGeneratorArg).get(inWorkInstructionMoveKind);
        if (eventString == null) {
            throw new IllegalArgumentException(String.format("The ASC EcEventGeneratorArg '%s' did not map to a defined event.", inEcEventGeneratorArg));
        }
        return eventString;
    }


    /**
     * Determines whether the JobStep movement matches the kinds of movements that require the ASC to carry the che
     * "performing work with a carry che" as opposed to without.
     * @param inJobStepStatus EMPTY_TO_ROW or LADEN_TO_ROW
     * @return true for the carrycheMoves, false otherwise.
     */
    private boolean isAscToCarryCheJobStep(@NotNull JobStepStatus inJobStepStatus,
                                           @NotNull WorkInstruction inWorkInstruction,
                                           @NotNull IEcn4Context inContext) {
        // A converter is built on each call from the context; it supplies the LS and WS
        // transfer-zone tests used below.
        AscDataConverter ascDataConverter = new AscDataConverter(inContext);
        // For EMPTY_TO_ROW the from-slot decides; for LADEN_TO_ROW the destination slot from
        // getLocSlot decides; any other status returns false. Example: LADEN_TO_ROW with a to-slot
        // in the WS transfer zone returns true, so ASC_JS_LADEN_TO_CARRY_CHE is sent.
        if (inJobStepStatus.equals(JobStepStatus.EMPTY_TO_ROW)) {
            String fromSlot = inWorkInstruction.getFromLocSlot();
            if (ascDataConverter.isInLSTransferZone(fromSlot) || ascDataConverter.isInWSTransferZone(fromSlot)) {
                return true;
            }
        } else if (inJobStepStatus.equals(JobStepStatus.LADEN_TO_ROW)) {
            String toSlot = inWorkInstruction.getLocSlot();
            if (ascDataConverter.isInLSTransferZone(toSlot) || ascDataConverter.isInWSTransferZone(toSlot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the events for a change of the ASC status.
     */
    public void registerAscStatusECEvents(@NotNull final Che inChe,
                                          @Nullable final CheStatus inNewAscStatus,
                                          @Nullable final CheStatus inOldAscStatus,
                                          @NotNull final IEcn4Context inContext) {

        //Get previous status - only send events on change of status
        if (inNewAscStatus != null && (inOldAscStatus == null || !inNewAscStatus.equals(inOldAscStatus))) {
            // A null new status sends nothing, while a null old status counts as a change.
            final AscEcEventGenerator ecEvent = new AscEcEventGenerator();
            final CheECState ecState = inChe.getCheECState();
            final String cheUser = ecState.getLoginName();
            // Status events carry no units, so this list stays empty.
            final List<IUnit> units = new ArrayList<IUnit>();
            switch (inNewAscStatus) {
                // Only WORKING leads to ASC_AVAILABLE.
                case WORKING:
                    ecEvent.createEcEvent(ASC_AVAILABLE, inChe, units, cheUser, inContext);
                    break;
                // A break is reported the same way as unavailability, with a single event.
                case ON_BREAK:
                case UNAVAILABLE:
                    ecEvent.createEcEvent(ASC_UNAVAILABLE, inChe, units, cheUser, inContext);
                    break;
                // Offline and out-of-service states send two events in this order: ASC_UNAVAILABLE
                // first, then ASC_STATUS_OFFLINE.
                case OFFLINE_BREAKDOWN:
                case OFFLINE_MAINTENANCE:
                case OFFLINE_SAFETY:
                case OUT_OF_SERVICE:
                    ecEvent.createEcEvent(ASC_UNAVAILABLE, inChe, units, cheUser, inContext);
                    ecEvent.createEcEvent(ASC_STATUS_OFFLINE, inChe, units, cheUser, inContext);
                    break;
                // Any other CheStatus sends no event.
                default:
                    break;
            }
        }
    }

    /**
     * Creates the event for a change of the ASC job step.
     */
    public void registerAscJobStepECEvent(@NotNull final Che inChe,
                                          @NotNull final JobStepStatus inNewJobStepStatus,
                                          final JobStepStatus inOldJobStepStatus,
                                          @NotNull final IEcn4Context inContext) {
        // inNewJobStepStatus is dereferenced here without a check; a null old status counts as a
        // change.
        if (inOldJobStepStatus == null || !inNewJobStepStatus.equals(inOldJobStepStatus)) {

            //Check for an ongoing WorkAssignment
            final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
            // Without a current work assignment no event is created for any job step, IDLE
            // included.
            final WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(inContext);


            if(workAssignment == null) {
                return;
            }

            // The finalized check and the instruction lookup run on the version returned by
            // getRequiredCurrentVersion, not on the object read from the CHE.
            final WorkAssignment currentWorkAssignment  = workAssignmentHandler.getRequiredCurrentVersion(workAssignment);

            // finalized workAssignments are not allowed
            if (currentWorkAssignment.isFinalized()) {
                return;
            }

            // Only the first work instruction is used. Its unit becomes the single entry of the
            // event's unit list, and its slots feed the transfer-zone test.
            final WorkInstruction workInstruction = currentWorkAssignment.getFirstWorkInstruction(inContext);
            if (workInstruction == null) {
                // A non-finalized assignment without instructions is logged as an error and
                // produces no event.
                LOGGER.error(String.format("Workassignment with no WorkInstruction >%s<", currentWorkAssignment.toLogString()));
                return;
            }
            final AscEcEventGenerator ecEvent = new AscEcEventGenerator();
            final CheECState ecState = inChe.getCheECState();
            final String cheUser = ecState.getLoginName();
            final IUnit unit = workInstruction.getUnit();
            final List<IUnit> units = new ArrayList<IUnit>();
            units.add(unit);
            // Example: EMPTY_TO_ROW with a from-slot outside both transfer zones gives
            // ASC_JS_EMPTY_TO_CONTAINER_POS. Statuses other than the three listed send nothing.
            switch (inNewJobStepStatus) {
                case EMPTY_TO_ROW:
                    if (isAscToCarryCheJobStep(JobStepStatus.EMPTY_TO_ROW, workInstruction, inContext)) {
                        ecEvent.createEcEvent(ASC_JS_EMPTY_TO_CARRY_CHE, inChe, units, cheUser, inContext);
                    } else {
                        ecEvent.createEcEvent(ASC_JS_EMPTY_TO_CONTAINER_POS, inChe, units, cheUser, inContext);
                    }
                    break;
                case LADEN_TO_ROW:
                    if (isAscToCarryCheJobStep(JobStepStatus.LADEN_TO_ROW, workInstruction, inContext)) {
                        ecEvent.createEcEvent(ASC_JS_LADEN_TO_CARRY_CHE, inChe, units, cheUser, inContext);
                    } else {
                        ecEvent.createEcEvent(ASC_JS_LADEN_TO_CONTAINER_POS, inChe, units, cheUser, inContext);
                    }
                    break;
                // The unit list still holds the first instruction's unit, so idle events carry
                // that unit too.
                case IDLE:
                    ecEvent.createEcEvent(ASC_IDLE, inChe, units, cheUser, inContext);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Sends one advanced-status event when the online status changes to AUTO, MANUAL or OFF. The
     * change test compares the raw strings before they are mapped to a type.
     */
    public void registerAscOnlineECEvent(@NotNull final Che inChe,
                                          @NotNull final String inNewOnlineStatus,
                                          final String inOldOnlineStatus,
                                          @NotNull final IEcn4Context inContext) {
        if (inOldOnlineStatus == null || !inNewOnlineStatus.equals(inOldOnlineStatus)) {
            final AscEcEventGenerator ecEvent = new AscEcEventGenerator();
            final CheECState ecState = inChe.getCheECState();
            final String cheUser = ecState.getLoginName();
            final List<IUnit> units = new ArrayList<IUnit>();
            // A switch on a null enum throws NullPointerException, so the mapping must return a
            // non-null type for any string passed in.
            AscOnlineStatus.AscOnlineStatusType ascOnlineStatusType = AscOnlineStatus.mapStringToAscOnlineStatusType(inNewOnlineStatus);
            switch (ascOnlineStatusType) {
                case AUTO:
                    ecEvent.createEcEvent(ASC_STATUS_AUTOMATIC, inChe, units, cheUser, inContext);
                    break;
                case MANUAL:
                    ecEvent.createEcEvent(ASC_STATUS_MANUAL, inChe, units, cheUser, inContext);
                    break;
                case OFF:
                    ecEvent.createEcEvent(ASC_STATUS_OFFLINE, inChe, units, cheUser, inContext);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only a change into FAULT produces an event (Che_JobAbort with the CheFault subtype). Any
     * other work status, or an unchanged one, is ignored.
     */
    public void registerAscWorkStatusECEvent(@NotNull final Che inChe,
    @NotNull final String inNewWorkStatus, final String inOldWorkStatus, @NotNull final IEcn4Context inContext) {
        if (inOldWorkStatus == null || !inNewWorkStatus.equals(inOldWorkStatus)) {
            final AscEcEventGenerator ecEvent = new AscEcEventGenerator();
            final CheECState ecState = inChe.getCheECState();
            final String cheUser = ecState.getLoginName();
            final List<IUnit> units = new ArrayList<IUnit>();
            AscWorkStatus.AscWorkStatusType ascWorkStatusType = AscWorkStatus.mapStringToAscWorkStatusType(inNewWorkStatus);
            switch (ascWorkStatusType) {
                case FAULT:
                    ecEvent.createEcEvent(ASC_WORK_STATUS_FAULT, inChe, units, cheUser, inContext);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps every move kind to the given default event.
     */
    private static void initializeEventJobStep(@NotNull final Map<WorkInstructionMoveKind, String> inOutMap, @NotNull final String inDefaultEvent) {
        // Every enum constant gets the same string, which makes the inner map complete over move
        // kinds. As a result, getEventString's exception can only fire if this string is null.
        for (final WorkInstructionMoveKind moveKind : WorkInstructionMoveKind.values()) {
            inOutMap.put(moveKind, inDefaultEvent);
        }
    }
}
