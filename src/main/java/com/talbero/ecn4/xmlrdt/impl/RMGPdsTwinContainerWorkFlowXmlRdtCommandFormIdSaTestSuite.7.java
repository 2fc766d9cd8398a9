package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * RMG twin-container workflow tests that drive lift, dispatch and drop steps through
 * the XML RDT command forms and check the resulting job and container state.
 */
@Test(groups = {"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends
		AbstractXmlRdtCommandFormIdTest {

	// Both tests share these containers and work-instruction keys; prepareTwoLoadMovesVesselLoad
	// binds each key holder to the container in the same argument position.
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	// These key values are handed to prepareTwoLoadMovesVesselLoad and later used to look the work
	// instructions up by key, so both uses must keep the same values.
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

	// Twin flow where both containers go onto truck 720: first AFT, then FWD, with the truck
	// moving only once both are on.
	@Test
	public void testRMGPdsSwapCase4OnLiftJobListWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// The boolean passed here differs from the split-twin test, which passes false;
				// the two flows rely on that setup difference.
				prepareChe(context, true, CheKind.RTG, "721");
				Che liftChe = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
			
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082",
						"05083", CONTAINER_NATURAL_KEY_1, 
						CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, 
						WORK_INSTRUCTION_KEY_HOLDER_2);
				prepareTrucks(context, "720");
				// Truck 720 must hold the job and be at the row before the RMG job list is
				// requested, or the dispatch forms below target a truck that is not waiting.
				assertReceiveJobOnTruck(context);
				assertDriveEmptyToRow(context,	"MC10517.1", "MC10317.1");
				joblistRMG(liftChe.getShortName(), context);
				verifyBothcontainerAreDispatched(context, "TEST0000002");
				// Lifts from MC10317.1, the second position given to
				// prepareTwoLoadMovesVesselLoad, so the lifted container is TEST0000002.
				assertPdsLiftContainer(context);
				placeContainer2OnTruck(context);
				// After the first container is placed, the other container must still appear on
				// the RMG job list before it can be dispatched.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/></message>", "/message/che/joblist/job/container[@EQID='TEST0000001']", context);
				verifySinglecontainerIsDispatched(context, "TEST0000001");
				placeContainerOnTruck(context);
				
			}
			
			// Places a container in the AFT position of truck 720. The truck is expected to stay
			// in TO_ROW_TO_COLLECT_CNTR, still waiting for a second container, rather than leaving
			// laden.
			private void placeContainer2OnTruck(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH_LIFTED'>" +
				                "  <che CHID='721' action='C'>" +
				                "    <container EQID='TEST0000002'>" +
				                "       <position PPOS='NO_SLOT' CHID='720'  JPOS='AFT'/>" +
				                "    </container>" +
				                "  </che>" +
				                "</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId = 'FORM_JOB_LIST']", inContext);
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                "  <che CHID='720'/></message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
				Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}
			
			// Placing the FWD container completes the twin load, so truck 720 switches to
			// FORM_TRUCK_LADEN_TO_DEST and heads to the ship.
			private void placeContainerOnTruck(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
				                "  <che CHID='721' action='C'>" +
				                "    <container EQID='TEST0000001'>" +
				                "       <position PPOS='NO_SLOT' CHID='720'  JPOS='FWD'/>" +
				                "    </container>" +
				                "  </che>" +
				                "</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId = 'FORM_JOB_LIST']", inContext);
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                "  <che CHID='720'/></message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
				Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
				
			}
			
			// Sends truck 720 to both pickup positions at once. The PPOS order matches the
			// container order used in prepareTwoLoadMovesVesselLoad.
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext, @NotNull String inFirstContainerPos,
	                                           @NotNull String inSecondContainerpos) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
				                "  <che CHID='720' action='B'>" +
				                "    <position PPOS='" + inFirstContainerPos + "'/>" +
				                "    <position PPOS='" + inSecondContainerpos + "'/>" +
				                "  </che>" +
				                "</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
				Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// After a lift, exactly one work item must remain on CHE 721 and must be the lifted
			// container, with a 'Lifted' display message.
			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
				         "  <che CHID='721' action='L' SPOS='2'>" +
				         "    <position PPOS='MC10317.1' JPOS='CTR' />" +
				         "  </che>" +
				         "</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				         "  <che CHID='721'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				         "  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				         "  <che CHID='721'/></message>", "//displayMsg[contains(.,'Lifted')]", inContext);
		
			}
			
			// The same container instance is checked before and after the drop message, so the
			// slot assertion relies on that instance being updated in place.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
				         "  <che CHID='721' action='D'>" +
				         "    <position PPOS='MC10014.1' JPOS='CTR' />" +
				         "  </che>" +
				         "</message>";
				// The container must still be at its original slot before the drop, so the slot
				// change can be attributed to the drop message.
				Container container = (Container) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("MC10317.1", container.getLocSlot());
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);
				TestCase.assertEquals("MC10014.1", container.getLocSlot());
				Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che);
				// A completed drop leaves the RMG with no job step in progress.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			
			}
		};
		template.initAndExecute();
	}

	// Split twin: the two containers leave on different trucks, 720 and 723, so each truck departs
	// carrying a single container.
	@Test
	public void testRMGPdsSplitTwinJobListWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				prepareChe(context, false, CheKind.RTG, "721");
				Che liftChe = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
				TestCase.assertNotNull(liftChe);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil
						.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				// The work instruction is updated before prepareTwoLoadMovesVesselLoad runs; this
				// setup is what makes the flow dispatch one container at a time instead of both
				// together.
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), context);
				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil
						.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(workInstruction2);
				DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), context);
				
				prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082",
						"05083", CONTAINER_NATURAL_KEY_1, 
						CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, 
						WORK_INSTRUCTION_KEY_HOLDER_2);
				prepareTrucks(context, "720");
				// A second truck is needed because truck 720 leaves after its first container.
				prepareTrucks(context, "723");
				joblistRMG(liftChe.getShortName(), context);
				// Only TEST0000001 may be dispatched at first, unlike the twin test, where both
				// are dispatched together.
				verifySinglecontainerIsDispatched(context, "TEST0000001");
				assertPdsLiftContainer(context);
				placeContainer2OnTruck(context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/></message>", "/message/che/joblist/job/container[@EQID='TEST0000002']", context);
				verifySinglecontainerIsDispatched(context, "TEST0000002");
				placeContainerOnTruck(context);
				
			}
			
			
			// This sends the same message as in the twin test, but here truck 720 is expected to
			// go laden to destination straight away, because it carries only one container.
			private void placeContainer2OnTruck(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH_LIFTED'>" +
				                "  <che CHID='721' action='C'>" +
				                "    <container EQID='TEST0000001'>" +
				                "       <position PPOS='NO_SLOT' CHID='720'  JPOS='AFT'/>" +
				                "    </container>" +
				                "  </che>" +
				                "</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId = 'FORM_JOB_LIST']", inContext);
				assertBroadcastMessageReceived(CHE_720_NK,
						StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                "  <che CHID='720'/></message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
				Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}
			
			private void placeContainerOnTruck(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
				                "  <che CHID='721' action='C'>" +
				                "    <container EQID='TEST0000002'>" +
				                "       <position PPOS='NO_SLOT' CHID='723'  JPOS='FWD'/>" +
				                "    </container>" +
				                "  </che>" +
				                "</message>";
				// The first dispatch to truck 723 must be refused with 'Unable to complete job'.
				// The identical message sent next must then succeed, so the order of these two
				// requests matters.
				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(.,'Unable to complete job: ')]", inContext);
                String secMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
				                "  <che CHID='721' action='C'>" +
				                "    <container EQID='TEST0000002'>" +
				                "       <position PPOS='NO_SLOT' CHID='723'  JPOS='FWD'/>" +
				                "    </container>" +
				                "  </che>" +
				                "</message>";
				// Resending the same form after the refusal is expected to complete the job and
				// return the RMG to its job list.
				assertMessageRequestResponseXPath(secMsg,
                        "/message[@formId = 'FORM_JOB_LIST']", inContext);
				assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				                "  <che CHID='723'/></message>", "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
				Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}
			
			
			// Lifts from MC10517.1, the first position, so the lifted container is TEST0000001,
			// the reverse of the twin test.
			private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
				         "  <che CHID='721' action='L' SPOS='2'>" +
				         "    <position PPOS='MC10517.1' JPOS='CTR' />" +
				         "  </che>" +
				         "</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				         "  <che CHID='721'/></message>", "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				         "  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				         "  <che CHID='721'/></message>", "//displayMsg[contains(.,'Lifted')]", inContext);
		
			}

		};
		template.initAndExecute();
	}
	
}
