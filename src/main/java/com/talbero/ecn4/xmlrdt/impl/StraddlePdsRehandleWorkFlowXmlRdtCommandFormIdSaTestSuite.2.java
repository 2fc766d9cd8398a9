package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.WorkExecutionBizMetafield;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	@Test
	public void testStraddleWorkFlowLiftUnknownAutoRehandle() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// TEST0000001 sits at 331A04.A under TEST0000003 at 331A04.B, so reaching the
				// target container means first clearing the one stacked above it.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.B", context);

				final WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
				TestCase.assertNotNull(workInstruction3);
				// Marking workInstruction3's move stage COMPLETE before the CHE logs in makes
				// TEST0000003 at 331A04.B a container with no pending move, so the flow has to
				// treat it as a rehandle rather than as another job.
				DomainModelTestUtil.update(
						workInstruction3.getWorkExecution(),
						Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(WorkExecutionMoveStage.COMPLETE.getXpsOrdinal())),
						context);

				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertReceivePositionUpdateAtRow(context);
				// These steps depend on each other's CHE state and container positions, so their
				// order must not change: the auto-rehandle prompt appears only after the row
				// arrival, and the target lift succeeds only after 331A04.B has been cleared.
				assertLiftOtherContainer(context);
				assertDropOtherContainer(context);
				// Despite its name, this step lifts TEST0000003 from 331A04.B and drops it at
				// 331A03.B, which is the rehandle that frees the target.
				assertLiftContainer(context);
				assertLiftTargetContainer(context);
				assertReceivePositionUpdateEnRouteForLadenToRow(context);
				assertReceivePositionUpdateToRow(context);
				assertDropContainer(context);
			}

			private void assertLogin(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				// A login with AVAL='L' leaves the CHE unavailable; it has to send AVAL='A' before
				// it can take work.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				final String inputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				// A position report while idle keeps the CHE on the idle form; the CHE is placed
				// at 303A here, in the destination row.
				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertReceiveJob(final IEcn4Context inContext) throws Exception {

				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Dispatching only work instruction 1 means TEST0000003 can never be taken as a
				// job and can only be moved as a rehandle.
				dispatcherDelegate.dispatchWorkInstructions(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1),
						null);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

				// The 2609 message is sent twice: the first checks the form and the second checks
				// that the job names TEST0000001.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
			}

			// This method is not called by the test's execute sequence.
			private void assertReceivePositionUpdateEnRoute(final IEcn4Context inContext) throws Exception {
				final String replacementXPath = "message/che/work/job/@age";
				final String inputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='311A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
			}

			private void assertReceivePositionUpdateAtRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg1 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";
				// Arriving at a slot of the job's row while a container is stacked above the
				// target gives the auto-rehandle form, not the ordinary arrival form.
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftOtherContainer(final IEcn4Context inContext) throws Exception {
				final String inputMsg1 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// The lift at 331A04.C asks for container confirmation, and the job step stays
				// EMPTY_AT_ROW because the lifted box is not the job's container; the CHE status
				// still becomes WORKING.
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
			}

			private void assertDropOtherContainer(final IEcn4Context inContext) throws Exception {
				final String inputMsg1 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='331A03.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// Dropping that container at 331A03.A returns the form to EMPTY_TO_ORIGIN, and the
				// job container is still reported at 331A04.A, so the stray lift changed neither
				// the job nor the target's slot.
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.A", locSlot);
			}

			private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
				final String inputMsg1 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.B' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// Lifting at 331A04.B, above the target, gives the straddle rehandle lift form,
				// and the 2609 poll that follows must report TEST0000003.
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000003']", inContext);

				final String inputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='331A03.B' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// After the rehandled container is set down elsewhere, the form becomes
				// EMPTY_AT_ORIGIN while the job step stays EMPTY_AT_ROW, and the poll reports the
				// job container again.
				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
 			}

			private void assertLiftTargetContainer(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// Only now, with the slot above cleared, does lifting at 331A04.A pick up the job
				// container and move the job step to LADEN_TO_ROW.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertReceivePositionUpdateEnRouteForLadenToRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg1 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='301A'/>" +
						"  </che>" +
						"</message>";
				// Passing positions along the way, here 301A and 302A, must not move the job past
				// LADEN_TO_ROW; only the destination row 303A does that.
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che1);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che1.getCheECState().getJobStepStateEnum());

				final String inputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='302A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				final Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che2);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che2.getCheECState().getJobStepStateEnum());
			}

			private void assertReceivePositionUpdateToRow(final IEcn4Context inContext) throws Exception {
				final String inputMsg1 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				// 303A is the row of the destination slot 303A16.A set in prepareMove, so reaching
				// it gives LADEN_AT_ROW.
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che1);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che1.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// The container must still be at its origin slot before the drop, so that the
				// check after the message proves the drop itself moved it.
				TestCase.assertEquals("331A04.A", container.getLocSlot());
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				// The same Container reference read before the drop is read again here, so the
				// drop message must update that object in place for this to see the new slot.
				TestCase.assertEquals("303A16.A", container.getLocSlot());
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};
		// initAndExecute sets up the cache and then runs execute, so every step above runs in one
		// shared context and sees the state the previous steps left.
		template.initAndExecute();
	}

}
