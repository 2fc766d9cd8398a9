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
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// This is the same CHE id used literally in every message and lookup below. Changing one
	// without the others splits the test across two CHEs.
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");

	// These keys must match work instructions already in the test data. Lookups of the second and
	// third work instructions assert non-null on them.
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);

	@Test
	public void testRMGRefIDAutoRehandleInventoryOutOfSyncJobListWorkFlow() {
		// All steps run inside this template, in order, against one shared context. Each step
		// relies on the state the previous one left.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				//1. Prepare data.
				IEcn4Context context = inBootstrap.getContext();

				// Data preparation runs before the RMG setup and before any message is sent. Every
				// later step depends on the container slots and work instructions created here.
				prepareData(context);
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

				//2. Show RMG screens.
				assertLogin(context);
				//3. Become available
				assertBecomeAvailable(context);
				//4. see job list
				assertJobList(context);
				//5. dispatch container
				assertDispatchJob(context);
				//6. Ref ID lift rehandle container
				assertRefIDLiftRehandleContainer(context);
				//7. Ref ID lift container
				assertRefIDLiftContainer(context);
				//8. Drop container with position
				assertDropContainerWithPosition(context);

			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' status='Unavail' locale='en_US' userID='1234'>" +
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
				// Only the form id is checked here. The full response string is kept beside it as
				// a reference.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'  locale='en_US' userID='1234'>" +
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
				// Only the form id is checked here. Becoming available moves the CHE from
				// unavailable to idle.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// Each follow-up request is a separate refresh for the same CHE, checked against
				// one XPath at a time, so each expected value fails on its own.
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='303A16.A']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// After the job list is shown, the CHE must still be idle and working. Dispatch
				// has not yet changed its job step.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				// Dispatching container 1 leads to the auto rehandle form, and the pending work
				// points at container 3 in 331A04.C rather than at the selected container.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.C']", inContext);
			}

			private void assertRefIDLiftRehandleContainer(IEcn4Context inContext) throws Exception {
				//Preparation: change container position
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				Map<MetafieldId, Object> mapC = new HashMap<>();
				// Container 2 is moved out of row 04 to 331A02.A before the lift. Its later slot
				// checks compare against this value, not against 331A04.B.
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

				//Lift.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.331.04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				//Send
				sendRequest(inputMsg, inContext);

				//Ensure still in auto rehandle form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.C']", inContext);

				//Drop the container.
				String inputMsg3 = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D' SPOS='2'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.331.02.B' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				//Verify the containers' locations
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container2);
				TestCase.assertEquals("331A02.A", container2.getLocSlot());

				Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
				TestCase.assertNotNull(container3);
				TestCase.assertEquals("331A04.C", container3.getLocSlot());

				//Now ensure the dispatch form is back.
				assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);

				// This checks the instance fetched before the lift, not the one fetched again as
				// container2, so both handles must report the updated slot.
				TestCase.assertEquals("331A02.A", container.getLocSlot());
			}

			private void assertRefIDLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// Lifting at container 1's own slot moves the form to dispatch lifted. Both the
				// origin and the planned destination are still reported.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='303A16.A']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			private void assertDropContainerWithPosition(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.303.14.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				String outputMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='K31' status='Working' locale='en_US' userID='1234' location='303A14.A' range='AG 332 >> 329 03 >> 06' >" +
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
						"    <joblist totalCnt='0' sortType='priority' filterType='default' />" +
						"    <displayMsg msgID=\"606\">Container(s) TEST0000001 set to 303A14.A</displayMsg>" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
				TestCase.assertNotNull(container);
				// Precondition: container 1 must still be at its origin slot after the lift,
				// before Set moves it.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				//First ensure 303A14.A / 303A16.A is right. The Job's age can change each execution so ignore it.
				final String REPLACEMENT_XPATH = "message/che/work/job/@age";
				final String EXPECTED_VALUE_META = "anyValue";
				assertMessageRequestResponse(inContext, inputMsg, outputMsg, EXPECTED_VALUE_META, REPLACEMENT_XPATH);
				String inputMsg2 = "<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				// The same expected form must come back from a plain refresh as from the Set
				// request. This shows the state persisted and was not only echoed in the reply.
				assertMessageRequestResponse(inContext, inputMsg2, outputMsg, EXPECTED_VALUE_META, REPLACEMENT_XPATH);

				// The drop went to 303A14.A, not to the planned 303A16.A, so the location must
				// follow the refID in the Set request.
				assertNotEquals("303A16.A", container.getLocSlot());
				TestCase.assertEquals("303A14.A", container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the set-down the CHE returns to idle, which matches the empty job list in
				// the expected reply.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				// The CHE is bound to the UNASSIGNED pool. The login and available responses
				// expect that pool and its six manual points of work.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as the enum ordinal widened to long, so reordering
				// PowDispatchMode would change the stored value.
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

				// The CHE zone must exist before the moves are prepared.
				DomainModelTestUtil.createNewCheZone(inContext);

				// Container 1 is the job under test. It starts at 331A04.A and its move targets
				// 303A16.A. Later steps check both slots in the job list and then set it down at
				// 303A14.A instead.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

				//The second WI's container is out of sync.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				Map<MetafieldId, Object> mapC = new HashMap<>();
				// Container 2 sits at 331A04.B, between container 1 (A) and container 3 (C), so
				// the job list sees an inventory state that no longer matches the work
				// instructions.
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04.B");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
				TestCase.assertEquals("331A04.B", container.getLocSlot());

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Map<MetafieldId, Object> map = new HashMap<>();
				// The same map is reused for the third work instruction. Any entry added here
				// before that update also applies to both instructions.
				map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, (long) 0);
				map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, (long) 0);
				DomainModelTestUtil.update(workInstruction, map, inContext);

				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
				TestCase.assertNotNull(container2);
				Map<MetafieldId, Object> mapC2 = new HashMap<>();
				mapC2.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
				DomainModelTestUtil.update(container2.getContainerPosition(), mapC2, inContext);
				TestCase.assertEquals("331A04.C", container2.getLocSlot());

				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);
				TestCase.assertNotNull(workInstruction2);
				// Same container key values as the second work instruction, so both instructions
				// share one state.
				DomainModelTestUtil.update(workInstruction2, map, inContext);
			}
		};
		// This runs the template's execute with a context built from the default test
		// configuration.
		template.initAndExecute();
	}

}
