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
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Each test pulls a chassis other than the nominated one for truck 724. It checks the form
 * response and then the truck's trailer state: HAS_SPECIFIC_TRAILER when the pull is accepted,
 * HAS_NOMINATED_TRAILER when it is rejected.
 */
@Test(groups = "xmlrdt")
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    /**
     * Natural keys of the test containers. TEST0000001 is the chassis pulled in most cases,
     * TEST0000002 is the container nominated for the truck, and TEST0000003 is the nominated
     * chassis.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * The key values must match work instructions in the DEFAULT test configuration; they are
     * looked up, not created.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testTruckPullsBareUnusedChassisDifferentToNominated() {
        // Each test runs in its own CacheTemplate with the DEFAULT configuration, so changes made
        // during setup do not carry over between tests.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context inContext = inBootstrap.getContext();
                // Sets both the CONTAINER_GKEY and CONTAINER_PKEY of instructions 1 and 3 to 0,
                // clearing their container links. Instruction 2 is left as is and is the one
                // passed to prepareNominatedChassis.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                // Define EMPTY CHASSIS - OK
                prepareChassis("TEST0000001", inContext);
                // - BUT other chassis is different to the nominated trailer
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), inContext);
                prepareTrucks(inContext);

                // Checks the truck receives the nominated chassis job before any pull is
                // attempted.
                assertReceiveNominatedChassisJob(inContext);
                // Runs only after the nominated job has been confirmed, so the pull is made
                // against a truck that already has a nominated chassis.
                pullSpecificChassis(inContext);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                                  "  <che CHID='724' action='Pull'>" +
                                  "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                                  "  </che>" +
                                  "</message>";
                // The request carries formId FORM_TRUCK_FETCH_TRAILER; the response must contain
                // 'No Error' for the pull to go through.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext
                );
                // Truck now pulls the bare chassis
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//che[@CHASSIS='TEST0000001']",
                        inContext
                );
                // A second poll with the same request now moves the truck to
                // FORM_TRUCK_EMPTY_TO_ORIGIN; the first poll only confirms the attached chassis,
                // so these two checks depend on their order.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext
                );
                // The truck's state is read back from the domain model rather than from the
                // response, so what the handler stored is checked too.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                // A successful pull of a chassis other than the nominated one is recorded as
                // HAS_SPECIFIC_TRAILER, not HAS_NOMINATED_TRAILER, and the attached id becomes the
                // pulled chassis.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
                TestCase.assertEquals("TEST0000001", trail);
            }
        };
        // Initialises the cache and then runs execute; the assertions take effect only through
        // this call.
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsNonExistentChassisDifferentToNominated() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context inContext = inBootstrap.getContext();
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                // - BUT other chassis is different to the nominated trailer
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), inContext);
                prepareTrucks(inContext);

                assertReceiveNominatedChassisJob(inContext);
                pullSpecificChassis(inContext);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                                  "  <che CHID='724' action='Pull'>" +
                                  "    <position PPOS='AF211' CHASSIS='TEST0000004' />" +
                                  "  </che>" +
                                  "</message>";
                // A chassis that does not exist is rejected as not being a trailer
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'TEST0000004 is not a trailer')]",
                        inContext
                );
                // Truck still pulls the nominated chassis
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                // A rejected pull leaves the nominated state untouched: HAS_NOMINATED_TRAILER with
                // the nominated chassis TEST0000003.
                TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer);
                TestCase.assertEquals("TEST0000003", trail);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsWrongLengthChassisDifferentToNominated() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context inContext = inBootstrap.getContext();
                // Same key clearing as in the other tests; it must run before the nominated
                // chassis and trucks are prepared so they see the cleared instructions.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                // Change the second container's equipment type to 4310
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                // Gives the nominated container an equipment type the 20 foot chassis cannot take,
                // which is what the length check later reports.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, (Serializable) "4310"), inContext);
                // Change EQUIPMENT_TYPE of the first container to be a 20 foot chassis
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, (Serializable) "CH20"), inContext);
                // Q_EQUIPMENT_TYPE 'C' is set together with CH20 so that isChassis() holds below;
                // the type string alone is not relied on for that.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(chassis.isChassis()); // Just checking!

                // - BUT other chassis is different to the nominated trailer
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), inContext);
                prepareTrucks(inContext);

                assertReceiveNominatedChassisJob(inContext);
                pullSpecificChassis(inContext);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                                  "  <che CHID='724' action='Pull'>" +
                                  "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                                  "  </che>" +
                                  "</message>";
                // The chassis can't be used because it's too short to pick up the container that is also nominated for the truck
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'Remaining free length of chassis TEST0000001(20) too small to take container TEST0000002')]",
                        inContext
                );
                // Truck still pulls the nominated chassis
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                // With formId FORM_TRUCK_FETCH_TRAILER the length check blocks the pull, so the
                // nominated trailer TEST0000003 remains attached.
                TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer);
                TestCase.assertEquals("TEST0000003", trail);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsWrongLengthChassisDifferentToNominatedPDS() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context inContext = inBootstrap.getContext();
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Serializable) 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Serializable) 0L), inContext);
                // Change the second container's equipment type to 4310
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, (Serializable) "4310"), inContext);
                // Change EQUIPMENT_TYPE of the first container to be a 20 foot chassis
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, (Serializable) "CH20"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(chassis.isChassis()); // Just checking!

                // - BUT other chassis is different to the nominated trailer
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), inContext);
                prepareTrucks(inContext);

                assertReceiveNominatedChassisJob(inContext);
                pullSpecificChassis(inContext);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                // Unlike the other tests, this request carries no formId, and that is the only
                // difference in this test's flow from the wrong-length test above.
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='724' action='Pull'>" +
                                  "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                                  "  </che>" +
                                  "</message>";
                // The chassis is reported as too short to pick up the container that is also nominated for the truck
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'Remaining free length of chassis TEST0000001(20) too small to take container TEST0000002')]",
                        inContext
                );
                // Follow-up poll; the form stays FORM_TRUCK_FETCH_TRAILER here as well, so the
                // form alone does not tell this case from the rejected one.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                        inContext
                );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                // Without the formId the pull is still recorded: the truck ends up with the 20
                // foot chassis as its specific trailer, even though the length message was shown.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer);
                TestCase.assertEquals("TEST0000001", trail);
            }
        };
        template.initAndExecute();
    }

}
