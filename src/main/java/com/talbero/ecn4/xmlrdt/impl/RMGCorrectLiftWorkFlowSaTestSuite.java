/*
 * Runs one TestNG scenario in which a truck (720) and a twin-capable RMG (721) are logged in and
 * made available. Two containers are then set up as a twin vessel discharge, and a vesselDischarge
 * EcEvent places them on the truck. The RMG then fetches its job list, selects a container, lifts,
 * issues correctLift, confirms the other container and drops. The steps run in a fixed order
 * inside one CacheTemplate.execute. Each sends an XML message and checks the response by XPath
 * before the next runs, and all share the container natural keys and work instruction key holders
 * kept in fields.
 */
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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests the correct-lift workflow of an RMG handling a twin vessel discharge onto a truck.
 */

@Test(groups = {"xmlrdt"})
public class RMGCorrectLiftWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    // The whole scenario lives in the anonymous CacheTemplate's execute body, run once by
    // initAndExecute against TestConfiguration.DEFAULT.
    @Test
    public void testTkpsValueByEcParamTRKSSQForVesselDischarge() {

        (new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                //Set TRK_SSQ to ZERO
                DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1",
                        EcParameter.TRK_SSQ.getLiteral(), "0");

                // Test-preparation parameters.
                final IEcn4Context context = inBootstrap.getContext();
                // Each step relies on state left by the one before: the discharge event names
                // truck 720 prepared here, and the RMG steps work on the containers that event
                // placed on that truck.
                prepareTrucks(context, "720");
                prepareChe(context, true, CheKind.RMG, "721");
                preparepTwinVesselDischarge(context);
                // Runs after the twin discharge is prepared, because it reads the two work
                // instructions that preparation configured.
                assertDischargeTwinContainersTKPS(inBootstrap);
                assertTruckDispatch(context);
                assertDriveLadenToRow(context);
               //rmg gets the job list and dispatches the job
                joblistRMG("721", context);
                verifyBothcontainersDispatched(context, "TEST0000001");
                assertPdsLiftContainer(context);
                assertCorrectLift(context);
                assertConfirmContainer(context);
                assertDropContainer(context);

            }
        }).initAndExecute();
    }



    // Waits for the broadcast that moves truck 720 to FORM_TRUCK_LADEN_TO_DEST, then checks that a
    // type 2609 message for that truck lists both discharged containers.
    private void assertTruckDispatch(@NotNull IEcn4Context inContext) throws Exception {
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        // The combo gets dispatched
        String inputMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // The same request is sent twice, once per container, so each EQID is checked by its own
        // XPath.
        assertMessageRequestResponseXPath(
                inputMsg,
                "//container[@EQID='TEST0000001']",
                inContext);

        assertMessageRequestResponseXPath(
                inputMsg,
                "//container[@EQID='TEST0000002']",
                inContext);

    }

    // Reports truck 720 at row M27 with action B from the laden-to-destination form. It expects
    // the reply to switch to FORM_TRUCK_LADEN_AT_DEST and the truck to still carry both
    // containers.
    private void assertDriveLadenToRow(@NotNull IEcn4Context inContext)throws Exception {

        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='M27'/>" +
                "    <position PPOS='M27'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId = 'FORM_TRUCK_LADEN_AT_DEST']",
                inContext);

        // The combo gets dispatched
        String checkMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        assertMessageRequestResponseXPath(
                checkMsg,
                "//container[@EQID='TEST0000001']",
                inContext);

        assertMessageRequestResponseXPath(
                checkMsg,
                "//container[@EQID='TEST0000002']",
                inContext);

    }

    // Sends the vesselDischarge event straight to an EcEventMessageProcessor inside an envelope
    // built with 20010, rather than as an RDT XML message. It then checks that the reply is a
    // successful "response" node and reads where each container landed on the truck's carriage.
    private void assertDischargeTwinContainersTKPS(@NotNull Ecn4Bootstrap inBootstrap) {
        //Build the Bento Node
        // <EcEvent>
        //  <eventSubjects>
        //      <eventSubject> eventEquipment, eventLane, eventChe
        //      <eventSubject> eventEquipment, eventLane, eventChe
        //  </eventSubjects>
        // </EcEvent>

        BentoNode requestNode = new BentoNode("EcEvent");
        // The top-level eventChe is K31, while each eventSubject names truck 720 as its own
        // eventChe, both on lane 0.
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");
        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode fwdContainerSubjectNode = new BentoNode("eventSubject");
        fwdContainerSubjectNode.addString("eventEquipment", "TEST0000001");
        fwdContainerSubjectNode.addString("eventLane", "0");
        fwdContainerSubjectNode.addString("eventChe", "720");
        subjectsNode.addChildNode(fwdContainerSubjectNode);

        BentoNode aftContaonerSubjectNode = new BentoNode("eventSubject");
        aftContaonerSubjectNode.addString("eventEquipment", "TEST0000002");
        aftContaonerSubjectNode.addString("eventLane", "0");
        aftContaonerSubjectNode.addString("eventChe", "720");
        subjectsNode.addChildNode(aftContaonerSubjectNode);

        requestNode.addChildNode(subjectsNode);
        logNode(requestNode, "Bento request");

        // Both work instructions are fetched before the event is processed, and the slot
        // assertions below read container positions through these same objects afterwards.
        WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                _workInstructionKeyHolder1.getKey(), inBootstrap.getContext()
        );
        assertNotNull(workInstruction1);
        WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                _workInstructionKeyHolder2.getKey(), inBootstrap.getContext()
        );
        assertNotNull(workInstruction2);


        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());

        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");


        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
        // With TRK_SSQ set to 0 at the start of the test, the forward container TEST0000001 is
        // expected in carriage slot 1 and the aft container TEST0000002 in slot 3.
        assertEquals("1", workInstruction1.getContainer().getPosition().getLocSlotOnCarriage().toString());
        assertEquals("3", workInstruction2.getContainer().getPosition().getLocSlotOnCarriage().toString());

    }

    // Moves both containers to positions 05082 and 05083, checking each plan, and links the two
    // work instructions as a twin discharge with 1L. It then gives both prioritization 'D', puts
    // both containers on vessel TESTVSL with location type 'V', and sets the work instructions'
    // move kind to DSCH.
    private void preparepTwinVesselDischarge(IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "05082", inContext);
        assertContainerPlan(_containerNaturalKey1, true, inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "05083", inContext);
        assertContainerPlan(_containerNaturalKey2, true, inContext);

        WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolder1,
                _workInstructionKeyHolder2,
                1L,
                inContext
        );
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
        // One map is reused for both container positions; the second pair of puts writes the same
        // LOC_TYPE and LOC_ID values again.
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();

        Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(fwdContainer);
        ContainerPosition fwdContainerPosition = fwdContainer.getContainerPosition();
        assertNotNull(fwdContainerPosition);
        map.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
        map.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(fwdContainerPosition, map, inContext);


        Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        assertNotNull(aftContainer);
        ContainerPosition aftContainerPosition = aftContainer.getContainerPosition();
        assertNotNull(aftContainerPosition);
        map.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
        map.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(aftContainerPosition, map, inContext);

        // A fresh map replaces the position one, so only MOVE_KIND is applied to the work
        // instructions and no container-position metafields are.
        map= new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
        DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, map, inContext);
    }

    // For each given id, the equipment is turned into a truck by writing its kind and operating
    // mode fields directly, then logged in and made available. The varargs allow several trucks,
    // but this test passes only 720.
    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            //set chekind truck
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);

            // The private fields are set by name through Ecn4Util.setValue and hold the enum
            // ordinal as a long, hence the casts.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

    // Sends a FORM_LOGIN message (type 2632, AVAL 'L') for the given equipment. Only the presence
    // of a response document is checked, not its content.
    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {

        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);

        assertNotNull(outputMessage);
    }


    // Moves the truck out of FORM_TRUCK_UNAVAILABLE with AVAL 'A' and TRAL 'Y'. As with login,
    // only a non-null reply is asserted.
    private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {

        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);

        assertNotNull(outputMessage);
    }


    // Sets the lift CHE's twin-lift flag through a metafield update, and writes its kind and the
    // REQUIRE_HANDLER operating mode straight into fields. It then logs the CHE in and makes it
    // available using its short name, which here is expected to match the id used in later
    // messages.
    private void prepareChe(@NotNull IEcn4Context inContext, boolean inIsTwinCap, @NotNull CheKind inCheKind, @NotNull String inCheId) {

        final CheNaturalKey cheNaturalKey = CheNaturalKey.get(inCheId);
        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
        assertNotNull(liftChe);
        DomainModelTestUtil.update(liftChe, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, inIsTwinCap), inContext);

        Ecn4Util.setValue(liftChe, "_cheKind", (long) inCheKind.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

        loginEquipment(liftChe.getShortName(), inContext);
        becomeAvailableRMG(inContext, liftChe.getShortName());
    }

    // The RMG variant starts from FORM_UNAVAILABLE and sends no TRAL attribute, unlike the truck
    // version.
    private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);

        assertNotNull(outputMessage);
    }

    // Requests the job list from FORM_IDLE (type 2724) and expects FORM_JOB_LIST. It then checks
    // that a type 2609 message for CHE 721 shows a display message containing 'No Error'.
    private void joblistRMG(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']",
                inContext);

        // after the job list, the RMG reports no error
        String checkMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>";

        assertMessageRequestResponseXPath(
                checkMsg,
                "//displayMsg[contains(.,'No Error')]",
                inContext);
    }

    // Selects inSelContainer from the job list with action 'A' and expects FORM_DISPATCH. It then
    // checks that a type 2609 message for CHE 721 reports no error and a job holding the selected
    // container.
    private void verifyBothcontainersDispatched(IEcn4Context inContext, String inSelContainer) throws Exception {

        String inputMsg_au = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='721' action='A'>" +
                "    <container EQID='" + inSelContainer + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg_au,
                "/message[@formId='FORM_DISPATCH']",
                inContext
        );

        String checkMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>";

        assertMessageRequestResponseXPath(
                checkMsg,
                "//displayMsg[contains(.,'No Error')]",
                inContext);

        assertMessageRequestResponseXPath(
                checkMsg,
                "/message/che/work/job/container[@EQID='" + inSelContainer + "']", //assert twin lifted container
                inContext
        );


        // This last check resends the selection message itself rather than the 2609 message, and
        // expects exactly one work element.
        assertMessageRequestResponseXPath(
                inputMsg_au,
                "/message/che/work[@count='1']",
                inContext
        );


    }

    // Reports the RMG lifting from truck 720 at TKPS 1, forward job position, with no yard slot.
    // The reply should move to FORM_DISPATCH_LIFTED with one work item for TEST0000001, which is
    // the container asserted in carriage slot 1 after the discharge event.
    private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='721' action='L' SPOS='T'>" +
                "       <position PPOS='NO_SLOT' CHID='720' TKPS='1' JPOS='FWD'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);


        String checkMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>";

        assertMessageRequestResponseXPath(
                checkMsg,
                "//work[@count='1']",
                inContext);

        assertMessageRequestResponseXPath(
                checkMsg,
                "/message/che/work/job/container[@EQID='TEST0000001']",
                inContext);

    }

    // Sends correctLift from FORM_DISPATCH_LIFTED and expects FORM_CONFIRM_CONTAINER. The
    // follow-up 2609 reply must hold a one-entry option list and still mention TEST0000001.
    private void assertCorrectLift(@NotNull IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='27'>" +
                "  <che CHID='721' action='correctLift'/>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId = 'FORM_CONFIRM_CONTAINER']", inContext);

        String checkMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>";


        assertMessageRequestResponseXPath(
                checkMsg,
                "//option-list[@count='1']",
                inContext);

        assertMessageRequestResponseXPath(
                checkMsg,
                "//container[@EQID='TEST0000001']",
                inContext);
    }

    // Confirms TEST0000002 at job position CTR with a type 2631 message. The RMG returns to
    // FORM_DISPATCH_LIFTED, still with one work item, which now names TEST0000002 instead of the
    // container it originally lifted.
    private void assertConfirmContainer(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='27'>" +
                "  <che CHID='721'>" +
                "    <container EQID='TEST0000002' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId = 'FORM_DISPATCH_LIFTED']", inContext);

        String checkMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='721'/>" +
                "</message>";

        assertMessageRequestResponseXPath(
                checkMsg,
                "//work[@count='1']",
                inContext);

        assertMessageRequestResponseXPath(
                checkMsg,
                "//container[@EQID='TEST0000002']",
                inContext);

    }

    // Drops at yard position 331A04.A with action 'D'. The RMG goes back to FORM_JOB_LIST, truck
    // 720 must receive the broadcast to FORM_TRUCK_IDLE, and its EC state job step must read IDLE.
    private void assertDropContainer(@NotNull IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2630' MSID='27'>" +
                "  <che CHID='721' action='D'>" +
                "       <position PPOS='331A04.A' JPOS='FWD'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId = 'FORM_JOB_LIST']", inContext);

        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE,che.getCheECState().getJobStepStateEnum());


    }

    // Natural keys of the two twin containers, used to reposition and look them up during
    // preparation; the same EQIDs appear literally in the XML messages.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    // Work instruction key holders with fixed keys, linked as twins in preparation and later read
    // back to check the carriage slots.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

}
