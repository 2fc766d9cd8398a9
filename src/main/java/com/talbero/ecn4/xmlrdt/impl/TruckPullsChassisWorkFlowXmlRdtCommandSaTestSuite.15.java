package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * This test cases created to test XmlRdtCommandSAs with some work flow scenarios
 */
@Test(groups = { "xmlrdt" })
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Ids shared by every test; each one builds its own state from them through its CacheTemplate.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * To test that a truck pulling a bare chassis at a transfer zone position gets the chassis attached
     * and continues with the move.
     */
    @Test
    public void testTruckPullsASCTransferZoneBareChassisWithWIFromIdleNonProtectedBin() {
        // Each test runs inside its own CacheTemplate, and initAndExecute sets up the cache before
        // calling execute.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            private static final String CHASSIS_POSITION = "L21A01";

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();

                // The move starts at L21A01, the position later pulled, and the work instruction
                // is what the truck is expected to carry on with.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "L21A01", _workInstructionKeyHolder1, "L27A01", context);

                prepareChassisAtPosition("TEST0000001", "L21A01", context);
                prepareTrucks(context);

                pullChassisAtLocation(context);
            }

            private void prepareChassisAtPosition(@NotNull final String inEquipmentID, @NotNull final String inPosition, final IEcn4Context inContext) {
                final ContainerNaturalKey chassisNaturalKey = ContainerNaturalKey.get(inEquipmentID);
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(chassisNaturalKey, inContext);
                TestCase.assertNotNull(container);
                // Both the equipment type and its qualifier are set before the position, and the
                // isChassis assertion below confirms the pair makes the equipment count as a
                // chassis.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                // The chassis is placed at the same slot as the container's move origin, so the
                // pull by position alone, with no CHASSIS attribute, finds it.
                DomainModelTestUtil.updateContainerPosition(chassisNaturalKey, inPosition, inContext);
                TestCase.assertTrue(container.isChassis());
            }

            private void pullChassisAtLocation(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='L21A01' />" +
                        "  </che>" +
                        "</message>";
                // The Pull request names only a position, so the chassis has to be resolved from
                // what stands at L21A01.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                // The follow-up request for the same CHID returns the truck's current form; after
                // a successful pull it must be the laden-to-destination form.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);

                 CheECState cheECState = che.getCheECState();
                // The job step must have moved on to collecting the container, proving the pull
                // also advanced the work and not just the trailer state.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                final WorkInstruction workInstruction = getNextWorkInstruction(container, inContext);
                TestCase.assertNotNull(workInstruction);
                final WorkExecution workExecution = workInstruction.getWorkExecution();
                // The move stage of the container's next work instruction must be carry-underway
                // once the chassis is attached.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());

            }
        };
        template.initAndExecute();

    }

    //To test that a truck without trailer cannot pull a chassis reserved for a nominated move.
    @Test
    public void testTruckPullsBareNominatedChassisFromIdle() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();
                prepareNominatedChassis(_containerNaturalKey1, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("720"), context);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(container);
                final Map<MetafieldId, Object> mapC = new HashMap<>();
                // The nominated container is moved to 293A05, the same slot the pull request names
                // in PPOS, so the truck pulls at the place where that container sits.
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

                prepareChassis("TEST0000001", context);
                prepareTrucks(context);

                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='293A05' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                // The chassis is tied to the nominated move, so the pull must be refused with a
                // message naming the chassis id.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Pull not allowed for reserved trailer: TEST0000001')]", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                // A refused pull must not attach anything, so the truck stays without a trailer.
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);

            }
        };
        template.initAndExecute();
    }

    /**
     * To test that once the nominated move is completed the bare nominated chassis can be pulled.
     */
    @Test
    public void testTruckPullsBareNominatedChassisWithCompletedWI() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // detach the container from the first work instruction
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareNominatedChassis(_containerNaturalKey1, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("720"), context);

                // The second work instruction must already be complete before the pull, which is
                // what separates this case from the refused pull in
                // testTruckPullsBareNominatedChassisFromIdle.
                DomainModelTestUtil.assertCompleteWorkInstruction(_workInstructionKeyHolder2, context);

                prepareTrucks(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                // The same follow-up request is sent twice: first to check that the response
                // reports the attached chassis, then to check that the truck is still on the idle
                // form.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>", "//che[@CHASSIS='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
                // The attached chassis id must equal the id sent in the CHASSIS attribute.
                TestCase.assertEquals("TEST0000001", trail);
            }
        };
        template.initAndExecute();

    }

    /**
     * PDS - Post Discharge Storage.
     * To test that pulling a housekeeping chassis without a form id is refused.
     */
    @Test
    public void testTruckPullsHousekeepingChassisFromIdlePDS() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();
                // Both the origin block AF and the destination block CF get the same block type,
                // which is what makes the move a housekeeping one.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                //Setup move with housekeeping chassis
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

                prepareChassis("TEST0000001", context);

                prepareTrucks(context);

                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                // This request has no formId attribute, unlike the otherwise identical pull in
                // testTruckPullsHousekeepingChassisFromIdle, so the two tests differ only in that
                // attribute.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Pull not allowed for housekeeping trailer: TEST0000001')]", inContext);

                // After the refusal the truck must stay on the idle form.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                // Even though the pull was refused, the truck is expected to report the specific
                // trailer TEST0000001 here, while the variant sent with a formId expects no
                // trailer.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
                TestCase.assertEquals("TEST0000001", trail);
            }
        };
        template.initAndExecute();
    }

    /**
     * PDS - Post Discharge Storage.
     * To test that pulling a housekeeping chassis from idle is refused and the truck stays without trailer.
     */
    @Test
    public void testTruckPullsHousekeepingChassisFromIdle() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();
                // Same block setup as the PDS case, so that only the formId on the pull request
                // differs between the two tests.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                //Setup move with housekeeping chassis
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

                prepareChassis("TEST0000001", context);

                prepareTrucks(context);

                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Pull not allowed for housekeeping trailer: TEST0000001')]", inContext);

                // After the refusal the truck must stay on the idle form.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                // With the formId present, the refused pull leaves the truck with no trailer and
                // an empty attached chassis id.
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
                TestCase.assertEquals("", trail);
            }
        };
        template.initAndExecute();
    }
}
