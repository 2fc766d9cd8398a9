package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

import static com.talbero.ecn4.model.impl.DomainModelTestUtil.update;
import static com.talbero.ecn4.model.impl.DomainModelTestUtil.updateContainerPosition;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

/**
 * Tests for truck and chassis pull and park workflows over XML RDT commands.
 */
@Test(groups = "xmlrdt")

public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testTruckForPulledParkBareChassisWhenDispatchedLadenContainer() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // Yard blocks of type AF and CF
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                mountContainerOntoChassis(context);
                prepareTrucks(context);
                // TEST0000001 is turned into a chassis here, so it must be given a slot, 293A06,
                // afterwards for the pull at that position to find it.
                prepareChassis("TEST0000001", context);
                updateContainerPosition(_containerNaturalKey1, "293A06", context);
                Container container = getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                // Only work instruction 3 is dispatched to the truck, but container 3 must exist
                // before the instructions are prepared, so this fails fast if it is missing.
                assertNotNull(container);
                prepareWorkInstructions(context);
                // The truck expects FORM_TRUCK_EMPTY_TO_ORIGIN here, which also checks its job
                // step is TO_ROW_TO_COLLECT_CNTR before the chassis is pulled while the job is
                // still open.
                assertReceiveJobOnTruck("724", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);

                // Detach work instruction 1 from its container
                final Map<MetafieldId, Object> fieldChanges1 = Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                // Container gkey and pkey are cleared in two separate updates, each a single-entry
                // map, so instruction 1 no longer refers to TEST0000001 while that unit is pulled
                // as a chassis.
                update(_workInstructionKeyHolder1, fieldChanges1, context);
                final Map<MetafieldId, Object> fieldChanges2 = Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
                update(_workInstructionKeyHolder1, fieldChanges2, context);

                // Pull the chassis even when there is a job on the truck
                pullChassis("724", "293A06", "FORM_TRUCK_PARK_TRAILER", context);

                // Parking without a position is rejected
                assertAcknowledgesParkingChassisWithEmptySLot("724", "", "Invalid position for park", context);

                // Allow parking at 293A05, after which the truck no longer has a chassis
                setMoveKindsAllowed("293A05", "TTTTTTTTTT", context);
                assertAcknowledgesParkingChassis("724", "293A05", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);

            }

            // The park request is sent on FORM_TRUCK_PARK_TRAILER, and the reply must switch to
            // the expected form. A follow-up 2609 request for truck 724 must report "No Error",
            // and the truck must end up with no trailer.
            private void assertAcknowledgesParkingChassis(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext)
                    throws IOException, SAXException, XpathException {
                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                                "  <che CHID='" + inTruckId + "' action='Park'>" +
                                "    <position PPOS='" + inLocation + "'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
                // The follow-up request is always sent for truck 724, whatever inTruckId is, so
                // callers only pass 724.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
                final Che che1 = getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
                assertNotNull(che1);
                final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
            }

            // Both the equipment type BC40 and the type qualifier 'C' are set, in that order. The
            // isChassis assertion confirms the pair is enough for the unit to count as a chassis.
            private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
                final Container container = getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(container);
                final Map<MetafieldId, Object> fieldChanges = Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40");
                update(container, fieldChanges, inContext);
                final Map<MetafieldId, Object> fieldChanges2 = Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C');
                update(container, fieldChanges2, inContext);
                assertTrue(container.isChassis());
            }

            // Container 3 is put on chassis TEST0000004 at slot 293A08, which is the origin slot
            // that prepareWorkInstructions gives to instruction 3.
            private void mountContainerOntoChassis(IEcn4Context inContext) {
                final Container container = getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                assertNotNull(container);
                update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);

                final Map<MetafieldId, Object> fieldChanges = new HashMap<>();
                fieldChanges.put(ContainerPositionBizMetafield.LOC_SLOT, "293A08");
                update(container.getContainerPosition(), fieldChanges, inContext);
            }

            // Instruction 3 becomes a yard move from 293A08 to 228A02.1. It is placed on the
            // yard-Admin queue with move number 1.0 so that it can be dispatched to the truck.
            private void prepareWorkInstructions(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, // equipmentId
                        "293A08", // orgSlot
                        _workInstructionKeyHolder3, // workInstructionKeyHolder
                        "228A02.1", // inDestinationLocation
                        inContext
                );

                final WorkQueue workQueue = getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
                assertNotNull(workQueue);

                final Map<MetafieldId, Object> fieldChanges = Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name());
                update(_workInstructionKeyHolder3, fieldChanges, inContext);
                final Map<MetafieldId, Object> fieldChanges2 = Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey());
                update(_workInstructionKeyHolder3, fieldChanges2, inContext);
                final Map<MetafieldId, Object> fieldChanges3 = Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0);
                update(_workInstructionKeyHolder3, fieldChanges3, inContext);
            }

            // Only instruction 3 is dispatched. The job step is checked only when the expected
            // form is FORM_TRUCK_EMPTY_TO_ORIGIN, because other forms imply other steps.
            private void assertReceiveJobOnTruck(String inTruckId, String inExpectedForm, IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException
            {
                assertFormAfterDispatchXpath(CheNaturalKey.get(inTruckId),
                        Arrays.asList(_workInstructionKeyHolder3),
                        "/message[@formId='" + inExpectedForm + "']", inContext);
                final Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
                assertNotNull(che);
                if ("FORM_TRUCK_EMPTY_TO_ORIGIN".equals(inExpectedForm)) {
                    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
                }
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // This pulls by chassis id with an empty PPOS. The key is put into the XML through its
            // toString form.
            private void pullByChassisId(String inTruckId, ContainerNaturalKey inContainerNaturalKey, IEcn4Context inContext) throws IOException, SAXException, XpathException {

                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + inTruckId + "' action='Pull'>" +
                        "    <position PPOS='' CHASSIS='" + inContainerNaturalKey + "' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
            }

            // The same request is sent twice, once to check the form and once to check the
            // message, so whatever the park handler does must give the same result when it is
            // repeated.
            private void assertAcknowledgesParkingChassisWithEmptySLot(String inTruckId, String inParkLocation, String inMessage, IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='" + inTruckId + "' action='Park'>" +
                        "    <position PPOS='" + inParkLocation + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'" + inMessage + "')]", inContext);
                final Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che);
            }

            // JPOS='CTR' places the pulled chassis in the centre position. The reply must carry
            // the expected form, and afterwards the truck must hold TEST0000001 as a specific
            // trailer.
            private void pullChassis(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String inputMsg =
                        "<message type='2630'  MSID='8'>" +
                        "  <che CHID='" + inTruckId + "' action='Pull'>" +
                        "    <position PPOS='" + inLocation + "' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

                final Che che1 = getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
                assertNotNull(che1);
                final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                assertEquals(_containerNaturalKey1.toString(), che1.getECState().getAttachedChassisId());
            }
        };
        template.initAndExecute();
    }


    @Test
    public void testTruckPullsLadenChassisDifferentToNominated() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException
            {

                IEcn4Context context = inBootstrap.getContext();
                // Detach work instructions 1 and 3 from their containers
                final Map<MetafieldId, Object> fieldChanges4 = Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                update(_workInstructionKeyHolder1, fieldChanges4, context);
                final Map<MetafieldId, Object> fieldChanges5 = Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
                update(_workInstructionKeyHolder1, fieldChanges5, context);
                final Map<MetafieldId, Object> fieldChanges6 = Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                update(_workInstructionKeyHolder3, fieldChanges6, context);
                final Map<MetafieldId, Object> fieldChanges7 = Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
                update(_workInstructionKeyHolder3, fieldChanges7, context);

                // Mount a container onto a chassis other than the nominated one
                mountContainerOntoChassis(context);

                // TEST0000003 is nominated as the chassis for instruction 2 and truck 724. The
                // attached chassis check in pullSpecificChassis depends on this nomination.
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

                // The trucks are prepared after the nomination, as this order is what the
                // following dispatch assertion runs against.
                prepareTrucks(context);

                assertReceiveNominatedChassisJob(context);

                pullSpecificChassis(context);

            }

            private void mountContainerOntoChassis(IEcn4Context inContext) {
                final Container container1 = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container1);
                update(container1, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);
                final Map<MetafieldId, Object> fieldChanges = new HashMap<>();
                fieldChanges.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
                update(container1.getContainerPosition(), fieldChanges, inContext);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException
            {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                    "  <che CHID='724' action='Pull'>" +
                    "    <container EQID='TEST0000001' />" +
                    "    <position PPOS='293A05'/>" + 
                    "  </che>" +
                    "</message>";

                // Pulling TEST0000001 must be refused because a container is mounted on it, and
                // the error text must name the laden unit.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Pull not allowed: attempting to pull chassis laden with TEST0000001')]", inContext);

                // After the refusal the truck has to stay on the fetch-trailer form, with
                // TEST0000003 still attached as the nominated trailer.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",  "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

                final Che che1 = getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(che1);
                final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
                final String trail1 = che1.getCheECState().getAttachedChassisId();
                assertEquals("TEST0000003", trail1);
            }
        };
        template.initAndExecute();
    }

}
