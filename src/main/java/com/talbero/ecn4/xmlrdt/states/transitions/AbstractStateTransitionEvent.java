package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.Iterables;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IExtensionManagerRegistry;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.equipment.api.IEquipmentQueuingStrategy;
import com.talbero.ecn4.equipment.api.IItvValidator;
import com.talbero.ecn4.equipment.impl.AbstractChassisValidator;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IBentoPublisher;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IStackStatusValidator;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.CarHandler;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.SharedParameterHandler;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.UnitAndPosition;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.measure.quantity.Mass;
import javax.measure.quantity.Quantity;
import javax.measure.unit.SI;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

public abstract class AbstractStateTransitionEvent implements IStateTransitionEvent {

    @NonNls
    private static final String COM_NAVIS_ECN4_XMLRDT_JOBSTEP_FORM_TRANSITION_DELAY_ENABLED = "com.talbero.ecn4.xmlrdt.JOBSTEP_FORM_TRANSITION_DELAY_ENABLED";
    static final String N4_SET_YARD_MEASURED_WEIGHT = "setYardMeasuredWeight";
    static final String XPS_CONTAINER_EQID = "containerEqId";
    static final String YARD_MEASURED_WEIGHT = "yardMeasuredWeight";
    static final String YARD_CODE = "yardCode";
    static final String FACILITY_ID = "facilityId";

    @Override
    public void init() {
        // nothing to do
    }

    @Override
    @NotNull
    public String getName() {
        return this.getClass().getCanonicalName();
    }

    @Override
    @NotNull
    public String toLogString() {
        return this.getName();
    }

    @Override
    public void setLocale(@NotNull Locale inLocale) {
        // default does nothing
    }

    @Override
    public String toString() {
        return toLogString();
    }

    /**
     * Check if the given chassis position ends up with an unattached chassis.
     */
    protected boolean isOnUnattachedChassis(
            @Nullable XmlRdtPosition inXmlRdtPosition,
            @Nullable String inPositionNameCaseInsensitive,
            @NotNull IEcn4Context inContext) {

        // A missing position name or position always counts as not on an unattached chassis.
        if (inPositionNameCaseInsensitive == null) {
            return false;
        }
        if (inXmlRdtPosition == null) {
            // nothing to do
            return false;
        }

        //If we were provided with a chassis ID then get it from the DB, otherwise find one at the current location
        Container chassis;
        // An explicit chassis ID takes priority over a lookup by position.
        String chassisID = inXmlRdtPosition.getChassisID();
        if (chassisID == null) {
            // Get by position
            chassis = ChassisOperations.getFirstChassisFromPosition(inPositionNameCaseInsensitive, inContext);
        } else {
            chassis = ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), inContext);
        }

        if (chassis == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Not on unattached chassis: no chassis at %s",
                        inPositionNameCaseInsensitive));
            }
            return false;
        }

        // If the chassis doesn't have an equipment id, be sure to at least log something
        String chassisName = (chassis.getEquipmentId() == null) ? "<unknown chassis>" : chassis.getEquipmentId();

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Chassis %s found at position %s",
                    chassisName,
                    inPositionNameCaseInsensitive));
        }


        String itvName = inXmlRdtPosition.getCheId();

        if (LOGGER.isTraceEnabled()) {
            String msgStr = (itvName == null) ? "On unattached chassis: " : "On attached chassis: ";
            String cheStr = (itvName == null) ? "<no che>" : itvName;
            LOGGER.trace(String.format("%s %s / CHE = %s",
                    msgStr,
                    chassisName,
                    cheStr));
        }

        // A chassis counts as unattached only when the position names no CHE carrying it.
        return itvName == null;
    }

    /**
     * Marks on the che attribute the last state transition of a JobStep
     *
     * @param inCheNaturalKey The CHE natural key
     * @param inContext       The context.
     */
    void markJobStepStateTransition(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) {
        // The value is stored in epoch milliseconds. checkJobStepStateTransition reads it back as
        // a Long and subtracts it from the current time.
        XmlRdtHelper.setStateAttribute(inCheNaturalKey,
                StateAttributeKey.LAST_JOB_STEP_STATE_TRANSITION_TIME,
                System.currentTimeMillis(),
                inContext);
    }


    /**
     * Check if we should advance to another job step.
     *
     * @param inCheNaturalKey the che natural calling
     * @param inContext       the context
     * @throws XmlRdtStateTransitionException add additional exception
     */
    void checkJobStepStateTransition(@NotNull CheNaturalKey inCheNaturalKey,
                                     boolean inIgnoreCheF1Delay,
                                     @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {

        // Retrieve feature flag of definition
        final boolean checkEnabled = inContext.getAppSettings()
                .getSetting(COM_NAVIS_ECN4_XMLRDT_JOBSTEP_FORM_TRANSITION_DELAY_ENABLED)
                .booleanValue(false);

        if (!checkEnabled) {
            // Disabled per default
            return;
        }

        if (inIgnoreCheF1Delay) {
            // The caller asked to skip the delay check
            return;
        }


        // This check runs only when the feature flag is on, the caller did not ask to skip it, a
        // CHE_F1_D delay is configured, and a previous job-step time was recorded for this CHE. If
        // any of these is missing, the step is allowed.
        SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(inContext);
        // Unit of seconds
        Integer delayInSeconds = sharedParameterHandler.getEcParameter(EcParameter.CHE_F1_D);
        if (delayInSeconds == null) {
            return;
        }

        // Milliseconds
        final Long lastJobStepChangeTime = (Long) XmlRdtHelper.getStateAttribute(inCheNaturalKey, StateAttributeKey.LAST_JOB_STEP_STATE_TRANSITION_TIME, inContext);
        if (lastJobStepChangeTime == null) {
            // Nothing to check
            return;
        }

        // If the elapsed delay does not pass the threshold, then log the transition else raise an exception
        // Milliseconds
        final long currentJobStepChangeTime = System.currentTimeMillis();

        // The last transition time is read as a Long in epoch milliseconds. It must have been
        // stored by markJobStepStateTransition, or the cast will fail.
        final long msSinceLastJobstep = currentJobStepChangeTime - lastJobStepChangeTime;    // Calculate the change
        // Worked example: with a CHE_F1_D delay of 5 seconds and 1,200 ms elapsed since the last
        // job step, mustWaitMS = 5,000 - 1,200 = 3,800. That is positive, so the transition is
        // refused. Once more than 5,000 ms have passed the value goes negative and the step is
        // accepted.
        final long mustWaitMS = delayInSeconds * 1000 - msSinceLastJobstep;                   // Be aware of minus value
        final boolean jobsteppingTooQuickly = mustWaitMS > 0;

        // Inform Debug
        if (LOGGER.isDebugEnabled()) {

            // Convert to Date's
            Date lastJobStepChangeTimeDate = new Date(lastJobStepChangeTime);
            Date currentJobStepChangeTimeDate = new Date(currentJobStepChangeTime);

            // Calculate the DateTime's difference
            long jobStepDeltaMilis = currentJobStepChangeTimeDate.getTime() - lastJobStepChangeTimeDate.getTime();

            // Log before and after used milli-seconds
            SimpleDateFormat smalldateFormat = new SimpleDateFormat("ss,SSS");

            LOGGER.debug(String.format("Last jobstep time %s, Current jobstep time %s (or delta %ss), Min %d seconds, %s",
                    EcOperations.SIMPLE_LOGGING_TIME_FORMAT.format(lastJobStepChangeTimeDate),  // Last Jobstep
                    EcOperations.SIMPLE_LOGGING_TIME_FORMAT.format(currentJobStepChangeTimeDate),  // Current Jobstep
                    smalldateFormat.format(jobStepDeltaMilis),  // Delta
                    delayInSeconds, // Delay in seconds
                    jobsteppingTooQuickly ? "is jobstepping to quickly" : "is acceptable")
            )
            ;
        }

        // Check if to raise exception for jobstepping too quickly
        if (jobsteppingTooQuickly) {
            // Prepare the return information to the client
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.ADVANCING_TO_NEXT_FORM_TOO_FAST, null, mustWaitMS / 1000), true);
        }
    }


    /**
     * Handle floor-level exception by mapping to client-friendly error and logging
     *
     * @param inActionResult The result (cannot be null)
     * @param inDescription  The translation key description
     * @param inErrorCode    The client-friendly error code
     * @param inLogger       The logger to use
     * @throws XmlRdtStateTransitionException - stop executing the transition
     */
    protected void handleInputException(@NotNull ActionResult<?> inActionResult,
                                        @NotNull String inDescription,
                                        @NotNull XmlRdtErrorCode inErrorCode,
                                        @NotNull Logger inLogger) throws XmlRdtStateTransitionException {
        if (inActionResult.hasException()) {
            Throwable cause = inActionResult.getException();

            assert cause != null;
            Ecn4Util.logException(cause, inDescription, inLogger);

            // If it's already a state transition exception then throw it without translation.
            if (cause instanceof XmlRdtStateTransitionException) {
                throw (XmlRdtStateTransitionException) cause;
            } else {
                // Other failures are wrapped with the caller's error code and the original
                // message. Unlike handleExecutionException, the exception's own cause is not
                // unwrapped.
                throw new XmlRdtStateTransitionException(
                        XmlRdtError.create(
                                inErrorCode,
                                cause,
                                cause.getMessage()
                        )
                );
            }
        }
    }

    /**
     * Handle floor-level exception by mapping to client-friendly error and logging
     *
     * @param inException   - exception
     * @param inDescription - spcific description
     * @param inErrorCode   - Error code International
     * @param inLogger      - The logger used
     * @throws XmlRdtStateTransitionException - threw out a error
     */
    static void handleExecutionException(@NotNull Throwable inException,
                                         @NotNull String inDescription,
                                         @NotNull XmlRdtErrorCode inErrorCode,
                                         @NotNull Logger inLogger) throws XmlRdtStateTransitionException {
        handleExecutionException(inException, inDescription, inErrorCode, inLogger, false);

    }

    /**
     * Handle floor-level exception by mapping to client-friendly error and logging
     *
     * @param inException   - exception
     * @param inDescription - spcific description
     * @param inErrorCode   - Error code International
     * @param inLogger      - The logger used
     * @throws XmlRdtStateTransitionException - threw out a error
     */
    static void handleExecutionException(@NotNull Throwable inException,
                                         @NotNull String inDescription,
                                         @NotNull XmlRdtErrorCode inErrorCode,
                                         @NotNull Logger inLogger, boolean inUserError) throws XmlRdtStateTransitionException {
        Ecn4Util.logException(inException, inDescription, inLogger);

        // If it's already a state transition exception then throw it without translation.
        if (inException instanceof XmlRdtStateTransitionException) {
            throw (XmlRdtStateTransitionException) inException;
        }

        // Use the cause of the exception if there is one
        Throwable cause = (inException.getCause() != null) ? inException.getCause() : inException;

        throw new XmlRdtStateTransitionException(
                XmlRdtError.create(
                        inErrorCode,
                        cause,
                        cause.getMessage()
                ),
                inUserError
        );


    }

    /**
     * Update the equipment queue after a workinstruction is completed. Also clears any error messages on the che.
     *
     * @param inChe              the che.
     * @param inWorkInstructions the completed workinstruction list
     * @param inContext          the context to use.
     */
    protected void updateEquipmentQueue(@NotNull final Che inChe,
                                        @NotNull final List<WorkInstruction> inWorkInstructions,
                                        @NotNull final IEcn4Context inContext) {

        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        final CheHandler cheHandler = new CheHandler(inContext);
        final EcOperations ecOperations = new EcOperations(inContext);

        AbstractAction<Void> writeAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {

                // Get Current Version
                Che currentInChe = cheHandler.getRequiredCurrentVersion(inChe);

                CheECState cheECState = currentInChe.getECState();
                //remember if this che was the servo waiting for a new wi (like when it is at the end of the queue).
                Boolean cheWasWaiting = cheECState.getWaitingForTruckInsert();
                // Setting relative queue position for Quay Crane as zero (0.0f)
                cheECState.setRelativeQueuePositionForQC(0.0f);
                //reset the waitingFoTruckInsert
                cheECState.setWaitingForTruckInsert(false);
                ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
                cheECStateMapper.update(cheECState);


                // The CHE state is reset and saved even when there are no work instructions or no
                // point of work. Only the queue update is skipped.
                if (inWorkInstructions.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Updating %s has no work instructions", inChe));
                    }
                    inResult.setResultValue(null);
                } else {

                    List<WorkInstruction> workInstructions = workInstructionHandler.getRequiredCurrentVersions(inWorkInstructions);

                    // The point of work is taken from the first instruction only. All instructions
                    // in the list are assumed to belong to the same queue.
                    WorkInstruction firstWorkInstruction = workInstructions.get(0);

                    PointOfWork pointOfWork = firstWorkInstruction.getCurrentPow(inContext);
                    if (pointOfWork == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("%s is not operating under a pow", firstWorkInstruction.toErrorString()));
                        }
                        inResult.setResultValue(null);
                        return;
                    }


                    final IEquipmentQueue equipmentQueue = inContext.getEquipmentQueueManager().getQueue(pointOfWork, inContext);

                    AbstractAction<Void> equipmentQueueWriteAction = new AbstractWriteAction<Void>(equipmentQueue) {
                        @SuppressWarnings("unchecked")
                        @Override
                        protected void run(ActionResult<Void> inEquipmentQueueResult) {

                            int currentCheIndex = equipmentQueue.indexOf(currentInChe);
                            if (currentCheIndex == -1) {
                                if (LOGGER.isInfoEnabled()) {
                                    LOGGER.info(String.format("Che %s not removed from queue, because it was not in the queue to begin with.", inChe.getShortName()));
                                }
                            } else {
                                equipmentQueue.remove(currentCheIndex);


                                //if this was the servo was waiting
                                if (cheWasWaiting) {
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug(String.format("%s was waiting in the equipment queue no other ches in the eq can have their status changed", inChe));
                                    }
                                    return;
                                }
                            }

                            // This also runs when the CHE was not in the queue, so the sequence is
                            // re-checked and messages refreshed even if nothing was removed.
                            IExtensionManager<IEquipmentQueuingStrategy> equipmentQueuingStrategyManager =
                                    inContext.getExtensionManagerRegistry().getEquipmentQueuingStrategyManager();

                            IEquipmentQueuingStrategy equipmentQueuingStrategy = equipmentQueuingStrategyManager.getDefault(inContext);

                            // make sure the sequence numbers are in the right order now
                            equipmentQueuingStrategy.updateQueueIntegrity(equipmentQueue);


                            ecOperations.updateEquipmentQueueUserMessages(equipmentQueue);

                        }

                    };

                    //run the nested action from the workAction.
                    ActionResult<Void> equipmentQueueResult = equipmentQueueWriteAction.execute();
                    equipmentQueueResult.throwExceptionIfExists();
                }
            }
        };

        ActionResult<Void> writeActionResult = writeAction.execute();
        writeActionResult.throwExceptionIfExists();


        // The user message is cleared only after both write actions succeed, because a thrown
        // exception skips this step.
        XmlRdtError xmlRdtUserClearMessage = XmlRdtError.create(XmlRdtErrorCode.OK, null);
        XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtUserClearMessage, inContext);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("State transition for %s has had its status cleared.", inChe.getShortName()));
        }

    }


    /**
     * Used by the state transition for cancel container when the container was picked from a che. This checks if the
     * container is still on the CHE or not. If still on the che, then it clears the isInventoriedByChe on the container.
     *
     * @param inContext - ecn4 context to use.
     * @param inCheName - the che's stage where the container is.
     * @return Che - The che where the cancel container is acting.
     * @throws com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException
     */
    protected Che getCheClearedInventoriedByChe(final IEcn4Context inContext, CheNaturalKey inCheName) throws XmlRdtStateTransitionException {

        final CheNaturalKey inCheNameF = inCheName;
        AbstractAction<Che> validateCancelAction = new AbstractWriteAction<Che>(inContext) {
            @Override
            protected void run(ActionResult<Che> inResult) throws XmlRdtStateTransitionException {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNameF);
                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheNameF), true);
                }
                ContainerHandler containerHandler = new ContainerHandler(inContext);
                containerHandler.clearIsInventoriedByChe(che);

                // A replica is returned so the caller can use the CHE outside the write action.
                inResult.setResultValue((Che) che.replicate(0));
            }
        };

        ActionResult<Che> actionResult = validateCancelAction.execute();
        // An UNKNOWN_CHE failure is rethrown as it is. Any other failure is reported as
        // CANNOT_CANCEL_MANUAL_REHANDLE_CONTAINER.
        this.handleInputException(actionResult,
                "Error processing cancel manual rehandle request",
                XmlRdtErrorCode.CANNOT_CANCEL_MANUAL_REHANDLE_CONTAINER,
                LOGGER);
        assert actionResult.getResultValue() != null;
        return actionResult.getResultValue();
    }

    /**
     * if the remove/drops contain chassis the chassis status is validated before processing the wi's
     *
     * @param inUnitAndPositions - Unit and position list
     * @param inContext          -ecn4 context to use
     * @throws XmlRdtStateTransitionException - error code if error found in chassis validation
     */
    protected void validateChassisStateThenMarry(List<UnitAndPosition> inUnitAndPositions, IEcn4Context inContext) throws XmlRdtStateTransitionException {

        // Only the first unit and position is considered. Any others in the list are ignored here.
        UnitAndPosition unitAndPositionItv = !inUnitAndPositions.isEmpty() ? inUnitAndPositions.get(0) : null;
        if (unitAndPositionItv == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Unable to find unit and positions in validateITVAndChassisStateThenMarry - the container was not completed to an ITV");
            }
            return;
        }

        //confirm there is a container, and not chassis
        Container container = unitAndPositionItv.getContainer();
        if (container == null || !container.isAContainer()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is not a container, skip chassis marriage", unitAndPositionItv.toLogString()));
            }
            return;
        }

        String chassisID = getChassisID(unitAndPositionItv, inContext);
        if (StringUtils.isBlank(chassisID)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Unable to find Chassis id");
            }
            return;
        }

        // A blank truck position means slot 0, which leaves the container's slot unchanged. A
        // non-numeric value throws NumberFormatException.
        long locationSlotOnCarriage = StringUtils.isBlank(unitAndPositionItv.getTkps()) ? 0 : Long.parseLong(unitAndPositionItv.getTkps());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("drop location slot %s  for container %s", locationSlotOnCarriage, container.getEquipmentId()));
        }
        if (locationSlotOnCarriage > 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("updating location slot %s  for container %s", locationSlotOnCarriage, container.getEquipmentId()));
            }
            container.getPosition().setLocSlotOnCarriage(locationSlotOnCarriage);
        }
        assert chassisID != null;
        // The marriage is attempted only when the chassis ID resolves to a known container. An
        // unknown ID is logged and the drop proceeds without a chassis.
        if (ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), inContext) != null) {

            XmlRdtError xmlRdtError = ChassisOperations.dropContainerOntoChassis(chassisID,
                    Arrays.asList(container),
                    null,
                    AbstractChassisValidator.ValidationType.DROP_FROM_CHE,
                    inContext);

            // Any result other than OK aborts the transition with the validator's own error.
            if (XmlRdtErrorCode.OK.getId() != xmlRdtError.getId()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Chassis validation failed for %s", chassisID));
                }
                throw new XmlRdtStateTransitionException(xmlRdtError);
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is not a valid chassis, skip chassis marriage", chassisID.toString()));
            }
        }

    }

    protected void updatePositionOnCarriageForUnTrackedChassis(List<UnitAndPosition> inUnitAndPositions) throws XmlRdtStateTransitionException {

        for (UnitAndPosition unitAndPosition : inUnitAndPositions) {
            Container container = unitAndPosition.getContainer();
            // Containers are skipped when they are missing, are not containers, are chassis-like,
            // or have no drop position.
            if (container == null || !container.isAContainer() || container.isChassisLike() || StringUtils.isBlank(unitAndPosition.getPosition())) {

                continue;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("drop location slot %s  for container %s", unitAndPosition.getPosition(), container.getEquipmentId()));
            }

            long locationSlotOnCarriage = StringUtils.isBlank(unitAndPosition.getTkps()) ? 0 : Long.parseLong(unitAndPosition.getTkps());
            if (locationSlotOnCarriage > 0) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("updating location slot %s  for container %s", locationSlotOnCarriage, container.getEquipmentId()));
                }
                container.getPosition().setLocSlotOnCarriage(locationSlotOnCarriage);
            }

        }

    }


    /**
     * Based on unitAndPosotion object find the chassiID from different source
     *
     * @param inUnitAndPositionItv - unit and position object
     * @param inContext            -Ecn4context
     * @return - chassisId from Unit and position or ITV, or the chassis of the unit and position if a position is given
     */
    @Nullable
    protected String getChassisID(@NotNull UnitAndPosition inUnitAndPositionItv, @NotNull IEcn4Context inContext) {

        CheHandler cheHandler = new CheHandler(inContext);

        String chassisID = cheHandler.getChassisId(inUnitAndPositionItv, null);

        // A chassis ID resolved by the CHE handler wins. Otherwise the unit's own chassis is used,
        // but only when a position is given.
        if (StringUtils.isNotBlank(chassisID)) {
            return chassisID;
        }
        String position = inUnitAndPositionItv.getPosition();
        if (StringUtils.isBlank(position)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Unable to find the chassis associated with this drop as the position is also blank");
            }
            return null;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Trying to find Chassis id from %s",position));
        }

        String chassis = StringUtils.isNotBlank(inUnitAndPositionItv.getChassis()) ? inUnitAndPositionItv.getChassis() : null;
        return chassis;
    }

    protected List<Container> updateContainerWithSlotOnCarriage(@NotNull List<UnitAndPosition> inUnitAndPositions, @NotNull List<WorkInstruction> inWorkInstructions) throws XmlRdtStateTransitionException {
        List<Container> containers = new ArrayList<Container>();

        for (WorkInstruction workInstruction : inWorkInstructions) {
            for (UnitAndPosition unitAndPosition : inUnitAndPositions) {
                if (unitAndPosition.getContainer() == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("container id found null in unitAndPositions"));
                    }
                    continue;
                }
                if (workInstruction.getContainer() == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("container id found null in workInstruction %s", workInstruction.toLogString()));
                    }
                    continue;
                }
                // This is a nested loop over instructions and units, so each matching pair adds
                // the container. A unit listed twice adds the same container twice.
                if (workInstruction.getContainer().getEquipmentId().equals(unitAndPosition.getContainer().getEquipmentId())) {


                    // A blank truck position is stored as slot 0.
                    String slotOnCarriage = StringUtils.isBlank(unitAndPosition.getTkps()) ? "0" : unitAndPosition.getTkps();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("adding the container id " + workInstruction.getContainer().getEquipmentId() + " and slot " + slotOnCarriage + " for marry request");
                    }
                    workInstruction.getContainer().getPosition().setLocSlotOnCarriage(Long.parseLong(slotOnCarriage));
                    containers.add(workInstruction.getContainer());
                }
            }
        }
        return containers;
    }

    /**
     * upon successful login add the container to the chassis if present.
     * <p/>
     * 1) Find the ITV. If not then exit.
     * 2) Find the chassis id from the ITV.
     * 3) If no chassis id found, then this is just a regular drop. Exit.
     * 4) Add all the completed scanned work instructions to the chassis
     *
     * @param inUnitAndPositions - Unit and position list
     * @param inChe              - che from the state transition
     * @param inWorkInstructions - completed work instruction list
     * @throws XmlRdtStateTransitionException
     */
    protected void validateITVAndChassisStateThenMarry(List<UnitAndPosition> inUnitAndPositions,
                                                       @NotNull Che inChe,
                                                       List<WorkInstruction> inWorkInstructions,
                                                       EcOperations inEcOperations,
                                                       IEcn4Context inContext) throws XmlRdtStateTransitionException {

        UnitAndPosition unitAndPositionItv = !inUnitAndPositions.isEmpty() ? inUnitAndPositions.get(0) : null;
        if (unitAndPositionItv == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Unable to find unit and positions in validateITVAndChassisStateThenMarry - the container was not completed to an ITV");
            }
            return;
        }
        Che itv = unitAndPositionItv.getItv();

        if (itv == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("validate ITV state was not given a valid ITV");
            }
            return;
        }
        IExtensionManagerRegistry managerRegistry = inContext.getExtensionManagerRegistry();
        IExtensionManager<IItvValidator<IDomainObject>> itvValidatorManager =
                managerRegistry.getItvValidatorManager();
        IItvValidator<IDomainObject> validator = itvValidatorManager.getDefault(inContext);
        // An ITV that fails validation is marked invalid on the unit and position, and the method
        // returns without throwing. The marriage is skipped.
        if (!validator.accept(itv)) {
            //make a note of the fact the ITV was not valid.
            unitAndPositionItv.setItvInValid();
            LOGGER.error(String.format(">%s< failed itv validation, not logged in", itv.toLogString()));
            return;
        }
        CheHandler cheHandler = new CheHandler(inContext);
        String chassisID = cheHandler.getChassisId(unitAndPositionItv, itv);
        if (StringUtils.isNotBlank(chassisID)) {

            List<Container> containers = updateContainerWithSlotOnCarriage(inUnitAndPositions, inWorkInstructions);
            assert chassisID != null;
            XmlRdtError xmlRdtError = ChassisOperations.dropContainerOntoChassis(chassisID,
                    containers,
                    itv,
                    AbstractChassisValidator.ValidationType.DROP_FROM_CHE,
                    inContext);

            if (XmlRdtErrorCode.OK.getId() != xmlRdtError.getId()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("From %s chassis validation failed for %s", inChe.toLogString(), itv.toLogString()));
                }
                throw new XmlRdtStateTransitionException(xmlRdtError);
            } else {
                CheECState cheEcState = itv.getCheECState();
                CheStatus cheStatus = cheEcState.getCheStatusEnum();

                // Only an ITV that is currently unavailable is made available after a successful
                // marriage.
                if (!CheStatus.UNAVAILABLE.equals(cheStatus)) {
                    return;
                }
                HasTrailer hasTrailer = itv.getCheECState().getHasTrailerEnum();
                // A known trailer state is refreshed from whether a trailer is attached now.
                // UNKNOWN is passed on unchanged.
                if (HasTrailer.UNKNOWN != hasTrailer) {
                    if (itv.getCheECState().isTrailerAttached()) {
                        hasTrailer = HasTrailer.HAS_A_TRAILER;
                    } else {
                        hasTrailer = HasTrailer.DOES_NOT_HAVE_TRAILER;
                    }
                }
                try {

                    inEcOperations.becomeAvailable(itv, null, hasTrailer, chassisID);
                } catch (Throwable ecn4Exception) {
                    handleExecutionException(ecn4Exception,
                            "Error can not become available",
                            XmlRdtErrorCode.CANNOT_BECOME_AVAILABLE,
                            LOGGER);
                }

            }
        }

    }


    @NotNull
    public Character getLocType(@Nullable String inPpos,
                                @NotNull Character inLocType,
                                @Nullable WorkInstruction inWorkInstruction, @NotNull EcOperations inEcOperation) throws XmlRdtStateTransitionException {
        // A blank position is rejected before the work instruction is looked at.
        if (StringUtils.isBlank(inPpos)) {
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.NO_POSITION_SPECIFIED, null), true);
        }
        if (inWorkInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Found a null work instruction for loc type %c", inLocType));
            }
            return inLocType;
        }
        // RAIL is turned into YARD only when the work instruction has a slot, the given position
        // differs from it, and the position is a valid yard slot.
        if (inWorkInstruction.getLocSlot() != null && !inWorkInstruction.getLocSlot().equals(inPpos) && inEcOperation.isValidYardSlotPosition(inPpos)) {
            // A valid yard end position given with a RAIL location type is treated as YARD.
            if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(inLocType)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Updating the location type from Rail to yard for %s", inPpos));
                }
                return AbstractXpsYardBin.LOC_TYPE_YARD;
            }

        }
        return inLocType;
    }

    /**
     * Validate that the JPos locations are of right type.
     *
     * @param inPpos        - position given in JPos
     * @param inLocType     - The locType (LOC TYPE) of the JPos
     * @param inUnit        - the container/Chassis during the marry
     * @param inEcOperation - ec operations to use.
     * @param inContext,
     */
    void validateSlotPosition(@NotNull String inPpos,
                              @NotNull Character inLocType,
                              @Nullable IUnit inUnit,
                              @NotNull EcOperations inEcOperation,
                              @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {


        // YARD and VESSEL types go through yard validation and RAIL through rail validation. Any
        // other type is accepted without checks.
        if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inLocType) || AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inLocType)) {
            validateYardSlotPosition(inEcOperation, inPpos, inUnit, inContext);

        }
        if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(inLocType)) {
            validateRailSlotPosition(inPpos, inContext);
        }

    }

    private void validateYardSlotPosition(@NotNull EcOperations inEcOperations,
                                          @NotNull String inPpos,
                                          @Nullable IUnit inUnit,
                                          @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {


        //this is tricky at best when it looks like a slot is a heap.
        if (isHeap(inPpos, inContext)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("validateYardSlotPosition - %s is a Heap yard position", inPpos));
            }
            return;
        }

        //ask XPS is it happy with the slot ...
        if (inEcOperations.isValidYardSlotPosition(inPpos)) {
            //it is a good slot ...
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s is a valid yard slot", inPpos));
            }
            // if Position is Protected, i.e, PROTECTED bin status, ERROR : ""Container Movement not allowed in Protected yard bin {0}."
            if (AscUtil.isProtectedPosition(inPpos, inContext)) {
                throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CONTAINER_MOVEMENT_NOT_ALLOWED_PROTECTED_BIN, null, inPpos), true);
            }

            // Checking Stack Height
            if (inUnit != null && inUnit.isAContainer()) {
                IExtensionManagerRegistry managerRegistry = inContext.getExtensionManagerRegistry();
                IExtensionManager<IStackStatusValidator> stackStatusValidatorManager = managerRegistry.getStackStatusValidationManager();
                IStackStatusValidator stackStatusValidator = stackStatusValidatorManager.getDefault(inContext);
                XmlRdtError xmlRdtError = stackStatusValidator.isPositionValidForContainer(inPpos, (Container) inUnit, inContext);
                if (XmlRdtErrorCode.OK.getId() != xmlRdtError.getId()) {
                    throw new XmlRdtStateTransitionException(xmlRdtError);
                }

            }


            return;
        }


        //bad slot ...
        LOGGER.warn(String.format("Yard Slot is not a valid slot %s", inPpos));
        throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.INVALID_YARD_POSITION, null, inPpos), true);
    }

    /**
     * Find out whether picking from or dropping to a heap.
     *
     * @param inPpos    ppos to used for
     * @param inContext context to use.
     * @return true if it is heap slot
     */
    private boolean isHeap(@NotNull final String inPpos, @NotNull final IEcn4Context inContext) {

        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {

                String locSlotBinName = StorageIndex.getBinNameForSlot(inPpos);
                IXpsYardBin locSlotBin = Ecn4Util.getBin(locSlotBinName, inContext);
                if (null == locSlotBin) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("%s not a valid Bin Slot ", inPpos));
                    }
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }

                IXpsYardBlock block = locSlotBin.getBlock();
                if (null == block) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("%s not a valid Block Slot ", inPpos));
                    }
                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }
                ContainerHandler containerHandler = new ContainerHandler(inContext);
                if(containerHandler.isHeap(block)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("%s is a heap yard location", inPpos));
                    }
                    inResult.setResultValue(Boolean.TRUE);
                } else {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("%s is a not a heap yard location", inPpos));
                    }
                    inResult.setResultValue(Boolean.FALSE);
                }
            }
        };

        ActionResult<Boolean> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        Boolean resultValue = actionResult.getResultValue();
        // A null result counts as not a heap.
        return null == resultValue ? Boolean.FALSE : resultValue;
    }


    protected Che getChe(@NotNull final IEcn4Context inContext, @Nullable final CheNaturalKey inCheNaturalKey) throws XmlRdtStateTransitionException {
        final AbstractReadAction<Che> action = new AbstractReadAction<Che>(inContext) {
            @Override
            protected void run(ActionResult<Che> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    // The IllegalArgumentException is rethrown by throwExceptionIfExists, so a
                    // missing CHE never returns null.
                    throw new IllegalArgumentException("No che found with natural key >" + inCheNaturalKey + "<");
                }
                inResult.setResultValue(che);
            }
        };
        ActionResult<Che> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    private void validateRailSlotPosition(@NotNull final String inPpos, @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {
        // If loc slot is not matching the Rail car pattern, the job will be rejected with a JPOS error.
        // ERROR : "Invalid railcar position {0}.
        if (!CarHandler.RAIL_CAR_PATTERN.matcher(inPpos).matches()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s is not a valid Rail slot, because loc slot is not matching the Rail car Pattern", inPpos));
            }
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.INVALID_RAILCAR_POSITION, null, inPpos), true);

        } else {

            final CarHandler carHandler = new CarHandler(inContext);

            //If there is no rail car information at all, then validation should be skipped.
            if (carHandler.getAllRailCarCount() == 0) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Not validating the Rail Slot %s, because No Other Car information is found, Rail Lite/No Rail Car", inPpos));
                }
                return;
            }

            final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
                @Override
                protected void run(ActionResult<Boolean> inResult) {

                    Car car = carHandler.getRailCar(inPpos);
                    if (car == null) {
                        inResult.setResultValue(Boolean.FALSE);
                    } else {
                        inResult.setResultValue(Boolean.TRUE);
                    }
                }
            };
            ActionResult<Boolean> retVal = action.execute();

            // A read failure is reported as CANNOT_COMPLETE_JOB. A missing car leads to
            // INVALID_RAILCAR_POSITION below.
            this.handleInputException(retVal, "Error processing completion request", XmlRdtErrorCode.CANNOT_COMPLETE_JOB, LOGGER);
            // If the rail car details are not found for a car slot parsed from JPOS, then the job will be rejected with a JPOS error.
            // ERROR : "Invalid railcar position {0}.
            Boolean isValidRailCar = retVal.getResultValue();
            if (isValidRailCar != null && isValidRailCar) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("%s is a valid rail car", inPpos));
                }
                return;
            }
            LOGGER.warn(String.format("Rail car details Not Found for the car slot %s", inPpos));
            throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.INVALID_RAILCAR_POSITION, null, inPpos), true);
        }
    }

    /**
     * Payload weight update attributes are prepared for dispatch. Update the yard measured weight of the containers
     * of the che's work instructions.
     *
     * @param inCheName               - natural key of the che
     * @param inXmlRdtMessageWrapper  - message from the che
     * @param inContext               - ecn4 context to use.
     * @param inLogger                - logger to use
     */
    protected void processContainerWeightUpdate(@Nullable final CheNaturalKey inCheName, @NotNull final XmlRdtMessageWrapper inXmlRdtMessageWrapper,
                                                @NotNull final IEcn4Context inContext, @NotNull Logger inLogger) {

        if (inCheName == null) {
            inLogger.warn("Can not update Container weight for a CHE with null Natural key");
            return;
        }

        Map<XmlRdtJposType, WorkInstruction> workInstructionMap = new WorkAssignmentPayloadView(inCheName, inContext).asWIs();
        XmlRdtPayloadView xmlRdtPayloadView = new XmlRdtPayloadView(inXmlRdtMessageWrapper, inContext);


        //Update Yard Measured weight for the container if it is present in AN message.
        this.updateContainerWeight(workInstructionMap, xmlRdtPayloadView, inLogger, inContext);

    }

    /**
     * Update Container Yard Measured weight based on the given work instructions and payload view consisting the WIs and weights
     *
     * @param inWorkInstructionMap Jpos Type to WorkInstructions mapping
     * @param inXmlRdtPayloadView  the payload data throws by the CHE
     * @param inLogger             a logger to be used in any methods calls, please note that log entries will be of the specific entry caller
     * @param inContext            The ecn4 context
     */
    protected void updateContainerWeight(@NotNull Map<XmlRdtJposType, WorkInstruction> inWorkInstructionMap,
                                         @NotNull final XmlRdtPayloadView inXmlRdtPayloadView,
                                         @NotNull final Logger inLogger,
                                         @NotNull final IEcn4Context inContext) {

        Map<XmlRdtJposType, Amount<Mass>> payloadWeightAttributes = inXmlRdtPayloadView.getPayloadWeightAttributes();
        if (payloadWeightAttributes.isEmpty()) {
            // nothing to do
            return;
        }

        // If there is only one WI, it gets the only weight of the message
        if (inWorkInstructionMap.size() == 1) {
            WorkInstruction weightedWorkInstruction = Iterables.getOnlyElement(inWorkInstructionMap.values());
            Amount<Mass> weight = Iterables.getOnlyElement(payloadWeightAttributes.values());
            AbstractStateTransitionEvent.processContainerWeight(weightedWorkInstruction, inContext, inLogger, weight.to(SI.KILOGRAM));
            return;
        }


        // Otherwise we match each weight by Jpos type with the work instructions
        for (Map.Entry<XmlRdtJposType, Amount<Mass>> entry : payloadWeightAttributes.entrySet()) {

            final XmlRdtJposType xmlRdtJposType = entry.getKey();
            WorkInstruction workInstruction = inWorkInstructionMap.get(xmlRdtJposType);

            final Amount<Mass> unitWeight = entry.getValue();

            if (workInstruction == null) {

                // No WI found for the given Jpos Type
                LOGGER.warn(String.format("Cannot set yard measured weight for JPOS >%s< because there is no corresponding work instruction", xmlRdtJposType.getXmlRdtString()));
                continue;
            }
            AbstractStateTransitionEvent.processContainerWeight(workInstruction, inContext, inLogger, unitWeight.to(SI.KILOGRAM));
        }
    }

    /**
     * Publish the yard measured weight of the work instruction's container and wait for the domain model to be updated.
     *
     * @param inTargetWorkInstruction - work instruction to update
     * @param inContext               - context to use
     * @param inLogger                The logger to use
     * @param inMassAmount            The mass amount to set as a measured weight
     */
    public static void processContainerWeight(@NotNull final WorkInstruction inTargetWorkInstruction, @NotNull final IEcn4Context inContext,
                                              @NotNull final Logger inLogger, @NotNull final Amount<? extends Quantity> inMassAmount) {

        final Container container = inTargetWorkInstruction.getContainer();

        if (AbstractStateTransitionEvent.invalidContainerWeight(inLogger, container, inMassAmount)) return;

        IBentoPublisher bentoPublisher = inContext.getBentoPublisher();

        final BentoNode bentoNode = new BentoNode(N4_SET_YARD_MEASURED_WEIGHT);


        AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {

                // Get the yard Model

                IXpsYardModel yard = inContext.getStorageIndexManager().getYardModel();

                bentoNode.addString("id", "container-weight-change");

                bentoNode.addString(FACILITY_ID, container.getFacilityId());
                if (yard != null) {
                    // The yard code is sent only when a yard model is loaded. Otherwise the
                    // message goes without it.
                    bentoNode.addString(YARD_CODE, yard.getYardCode());
                }
                bentoNode.addString(XPS_CONTAINER_EQID, container.getEquipmentId());
                bentoNode.addString(YARD_MEASURED_WEIGHT, String.valueOf(inMassAmount.getEstimatedValue()));
            }
        };

        // Run action
        ActionResult<Void> actionResult = action.execute();

        // Propagate error
        actionResult.throwExceptionIfExists();

        // The message is published only after the read action has filled the node. If the action
        // fails, the exception propagates and nothing is sent.
        bentoPublisher.put(bentoNode);

        if (inLogger.isInfoEnabled()) {
            inLogger.info("SET_YARD_MEASURED_WEIGHT Bento to N4: " + bentoNode.writeToBentoTextString());
        }

        waitForContainerUpdate(container, inMassAmount, inLogger, inContext);
    }

    /**
     * Validate container weight.
     *
     * @param inLogger          - a way to log the cause of an invalid weight
     * @param inContainer       - check if the container already has a weight
     * @param inContainerWeight - weight value
     * @return true if input weight is detected invalid
     */
    private static boolean invalidContainerWeight(@NotNull final Logger inLogger,
                                                  @NotNull final Container inContainer,
                                                  @Nullable final Amount<? extends Quantity> inContainerWeight) {
        if (inContainerWeight == null) return true;

        // If there is already a yard measured weight...
        final Long yardMeasuredWeight = inContainer.getWeightYardMeasured();
        // Any positive existing weight blocks an overwrite, so a measured weight is set at most once.
        if (yardMeasuredWeight != null && yardMeasuredWeight > 0L) {
            if (inLogger.isInfoEnabled()) {
                inLogger.info(String.format(
                        "Cannot set Yard Measured Weight >%s< since container %s already has Yard Measured Weight >%s<",
                        inContainerWeight,
                        inContainer.toLogString(),
                        yardMeasuredWeight
                ));
            }
            return true;
        }

        // A zero or negative weight is rejected. This means only a positive reading is ever
        // published.
        if (inContainerWeight.getEstimatedValue() <= 0D) {
            if (inLogger.isInfoEnabled()) {
                inLogger.info(String.format(
                        "Cannot set Yard Measured Weight. Measured weight >%s< less than or equal to zero for container %s",
                        inContainerWeight,
                        inContainer.toLogString()
                ));
            }
            return true;
        }
        return false;
    }

    /**
     * After posting weight update is submitted to N4 service, wait for Cache Domain Model in order to confirm it is already updated at persistence level.
     *
     * @param inContainer    - the container model to update
     * @param inMassAmount   - mass amount that was set
     * @param inLogger       - logger to use
     * @param inContext      - ecn4 context
     */
    private static void waitForContainerUpdate(@NotNull final Container inContainer, @NotNull final Amount<? extends Quantity> inMassAmount,
                                               @NotNull final Logger inLogger, @NotNull final IEcn4Context inContext) {

        if (inLogger.isInfoEnabled()) {
            inLogger.info(String.format("Waiting for %s in domain model through XPS cache update...", inContainer.toLogString()));
        }

        final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(inContext);
        // The wait is bounded by this setting, which defaults to 5,000 ms. A timeout is only
        // logged and is not treated as an error, so the caller continues whether or not the cache
        // caught up.
        final long delay = inContext.getAppSettings().getSetting("com.talbero.ecn4.cache.UPDATE_TIMEOUT").longValue(5000);
        // The filter rejects every container except the one whose weight was published. The gate
        // therefore returns only that container, or null on timeout.
        Container expectedContainer = gate.waitFor(delay, TimeUnit.MILLISECONDS, Container.class, new IDomainObjectFilter() {


            @Override
            public boolean accept(@NotNull final IDomainObject inCandidate) {

                final Container container = (Container) inCandidate;
                final double yardMeasuredWeight = inMassAmount.getEstimatedValue();

                if (!container.getNaturalKey().equals(inContainer.getNaturalKey())) {
                    return false;
                }

                //now we test to see if the yard measured weight cache update has come through.
                final Long containerYardMeasuredWeight = container.getWeightYardMeasured();
                // The expected weight is cast to long by truncation, so 12,345.9 kg matches a
                // cached value of 12,345. A cached weight of null is also accepted as updated.
                if (containerYardMeasuredWeight != null && containerYardMeasuredWeight.longValue() != (long) yardMeasuredWeight) {
                    if (inLogger.isInfoEnabled()) {
                        inLogger.info(String.format("...Found %s in domain model but still not updated.", container.toLogString()));
                    }

                    return false;
                }

                if (inLogger.isInfoEnabled()) {
                    inLogger.info(String.format("...Found %s. Now in domain model.", container.toLogString()));
                }
                return true;

            }

        });

        if (expectedContainer == null && inLogger.isInfoEnabled()) {
            final String infoMessage = String.format("...Awaited %s in domain model through XPS cache update, but did not find it", inContainer.toLogString());
            inLogger.info(infoMessage);
        }

    }

    @Nullable
    protected WorkInstruction getNextWorkInstruction(@NotNull final Container inContainer, @NotNull final IEcn4Context inContext) {
        AbstractAction<WorkInstruction> getNextWorkInstruction = new AbstractReadAction<WorkInstruction>(inContext) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                // Get the next work instruction of the container
                WorkInstruction workInstruction = inContainer.getNextWorkInstruction(inContext);

                if (workInstruction != null) {
                    // A replica is returned so the result can be used outside the read action.
                    inResult.setResultValue((WorkInstruction) workInstruction.replicate(0));
                } else {
                    inResult.setResultValue(null);
                }
            }
        };

        ActionResult<WorkInstruction> actionResult = getNextWorkInstruction.execute();
        // Any failure inside the action is not rethrown here. The caller then gets the result
        // value, which may be null.
        return actionResult.getResultValue();
    }

    /**
     * Validate that no other container already occupies the requested position on the carriage
     *
     * @param inUnitAndPositions - Unit and position received from @link XmlRdtPayloadView
     * @param inContext          - context to use.
     * @throws XmlRdtStateTransitionException - error mesage when loc slot is the same
     */
    public void validateForDuplicateContainerPositionOnCarriage(@NotNull final List<UnitAndPosition> inUnitAndPositions,
                                                                @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {


        AbstractAction<XmlRdtError> action = new AbstractWriteAction<XmlRdtError>(inContext) {
            @Override
            protected void run(ActionResult<XmlRdtError> inResult) {

                for (UnitAndPosition unitAndPosition : inUnitAndPositions) {
                    if (StringUtils.isBlank(unitAndPosition.getTkps())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("no truck position attribute found in the request skipping the validation for truck position  %s", unitAndPosition.toLogString()));
                        }
                        continue;
                    }

                    if (unitAndPosition.getContainer() == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("No container details are found in unitAndPosition %s", unitAndPosition.toLogString()));
                        }
                        continue;
                    }
                    if (!unitAndPosition.getContainer().isAContainer()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("%s is not a container, skipping validation for place on chassis ", unitAndPosition.getContainer().toLogString()));
                        }
                        continue;
                    }


                    List<Container> containerOnChassis = getLadenContainersFromEquipment(unitAndPosition, inContext);
                    for (Container container : containerOnChassis) {
                        if (!container.isAContainer()) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("%s is not a container, skipping validation for place on chassis ", container.toLogString()));
                            }
                            continue;
                        }

                        // A container with no slot counts as position 0, and position 0 never
                        // conflicts.
                        Long containerOccupiedPosition = container.getPosOnCarriage() != null ? container.getPosOnCarriage() : 0l;
                        // Comparing the chassis position on the truck with the position requested to place the container at
                        // If both positions match, it means there's already an exisitng container at the position
                        if (String.valueOf(containerOccupiedPosition).equals(StringUtils.trim(unitAndPosition.getTkps()))
                                // Position zero is excluded from this validation.
                                && containerOccupiedPosition > 0
                                // We skip the check if the container in che is already there on the chassis position.
                                && !container.equalsByKey(unitAndPosition.getContainer())) {

                            // The conflict check has already matched the trimmed value, so an
                            // untrimmed value with spaces would make parseLong throw.
                            String customOccupiedPosition = XmlRdtJposType.getCustomStringFromlocSlotOnCarriage(Long.parseLong(unitAndPosition.getTkps()));

                            XmlRdtError userMessage = XmlRdtError.create(XmlRdtErrorCode.CHASSIS_POSITION_HAS_CONTAINER, null, customOccupiedPosition == null ? "" : customOccupiedPosition, container.getEquipmentId(), unitAndPosition.getContainer().getEquipmentId(), customOccupiedPosition);
                            inResult.setResultValue(userMessage);
                            // The break leaves only the inner loop. A later unit with a conflict
                            // overwrites the error, so the last conflict found is the one
                            // reported.
                            break;
                        }


                    }

                }

            }
        };
        ActionResult<XmlRdtError> actionResult = action.execute();

        actionResult.throwExceptionIfExists();

        // A non-null result means a conflict was found. It is raised as a user error.
        if (actionResult.getResultValue() != null) {
            XmlRdtError userMessage = actionResult.getResultValue();
            throw new XmlRdtStateTransitionException(userMessage, true);
        }
    }

    @NotNull
    public List<Container> getLadenContainersFromEquipment(@NotNull UnitAndPosition inUnitAndPosition, @NotNull IEcn4Context inContext) {
        CheHandler cheHandler = new CheHandler(inContext);
        ContainerHandler containerHandler = new ContainerHandler(inContext);
        List<Container> containers = new ArrayList<Container>();
        //first check if an ITV was specified
        if (inUnitAndPosition.getItv() != null) {

            java.util.List<Container> ladenContainersFromLocation = cheHandler.getCheCarriedContainers(inUnitAndPosition.getItv());
            //Return the containers if one was found
            if (!ladenContainersFromLocation.isEmpty()) {
                return ladenContainersFromLocation;
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(" no container found on the truck %s ", inUnitAndPosition.getItv()));
            }
        }

        //then check if a position was specified
        if (StringUtils.isNotBlank(inUnitAndPosition.getPosition()) && inUnitAndPosition.getPosition() != null) {

            java.util.List<Container> ladenContainersFromLocation = containerHandler.getContainerListFromLocSlot(inUnitAndPosition.getPosition(), inContext);
            //Return the containers if one was found
            if (!ladenContainersFromLocation.isEmpty()) {
                return ladenContainersFromLocation;
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(" no container found in the position %s ", inUnitAndPosition.getPosition()));
            }
        }

        //Get the chassis for the unit, if one was given.
        if (StringUtils.isNotBlank(inUnitAndPosition.getChassis())) {

            //Load the present or future containers on this chassis
            java.util.List<Container> ladenContainersFromLocation = ChassisOperations.getContainersFromChassis(inUnitAndPosition.getChassis(), inContext);
            if (!ladenContainersFromLocation.isEmpty()) {
                return ladenContainersFromLocation;
            } else if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(" no container found on the chassis %s ", inUnitAndPosition.getChassis()));
            }
        }
        return containers;
    }

    /**
     * Only the presence of MESSAGE and CONTEXT is checked. A request attribute of the wrong type
     * would fail the cast with ClassCastException.
     */
    public void validateMessageAndContext(@NotNull final IStateContext inStateContext) throws IllegalArgumentException {
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractStateTransitionEvent.class);
}
