package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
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
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.Collections;
import java.util.Date;
import java.util.List;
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

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	@Test
	public void testTieredQuayConfirmContainerWorkFlow() {
		new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Data setup must run before any message is sent, because the login and job list
				// steps depend on the pool, point of work, shift and work instructions created
				// here.
				prepareData(context);
				updateContainerPositionAndWorkInstructions(context);

				// The assert steps form one state machine for CHE 720 and must stay in this order;
				// each step sends a message that is only valid from the form the previous step
				// left the CHE on.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertPDSLiftContainer(context);
				// The four confirm steps page through the three candidate containers in turn, so
				// reordering or removing one changes which container the next step expects to see.
				assertConfirmContainerContainer1(context);
				assertConfirmContainerContainer2(context);
				assertConfirmContainerContainer3(context);
				assertConfirmContainerContainer4(context);
				// This confirms TEST0000003 even though TEST0000001 was dispatched, so it relies
				// on the paging steps having offered container 3 as a substitute lift.
				assertConfirmContainerContainer(context);
				assertDropContainer(context);
			}

			// Logging in with AVAL='L' lands the CHE on the unavailable form rather than idle; the
			// next step is what makes it available.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								  "      <pool name='UNASSIGNED'/>" +
								  "    </user>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
				// A type 2609 message is sent after each step to re-read the current form and
				// check details the step response alone is not asserted on.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <joblist fromEQID='' size='6'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// After the job list is shown the job step is still IDLE while the CHE is WORKING,
				// because no job has been dispatched yet.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='TEST0000001'/>" +
								  "  </che>" +
								  "</message>";
				// Dispatching TEST0000001 moves the work to CARRY_READY; the later lift and
				// confirm steps require this stage.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@moveStage='CARRY_READY']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
			}

			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				// The lift uses PPOS='NO_SLOT', so the CHE is not told which slot it is at and the
				// server answers with a confirm-container form listing the candidates instead of
				// lifting directly.
				String inputMsg = "<message type='2630' MSID='8'>" +
								  "  <che CHID='720' action='Lift' SPOS='2'>" +
								  "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
								  "  </che>" +
								  "</message>";

				String outputMsg = "<message formId='FORM_CONFIRM_CONTAINER' ack='Y' MSID='-1'>" +
								   "  <che CHID='720' equipType='STRAD' twinCapable='N' status='Working' locale='en_US' userID='1234' SPOS='2'>" +
								   "    <option-list count='3' name='Container' type='TWENTY_ONLY' maxAllowed='1'>" +
								   "      <unit index='1'>" +
								   "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' JPOS='CTR' PUTJPOS='CTR'/>" +
								   "        <position PPOS='K32-1.1' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='A'/>" +
								   "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								   "      </unit>" +
								   "    </option-list>" +
								   "    <displayMsg msgID='521'>Please confirm container to be lifted</displayMsg>" +
								   "  </che>" +
								   "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertConfirmContainerContainer1(IEcn4Context inContext) throws Exception {
				// With pivot TEST0000001 and size 1, the next container offered is TEST0000003,
				// while the list still counts all three candidates.
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <option-list name='Container' pivot='TEST0000001' size='1'/>" +
								  "  </che>" +
								  "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//option-list[@count='3']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			private void assertConfirmContainerContainer2(IEcn4Context inContext) throws Exception {
				// Pivoting on TEST0000003 moves on to TEST0000002; the count stays at 3, so paging
				// does not drop candidates already seen.
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								  "  <che CHID='720' >" +
								  "    <option-list name='Container' pivot='TEST0000003' size='1'/>" +
								  "  </che>" +
								  "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//option-list[@count='3']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			private void assertConfirmContainerContainer3(IEcn4Context inContext) throws Exception {
				// Pivoting on TEST0000002 comes back to TEST0000001, which shows the list of three
				// as ordered 1, 3, 2.
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								  "  <che CHID='720' >" +
								  "    <option-list name='Container' pivot='TEST0000002' size='1'/>" +
								  "  </che>" +
								  "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//option-list[@count='3']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			private void assertConfirmContainerContainer4(IEcn4Context inContext) throws Exception {
				// Pivoting on TEST0000001 again yields TEST0000003, proving the paging wraps
				// around rather than stopping at the end of the list.
				String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								  "  <che CHID='720' >" +
								  "    <option-list name='Container' pivot='TEST0000001' size='1'/>" +
								  "  </che>" +
								  "</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//option-list[@count='3']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
			}

			private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
				// Type 2631 confirms the chosen container; the response moves to the lifted
				// dispatch form with the work at CARRY_UNDERWAY and the message naming
				// TEST0000003.
				String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								  "  <che CHID='720'>" +
								  "    <container EQID='TEST0000003' JPOS='CTR' />" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[text()=\"Lifted TEST0000003\"]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// The drop position 303C16.A is the destination set up for TEST0000003, matching
				// the container that was actually lifted, not the one first dispatched.
				String inputMsg = "<message type='2630' MSID='8'>" +
								  "  <che CHID='720' action='Set'>" +
								  "    <position PPOS='303C16.A' JPOS='CTR' />" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// Once the container is set down the job is complete, so the CHE returns to the
				// job list with its job step back at IDLE.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				// Make sure the CHE already exists.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
				TestCase.assertNotNull(che);

				// Assign the pool and the point of work to the CHE.
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// The pool must match the pool named in the login message, or login would not
				// place the CHE on the expected form.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkNaturalKey, inContext);
				TestCase.assertNotNull(pointOfWork);
				// Dispatch mode is stored as the enum ordinal widened to long; the point of work
				// is set to MANUAL so the CHE chooses jobs from the list rather than being
				// assigned one.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

				// Start the shift owned by the point of work and link it to the work queue.
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
				// Only shifts owned by this point of work are started, so that its work queue has
				// an active shift and its work instructions show in the job list.
				IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
				AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
					@Override
					protected void run(ActionResult<List<WorkShift>> inResult) {
						inResult.setResultValue(workShiftMapper.getAll());
					}
				};
				// Reading the shifts goes through a read action so the mapper is used inside the
				// context's action handling; any failure is rethrown here rather than leaving an
				// empty result.
				ActionResult<List<WorkShift>> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
				List<WorkShift> workShifts = actionResult.getResultValue();
				if (workShifts != null) {
					for (WorkShift workShift : workShifts) {
						if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
							Date now = new Date();
							DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
							// The duration is 60 * 60 * 1 = 3600, starting at the current time, so
							// the shift stays active for the whole test run.
							DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 60L * 60L * 1L), inContext);
							// A missing work queue is tolerated here; the shift is still started,
							// only the link to the queue is skipped.
							if (workQueue != null) {
								DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
							}
							// Only the first matching shift is started and linked; any other shift
							// owned by the same point of work is left unchanged.
							break;
						}
					}
				}
				// A CHE zone is created after the CHE and point of work are linked, as the last
				// step of the setup.
				DomainModelTestUtil.createNewCheZone(inContext);
			}

			private void updateContainerPositionAndWorkInstructions(IEcn4Context inContext) {
				// Place the container on the stack in the starting location for retrieving a Work Instruction
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "K32-1.1", _workInstructionKeyHolder1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
				// All three work instructions share the first argument 1 and take sequence 1, 2
				// and 3 on point of work K32 as discharges, which makes them the three candidates
				// offered when confirming the lift.
				prepareHCSingleWI(_workInstructionKeyHolder1, 1, 1, "K32", WorkInstructionMoveKind.DSCH, inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "K32-1.2", _workInstructionKeyHolder2, "303B16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
				prepareHCSingleWI(_workInstructionKeyHolder2, 1, 2, "K32", WorkInstructionMoveKind.DSCH, inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "K32-1.3", _workInstructionKeyHolder3, "303C16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
				prepareHCSingleWI(_workInstructionKeyHolder3, 1, 3, "K32", WorkInstructionMoveKind.DSCH, inContext);
			}
		}.initAndExecute();
	}
}
