package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.ResetOperations;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test suite for straddle carrier vessel discharge validation: sets up cranes, queues and work shifts,
 * drives discharge and cancel flows through Bento messages, and checks the resulting work instruction and move states.
 */
@Test(groups = "xmlrdt")
public class StraddleVesselDischargeContainerValidationSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
	private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey)
	{
		// Get the crane (POW) domain object and set its dispatch mode to be "optimizing".
		PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
		assertNotNull(pointOfWork);
		// Dispatch mode is stored as the enum ordinal in a Long; reordering PowDispatchMode would
		// silently select a different mode.
		DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.OPTIMIZE.ordinal())), inContext);
		// A CheBizMetafield key is applied to the POW object here, pointing the POW at its own
		// key.
		DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

		// Get the crane (CHE) domain object with the same name as the POW and assign it to vessel "TESTVSL".
		Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
		assertNotNull(crane);
		DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);

		// Create an action to be used to get all shifts.
		final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
		AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {

			@Override
			protected void run(ActionResult<List<WorkShift>> inResult) {
				inResult.setResultValue(workShiftMapper.getAll());
			}
		};

		// Get the queue " yard-Admin "
		WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(" yard-Admin ".trim()), inContext);
		assertNotNull(workQueue);

		// The mapper read runs inside an AbstractReadAction; any exception it raised is rethrown
		// here rather than left unchecked in the result.
		ActionResult<List<WorkShift>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
		List<WorkShift> workShifts = actionResult.getResultValue();
		// A null shift list is tolerated, in which case no shift is updated and the queue gets no
		// related shift.
		if (workShifts != null) {
			for (WorkShift workShift : workShifts) {
				// Work shift for the given POW...
				if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
					Date currentTime = new Date();
					// Starts now, for an hour.
					DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, currentTime), inContext);
					// Duration is in seconds: 3600 gives a one-hour window starting at the current
					// time.
					DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, Long.valueOf(3600L)), inContext);
					// Assign this work shift to be the first related work shift for queue yard-Admin
					DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
					break;
				}
			}
		}
	}

	private void assertDispatch(final IEcn4Context inContext, CheNaturalKey inCheNaturalKey, final ContainerNaturalKey inContainerNaturalKey) throws Exception
    {
		// Dispatch the container to the CHE...
		String cheID = inCheNaturalKey.value();
		String containerID = inContainerNaturalKey.value();
		String inputMsg = "<message type='2630' MSID='4' formId='FORM_IDLE'>" +
				"  <che CHID='" + cheID +"' action='A'>" +
				"    <container EQID='"+containerID+"'/>" +
				"  </che>" +
				"</message>";

	    // Dispatching from FORM_IDLE must move the CHE to FORM_EMPTY_TO_ORIGIN; any other form
	    // fails the test.
	    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
    }

	private void assertCancel(@NotNull final IKeyHolder<WorkInstruction> inKeyHolder, final IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception
    {
	    String cheID = inCheNaturalKey.value();

		// cancel the move
		String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'> " +
				"<che CHID='"+cheID+"' action='X'>  "+
				"</che></message>";

		// Action X is the cancel request, and the expected reply form is FORM_CONFIRM_CONTAINER.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

		Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(cheBefore);
		// The reset is applied after the cancel and is expected to return result 0; the state
		// checks below depend on it having run.
		resetCheMessageInBento(cheBefore.getNaturalKey(), cheBefore.getCheId().shortValue(), 0, inContext);

		// The CHE is fetched again after the reset instead of reusing cheBefore, so the job step
		// state is read after the reset.
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inKeyHolder.getKey(), inContext);
		assertNotNull(workInstruction);

		WorkExecution workExecution = workInstruction.getWorkExecution();

		WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
		// After cancel and reset the work instruction must stay at CARRY_READY rather than go back
		// to an earlier stage.
		assertEquals(WorkExecutionMoveStage.CARRY_READY, moveStage);
	}

	private BentoNode resetCheMessageInBento(CheNaturalKey inCheNaturalKey, short inShortId, int inExpectedBentoResult, @NotNull final IEcn4Context inContext)
	{
		// The reset request names this work instruction key as a string; it matches the key held
		// by WI_TEST0000001_KH, so the reset targets the TEST0000001 instruction whichever CHE is
		// passed in.
		final String workInstructionPKey = "-1599022048";
		final String cheTestMessage = "Test Message";

		BentoNode bentoRequestNode = new BentoNode("CheMessageRequest");

		bentoRequestNode.addString("cheNaturalKey", inCheNaturalKey.value());
		bentoRequestNode.addShort("cheId", inShortId);
		bentoRequestNode.addString("cheMessageText", cheTestMessage);
		bentoRequestNode.addString("workInstructionPKey", workInstructionPKey);
		// The reset style is sent as the enum ordinal in a short, so reordering CheResetStyle
		// changes which style the processor receives.
		bentoRequestNode.addShort("cheResetStyle", (short) CheResetStyle.ABANDON_JOB.ordinal());

		logBento(bentoRequestNode, "Bento Request");

		IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
		// The second argument to fromMessage is passed with the envelope; this call uses 2, while
		// the discharge event uses 20010.
		BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(bentoRequestNode, 2)).getMessage();
		logBento(responseNode, "Bento response");
		assertEquals("CheResetResponse", responseNode.getName());

		// The expected result code is supplied by the caller; assertCancel passes 0.
		assertEquals(inExpectedBentoResult, responseNode.getInteger("result"));

		return responseNode;
	}

	private static void logBento(@NotNull BentoNode inBentoRequestNode, @NotNull String inMessage)
	{
		Element element = inBentoRequestNode.toXmlElement();
		String bentoXml = Ecn4Util.buildString(element);
		LOGGER.info(inMessage + ": " + bentoXml);
	}

	private void prepareDischargeFromVessel(final IEcn4Context inContext, final ContainerNaturalKey inContainerNaturalKey, @NotNull final IKeyHolder<WorkInstruction> inDischargeWIKey, @NotNull String inDischLoc, @NotNull String inDischQueue)
	{
        // Prepare "discharge" move of the container from the given location to truck 303A16.

		WorkFlowTestUtil.prepareMove(inContainerNaturalKey, inDischLoc, inDischargeWIKey, "303A16.A", inContext);

		// Prepare the work instruction for the container on vessel TESTVSL1.
		prepareDischargeWorkInstructionOnVessel(inContainerNaturalKey, inDischargeWIKey, "TESTVSL1", inContext);

		// Get the discharge queue...
		final WorkQueue workQueueDischarge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(inDischQueue.trim()), inContext);
		assertNotNull(workQueueDischarge);

		// Move four hours to the future!
		Calendar dischargeEstimatedMoveTime = Calendar.getInstance();
		// The estimated move time is set four hours ahead, which is past the one-hour shift window
		// set up in prepareCrane.
		dischargeEstimatedMoveTime.add(Calendar.HOUR, 4);

		WorkInstruction workInstructionDischarge = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inDischargeWIKey.getKey(), inContext);
		assertNotNull(workInstructionDischarge);
		// These fields are written by name through Ecn4Util.setValue, so renaming the fields in
		// WorkInstruction breaks this setup without any compile error.
		Ecn4Util.setValue(workInstructionDischarge, "_queueRef", workQueueDischarge);
		// The discharge is marked as not a definite move.
		Ecn4Util.setValue(workInstructionDischarge, "_isDefiniteMove", false);
		Ecn4Util.setValue(workInstructionDischarge, "_estimatedMoveTime", dischargeEstimatedMoveTime.getTime());
	}

    /**
     * Unlike the two-argument overload, this variant takes the queue, vessel and dispatch mode as
     * parameters. It also marks the queue blue and links the shift to the vessel visit.
     */
    private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey, String inWorkQueue, String inVesselCode, PowDispatchMode inPowDispatchMode)
    {
    	// Get the crane (POW) domain object and set its dispatch mode to the given one.
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
        assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(inPowDispatchMode.ordinal())), inContext);
        // As in the other overload, a CheBizMetafield key is applied to the POW object, pointing
        // it at its own key.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

        // Get the crane (CHE) domain object with the same name as the POW and assign it to the given vessel.
        Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
        assertNotNull(crane);
        DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, inVesselCode), inContext);

        // Create an action to be used to get all shifts.
        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {

            @Override
            protected void run(ActionResult<List<WorkShift>> inResult) {
                inResult.setResultValue(workShiftMapper.getAll());
            }
        };

        // Get the given queue.
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(inWorkQueue.trim()), inContext);
        assertNotNull(workQueue);
        
        // Set the queue to be blue.
        DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.Q_IS_BLUE, true), inContext);

        assertNotNull(workQueue);
        
        // Discover shifts in which the POW is assigned.
        ActionResult<List<WorkShift>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<WorkShift> workShifts = actionResult.getResultValue();
        if (workShifts != null) {
            for (WorkShift workShift : workShifts) {
                // Work shift for the given POW...
                if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
                    Date currentTime = new Date();
                    // Starts now, for an hour.
                    DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, currentTime), inContext);
                    DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, Long.valueOf(3600L)), inContext);
                    // Assign the given vessel as current visit for this work shift.
                    DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.VISIT, inVesselCode), inContext);
                    // Assign this work shift to be the first related work shift for the given queue.
                    DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
                    break;
                }
            }
        }
    }

    private void resetCheOperations(IEcn4Context inContext, Che inChe) throws InvocationTargetException, IllegalAccessException
    {
        // Reset the che state machine through reflection.
        Method resetStateMachineMethod = Ecn4Util.findMethod(ResetOperations.class, "resetStateMachine");
        resetStateMachineMethod.setAccessible(true);
        ResetOperations resetOperations = new ResetOperations(inContext);
        // Exceptions thrown inside resetStateMachine come back wrapped in
        // InvocationTargetException.
        resetStateMachineMethod.invoke(resetOperations, inChe);
	}

	/**
	 * The discharge is reported as an EcEvent from CHE K31, the crane set up by POW_K31_NK, to
	 * yard slot Q0105.A; only the tier varies between calls.
	 */
	private void assertBentoDischarge(@NotNull final ContainerNaturalKey inContainerNaturalKey, @NotNull final IEcn4Context inContext, @NotNull String inTier)
	{
		BentoNode requestNode = new BentoNode("EcEvent");
		requestNode.addString("eventType", "vesselDischarge");
		requestNode.addInstant("eventTime", new Date());
		requestNode.addString("eventChe", "K31");

		BentoNode subjectsNode = new BentoNode("eventSubjects");
		BentoNode subjectNode = new BentoNode("eventSubject");
		// The container key is sent through toString(), whereas the other natural keys in this
		// class use value().
		subjectNode.addString("eventEquipment", inContainerNaturalKey.toString());
		subjectNode.addString("eventLocId", "Y");
		subjectNode.addString("eventLane", "0");
		subjectNode.addString("eventTier", inTier);
		subjectNode.addString("eventLocSlot", "Q0105.A");
		subjectsNode.addChildNode(subjectNode);
		requestNode.addChildNode(subjectsNode);

		IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
		BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

		assertEquals("response", responseNode.getName());
		// The event must be accepted with a success response; a rejected discharge fails here.
		BentoMessageAssert.assertSuccessResponse(responseNode);
	}

	private static final Logger LOGGER = Logger.getLogger(StraddleVesselDischargeContainerValidationSaTestSuite.class);

    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

    private static final String QUEUE = " yard-Admin ";

    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

    private static final ContainerNaturalKey CTR_TEST0000001_NK = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CTR_TEST0000002_NK = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CTR_TEST0000003_NK = ContainerNaturalKey.get("TEST0000003");
	private static final ContainerNaturalKey CTR_UNKNOWN0001_NK = ContainerNaturalKey.get("TESTUNKN001");

    /**
     * These keys identify existing work instructions by primary key; WI_TEST0000001_KH matches the
     * key hard-coded in resetCheMessageInBento.
     */
    private static final IKeyHolder<WorkInstruction> WI_TEST0000001_KH = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WI_TEST0000002_KH = WorkInstructionKeyHolder.get(-203975136L);
	private static final IKeyHolder<WorkInstruction> WI_TEST0000003_KH = WorkInstructionKeyHolder.get(-1126586080L);
}
