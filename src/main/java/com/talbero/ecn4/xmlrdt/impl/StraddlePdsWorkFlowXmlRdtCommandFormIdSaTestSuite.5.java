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
import com.talbero.ecn4.util.EcEventDomainModelListener;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * This tests standard PDS work flows using XML RDT commands.
 */
@Test(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private final ContainerNaturalKey _containerNaturalKey1 =
      ContainerNaturalKey.get("TEST0000001");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 =
      WorkInstructionKeyHolder.get(-1599022048L);


  @Test
  public void testStraddleWorkFlowDropWithContainerWeightOnLadenToDest() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Places the container at the origin slot and creates the work instruction for the
        // destination that the later steps drive.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
        EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
        // The listener must be attached before any messages are sent so that it sees the domain
        // events they raise.
        listener.attach();

        doLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        assertReceivePositionUpdateEnRoute(context);
        assertReceivePositionUpdateAtRow(context);
        assertLiftContainer(context);
        assertReceivePositionUpdateEnRouteForLadenToRow(context);
        assertReceivePositionUpdateToRow(context);
        // The steps follow the CHE job lifecycle from idle through lift and drop, and each one
        // depends on the state left by the one before, so they must run in this order.
        assertDropContainer(context);
      }

      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        // Both the availability message and the following position update must answer with the
        // idle form, since no job has been dispatched yet.
        final String expectedXPath = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

        inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

      }

      private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
        // assert that we find the work instruction
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // The job is pushed to CHE 720 here, so the next form request must come back as
        // empty-to-origin and carry the prepared container.
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        String expectedXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
        String inputMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);
        // The same request is sent a second time to check the container id in the job, so the
        // request must be repeatable without changing state.
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertReceivePositionUpdateEnRoute(final IEcn4Context inContext) throws Exception {
        String expectedXPath = "message/che/work/job/@age";
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='311A'/>" +
            "  </che>" +
            "</message>";
        // This reassigns the XPath before it is used, so the age path set above is never checked.
        expectedXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);
      }

      private void assertReceivePositionUpdateAtRow(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A04.C'/>" +
            "  </che>" +
            "</message>";
        final String expectedXPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
        // Reaching the origin slot must switch the form to empty-at-origin and the job step to
        // EMPTY_AT_ROW.
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A04.C' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        final String expectedXPath = "/message[@formId='FORM_LADEN_TO_DEST']";
        // Lifting at the origin moves the form to laden-to-dest, while the job step becomes
        // LADEN_TO_ROW.
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertReceivePositionUpdateEnRouteForLadenToRow(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='301A'/>" +
            "  </che>" +
            "</message>";
        String expectedXPath = "/message[@formId='FORM_LADEN_TO_DEST']";
        // Passing rows that are not the destination must leave both the form and the job step
        // unchanged.
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

        inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='302A'/>" +
            "  </che>" +
            "</message>";
        expectedXPath = "/message[@formId='FORM_LADEN_TO_DEST']";
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

        che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertReceivePositionUpdateToRow(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A' JPOS='CTR' QWGT='201'/>" +
            "  </che>" +
            "</message>";

        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        // The weight must still be zero before the update that carries QWGT, so a nonzero value
        // after the send can only come from that message.
        TestCase.assertEquals("Weight should be zero now", 0L, container.getWeightYardMeasured().longValue());
        // listen for the published bento messages carrying the container's measured weight
        IBentoEventListener testListener = new IBentoEventListener() {
          @Override
          public void put(@NotNull final BentoNode inBentoNode) {
            // This put callback asserts on every node published while the listener is registered,
            // so any unrelated node published during the send fails the test too.
            TestCase.assertEquals(_containerNaturalKey1.toString(), inBentoNode.getString("containerEqId"));
            // The yard measured weight published is the QWGT value from the update, 201, rendered
            // as the string "201.0".
            TestCase.assertEquals("201.0", inBentoNode.getString("yardMeasuredWeight"));
          }
        };
        inContext.getBentoPublisher().addBentoEventListener(testListener);
        final String expectedXPath = "/message[@formId='FORM_LADEN_AT_DEST']";
        // Arriving at the destination row with a weight must switch to laden-at-dest and publish
        // the measured weight.
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);
        // note we must fail here, at the sending, before the listener is removed.
        inContext.getBentoPublisher().removeBentoEventListener(testListener);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDropContainer(final IEcn4Context inContext) throws Exception {
        // we've stopped at the row, and make the drop, flipping the container at 331A04.C to 303A15.A
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A15.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        // Before the drop the container still sits at the lift slot set up by prepareMove, which
        // shows that lifting alone did not move it.
        TestCase.assertEquals("331A04.C", container.getLocSlot());
        final String expectedXPath = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);
        // The same container object read before the drop now reports the new slot, so the drop
        // updates this instance rather than only a reloaded copy.
        TestCase.assertEquals("303A15.A", container.getLocSlot());

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }


}
