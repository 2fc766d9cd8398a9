/*
 * Drives CHE 151 through XML RDT request messages and checks each reply, then sends
 * CLIENT_PING_MSG to read back the form and display message the CHE was left on. Each test builds
 * an anonymous CacheTemplate on TestConfiguration.DEFAULT, runs it with initAndExecute, and puts
 * its scenario in execute as private steps called in a fixed order. Each step depends on the form
 * the earlier steps left behind. testResetStateMachine also checks the CHE's CheECState and
 * catches pushed messages through a listener registered on the IXmlRdtManager. The other tests
 * cover requests whose formId does not match the current form, an unknown login name, and empty or
 * unknown CHE ids.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.XmlRdtProgramType;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;

import java.util.List;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Runs in the xmlrdt group; the request and reply helpers called below are inherited from
 * AbstractXmlRdtCommandFormIdTest.
 */
@Test(groups = "xmlrdt")
public class ErrorWorkFlowXmlRdtCommandStateMachineSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    @SuppressWarnings({"EmptyCatchBlock", "ThrowFromFinallyBlock"})
    @Test
    public void testResetStateMachine() {
        // The scenario lives in execute; nothing runs until the initAndExecute call at the end of
        // this method.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            // Uses the same MSID='8' as the requests, and is sent after a request to read the
            // state the CHE was left in.
            @NonNls
            private static final String CLIENT_PING_MSG = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='151'/>" +
                    "</message>";

            // The count='6' attribute matches the six pow entries below; this block is spliced
            // into both expected reset messages, so changing one changes both.
            @NonNls
            private static final String POOL_RESPONSE_ELEM =
                    "    <pool name='UNASSIGNED'>" +
                    "      <list count='6' type='pow'>" +       // todo ltdpow/nottdpow for FORK
                    "        <pow name='K32' mode='Manual'/>" +
                    "        <pow name='K33' mode='Manual'/>" +
                    "        <pow name='K34' mode='Manual'/>" +
                    "        <pow name='K35' mode='Manual'/>" +
                    "        <pow name='K36' mode='Manual'/>" +
                    "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                    "      </list>" +
                    "    </pool>";


            @Override
            @SuppressWarnings({"EmptyCatchBlock"})
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Sets CHE 151 to FORK before any message is sent, which is why the expected reset
                // messages carry equipType='FORK'.
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("151"), CheKind.FORK, context);

                // The order is required: login leaves FORM_UNAVAILABLE, becoming available must
                // start from that form and leaves FORM_IDLE, and the reset then runs on a CHE in
                // WORKING status.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertResetChe(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Login request from FORM_LOGIN with AVAL='L', LOGN='1234' and pool UNASSIGNED;
                // these values reappear in the state checks below.
                @NonNls final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // A successful login must move the reply to FORM_UNAVAILABLE, not straight to an
                // idle form.
                assertMessageRequestResponseXPath(inputMsg,
                                                  "/message[@formId='FORM_UNAVAILABLE']", inContext);

                // The ping after login must show No Error, so the login left no pending message on
                // the CHE.
                assertMessageRequestResponseXPath(CLIENT_PING_MSG,
                                                  "//displayMsg[text()=\"No Error\"]", inContext);

                // Reads the domain object to check the handler's effect on CheECState, not just
                // the reply.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();

                // The login name and pool come from the request's LOGN and pool; the status is
                // UNAVAILABLE after login and changes only in the next step, while the job step
                // stays IDLE throughout.
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // The formId must be FORM_UNAVAILABLE because that is the form login left; a
                // different formId would be rejected as not matching the current state.
                @NonNls final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // AVAL='A' from FORM_UNAVAILABLE must move the CHE to FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg,
                                                  "/message[@formId='FORM_IDLE']", inContext);

                assertMessageRequestResponseXPath(CLIENT_PING_MSG,
                                                  "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();

                // Same checks as after login except the status, which must now be WORKING; job
                // step stays IDLE because no job has been taken.
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertResetChe(IEcn4Context inContext) throws Exception {
                // Expected pushed message: ack='N' and MSID='-1' because it answers no request; it
                // shows the CHE back on FORM_LOGIN with status 'Unavail'.
                @NonNls final String outputMsgPush = "<message formId='FORM_LOGIN' ack='N' MSID='-1'>" +
                        "  <che CHID='151' equipType='FORK' MTEU='2' DSTA='XOUT' OPMD='REQUIRE_HANDLER' " +
                        "status='Unavail' locale='en_US'>" +
                        POOL_RESPONSE_ELEM +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // Expected reply to the next ping: the same body as the push, but ack='Y' and the
                // ping's own MSID='8' echoed back.
                @NonNls final String outputMsg = "<message formId='FORM_LOGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='151' equipType='FORK' MTEU='2' DSTA='XOUT' OPMD='REQUIRE_HANDLER' " +
                        "status='Unavail' locale='en_US'>" +
                        POOL_RESPONSE_ELEM +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // The reset needs the CHE's natural key, so the domain object is loaded first.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                // Records every message the manager pushes while registered, so the reset's output
                // can be examined afterwards.
                MemorizingXmlRdtPushMessageSender xmlrdtListener = new MemorizingXmlRdtPushMessageSender();
                IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();

                try {
                    // Registered before the reset call so that the push it causes is captured.
                    xmlRdtManager.addXmlRdtPushMessageSender(xmlrdtListener);

                    CheResetRequestProcessor cheResetRequestProcessor = new CheResetRequestProcessor(inContext);
                    // The reset is triggered directly through the processor with LOGOUT style and
                    // an empty list, not through an inbound message.
                    cheResetRequestProcessor.resetChe(che.getNaturalKey(), CheResetStyle.LOGOUT, ImmutableList.of());

                    List<XmlRdtEnvelope> messages = xmlrdtListener.getMessages();
                    // Exactly one push is expected; none, or a second push such as a separate
                    // update, fails here.
                    TestCase.assertEquals(1, messages.size());
                    XmlRdtEnvelope xmlRdtEnvelope = messages.get(0);
                    String outputMessage = xmlRdtEnvelope.getMessage();

                    // The push is compared whole against outputMsgPush, so attribute changes on
                    // che or pool break this check.
                    assertXmlSimilar(outputMsgPush,
                                     outputMessage);

                    // The ping after the reset must return the login form, showing the reset also
                    // changed the state that later requests see.
                    assertMessageRequestResponse(inContext, CLIENT_PING_MSG, outputMsg);
                }
                finally {
                    //  Just in case if assert fails
                    xmlRdtManager.removeXmlRdtPushMessageSender(xmlrdtListener);
                }
            }
        };

        // Runs the template, which hands execute its bootstrap.
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testErrorHandling() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            // Same probe as in the reset test; each anonymous template declares its own copy.
            @NonNls
            private static final String CLIENT_PING_MSG = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='151'/>" +
                    "</message>";

            @NonNls
            private static final String POOL_RESPONSE_ELEM =
                    "    <pool name='UNASSIGNED'>" +
                    "      <list count='6' type='pow'>" +       // todo ltdpow/nottdpow for FORK     
                    "        <pow name='K32' mode='Manual'/>" +
                    "        <pow name='K33' mode='Manual'/>" +
                    "        <pow name='K34' mode='Manual'/>" +
                    "        <pow name='K35' mode='Manual'/>" +
                    "        <pow name='K36' mode='Manual'/>" +
                    "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                    "      </list>" +
                    "    </pool>";

            @NonNls
            private static final String JOB_LIST_RESPONSE_ELEM =
                    "    <joblist totalCnt='3' sortType='priority' filterType='default'>" +
                    "      <job index='1' MVKD='YARD'>" +
                    "        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' />" +
                    "        <position PPOS='M27D35.A' refID='Y.MAIN:M27.35.D.A' AREA_TYPE='YardRow' type='from' DOOR='U' />" +
                    "        <position PPOS='M27D05.A' refID='Y.MAIN:M27.05.D.A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                    "      </job>" +
                    "    </joblist>";


            @Override
            @SuppressWarnings({"EmptyCatchBlock"})
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // All steps share this context, so the CHE state carries from one step to the
                // next.
                IEcn4Context context = inBootstrap.getContext();

                // Same FORK conversion as in the reset test, applied before the first message.
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("151"), CheKind.FORK, context);

                // The order matters: the job list request needs the FORM_IDLE left by becoming
                // available, and both wrong-state steps rely on the CHE already being on
                // FORM_JOB_LIST.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobListPageBackward(context);
                assertRequestForWrongState1(context);
                assertRequestForWrongState2(context);
                assertBecomeUnavailable(context);
                assertLogoff(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                @NonNls final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // Only a non-null reply is asserted; this step exists to put the CHE into the
                // logged-in state for later steps.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                @NonNls final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // As above, only a reply is required; this step leaves the CHE on FORM_IDLE for
                // the job list request.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobListPageBackward(IEcn4Context inContext) throws Exception {
                // Job list request from FORM_IDLE with fromEQID='TEST0000001' and size='-1'.
                @NonNls final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist fromEQID='TEST0000001' size='-1'/>" +
                        "  </che>" +
                        "</message>";

                // The reply must switch the CHE to FORM_JOB_LIST, which the wrong-state steps
                // depend on.
                assertMessageRequestResponseXPath(inputMsg,
                                                  "/message[@formId='FORM_JOB_LIST']", inContext);

                // A follow-up ping must carry No Error, so the list request raised no message.
                assertMessageRequestResponseXPath(CLIENT_PING_MSG,
                                                  "//displayMsg[text()=\"No Error\"]", inContext);
            }

            private void assertRequestForWrongState1(IEcn4Context inContext) throws Exception {
                // Sends a FORM_UNAVAILABLE request while the CHE is on FORM_JOB_LIST, so its
                // formId does not match.
                @NonNls final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // The mismatch is reported in a displayMsg containing 'does not match current
                // state', not by a form change.
                assertMessageRequestResponseXPath(inputMsg,
                                                  "//displayMsg[contains(., 'does not match current state')]", inContext);
                
                // The next ping shows No Error, so the error text is given on one reply only.
                assertMessageRequestResponseXPath(CLIENT_PING_MSG,
                                                  "//displayMsg[text()=\"No Error\"]", inContext);

                // A second ping confirms the form is still FORM_JOB_LIST, so the rejected request
                // did not move the state.
                assertMessageRequestResponseXPath(CLIENT_PING_MSG,
                                                  "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void assertRequestForWrongState2(IEcn4Context inContext) throws Exception {
                // Repeats the mismatched request to check that a correct request is accepted
                // straight after an error.
                @NonNls final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";


                // Its formId matches the current FORM_JOB_LIST, unlike the request above.
                @NonNls final String inputMsgNext = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist fromEQID='TEST0000001' size='-1'/>" +
                        "  </che>" +
                        "</message>";

                // First reply must again report the state mismatch.
                assertMessageRequestResponseXPath(inputMsg,
                                                  "//displayMsg[contains(., 'does not match current state')]", inContext);

                // The matching request right after the error must answer with No Error; a leftover
                // error would show here.
                assertMessageRequestResponseXPath(inputMsgNext,
                                                  "//displayMsg[text()=\"No Error\"]", inContext);

                // The form must still be FORM_JOB_LIST after that request.
                assertMessageRequestResponseXPath(CLIENT_PING_MSG,
                                                  "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void assertBecomeUnavailable(IEcn4Context inContext) throws Exception {
                // AVAL='U' request sent with formId FORM_IDLE; only a non-null reply is asserted,
                // so the resulting state is not checked.
                @NonNls final String inputMsg = "<message type='2632' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='U'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertLogoff(IEcn4Context inContext) throws Exception {
                // AVAL='X' with no PGRM, LOGN or pool; again only a non-null reply is required.
                @NonNls final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='X'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        // Runs the error-handling scenario.
        cacheTemplate.initAndExecute();
    }


    @Test
    public void testUserErrorHandling() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            // Same probe message as in the other templates.
            @NonNls
            private static final String CLIENT_PING_MSG = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='151'/>" +
                    "</message>";

            @NonNls
            private static final String POOL_RESPONSE_ELEM =
                    "    <pool name='UNASSIGNED'>" +
                    "      <list count='6' type='pow'>" +       // todo ltdpow/nottdpow for FORK
                    "        <pow name='K32' mode='Manual'/>" +
                    "        <pow name='K33' mode='Manual'/>" +
                    "        <pow name='K34' mode='Manual'/>" +
                    "        <pow name='K35' mode='Manual'/>" +
                    "        <pow name='K36' mode='Manual'/>" +
                    "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                    "      </list>" +
                    "    </pool>";


            @Override
            @SuppressWarnings({"EmptyCatchBlock"})
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // CHE 151 is made a FORK before the login attempt, as in the other scenarios.
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("151"), CheKind.FORK, context);

                assertLogin(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // Login request whose LOGN='DUMMY' names no known user.
                @NonNls final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='DUMMY'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // The reply must carry the exact text Unknown user 'DUMMY', quoting the rejected
                // login name.
                assertMessageRequestResponseXPath(inputMsg,
                                                  "//displayMsg[text()=\"Unknown user 'DUMMY'\"]", inContext);

                // The first ping after the failure shows No Error, so the user error is shown once
                // only.
                assertMessageRequestResponseXPath(CLIENT_PING_MSG,
                                                  "//displayMsg[text()=\"No Error\"]", inContext);


                // The second ping confirms the CHE stays on FORM_LOGIN after the failed login.
                assertMessageRequestResponseXPath(CLIENT_PING_MSG,
                                                  "/message[@formId='FORM_LOGIN']", inContext);

            }
        };

        // Runs the unknown-user scenario.
        cacheTemplate.initAndExecute();
    }


    @Test
    public void testWrongCheIds() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            @SuppressWarnings({"EmptyCatchBlock"})
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // No FORK conversion here, because neither message names CHE 151.
                IEcn4Context context = inBootstrap.getContext();

                // Both pings use MSID='1' and do not depend on each other's outcome.
                assertClientPingWithoutCheId(context);
                assertClientPingWithUnknownCheId(context);

            }

            private void assertClientPingWithoutCheId(IEcn4Context inContext) throws Exception {
                // Ping with an empty CHID attribute.
                @NonNls final String inputMsg = "<message type='2609'  MSID='1'>" +
                                                "  <che CHID=''/>" +
                                                "</message>";

                // Expected reply: FORM_SELECT_CHE, echoing MSID='1' and the empty CHID, with No
                // Error and none of the pool or status attributes a known CHE gets.
                @NonNls final String outputMsg = "<message MSID='1' ack='Y' formId='FORM_SELECT_CHE'>" +
                                                 "  <che CHID='' locale='en_US'>" +
                                                 "  <displayMsg msgID='0'>No Error</displayMsg>" +
                                                 "  </che>" +
                                                 "</message>";

                // Compares the whole reply with outputMsg rather than probing it by XPath, so
                // extra or missing attributes fail.
                assertMessageRequestResponse(inContext, inputMsg, outputMsg);
            }

            private void assertClientPingWithUnknownCheId(IEcn4Context inContext) throws Exception {
                // Ping naming CHID='DUMMY', which matches no CHE.
                @NonNls final String inputMsg = "<message type='2609'  MSID='1'>" +
                                                "  <che CHID='DUMMY'/>" +
                                                "</message>";

                // For an unknown CHE the text comes in an errmsg element with msgID='201' instead
                // of a displayMsg, and the form is still FORM_SELECT_CHE.
                @NonNls final String outputMsg = "<message MSID='1' ack='Y' formId='FORM_SELECT_CHE'>" +
                                                 "  <che CHID='DUMMY' locale='en_US'>" +      
                                                 "  <errmsg msgID='201'>Unknown che 'DUMMY'</errmsg>" +
                                                 "  </che>" +
                                                 "</message>";

                // Full comparison again, so the errmsg element and its text must match exactly.
                assertMessageRequestResponse(inContext, inputMsg, outputMsg);
            }
        };

        // Runs both CHE id checks.
        cacheTemplate.initAndExecute();
    }
}
