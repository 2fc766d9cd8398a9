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
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);


	@Test
	public void testStraddleWorkFlowAutoRehandleGhostRehandleSameRow() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();


				//Prepare the move
				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey1,
						"303A01.A",
						_workInstructionKeyHolder1,
						"303A16.A",
						context
				);
				assertLogin(context);
				assertBecomeAvailable(context);
				// The job is dispatched before TEST0000002 is placed on top, so the dispatch sees
				// a clear stack and returns an empty-to-origin job. The blocking container only
				// shows up once the straddle reaches the row.
				assertReceiveJob(context);
				
				//Update the container position
				DomainModelTestUtil.updateContainerPosition(
						_containerNaturalKey2, "303A01.B",context
				);
				// TEST0000002 sits at 303A01.B, the tier above TEST0000001 at 303A01.A, so it must
				// be moved off before the planned container can be lifted. Passing false to the
				// plan check is what lets the driver's arrival trigger the automatic rehandle.
				assertContainerPlan(_containerNaturalKey2,false,context);
				assertDriveEmptyToRow(context);
				assertLiftContainer(context);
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

				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
				  "  <che CHID='720'>" +
				  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
				  "  </che>" +
				  "</message>";

				sendRequest(inputMsg, inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext
				);
				// The work instruction built by prepareMove has to exist before it is dispatched.
				// Otherwise the dispatch would run with a key that resolves to nothing.
				TestCase.assertNotNull(workInstruction);

				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(
						CHE_720_NK,
						Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}),
						null
				);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
						  "  <che CHID='720'/>" +
						  "</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext
				);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
						  "  <che CHID='720'/>" +
						  "</message>",
						"//container[@EQID='TEST0000001']",
						inContext
				);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
				TestCase.assertNotNull(container);
				// Right after dispatch no CHE holds TEST0000002 yet. The rehandle claim happens
				// only when the driver reports arrival at the row.
				TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
				  "  <che CHID='720' action='B'>" +
				  "    <position PPOS='303A'/>" +
				  "  </che>" +
				  "</message>";

				// Reporting arrival at row 303A with action B must switch the form to
				// FORM_AUTO_REHANDLE instead of continuing the planned move, because TEST0000002
				// is still stacked above the target.
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_AUTO_REHANDLE']",
						inContext
				);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
						  "  <che CHID='720'/>" +
						  "</message>",
						"//container[@EQID='TEST0000002']",
						inContext
				);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
				// The job step moves to EMPTY_AT_ROW while the CHE status becomes REHANDLING.
				// These are two separate state fields, and both are checked on purpose.
				TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container);
				String locSlot = container.getPosition().getLocSlot();
				// The blocking container's slot is still 303A01.B here. The CHE holds it in
				// inventory, but no physical move has been recorded yet.
				TestCase.assertEquals("303A01.B", locSlot);
				TestCase.assertNotNull("che should currently inventory picked container",
						container.getInventoriedByChe());

			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {

				// This lift message carries no formId. The lift is made at 303A01.A, the slot of
				// TEST0000001, even though the rehandle form was on screen. The rehandle is
				// handled without a separate rehandle drop, so the following response returns
				// straight to the planned container.
				String inputMsg = "<message type='2630' MSID='8'>" +
				  "  <che CHID='720' action='L'>" +
				  "    <position PPOS='303A01.A' JPOS='CTR'/>" +
				  "  </che>" +
				  "</message>";

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_LADEN_AT_DEST']",
						inContext
				);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
						  "  <che CHID='720'/>" +
						  "</message>",
						"//container[@EQID='TEST0000001']",
						inContext
				);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
				// Once the lift is done the CHE goes back from REHANDLING to WORKING, which ends
				// the rehandle and continues the original work instruction.
				TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
			}
			
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				 String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
				  "  <che CHID='720' action='D'>" +
				  "    <position PPOS='303A16.A' JPOS='CTR'/>" +
				  "  </che>" +
				  "</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext
				);
			
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				String locSlot = container.getPosition().getLocSlot();
				// The drop at 303A16.A completes the work instruction. The container's recorded
				// slot has to match the planned destination, and the CHE goes back to FORM_IDLE.
				TestCase.assertEquals("303A16.A", locSlot);
			
			}
		};
		
		// The anonymous template body only runs inside initAndExecute, which sets up the bootstrap
		// context that every step above uses.
		template.initAndExecute();

	}

}
