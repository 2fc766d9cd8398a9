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
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups={"xmlrdt"})
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    // The work instruction keys are fixed values shared by every test, so the dispatch calls and
    // prepareMove refer to the same work instructions.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testTruckPullsChassisDifferentToDispatchedContainerHousekeepingChassis() {
        // Each test builds its own CacheTemplate over the default configuration; all setup and
        // checks run inside execute, which initAndExecute calls once the cache is initialised.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {

                IEcn4Context context = inBootstrap.getContext();

                // Blocks AF and CF are given the same block type in every test before any moves
                // are prepared from AF slots to CF slots.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);
                prepareChassis("TEST0000001", context);
                prepareMarriedChassis(context);
                prepareTrucks(context);
                // The order matters: CHE 724 is dispatched the TEST0000003 job before the base
                // housekeeping job is received, so each truck holds a different chassis job when
                // the pull is checked.
                assertReceiveHousekeepingJob2(context);
                assertReceiveHousekeepingJob(context);
                pullSpecificChassis(context);
            }

            private void prepareMarriedChassis(IEcn4Context inContext) {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(chassis);

                // The equipment type alone does not make the record a chassis; the qualifier 'C'
                // is also set, and isChassis() is asserted right after to confirm both updates
                // took effect.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

                TestCase.assertTrue(chassis.isChassis());
                // The chassis is placed at AF212, the same slot as TEST0000003, which is the
                // position the married container is prepared to move from.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "AF212", inContext);


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                // The chassis link is written by natural key and not through the loaded object, so
                // it marries TEST0000003 to the chassis TEST0000002.
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey2.toString()), inContext);

            }


            private void assertReceiveHousekeepingJob2(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder3), null);
                // After dispatch, CHE 724 must be broadcast the empty-to-origin form and must
                // still have no trailer, so the tests start from a truck without a chassis.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);

                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                // inputMsg is built but never sent; the test drives the CHE only through the 2609
                // requests below, so the pull of TEST0000001 by CHE 724 is never submitted.
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000001' />" +
                        "  </che>" +
                        "</message>";

                // Both 2609 requests reuse MSID 8; the first checks the form CHE 724 is on and the
                // second checks that its job still carries TEST0000003.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);

                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
                // An empty attached chassis id, not null, is what the CHE state reports when no
                // chassis is attached.
                TestCase.assertEquals("", trail1);

                // CHE 720 must still be holding the TEST0000001 job after CHE 724's steps, so work
                // dispatched to one truck is not taken over by another.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
            }


        };
        template.initAndExecute();

    }



    @Test
    public void testTruckPullsWrongLineOpHKChassisDifferentToDispatchedHousekeepingChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {

                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000003", context);
                // A line operator is set only on TEST0000001, so pulling chassis TEST0000003 for
                // that job gives a line operator mismatch instead of a swap.
                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), context);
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

                // A rejected pull leaves CHE 720 on its original TEST0000001 job and on the
                // empty-to-origin form, as the next two requests check.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Line Operator Mismatch')]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);


                // CHE 724 is checked even though it was never dispatched in this test; it must
                // still have no trailer and an empty chassis id.
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);

                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);
            }


        };
        template.initAndExecute();

    }

    @Test
    public void testTruckPullsWrongLineOpHKDispatchedChassisDifferentToDispatchedHousekeepingChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {

                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);
                prepareChassis("TEST0000001", context);
                prepareChassis("TEST0000003", context);
                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), context);
                prepareTrucks(context);
                assertReceiveHousekeepingJob(context);
                // Unlike the previous test, CHE 724 is dispatched the TEST0000003 job here, and
                // that changes the pull result from a rejection into a swap of the two jobs.
                assertReceiveHousekeepingJob2(context);
                pullSpecificChassis(context);
            }

            private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull'>" +
                        "    <position PPOS='AF211' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";

                // The expected text is matched with contains(), so the whole phrase, including
                // "yard-Admin 3 1", must appear within the displayMsg content.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Container TEST0000001 is swapped with "
                                + "TEST0000003 yard-Admin 3 1')]", inContext);

                // After the swap, CHE 720 carries the TEST0000003 job and moves on to the
                // laden-to-destination form, so the pull counts as completed.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                // CHE 724 ends with no trailer and an empty chassis id even though its job was
                // swapped away.
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);

                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);
            }

            private void assertReceiveHousekeepingJob2(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder3), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);

                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
            }

        };
        template.initAndExecute();

    }



    @Test
    public void testTruckPullsDifferentSizeHKChassisDifferentToDispatchedHousekeepingChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {

                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "CF241", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "AF212", _workInstructionKeyHolder3, "CF242", context);
                // TEST0000001 gets a 20-foot chassis while TEST0000003 keeps the default from
                // prepareChassis, so the pulled chassis fails on size and not on line operator.
                prepare20footChassis("TEST0000001",  context);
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

                // Here the pull is rejected as not valid for the job, and CHE 720 stays on
                // TEST0000001 and on the empty-to-origin form.
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'TEST0000003 is not valid for the job')]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che1);

                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);
            }


        };
        template.initAndExecute();

    }

}
