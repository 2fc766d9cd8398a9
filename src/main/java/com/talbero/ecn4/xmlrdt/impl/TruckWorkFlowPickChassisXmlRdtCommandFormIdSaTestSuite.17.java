package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Truck work-flow tests where an RMG places a container on truck 724 and names the chassis in the
 * CHASSIS attribute; each test runs inside its own cache template, so state never carries over
 * between tests.
 */
@Test(groups = "xmlrdt2")
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testRMGPlacesContainerOnSpecificChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                //detach work instruction 1 from its container
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                // Both the gkey and the pkey are cleared; clearing only one would leave the work
                // instruction still linked to its container through the other.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                // TEST0000001 becomes the chassis that truck 724 fetches, and it is the only
                // CHASSIS value the later placements accept.
                prepareChassis("TEST0000001", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "329A01.A", _workInstructionKeyHolder2, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);
                prepareTrucks(context);

                // Order matters: the truck must be dispatched and must pull a chassis before the
                // RMGs log in, so that the RMG job list already holds the lift of TEST0000002.
                assertReceiveJobOn724RequiringChassisFetch(context);
                pullNonSpecificChassis(context);
                prepareRMGs(context);

                rmgJoblist(context,"720");
                pickLiftJobOnRmgChe720("TEST0000002", context);

                // The two rejected placements run before the valid one; each leaves truck 724 with
                // a trailer but no chassis id, which is the state the valid placement starts from.
                assertPlaceContainerOn724InvalidChassis(context);
                assertplaceContainerOn724InvalidContainerChassis(context);
                assertplaceContainerOn724ValidChassis(context);

                // The second lift and placement check that once TEST0000001 is attached to 724, it
                // is accepted again as the chassis for a further container.
                pickLiftJobOnRmgChe720("TEST0000003", context);
                assertplaceContainerT3On724ValidChassis(context);
            }

            /**
             * Dispatch TEST0000002 to 724.
             */
            private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);

                //broadcast to request a chassis
                assertBroadcastMessageReceived(CheNaturalKey.get("724"),
                        StateId.get("FORM_TRUCK_FETCH_TRAILER"),
                        inContext);
            }

            /**
             * Send a pull from 724.
             */
            private void pullNonSpecificChassis(IEcn4Context inContext) throws Exception {
                // The pull names only a yard position and no chassis id, so the truck gets a
                // trailer without a specific chassis being recorded.
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                                "  <che CHID='724' action='U'>" +
                                "    <position PPOS='YARD'/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            /**
             * Set RMG 720 and 721 as available.
             *
             */
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = {"720", "721"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // Kind and operating mode are written as ordinals widened to long, because
                    // setValue stores these fields as long values.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Clearing the pow reference and setting the pow to 0 leaves the RMG free of
                    // any pool of work, so it becomes available with nothing assigned.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    // Login must come before becoming available, and both are done for 720 and
                    // 721, although only 720 handles jobs later in the test.
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            /**
             * Trigger the job list of the given RMG.
             */
            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                // The CHID is spliced into the XML as it stands, so the id passed in must not
                // contain quotes or markup.
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            /**
             * Person selects the lift job of the given container on RMG 720.
             */
            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext)
                    throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='" + inContainerID + "'/>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            /**
             *  Now person places TEST0000002 on 724 with the invalid chassis 'bad'.
             */
            private void assertPlaceContainerOn724InvalidChassis(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='bad' JPOS='FWD' />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                // The same placement message is sent twice: the first response must carry the
                // trailer error text, and the second must come back on the dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='bad is not a trailer']", inContext);

                //not assigned a second job
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                //truck 724 goes empty to origin
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                // After a rejected chassis the truck still reports HAS_A_TRAILER from the earlier
                // pull, but the attached chassis id stays empty; the rejection must not record
                // "bad" on the truck.
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_A_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);
            }


            /**
             *  Now person places TEST0000002 on 724 with the container TEST0000003 as chassis.
             */
            private void assertplaceContainerOn724InvalidContainerChassis(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='TEST0000003' JPOS='FWD' />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                // A container id given as chassis is refused in the same way as an unknown id,
                // using the same message pattern of "<id> is not a trailer".
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='TEST0000003 is not a trailer']", inContext);

                //not assigned a second job
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

                //truck 724 goes empty to origin
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.HAS_A_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);
            }

            /**
             *  RMG places TEST0000002 on 724 which is carrying TEST0000001.
             */
            private void assertplaceContainerOn724ValidChassis(IEcn4Context inContext) throws Exception {
                String inputMsg1 =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='TEST0000001' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                // The valid placement returns the RMG to its job list, where TEST0000003 is still
                // waiting to be lifted.
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);

                //response states now carrying TEST0000001
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                String inputMsg2 =
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>";
                // The 2609 request from 724 must now report CHASSIS='TEST0000001', showing that
                // the chassis named at placement was attached to the truck.
                assertMessageRequestResponseXPath(inputMsg2, "//che[@CHASSIS='TEST0000001']", inContext);

                // The natural key is built again from its string form; this test also requires
                // that the chassis id was written onto the container itself, not only onto the
                // truck.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey2.toString()),
                        inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("TEST0000001".toString(), container.getValue(ContainerArgoBizMetafield.CHASSIS));
            }

            /**
             *  RMG places TEST0000003 on 724 which is carrying TEST0000001.
             */
            private void assertplaceContainerT3On724ValidChassis(IEcn4Context inContext) throws Exception {
                String inputMsg1 =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000003'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='TEST0000001' JPOS='FWD' />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);

                //response states now carrying TEST0000001
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                String inputMsg2 =
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>";
                // Only the truck's chassis is checked for TEST0000003; the chassis value on that
                // container is not asserted.
                assertMessageRequestResponseXPath(inputMsg2, "//che[@CHASSIS='TEST0000001']", inContext);
            }
        };
        // initAndExecute builds the cache and then runs execute; any exception thrown inside
        // execute ends the test.
        template.initAndExecute();
    }


    /**
     * Same setup as the test above, but the single placement sends CHASSIS as an empty string.
     */
    @Test
    public void testRMGPlacesContainerOnBlankSpecificChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                //detach work instruction 1 from its container
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareChassis("TEST0000001", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "329A01.A", _workInstructionKeyHolder2, "331A01.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "329A02.A", _workInstructionKeyHolder3, "331A02.A", context);
                prepareTrucks(context);

                assertReceiveJobOn724RequiringChassisFetch(context);
                pullNonSpecificChassis(context);
                prepareRMGs(context);

                rmgJoblist(context,"720");
                pickLiftJobOnRmgChe720("TEST0000002", context);

                assertplaceContainerOn724BlankChassis(context);
            }

            /**
             * Dispatch TEST0000002 to 724.
             */
            private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);

                //broadcast to request a chassis
                assertBroadcastMessageReceived(CheNaturalKey.get("724"),
                        StateId.get("FORM_TRUCK_FETCH_TRAILER"),
                        inContext);
            }

            /**
             * Send a pull from 724.
             */
            private void pullNonSpecificChassis(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                                "  <che CHID='724' action='U'>" +
                                "    <position PPOS='YARD'/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            /**
             * Set RMG 720 and 721 as available.
             */
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = {"720", "721"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            /**
             * Trigger the job list of the given RMG.
             */
            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            /**
             * Person selects the lift job of the given container on RMG 720.
             */
            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext)
                    throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='" + inContainerID + "'/>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            /**
             *  Now person places TEST0000002 on 724 with a blank chassis.
             */
            private void assertplaceContainerOn724BlankChassis(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='' JPOS='FWD' />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                // An empty CHASSIS is accepted: the response text contains "No Error" and the RMG
                // goes back to its job list.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //is carrying a trailer now
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                // With a blank chassis the truck becomes laden while keeping its trailer, and its
                // attached chassis id stays empty.
                TestCase.assertEquals(HasTrailer.HAS_A_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);
            }
        };
        template.initAndExecute();
    }



    /**
     * Work instruction 1 is only detached from its container in each test, so TEST0000001 can then
     * be set up as a chassis rather than moved as cargo.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
}
