package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IBentoEventListener;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests for straddle carrier workflows over the XML RDT command form interface. The tests drive a straddle
 * through job dispatch, position updates, container lift and drop, and container weight updates.
 */
@Test(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// The container id and the work instruction key are shared by both tests. Each test prepares
	// its own move through its own CacheTemplate.
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	// Steps run in a fixed order, and each one expects the form and job step state left by the one
	// before it. Reordering or skipping a step breaks the assertions that follow.
	@Test
	public void testStraddleWorkFlowDropWithContainerWeightOnLadenAtDest(){
		CacheTemplate lTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context lContext = inBootstrap.getContext();
				// Sets up the container at 331A04.C and its work instruction heading to 303A16.A.
				// Every later step relies on these slots and keys.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", lContext);
				// The listener is attached before login and the other steps so that the domain
				// events raised during the workflow reach it.
				EcEventDomainModelListener lEcEventDomainModelListener = WorkFlowTestUtil.createEcEventDomainModelListener(null, lContext);
				lEcEventDomainModelListener.attach();

				doLogin(lContext);

				assertBecomeAvailable(lContext);
				assertReceiveJob(lContext);
				assertReceivePositionUpdateEnRoute(lContext);
				assertReceivePositionUpdateAtRow(lContext);

				assertLiftContainer(lContext);

				assertReceivePositionUpdateEnRouteForLadenToRow(lContext);
				assertReceivePositionUpdateToRow(lContext);
				assertDropContainer(lContext);
			}

			// Takes CHE 720 from FORM_UNAVAILABLE to FORM_IDLE. The follow-up position report must
			// leave it idle, because no job has been dispatched yet.
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
				final String lInputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_IDLE']", inContext);

				String lInputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg2, "/message[@formId='FORM_IDLE']", inContext);

			}

			// The work instruction must exist before dispatch, because prepareMove is what creates
			// it. After dispatching it to CHE 720, a 2609 request must return both the
			// empty-to-origin form and the container from the job.
			private void assertReceiveJob(IEcn4Context inContext) throws Exception{
				WorkInstruction lWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(lWorkInstruction);

				DispatcherDelegate lDispatcherDelegate = new DispatcherDelegate(inContext);
				lDispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				final String lInputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(lInputMsg, "//container[@EQID='TEST0000001']", inContext);
			}

			// A position away from the origin row keeps the straddle on FORM_EMPTY_TO_ORIGIN.
			private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception{
				final String lResult = "message/che/work/job/@age";

				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='311A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
			}

			// The straddle reaches the origin slot 331A04.C given to prepareMove, so the form and
			// the job step both switch to their empty-at-origin values.
			private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, lChe.getCheECState().getJobStepStateEnum());
			}

			// Action 'L' at the origin slot lifts the container. The form moves to
			// FORM_LADEN_TO_DEST while the job step state becomes LADEN_TO_ROW, so the form name
			// and the state enum differ.
			private void assertLiftContainer(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe.getCheECState().getJobStepStateEnum());
			}

			// Two position updates in a row, at 301A and then 302A, both away from the destination
			// row. Each must keep the form at FORM_LADEN_TO_DEST and the job step at LADEN_TO_ROW.
			private void assertReceivePositionUpdateEnRouteForLadenToRow(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='301A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				Che lChe1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe1);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe1.getCheECState().getJobStepStateEnum());

				// test on second position
				lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='302A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				Che lChe2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe2);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe2.getCheECState().getJobStepStateEnum());
			}

			// Reporting 303A, the row part of the destination, switches the form to
			// FORM_LADEN_AT_DEST. The exact slot is not needed to count as at the row.
			private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, lChe.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A15.A' JPOS='CTR' QWGT='201'/>" +
						"  </che>" +
						"</message>";
				// The container is fetched before the drop so the test can assert its state before
				// and after on the same object. It must still sit at its origin slot with a yard
				// measured weight of zero.
				Container lContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(lContainer);
				TestCase.assertEquals("331A04.C", lContainer.getLocSlot());
				TestCase.assertEquals("Weight should be zero now", 0L, lContainer.getWeightYardMeasured().longValue());

				// Listener is registered only around the drop request and removed right after it.
				// Every Bento node published during the drop must carry this container's id and
				// the QWGT value from the drop message, formatted as a decimal ("201" becomes
				// "201.0").
				IBentoEventListener lBentoEventListener = new IBentoEventListener() {
					@Override
					public void put(@NotNull BentoNode inBentoNode) {
						TestCase.assertEquals(_containerNaturalKey1.toString(), inBentoNode.getString("containerEqId"));
						TestCase.assertEquals("201.0", inBentoNode.getString("yardMeasuredWeight"));
					}
				};
				inContext.getBentoPublisher().addBentoEventListener(lBentoEventListener);
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_IDLE']", inContext);
				inContext.getBentoPublisher().removeBentoEventListener(lBentoEventListener);

				// After the drop, the container slot is the PPOS sent in the drop message,
				// 303A15.A, not the 303A16.A passed to prepareMove. The straddle returns to IDLE
				// once the job is complete.
				TestCase.assertEquals("303A15.A", lContainer.getLocSlot());
				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.IDLE, lChe.getCheECState().getJobStepStateEnum());
			}
		};
		lTemplate.initAndExecute();
	}


	// Follows the same path as the drop test up to the laden leg, then sends weight updates
	// instead of dropping the container. The straddle must stay laden throughout.
	@Test
	public void testStraddleWorkFlowContainerWeightMeasureWhileLaden(){
		CacheTemplate lTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context lContext = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", lContext);
				EcEventDomainModelListener lEcEventDomainModelListener = WorkFlowTestUtil.createEcEventDomainModelListener(null, lContext);
				lEcEventDomainModelListener.attach();

				doLogin(lContext);

				assertBecomeAvailable(lContext);
				assertReceiveJob(lContext);
				assertReceivePositionUpdateEnRoute(lContext);
				assertReceivePositionUpdateAtRow(lContext);

				assertLiftContainer(lContext);

				assertReceivePositionUpdateEnRouteForLadenToRow(lContext);
				assertReceiveContainerWeightUpdate(lContext);

			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
				final String lInputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_IDLE']", inContext);

				String lInputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg2, "/message[@formId='FORM_IDLE']", inContext);

			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception{
				WorkInstruction lWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(lWorkInstruction);

				DispatcherDelegate lDispatcherDelegate = new DispatcherDelegate(inContext);
				lDispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				final String lInputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(lInputMsg, "//container[@EQID='TEST0000001']", inContext);
			}

			private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception{
				final String lResult = "message/che/work/job/@age";

				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='311A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
			}

			private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, lChe.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe.getCheECState().getJobStepStateEnum());
			}

			private void assertReceivePositionUpdateEnRouteForLadenToRow(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='301A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				Che lChe1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe1);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe1.getCheECState().getJobStepStateEnum());

				// test on second position
				lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='302A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				Che lChe2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe2);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe2.getCheECState().getJobStepStateEnum());
			}


			// Sends the same weight update twice, once with action 'updateUnitWeight' and once
			// with the short action 'Y'. A 2609 request after each one checks that a weight update
			// does not move the straddle off FORM_LADEN_TO_DEST.
			private void assertReceiveContainerWeightUpdate(IEcn4Context inContext) throws Exception{

				// Weight update to the carried container
				String lInputMsgContainerWeight = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='updateUnitWeight'>" +
						"       <position JPOS='CTR' PPOS='' QWGT='145'/>" +
						"  </che>" +
						"</message>";

				String lInputMsgShortAction = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='Y'>" +
						"       <position JPOS='CTR' PPOS='' QWGT='167'/>" +
						"  </che>" +
						"</message>";

				// The measured weight must start at zero, so the later 145.0 and 167.0 values can
				// only come from the update messages. Before the first update, the container still
				// reports the weight set up by prepareMove.
				Container lContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(lContainer);
				TestCase.assertEquals("Weight should be zero now", 0L, lContainer.getWeightYardMeasured().longValue());

				// The second expected value, 167.0, replaces 145.0 rather than adding to it. This
				// shows that each update overwrites the yard measured weight.
				verifyContainerWeightUpdate(inContext, lInputMsgContainerWeight, "145.0", "/message/che/displayMsg[@msgID='0']", _containerNaturalKey1);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				verifyContainerWeightUpdate(inContext, lInputMsgShortAction, "167.0", "/message/che/displayMsg[@msgID='0']", _containerNaturalKey1);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe.getCheECState().getJobStepStateEnum());
			}
		};
		lTemplate.initAndExecute();
	}

}
