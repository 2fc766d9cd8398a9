package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests for the straddle PDS work flow over XML RDT commands: moves a container, logs in,
 * and checks the resulting form IDs and position updates.
 */
@Test(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

  @Test
  public void testStraddleWorkFlowOnPDSPositionUpdate() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
        @Override
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            final IEcn4Context context = inBootstrap.getContext();

            // The move's origin is 331A04.C, so row 331A is the one that later counts as arriving
            // at the origin row; 303A16.A is the destination.
            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
            doLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            // Position 311A is in a different row from the origin 331A, so the form stays
            // FORM_EMPTY_TO_ORIGIN while the stored state becomes EMPTY_TO_ROW. This step must run
            // before the at-row step to cover that case.
            assertReceivePositionUpdateToRowNoTransition(context);
            assertReceivePositionUpdateAtRow(context);
        }

        private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
          // Logging in leaves the CHE unavailable; this message makes it available, and only then
          // is the idle form expected.
          String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                  "  </che>" +
                  "</message>";
          String outputXPath = "/message[@formId='FORM_IDLE']";
          assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);

          // A position update with no job assigned yet is expected to leave the CHE on FORM_IDLE.
          String inputMsg2 = "<message type='2630' MSID='8'>" +
                  "  <che CHID='720' action='B'>" +
                  "    <position PPOS='353A'/>" +
                  "  </che>" +
                  "</message>";
          String outputXPath2 = "/message[@formId='FORM_IDLE']";
          assertMessageRequestResponseXPath(inputMsg2, outputXPath2, inContext);
        }

        private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
          WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
          TestCase.assertNotNull(wi);

          DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
          // Dispatches the prepared work instruction to CHE 720 directly rather than through an
          // RDT message, so the next request should show the job.
          dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);

          String output = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
          String outputXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";

          assertMessageRequestResponseXPath(output, outputXPath, inContext);

          // The same request is sent a second time to check that the job's container, TEST0000001,
          // appears in the response.
          String containerXPath = "//container[@EQID='TEST0000001']";
          assertMessageRequestResponseXPath(output, containerXPath, inContext);
        }

        private void assertReceivePositionUpdateToRowNoTransition(final IEcn4Context inContext) throws Exception {
          String inputMsg = "<message type='2630' MSID='8'>" +
                  "  <che CHID='720' action='B'>" +
                  "    <position PPOS='311A'/>" +
                  "  </che>" +
                  "</message>";
          String outputXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
          assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);

          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
          TestCase.assertNotNull(che);

          TestCase.assertEquals("311A", che.getCheECState().getLastYardPosition());
          TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
        }

        // Reporting 331A, the row of the origin 331A04.C, moves the CHE to EMPTY_AT_ROW and the
        // form to FORM_EMPTY_AT_ORIGIN.
        private void assertReceivePositionUpdateAtRow(final IEcn4Context inContext) throws Exception {
          String inputMsg = "<message type='2630' MSID='8'>" +
                  "  <che CHID='720' action='B'>" +
                  "    <position PPOS='331A'/>" +
                  "  </che>" +
                  "</message>";
          String outputXPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
          assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);

          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
          TestCase.assertNotNull(che);

          TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        }
      };
    // Nothing runs until this call; the steps inside execute() run in order and share one context,
    // so each later assertion depends on the CHE state left by the earlier ones.
    template.initAndExecute();
  }
}
