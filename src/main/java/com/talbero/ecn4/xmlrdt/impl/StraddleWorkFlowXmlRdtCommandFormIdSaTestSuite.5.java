package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.VisitState;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertNull;

/**
 * Straddle carrier work-flow tests driven by XML RDT form messages for CHE 720; each test runs its
 * steps in order, and every step relies on the state the one before it left behind.
 */
@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  /**
   * Fixed work instruction keys, so that prepareMove and the later lookups and dispatch resolve
   * the same work instructions.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

  @Test
  public void testStraddleWorkFlowAutoRehandleForHold()
      {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
          @Override
          protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
          {
            IEcn4Context context = inBootstrap.getContext();

            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "303A08.A", context);
            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
            assertNotNull(container);

            // Putting a hold on the second container, which sits above the first in row 331A04, is
            // what makes the empty-to-row step answer with FORM_AUTO_REHANDLE instead of going
            // straight to the pick.
            Ecn4Util.setValue(container, "_hold1", Boolean.TRUE);

            assertLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            assertDriveEmptyToRow(context);
            assertFirstAutoRehandle(context);

            assertLiftContainer(context);
            assertDriveLadenToRow(context);
            assertDropContainer(context);
          }

          private void assertLogin(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
            sendRequest(inputMsg, inContext);
          }

          private void assertBecomeAvailable(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
            sendRequest(inputMsg, inContext);
          }

          private void assertReceiveJob(IEcn4Context inContext) throws Exception
          {
            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction);

            DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            // Dispatches only the first work instruction; the second container is never dispatched
            // and moves only as a rehandle.
            dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            // The dispatch alone moves the CHE to EMPTY_TO_ROW; no XML message is sent for this
            // step in this test.
            assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get("TEST0000002"), inContext);
            assertNotNull(container);

            // Before the rehandle, the held container must still be in the yard and not on any
            // CHE.
            assertNull("no che should currently inventory container", container.getInventoriedByChe());
          }

          private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
            // The reply must be the auto-rehandle form, which proves the hold on the container at
            // 331A04.B was detected.
            final String pile = "/message[@formId='FORM_AUTO_REHANDLE']";
            assertMessageRequestResponseXPath(inputMsg, pile, inContext);

            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
            assertNotNull(container);

            // Arriving at the row must not move the held container yet; it stays at 331A04.B until
            // the rehandle is confirmed.
            String locSlot = container.getPosition().getLocSlot();
            assertEquals("331A04.B", locSlot);
          }

          private void assertFirstAutoRehandle(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "        <container EQID='TEST0000002'>" +
                "       <position PPOS='321A04.A'/>" +
                "    </container> " +
                "  </che>" +
                "</message>";
            final String unacked = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
            assertMessageRequestResponseXPath(inputMsg, unacked, inContext);
            // The same confirm message is sent a second time, and the reply must now name the
            // first container as the one to lift.
            assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            // A rehandle does not advance the job, so the CHE stays EMPTY_AT_ROW, ready to lift
            // the original container.
            assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
            assertNotNull(container);

            String locSlot = container.getPosition().getLocSlot();
            // Confirming the rehandle moves the held container to the slot given in PPOS,
            // 321A04.A.
            assertEquals("321A04.A", locSlot);

            // The rehandled container is placed directly and is never inventoried on the CHE.
            assertNull("no che should currently inventory container", container.getInventoriedByChe());
          }

          private void assertLiftContainer(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
            final String unacked = "/message[@formId='FORM_LADEN_TO_DEST']";
            // The lift reports slot 331A04.A, not the 331A04.C used in prepareMove; the test
            // expects it to be accepted and to move on to laden-to-destination.
            assertMessageRequestResponseXPath(inputMsg, unacked, inContext);
          }

          private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
            final String unacked = "/message[@formId='FORM_LADEN_AT_DEST']";
            assertMessageRequestResponseXPath(inputMsg, unacked, inContext);
          }

          private void assertDropContainer(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
            final String unacked = "/message[@formId='FORM_IDLE']";
            assertMessageRequestResponseXPath(inputMsg, unacked, inContext);

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
            assertNotNull(container);

            String locSlot = container.getPosition().getLocSlot();
            // The drop must land the first container at the destination slot of its work
            // instruction.
            assertEquals("303A16.A", locSlot);
          }
        };
        template.initAndExecute();
      }

  @Test
  public void testStraddleWorkFlowWithBinMarkedAsMenWorking()
      {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST)
        {
          @Override
          protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
          {
            final IEcn4Context context = inBootstrap.getContext();

            // Marks both the origin and destination stacks as men working, so the warning is
            // expected on both the from and the to positions. The trailing spaces in the stack
            // names are part of the values passed.
            updateStackStatusToMenWorking(inBootstrap, "331A04 ", "303A16 ");

            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C",
                _workInstructionKeyHolder1, "303A16.A", context);

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
            assertNotNull(container);

            // Move the second container to slot "331A04.C"
            Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
            DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inBootstrap.getContext());

            // Make the visit state visit_retired.
            Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (long)VisitState.VISIT_RETIRED.ordinal());
            DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

            assertLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            assertDriveEmptyToRow(context);
            assertLiftContainer(context);
            assertDriveLadenToRow(context);
            assertDropContainer(context);
          }

          private void assertLogin(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
            // Unlike the first test, each login and availability step here checks the next form
            // the server returns.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
          }

          private void assertBecomeAvailable(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
          }

          private void assertReceiveJob(IEcn4Context inContext) throws Exception
          {
            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction);

            DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

            // Type 2609 asks for the CHE's current form after dispatch; it must come back as
            // FORM_EMPTY_TO_ORIGIN with the men-working warning on the origin.
            final String inputMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
            String outputMsg = processRequest(inputMsg, inContext).getTreeString();

            assertXPath("/message[@formId='FORM_EMPTY_TO_ORIGIN']", outputMsg);
            // The warning is only checked with contains, so other warnings may appear in the same
            // attribute.
            assertXPath("//position[@type='from'][contains(@warning, 'MEN_WORKING')]", outputMsg);
          }

          private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A04.C'/>" +
                "  </che>" +
                "</message>";
            String outputMsg = processRequest(inputMsg, inContext).getTreeString();
            assertXPath("/message[@formId='FORM_EMPTY_AT_ORIGIN']", outputMsg);
            assertXPath("//position[@type='from'][contains(@warning, 'MEN_WORKING')]", outputMsg);

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
          }

          private void assertLiftContainer(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
            String outputMsg = processRequest(inputMsg, inContext).getTreeString();
            assertXPath("/message[@formId='FORM_LADEN_TO_DEST']", outputMsg);
            // Once laden, the warning moves to the destination position, because stack 303A16 is
            // also marked men working.
            assertXPath("//position[@type='to'][contains(@warning, 'MEN_WORKING')]", outputMsg);

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
          }

          private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
            String outputMsg = processRequest(inputMsg, inContext).getTreeString();
            assertXPath("/message[@formId='FORM_LADEN_AT_DEST']", outputMsg);
            assertXPath("//position[@type='to'][contains(@warning, 'MEN_WORKING')]", outputMsg);

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
          }

          private void assertDropContainer(IEcn4Context inContext) throws Exception
          {
            final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";


            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
            assertNotNull(container);
            // The container is fetched before the drop, and the same object is checked again after
            // it. This shows the drop updates this object in place rather than only a fresh copy.
            assertEquals("331A04.C", container.getLocSlot());

            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

            // Even with men working at the destination, the drop still completes and the container
            // ends up at 303A16.A.
            assertEquals("303A16.A", container.getLocSlot());

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
          }
        };
        template.initAndExecute();
      }
}
