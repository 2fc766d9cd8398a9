package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite extends AbstractXmlRdtCommandFormIdTest
{

	// Despite its name, this method asserts only that each work instruction and its container
	// exist, and then writes the mapped weight onto the container. Run it before any lift whose
	// outcome depends on unit weight. An empty map does nothing.
	private void assertWIAndContainer(Map<IKeyHolder<WorkInstruction>, Long> inWorkInstructionIKeyAndUnitWeightMap, IEcn4Context inContext) {

		for (Map.Entry<IKeyHolder<WorkInstruction>, Long> keyWeightSet : inWorkInstructionIKeyAndUnitWeightMap.entrySet()) {

			IKeyHolder<WorkInstruction> workInstructionIKeyHolder = keyWeightSet.getKey();
			Long containerWeight = keyWeightSet.getValue();

			WorkInstruction instruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
					workInstructionIKeyHolder.getKey(), inContext);
			assertNotNull(instruction);
			Container container = instruction.getContainer();
			assertNotNull(container);
			// setting container weight
			DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, containerWeight), inContext);
		}
	}

	private void assertLiftFailTwoContainers(IEcn4Context inContext,
											 ContainerNaturalKey inContainerNaturalKey1,
											 ContainerNaturalKey inContainerNaturalKey2,
											 CheNaturalKey inCheNaturalKey) throws Exception {
		String cheID = inCheNaturalKey.value();
		String containerID1 = inContainerNaturalKey1.value();
		String containerID2 = inContainerNaturalKey2.value();

		// The two containers are sent as one twin lift, FWD and AFT. The test expects message 426
		// back instead of the next form, which means the twin lift is refused.
		String inputMsg = "<message type='2631'" + " MSID='8'" + " formId='FORM_CONFIRM_CONTAINER'" + ">" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID1 + "' JPOS='FWD'/>" +
				"    <container EQID='" + containerID2 + "' JPOS='AFT'/>" +
				"  </che>" +
				"</message>";
		// Matching msgID 426 only checks that the message appears. Its text is not verified.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='426']", inContext);

	}

	private void assertConfirmContainerToDest(IEcn4Context inContext,
											  CheNaturalKey inCheNaturalKey,
											  ContainerNaturalKey inContainerNaturalKey) throws Exception {
		String cheID = inCheNaturalKey.value();
		String containerID = inContainerNaturalKey.value();
		String inputMsg = "<message type='2631'" +
				" formId='FORM_CONFIRM_CONTAINER'" +
				" MSID='7'" +
				">" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

	}


	private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey) {

		PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
		assertNotNull(pointOfWork);

		// updating optimization mode to OPTIMIZE
		DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.OPTIMIZE.ordinal()), inContext);

		// setting the pow reference to the pow's own key
		DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

		// The crane is looked up with the same id string as the point of work, so both must share
		// one natural-key value.
		Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
		assertNotNull(crane);

		// setting vessel code for crane
		DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);

		IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
		AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext)
		{
			@Override
			protected void run(ActionResult<List<WorkShift>> inResult)
			{
				inResult.setResultValue(workShiftMapper.getAll());
			}
		};


		// Trimming the literal gives the queue key without the surrounding spaces. The shift found
		// below is linked to this queue.
		WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(" yard-Admin ".trim()),
				inContext);
		assertNotNull(workQueue);

		// The work-shift read runs inside an AbstractReadAction so the mapper is queried within an
		// action. throwExceptionIfExists surfaces any failure here instead of leaving a null
		// result.
		ActionResult<List<WorkShift>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();

		List<WorkShift> workShifts = actionResult.getResultValue();
		if (workShifts != null) {
			for (WorkShift shift : workShifts) {
				// Only the first shift owned by this point of work is updated, because of the
				// break. If none match, neither the shift nor the queue changes. The shift starts
				// now and lasts 3600, which is one hour if the unit is seconds.
				if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
					Date now = new Date();
					DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
					DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
					// setting related shift to queue as well
					DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()),
							inContext);
					break;
				}
			}
		}
	}

	// Every CHE passed in gets the same settings and the same pool, K31. Passing no CHEs does
	// nothing.
	private void prepareStraddles(IEcn4Context inContext, CheNaturalKey... inCHEids) {

		for (CheNaturalKey cheId : inCHEids)
		{
			Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheId, inContext);
			assertNotNull(che);

			// straddle kind with self complete operating mode
			Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
			Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
			// enabling twin lift & twin carry
			Ecn4Util.setValue(che, "_twinLiftCapable", true);
			Ecn4Util.setValue(che, "_twinCarryCapable", true);
			// assigning work pool
			Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K31"), inContext);
			assertNotNull(pool);
			DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
		}
	}

	@SafeVarargs
	private final void assertWorkInstructionsAssignedToCHE(IEcn4Context inContext,
														   CheNaturalKey inCHEid,
														   IKeyHolder<WorkInstruction>... inWIKeyHolders) {
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCHEid, inContext);
		assertNotNull(che);

		boolean allWIMatch = true;
		for (IKeyHolder<WorkInstruction> keyHolder : inWIKeyHolders)
		{
			WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), inContext);
			assertNotNull(workInstruction);
			WorkExecution workExecution = workInstruction.getWorkExecution();
			assertNotNull(workExecution);
			WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
			assertNotNull(workAssignment);
			Che assignedChe = workAssignment.getChe();
			assertNotNull(assignedChe);

			// A work instruction counts as wrongly assigned if any of these holds: it is not
			// dispatched to this CHE, the assignment points at another CHE, or it is in
			// CARRY_UNDERWAY while the put CHE is someone else. The first mismatch stops the loop,
			// so the failure message lists every key passed in, not only the one that failed.
			if (!workExecution.isDispatched(che) || !assignedChe.getCheId().equals(che.getCheId()) || (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecution.getMoveStageEnum()) && !workExecution.getPutCheId().equals(che.getCheId())))
			{
				allWIMatch = false;
				break;
			}
		}
		// With no keys passed in, allWIMatch stays true and this assertion passes. The method
		// still requires the CHE itself to exist.
		assertTrue(String.format("different WI >%s< assigned to >%s<", Ecn4Util.concatenateKeys(Arrays.asList(inWIKeyHolders)), che.toErrorString()),
				allWIMatch);
	}

	@SafeVarargs
	private final void assertWorkInstructionsNotSuspended(IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWIids)
	{
		boolean allWINotSuspended = true;
		for (IKeyHolder<WorkInstruction> keyHolder : inWIids)
		{
			WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), inContext);
			assertNotNull(workInstruction);
			if (workInstruction.isSuspended())
			{
				allWINotSuspended = false;
				break;
			}
		}
		// An empty argument list passes trivially. Only the suspended flag is checked, not
		// dispatch or assignment.
		assertTrue(allWINotSuspended);
	}

	private void assertPing(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2609'" +
						"  MSID='8'>" +
						"  <che CHID='" + cheID + "'/>" +
						"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message", inContext);
	}

	private void assertLogin(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception {
		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
						"  <che CHID='" + cheID + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

		// Logging in with pool UNASSIGNED is expected to land on FORM_UNAVAILABLE.
		// assertBecomeAvailable then moves the CHE to IDLE.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
	}

	private void assertWaitCheIdle(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception {
		assertBroadcastMessageReceived(inCheNaturalKey, StateId.get("FORM_IDLE"), inContext);
	}

	private void assertBecomeAvailable(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception {
		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
						"  <che CHID='" + cheID + "'>" +
						"    <user AVAL='A'/>" +
						"  </che>" +
						"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		CheECState ecState = che.getECState();
		// After becoming available, the CHE must be both IDLE and WORKING. Other tests rely on
		// this starting state.
		assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
		assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
	}

	private void updateCheJobStepState(CheNaturalKey inCheNaturalKeyfinal, IEcn4Context inContext) {
		Map<MetafieldId, Object> updateValue = new HashMap<>();
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKeyfinal, inContext);
		// This writes the job step state directly to EMPTY_AT_SHIP, skipping the drive messages
		// that would normally get the CHE there.
		updateValue.put(CheECStateBizMetafield.JOB_STEP_STATE, (long) JobStepStatus.EMPTY_AT_SHIP.ordinal());
		DomainModelTestUtil.update(che.getCheECState(), updateValue, inContext);
	}

	private void assertDriveEmptyToQuay(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception
	{
		// CHE should be driving empty to ship
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		// This precondition fails unless dispatch has already put the CHE into EMPTY_TO_SHIP.
		assertEquals(JobStepStatus.EMPTY_TO_SHIP, che.getCheECState().getJobStepStateEnum());

		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2630'" +
						" formId='FORM_EMPTY_TO_ORIGIN'" +
						" MSID='8'" +
						">" +
						"  <che CHID='" + cheID + "' action='B'>" +
						"    <position PPOS='K31'/>" +
						"  </che>" +
						"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

		// The ping follows the arrival message before the state check below.
		assertPing(inContext, inCheNaturalKey);

		// check CHE is now empty at ship
		CheHandler cheHandler = new CheHandler(inContext);
		AbstractAction<Void> action = new AbstractReadAction<Void>(inContext)
		{
			@Override
			protected void run(ActionResult<Void> inResult)
			{
				// The CHE is re-read at its current version inside a read action, because the che
				// variable was loaded before the arrival message and may hold a stale state.
				Che currentChe = cheHandler.getRequiredCurrentVersion(che);
				JobStepStatus jobStepStatus = currentChe.getCheECState().getJobStepStateEnum();
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_SHIP, jobStepStatus);

			}
		};
		ActionResult<Void> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
	}


	private void assertDriveEmptyToQuayBeforeDischarge(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception
	{
		// CHE should be driving empty to row
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2630'" +
						" formId='FORM_EMPTY_TO_ORIGIN'" +
						" MSID='8'" +
						">" +
						"  <che CHID='" + cheID + "' action='B'>" +
						"    <position PPOS='K31'/>" +
						"  </che>" +
						"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

		assertPing(inContext, inCheNaturalKey);

		// check CHE is now empty at ship
		AbstractAction<Void> action = new AbstractReadAction<Void>(inContext)
		{
			@Override
			protected void run(ActionResult<Void> inResult)
			{
				// This reads the che loaded before the messages, without re-reading the current
				// version. The result of execute is also not checked, so an assertion failure
				// inside the action does not fail the test here.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_SHIP, che.getCheECState().getJobStepStateEnum());

			}
		};
		action.execute();
	}

	private void assertDriveEmptyToRow(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception
	{
		// CHE should be driving empty to row
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2630'" +
						" formId='FORM_EMPTY_TO_ORIGIN'" +
						" MSID='8'" +
						">" +
						"  <che CHID='" + cheID + "' action='B'>" +
						"    <position PPOS='Q0026'/>" +
						"  </che>" +
						"</message>";
		// Arriving at Q0026 while driving to the row is expected to trigger FORM_AUTO_REHANDLE
		// before the CHE reaches the origin.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);


		// This answers the rehandle by placing TEST0000003 at Q0024.A, and only then is the CHE
		// expected to be at the origin.
		String inMsg =  "<message type='2630'" +
				" formId='FORM_AUTO_REHANDLE'" +
				" MSID='8'" +
				">" +
				"  <che CHID='" + cheID + "' action='C'>" +
				"    <container EQID='TEST0000003'>" +
				"       <position PPOS='Q0024.A'/>" +
				"    </container>" +
				"   </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

		assertPing(inContext, inCheNaturalKey);

		// check CHE is now empty at row
		AbstractAction<Void> action = new AbstractReadAction<Void>(inContext)
		{
			@Override
			protected void run(ActionResult<Void> inResult)
			{
				// As in assertDriveEmptyToQuayBeforeDischarge, this checks a CHE read before the
				// messages, and the action result is not examined.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

			}
		};
		action.execute();
	}

	private void assertDispatchedContainerLift(IEcn4Context inContext,CheNaturalKey inCheNaturalKey,ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);
		// The slot is read from the container's current position, so the container must have a
		// position set, or this line fails.
		String containerPosition = container.getPosition().getLocSlot();

		String inputMsg =
				"<message type='2630'" +
						" MSID='6'" +
						" formId='FORM_EMPTY_AT_ORIGIN'" +
						">" +
						"  <che CHID='" + cheID + "' action='L' SPOS='2'>" +
						"    <container EQID='" + inContainerNaturalKey.value() + "' JPOS='CTR'/>" +
						"    <position PPOS='" + containerPosition + "' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);


	}

	// This is the same lift as assertDispatchedContainerLift but without a position element. It
	// relies on the container id alone to resolve the lift.
	private void assertDispatchedContainerIdLift(IEcn4Context inContext,CheNaturalKey inCheNaturalKey,ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);

		String inputMsg =
				"<message type='2630'" +
						" MSID='6'" +
						" formId='FORM_EMPTY_AT_ORIGIN'" +
						">" +
						"  <che CHID='" + cheID + "' action='L' SPOS='2'>" +
						"    <container EQID='" + inContainerNaturalKey.value() + "' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);


	}

	private void assertNoSlotLift(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception
	{

		String cheID = inCheNaturalKey.value();

		// A lift at NO_SLOT without a formId is expected to ask for container confirmation.
		String inputMsg =
				"<message type='2630'" +
						" MSID='6'" +
						">" +
						"  <che CHID='" + cheID + "' action='L'>" +
						"    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
	}

	private void assertLiftOthers(IEcn4Context inContext,CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String inputMsg =
				"<message type='2630'" +
						" MSID='6'" +
						" formId='FORM_EMPTY_AT_ORIGIN'" +
						">" +
						"  <che CHID='" + cheID + "' action='L' SPOS=\"Unknown\">" +
						"    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

		// An unknown SPOS at NO_SLOT is expected to offer an option list of type UNKNOWN.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/option-list[@type=\"UNKNOWN\" ]", inContext);
		// This ping is sent for the hard-coded CHE 701, not for inCheNaturalKey, and expects
		// display message 521.
		String inputMsg1 = "<message type='2609'  MSID='8'>" +
				"  <che CHID='701'/>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg1, "/message/che/displayMsg[@msgID='521']", inContext);
	}

}
