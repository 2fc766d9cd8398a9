package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Lists;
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
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Runs in the xmlrdt group. Both tests share the fixed container and work instruction keys below,
 * and each builds its own cache through CacheTemplate.
 */
@Test(groups = "xmlrdt")
public class LocalXdStandardMessageStreamProviderSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048l);

    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136l);


    @Test
    public void testStraddleWorkFlowRequestRefineTwinLiftOthersValidateTwinDeckingPos() {
        // VALIDATE_TWINS_DECK turns on the twin decking check that the confirm step exercises.
        CacheTemplate template = new CacheTemplate(TestConfiguration.VALIDATE_TWINS_DECK) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();
                // Set up bento response messages.
                final Map<String, ArrayList<String>> positionMap = new HashMap<>();
                // Entry "4" gives the bento positions for the twin pair. The second one, "???", is
                // not a usable position, which is what makes the twin decking validation fail
                // later in this test.
                positionMap.put("4", Lists.newArrayList("332B04.A", "???"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                // The two containers sit in adjacent origin slots, 331A04.A and 331A05.A, and go
                // to adjacent destinations, 334A05.A and 334A06.A, so they can be dispatched
                // together as a twin.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "334A05.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A05.A", _workInstructionKeyHolder2, "334A06.A", context);

                // Both work instructions are marked as not definite moves, so the system may
                // refine the twin lift. The failure and success outcomes of the confirm step
                // depend on this refinement.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, (Object) false), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, (Object) false), context);
                // These steps must run in this order. Each message is only valid in the job step
                // left by the one before it: login, available, receive, drive, lift, confirm.
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertConfirmContainer(context);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {

                WorkInstruction wiFull = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wiFull);

                final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatching both keys in one call is what lets the 2609 request return a single
                // form that holds both containers.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                // send 2609 message, expect the empty to origin form holding both containers
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPathLookup = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                // The same 2609 request is sent again for each XPath. Each assertion makes its own
                // round trip, so the request must not change the CHE state.
                xPathLookup = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Receiving the job alone must move the CHE to EMPTY_TO_ROW. The drive message
                // that follows relies on this state.
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }


            private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // send 2630 drive message, expect the empty at origin form
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                String xPathLookup = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000001']";
                // After the drive, both containers must still be on the job, so each one is
                // checked with a fresh 2609 request.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", xPathLookup, inContext);
            }

            private void assertLiftContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // send 2630 lift message, expect the confirm container form
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='RAMP' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPathLookup = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);
            }

            private void assertConfirmContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // send 2631 confirm message, then request the next form with 2609
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='" + _containerNaturalKey1 + "' JPOS='FWD'/>" +
                        "    <container EQID='" + _containerNaturalKey2 + "' JPOS='AFT'/>" +
                        "  </che>" +
                        "</message>";

                // With "???" as the second bento position, the twin decking check fails, so the
                // confirm is rejected with a message telling the driver to lift the two containers
                // singly.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'TEST0000001 and TEST0000002 could not be twin carried, lift singly')]", inContext);

                // The twin confirm was rejected, so the CHE stays on the confirm container form
                // rather than moving on to a laden form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            }
        };

        // Bootstraps the cache and then runs execute, so any assertion failure inside execute
        // fails this test.
        template.initAndExecute();
    }


    @Test
    public void testStraddleWorkFlowRequestRefineTwinLiftOthersValidateTwinDeckingPosSuccess() {
        // Uses the same configuration and the same flow as the test above. Only the bento
        // positions and the expected confirm outcome differ.
        CacheTemplate template = new CacheTemplate(TestConfiguration.VALIDATE_TWINS_DECK) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();

                // Set up bento response messages.
                final Map<String, ArrayList<String>> positionMap = new HashMap<>();
                // Both positions are valid here, unlike the first test where the second is "???".
                // The twin decking check passes, and 332B04.A and 332B03.A are later expected in
                // the laden form.
                positionMap.put("4", Lists.newArrayList("332B04.A", "332B03.A"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "334A05.A", context);


                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A05.A", _workInstructionKeyHolder2, "334A06.A", context);


                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, (Object) false), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, (Object) false), context);
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertConfirmContainer(context);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {

                WorkInstruction wiFull = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wiFull);

                final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                // send 2609 message, expect the empty to origin form holding both containers
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPathLookup = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }


            private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // send 2630 drive message, expect the empty at origin form
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                String xPathLookup = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", xPathLookup, inContext);

                xPathLookup = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", xPathLookup, inContext);
            }

            private void assertLiftContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // send 2630 lift message, expect the confirm container form
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='RAMP' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPathLookup = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                assertMessageRequestResponseXPath(inputMsg, xPathLookup, inContext);
            }

            private void assertConfirmContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // send 2631 confirm message, then request the next form with 2609
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='" + _containerNaturalKey1 + "' JPOS='FWD'/>" +
                        "    <container EQID='" + _containerNaturalKey2 + "' JPOS='AFT'/>" +
                        "  </che>" +
                        "</message>";

                // Both positions from the bento map are valid, so the twin confirm is accepted and
                // the response carries the 'No Error' display message.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);


                // After an accepted twin confirm, the next form is laden to destination and must
                // show both decking positions from the bento map.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='332B04.A']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='332B03.A']", inContext);
            }
        };

        template.initAndExecute();
    }


}
