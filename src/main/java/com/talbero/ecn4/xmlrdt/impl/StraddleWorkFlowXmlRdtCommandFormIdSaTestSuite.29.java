package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /**
   * Container ids must match the EQID values in the message payloads and XPath checks below, or
   * the container assertions stop matching.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  /**
   * The work instruction keys are fixed so the tests can look up and dispatch the same
   * instructions that prepareMove creates.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

  /**
   * Two straddle carriers (720 and 721) each receive one job and then swap containers: 720 picks up the
   * container planned for 721 and vice versa; each completed container must end up at the slot of the job taken.
   */
  @Test
  public void testStraddleWorkFlowSwapOnArrivedFirst() {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // The shared parameter is set before any move is prepared or any CHE logs in, so every
        // later request runs with this value.
        DomainObjectHandlerTestUtil.setSharedParameterValue(context,
                "ECPRM1", EcParameter.STR_DBR.getLiteral(), "1");

        // Container 1 sits at 331A04.A with destination 303A15.A, and container 2 at 331A04.B with
        // destination 303A16.A. The swap below depends on these two origin slots.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A15.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "303A16.A", context);
        // The steps run in order and share one context, because each request depends on the form
        // state left by the one before. Carrier 720 finishes its whole move before 721 starts
        // driving.
        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        assertDrive720EmptyToRow(context);
        assertStrad720Inventory(context);
        assertStrad720CompleteInventory(context);
        assertDrive721EmptyToRow(context);
        assertStrad721Inventory(context);
        assertStrad721CompleteInventory(context);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        // Both carriers log in with the same LOGN and pool, and both are expected to land on
        // FORM_UNAVAILABLE before they can become available.
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='720'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
        String validationString = "/message[@formId='FORM_UNAVAILABLE']";
        assertMessageRequestResponseXPath(inputMsg,  validationString, inContext);
        inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='721'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, validationString, inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        // AVAL='A' moves a carrier from FORM_UNAVAILABLE to FORM_IDLE. Dispatching to a carrier
        // not yet idle would not produce the FORM_EMPTY_TO_ORIGIN checks below.
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='720'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
        String expectedResult = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg,expectedResult, inContext);

          inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='721'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
          assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
      }

    private void assertReceiveJob(IEcn4Context inContext) throws Exception {

      String expectedResult = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
      WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
      TestCase.assertNotNull(workInstruction);
        Map<MetafieldId, Object> wiValues = new HashMap<>();
        // Only the first instruction gets this value before dispatch; the second is dispatched
        // unchanged.
        wiValues.put(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 0L);

        DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues, inContext);
      DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
      // Each carrier is given exactly one instruction. The poll (type 2609) then confirms the
      // carrier shows FORM_EMPTY_TO_ORIGIN with its own planned container.
      dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", expectedResult, inContext);
      assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);

        workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList(_workInstructionKeyHolder2), null);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", expectedResult, inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
      }

      private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
        // Carrier 720 reports arrival at 331A04.A, the slot of its own container.
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='720' action='B'>    <position PPOS='331A04.A'/>  </che></message>";
        String expectedResult = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        // After arrival the response already names TEST0000002, the other carrier's container.
        // This is the swap this test depends on.
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
      }

      private void assertStrad720Inventory(IEcn4Context inContext) throws Exception {
        // Carrier 720 lifts at 331A04.B instead of its planned slot 331A04.A, and TEST0000002 must
        // stay the container on the carrier.
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>  <che CHID='720' action='L'>    <position PPOS='331A04.B' JPOS='CTR' />  </che></message>";
        String expectedResult = "/message[@formId='FORM_LADEN_TO_DEST']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);

        // The laden arrival is reported only at row level (331A), not at a full slot.
        inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>  <che CHID='720' action='B'>    <position PPOS='331A'/>  </che></message>";
        expectedResult = "/message[@formId='FORM_LADEN_AT_DEST']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
      }

      private void assertStrad720CompleteInventory(IEcn4Context inContext) throws Exception {
        // Completion reports TEST0000002 placed at 303A16.A, and the carrier must return to
        // FORM_IDLE.
        String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>  <che CHID='720' action='C'>    <container EQID='TEST0000002'>      <position PPOS='303A16.A'/>    </container>   </che></message>";
        String expectedResult = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        // The completion is checked in the domain model as well as in the returned form, by
        // reading the container's stored slot.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        ContainerPosition position = container.getContainerPosition();
        String positionStr = position.getLocSlot();
        TestCase.assertEquals("303A16.A", positionStr);
      }

      private void assertDrive721EmptyToRow(IEcn4Context inContext) throws Exception {
        // Carrier 721 arrives at 331A04.B, which 720 has just emptied. The response must name
        // TEST0000001, the container 720 left behind at 331A04.A.
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='721' action='B'>    <position PPOS='331A04.B'/>  </che></message>";
        String expectedResult = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertStrad721Inventory(IEcn4Context inContext) throws Exception {
        // Carrier 721 lifts at 331A04.A, the origin slot of 720's original job.
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>  <che CHID='721' action='L'>    <position PPOS='331A04.A' JPOS='CTR' />  </che></message>";
        String expectedResult = "/message[@formId='FORM_LADEN_TO_DEST']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>  <che CHID='721' action='B'>    <position PPOS='331A'/>  </che></message>";
        expectedResult = "/message[@formId='FORM_LADEN_AT_DEST']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertStrad721CompleteInventory(IEcn4Context inContext) throws Exception {
        // Container 1 must end at 303A15.A. Each container is checked against the destination
        // prepared for it in execute.
        String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>  <che CHID='721' action='C'>    <container EQID='TEST0000001'>      <position PPOS='303A15.A'/>    </container>   </che></message>";
        String expectedResult = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg, expectedResult, inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        ContainerPosition position = container.getContainerPosition();
        String positionStr = position.getLocSlot();
        TestCase.assertEquals("303A15.A", positionStr);
      }
    };


    // initAndExecute runs the execute body above. Nothing in this test runs until this call.
    template.initAndExecute();
  }

}
