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
 * Chassis pull workflow test cases: each test prepares trucks and chassis,
 * sends pull messages through the XML RDT command and checks the resulting
 * chassis attachments on the ches.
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
    public void testTruckPullsAttachedChassisDifferentToNominated(){
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                // clear the container keys on work instructions 1 and 3
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                // TEST0000001 must exist as a chassis before truck 720 can pull it. It is also the
                // chassis later contested by truck 724.
                prepareChassis("TEST0000001", context);

                // Truck 724 is nominated TEST0000003 through work instruction 2. Its nominated
                // state is what the final assertions check.
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2,
                                                                                        CheNaturalKey.get("724"), context);

                // The trucks are prepared after the chassis and the nomination, so they log on
                // against the state set up above.
                prepareTrucks(context);
                // truck 720 pulls chassis TEST0000001 while idle
                pullOtherSpecificChassis(context);

                // Truck 724 must hold its nominated-chassis job before it tries the conflicting
                // pull, so the pull is made from FORM_TRUCK_FETCH_TRAILER.
                assertReceiveNominatedChassisJob(context);
                // truck 724 tries to pull the chassis already attached to truck 720
                pullSpecificChassis(context);
            }

            private void pullOtherSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                // A pull from the idle form, with no job, attaches the chassis to the truck as a
                // specific trailer.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                // The 2609 request reads back the truck state. Its response must show the pulled
                // chassis on che 720.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//che[@CHASSIS='TEST0000001']", inContext);
                // Pulling while idle leaves the truck on the idle form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>"
                        , "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // HAS_SPECIFIC_TRAILER means a named chassis is attached, which is distinct from a
                // nominated trailer.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER,trailer1);
                TestCase.assertEquals("TEST0000001",trail1);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";

                // Under the default configuration a pull of a chassis already attached to another
                // truck is rejected, and the error text names the holding truck 720.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'TEST0000001 is not valid it is already being used by 720')]", inContext);
                // A rejected pull leaves truck 724 on the fetch-trailer form rather than advancing
                // it.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>"
                        , "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER,trailer1);
                TestCase.assertEquals("TEST0000001",trail1);

                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che2);
                HasTrailer trailer2 = che2.getCheECState().getHasTrailerEnum();
                String trail2 = che2.getCheECState().getAttachedChassisId();
                // Truck 724 keeps its nominated state and chassis TEST0000003 after the rejected
                // pull, so a failed pull changes neither truck.
                TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER,trailer2);
                TestCase.assertEquals("TEST0000003",trail2);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsAttachedChassisDifferentToNominatedAllowAttachedPull(){
        // ALLOW_ATTACHED_PULL is the only difference from the previous test, and it turns the same
        // rejected pull into a successful one.
        CacheTemplate template = new CacheTemplate(TestConfiguration.ALLOW_ATTACHED_PULL) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
                        WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareChassis("TEST0000001", context);
                prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2,
                                                                                                CheNaturalKey.get("724"), context);
                prepareTrucks(context);

                // truck 720 pulls chassis TEST0000001 while idle
                pullOtherSpecificChassis(context);

                // The nominated job must be in place here as well, because the pull is sent from
                // the fetch-trailer form.
                assertReceiveNominatedChassisJob(context);

                // truck 724 pulls the chassis attached to truck 720, which is allowed here
                pullSpecificChassis(context);
            }

            private void pullOtherSpecificChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//che[@CHASSIS='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>"
                        , "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER,trailer1);
                TestCase.assertEquals("TEST0000001",trail1);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";

                // With attached pulls allowed, the same message that fails under DEFAULT reports
                // no error.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                // After a successful pull, truck 724 moves from the fetch-trailer form to the
                // empty-to-origin form.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>"
                        , "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // Once the chassis is taken, truck 720 drops to HAS_A_TRAILER with an empty
                // chassis id, so it still counts as having a trailer but no specific one.
                TestCase.assertEquals(HasTrailer.HAS_A_TRAILER,trailer1);
                TestCase.assertEquals("",trail1);

                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che2);
                HasTrailer trailer2 = che2.getCheECState().getHasTrailerEnum();
                String trail2 = che2.getCheECState().getAttachedChassisId();
                // The chassis moves to truck 724 as a specific trailer, replacing its nominated
                // TEST0000003.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER,trailer2);
                TestCase.assertEquals("TEST0000001",trail2);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsHousekeepingChassisWorkflow(){
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                // Both blocks get the same yard block type, 3, so that the prepared move from
                // AF211 to CF241 is a housekeeping move between them.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                // Work instruction 1 moves TEST0000001 from AF211 to CF241. This gives truck 720
                // the housekeeping job.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

                prepareChassis("TEST0000001", context);

                prepareTrucks(context);

                // The housekeeping job must reach truck 720 before the pull, so the pull is sent
                // from the empty-to-origin form.
                assertReceiveHousekeepingJob(context);

                // truck 720 pulls chassis TEST0000001 for the housekeeping move
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                // Before the pull, truck 720 must have no trailer, so the attachment checked
                // afterwards can only come from this pull.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER,trailer);
                TestCase.assertEquals("",trail);

                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                // Here the chassis id matches the container's id, so a successful pull puts
                // TEST0000001 on the truck as the carried container.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//position[@PPOS='720']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>"
                        , "//position[@PPOS='CF241']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>"
                        , "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER,trailer1);
                TestCase.assertEquals("TEST0000001",trail1);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsPlannedHKChassisDifferentToDispatchedHousekeepingChassis(){
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);

                // Work instruction 3 must exist, because it is the plan that the swapped chassis
                // is matched against.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction);

                prepareChassis("TEST0000001", context);
                // TEST0000003 must exist as a chassis for the swap to go through.
                prepareChassis("TEST0000003", context);
                prepareTrucks(context);

                assertReceiveHousekeepingJob(context);

                // truck 720 pulls chassis TEST0000003 instead of the planned one
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";
                // Pulling a chassis other than the planned TEST0000001 is accepted as a swap. The
                // display message reports the swap rather than an error.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Container TEST0000001 is swapped with TEST0000003 yard-Admin 3')]", inContext);

                // After the swap, the job carries TEST0000003, so the work instruction now follows
                // the pulled chassis.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//position[@PPOS='720']", inContext);
                // The destination reported after the swap is L27, not the CF241 that was prepared
                // for TEST0000001, so it comes from the swapped unit's own setup.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>"
                        , "//position[@PPOS='L27']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>"
                        , "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                // This check is on truck 724, not 720. The swap must not hand a trailer to the
                // other truck.
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER,trailer1);
                TestCase.assertEquals("",trail1);
            }
        };
        template.initAndExecute();
    }


}
