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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Straddle carrier joblist lift-set workflow test. It drives a che through login, availability,
 * job receipt, moves, lifts, drops and container confirmation, checking the
 * XML replies and the domain state after each step.
 */
@Test(groups = "xmlrdt")
public class StraddlePdsJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
  /**
   * The same key holder seeds the plan in prepare and is dispatched in assertReceiveJob. Both
   * calls must refer to one work instruction.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

  /**
   * Tests a straddle carrier PDS joblist workflow with auto rehandles and a drop without an inventoried container.
   */
  @Test(
      enabled = true
  )
  public void testStraddleBadInvertoryWorkFlow() {

    // This is set on the JVM before the template boots, so the bootstrap can see it. It is never
    // cleared here, so it stays in force for any test that runs later in the same JVM.
    System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepare(context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        assertDriveEmptyToRow(context);
        assertLiftFirstAutoRehandle(context);
        assertDropFirstAutoRehandle(context);
        assertLiftSecondAutoRehandle(context);
        assertDropSecondAutoRehandle(context);
        // This drop must come after the second rehandle drop and before any lift. Container 2 was
        // flipped to but never lifted, so the che holds nothing here; moving it later would test a
        // different case.
        assertDropBadInventory(context);
        // Lifting container 1 only succeeds once containers 4 and 3 have been moved off 331A04 and
        // the bad drop has reset the job to container 1.
        assertLiftContainer(context);
        // Confirmation sits between the lift and the drive because it expects FORM_LADEN_TO_DEST,
        // the state the lift leaves the che in.
        assertConfirmContainerContainer(context);
        assertDriveLadenToRow(context);
        assertDropContainer(context);
      }

      // Sets up one planned move and three unplanned containers stacked on its origin stack, then
      // raises the che reach so that the third tier can be lifted.
      private void prepare(IEcn4Context inContext) {

        // container 1 has a planned move from 331A04.A to 303A16.A
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
            "331A04.A",
            _workInstructionKeyHolder1,
            "303A16.A",
            inContext
        );
        // assert container 1 has a plan
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey1, true, inContext);

        // container 2 will need to be handled and has no plan
        DomainModelTestUtil.updateContainerPosition(
            _containerNaturalKey2,
            "331A04.A",
            inContext
        );
        // Containers 2 to 4 must have no plan, so the system treats them only as rehandles and
        // never as jobs of their own.
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey2, false, inContext);

        // container 3 will need to be handled and has no plan
        DomainModelTestUtil.updateContainerPosition(
            _containerNaturalKey3,
            "331A04.B",
            inContext
        );
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey3, false, inContext);

        // container 4 is created if missing, will need to be handled and has no plan
        createContainerIfNotInDatabase(_containerNaturalKey4, "331A04.C", 44, inContext);
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey4, false, inContext);

        // set che max height to reach the third tier
        long maxHeightToReach3rdTier = 1050L;
        // The cast to Object makes singletonMap build a map with Object values rather than Long
        // values, which the update call is given.
        DomainModelTestUtil.update(_cheNaturalKey, Collections.singletonMap(CheBizMetafield.MAXIMUM_HEIGHT, (Object) maxHeightToReach3rdTier),
            inContext);
      }

      // Logs che 720 into the unassigned pool. The reply is not checked.
      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
      }

      // Marks the che as available so that dispatch can hand it work.
      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void assertReceiveJob(IEcn4Context inContext) throws Exception {

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        // dispatch the work instruction to the che
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // CHE_720_NK must name the same che as _cheNaturalKey and the CHID='720' used in every
        // message, or the dispatched job goes to a che the messages never address.
        dispatcherDelegate.dispatchWorkInstructions(
            CHE_720_NK,
            Arrays.asList(_workInstructionKeyHolder1),
            null
        );

        // empty to container origin
        String inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // Each assertion resends the same request. The first checks the form and the second checks
        // the container in a fresh reply.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

        // container flipped
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        // The che is fetched again at every step so the job step state is read after the request
        // just handled.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        TestCase.assertEquals(
            JobStepStatus.EMPTY_TO_ROW,
            che.getCheECState().getJobStepStateEnum()
        );

        // another container, which is not the one it needs to pick is not currently inventoried
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            ContainerNaturalKey.get("TEST0000002"), inContext
        );
        TestCase.assertNotNull(container);

        // This shows that container 2 has no claim before the rehandles start. By the
        // bad-inventory drop it has been flipped to but never lifted.
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
      }

      private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='ProgressUpdate'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        // Reaching row 331A, where containers sit stacked above the target in tiers B and C, gives
        // an auto-rehandle form instead of an at-row form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000004']", inContext);

        // correct in progress work
        // should still be the original empty to row since is actually in row but needs to do an auto rehandle for the real pick up
        assertMessageRequestResponseXPath(inputMsg, "//job[@target='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        TestCase.assertEquals(
            JobStepStatus.EMPTY_AT_ROW,
            che.getCheECState().getJobStepStateEnum()
        );

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);
        TestCase.assertNotNull(container);

        // At this point the che only holds an inventory claim; the container has not physically
        // moved yet.
        TestCase.assertEquals("331A04.C", container.getPosition().getLocSlot());
        TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
        // The short name matches the CHID sent in the messages.
        TestCase.assertEquals("720", container.getInventoriedByChe().getShortName());
      }

      private void assertLiftFirstAutoRehandle(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000004']", inContext);

        // correct in progress work
        // should still be the original empty to row since is actually in row but needs to do an auto rehandle for the real pick up
        assertMessageRequestResponseXPath(inputMsg, "//job[@target='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        TestCase.assertEquals(
            JobStepStatus.EMPTY_AT_ROW,
            che.getCheECState().getJobStepStateEnum()
        );

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);
        TestCase.assertNotNull(container);

        // The lift alone does not change the stored slot. Container 4 still reads 331A04.C here.
        TestCase.assertEquals("331A04.C", container.getPosition().getLocSlot());
        TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
      }

      private void assertDropFirstAutoRehandle(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='321B04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // Dropping the first rehandle at 321B04.A leads straight into the next rehandle rather
        // than back to the pick.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped to rehandle
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000003']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        TestCase.assertEquals(
            JobStepStatus.EMPTY_AT_ROW,
            che.getCheECState().getJobStepStateEnum()
        );

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);

        // Container 3 gets its inventory claim as soon as it becomes the current rehandle, before
        // it is lifted.
        TestCase.assertEquals("331A04.B", container.getPosition().getLocSlot());
        TestCase.assertNotNull("che should currently inventory container", container.getInventoriedByChe());
      }

      private void assertLiftSecondAutoRehandle(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped to rehandle
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000003']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        // should still be empty at row
        TestCase.assertEquals(
            JobStepStatus.EMPTY_AT_ROW,
            che.getCheECState().getJobStepStateEnum()
        );
      }

      private void assertDropSecondAutoRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='321B04.B' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // next rehandle is container 2
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        TestCase.assertEquals(
            JobStepStatus.EMPTY_AT_ROW,
            che.getCheECState().getJobStepStateEnum()
        );
      }

      // Checks how the workflow recovers from a drop made while the che holds nothing.
      private void assertDropBadInventory(IEcn4Context inContext) throws Exception {

        // drop without an inventoried container goes back to empty at origin
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='321B04.C' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // A drop with no inventoried container gives FORM_EMPTY_AT_ORIGIN rather than another
        // rehandle form, and the job returns to container 1 even though container 2 still sits on
        // it.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped back to container 1
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        TestCase.assertEquals(
            JobStepStatus.EMPTY_AT_ROW,
            che.getCheECState().getJobStepStateEnum()
        );
      }

      private void assertLiftContainer(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        // position same
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
      }

      private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='ProgressUpdate'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
        // Only the row part of the destination needs to be reached for the at-destination form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // FORM_IDLE follows because the che has no other dispatched work.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        // actually moved to the right location
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);

        // The final slot must equal the destination given to prepareMove.
        TestCase.assertEquals("303A16.A", container.getPosition().getLocSlot());
      }

      // Confirms container 1 on the che and checks that the reply holds one work item with the
      // planned destination.
      private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <container EQID='TEST0000001' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        // only one work item
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // Only one work instruction was dispatched, so the rehandles never add work items.
        assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);

        // correct container
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        // correct position
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }
    };

    // This runs execute against a bootstrap built from the default configuration.
    template.initAndExecute();
  }
}
