package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Every test runs inside its own CacheTemplate with TestConfiguration.DEFAULT, so the state that
 * one test builds up is not shared with the others.
 */
@Test(groups={"xmlrdt"})
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    // These two keys must match the work instructions that prepareMove registers. Test one and
    // test two look up key 3 without calling prepareMove for it, so they assume the default
    // configuration already holds that instruction.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testTruckPullsChassisDifferentToDispatchedHousekeepingChassis()  {
        CacheTemplate template= new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                // No move is prepared for work instruction 3 in this test. The assertNotNull
                // therefore checks that the default configuration already holds it, and the pull
                // below depends on that.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000003", context);
                prepareTrucks(context);
                assertReceiveHousekeepingJob(context);
                // The pull must come after assertReceiveHousekeepingJob. It targets the dispatched
                // job at AF211, and it only makes sense once the truck has that job.
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";
                //Done to swap the container to TEST0000003
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Container TEST0000001 is swapped with TEST0000003 yard-Admin 3 1')]", inContext);
                // Each 2609 request re-reads truck 720's current form. The three checks show that
                // the swapped container is now the one carried, the truck itself is the position,
                // and the form has moved on to laden-to-destination.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='720']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                // The trailer state is checked on 724, not on 720, the truck that did the pull.
                // This confirms that 724 has no trailer attached.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
                // An empty string, not null, is what the code expects when no chassis is attached.
                TestCase.assertEquals("", trail);
            }
        };
        // initAndExecute sets up the cache and then calls execute. The assertions inside execute
        // are what make the test fail.
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsChassisDifferentToDispatchedHousekeepingCassette()  {
        CacheTemplate template= new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                // The only difference from the first test is that the dispatched unit is prepared
                // as a cassette. Pulling a plain chassis in its place must be rejected on type.
                prepareCassette("TEST0000001", context);
                prepareChassis("TEST0000003", context);
                prepareTrucks(context);
                assertReceiveHousekeepingJob(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";

                // After the rejection nothing may change. The truck still shows TEST0000001 and
                // stays on the empty-to-origin form.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Pull not allowed for trailer: TEST0000003 is the wrong type, need a cassette')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
                TestCase.assertEquals("", trail);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsDispatchedHKChassisDifferentToDispatchedHousekeepingChassis()  {
        CacheTemplate template= new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                // A second move is prepared for TEST0000003 at AF209. It is dispatched to truck
                // 724 but never pulled, so its chassis is tied to a job without being attached to
                // a truck.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF209", _workInstructionKeyHolder3, "CF230", context);
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000003", context);
                prepareTrucks(context);
                assertReceiveHousekeepingJob(context);
                assertReceiveHousekeepingJob2(context);
                pullSpecificChassis(context);
            }

            // This dispatches work instruction 3 to truck 724 and checks that it reaches the
            // empty-to-origin form with no trailer yet.
            private void assertReceiveHousekeepingJob2(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder3), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";
                // A chassis that is only dispatched to another truck's job still allows the swap.
                // This is the contrast with the attached-chassis test below.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Container TEST0000001 is swapped with TEST0000003 yard-Admin 3 1')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='720']", inContext);
                // CF230 is the destination of work instruction 3. After the swap, truck 720 is
                // expected to show that destination, which suggests the swap takes over the other
                // job's routing.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='CF230']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
                TestCase.assertEquals("", trail);
                // Truck 724's job was consumed by the swap, so it is expected to drop back to the
                // idle form.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_IDLE"), inContext);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckPullsAttachedHKChassisDifferentToDispatchedHousekeepingChassis()  {
        CacheTemplate template= new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                // Unlike the previous test, truck 724 actually pulls TEST0000003 before 720 tries
                // to. The chassis is attached to 724, not merely dispatched.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000003", context);
                prepareTrucks(context);
                assertReceiveHousekeepingJob(context);
                assertReceiveHousekeepingJob2(context);
                pullSpecificChassis(context);

            }
            private void assertReceiveHousekeepingJob2(IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder3), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
                // The pull names PPOS AF209, although this test prepared the move from AF212. The
                // test expects 'No Error', so the position sent here is not the one this test set
                // up.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF209' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//position[@PPOS='724']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "//position[@PPOS='CF242']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                // The che reference fetched before the pull is reused here. The asserted attached
                // state is seen through that same object, so it reflects the update without a
                // fresh lookup.
                HasTrailer trailer2 = che.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer2);
                TestCase.assertEquals("TEST0000003", che.getCheECState().getAttachedChassisId());

            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";
                // TEST0000003 is now attached to truck 724, so truck 720's pull must be refused.
                // The test checks only the start of the message, because the text that follows
                // names the other user.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'TEST0000003 is not valid it is already being used by')]", inContext);
                // After the refusal, truck 720 must still hold its original job: TEST0000001 from
                // AF211 to CF241, on the empty-to-origin form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='AF211']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//position[@PPOS='CF241']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                HasTrailer trailer = che.getCheECState().getHasTrailerEnum();
                String trail = che.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer);
                TestCase.assertEquals("", trail);
                // Truck 724 must keep its specific trailer. A refused pull from another truck must
                // not detach it.
                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che2);
                HasTrailer trailer2 = che2.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer2);
                TestCase.assertEquals("TEST0000003", che2.getCheECState().getAttachedChassisId());
            }
        };
        template.initAndExecute();
    }

}
