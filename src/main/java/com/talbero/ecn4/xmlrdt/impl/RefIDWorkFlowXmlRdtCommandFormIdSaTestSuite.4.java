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
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testRMGRefIDJobListPlannedBinsWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				/////////////////////////
				// Set up domain data
				/////////////////////////
				prepareData(context);
				// The CHE id is rebuilt here from the literal rather than reusing CHE_NATURAL_KEY;
				// both must name the same CHE, 720.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				

				// The steps share one CHE and run in this order because each request names the
				// form the previous response left the CHE on; reordering or skipping one makes the
				// next request arrive on the wrong form.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertRefIDLiftContainer(context);
				assertConfirmContainerContainer(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";

				// This expected reply is kept for reference only; the assertion below matches just
				// the formId.
				String outputMsg =
						"<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
								"    <pool name='UNASSIGNED'>" +
								"      <list count='6' type='pow'>" +
								"        <pow name='K32' mode='Manual'/>" +
								"        <pow name='K33' mode='Manual'/>" +
								"        <pow name='K34' mode='Manual'/>" +
								"        <pow name='K35' mode='Manual'/>" +
								"        <pow name='K36' mode='Manual'/>" +
								"        <pow name='UNASSIGNED' mode='Manual'/>" +
								"      </list>" +
								"    </pool>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";

				String outputMsg =
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'" +
								"  locale='en_US' userID='1234'>" +
								"    <pool name='UNASSIGNED'>" +
								"      <list count='6' type='pow'>" +
								"        <pow name='K32' mode='Manual'/>" +
								"        <pow name='K33' mode='Manual'/>" +
								"        <pow name='K34' mode='Manual'/>" +
								"        <pow name='K35' mode='Manual'/>" +
								"        <pow name='K36' mode='Manual'/>" +
								"        <pow name='UNASSIGNED' mode='Manual'/>" +
								"      </list>" +
								"    </pool>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				// fromEQID names the container to search from and size asks for one job, which
				// matches the totalCnt of 1 asserted below.
				String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <joblist fromEQID='TEST0000001' size='1'/>" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);

				//Assert FORM_JOB_LIST
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//joblist[@totalCnt='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='331A04.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='303A16.A']", inContext);


				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				CheECState ecState = che.getECState();
				// Receiving the job list alone must leave the CHE idle but working; dispatch has
				// not yet happened.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH']", inContext);

				//Assert FORM_DISPATCH
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='331A04.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='303A16.A']", inContext);

			}

			private void assertRefIDLiftContainer(IEcn4Context inContext) throws Exception {
				// Lift is sent with both PPOS and refID empty, so the source position must come
				// from the dispatched work instruction, 331A04.A, rather than from the message.
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='Lift' SPOS='2'>" +
								"    <position PPOS='' refID='' JPOS='CTR' />" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				//Assert FORM_CONFIRM_CONTAINER
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//option-list[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']", inContext);


				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='331A04.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='303A16.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <container EQID='TEST0000001' JPOS='CTR' />" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);


				//Assert FORM_DISPATCH_LIFTED
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']", inContext);


				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='331A04.A']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='303A16.A']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// Set carries the destination only as a refID with PPOS left empty; the test
				// relies on the server resolving Y.MAIN:AG.303.16.A to slot 303A16.A, which the
				// assertion below checks.
				String inputMsg =
						"<message type='2635' MSID='8'>" +
								"  <che CHID='720' action='Set'>" +
								"    <position PPOS='' refID='Y.MAIN:AG.303.16.A' JPOS='CTR'/>" +
								"  </che>" +
								"</message>";
				
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// The container must still sit at its planned source slot before the drop; the
				// later check against 303A16.A only proves a move if this one passes.
				TestCase.assertEquals("331A04.A", container.getLocSlot());
				

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);

				//Assert message type='2635'
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//joblist[@totalCnt='0']", inContext);

				// The same Container instance is read again after the drop, so this assertion
				// relies on the handler updating that object in place rather than replacing it.
				TestCase.assertEquals("303A16.A", container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				// Completing the drop must bring the job step back to IDLE, ready for the next
				// job.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// The CHE is put in the UNASSIGNED pool to match the pool named in the login
				// message.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal widened to long, so reordering
				// PowDispatchMode constants would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal() ), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);
				// The container TEST0000001 starts at 331A04.A with a planned move to 303A16.A
				// under WORK_INSTRUCTION_KEY_HOLDER_1; the PPOS checks in every later step and the
				// slot assertions in assertDropContainer depend on these two slots.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				// The prioritization value is set after prepareMove because it is applied to the
				// work instruction that call creates under the same key holder.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};
		// initAndExecute builds the cache from TestConfiguration.DEFAULT and then runs execute, so
		// all setup and steps happen against that fresh context.
		template.initAndExecute();
	}
}
