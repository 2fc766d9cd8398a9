/*
 * Runs end-to-end scenarios for a single che, 720, that move container TEST0000001 through the XML
 * RDT form flow and then finish the job with a CheResetRequest of style COMPLETE_JOB. Each test
 * wraps its steps in an anonymous CacheTemplate. Its execute method takes the IEcn4Context from
 * the bootstrap and runs private helper steps in a fixed order, because each request names the
 * formId that the previous step's check expected. The che gets its work either by a direct
 * dispatch of the work instruction or by picking it from a job list after prepareData sets up
 * pool, dispatch mode, zone and move. After the reset, a bare read-back message and the che's job
 * step state show where the che ended up: FORM_IDLE, FORM_JOB_LIST or FORM_UNAVAILABLE, depending
 * on the scenario.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class CompleteJobWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // Dispatches the work instruction straight to che 720, drives empty to the origin row and lifts
  // the container. It then completes the job while the che is still laden on its way to the
  // destination, without ever reporting arrival there.
  @Test
  public void testStraddleDispatchedWICompleteJob() {
    // The test method never calls execute itself; the only call made on the template is
    // initAndExecute at the end of the method, so every step of the scenario has to be reached
    // from execute.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Sets up the move of TEST0000001 with origin 331A04.C and destination 303A16.A under
        // _workInstructionKeyHolder1. It must come before assertReceiveJob, which loads the work
        // instruction by that key and asserts that it is not null.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1,
                                     "303A16.A", context);
        // These calls depend on their order. Each request names the form the previous check
        // expected: FORM_UNAVAILABLE after login, FORM_IDLE after becoming available,
        // FORM_EMPTY_TO_ORIGIN after dispatch and FORM_EMPTY_AT_ORIGIN after the drive. Dropping
        // or reordering a step makes a request name a form other than the one last checked.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        assertDriveEmptyToRow(context);
        assertLiftContainer(context);
        // completeJobRequest runs while the che is LADEN_TO_ROW with one payload entry, and
        // assertCompleteMove checks the result afterwards, so these two steps must stay in this
        // order.
        completeJobRequest(context);
        assertCompleteMove(context);
        
      }

      // Logs che 720 in with AVAL='L', program CHE, login 1234 and pool UNASSIGNED. The reply is
      // expected on FORM_UNAVAILABLE rather than FORM_IDLE, because becoming available is a
      // separate step.
      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "  <che CHID='720'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      // Sends AVAL='A' from FORM_UNAVAILABLE and expects FORM_IDLE. That is the form the che is on
      // when assertReceiveJob dispatches work to it.
      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='720'>"
                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='FORM_IDLE']", inContext);
      }

      // Loads the prepared work instruction, dispatches it to CHE_720_NK with a null third
      // argument, and then checks the che's screen and the che names on the work execution.
      private void assertReceiveJob(IEcn4Context inContext) throws Exception {

        // The instance is fetched before the dispatch and read again through getWorkExecution at
        // the end, so the che-name checks depend on that later read showing the dispatch.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil
                .getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // Arrays.asList wraps the single key holder into a one-element list for the dispatcher.
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
                                                    Arrays.asList(_workInstructionKeyHolder1),
                                                    null);

        // The read-back message carries only the type, MSID and che id, with no formId or action.
        // It is used here to inspect the che's screen after dispatch, which must be
        // FORM_EMPTY_TO_ORIGIN.
        assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "/message[@formId='FORM_EMPTY_TO_ORIGIN']",inContext);

        // Each check takes a single XPath, so verifying both the form and the container EQID means
        // sending the read-back twice instead of testing two paths on one reply.
        assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000001']", inContext);
        // All three che roles on the work execution must name 720, meaning the same che fetches,
        // carries and puts the container.
        WorkExecution workExecution = workInstruction.getWorkExecution();
        TestCase.assertEquals("720", workExecution.getFetchCheName());
        TestCase.assertEquals("720", workExecution.getPutCheName());
        TestCase.assertEquals("720", workExecution.getCarryCheName());
      }


        // Reports arrival (action B) at 331A04.C, the origin given to prepareMove. The expected
        // reply is FORM_EMPTY_AT_ORIGIN, and the che's job step must become EMPTY_AT_ROW.
        private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
          String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                  "  <che CHID='720' action='B'>" +
                  "    <position PPOS='331A04.C'/>" +
                  "  </che>" +
                  "</message>";
          assertMessageRequestResponseXPath( inputMsg,
                  "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

          // The che is looked up again after the request, so the job step asserted below is the
          // state after this drive.
          Che che = DomainObjectHandlerTestUtil
                  .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
          TestCase.assertNotNull(che);
          TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        }

        // Lifts (action L) at 331A04.C with JPOS CTR. Unlike the other steps, it calls
        // processRequest and asserts with assertXPath on the returned tree string.
        private void assertLiftContainer (IEcn4Context inContext) throws SAXException, IOException, XpathException {
          String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>"
                  + "  <che CHID='720' action='L'>"
                  + "    <position PPOS='331A04.C' JPOS='CTR' />"
                  + "  </che>"
                  + "</message>";
          String outputMsg = processRequest(inputMsg, inContext).getTreeString();
          assertXPath("/message[@formId='FORM_LADEN_TO_DEST']", outputMsg);

          Che che = DomainObjectHandlerTestUtil
                  .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
          TestCase.assertNotNull(che);
          // After the lift, the form is FORM_LADEN_TO_DEST while the job step is LADEN_TO_ROW.
          TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
          // Exactly one payload work instruction key must be held after the lift. This count of 1
          // is the baseline that completeJobRequest later expects to drop to 0.
          TestCase.assertEquals(1, getNumberOfPayloadWIKeys(_che720NaturalKey, inContext));
        }



        // Completes the job through the Bento reset path instead of an XML form. It builds a
        // CheResetRequest node for che 720 and the dispatched work instruction, runs it through
        // CheResetRequestProcessor, and requires a successful CheResetResponse.
        private void completeJobRequest (IEcn4Context inContext) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey ,
                  inContext);
          TestCase.assertNotNull(che);
          // The node name and the four field names come from the constants at the bottom of the
          // class, and the reply name is checked against RESET_REQUEST_RESPONSE.
          BentoNode requestNode = new BentoNode(RESET_REQUEST);
          requestNode.addString(CHE_NATURAL_KEY, _che720NaturalKey.value());
          // shortValue narrows the che key. For a Long key outside -32768..32767 the value wraps:
          // a key of 70000, for example, would be sent as 70000 - 65536 = 4464.
          requestNode.addShort(CHE_ID, che.getKey().shortValue());
          requestNode.addString(WI_PKEY, _workInstructionKeyHolder1.getKey().toString());
          // The reset style is sent as the enum's ordinal, so reordering the constants of
          // CheResetStyle changes the number sent for COMPLETE_JOB.
          requestNode.addShort(CHE_RESET_STYLE, (short) CheResetStyle.COMPLETE_JOB.ordinal());
          IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
          // The request is wrapped with BentoNodeEnvelope.fromMessage, and the processor's result
          // is unwrapped with getMessage before the reply name is checked.
          BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();
          TestCase.assertEquals(RESET_REQUEST_RESPONSE, responseNode.getName());
          // Checking the name alone would accept a failed reply, so the success assertion on the
          // response node is needed as well.
          BentoMessageAssert.assertSuccessResponse(responseNode);

          // Zero payload keys after the reset show that the one entry recorded by the lift has
          // been removed from the che's state context.
          TestCase.assertEquals(0, getNumberOfPayloadWIKeys(_che720NaturalKey, inContext));
        }

        // Counts the payload work instruction keys in the state context of the che's state
        // machine, which is reached through the XmlRdtManager. The map is keyed by XmlRdtJposType,
        // so each job position adds at most one entry; one lift at JPOS CTR gives a count of 1.
        private int getNumberOfPayloadWIKeys(@NotNull CheNaturalKey inCheNaturalKey,
                                             @NotNull IEcn4Context inContext) {
          IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
          StateMachine stateMachine = xmlRdtManager.getStateMachine(inCheNaturalKey);
          IStateContext stateContext = stateMachine.getStateContext();

          final Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> payloadWIKeys =
                  PayloadSummary.getPayloadWorkInstructionKeys(stateContext);
          return payloadWIKeys.size();

        }

        // In the direct-dispatch scenarios, the che is expected back on FORM_IDLE with job step
        // IDLE once the job is complete, whereas the job-list scenarios expect FORM_JOB_LIST
        // instead.
        private void assertCompleteMove (IEcn4Context inContext) throws Exception {
          assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                  "/message[@formId='FORM_IDLE']", inContext);
          Che che = DomainObjectHandlerTestUtil
                  .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
          TestCase.assertNotNull(che);
          TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

        }

      };
        // This is the only call on the template; the test method does nothing after it.
        template.initAndExecute();

      }

  // Follows the first test's path with one more leg: the che drives laden to the destination and
  // reaches FORM_LADEN_AT_DEST before the job is completed.
  @Test
  public void testStraddleDispatchedWICompleteJobLadenAt() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1,
                "303A16.A", context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        assertDriveEmptyToRow(context);
        assertLiftContainer(context);
        // Added between lift and completion, so the reset in this test runs with the che at
        // LADEN_AT_ROW instead of LADEN_TO_ROW.
        assertDriveLadenToRow(context);
        completeJobRequest(context);
        assertCompleteMove(context);

      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "  <che CHID='720'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='720'>"
                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertReceiveJob(IEcn4Context inContext) throws Exception {

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil
                .getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
                Arrays.asList(_workInstructionKeyHolder1),
                null);

        assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "/message[@formId='FORM_EMPTY_TO_ORIGIN']",inContext);

        assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000001']", inContext);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        TestCase.assertEquals("720", workExecution.getFetchCheName());
        TestCase.assertEquals("720", workExecution.getPutCheName());
        TestCase.assertEquals("720", workExecution.getCarryCheName());
      }


      private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A04.C'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath( inputMsg,
                "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil
                .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      // This copy checks only the form and the job step after the lift; unlike the first test, it
      // does not count payload keys.
      private void assertLiftContainer (IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>"
                + "  <che CHID='720' action='L'>"
                + "    <position PPOS='331A04.C' JPOS='CTR' />"
                + "  </che>"
                + "</message>";
        String outputMsg = processRequest(inputMsg, inContext).getTreeString();
        assertXPath("/message[@formId='FORM_LADEN_TO_DEST']", outputMsg);

        Che che = DomainObjectHandlerTestUtil
                .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      // Reports arrival (action B) at position 303A from FORM_LADEN_TO_DEST. 303A is the first
      // four characters of the destination 303A16.A given to prepareMove. The che must reach
      // FORM_LADEN_AT_DEST with job step LADEN_AT_ROW.
      private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath( inputMsg,
                "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil
                .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      // Sends the same reset request as the first test, but without counting payload keys before
      // or after.
      private void completeJobRequest (IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey ,
                inContext);
        TestCase.assertNotNull(che);
        BentoNode requestNode = new BentoNode(RESET_REQUEST);
        requestNode.addString(CHE_NATURAL_KEY, _che720NaturalKey.value());
        requestNode.addShort(CHE_ID, che.getKey().shortValue());
        requestNode.addString(WI_PKEY, _workInstructionKeyHolder1.getKey().toString());
        requestNode.addShort(CHE_RESET_STYLE, (short) CheResetStyle.COMPLETE_JOB.ordinal());
        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();
        TestCase.assertEquals(RESET_REQUEST_RESPONSE, responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);

      }

      // Even though the che drove to the destination first, the expected result is the same as in
      // the first test: FORM_IDLE and job step IDLE.
      private void assertCompleteMove (IEcn4Context inContext) throws Exception {
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "/message[@formId='FORM_IDLE']", inContext);
        Che che = DomainObjectHandlerTestUtil
                .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

      }

    };
    template.initAndExecute();

  }
  // Job-list flow. The che is given pool UNASSIGNED, its point of work is set to manual dispatch,
  // and the che picks TEST0000001 from a job list before the job is completed. Afterwards it is
  // expected back on FORM_JOB_LIST.
  @Test
  public void testStradJobListDispatchCompleteJobWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // prepareData runs first, so the pool assignment, dispatch mode, che zone and prioritised
        // move all exist before the che logs in with pool UNASSIGNED and asks for a job list.
        prepareData(context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        // The job is completed right after selection, before any drive or lift message is sent.
        completeJobRequest(context);
        assertCompleteMove(context);
      }

      private void completeJobRequest(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey,
                inContext);
        TestCase.assertNotNull(che);
        BentoNode requestNode = new BentoNode(RESET_REQUEST);
        requestNode.addString(CHE_NATURAL_KEY, _che720NaturalKey.value());
        requestNode.addShort(CHE_ID, che.getKey().shortValue());
        requestNode.addString(WI_PKEY, _workInstructionKeyHolder1.getKey().toString());
        requestNode.addShort(CHE_RESET_STYLE, (short) CheResetStyle.COMPLETE_JOB.ordinal());
        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();
        TestCase.assertEquals(RESET_REQUEST_RESPONSE, responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
      }

      // Expects FORM_JOB_LIST with job step IDLE after completion, in contrast to FORM_IDLE in the
      // direct-dispatch tests.
      private void assertCompleteMove(IEcn4Context inContext) throws Exception {
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "/message[@formId='FORM_JOB_LIST']", inContext);
        Che che = DomainObjectHandlerTestUtil
                .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "  <che CHID='720'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='720'>"
                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_IDLE']", inContext);
      }

      // Requests a job list from FORM_IDLE that starts at container TEST0000001 with size 1,
      // expects FORM_JOB_LIST, and then reads back a joblist whose totalCnt is 1.
      private void assertJobList(IEcn4Context inContext) throws Exception {
        //Generate a job list
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <joblist fromEQID='TEST0000001' size='1'/>"
                        + "  </che>"
                        + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_JOB_LIST']",inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//joblist[@totalCnt='1']", inContext);

        Che che = DomainObjectHandlerTestUtil
                .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // Showing the job list leaves the job step at IDLE, while the che status is expected to be
        // WORKING.
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      // Selects TEST0000001 (action A) from the job list and expects FORM_DISPATCH.
      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        // Select the container from the job list
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                + "  <che CHID='720' action='A'>"
                + "    <container EQID='TEST0000001'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_DISPATCH']", inContext);

        // The four read-backs require one work item, the container, and both the origin 331A04.A
        // and the destination 303A16.A that prepareData gave the move.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='303A16.A']", inContext);

      }

      // Prepares the cache for the manual job-list scenario. It assigns pool UNASSIGNED to che
      // 720, switches the UNASSIGNED point of work to MANUAL dispatch, creates a che zone,
      // prepares the move and sets the work instruction's prioritization value to 'D'.
      private void prepareData(IEcn4Context inContext) {
            //Assign the UNASSIGNED pool to the CHE
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
            TestCase.assertNotNull(che);
            Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                                  PoolNaturalKey.get("UNASSIGNED"), inContext);
            TestCase.assertNotNull(pool);
            // singletonMap builds a one-entry update that sets the che's POOL field to the pool's
            // key.
            DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
            //Update POW dispatch mode
            PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"),
                                                                                              inContext);
            TestCase.assertNotNull(pointOfWork);
            // The dispatch mode is written as a long holding PowDispatchMode.MANUAL's ordinal, so
            // the position of MANUAL in that enum decides the stored value.
            DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                    (long) PowDispatchMode.MANUAL.ordinal()), inContext);

            //Create new CHE zone
            DomainModelTestUtil.createNewCheZone(inContext);

            //Create a move
            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",
                    _workInstructionKeyHolder1, "303A16.A", inContext);


        // Runs after prepareMove because it reaches the work instruction through the same key
        // holder that prepareMove was given.
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
      }

    };
    template.initAndExecute();

  }

  // Job-list variant whose destination is SCAN-H. It stops after checking the dispatch screen and
  // sends no reset request.
  @Test
  public void testStradJobListDispatchCompleteJobHeapWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
        IEcn4Context context = inBootstrap.getContext();
        prepareData(context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
      }

      private void assertLogin(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      // The request text is built with +=, but it is identical to the job-list request in the
      // other tests.
      private void assertJobList(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        //Generate a job list
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" ;
        inputMsg +=  "  <che CHID='720'>" ;
        inputMsg +=  "    <joblist fromEQID='TEST0000001' size='1'/>" ;
        inputMsg +=  "  </che>";
        inputMsg += "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);

        inputMsg = "<message type='2609'  MSID='8'>";
        inputMsg += "  <che CHID='720'/></message>";
        assertMessageRequestResponseXPath(inputMsg,
                "//joblist[@totalCnt='1']", inContext);

        Che che = DomainObjectHandlerTestUtil
                .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        // Uses org.junit.Assert instead of TestCase; a null che or an unexpected state fails the
        // test either way.
        Assert.assertNotNull(che);
        CheECState ecState = che.getECState();
        Assert.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        Assert.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        // Select the container from the job list
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>";
        inputMsg += "  <che CHID='720' action='A'>";
        inputMsg += "    <container EQID='TEST0000001'/>";
        inputMsg += "  </che>";
        inputMsg += "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='331A04.A']", inContext);
        // The destination read-back looks for SCAN-H, which matches the destination passed to
        // prepareMove in this test's prepareData.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='SCAN-H']", inContext);
      }

      // Same setup as the other job-list tests, except that the move's destination is SCAN-H.
      private void prepareData(IEcn4Context inContext) {
        //Assign the UNASSIGNED pool to the CHE
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        Assert.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                PoolNaturalKey.get("UNASSIGNED"), inContext);
        Assert.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                inContext);

        //Update POW dispatch mode
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        Assert.assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        //Create new CHE zone
        DomainModelTestUtil.createNewCheZone(inContext);

        //Create a move
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",
                _workInstructionKeyHolder1, "SCAN-H", inContext);

        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
      }

    };
    template.initAndExecute();
  }

  // Job-list flow with a lift, sent as a message of type 2635, after dispatch. The che is on
  // FORM_DISPATCH_LIFTED when the job is completed and is expected back on FORM_JOB_LIST
  // afterwards.
  @Test
  public void testStradJobListDispatchLiftedCompleteJobWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareData(context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        // The lift must follow assertDispatchJob, because the read-backs it makes expect the same
        // work item and positions that the dispatch set up.
        assertPdsLiftContainer(context);
        completeJobRequest(context);
        assertCompleteMove(context);
      }

      private void completeJobRequest(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey,
                inContext);
        TestCase.assertNotNull(che);
        BentoNode requestNode = new BentoNode(RESET_REQUEST);
        requestNode.addString(CHE_NATURAL_KEY, _che720NaturalKey.value());
        requestNode.addShort(CHE_ID, che.getKey().shortValue());
        requestNode.addString(WI_PKEY, _workInstructionKeyHolder1.getKey().toString());
        requestNode.addShort(CHE_RESET_STYLE, (short) CheResetStyle.COMPLETE_JOB.ordinal());
        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();
        TestCase.assertEquals(RESET_REQUEST_RESPONSE, responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
      }

      private void assertCompleteMove(IEcn4Context inContext) throws Exception {
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "/message[@formId='FORM_JOB_LIST']", inContext);
        Che che = DomainObjectHandlerTestUtil
                .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "  <che CHID='720'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='720'>"
                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        //Generate a job list
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                + "  <che CHID='720'>"
                + "    <joblist fromEQID='TEST0000001' size='1'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_JOB_LIST']",inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//joblist[@totalCnt='1']", inContext);

        Che che = DomainObjectHandlerTestUtil
                .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        // Select the container from the job list
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                + "  <che CHID='720' action='A'>"
                + "    <container EQID='TEST0000001'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='303A16.A']", inContext);

      }
      // Lifts at the origin 331A04.A with action L, SPOS 2 and JPOS CTR. Unlike the form-driven
      // lift in the straddle tests, this message carries no formId.
      private void assertPdsLiftContainer (IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>"
                + "  <che CHID='720' action='L' SPOS='2'>"
                + "    <position PPOS='331A04.A' JPOS='CTR' />"
                + "  </che>"
                + "</message>";
        // The reply must be FORM_DISPATCH_LIFTED, and the read-backs after it must still show one
        // work item with the same container, origin and destination.
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='331A04.A']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='303A16.A']", inContext);
        // Only confirms that the che can still be found; unlike the other lift steps, no job step
        // state is asserted here.
        Che che = DomainObjectHandlerTestUtil
                .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      private void prepareData(IEcn4Context inContext) {
        //Assign the UNASSIGNED pool to the CHE
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        //Update POW dispatch mode
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"),
                inContext);
        TestCase.assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        //Create new CHE zone
        DomainModelTestUtil.createNewCheZone(inContext);

        //Create a move
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",
                _workInstructionKeyHolder1, "303A16.A", inContext);

        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
      }

    };
    template.initAndExecute();
  }

  // The che asks to quit while laden, then reports arrival at the destination, and the job is
  // completed. It is expected to end on FORM_UNAVAILABLE with job step IDLE rather than on
  // FORM_IDLE.
  @Test
  public void testStraddleDispatchedWICompleteAtFormLadenAtJobWantToQuit() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1,
                "303A16.A", context);
        // Login, availability and the empty drive go through sendRequest and no reply is checked,
        // so a wrong form at these steps would only show up at a later check.
        doLogin(context);
        doBecomeAvailable(context);
        assertReceiveJob(context);
        doDriveEmptyToRow(context);
        assertLiftContainer(context);
        // The quit request is sent from FORM_LADEN_TO_DEST, between the lift and the destination
        // drive.
        assertWantToQuit(context);
        assertDriveLadenATRow(context);
        completeJobRequest(context);
        assertCompleteMove(context);
      }


        // Reports arrival (action B) at position 331A from FORM_LADEN_TO_DEST and expects
        // FORM_LADEN_AT_DEST. Only the form is checked here, not the job step.
        private void assertDriveLadenATRow(IEcn4Context inContext) throws Exception {
          String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                  "  <che CHID='720' action='B'>" +
                  "    <position PPOS='331A'/>" +
                  "  </che>" +
                  "</message>";
          assertMessageRequestResponseXPath( inputMsg,
                  "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        }



      // Sends the same login message as the other tests, but through sendRequest, so its reply is
      // not examined.
      private void doLogin(IEcn4Context inContext) throws Ecn4Exception, SAXException, IOException, XpathException {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "  <che CHID='720'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void doBecomeAvailable(IEcn4Context inContext) throws Ecn4Exception, SAXException, IOException, XpathException {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='720'>"
                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                + "  </che>"
                + "</message>";
        sendRequest(inputMsg, inContext);
      }

      // Dispatches without loading the work instruction first and checks only that the che reaches
      // FORM_EMPTY_TO_ORIGIN; the container and che-name checks from the other tests are left out.
      private void assertReceiveJob(IEcn4Context inContext) throws Ecn4Exception, SAXException, IOException, XpathException {

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
                Arrays.asList(_workInstructionKeyHolder1),
                null);

        assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "/message[@formId='FORM_EMPTY_TO_ORIGIN']",inContext);
      }


        // Declares no checked exceptions, so sendRequest as called here throws none of them.
        private void doDriveEmptyToRow(IEcn4Context inContext) {
          String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                  "  <che CHID='720' action='B'>" +
                  "    <position PPOS='331A04.C'/>" +
                  "  </che>" +
                  "</message>";
          sendRequest(inputMsg, inContext);

        }

        private void assertLiftContainer (IEcn4Context inContext) throws SAXException, IOException, XpathException {
          String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>"
                  + "  <che CHID='720' action='L'>"
                  + "    <position PPOS='331A04.C' JPOS='CTR'/>"
                  + "  </che>"
                  + "</message>";
          String outputMsg = processRequest(inputMsg, inContext).getTreeString();
          assertXPath("/message[@formId='FORM_LADEN_TO_DEST']", outputMsg);
        }

        // Sends AVAL='U' with no program or login attributes while on FORM_LADEN_TO_DEST, and
        // requires the reply's che element to carry status WantToQuit.
        private void assertWantToQuit(IEcn4Context inContext) throws SAXException, IOException, XpathException {
          String inputMsg = "<message type='2632' formId='FORM_LADEN_TO_DEST' MSID='8'>"
                  + "  <che CHID='720'>"
                  + "    <user AVAL='U' />"
                  + "  </che>"
                  + "</message>";
          assertMessageRequestResponseXPath(inputMsg, "//che[@status='WantToQuit']", inContext);
        }


        private void completeJobRequest (IEcn4Context inContext) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey ,
                  inContext);
          TestCase.assertNotNull(che);
          BentoNode requestNode = new BentoNode(RESET_REQUEST);
          requestNode.addString(CHE_NATURAL_KEY, _che720NaturalKey.value());
          requestNode.addShort(CHE_ID, che.getKey().shortValue());
          requestNode.addString(WI_PKEY, _workInstructionKeyHolder1.getKey().toString());
          requestNode.addShort(CHE_RESET_STYLE, (short) CheResetStyle.COMPLETE_JOB.ordinal());
          IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
          BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();
          TestCase.assertEquals(RESET_REQUEST_RESPONSE, responseNode.getName());
          BentoMessageAssert.assertSuccessResponse(responseNode);

        }

        // With a quit requested, completion leaves the che on FORM_UNAVAILABLE, while its job step
        // still goes back to IDLE.
        private void assertCompleteMove (IEcn4Context inContext) throws SAXException, IOException, XpathException {
          assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                  "/message[@formId='FORM_UNAVAILABLE']", inContext);
          Che che = DomainObjectHandlerTestUtil
                  .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
          TestCase.assertNotNull(che);
          TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());


        }

    };
    template.initAndExecute();

  }

  // Like the previous test, except that the job is completed right after the quit request, while
  // the che is still laden on its way to the destination.
  @Test
  public void testStraddleDispatchedWICompleteAtFormLadenToJobWantToQuit() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1,
                "303A16.A", context);
        doLogin(context);
        doBecomeAvailable(context);
        assertReceiveJob(context);
        doDriveEmptyToRow(context);
        assertLiftContainer(context);
        assertWantToQuit(context);
        // No destination drive comes before this reset; that is the only difference from the
        // previous test's order of steps.
        completeJobRequest(context);
        assertCompleteMove(context);
      }


      private void doLogin(IEcn4Context inContext) throws Ecn4Exception, SAXException, IOException, XpathException {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
              + "  <che CHID='720'>"
              + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
              + "      <pool name='UNASSIGNED'/>"
              + "    </user>"
              + "  </che>"
              + "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void doBecomeAvailable(IEcn4Context inContext) throws Ecn4Exception, SAXException, IOException, XpathException {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
              + "  <che CHID='720'>"
              + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
              + "  </che>"
              + "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void assertReceiveJob(IEcn4Context inContext) throws Ecn4Exception, SAXException, IOException, XpathException {

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
              Arrays.asList(_workInstructionKeyHolder1),
              null);

        assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
              "/message[@formId='FORM_EMPTY_TO_ORIGIN']",inContext);
      }


      private void doDriveEmptyToRow(IEcn4Context inContext) {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
              "  <che CHID='720' action='B'>" +
              "    <position PPOS='331A04.C'/>" +
              "  </che>" +
              "</message>";
        sendRequest( inputMsg, inContext);

      }

      private void assertLiftContainer (IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>"
              + "  <che CHID='720' action='L'>"
              + "    <position PPOS='331A04.C' JPOS='CTR' />"
              + "  </che>"
              + "</message>";
        String outputMsg = processRequest(inputMsg, inContext).getTreeString();
        assertXPath("/message[@formId='FORM_LADEN_TO_DEST']", outputMsg);
      }

      private void assertWantToQuit(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2632' formId='FORM_LADEN_TO_DEST' MSID='8'>"
              + "  <che CHID='720'>"
              + "    <user AVAL='U' />"
              + "  </che>"
              + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//che[@status='WantToQuit']", inContext);
      }


      private void completeJobRequest (IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey ,
              inContext);
        TestCase.assertNotNull(che);
        BentoNode requestNode = new BentoNode(RESET_REQUEST);
        requestNode.addString(CHE_NATURAL_KEY, _che720NaturalKey.value());
        requestNode.addShort(CHE_ID, che.getKey().shortValue());
        requestNode.addString(WI_PKEY, _workInstructionKeyHolder1.getKey().toString());
        requestNode.addShort(CHE_RESET_STYLE, (short) CheResetStyle.COMPLETE_JOB.ordinal());
        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();
        TestCase.assertEquals(RESET_REQUEST_RESPONSE, responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);

      }

      // Expects the same result as the laden-at variant: FORM_UNAVAILABLE and job step IDLE.
      private void assertCompleteMove (IEcn4Context inContext) throws SAXException, IOException, XpathException {
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
              "/message[@formId='FORM_UNAVAILABLE']", inContext);
        Che che = DomainObjectHandlerTestUtil
              .getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());


      }

    };
    template.initAndExecute();

  }






  // Instance fields are set when the test object is built, and the anonymous templates read them
  // through the enclosing instance. This key names the same che 720 that the helpers also look up
  // with CheNaturalKey.get("720").
  private final CheNaturalKey _che720NaturalKey = CheNaturalKey.get("720");
  // The container used by every move; its EQID TEST0000001 is what the container and joblist
  // checks look for.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  // Key holder for the one work instruction that each scenario prepares, dispatches and completes.
  // Its key is also sent as text in the workInstructionPKey field of the reset request.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder
          .get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder
          .get(-203975136L);
  // The name the Bento request node must carry; the processor's reply is expected to be named
  // RESET_REQUEST_RESPONSE.
  static final String RESET_REQUEST = "CheResetRequest";
  static final String RESET_REQUEST_RESPONSE = "CheResetResponse";
  // Field names inside the reset request node: cheResetStyle holds the CheResetStyle ordinal,
  // cheNaturalKey the che's natural key value, cheId the che key narrowed to short, and
  // workInstructionPKey the work instruction key as text.
  static final String CHE_RESET_STYLE = "cheResetStyle";
  public final static String CHE_NATURAL_KEY = "cheNaturalKey";
  public final static String CHE_ID = "cheId";
  public final static String WI_PKEY = "workInstructionPKey";
}
