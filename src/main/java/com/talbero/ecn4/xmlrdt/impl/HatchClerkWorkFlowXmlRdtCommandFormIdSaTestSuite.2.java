package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite extends BaseAscTestCase {
	private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
	private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");
	private final PointOfWorkNaturalKey _pointOfWorkNaturalKey = PointOfWorkNaturalKey.get("K32");
	private final static ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private final static ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private final static ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
	/**
	 * These key values must match the work instructions that prepareMove creates or looks up by
	 * key. They are negative long values passed as they stand.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);


    @Test
	public void testTieredQuayConfirmContainerJobStepWorkFlow() {

		// All setup and workflow steps run inside one CacheTemplate execute. The steps share
		// context state and must run in the order listed here.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				prepareData(context);
				updateContainerPositionAndWorkInstructions(context);

				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLiftOther(context);
				// The confirm steps rely on a fixed rotation of offered containers: TEST0000001,
				// then TEST0000003, then TEST0000002, then back to TEST0000001 and TEST0000003.
				// Each step sends the container shown in the previous response as the pivot.
				// Reordering these calls or the staged moves changes which container each step
				// expects to see.
				assertConfirmContainerContainer1(context);
				assertConfirmContainerContainer2(context);
				assertConfirmContainerContainer3(context);
				assertConfirmContainerContainer4(context);
				// The container lifted is TEST0000003, the last one offered, not the dispatched
				// TEST0000001. The later drop at 303C16.A matches the target staged for container
				// 3.
				assertLiftContainer(context);
				assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			private void assertLogin(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' twinCapable='N' status='Unavail' locale='en_US'" +
						" userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				// Login with AVAL='L' leaves the CHE in FORM_UNAVAILABLE. The outputMsg string
				// documents the full expected reply, but only the formId is asserted.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
				// Type 2609 re-requests the current form for CHE 720 without changing state. It is
				// used throughout this class to probe the pending response with further XPath
				// checks.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				// AVAL='A' moves the CHE from unavailable to FORM_IDLE, which is required before a
				// job can be dispatched to it.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}

			private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Only work instruction 1 (container TEST0000001) is dispatched to CHE 720. The
				// other two instructions are reached only through the confirm-container rotation.
				dispatcherDelegate.dispatchWorkInstructions(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After dispatch of a discharge job the CHE state is EMPTY_TO_SHIP, shown on the
				// form as FORM_EMPTY_TO_ORIGIN.
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_SHIP, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='K32'/>" +
						"  </che>" +
						"</message>";

				// Arriving at K32 with action='B' advances to FORM_EMPTY_AT_ORIGIN with moveStage
				// CARRY_READY.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@moveStage='CARRY_READY']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_SHIP, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftOther(final IEcn4Context inContext) throws Exception {
				// This request has no formId. SPOS='Unknown' with PPOS='NO_SLOT' makes the lift
				// position unresolved, so the response asks the clerk to confirm which container
				// is being lifted instead of completing the lift.
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='Unknown'>" +
						"    <position PPOS='NO_SLOT' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			private void assertConfirmContainerContainer1(final IEcn4Context inContext) throws Exception {
				// Confirming the pivot does not finish the lift. The form stays
				// FORM_CONFIRM_CONTAINER and the next candidate is offered, here TEST0000003.
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <option-list name='Container' pivot='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			private void assertConfirmContainerContainer2(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <option-list name='Container' pivot='TEST0000003' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			private void assertConfirmContainerContainer3(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <option-list name='Container' pivot='TEST0000002' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			private void assertConfirmContainerContainer4(final IEcn4Context inContext) throws Exception {
				// The pivot is the same as in the first confirm step, and the response is again
				// TEST0000003. This shows that the rotation repeats instead of ending after every
				// container has been offered once.
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <option-list name='Container' pivot='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <container EQID='TEST0000003' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				// Lifting the confirmed container moves directly to FORM_LADEN_TO_DEST, and the
				// message returns to "No Error".
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}

			private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303C'/>" +
						"  </che>" +
						"</message>";
				// Arriving at row 303C gives the state LADEN_AT_ROW.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[text()=\"No Error\"]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(final IEcn4Context inContext) throws Exception {
				// This request also has no formId. Setting at 303C16.A, container 3's planned
				// destination, completes the job and returns the CHE to FORM_IDLE.
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='Set'>" +
						"    <position PPOS='303C16.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(final IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// The CHE is placed in the UNASSIGNED pool before it is bound to K32. The login
				// request names the same pool, and the expected response lists that pool's points
				// of work.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkNaturalKey, inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal cast to long, so reordering the
				// PowDispatchMode constants changes the value written. The expected login response
				// lists K32 with mode='Manual', which depends on this update.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
				final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
				ActionResult<List<WorkShift>> actionResult = new AbstractReadAction<List<WorkShift>>(inContext) {
					@Override
					@SuppressWarnings("unchecked")
					protected void run(ActionResult<List<WorkShift>> inOutResult) {
						inOutResult.setResultValue(workShiftMapper.getAll());
					}
				}.execute();
				actionResult.throwExceptionIfExists();
				List<WorkShift> workShifts = actionResult.getResultValue();
				// A null shift list, or no shift owned by K32, is tolerated. The start time, the
				// duration and the work queue link are then left unset.
				if (workShifts != null) {
					for (WorkShift workShift : workShifts) {
						// Only the first shift owned by K32 is updated, because the loop breaks
						// right after it. Its start time is set to now and its duration to 3600,
						// so the shift covers the test run.
						if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
							Date now = new Date();
							DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
							DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
							// The work queue lookup is not asserted, so a missing queue skips only
							// this link.
							if (workQueue != null) {
								DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
							}
							break;
						}
					}
				}
				DomainModelTestUtil.createNewCheZone(inContext);
			}

			private void updateContainerPositionAndWorkInstructions(final IEcn4Context inContext) {
				// Three discharge moves are staged at K32 with targets 303A16.A, 303B16.A and
				// 303C16.A. All use prioritization 'D', and their fourth argument to
				// prepareHCSingleWI is 1, 2 and 3. Only the first instruction is dispatched later,
				// yet the confirm loop cycles through all three containers, so all three must
				// exist before the workflow starts.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "K32-1.1", _workInstructionKeyHolder1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
				prepareHCSingleWI(_workInstructionKeyHolder1, 1L, 1L, "K32", WorkInstructionMoveKind.DSCH, inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				Assert.assertNotNull(container);
				ContainerPosition containerPosition = container.getContainerPosition();
				// Only container 1 has its position location type set to 'V' here. Containers 2
				// and 3 keep whatever prepareMove left them with.
				DomainModelTestUtil.update(containerPosition, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'V'), inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "K32-1.2", _workInstructionKeyHolder2, "303B16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
				prepareHCSingleWI(_workInstructionKeyHolder2, 1L, 2L, "K32", WorkInstructionMoveKind.DSCH, inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "K32-1.3", _workInstructionKeyHolder3, "303C16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
				prepareHCSingleWI(_workInstructionKeyHolder3, 1L, 3L, "K32", WorkInstructionMoveKind.DSCH, inContext);
			}
		};
		template.initAndExecute();
	}
}
