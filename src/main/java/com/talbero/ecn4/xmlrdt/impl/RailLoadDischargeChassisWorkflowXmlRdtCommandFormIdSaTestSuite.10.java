package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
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
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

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
    /**
     * rail-load simple workflow test
     */
    @Test
    public void testRailLoadBentoFromWheeledSlot() {
        // rail-load workflow

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // arrange

                IEcn4Context ecn4Context = inBootstrap.getContext();

                // detach the second work instruction from its container
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), ecn4Context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), ecn4Context);

                // TEST0000002 becomes the empty chassis that truck 150 logs in with (TRAL), and
                // that it must park before collecting the load.
                prepareChassis(_containerNaturalKey2.toString(), ecn4Context);

                // Block types for AF, CF and AG are set before any work instruction or truck
                // exists, so the routing in the later steps sees them.
                WorkFlowTestUtil.setYardBlockType("AF", 3, ecn4Context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, ecn4Context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, ecn4Context);

                prepareWorkInstructions(ecn4Context);

                prepareTrucks(ecn4Context);

                // The steps below form a chain of form transitions and each one expects the form
                // returned by the step before it, so their order must not change.
                assertReceiveJobOn150RequiringChassisPark(ecn4Context); // i.e., trucker receives job

                assert150AcknowledgesParkingChassis(ecn4Context); // i.e., trucker done parking trailer

                // Sent with formId FORM_TRUCK_EMPTY_TO_ORIGIN, the form returned by the parking
                // step.
                assertDrive150EmptyToRow(ecn4Context); // FORM_TRUCK_EMPTY_TO_ORIGIN

                assert150PullLadenChassisFromSpot(ecn4Context);

                assert150DriveLadenChassis(ecn4Context);

                // Repeats the laden drive from assert150DriveLadenChassis; the expected form and
                // state are the same, so sending FORM_TRUCK_LADEN_TO_DEST a second time must leave
                // the truck unchanged.
                assertDriveLadenToWheeledRow(ecn4Context);

                assert150ParkLadenChassisAtWheeledSpot(ecn4Context);

                assertBentoRailLoadDivorceChassis(ecn4Context);
            }

            private void assertBentoRailLoadDivorceChassis(IEcn4Context inContext) {
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(container1);
                // Precondition for the divorce check: prepareWorkInstructions linked TEST0000001
                // to TEST0000003, overwriting the link to TEST0000002 that prepareChassis set
                // earlier.
                TestCase.assertEquals(_containerNaturalKey3.toString(), container1.getValue(ContainerArgoBizMetafield.CHASSIS));

                // The rail-load event names slot 303A14.A with location type R, so the container
                // is first placed at that slot and marked as on rail, which is the state the event
                // describes.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey1.toString()), "303A14.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'R'), inContext);

                BentoNode bentoRequest = new BentoNode("EcEvent");
                bentoRequest.addString("eventType", "railLoad");
                bentoRequest.addInstant("eventTime", new Date()); // Now
                bentoRequest.addString("eventChe", "K31");

                BentoNode eventSubjectsNode = new BentoNode("eventSubjects");

                BentoNode eventSubjectNode = new BentoNode("eventSubject");
                eventSubjectNode.addString("eventEquipment", "TEST0000001");
                eventSubjectNode.addString("eventLocId", "R");
                eventSubjectNode.addString("eventLocSlot", "303A14.A");

                eventSubjectsNode.addChildNode(eventSubjectNode);

                bentoRequest.addChildNode(eventSubjectsNode);

                final IBentoRequestProcessor requestProcessor = new EcEventMessageProcessor(inContext);
                // The envelope is built with 20010 as its second argument, and the reply is read
                // back from the returned envelope.
                BentoNode bentoResponse = requestProcessor.process(BentoNodeEnvelope.fromMessage(bentoRequest, 20010)).getMessage();

                TestCase.assertEquals("response", bentoResponse.getName());

                BentoMessageAssert.assertSuccessResponse(bentoResponse);

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(container2);
                // container1 is the instance fetched before the event, so this checks the chassis
                // link on that earlier object, not on container2; the test relies on the event
                // clearing the value on the same object the cache returned before.
                TestCase.assertEquals("", container1.getValue(ContainerArgoBizMetafield.CHASSIS));

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);

                WorkExecution execution = wi.getWorkExecution();
                // After the event both fetch and carry stay credited to truck 150, the truck that
                // drove the job, not to K31, the CHE named in the event.
                TestCase.assertEquals("150", execution.getFetchCheName());
                TestCase.assertEquals("150", execution.getCarryCheName());
            }

            private void assertDriveLadenToWheeledRow(IEcn4Context inContext) throws Exception {
                final String request = "<message type='2630' " +
                    "formId='FORM_TRUCK_LADEN_TO_DEST' " +
                    "MSID='8'>" +
                    "  <che CHID='150' action='B'>" +
                    "    <position PPOS='UNASSIGNED'/>" +
                    "  </che>" +
                    "</message>";

                // Driving laden with an UNASSIGNED position must still bring the truck to the
                // laden-at-destination form.
                assertMessageRequestResponseXPath(
                    request,
                    "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150ParkLadenChassisAtWheeledSpot(IEcn4Context inContext) throws Exception {
                // The container is parked at R0173; the check below expects its chassis
                // TEST0000003 to end up in that same slot.
                String request = "<message type='2630' " +
                    "formId='FORM_TRUCK_LADEN_AT_DEST' " +
                    "MSID='8'>" +
                    "  <che CHID='150' action='Park'>" +
                    "    <container EQID='TEST0000001'>" +
                    "      <position PPOS='R0173'/>" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    request,
                    "/message[@formId='FORM_TRUCK_IDLE']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                CheECState cheECState = che.getCheECState();
                String chassisID = cheECState.getAttachedChassisId();
                // After parking the laden chassis the truck has no attached chassis, which shows
                // as an empty string rather than null.
                TestCase.assertEquals("", chassisID);

                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey3.toString()), inContext);
                TestCase.assertNotNull(chassis);
                // Chassis TEST0000003 takes the slot named in the park request.
                TestCase.assertEquals("R0173", chassis.getLocSlot());
            }

            private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
                // The Pull action names the container, not the chassis; the truck hitches the
                // chassis under TEST0000001 from the row.
                String request = "<message type='2630' " +
                    "formId='FORM_TRUCK_EMPTY_AT_ORIGIN' " +
                    "MSID='8'>" +
                    "  <che CHID='150' action='Pull' >" +
                    "    <container EQID='TEST0000001'>" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    request,
                    "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
                String request = "<message type='2630' " +
                    "formId='FORM_TRUCK_LADEN_TO_DEST' " +
                    "MSID='8'>" +
                    "  <che CHID='150' action='B' >" +
                    "       <position PPOS='UNASSIGNED'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    request,
                    "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
                // Dispatching the first work instruction to a truck that still pulls the empty
                // chassis TEST0000002 must first ask the driver to park that trailer.
                assertFormAfterDispatchXpath(
                    CheNaturalKey.get("150"),
                    Arrays.asList(_workInstructionKeyHolder1),
                    "/message[@formId='FORM_TRUCK_PARK_TRAILER']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                // The job step already reads as heading to the row to collect, even though the
                // next form asks for the trailer to be parked first.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
                final String request = "<message type='2630' " +
                    "formId='FORM_TRUCK_EMPTY_TO_ORIGIN' " +
                    "MSID='8'>" +
                    "  <che CHID='150' action='B'>" +
                    "    <position PPOS='289A02.A'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    request,
                    "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);

                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
                // The trailer is parked at 300A02, which differs from the pickup row 289A02.A used
                // in later steps.
                String request = "<message type='2630' " +
                    "formId='FORM_TRUCK_PARK_TRAILER' " +
                    "MSID='8'>" +
                    "  <che CHID='150' action='Park'>" +
                    "    <position PPOS='300A02'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(
                    request,
                    "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                    inContext
                );

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(chassis);

                // The equipment type and the qualifier C together make the unit count as a
                // chassis, which the assertion below checks.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(chassis.isChassis());

                // The chassis is placed in the same slot, 289A02.A, that the laden container later
                // uses as its origin.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // This chassis link is replaced with TEST0000003 in prepareWorkInstructions.
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);

                // Both units get the same line operator.
                for (ContainerNaturalKey caKey : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
                    DomainModelTestUtil.update(caKey, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }
            private void prepareWorkInstructions(IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The unitCombo field is written directly through Ecn4Util.setValue, not through a
                // metafield update; the same value 2 is given to chassis TEST0000003 so the
                // container and its chassis share a combo.
                Ecn4Util.setValue(container, "_unitCombo", 2L);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);
                // The plan check runs after the position update so it sees the container at
                // 289A02.A.
                assertContainerPlan(_containerNaturalKey1, true, inContext);

                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "303A14.A", inContext);

                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                // These private fields are set directly with no metafield update, so no update
                // event is raised for container3.
                Ecn4Util.setValue(container3, "_qEquipmentType", 'C');
                Ecn4Util.setValue(container3, "_unitCombo", 2L);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);
                // Location type R together with move kind RLOD makes the work instruction a rail
                // load whose destination is 303A14.A.
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
            }
            private void prepareTrucks(IEcn4Context inContext) {
                String[] EQIDs = {"150"};
                for (String eqid : EQIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);

                    // The kind and the operating mode are stored as the enum ordinal cast to long;
                    // reordering either enum changes the stored value.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    // Login must come before availability: the availability message is sent from
                    // FORM_TRUCK_UNAVAILABLE, the state a logged-in truck is in.
                    loginEquipment(eqid, inContext);

                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
                // TRAL attaches TEST0000002 as the truck's trailer when it becomes available, and
                // that is the chassis the first dispatch asks to park.
                String request = "<message type='2632' " +
                    "formId='FORM_TRUCK_UNAVAILABLE' " +
                    "MSID='8'>" +
                    "  <che CHID='" + inEqid + "' TRAL='" + _containerNaturalKey2.toString() + "'>" +
                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" + // login is now '1234'
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";

                final Document document = sendRequest(request, inContext);
                TestCase.assertNotNull(document);
            }

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String request = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='" + inEqid + "'>" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";

                final Document document = sendRequest(request, inContext);
                TestCase.assertNotNull(document);
            }
        };
        cacheTemplate.initAndExecute();
    }
}
