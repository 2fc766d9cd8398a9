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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Geodetic PDS workflow tests driven through XML RDT form messages.
 */
@Test(groups={"xmlrdt"})
public class GeodeticPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testRMGGeodeticJobListPlannedBinsWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Pool, dispatch mode, CHE zone and the planned move are set up first; the RMG and
				// geodetic preparation that follow build on this data.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CHE_NATURAL_KEY, context);
				prepareGeodeticData(context);
				prepareGeodeticPlannedData(context);

				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertPDSLiftContainer(context);
				assertConfirmContainerContainer(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				// Login places the user in the UNASSIGNED pool set up in prepareData; the test
				// only checks that a reply arrives.
				String inputMsg =
					"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
					"      <pool name='UNASSIGNED'/>" +
					"    </user>" +
					"  </che>" +
					"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				// Sets the machine available; no job list is requested until this has been sent.
				String inputMsg =
					"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
					"  </che>" +
					"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg =
					"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <joblist fromEQID='TEST0000001' size='1'/>" +
					"  </che>" +
					"</message>";
				assertMessageRequestResponseXPath(inputMsg,
				                                  "/message[@formId='FORM_JOB_LIST']",
				                                  inContext);

				// Each 2609 message asks again for the form currently shown to CHE 720, so the
				// following checks inspect the job-list screen produced by the request above.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//joblist[@totalCnt='1']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//container[@EQID='TEST0000001']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='331A04.A']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='303A16.A']",
				                                  inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(che);
				CheECState ecState = che.getECState();
				// After the job list is shown the machine is working but has not yet started a job
				// step.
				assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg =
					"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
					"  <che CHID='720' action='A'>" +
					"    <container EQID='TEST0000001'/>" +
					"  </che>" +
					"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				assertNotNull(container);
				// GregorianCalendar months are zero-based, so month 3 here is April; only the
				// relative gap to the yard-out time below matters to the test.
				Calendar calendar = new GregorianCalendar(2008,3,23);
				Date yardInTime = calendar.getTime();
				// The yard times are written straight into private fields by name before dispatch;
				// renaming either field in Container makes this step fail at run time rather than
				// at compile time.
				Ecn4Util.setValue(container, "_yardInTime", yardInTime);
				// Yard-out is set two days after yard-in, so the container carries a yard stay of
				// two calendar days when the dispatch request is processed.
				calendar.add(Calendar.DATE, 2);
				Date yardOutTime = calendar.getTime();
				Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//work[@count='1']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//container[@EQID='TEST0000001']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='331A04.A']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='303A16.A']",
				                                  inContext);

			}

			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				// The lift carries an empty PPOS, so the target slot is not given by name and only
				// the geodetic reading can place the machine; the response must still move to the
				// confirm-container form.
				String inputMsg =
					"<message type='2635' MSID='8'>" +
					"  <che CHID='720' action='Lift' SPOS='2'>" +
					"    <position PPOS='' JPOS='CTR'>" +
					"      <geodeticData  Latitude='128.3342' Longitude='48.1234'" +
					"        Height='260' Heading='245.5'/>" +
					"    </position>" +
					"  </che>" +
					"</message>";
				assertMessageRequestResponseXPath(inputMsg,
				                                  "/message[@formId='FORM_CONFIRM_CONTAINER']",
				                                  inContext);

				// Exactly one option must be offered on the confirm-container screen, and it must
				// be the planned container.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//option-list[@count='1']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//container[@EQID='TEST0000001']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='331A04.A']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='303A16.A']",
				                                  inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(che);
			}
			private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
					"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
					"  <che CHID='720'>" +
					"    <container EQID='TEST0000001' JPOS='CTR' />" +
					"  </che>" +
					"</message>";
				assertMessageRequestResponseXPath(inputMsg,
				                                  "/message[@formId='FORM_DISPATCH_LIFTED']",
				                                  inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//work[@count='1']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//container[@EQID='TEST0000001']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='331A04.A']",
				                                  inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//position[@PPOS='303A16.A']",
				                                  inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(che);
			}




			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// The drop reading differs from the lift reading only in latitude, by 0.001, with
				// longitude, height and heading unchanged, so the set is reported at a different
				// point from the lift.
				String inputMsg =
					"<message type='2635' MSID='8'>" +
					"  <che CHID='720' action='Set'>" +
					"    <position PPOS='' JPOS='CTR'>" +
					"      <geodeticData  Latitude='128.3352' Longitude='48.1234' " +
					"          Height='260' Heading='245.5'/>" +
					"    </position>" +
					"  </che>" +
					"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				assertNotNull(container);
				// Before the drop is sent the container must still sit in its planned origin slot;
				// this guards against an earlier step having moved it already.
				assertEquals("331A04.A", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// After the only planned move completes, the job list must come back empty.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                                  "  <che CHID='720'/></message>",
				                                  "//joblist[@totalCnt='0']",
				                                  inContext);
				// The same container object fetched before the drop is checked again, so the drop
				// must update this instance to the planned destination slot given in prepareData.
				assertEquals("303A16.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(che);
				// Once the drop finishes, the machine returns to the idle job step, ready for its
				// next job.
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Puts CHE 720 into the UNASSIGNED pool and sets that pool's point of work to manual
			// dispatch, so a job is taken only when it is picked from the list. It then plans one
			// move of the test container from 331A04.A to 303A16.A.
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"),inContext);
				assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal wrapped in a Long; reordering
				// PowDispatchMode would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap
				                 (PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal()) ), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// The planned work instruction is given prioritization value 'D' before the job
				// list is requested.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};

		template.initAndExecute();
	}
}
