package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.util.Arrays;
import java.util.Collections;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static com.talbero.ecn4.util.Ecn4Util.setValue;
import static com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil.prepareMove;
import static com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil.setYardBlockType;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertFalse;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

/**
 * This test suite covers the following work flows:
 *
 * Pick Chassis
 */
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1		= ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2		= ContainerNaturalKey.get("TEST0000002");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);


	@Test
	public void testEarlyParkChassisAlternateParkMessageWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Zeroing the container gkey and pkey on instructions 2 and 3 detaches their
				// containers. Only instruction 1 then carries a container when truck 150 is
				// dispatched.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (long)0), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (long)0), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (long)0), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (long)0), context);
				// TEST0000002 and TEST0000003 become chassis so the Park message can name one of
				// them. TEST0000002 is later expected to be the chassis the truck carried in.
				prepareChassis("TEST0000002", context);
				prepareChassis("TEST0000003", context);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "303A05.A", context);
				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000003"), "303A07.A", context);
				// Block AF is set to type 3 before the move is prepared, so origin and destination
				// slots resolve against that block layout.
				setYardBlockType("AF", 3, context);
				// Instruction 1 moves TEST0000001 from 303A01.A to 331A01.A. The origin row 303A
				// is where the truck later reports it is driving empty.
				prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
				prepareTrucks(context);
				assertReceiveJobOn150(context);
				assertDrive150EmptyToRow(context);
				assertEarlyParkChassis3(context);
			}

			// Truck 150 must be a TRUCK in both kind and operating mode before login, so it gets
			// truck forms and not those of another equipment kind.
			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = new String[]{"150"};

				for (String eqid : eqids) {
					Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					assertNotNull(che);

					// _cheKind and _cheOperatingMode are set directly as ordinals widened to long.
					// Reordering either enum changes the stored value.
					setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					// The truck reports a chassis attached, which the early park flow needs so it
					// has a chassis to park.
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}

			// Parking on FORM_TRUCK_EMPTY_AT_ORIGIN with a container element should land
			// TEST0000003 at the slot the message names. TEST0000002, the chassis the truck
			// brought, should end up at the CITC logical block instead of its earlier 303A05.A
			// slot.
			private void assertEarlyParkChassis3(IEcn4Context inContext) throws Exception {
				// Validate Truck 150
				Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				assertNotNull(che);

				// Validate WIs made ITV after assignment
				assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);

				// Send Park Message to Truck 150
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>"
						+ "  <che CHID='150' action='Park'>"
						+ "    <container EQID='TEST0000003'>"
						+ "        <position PPOS='211A01'/>"
						+ "    </container>"
						+ "  </che>"
						+ "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);

				// Validate message received
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);

				// Validate WorkAssignment statuses
				assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);

				// Validate TV has returned to Idle
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

				// Validate TEST0000003 container position
				Container container = getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000003"), inContext);
				assertNotNull(container);
				ContainerPosition position = container.getContainerPosition();
				String positionStr = position.getLocSlot();
				assertEquals("211A01", positionStr);

				// Validate TEST0000002 container position
				container = getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
				assertNotNull(container);
				position = container.getContainerPosition();
				positionStr = position.getLocSlot();
				assertEquals(XpsLogicalBlockPurpose.CITC.name(), positionStr);
			}

			// This reads instruction 1's ITV assignment. It fails if the instruction or its
			// assignment is missing, or the status differs.
			private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
				WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
				assertNotNull(workAssignment);
				assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
			}

			// Action B sent from FORM_TRUCK_EMPTY_TO_ORIGIN moves the truck to
			// FORM_TRUCK_EMPTY_AT_ORIGIN. The Park step depends on that form.
			private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
				// Send Empty to Row Message to Truck 150
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
						+ "  <che CHID='150' action='B'>"
						+ "    <position PPOS='303A'/>"
						+ "  </che>"
						+ "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);

				// Validate message received
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
			}

			// Dispatch sends only instruction 1 to truck 150. The null third argument is passed as
			// is, and the truck should then show FORM_TRUCK_EMPTY_TO_ORIGIN.
			private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
				// Dispatch work instruction to truck 150
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(
						CheNaturalKey.get("150"),
						Arrays.asList(_workInstructionKeyHolder1),
						null);

				// Validate message received
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			// Login into the UNASSIGNED pool must come before the truck becomes available. Every
			// later message is sent for a logged-in CHE.
			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
						+ "  <che CHID='" + inEqid + "'>"
						+ "    <user AVAL='L' PGRM='CHE' LOGN='1111'>"
						+ "      <pool name='UNASSIGNED'/>"
						+ "    </user>"
						+ "  </che>"
						+ "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}
		};
		// initAndExecute builds the cache from TestConfiguration.DEFAULT and then runs execute, so
		// each test starts from that same data set.
		template.initAndExecute();
	}

	@Test
	public void testEarlyParkChassisInWZTZWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// All ten move-kind flags on W21A01 are set to T, so the chassis can be parked at
				// that slot.
				setMoveKindsAllowed("W21A01", "TTTTTTTTTT", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (long)0), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (long)0), context);
				prepareChassis("TEST0000002", context);
				setYardBlockType("AF", 3, context);
				// The destination here is M21A01.A. The park slot W21A01 is reached without a
				// container element in the Park message.
				prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M21A01.A", context);
				prepareTrucks(context);
				assertReceiveJobOn150(context);
				assertDrive150EmptyToRow(context);
				assertEarlyParkChassis(context);
			}

			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = new String[]{"150"};

				for (String eqid : eqids) {
					Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					assertNotNull(che);

					setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}

			// Parking without naming a container should park the attached chassis TEST0000002 at
			// W21A01 and complete the ITV assignment. The instruction should not be left
			// dispatched to an ITV.
			private void assertEarlyParkChassis(IEcn4Context inContext) throws Exception {
				// Validate Truck 150
				Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				assertNotNull(che);

				// Validate WIs made ITV after assignment
				assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);

				// Send Park Message to Truck 150
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>"
						+ "  <che CHID='150' action='Park'>"
						+ "    <position PPOS='W21A01'/>"
						+ "  </che>"
						+ "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);

				// Validate message received
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);

				// Validate WorkAssignment statuses
				assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);

				// Validate not dispatched to ITV
				WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				// After an early park the instruction leaves the ITV dispatch state and is marked
				// for auto CHE fetch, so other equipment fetches the container.
				assertFalse(workExecution.getEcStateItvDispatch());
				// Validate marked for auto fetch
				assertTrue(workInstruction.isMarkedForAutoCheFetch());

				// Validate parked chassis position
				Container container = getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				assertNotNull(container);
				// TEST0000002 was made a chassis but never given a position in this test. Its slot
				// can only come from the Park message.
				assertEquals("W21A01", container.getLocSlot());
			}

			private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
				WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
				assertNotNull(workAssignment);
				assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
			}

			private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
				// Send Empty to Row Message to Truck 150
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
						+ "  <che CHID='150' action='B'>"
						+ "    <position PPOS='303A'/>"
						+ "  </che>"
						+ "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);

				// Validate message received
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
			}

			private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
				// Dispatch work instruction to truck 150
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(
						CheNaturalKey.get("150"),
						Arrays.asList(_workInstructionKeyHolder1),
						null);

				// Validate message received
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
						+ "  <che CHID='" + inEqid + "'>"
						+ "    <user AVAL='L' PGRM='CHE' LOGN='1111'>"
						+ "      <pool name='UNASSIGNED'/>"
						+ "    </user>"
						+ "  </che>"
						+ "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}
		};
		template.initAndExecute();
	}
}
