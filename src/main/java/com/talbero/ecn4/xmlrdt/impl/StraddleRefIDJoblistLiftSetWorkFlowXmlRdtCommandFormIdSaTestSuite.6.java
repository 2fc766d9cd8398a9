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

/**
 * End-to-end XML RDT scenario for one straddle carrier: it lifts a container other than the
 * dispatched one by refID, sets it down elsewhere, and returns to the dispatched job.
 */
@Test(groups = "xmlrdt")
public class StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	@Test
	public void testStraddleRefIDManualRehandleFromDispatchWorkFlow() {
		// The steps run in order inside one bootstrap context, and each step relies on the CHE
		// state the previous one left behind.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// prepareData must come before login, because the CHE pool, the manual dispatch
				// mode and the moves are read when the messages are handled.
				prepareData(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertDispatchJob(context);
				assertLiftOtherContainer(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_UNAVAILABLE']",
						inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);
				// Message type 2609 queries the current CHE state, and the XPath checks that the
				// job list returned exactly one job.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//joblist[@totalCnt='1']",
						inContext);

				Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// After the job list is shown, the CHE is still IDLE in its job step, but its
				// status has already become WORKING.
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_DISPATCH']",
						inContext);
				// All of these queries must still describe the single dispatched move before any
				// lift happens.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//work[@count='1']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//position[@PPOS='331A04.A']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//position[@PPOS='303A16.A']",
						inContext);
			}

			private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
				// PPOS is left empty, so the lift position comes only from the refID;
				// Y.MAIN:AG.331.02.A matches slot 331A02.A, where prepareData put TEST0000002.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Lift' SPOS='2'>" +
						"    <position PPOS=''  refID='Y.MAIN:AG.331.02.A' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";
				// Lifting a container that is not the dispatched one leads to the rehandle form,
				// while the work count stays at 1.
				assertMessageRequestResponseXPath(inputMsg ,
						"/message[@formId='FORM_REHANDLE']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//work[@count='1']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000002']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//position[@PPOS='331A02.A']",
						inContext);
				Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// The set position also comes from the refID alone: Y.MAIN:AG.303.12.A becomes
				// slot 303A12.A.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='Set'>" +
						"    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR'  />" +
						"  </che>" +
						"</message>";
				// The container is read before the message so that its slot can be compared before
				// and after the set; the same object is expected to show the new slot.
				Container container = (Container) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A02.A", container.getLocSlot());
				// After the rehandled container is dropped, the CHE goes back to the dispatch form
				// for TEST0000001, with its job step at EMPTY_TO_ROW.
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH']",
						inContext);
				TestCase.assertEquals("303A12.A", container.getLocSlot());
				Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}
			private void prepareData(IEcn4Context inContext) {
				Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				Pool pool = (Pool) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = (PointOfWork) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// The dispatch mode is stored as its enum ordinal in a Long, so reordering
				// PowDispatchMode constants would change what this test configures.
				DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);
				// This creates the dispatched move: TEST0000001 from 331A04.A to 303A16.A, which
				// assertDispatchJob later expects as the two PPOS positions.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
						"331A04.A",
						_workInstructionKeyHolder1,
						"303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
				Container container = (Container) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container);
				Map<MetafieldId, Object> mapC = new HashMap<>();
				// TEST0000002 is placed at 331A02.A so that a lift by refID at row 331, slot 02
				// finds it instead of the dispatched container.
				mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
				DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				// detach the second work instruction from its container
				Map<MetafieldId, Object> map = new HashMap<>();
				// With both container keys zeroed, the second work instruction no longer points at
				// TEST0000002, so lifting that container cannot be matched to an existing move and
				// is handled as a rehandle.
				map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
				map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
				DomainModelTestUtil.update(workInstruction, map, inContext);
			}
		};
		template.initAndExecute();
	}

}
