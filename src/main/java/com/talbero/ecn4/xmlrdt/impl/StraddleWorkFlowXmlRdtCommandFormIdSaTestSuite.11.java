package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IBentoEventListener;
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
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // Shared by both tests; the container EQID checked in the job response must match this key.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

  // The work instruction key both tests prepare and dispatch; each test sets up its own move
  // through prepareMove, so the key is reused independently.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048l);

  // Walks one straddle carrier through a full move between different rows and checks the weight
  // reported on lift.
  public void testStraddleWorkFlowWeightUnit() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
            "331A04.C", _workInstructionKeyHolder1,
            "303A16.A", context);
        // The scale is what makes the QWGT weight sent on lift get published; the same-row test
        // prepares no scale and sends no QWGT.
        WorkFlowTestUtil.prepareCheWithScale(CheNaturalKey.get("720"), context);

        // Each step sends the form the previous response returned, so the order is fixed: login
        // leaves the CHE unavailable, availability makes it idle, and only an idle CHE receives
        // the job.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        assertDriveEmptyToRow(context);
        assertLiftContainer(context);
        assertDriveLadenToRow(context);
        assertDropContainer(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertReceiveJob(IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // The null third argument is passed as the shown tests use it; the dispatch only queues
        // the job, and the following 2609 poll is what delivers it to the CHE.
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        // The same 2609 poll is sent twice: once to check the form offered and once to check the
        // job names this container.
        assertMessageRequestResponseXPath(
            "<message type='2609'" +
                "  MSID='8'>" +
                "  <che CHID='720'/>" +
            "</message>",
            "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

        assertMessageRequestResponseXPath(
            "<message type='2609'" +
                "  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
           "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A04.C'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A04.C' JPOS='CTR' QWGT='1'/>" +
            "  </che>" +
            "</message>";

        //Register bento listener
        IBentoEventListener testListener = new IBentoEventListener() {
          @Override
          public void put(@NotNull BentoNode inBentoNode) {
            TestCase.assertEquals(_containerNaturalKey1.toString(), inBentoNode.getString("containerEqId"));
            // Lifting with QWGT='1' on a CHE prepared with a scale must publish a bento carrying
            // the yard measured weight as "1000.0", so the reported value of 1 is stored scaled by
            // 1000.
            TestCase.assertEquals("1000.0", inBentoNode.getString("yardMeasuredWeight"));
          }
        };
        // The listener is added only around the lift request, so it asserts only on bentos
        // published while the lift is processed; any bento put in that window must carry this
        // container and weight.
        inContext.getBentoPublisher().addBentoEventListener(testListener);

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        //Unregister bento listener
        inContext.getBentoPublisher().removeBentoEventListener(testListener);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

      }

      private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
        // Only the row part of the destination is sent here; the full slot 303A16.A is given at
        // drop time.
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        // Arriving laden at the destination row moves the step state from LADEN_TO_ROW to
        // LADEN_AT_ROW.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        // Read before the drop to show the container still sits in its origin slot while laden, so
        // the later check proves the drop itself moved it.
        TestCase.assertEquals("331A04.C", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        // The same container instance now reports the destination slot, so the drop updates the
        // cached object in place instead of replacing it.
        TestCase.assertEquals("303A16.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

    };
    template.initAndExecute();
  }

  // Same flow as above for a move inside one row, where the laden drive between rows does not
  // occur.
  public void testStraddleWorkFlowWithinSameRow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
            "291A01.A", _workInstructionKeyHolder1,
            "291A11.A", context);

        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        assertDriveEmptyToRow(context);
        // Origin and destination share row 291A, so there is no drive-laden step here; the lift
        // goes straight to the laden-at-destination form.
        assertLiftContainer(context);
        assertDropContainer(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertReceiveJob(IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        assertMessageRequestResponseXPath(
            "<message type='2609'" +
                    "  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
            "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

        assertMessageRequestResponseXPath(
            "<message type='2609'" +
                    "  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
            "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='291A01.A'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='291A01.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        // With origin and destination in the same row, the lift skips FORM_LADEN_TO_DEST and lands
        // directly on FORM_LADEN_AT_DEST.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // The step state matches the LADEN_AT_ROW reached after the laden drive in the weight-unit
        // flow, so the drop step that follows is shared.
        TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());

      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='291A11.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        // Read before the drop to show the container stays in its origin slot while laden.
        TestCase.assertEquals("291A01.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        // The same instance now reports the destination slot after the drop completes.
        TestCase.assertEquals("291A11.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

    };
    template.initAndExecute();
  }
}
