package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Truck work-flow tests in which truck 150 carries a chassis and parks it, either laden after an
 * RMG places a container on it or empty ("early park") from the truck lane.
 */
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);


    @Test
	public void testParkChassisInLSTZWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();


                // Zeroing the container keys on the second work instruction detaches it from any
                // container, so only the first work instruction's job is dispatched and checked
                // below.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				prepareChassis("TEST0000002", context);

                //把work转向
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ORIENTATION, Long.valueOf(LocOrientation.EAST.toSerialValue())), context);
                // Move for TEST0000001 from 303A01.A to M21A01.1 under the first work instruction;
                // the truck must exist and be dispatched only after this.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M21A01.1", context);
				prepareTrucks(context);
				assertReceiveJobOn150(context);
				prepareRMGs(context);
                // The RMG must pick the container before it can place it on truck 150.
                pickLiftJobOnRmgChe720(context);
                assertplaceContainerOn150DontSpecifyChassis(context);
                assertDriveLadenToRow(context);
                // Parking at L21B01 is allowed only after every move kind is enabled there (ten
                // 'T' flags); without this the park in the next step is expected to fail.
                setMoveKindsAllowed("L21B01", "TTTTTTTTTT", context);
                assertParkLadenContainer(context);
			}

			private void prepareTrucks(final IEcn4Context inContext) {
				for (final String eqid : new String[]{"150"}) {
					final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					// Ordinals are passed as long because the fields are set reflectively by name
					// and the value is stored as a long.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}
			private void prepareRMGs(final IEcn4Context inContext) throws Exception {
				for (final String eqid : new String[]{"720","721"}) {
					final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(liftChe);
					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());

					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					// Clearing the pow reference and setting pow to 0 leaves the RMG outside any
					// pool before it logs in.
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0L);
					loginRMG(inContext, (liftChe.getShortName()));
					becomeAvailableRMG(inContext, (liftChe.getShortName()));
				}
			}
            //job in list to truck

			private void pickLiftJobOnRmgChe720(final IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2630' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
                // Accepting the container on RMG 720 moves the RMG to the dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void assertplaceContainerOn150DontSpecifyChassis(final IEcn4Context inContext) throws Exception {

				final String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='C'>" +
								"    <container EQID='TEST0000001'>" +
								"      <position PPOS='NO_SLOT' CHID='150' JPOS='FWD'  />" +
								"    </container>" +
								"  </che>" +
								"</message>";
                // The RMG returns to idle, while truck 150 is told of the change only by
                // broadcast.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                //It will be FORM_TRUCK_LADEN_TO_DEST
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

			}

            //drive ladened ChassisAttaching container to row
            private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='150' action='B'>" +
                                "    <position PPOS='L21A01'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                // The same message is sent again; this time the response only has to carry a
                // parkable attribute on the "to" position.
                assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/position[@type='to']/@parkable", inContext);
            }

			//Park Laden Container From Truck Lane
			private void assertParkLadenContainer(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2633' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
								"  <che CHID='150' action='Park'>" +
								"      <container EQID='TEST0000001'>" +
								"          <position PPOS='L21B01'/>" +
								"      </container>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				final WorkExecution workExecution = workInstruction.getWorkExecution();
				final WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
				TestCase.assertNotNull(itvWorkAssignment);
				// The truck's part of the move is completed by the park, but the move stage stays
				// PLANNED because the container has not reached its final destination.
				WorkAssignmentStatus workAssignmentStatus = itvWorkAssignment.getStatusEnum();
				TestCase.assertEquals( WorkAssignmentStatus.COMPLETED, workAssignmentStatus);
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                TestCase.assertEquals( WorkExecutionMoveStage.PLANNED, moveStage);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition containerPosition = container.getContainerPosition();
                String locSlot = containerPosition.getLocSlot();
                TestCase.assertEquals("L21B01", locSlot);
                // The orientation set at the start of the test must survive the park.
                TestCase.assertEquals(LocOrientation.EAST.toSerialValue(), containerPosition.getLocOrientation().intValue());
                // After the park, the work instruction is left flagged for a machine to fetch it.
                TestCase.assertTrue(workInstruction.isMarkedForAutoCheFetch());
			}


			private void assertReceiveJobOn150(final IEcn4Context inContext) throws Exception {
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				// Only the first work instruction is dispatched; the second was detached above.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
				final String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='" + inEqid + "'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}
		};
		// Builds the cache from the default configuration and then runs execute.
		template.initAndExecute();
	}


	@Test
	public void testEarlyParkWhileConfirmTruckLane() {
		final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
				// A blank location leaves the chassis where it is; TEST0000003 is placed at L21A01
				// to block the park slot.
				prepareChassis("TEST0000002","", context);
				prepareChassis("TEST0000003","L21A01", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M21A01.1", _workInstructionKeyHolder1, "303A01.A", context);
				prepareTrucks(context);
				assertReceiveJobOn150(context);
				// All move kinds are allowed at L21A01, so the only thing blocking the park is the
				// chassis occupying the slot.
				setMoveKindsAllowed("L21A01", "TTTTTTTTTT", context);
				assertDrive150EmptyToRow(context);
				//Early park is rejected while chassis TEST0000003 occupies L21A01
				assertEarlyParkChassisFromConfirmTruckLane("Park position L21A01 occupied with equipments : Chassis >TEST0000003< 13043014{0}", context);
				//modify container 0000003 position
				prepareChassis("TEST0000003","L21A02", context);
				// An empty message means the park is expected to succeed now that L21A02 holds
				// TEST0000003 and L21A01 is free.
				assertEarlyParkChassisFromConfirmTruckLane("", context);
			}

			private void prepareChassis(@NotNull final String inEquipmentID,final String inLocation, final IEcn4Context inContext) {
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				// Equipment type 40CZ together with class 'C' must make the unit count as a
				// chassis; the assertion below checks this.
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(container.isChassis());
				// Blank or null locations skip the position update.
				if(StringUtils.isNotBlank(inLocation)){
					DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), inLocation, inContext);
				}
			}

			private void prepareTrucks(final IEcn4Context inContext) {
				for (final String eqid : new String[]{"150"}) {
					final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}

			// A non-blank inErrorMsg means the park must be rejected with that text; a blank one
			// means the park must succeed.
			private void assertEarlyParkChassisFromConfirmTruckLane(final String inErrorMsg,final IEcn4Context inContext) throws Exception {
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				// Checked before every attempt, so a rejected park must leave the truck's
				// assignment in INITIAL.
				assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);
				final String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
								"  <che CHID='150' action='Park'>" +
								"    <position PPOS='L21A01'/>" +
								"  </che>" +
								"</message>";
				if(StringUtils.isNotBlank(inErrorMsg)){
					// On rejection the truck stays on the empty-at-origin form.
					assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
					// The text is inserted between single quotes in the XPath, so it must not
					// contain a single quote.
					assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inErrorMsg + "')]", inContext);
				}else{
					assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
					// Message type 2609 on the idle truck must report no error after the
					// successful park.
					final String idleMsg =
							"<message type='2609'  MSID='8'>" +
									"  <che CHID='150'/>" +
									"</message>";
					assertMessageRequestResponseXPath(idleMsg, "//displayMsg[contains(.,'No Error')]", inContext);
					assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);
					assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);
					//Chassis TEST0000002 is parked at L21A01
					TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
					Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
					TestCase.assertNotNull(container);
					final ContainerPosition position = container.getContainerPosition();
					final String positionStr = position.getLocSlot();
					TestCase.assertEquals("L21A01", positionStr);
				}
			}

			private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus,final IEcn4Context inContext) {
				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				final com.talbero.ecn4.model.impl.WorkExecution workExecution = workInstruction.getWorkExecution();
				final com.talbero.ecn4.model.impl.WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
				TestCase.assertNotNull(workAssignment);
				TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
			}

			private void assertReceiveJobOn150(final IEcn4Context inContext) throws Exception {
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			private void assertDrive150EmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
								"  <che CHID='150' action='B'>" +
								"    <position PPOS='L21A01'/>" +
								"  </che>" +
								"</message>";
				// Arriving at the row moves truck 150 to the empty-at-origin form, where the park
				// is attempted.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
			}

			private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
				final String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='" + inEqid + "'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

		};
		cacheTemplate.initAndExecute();
	}


}
