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
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = { "xmlrdt" })
public class RMGRecvDlvrPDSWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest{
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");

	// Fixed keys let prepareData create the work instructions and later fetch or update them
	// without searching. The two values must stay different.
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

	@Test
	public void testRMGDelvPdsJobListNoJobSelectedRehandleLiftDropCorrectSlotWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				// This must run after prepareData, because the CHE already needs its pool set
				// before the RMG setup is applied.
				WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				assertPDSLiftRehandle(context);
				assertDropContainerCorrectSlot(context);
				assertPDSLiftContainer(context);
				assertDropContainerNoSlot(context);
			}

			private void assertLogin(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type=\'2632\' formId=\'FORM_LOGIN\' MSID=\'8\'>" +
						"  <che CHID=\'720\'>" +
						"    <user AVAL=\'L\' PGRM=\'CHE\' LOGN=\'1234\'>" +
						"      <pool name=\'UNASSIGNED\'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type=\'2632\' formId=\'FORM_UNAVAILABLE\' MSID=\'8\'>" +
						"  <che CHID=\'720\'>" +
						"    <user AVAL=\'A\' PGRM=\'CHE\' LOGN=\'1234\'/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Asks for one job starting from TEST0000001. The later 2609 queries check that the
			// CHE's current view still names that container and its TIP-to-331A04.A move, with the
			// CHE WORKING but its job step IDLE.
			private void assertJobList(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type=\'2724\' formId=\'FORM_IDLE\' MSID=\'8\'>" +
						"  <che CHID=\'720\'>" +
						"    <joblist fromEQID=\'TEST0000001\' size=\'1\'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//position[@PPOS='TIP']", inContext);

                assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);

				// This reads from the context, so it reflects server state after the messages and
				// not what the response showed.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}

			// This check is not called by execute; the flow goes from the job list straight to a
			// PDS lift. If it is added back, it must come after assertJobList and before
			// assertPDSLiftRehandle, because it expects FORM_AUTO_REHANDLE.
			private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type=\'2630\' formId=\'FORM_JOB_LIST\' MSID=\'8\'>" +
						"  <che CHID=\'720\' action=\'A\'>" +
						"    <container EQID=\'TEST0000001\'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_AUTO_REHANDLE']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//position[@PPOS='331A04.B']", inContext);
			}

			// Lifts the container at 331A04.B, which sits above TEST0000001 at 331A04.A. The
			// response must be FORM_REHANDLE, so the lift is treated as a rehandle of the blocking
			// container and not as the dispatched job.
			private void assertPDSLiftRehandle(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type=\'2635\' MSID=\'8\'>" +
					      "  <che CHID=\'720\' action=\'L\'>" +
					      "    <position PPOS=\'331A04.B\' JPOS=\'CTR\'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_REHANDLE']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//position[@PPOS='331A04.B']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			// After the rehandle is cleared, lifting at 331A04.A picks up the listed container
			// directly. The expected response is FORM_DISPATCH_LIFTED, with the TIP destination
			// still pending.
			private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type=\'2635\' MSID=\'8\'>" +
                        "  <che CHID=\'720\' action=\'L\'>" +
                        "    <position PPOS=\'331A04.A\' JPOS=\'CTR\'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//position[@PPOS='TIP']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			// Drops the rehandled TEST0000002 at 331A02.A, the destination prepareData gave its
			// move. Afterwards the CHE must return to FORM_JOB_LIST in IDLE, still showing
			// TEST0000001 with source 331A04.A and destination TIP, because the original job was
			// never picked up.
			private void assertDropContainerCorrectSlot(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type=\'2635\' MSID=\'8\'>" +
						"  <che CHID=\'720\' action=\'D\'>" +
						"    <position PPOS=\'331A02.A\' JPOS=\'CTR\'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//position[@PPOS='TIP']", inContext);

				assertMessageRequestResponseXPath("<message type=\'2609\'  MSID=\'8\'>" +
						"  <che CHID=\'720\'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);

				// Checks the domain object as well as the form, because the rehandled container
				// has no job to show its new slot.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2 , inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("331A02.A",container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			// Drops at the placeholder position NO_SLOT. The container's slot must still end as
			// TIP, the destination prepared for the delivery, and the CHE must go back to IDLE.
			private void assertDropContainerNoSlot(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type=\'2635\' MSID=\'8\'>" +
						"  <che CHID=\'720\' action=\'D\'>" +
						"    <position PPOS=\'NO_SLOT\' JPOS=\'CTR\'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1 , inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("TIP",container.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

			private void prepareData(IEcn4Context inContext){
				Che che  = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che,
						Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				// Sets the UNASSIGNED point of work to manual dispatch, so the CHE has to pick
				// from the job list. Without this the flow might skip FORM_JOB_LIST.
				DomainModelTestUtil.update(pointOfWork,
						Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.createNewCheZone(inContext);

				// The moves are prepared in the order TEST0000001 then TEST0000002, and both start
				// in row 331A04 (tiers A and B). The later lifts and drops rely on these exact
				// slots.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A04.B", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", inContext);
				// Clears both container keys on the second work instruction, setting each to 0, so
				// TEST0000002 has a move with a destination but no container link. This gives the
				// rehandle path a slot for the drop while keeping it from being offered as an
				// ordinary job.
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2,
						Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
				DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2,
						Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
				TestCase.assertNotNull(wi1);
				// The first work instruction becomes a delivery with location type 'T'. Together
				// with the TIP destination, this makes the final no-slot drop leave TEST0000001 at
				// TIP.
				DomainModelTestUtil.update(wi1,
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
				DomainModelTestUtil.update(wi1,
						Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('T')), inContext);

				// The priority 'D' applies only to the first move. It is what the idle job list
				// returns when asked for jobs starting at TEST0000001.
				WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
			}
		};
		template.initAndExecute();
	}
}
