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
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080);

    @Test
    public void testParkTwoChassisInSameTZ() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //Detach the container from the second wi.
                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object) 0L), context);

                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Object) 0L), context);

                //Create TEST0000005, then set it and TEST0000002 up as chassis.
                WorkFlowTestUtil.createNewContainer(context, 9904L, _containerNaturalKey5, "303A02.A");
                prepareChassis("TEST0000002", context);
                prepareChassis("TEST0000005", context);

                //change wi's locOrientation to EAST
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.LOC_ORIENTATION, (Object) (long) LocOrientation.EAST.toSerialValue()), context);

                //Prepare the moves of TEST0000001 and TEST0000003.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M21A01.1", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A04.C", _workInstructionKeyHolder3, "M21A01.1", context);

                // The steps run in order: trucks log in with chassis, get their jobs, then the
                // RMGs come up and lift; lifting before the trucks hold a job would leave no truck
                // to place on.
                prepareTrucks(context);
                assertReceiveJobOn150(context);
                assertReceiveJobOn724(context);
                prepareRMGs(context);
                pickLiftJobOnRmgChe720(_containerNaturalKey1.toString(), context);
                // The container is placed onto the truck by the RMG without naming a chassis slot;
                // the truck's attached chassis is expected to take it.
                assertplaceContainerOn150DontSpecifyChassis(_containerNaturalKey1.toString(), "150", context);
                pickLiftJobOnRmgChe720(_containerNaturalKey3.toString(), context);
                // Truck 150 drives on only after 720 has lifted the second container, so both
                // trucks are laden at L21A01 before any park.
                assertDriveLadenToRow("150", "L21A01", context);
                assertplaceContainerOn150DontSpecifyChassis(_containerNaturalKey3.toString(), "724", context);
                assertDriveLadenToRow("724", "L21A01", context);
                //Now we got 150 with TEST0000001 and 724 with TEST0000003

                //Set the allowed move kinds of L21B01.
                setMoveKindsAllowed("L21B01", "TTTTTTTFF", context);
                //Park TEST0000001 on 150 to L21B01.
                assertParkLadenContainer("150", "L21B01", _containerNaturalKey1.toString(), "", context);
                //Park TEST0000003 on 724 to L21B01 should fail.
                assertParkLadenContainer("724", "L21B01", _containerNaturalKey3.toString(), "Park position L21B01 occupied with equipments : " +
                        "Container >TEST0000001< 10193971{0}, Chassis >TEST0000002< 14498177{0}", context);
            }

            private void prepareTrucks(IEcn4Context inContext) {
                // Only trucks 150 and 724 are used; each is forced to the TRUCK kind and mode so
                // the truck forms, not lift forms, apply.
                String[] chNamesNow = {"150", "724",};
                for (String eqid : chNamesNow) {
                    Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid),
                            inContext);
                    TestCase.assertNotNull(che);

                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    loginEquipment(eqid, inContext);
                    // The truck-to-chassis pairing here must match the chassis prepared above.
                    if (eqid.equals("150")) {
                        becomeAvailableTruckEquipmentWithChassisAttached(eqid, "TEST0000002", inContext);
                    }
                    if (eqid.equals("724")) {
                        becomeAvailableTruckEquipmentWithChassisAttached(eqid, "TEST0000005", inContext);
                    }
                }
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] chNamesNow = {"720", "721"};

                for (String eqid : chNamesNow) {
                    Che liftChe = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                            CheNaturalKey.get(eqid),
                            inContext);
                    TestCase.assertNotNull(liftChe);

                    // Both RMGs run in REQUIRE_HANDLER mode with no point of work, so lifts are
                    // driven only by the messages sent to 720.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }

            }

            // Action A on FORM_IDLE picks the lift job for the given container; a FORM_DISPATCH
            // response shows the job was accepted.
            private void pickLiftJobOnRmgChe720(String inContainerId, IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_IDLE' MSID='8'>"
                                + "  <che CHID='720' action='A'>"
                                + "    <container EQID='" + inContainerId + "'/>"
                                + "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            }

            // Action C completes the lift onto the named truck at position FWD; the RMG returns to
            // FORM_IDLE and the truck is told to go laden to its destination.
            private void assertplaceContainerOn150DontSpecifyChassis(String inContainer, String inTruckId, IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>"
                                + "  <che CHID='720' action='C'>"
                                + "    <container EQID='" + inContainer + "'>"
                                + "      <position PPOS='NO_SLOT' CHID='" + inTruckId + "' JPOS='FWD'  />"
                                + "    </container>"
                                + "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                assertBroadcastMessageReceived(CheNaturalKey.get(inTruckId), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }

            private void assertDriveLadenToRow(String inTruckId,
                                               String inPosition,
                                               @NotNull IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
                                + "  <che CHID='" + inTruckId + "' action='B'>"
                                + "    <position PPOS='" + inPosition + "'/>"
                                + "  </che></message>";

                // The same message is checked twice: once for the new form and once that the "to"
                // position carries a parkable attribute, which the later park relies on.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/position[@type='to']/@parkable", inContext);
            }

            private void assertParkLadenContainer(String inTruckId,
                                                  String inParkPosition,
                                                  String inContainerId,
                                                  String inErrorMsg,
                                                  @NotNull IEcn4Context inContext) throws Exception {
                // Message type 2633 with action Park asks to park the laden container at the given
                // position.
                String inputMsg =
                        "<message type='2633' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>"
                                + "  <che CHID='" + inTruckId + "' action='Park'>"
                                + "      <container EQID='" + inContainerId + "'>"
                                + "          <position PPOS='" + inParkPosition + "'/>"
                                + "      </container>"
                                + "  </che></message>";

                // A blank inErrorMsg means the park must succeed; any other text means the park is
                // rejected, the truck stays on FORM_TRUCK_LADEN_AT_DEST and a displayMsg contains
                // that text.
                if (StringUtils.isNotBlank(inErrorMsg)) {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" + inErrorMsg + "')]", inContext);
                } else {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                    // The follow-up 2609 request always targets truck 724, whichever truck parked;
                    // it checks the queued display message reads No Error after the successful
                    // park.
                    assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                            "  <che CHID='724'/>" +
                            "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                    //Verify wa is COMPLETED and container parked

                    WorkInstruction workInstruction = (WorkInstruction) DomainObjectHandlerTestUtil.getDomainObjectByKey(
                            WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);

                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
                    TestCase.assertNotNull(itvWorkAssignment);

                    // wa is completed
                    WorkAssignmentStatus workAssignmentStatus = itvWorkAssignment.getStatusEnum();
                    TestCase.assertEquals(WorkAssignmentStatus.COMPLETED, workAssignmentStatus);
                    //move stage is PLANNED
                    WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                    // After the park the move stage is back at PLANNED while the ITV assignment is
                    // COMPLETED, since a parked container still needs another CHE to fetch it.
                    TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);
                    // Container is cached and parked
                    Container container = (Container) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                            _containerNaturalKey1, inContext);
                    TestCase.assertNotNull(container);

                    ContainerPosition position = container.getContainerPosition();
                    String positionStr = position.getLocSlot();
                    TestCase.assertEquals(inParkPosition, positionStr);
                    // Work instruction 1 was set to EAST before its move was prepared, so the
                    // parked container must keep that orientation.
                    TestCase.assertEquals(LocOrientation.EAST.toSerialValue(), position.getLocOrientation().intValue());

                    // The parked work instruction must be flagged for an automatic CHE fetch.
                    TestCase.assertTrue(workInstruction.isMarkedForAutoCheFetch());
                }
            }

            private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

                //Send job dispatch request
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"),
                        Arrays.asList(_workInstructionKeyHolder1), null);

                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }

            private void assertReceiveJobOn724(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

                // Truck 724 gets work instruction 3 so it carries TEST0000003 into the same park
                // position.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"),
                        Arrays.asList(_workInstructionKeyHolder3), null);

                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }

            // Each truck logs in to the UNASSIGNED pool; only a non-null reply is checked.
            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                                + "  <che CHID='" + inEqid + "'>"
                                + "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che></message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        // All the steps above run inside the cache set up by this call, with the DEFAULT test
        // configuration.
        template.initAndExecute();
    }

}
