/*
 * Drives a straddle carrier, CHE 720, through a complete job by sending XML RDT messages, some of
 * which wrap raw serial PDS tokens, and checks each reply's formId and the Che's job-step state.
 * Each test builds an anonymous CacheTemplate whose execute prepares a container move, attaches an
 * event listener and then calls its step helpers in a fixed order, because every expected reply
 * depends on the state the previous step left behind. The container key, the work-instruction
 * holder, assertReceiveJob and getSerialMessage are shared by both tests. The second test inserts
 * three malformed serial messages after the job is received, each followed by a recovery check.
 */
package com.talbero.ecn4.serialpds.impl;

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
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;

import java.io.IOException;
import java.util.Arrays;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Straddle carrier workflow tests driven by serial PDS messages.
 */

@Test(groups = "xmlrdt")
public class StraddleSerialPdsMessageWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /**
   * Happy path. The expected replies run FORM_UNAVAILABLE, FORM_IDLE (twice),
   * FORM_EMPTY_TO_ORIGIN, FORM_EMPTY_AT_ORIGIN, FORM_LADEN_TO_DEST (twice), FORM_LADEN_AT_DEST,
   * FORM_IDLE. The job-step state moves EMPTY_AT_ROW, LADEN_TO_ROW, LADEN_TO_ROW, LADEN_AT_ROW,
   * IDLE.
   */
  @Test
  public void testStraddleWorkFlowSerialPdsMessage() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException, Ecn4Exception {
        IEcn4Context context = inBootstrap.getContext();
        // The starting slot given here, 331A04.C, is the one assertDropContainer expects before
        // the drop, so the two literals must change together.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);


        // The listener is created and attached before login, so it is in place for every message
        // the following steps send.
        final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
        listener.attach();
        assertLogin(context);

        assertBecomeAvailable(context);

        assertReceiveJob(context);

        // The four calls below must stay in this order, because each one asserts the state its
        // predecessor produced.
        assertReceivePositionUpdateAtRow(context);
        assertLiftContainer(context);
        // A block-only position update while laden must leave both the reply form and the state
        // unchanged. It checks that a partial position does not count as arriving at the row.
        assertReceivePositionUpdateEnRouteForLadenToRow(context);
        assertReceivePositionUpdateToRow(context);
        assertDropContainer(context);
     }

      // These helpers are repeated inside each anonymous template rather than shared, so a change
      // to the expected flow has to be made in both tests.
      private void assertLogin(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        // Logging in is answered with the unavailable form. Becoming available is a separate
        // message, sent in assertBecomeAvailable.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
     }

     private void assertBecomeAvailable(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        // With no job yet, a type 2630 position report keeps the CHE on FORM_IDLE. The identical
        // message sent later while laden yields FORM_LADEN_AT_DEST, so the reply depends on the
        // current state and not only on the message.
        final String inputMsg2 = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_IDLE']", inContext);
     }

    private void assertReceivePositionUpdateAtRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        final String inputMsg = getSerialMessage(SERIAL_MESSAGE_PDS_POSITION_UPDATE);
        // The CHE is still empty here. This position token moves it from EMPTY_TO_ROW, set by
        // assertReceiveJob, to EMPTY_AT_ROW and the matching form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        //verify the Che Job status
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
     }

    private void assertLiftContainer(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        final String inputMsg = getSerialMessage(SERIAL_MESSAGE_PDS_LIFT);
        // After the lift the reply switches from origin forms to destination forms, and the state
        // becomes LADEN_TO_ROW.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        //verify the Che Job status
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
     }

    private void assertReceivePositionUpdateEnRouteForLadenToRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        final String inputMsg = getSerialMessage(SERIAL_MESSAGE_PDS_POSITION_UPDATE_BLOCK_ONLY);
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        //verify the Che Job status
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }

    private void assertReceivePositionUpdateToRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

      // This is the same XML position message as in assertBecomeAvailable. Sent while laden, it
      // completes the move to the row.
      final String inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='720' action='B'>" +
          "    <position PPOS='303A'/>" +
          "  </che>" +
          "</message>";
      assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

      //verify the Che Job status
      final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
      TestCase.assertNotNull(che);
      TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

      private void assertDropContainer(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        final String inputMsg = getSerialMessage(SERIAL_MESSAGE_PDS_DROP);
        // The container is fetched before the drop so that its slot can be compared before and
        // after the drop.
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);

        TestCase.assertNotNull(container);
        // This precondition relies on prepareMove having placed the container at 331A04.C.
        TestCase.assertEquals("331A04.C", container.getLocSlot());

        // The drop ends the job, so the CHE returns to FORM_IDLE and the IDLE state.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        // The same Container instance fetched before the drop is read again here. This check
        // therefore expects the drop to update that instance, since there is no fresh lookup.
        TestCase.assertEquals("303A15.A", container.getLocSlot());

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
     }
   };

   template.initAndExecute();
 }

    /**
     * Exception path: the same flow without the block-only update, plus three malformed serial
     * messages sent after the job is received. Each bad message must give an error displayMsg and
     * leave the CHE in EMPTY_TO_ROW, so the rest of the workflow still passes.
     */
    @Test
  public void testStraddleWorkFlowSerialPdsMessageExceptionCases() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException, Ecn4Exception {
        IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);


        final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
        listener.attach();
        assertLogin(context);

        assertBecomeAvailable(context);

        assertReceiveJob(context);
        // The three error steps run before the CHE moves. Their recovery checks assume
        // FORM_EMPTY_TO_ORIGIN and EMPTY_TO_ROW are still current.
        assertReceivePositionUpdateWrongFormatMessage(context);
        assertReceivePositionUpdateIncompletePdsMessage(context);
        assertReceiveUnsupportedPdsMessage(context);
        assertReceivePositionUpdateAtRow(context);
        assertLiftContainer(context);
        assertReceivePositionUpdateToRow(context);
        assertDropContainer(context);
      }

      private void assertLogin(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        final String inputMsg2 = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_IDLE']", inContext);
      }

      // The check looks for text inside a displayMsg element anywhere in the reply, not for a
      // formId, because the error reply is matched by its message text.
      private void assertReceivePositionUpdateWrongFormatMessage(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        final String inputMsg = getSerialMessage(SERIAL_MESSAGE_WRONG_FORMAT);

        //Check the response when the format is wrong for a serial message
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'not formatted properly')]", inContext);
        //Now send a message to confirm the later messages work fine after the wrong serial message
        final String confMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        // Resending the job request, the same type 2609 message that assertReceiveJob sends,
        // proves the bad token changed nothing: the reply is still FORM_EMPTY_TO_ORIGIN.
        assertMessageRequestResponseXPath(confMsg, "//message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        //verify the Che Job status
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertReceivePositionUpdateIncompletePdsMessage(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        // This token is expected to fail with a different error text than the one in the
        // wrong-format step, so the two cases are checked separately.
        final String inputMsg = getSerialMessage(SERIAL_MESSAGE_INCOMPLETE_STRING);

        //Check the response when the serial message is incomplete
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'Invalid Serial message')]", inContext);
        //Now send a message to confirm the later messages work fine after the incomplete serial message
        final String confMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponseXPath(confMsg, "//message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        //verify the Che Job status
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertReceiveUnsupportedPdsMessage(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        // This token is expected to be rejected as an unsupported action, which differs from the
        // two failures above.
        final String inputMsg = getSerialMessage(SERIAL_MESSAGE_PDS_UNSUPPORTED_ACTION);

        //Check the response when the Pds Action is not supported.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'Unsupported PDS message action')]", inContext);

        //Now send a message to confirm the later messages work fine after the unsupported serial message
        final String confMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponseXPath(confMsg, "//message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        //verify the Che Job status
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

      }

      private void assertReceivePositionUpdateAtRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        final String inputMsg = getSerialMessage(SERIAL_MESSAGE_PDS_POSITION_UPDATE);
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        //verify the Che Job status
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertLiftContainer(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        final String inputMsg = getSerialMessage(SERIAL_MESSAGE_PDS_LIFT);
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        //verify the Che Job status
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertReceivePositionUpdateToRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        //verify the Che Job status
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDropContainer(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        final String inputMsg = getSerialMessage(SERIAL_MESSAGE_PDS_DROP);
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);

        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A04.C", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        TestCase.assertEquals("303A15.A", container.getLocSlot());

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };

    template.initAndExecute();
  }

  /**
   * Shared by both tests. It loads the prepared work instruction, dispatches it to CHE_720_NK and
   * then asks the CHE for its job. Both tests call it right after assertBecomeAvailable, when the
   * CHE is idle.
   */
  private void assertReceiveJob(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {

    final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
    // Failing here means prepareMove did not create the work instruction under
    // _workInstructionKeyHolder1, and the dispatch below would have nothing to send.
    assertNotNull(workInstruction);
    // Instantiate DispatcherDelegate and call dispatchWorkInstructions() method to dispatch work instructions
    final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
    // The work instruction must be dispatched before the 2609 request, or the CHE has no job to
    // report.
    dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

    final String inputMsg = "<message type='2609'  MSID='8'>" +
        "  <che CHID='720'/>" +
        "</message>";

    // The same request is sent twice, once for each XPath check. Repeating it is accepted, as the
    // recovery checks in the exception test also show.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

    // The container reported in the job must be the one behind _containerNaturalKey1, so the two
    // ids must match.
    assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

  }

  /**
   * Wraps a raw serial token in a type 2630 message with action 'Pds'. The token goes verbatim
   * into a single-quoted attribute, so it must not contain a single quote or other XML-special
   * characters.
   */
  @NotNull
  private String getSerialMessage(final String inSerialString) {

    final String serialXmlrdtMessage = "<message MSID='2' type='2630'>" +
        "   <che CHID='720' action='Pds'>" +
        "       <pds token='" + inSerialString + "'/>" +
        "   </che>" +
        "</message>";
    return serialXmlrdtMessage;
  }
  /**
   * This is the container moved in both tests. Its id must match the EQID checked in
   * assertReceiveJob.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  /**
   * This holder is passed to prepareMove and then used in assertReceiveJob to look up and dispatch
   * the same work instruction.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  /**
   * Each token is sent as-is through getSerialMessage. The first three are expected to draw the
   * "not formatted properly", "Invalid Serial message" and "Unsupported PDS message action"
   * replies.
   */
  protected static final String SERIAL_MESSAGE_WRONG_FORMAT = "[011331A07 A21555888ABCDWXYZ}";
  protected static final String SERIAL_MESSAGE_INCOMPLETE_STRING = "{011331A07 A21555888}";
  protected static final String SERIAL_MESSAGE_PDS_UNSUPPORTED_ACTION = "{071331A04 C21555888ABCDWXYZ}";
  /**
   * The lift, drop and the two position-update tokens drive the happy path. Their expected replies
   * are asserted in the step helpers that send them.
   */
  protected static final String SERIAL_MESSAGE_PDS_LIFT = "{011331A04 C21555888ABCDWXYZ}";
  protected static final String SERIAL_MESSAGE_PDS_DROP = "{021303A15 A41555888ABCDWXYZ}";
  protected static final String SERIAL_MESSAGE_PDS_POSITION_UPDATE = "{031331A04 C51555888ABCDWXYZ}";
  protected static final String SERIAL_MESSAGE_PDS_POSITION_UPDATE_BLOCK_ONLY = "{031301A    51555888ABCDWXYZ}";
  protected static final String SERIAL_MESSAGE_PDS_POSITION_UPDATE_UNKNOWN_SPREADER = "{031303A14 AL1555888ABCDWXYZ}";
  protected static final String SERIAL_MESSAGE_PDS_TEKLOGIX_FORMAT = "\b031303A14 AL1555888ABCDWXYZ}";

}
