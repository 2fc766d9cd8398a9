package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	@Test
	public void testParkChassisInWrongSlotConfirmationOKWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DISALLOW_RESERVED_PULL_CONFIRM_HK) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Clears both container keys on the second work instruction so that only the first
				// one carries TEST0000001 when dispatch runs.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(
						WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(
						WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				prepareChassis("TEST0000002",context);
				// Blocks AF, CF and AG are given block type 3 before the work instructions are
				// planned.
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.setYardBlockType("AG", 3, context);
				prepareWorkInstructions(context);
				prepareTrucks(context);
				// The order of these steps matters: each one asserts the job step left by the
				// previous one, running from TO_ROW_TO_COLLECT_CNTR through AT_ROW_TO_COLLECT_CNTR
				// and TO_ROW_TO_DROP_CNTR to IDLE.
				assertReceiveJobOn150(context);
				assertDrive150EmptyToRow(context);
				assert150PullLadenChassisFromSpot(context);
				assert150ParkLadenChassisAtSpot(context);
				confirmParkInWrongSpot(context);
			}

			// Reports the truck at row 211A from the empty-to-origin form, which should move it to
			// the at-origin form and AT_ROW_TO_COLLECT_CNTR.
			private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
				//Assert prompt
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='211A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"),inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			// Pulls TEST0000001 from 211A02, the slot set in prepareWorkInstructions, which should
			// switch the truck to the laden-to-destination form.
			private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
				//Assert prompt
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='Pull' >" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='211A02' />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"),inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			private void assert150ParkLadenChassisAtSpot(IEcn4Context inContext) throws Exception {
				//Assert prompt
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='150' action='Park'>" +
						"      <position PPOS='240A02'/>" +
						"  </che>" +
						"</message>";
				// Parking at 240A02 differs from the planned 241A02 set in
				// prepareWorkInstructions, so the server must ask for confirmation instead of
				// completing the move.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Intended spot is 241A02, please confirm wrong park: 240A02 TEST0000001')]",
						inContext);
				// The follow-up 2609 poll must return the confirm-park form; the job step stays
				// TO_ROW_TO_DROP_CNTR until the operator confirms.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='150'/>" +
								"</message>", "/message[@formId='sample:FORM_CONFIRM_PARK']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='150'/>" +
								"</message>", "//position[@PPOS='150']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"),inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			// Resends the same wrong slot 240A02 from the confirm form, which accepts the park and
			// should leave truck 150 idle.
			private void confirmParkInWrongSpot(IEcn4Context inContext) throws Exception {
				//Assert prompt
				String inputMsg = "<message type='2630' formId='sample:FORM_CONFIRM_PARK' MSID='8'>" +
						"  <che CHID='150' action='Park'>" +
						"      <position PPOS='240A02'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']",
						inContext);


				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				CheECState cheECState = che.getCheECState();
				String chassisID = cheECState.getAttachedChassisId();
				// After a confirmed wrong park the truck goes idle with no chassis attached, so
				// the attached chassis id is expected to be an empty string.
				TestCase.assertEquals("", chassisID);


			}
			// Each row holds a container key, a pickup slot, a work instruction key holder and a
			// planned drop slot. The planned drop slot 241A02 is the slot that the later
			// wrong-park prompt names.
			private void prepareWorkInstructions(IEcn4Context inContext) {
				for (Object o : Arrays.asList(
						new Object[][]{{_containerNaturalKey1, "211A02", _workInstructionKeyHolder1, "241A02"}}
				)) {

					Object[] single = (Object[]) o;
					ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey)single[0];
					String fromPos = (String)single[1];
					IKeyHolder<WorkInstruction> workInstructionKeyHolder  = (IKeyHolder<WorkInstruction>)single[2];
					String toPos = (String)single[3];
					Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
					TestCase.assertNotNull(container);
					// The container is given chassis TEST0000003, which differs from TEST0000002
					// prepared for the truck.
					DomainModelTestUtil.update(container, Collections.singletonMap(
							ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
					DomainModelTestUtil.update(container, Collections.singletonMap(
							ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), inContext);
					DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, inContext);
					assertContainerPlan(containerNaturalKey, true, inContext);
					WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, inContext);
				}
			}

			private void prepareTrucks(IEcn4Context inContext) {
				for (String eqid : new String[]{"150"}) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					// The CHE kind and operating mode are set directly as ordinals so that 150
					// behaves as a truck before login and availability are sent.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					// Login has to come before availability because the availability step expects
					// a logged-in CHE.
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}

			// Only checks that some reply document comes back; the reply's content is not
			// asserted.
			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";


				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

			}

			// Dispatches only the first work instruction to 150. The truck must get the
			// empty-to-origin broadcast, and its poll must show one job with both the pickup slot
			// 211A02 and the drop slot 241A02.
			private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"),
						Arrays.asList(_workInstructionKeyHolder1), null);
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='150'/>" +
								"</message>", "//work[@count='1']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='150'/>" +
								"</message>", "//container[@EQID='TEST0000001']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='150'/>" +
								"</message>", "//position[@PPOS='211A02']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='150'/>" +
								"</message>", "//position[@PPOS='241A02']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"),inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}
		};
		template.initAndExecute();
	}
}
