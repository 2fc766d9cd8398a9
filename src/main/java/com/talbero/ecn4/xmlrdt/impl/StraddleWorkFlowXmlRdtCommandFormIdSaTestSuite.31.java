package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.Arrays;
import java.util.Collections;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests for straddle carrier related XML RDT functional requests/responses by
 * command form id.
 */
@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

	/**
	 * This key must stay the same as the one passed to prepareMoveFromGrid and later looked up,
	 * because dispatch and the final checks depend on it.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	/**
	 * Test that straddle carrier may make full workflow cycle from gridwork hub
	 * to the yard: Login, become available, receive job, drive empty to origin,
	 * lift, drop.
	 */
	@Test
	public void testStraddleReceivalAtGridLocTypeYard() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.VIT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// This prepares container TEST0000001 in grid slot 101.1, with work instruction
				// _workInstructionKeyHolder1 moving it to yard slot A060107.1. Later steps assert
				// against these same slots.
				WorkFlowTestUtil.prepareMoveFromGrid(
						_containerNaturalKey1, 
						"101.1", 
						_workInstructionKeyHolder1, 
						"A060107.1",
						context);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
				ContainerPosition position = container.getContainerPosition();
				
				// Setting the position's location type to 'Y' after preparation is what makes this
				// a receival at a yard location type. Without it the test would run against the
				// position as prepareMoveFromGrid left it.
				DomainModelTestUtil.update(
										position, 
										Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, Character.valueOf('Y')), 
										context);
			
				// The steps must run in this order. Each request carries the formId of the form
				// returned by the step before, and each step checks the form or job step state
				// that the next one starts from.
				assertLogin(context);
				
				assertBecomeAvailable(context);
				
				assertReceiveJob(context);

				assertDriveEmptyToRow(context);
				
				assertLiftContainer(context);
								
				assertDropContainer(context);

			}

			// After login with availability 'L', the CHE is expected to be on the unavailable
			// form. Becoming available is a separate request.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				//login
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
						+ "  <che CHID='720'>"
						+ "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
						+ "      <pool name='UNASSIGNED'/>"
						+ "    </user>" + "  </che>" + "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
				String inputMsg;
				inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
					+ "  <che CHID='720'>"
					+ "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
					+ "  </che>" 
					+ "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}
			
			private void assertReceiveJob(IEcn4Context inContext) throws Exception{
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				
				assertNotNull(workInstruction);
				
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				
				// The work instruction must be dispatched to CHE 720 before polling. Otherwise the
				// poll would not return the empty-to-origin form.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				
				// The same poll message is sent a second time to check a different part of the
				// reply. The first check matches the form; this one requires a position with a
				// Grid area type.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/>" + "</message>",
						"//position[@AREA_TYPE='Grid']", inContext);
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
					+ "  <che CHID='720' action='B'>"
					+ "    <position PPOS='101.1'/>"
					+ "  </che>" + "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				
				assertNotNull(che);
				
				assertEquals(JobStepStatus.EMPTY_AT_GRID, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>"
					+ "  <che CHID='720' action='L'>"
					+ "    <position PPOS='101.1' JPOS='CTR'/>"
					+ "  </che>" + "</message>";
				
				// Lifting at the grid origin goes straight to the laden-at-destination form, and
				// the CHE's job step state becomes LADEN_AT_ROW. No separate drive-laden request
				// is sent before the drop.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				
				assertNotNull(che);
				
				assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}
			
			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>"
					+ "  <che CHID='720' action='B'>"
					+ "    <position PPOS='A0607'/>"
					+ "  </che>" + "</message>";
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				
				assertNotNull(che);
				
				assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception
			{
				String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>"
					+ "  <che CHID='720' action='D'>"
					+ "    <position PPOS='A060107.1' JPOS='CTR'/>"
					+ "  </che>" + "</message>";
				
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				
				assertNotNull(container);
				// The container is read once, before the drop message, and the same object is
				// checked again afterwards. So the drop must update this object's slot in place,
				// from the grid slot 101.1 to the yard slot A060107.1 given to
				// prepareMoveFromGrid.
				assertEquals("101.1", container.getLocSlot());
				
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				
				assertEquals("A060107.1", container.getLocSlot());
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				
				assertNotNull(che);
				
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				
				// After the drop, the work instruction must still exist and must carry a work
				// execution.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				
				assertNotNull(workInstruction);
				
				WorkExecution workExecution = workInstruction.getWorkExecution();
				
				assertNotNull(workExecution);
			}
		};

		// The assertions in execute run only when the template is initialised and executed here,
		// using the VIT test configuration.
		template.initAndExecute();
	}

}
