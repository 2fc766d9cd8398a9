package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;

/**
 * Sets up containers and work instructions for a straddle rehandle and shift scenario,
 * then runs a series of XML RDT command steps against them and checks the responses.
 */
public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

  /**
   * The fixed negative keys only have to be distinct from each other. They are used both to create
   * the instructions and to look them up again.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

  public void testStraddleWorkRehandleAndShift() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "328B08.A", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "328B08.B", context);
        // TEST0000003 sits at 328B02.A, the position the rehandle lift targets. It has no work
        // instruction, so lifting it can only be reported as a rehandle.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "328B02.A", context);

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "328B08.A", _workInstructionKeyHolder1, "328B12.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "328B08.B", _workInstructionKeyHolder2, "329B11.A", context);

        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.toString()), context);
        // Instruction 2 becomes a shift (SHFT), which the later job query for MVKD='SHFT' depends
        // on. Instruction 1 stays a yard move and is never dispatched in this flow.
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.toString()), context);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
        TestCase.assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        TestCase.assertNotNull(workExecution);

        // The shift instruction's yard shift target is set to its own key, so the rehandle count
        // checked after the final drop lands on this same instruction's work execution.
        DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, _workInstructionKeyHolder2.getKey()), context);

        assertLogin(context);

        // Steps run in a fixed order. The CHE must be logged in and available before it lifts, and
        // the rehandle must be dropped (back to idle) before the shift job is dispatched.
        assertBecomeAvailable(context);

        assertRehandleLift(context);

        assertDrop(context, "328B04.A");

        assertReceiveJob(context);

        assertLiftShift(context);

        // The shift is dropped at 328B10.A, the position reported in the progress update, not at
        // 329B11.A, the destination given when the move was prepared.
        assertDropAndRehandleCount(context, "328B10.A");

      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        sendRequest(inputMsg, inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";

        sendRequest(inputMsg, inContext);
      }

      private void assertReceiveJob(IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // The shift instruction is dispatched straight to CHE 720 instead of waiting for the CHE
        // to request work. That is why the next poll expects the empty-at-origin form for
        // TEST0000002.
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder2), null);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//container[@EQID='TEST0000002']",
                inContext);

      }

      private void assertRehandleLift(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='328B02.A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        // The same lift message is sent twice, once per XPath check. Each check sends its own
        // request, so the second lift is made while the CHE is already holding the rehandle.
        assertMessageRequestResponseXPath(
                inputMsg,
                "//displayMsg[contains(., 'Lifted rehandle(s) TEST0000003')]", inContext);

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_REHANDLE']", inContext);

      }

      private void assertDrop(IEcn4Context inContext, String inPosition) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='Set' SPOS='2'>" +
                "    <position PPOS='" + inPosition + "' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        // After the rehandle is set down with no job assigned, the CHE is expected to return to
        // idle rather than to a laden form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertDropAndRehandleCount(IEcn4Context inContext, String inPosition) throws Exception {

        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='Set' SPOS='2'>" +
                "    <position PPOS='" + inPosition + "' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        TestCase.assertNotNull(workExecution);
        TestCase.assertNotNull(workExecution.getYardShiftTarget());
        // The target is resolved through the stored key, so a target missing from the cache makes
        // this null and fails the assertion below.
        WorkInstruction targetWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workExecution.getYardShiftTarget(), inContext);
        TestCase.assertNotNull(targetWorkInstruction);
        WorkExecution targetWorkExecution = targetWorkInstruction.getWorkExecution();
        TestCase.assertNotNull(targetWorkExecution);
        // Rehandle count is read from the work execution of the yard shift target, not from the
        // shift's own execution. It must be exactly 1, counting only the single rehandle lift of
        // TEST0000003 made earlier in the flow.
        TestCase.assertTrue(1 == targetWorkExecution.getHistoryRehandleCount().longValue());
      }

      private void assertLiftShift(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'> <container EQID=\"TEST0000002\">" +
                "    <position PPOS='328B08.B' JPOS='CTR' /></container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "//displayMsg[contains(., 'No Error')]", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//container[@EQID='TEST0000002']",
                inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//job[@MVKD='SHFT']",
                inContext);

        // A progress update to 328B10.A comes before the drop. The laden-to-destination form and
        // the container must still be present afterwards, so a progress update alone must not
        // complete the job.
        String positionUpdate = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='ProgressUpdate' SPOS='2'>" +
                "    <position PPOS='328B10.A'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(positionUpdate,
                "//displayMsg[contains(., 'No Error')]", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//container[@EQID='TEST0000002']",
                inContext);

      }

    };

    template.initAndExecute();
  }

}
