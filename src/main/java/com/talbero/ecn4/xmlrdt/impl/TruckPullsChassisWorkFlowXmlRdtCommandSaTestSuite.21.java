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
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Collections;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * This test class tests the logic at the truck using a pav to pull a chassis to pull the container on.
 */
@Test(groups = "xmlrdt")
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Three containers: 1 is the housekeeping chassis the truck pulls, 2 is the container carried
     * on the truck and 3 is the nominated chassis it sits on.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    /**
     * Work instruction 1 moves the housekeeping chassis from AF211 to CF241, 2 belongs to the
     * nominated chassis setup, and 3 is stripped of its container below.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    /**
     * Under DISALLOW_RESERVED_PULL_CONFIRM_HK a pull of a housekeeping chassis other than the
     * nominated one is held for confirmation, and confirming it swaps the truck onto the pulled
     * chassis.
     */
    @Test
    public void testTruckPullsHousekeepingChassisDifferentToNominatedReservePullNotAllowedConfirmsPull() {
        // Each test builds its own cache through the template, so the setup below is repeated
        // rather than shared and the tests do not affect each other.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DISALLOW_RESERVED_PULL_CONFIRM_HK) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                // Blocks AF and CF are both set to the same type so that AF211 and CF241 resolve
                // to positions of the same kind.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                // The housekeeping move must exist before the nominated chassis is prepared,
                // because the pull below names AF211 and TEST0000001 from this move.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                //Remove the nominated chassis
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                // Both the gkey and the pkey are zeroed so that work instruction 3 carries no
                // container by either key.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                //Prepare the chassis
                prepareChassis("TEST0000001", context);
                // Truck 724 is given container 2 on nominated chassis 3, which is the state every
                // later assertion starts from.
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

                // Trucks must be prepared after the chassis setup, so that truck 724 already holds
                // its nominated trailer when it logs on.
                prepareTrucks(context);

                // The order is fixed: the truck must hold the nominated job before the pull, and
                // the pull must be pending before it is confirmed.
                assertReceiveNominatedChassisJob(context);
                pullSpecificChassis(context);
                confirmChassisPull(context);
            }

            // Message 2630 on the fetch trailer form asks truck 724 to pull TEST0000001 at AF211,
            // which differs from its nominated chassis.
            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' " +
                        "formId='FORM_TRUCK_FETCH_TRAILER' " +
                        "MSID='8'>" +
                            "  <che CHID='724' action='Pull'>" +
                            "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                            "  </che></message>";
                // With confirmation required, the reply is a prompt naming the intended chassis
                // location instead of 'No Error'.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Intended chassis is in M27D35.A, please confirm pull of housekeeping trailer: AF211 TEST0000001')]",
                        inContext);

                //Make sure the container is still on the truck
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);

                // Polling with 2609 shows the next form is the confirm pull form, so the pull is
                // pending and has not yet been applied.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='sample:FORM_CONFIRM_PULL']", inContext);

                // While the pull is pending the truck's state must still be the nominated trailer
                // TEST0000003.
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000003", trail1);
            }

            // Resending the same pull on the confirm form accepts the housekeeping chassis.
            private void confirmChassisPull(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' " +
                        "formId='sample:FORM_CONFIRM_PULL' " +
                        "MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                // After confirmation the truck reports TEST0000001 as its chassis.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "//che[@CHASSIS='TEST0000001']", inContext);

                // Once the chassis is taken the workflow moves on to the empty to origin form.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // The trailer state changes from nominated to specific and the attached id becomes
                // TEST0000001.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000001", trail1);
            }
        };

        template.initAndExecute();
    }

    /**
     * This test covers the same pending pull as above, but the driver cancels it and the truck
     * must keep its nominated chassis.
     */
    @Test
    public void testTruckPullsHousekeepingChassisDifferentToNominatedReservePullNotAllowedCancelsPull() {
        // The configuration is the same as in the confirm test, so both tests reach the same
        // confirm prompt.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DISALLOW_RESERVED_PULL_CONFIRM_HK) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                // The setup is the same as in the confirm test, so only the last step differs.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                //Remove the nominated chassis
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                //Prepare the chassis
                prepareChassis("TEST0000001", context);
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

                prepareTrucks(context);

                assertReceiveNominatedChassisJob(context);
                pullSpecificChassis(context);
                cancelChassisPull(context);
            }


            // These steps and assertions are the same as the pull step of the confirm test.
            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' " +
                        "formId='FORM_TRUCK_FETCH_TRAILER' " +
                        "MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Intended chassis is in M27D35.A, please confirm pull of housekeeping trailer: AF211 TEST0000001')]",
                        inContext);

                //Make sure the container is still on the truck
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='sample:FORM_CONFIRM_PULL']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000003", trail1);
            }

            // Action 'X' on the confirm form cancels the pull. It carries no position because no
            // chassis is taken.
            private void cancelChassisPull(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' " +
                        "formId='sample:FORM_CONFIRM_PULL' " +
                        "MSID='8'>" +
                        "  <che CHID='724' action='X'/></message>";
                // A cancel is accepted without error.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                // The container stays on the truck after the cancel.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);

                // The workflow returns to the fetch trailer form so the driver can pull again.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // The cancel leaves the state exactly as it was before the pull: nominated trailer
                // TEST0000003.
                TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000003", trail1);
            }
        };

        template.initAndExecute();
    }

    /**
     * Under DISALLOW_RESERVED_PULL alone, without the confirm option, the expected result is that
     * the different chassis is taken at once with no prompt.
     */
    @Test
    public void testTruckPullsHousekeepingChassisDifferentToNominatedReservePullNotAllowed() {
        // This configuration has no confirmation step for the pull.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DISALLOW_RESERVED_PULL) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                //Remove the nominated chassis
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                //Prepare the chassis
                prepareChassis("TEST0000001", context);
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

                prepareTrucks(context);

                assertReceiveNominatedChassisJob(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' " +
                        "formId='FORM_TRUCK_FETCH_TRAILER' " +
                        "MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che></message>";
                // The pull succeeds directly, so the reply is 'No Error' rather than a confirm
                // prompt.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "//che[@CHASSIS='TEST0000001']", inContext);

                // The workflow moves straight to the empty to origin form, without the confirm
                // pull form in between.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // The truck now holds the specific trailer TEST0000001 in place of the nominated
                // one.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000001", trail1);
            }
        };

        template.initAndExecute();
    }

    /**
     * With the default configuration the different chassis is pulled straight away. The assertions
     * here should match the reserve pull not allowed case.
     */
    @Test
    public void testTruckPullsHousekeepingChassisDifferentToNominated() {
        // The default configuration shows the same behaviour as DISALLOW_RESERVED_PULL for this
        // flow.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                //Remove the nominated chassis
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                //Prepare the chassis
                prepareChassis("TEST0000001", context);
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

                prepareTrucks(context);

                assertReceiveNominatedChassisJob(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' " +
                        "formId='FORM_TRUCK_FETCH_TRAILER' " +
                        "MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che></message>";
                // The pull succeeds directly with no confirm prompt.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "//che[@CHASSIS='TEST0000001']", inContext);

                // As in the other direct pull case, the next form is empty to origin.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // The final state is the specific trailer TEST0000001.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000001", trail1);
            }
        };

        template.initAndExecute();
    }
}
