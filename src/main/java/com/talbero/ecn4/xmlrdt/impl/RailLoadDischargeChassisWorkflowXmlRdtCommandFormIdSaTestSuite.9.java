package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	/**
	 * Rail load of a container parked on a chassis in a wheeled spot, lifted off its chassis and dropped onto an unattached chassis.
	 */
	@Test
	public void testRailLoadPDSFromWheeledSlotRehandle() {
		new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// This enables the RL_LOAD shared parameter before any equipment logs in, so the
				// rail-load workflow is active for every message that follows.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
				prepareRMGs(context);

				// reset wi accordingly
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0l), context);
				// Both chassis are placed at 289A02.A, the same slot as the laden container.
				// TEST0000002 becomes the chassis the truck pulls, and TEST0000003 becomes the
				// chassis the container is dropped on.
				prepareChassis(_containerNaturalKey2.toString(), context);
				prepareChassis(_containerNaturalKey3.toString(), context);
				// These yard block types must be set before prepareWorkInstructions, because the
				// planned slots depend on the block layout.
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("L21", 3, context);
				WorkFlowTestUtil.setYardBlockType("AG", 8, context);
				// Order matters here: the RMG, chassis and yard setup must exist before the work
				// instruction is planned. Trucks log in last, so dispatch of work instruction 1
				// happens only once everything else is in place.
				prepareWorkInstructions(context);
				prepareTrucks(context);
				assertReceiveJobOn150RequiringChassisPark(context);
				assert150AcknowledgesParkingChassis(context);
				assertDrive150EmptyToRow(context);
				assert150PullLadenChassisFromSpot(context);
				assert150DriveLadenChassis(context);
				assertDriveLadenToWheeledRow(context);
				assert150ParkLadenChassisAtWheeledSpot(context);
				assertPDSLiftAndDivorceChassis(context);
				assertPDSDropContainerOnUnattachedChassis(context);
			}

			private void prepareRMGs(IEcn4Context inContext) throws Exception {
				final String[] eqids = new String[]{"720"};
				for (final String eqid : eqids) {
					final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(liftChe);
					// Kind and operating mode are written as ordinals through Ecn4Util.setValue,
					// so reordering either enum would silently change what this setup means.
					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					// Clearing _powRef and zeroing _pow detaches the crane from any pool link
					// before login.
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0l);

					loginRMG(inContext, liftChe.getShortName());
					becomeAvailableRMG(inContext, liftChe.getShortName());
				}
			}

			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(chassis);
				// Giving equipment type 40CZ and qualifier C makes the unit a chassis. The
				// assertion that follows guards against the type change not taking effect.
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(chassis.isChassis());

				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
				// Only TEST0000001 and TEST0000002 get the MSK line operator; TEST0000003 keeps
				// its existing operator.
				for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}

			private void prepareWorkInstructions(IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
				// This overrides the CHASSIS value set in each prepareChassis call, because
				// prepareChassis runs earlier and its last call writes TEST0000002 and then
				// TEST0000003. The container therefore sits on TEST0000003, which later becomes
				// the unattached chassis it is dropped onto.
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), inContext);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);

				// The container must already be planned before its work instruction is prepared.
				assertContainerPlan(_containerNaturalKey1, true, inContext);
				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "303A14.A", inContext);
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);
				// LOC_TYPE 'R' together with move kind RLOD marks work instruction 1 as a rail
				// load, which is what drives the truck to the TO_RAIL job steps.
				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
				DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

				// The position is written again after the work instruction is prepared and edited,
				// so the container still starts at 289A02.A when the truck arrives.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
			}

			private void prepareTrucks(IEcn4Context inContext) {
				final String[] eqids = new String[]{"150"};
				for (final String eqid : eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}

			private void loginRMG(IEcn4Context inContext, String inCheId) {
				loginEquipment(inCheId, inContext);
			}

			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// The TRAL attribute attaches chassis TEST0000002 to the truck as it becomes
			// available. This attached chassis is why the first form is FORM_TRUCK_PARK_TRAILER,
			// not a normal pickup.
			private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
				final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inEqid + "' TRAL='" + _containerNaturalKey2.toString() + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Dispatching work instruction 1 to a truck that already carries a chassis must first
			// ask it to park that chassis at a slot.
			private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
				assertFormAfterDispatchXpath(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1),
						"/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
						"  <che CHID='150' action='Park'>" +
						"    <position PPOS='293A05'/>" +
						"  </che>" +
						"</message>";

				// Parking the empty chassis moves the form on to FORM_TRUCK_EMPTY_TO_ORIGIN, but
				// the job step stays TO_ROW_TO_COLLECT_CNTR.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='289A02'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// The Pull action hooks the truck to the container's wheeled chassis in place; the
			// container is not lifted.
			private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='Pull' >" +
						"    <container EQID='TEST0000001'>" +
						"    </container>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// This sends the same FORM_TRUCK_LADEN_TO_DEST message that
			// assertDriveLadenToWheeledRow sends next. The second send must be idempotent, ending
			// again in FORM_TRUCK_LADEN_AT_DEST with job step AT_RAIL_TO_DROP_CNTR.
			private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='B' >" +
						"       <position PPOS='UNASSIGNED'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveLadenToWheeledRow(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='UNASSIGNED'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Parking the container on its chassis at wheeled slot R0173 completes the carry stage
			// and leaves the truck idle. The RMG then takes over from that slot.
			private void assert150ParkLadenChassisAtWheeledSpot(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='150' action='Park'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='R0173'/>" +
						"    </container>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				CheECState cheECState = che.getCheECState();
				String chassisID = cheECState.getAttachedChassisId();
				// Parking the laden chassis leaves truck 150 with no attached chassis, and
				// getAttachedChassisId reports this as an empty string, not null.
				TestCase.assertEquals("", chassisID);
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(wi);
				WorkExecution we = wi.getWorkExecution();
				TestCase.assertNotNull(we);
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
				Container container = wi.getContainer();
				TestCase.assertNotNull(container);
				ContainerPosition position = container.getPosition();
				TestCase.assertEquals("R0173", position.getLocSlot());
			}

			// The RMG lift is a two-message exchange. First an 'L' action at R0173 asks for
			// container confirmation, and then FORM_CONFIRM_CONTAINER leads to
			// FORM_DISPATCH_LIFTED.
			private void assertPDSLiftAndDivorceChassis(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				// Before the lift, container TEST0000001 must still reference TEST0000003 as its
				// chassis, as set up in prepareWorkInstructions; the lift step then proves the
				// divorce.
				TestCase.assertEquals(_containerNaturalKey3.toString(), containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				final String inputMsg1 = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"      <position PPOS='R0173' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				final String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <container EQID='" + _containerNaturalKey1.toString() + "' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerAfter);
				// The lift must clear the container's CHASSIS value to the empty string, and the
				// drop step asserts the same value before it proceeds.
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
			}

			private void assertPDSDropContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				// This message carries no formId. The 'D' drop names TEST0000003 as the chassis,
				// which re-mounts the container on a chassis that no truck holds.
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='331A15.A' " +
						"CHASSIS='TEST0000003' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(container);
				// After the drop, the container is on chassis TEST0000003 at slot 331A15.A.
				TestCase.assertEquals("TEST0000003", container.getValue(ContainerArgoBizMetafield.CHASSIS));
				ContainerPosition position = container.getContainerPosition();
				TestCase.assertEquals("331A15.A", position.getLocSlot());
			}
		}.initAndExecute();
	}
}
