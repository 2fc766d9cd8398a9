package com.talbero.ecn4.xmlrdt.impl;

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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
	private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");

	/**
	 * This pairs with container 1 in the first twin at 328C18.A; the lift and drop messages refer
	 * to this pair.
	 */
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get((long)-1599022048);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get((long)-203975136);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get((long)-1126586080);
	/**
	 * This must equal the 9997L passed with container 4, or prepareTwinWorkInstructions will not
	 * find the instruction it pairs.
	 */
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

	@Test
	public void testRMGRefIDJobListContainerWorkFlowTwin() {
		new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// prepareData must run before prepareRMG and prepareTwinData, since it assigns the
				// pool, the point of work and the CHE zone that the later setup and the job list
				// depend on.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				prepareTwinData(context);

				assertLogin(context);
				assertBecomeAvailable(context);
				// Order matters: each step sends the form the previous response moved the CHE to,
				// from login to unavailable to idle, then job list, dispatch, lift and drop.
				assertJobList(context);
				assertDispatchJob(context);
				assertLiftTwinContainers(context);
				assertDropTwinContainers(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				// Only the formId is checked; the full expected message is kept for reference and
				// is not compared.
				String outputMsg = "" +
						"<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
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

				// The pool list shows K32 in Manual mode because prepareData set its dispatch mode
				// before login.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				String outputMsg = "" +
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working' " +
						" locale='en_US' userID='1234'>" +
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

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			// The list holds six jobs, one per container work instruction, and its first job must
			// run from 338C18.A to 328C18.A.
			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='' size='6'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Each type 2609 message asks again for the current state of the CHE, and each one
				// checks a single XPath.
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='6']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='338C18.A']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='328C18.A']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// Dispatching two containers together with action A makes a twin job, so the work
			// count must be 2.
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"    <container EQID='TEST0000002'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='2']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);
			}

			// The lift names positions by refID with PPOS left empty; the refIDs 338.18 and 338.17
			// must resolve to the slots containers 1 and 2 were moved to in prepareTwinData, or
			// the lift is not matched.
			private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='T'>" +
						"    <position PPOS='' refID='Y.MAIN:CG.338.18.A' JPOS='FWD' />" +
						"    <position PPOS='' refID='Y.MAIN:CG.338.17.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";

				// Both containers stay in the work list after the lift, with a count of 2, until
				// they are set down.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='2']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);
			}

			// The set message drops the pair at 328.18 and 328.17, the targets given to the first
			// twin work instruction pair.
			private void assertDropTwinContainers(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set' SPOS='T'>" +
						"    <position PPOS='' refID='Y.MAIN:CG.328.18.A' JPOS='FWD' />" +
						"    <position PPOS='' refID='Y.MAIN:CG.328.17.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";

				// The containers are fetched before the drop and their slots are read afterwards,
				// so this relies on the same objects reflecting the updated location.
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container1);
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container2);

				// After a successful drop the CHE goes back to the job list instead of an idle
				// form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Six jobs minus the two just completed leaves a total count of 4.
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='4']", inContext);

				TestCase.assertEquals("328C18.A", container1.getLocSlot());
				TestCase.assertEquals("328C17.A", container2.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// The CHE must be in the UNASSIGNED pool, which is the pool the login message
				// names.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
				TestCase.assertNotNull(pointOfWork);

				// The dispatch mode is stored as the ordinal of the enum, so reordering
				// PowDispatchMode would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(
						PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);

				final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
				// The work shifts are read inside a read action; throwExceptionIfExists brings up
				// any failure from the read here.
				AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
					@Override
					protected void run(ActionResult<List<WorkShift>> inResult) {
						inResult.setResultValue(workShiftMapper.getAll());
					}
				};
				ActionResult<List<WorkShift>> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
				List<WorkShift> workShifts = actionResult.getResultValue();

				// Only the first shift owned by this point of work is updated, and the loop stops
				// there. It is given a start of now and a duration of 3600, which makes it current
				// while the test runs.
				if (workShifts != null) {
					for (WorkShift shift : workShifts) {
						if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
							Date now = new Date();
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME,
									now), inContext);
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION,
									3600L), inContext);
							// The work queue may be missing from the data; if it is, the link to
							// the shift is skipped.
							if (workQueue != null) {
								DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT,
										shift.getKey()), inContext);
							}
							break;
						}
					}
				}

				final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

				// set up a CHE Zone
				values.put(CheZoneBizMetafield.SEL_BLOCK, "CG");
				values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 341L);
				// The first row is higher than the last (341 down to 322), so the zone runs in
				// descending row order; rows 338 and 328 used by the twin moves both lie inside
				// it.
				values.put(CheZoneBizMetafield.SEL_LAST_ROW, 322L);
				values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 1L);
				// Columns 1 to 18 cover every slot used here, 13 through 18.
				values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
				values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 1L);
				values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);

				DomainModelTestUtil.createNewCheZone(values, inContext);
			}

			private void prepareTwinData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// Twin moves are offered only when the CHE is twin-lift capable, so this must be
				// set before the job list is requested.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), inContext);

				// Each container is moved to its pickup slot before its plan is asserted; the twin
				// pairs sit in adjacent columns, 18 and 17, then 16 and 15, then 14 and 13.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "338C18.A", inContext);
				assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "338C17.A", inContext);
				assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "328C18.A",
						WORK_INSTRUCTION_KEY_HOLDER_2, "328C17.A", inContext);

				// Priority D is given to both work instructions in a pair, so the pair keeps the
				// same ordering.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

				DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "338C16.A", inContext);
				assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);
				// The arguments are the work instruction key 9997, an index of 4 and 1, then
				// container 4 at 338C15.A, which forms the second twin together with container 3.
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "338C15.A");
				assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);
				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "328C16.A",
						WORK_INSTRUCTION_KEY_HOLDER_4, "328C15.A", inContext);

				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_4, 'D', inContext);

				// Containers 5 and 6 make up the third twin pair, with keys 9998 and 9999,
				// sequences 5 and 6.
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "338C14.A");
				assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "338C13.A");
				assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, inContext);
				WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "328C14.A",
						WORK_INSTRUCTION_KEY_HOLDER_6, "328C13.A", inContext);

				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_5, 'D', inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_6, 'D', inContext);
			}
		}.initAndExecute();
	}
}
