package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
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
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Runs as part of the xmlrdt TestNG group; each test body executes inside a CacheTemplate built on
 * the default test configuration.
 */
@Test(groups = "xmlrdt")
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	@SuppressWarnings({"SpellCheckingInspection"})
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	@SuppressWarnings({"SpellCheckingInspection"})
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");

	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testRMGRefIDJobListVesselLoadDropInYardWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@SuppressWarnings({"SpellCheckingInspection"})
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Data must be prepared before the RMG set-up and every message exchange, because
				// each step reads the CHE, pool, point of work and work instruction it creates or
				// updates.
				prepareData(context);
				// First set up the yard for any PDS move.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

				// do PDS login
				assertLogin(context);

				// make available for jobs.
				assertBecomeAvailable(context);

				// get a job list. Make it has the one and only job.
				assertJobList(context);

				// Dispatch job for the one and only container
				assertDispatchJob(context);

				// Do the necessary move steps
				assertPDSLiftContainer(context);

				// and drop it in yard
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				// Login with AVAL 'L' into pool UNASSIGNED; the only check is that some reply
				// comes back.
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
				                  "  <che CHID='720'>" +
				                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
				                  "      <pool name='UNASSIGNED'/>" +
				                  "    </user>" +
				                  "  </che>" +
				                  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);

				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				// AVAL 'A' switches the logged-in CHE to available so that the job-list request
				// can return work.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
				                  "  <che CHID='720'>" +
				                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
				                  "  </che>" +
				                  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				// Requests a job list of size 1 starting from the prepared container; the
				// follow-up 2609 queries expect exactly that one job, its from-position and its
				// pool-named to-position.
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
				                  "  <che CHID='720'>" +
				                  "    <joblist fromEQID='TEST0000001' size='1'/>" +
				                  "  </che>" +
				                  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//joblist[@totalCnt='1']",
						                                 inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//container[@EQID='TEST0000001']",
						                                 inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//position[@PPOS='331A04.A']",
						                                 inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//position[@PPOS='UNASSIGNED-0']",
						                                 inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// After fetching the job list, the CHE should be idle in its job steps yet already
				// in WORKING status.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				@SuppressWarnings({"SpellCheckingInspection",})
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
				                  "  <che CHID='720' action='A'>" +
				                  "    <container EQID='TEST0000001'/>" +
				                  "  </che>" +
				                  "</message>";

				// Set the yard in and out times.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get("TEST0000001"), inContext);
				TestCase.assertNotNull(container);
				// GregorianCalendar months are zero-based, so month 3 here is April, not March;
				// the yard-in date is therefore the 23rd of April of that year.
				Calendar calendar = new GregorianCalendar(2008, 3, 23);
				Date yardInTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				// Yard-out is two days after yard-in, so the container's dwell window is exactly
				// two calendar days; the dates are set before dispatch so the dispatch request
				// sees them.
				calendar.add(Calendar.DATE, 2);
				Date yardOutTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//work[@count='1']",
						                                 inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//container[@EQID='TEST0000001']",
						                                 inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//position[@PPOS='331A04.A']",
						                                 inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//position[@PPOS='UNASSIGNED-0']",
						                                 inContext);
			}

			@SuppressWarnings({"SpellCheckingInspection"})
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
				                  "  <che CHID='720' action='Lift' SPOS='2'>" +
				                  "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />" +
				                  "  </che>" +
				                  "</message>";
				// The Lift is addressed by refID only, with an empty PPOS; the reply must move the
				// form to FORM_DISPATCH_LIFTED while the job stays the single dispatched one.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//work[@count='1']",
						                                 inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//container[@EQID='TEST0000001']",
						                                 inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//position[@PPOS='331A04.A']",
						                                 inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//position[@PPOS='UNASSIGNED-0']",
						                                 inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// TODO Add more tests
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// The Set message also sends an empty PPOS, so the new slot 303A04.A checked below
				// can only come from the refID.
				String inputMsg = "<message type='2635' MSID='8'>" +
				                  "  <che CHID='720' action='Set' SPOS='2'>" +
				                  "    <position PPOS='' refID='Y.MAIN:AG.303.04.A' JPOS='CTR' />" +
				                  "  </che>" +
				                  "</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Checked before the drop so that the later 303A04.A assertion proves the move
				// came from the Set message and not from setup.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				// After the drop the form returns to FORM_JOB_LIST and the follow-up 2609 query
				// must show an empty list, since the only job is done.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/>" +
				                                  "</message>",
						                                 "//joblist[@totalCnt='0']",
						                                 inContext);

				container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1,
						inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("303A04.A", container.getLocSlot());

				// The work instruction is looked up by the same key holder used in prepareData, so
				// both must keep the same key for this check to find it.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);
				// Once the drop completes, the work execution is expected to report the PLANNED
				// move stage for this work instruction.
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the final drop into the yard the CHE is expected to be IDLE again.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);

				// The CHE is put into the UNASSIGNED pool, the same pool named in the login
				// message.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						PointOfWorkNaturalKey.get(
								"UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// Dispatch mode is stored as the enum's ordinal boxed into a Long, so reordering
				// the PowDispatchMode constants would silently change the stored mode.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(
						PointOfWorkBizMetafield.DISPATCH_MODE,
						Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);

				// The container starts at slot 331A04.A, which is the PPOS the job list, dispatch
				// and lift checks expect and which assertDropContainer asserts before the drop.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",
				                             WORK_INSTRUCTION_KEY_HOLDER_1, "05082", inContext);

				// The prioritization value 'D' is set before the move-kind, location-type and
				// location fields are written below.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, (char)('D'), inContext);
				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				// The work instruction is marked as a vessel load to TESTVSL, which makes this a
				// vessel-load job picked up in the yard.
				map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
				//noinspection DuplicateStringLiteralInspection
				map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
				map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
			}

		};
		// Nothing runs until this call, which initialises the cache and then invokes execute.
		template.initAndExecute();
	}
}
