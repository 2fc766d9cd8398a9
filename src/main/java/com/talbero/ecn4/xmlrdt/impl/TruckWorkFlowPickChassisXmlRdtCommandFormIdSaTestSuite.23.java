package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.constants.HasTrailer;
import org.testng.annotations.Test;

/**
 * Tests for the truck pick-chassis XML RDT form flows: helper scenarios send messages for
 * trucks and RMG cranes and then check the resulting forms, job steps, and chassis state.
 */
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Fetching with an empty CHASSIS is rejected with an "is not a trailer" message. The truck
    // stays on FORM_TRUCK_FETCH_TRAILER, with no trailer and an empty attached chassis id.
    private void assert724AcknowledgesPullingBlankChassis(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                "  <che CHID='724' action='U'>" +
                "    <position PPOS='YARD' CHASSIS='' />" +
                "  </che>" +
                "</message>";

        // This matches with contains() and not an exact text() match, because the id part of the
        // message is empty here.
        assertMessageRequestResponseXPath(
                inputMsg,
                "//displayMsg[contains(., 'is not a trailer')]",
                inContext);

        // A 2609 refresh must show the same form again. This proves the rejection did not move the
        // truck's state forward.
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);

        // A rejected fetch must leave both the trailer flag and the attached chassis id unset.
        // Checking only the form would miss a partial update.
        CheECState cheECState = che.getCheECState();
        HasTrailer hasTrailer = cheECState.getHasTrailerEnum();
        assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, hasTrailer);

        String attachedChassisId = cheECState.getAttachedChassisId();
        assertEquals("", attachedChassisId);
    }

    // An unknown chassis id is rejected, and the reply names the given id in front of "is not a
    // trailer". The truck's state must stay unchanged.
    private void assert724AcknowledgesPullingBadChassis(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                "  <che CHID='724' action='U'>" +
                "    <position PPOS='YARD' CHASSIS='bad' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "//displayMsg[text()='bad is not a trailer']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);

        CheECState cheECState = che.getCheECState();
        HasTrailer hasTrailer = cheECState.getHasTrailerEnum();
        assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, hasTrailer);

        String attachedChassisId = cheECState.getAttachedChassisId();
        assertEquals("", attachedChassisId);
    }

    // TEST0000003 is an existing piece of equipment that is still rejected as a trailer. The
    // outcome must match the unknown-id case: same message format, same form, no trailer.
    private void assert724AcknowledgesPullingNonTrailerChassis(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                "  <che CHID='724' action='U'>" +
                "    <position PPOS='YARD' CHASSIS='TEST0000003' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "//displayMsg[text()='TEST0000003 is not a trailer']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);

        CheECState cheECState = che.getCheECState();
        HasTrailer hasTrailer = cheECState.getHasTrailerEnum();
        assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, hasTrailer);

        String attachedChassisId = cheECState.getAttachedChassisId();
        assertEquals("", attachedChassisId);
    }

    // A valid chassis, TEST0000001, moves the truck to FORM_TRUCK_EMPTY_TO_ORIGIN with a planned
    // job for TEST0000002. The truck is marked as having that specific trailer.
    private void assert724AcknowledgesPullingSpecificChassis(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                "  <che CHID='724' action='U'>" +
                "    <position PPOS='YARD' CHASSIS='TEST0000001' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                inContext);

        // Each 2609 request checks one part of the response. The two requests below check the
        // planned job stage and then the container it carries.
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//job[@moveStage='PLANNED']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//container[@EQID='TEST0000002']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);
        // After a specific trailer is accepted, the job step is heading to a row to collect a
        // container.
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        CheECState cheECState = che.getCheECState();
        HasTrailer hasTrailer = cheECState.getHasTrailerEnum();
        // HAS_SPECIFIC_TRAILER is expected here, not HAS_A_TRAILER, because a particular chassis
        // id was named.
        assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, hasTrailer);

        String attachedChassisId = cheECState.getAttachedChassisId();
        assertEquals("TEST0000001", attachedChassisId);
    }

    // Truck 724 arrives at 303A02.A and must reach FORM_TRUCK_EMPTY_AT_ORIGIN with one unit of
    // work. The job moves TEST0000001 from row position 303A01.A to 331A01.A.
    private void assertDrive724EmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"  +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='303A02.A'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//work[@count='1']",
                inContext);

        // The refreshed response reports the chassis as BOMBCART, not the id the truck fetched
        // with.
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//che[@CHASSIS='BOMBCART']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//container[@EQID='TEST0000001']",
                inContext);
        // The next four requests check the source position and then the destination position. Both
        // are reported as YardRow areas.
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//position[@PPOS='303A01.A']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//position[@AREA_TYPE='YardRow']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//position[@PPOS='331A01.A']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//position[@AREA_TYPE='YardRow']",
                inContext);

        // Arriving at the row changes the job step from TO_ROW to AT_ROW_TO_COLLECT_CNTR. The
        // container is not yet loaded.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Truck 150 follows the same empty-to-origin flow. Here the positions are yard blocks (AF211
    // as source, 269C as destination), not yard rows.
    private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"  +
                "  <che CHID='150' action='B'>" +
                "    <position PPOS='AF211'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//work[@count='1']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//container[@EQID='TEST0000001']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@PPOS='AF211']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@AREA_TYPE='YardBlock']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@PPOS='269C']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@AREA_TYPE='YardBlock']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // The truck pulls the laden chassis itself at the spot, with no crane lift. The truck's
    // CHASSIS becomes TEST0000003 and the container's position becomes the truck, 150, as an ITV
    // area.
    private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='150' action='Pull' >" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='AF211' />" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//work[@count='1']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//che[@CHASSIS='TEST0000003']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//container[@EQID='TEST0000001']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@PPOS='150']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@AREA_TYPE='ITV']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@PPOS='269C']",
                inContext);
        // The destination 269C is now reported as YardRowWheeled, the area type used for a chassis
        // that is parked with its load.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@AREA_TYPE='YardRowWheeled']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        // After the pull, the truck is heading to drop the container. This is the same job step a
        // crane load onto the truck leads to.
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Crane 720 accepts the lift job for TEST0000001 from its job list, which opens the dispatch
    // form.
    private void pickLiftJobOnRmgChe720(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']",
                inContext);
    }

    // Crane 720 completes the lift onto truck 724 at the FWD slot. The crane returns to its job
    // list, and the truck is told about the change by a broadcast, not by its own request.
    private void placeContainerOn724(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD' />" +
                "    </container>" +
                "  </che>" +
                "</message>";


        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']",
                inContext);

        //Assert on the truck that is driving the load
        CheNaturalKey cheNaturalKey = CheNaturalKey.get("724");
        // The variable name says idle, but the state checked here is FORM_TRUCK_LADEN_TO_DEST. The
        // broadcast must send the truck to laden-to-destination.
        StateId formTruckIdleId = StateId.find("FORM_TRUCK_LADEN_TO_DEST");
        assertBroadcastMessageReceived(cheNaturalKey, formTruckIdleId, inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                inContext);
        // The container's position is now the truck id, 724. This shows the load is on the truck.
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//position[@PPOS='724']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Truck 724 arrives at 331A while laden. The container stays on the truck, at position 724,
    // until a crane takes it off.
    private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>",
                "//position[@PPOS='724']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Truck 150 arrives laden at the wheeled row 269C. The container stays at position 150 until
    // the chassis is parked.
    private void assertDriveLadenToWheeledRow(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='150' action='B'>" +
                "    <position PPOS='269C'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>",
                "//position[@PPOS='150']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // This check expects HAS_A_TRAILER, a trailer with no named chassis, not HAS_SPECIFIC_TRAILER.
    // It reads the state through getECState().
    private void assertTruckConnectedToNonSpecificChassis(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);
        assertEquals(HasTrailer.HAS_A_TRAILER, che.getECState().getHasTrailerEnum());
    }

    // Parking the laden chassis at 269C01 finishes the job. The truck goes idle and its attached
    // chassis id is cleared, because the chassis stays with the container.
    private void assert150ParkLadenChassisAtSpot(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='150' action='Park'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='269C01'/>" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_IDLE']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

        CheECState cheECState = che.getCheECState();
        String chassisID = cheECState.getAttachedChassisId();
        assertEquals("", chassisID);

    }

    // Crane 721 accepts the job to take TEST0000001 off the truck. The refreshed response must
    // give the container's source position as truck 724.
    private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
        		"</message>",
                "//position[@PPOS='724']",
                inContext);
    }

    // Crane 721 puts the container at 331A01.A in the CTR slot. A broadcast sends truck 724 to
    // idle, and the truck still reports BOMBCART as its chassis.
    private void placeContainerInYardOnRmgChe721(IEcn4Context inContext) throws Exception {
        String inputMsg =
        		"<message type='2630' MSID='8'>" +
        		"  <che CHID='721' action='C'>" +
        		"    <container EQID='TEST0000001'>" +
        		"      <position PPOS='331A01.A' JPOS='CTR' />" +
        		"    </container>" +
        		"  </che>" +
        		"</message>";


        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']",
                inContext);

        //Assert on the truck that is driving the load
        CheNaturalKey cheNaturalKey = CheNaturalKey.get("724");
        // The expected broadcast comes before the explicit 2609 check. The truck must have been
        // pushed into idle, not only have idle returned when asked.
        StateId formTruckIdleId = StateId.find("FORM_TRUCK_IDLE");
        assertBroadcastMessageReceived(cheNaturalKey, formTruckIdleId, inContext);
        assertMessageRequestResponseXPath(
        		"<message type='2609' MSID='8'>" +
        		"  <che CHID='724'/>" +
        		"</message>",
                "/message[@formId='FORM_TRUCK_IDLE']",
                inContext);
        assertMessageRequestResponseXPath(
        		"<message type='2609' MSID='8'>" +
        		"  <che CHID='724'/>" +
        		"</message>",
                "//che[@CHASSIS='BOMBCART']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
        assertNotNull(che);
        // The job step must be IDLE after the crane takes the container, which confirms the
        // truck's job is closed.
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    }
}
