package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * End-to-end straddle workflow test for CHE 720: while moving TEST0000001 from 331A04.A to
 * 303A16.A it clears two blockers, one unplanned (TEST0000003) and one planned (TEST0000002),
 * before lifting the real container.
 */
public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testStraddleWorkFlowAutoRehandleLiftUnknownConfirm() {
        CacheTemplate ct = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                        "331A04.A",
                        _workInstructionKeyHolder1,
                        "303A16.A",
                        context);
                // Login, availability and job receipt must come in this order; each later message
                // assumes the CHE state set by the one before.
                assertLogin(context);
                assertBecomeAvailable(context);

                assertReceiveJob(context);

                // TEST0000002 is placed one tier above the target at 331A04.A, so it blocks the
                // lift and must be rehandled first; this has to happen before driving to the row.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
                assertContainerPlan(_containerNaturalKey2, false, context);

                // TEST0000003 sits in another bay of the same row (331A02.A), so it is reachable
                // but not in the rehandle plan; it is only picked up through the unknown-lift
                // path.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A02.A", context);
                assertContainerPlan(_containerNaturalKey3, false, context);

                assertDriveEmptyToRow(context);
                // The lift at 331A04.C names a slot that holds none of the test containers, so the
                // server cannot resolve what was lifted and must ask for confirmation instead of
                // assuming a container.
                assertLiftUnknownAutoRehandle(context);
                // This must follow the unknown lift: it answers the FORM_CONFIRM_CONTAINER prompt,
                // and only after it does the CHE become REHANDLING and inventory TEST0000003.
                assertConfirmUnknownRehandle(context);
                assertDropUnknownAutoRehandle(context);
                assertLiftFirstAutoRehandle(context);
                assertDropFirstAutoRehandle(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                // AVAL='L' logs the CHE in; the next message changes it to 'A' so the CHE can take
                // work.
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
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatching directly attaches the work instruction to CHE 720; the 2609 poll
                // below then reads it back.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                String inputMessage = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // Both XPaths are checked against the same 2609 poll, so the response must carry
                // the empty-to-origin form and the job container at the same time.
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMessage, "//container[@EQID='TEST0000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                // Before reaching the row no rehandle is active, so the blocking container must
                // not be inventoried by any CHE yet.
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_AUTO_REHANDLE']",
                        inContext);

                // After arriving at the row the poll response switches to the blocker TEST0000002,
                // not the job container, because the auto rehandle must be done first.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A04.B", locSlot);
                // Arriving at the row already attaches the planned blocker to the CHE, even though
                // it has not been lifted yet.
                TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
            }

            private void assertLiftUnknownAutoRehandle(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // Should send confirmation msg since it wasn't found.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A02.A", locSlot);
                // An unconfirmed lift changes nothing: neither container moves or gets attached,
                // and the job step stays EMPTY_AT_ROW.
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

                Container secondContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(secondContainer);
                String secondLocSlot = secondContainer.getPosition().getLocSlot();
                TestCase.assertEquals("331A04.B", secondLocSlot);
                // The earlier attachment of TEST0000002 is cleared here, so it is no longer
                // inventoried while the confirmation is pending.
                TestCase.assertNull("no che should currently inventory container", secondContainer.getInventoriedByChe());
            }

            private void assertConfirmUnknownRehandle(IEcn4Context inContext) throws Exception {
                String secondInputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000003' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The confirmation uses MSID 7 while the other messages use 8; the asserted
                // response is the straddle rehandle lift form, not the auto rehandle form.
                assertMessageRequestResponseXPath(
                        secondInputMsg,
                        "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A02.A", locSlot);
                TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
                // Short name "720" ties the inventory to the CHE that logged in, not to just any
                // CHE.
                TestCase.assertEquals("720", container.getInventoriedByChe().getShortName());
            }

            private void assertDropUnknownAutoRehandle(IEcn4Context inContext) throws Exception {
                // The drop slot 321B04.A is outside the rehandle plan; the test relies on the
                // server accepting it and recording it as the container's new position.
                String inputMsg = "<message type='2630' formId='FORM_STRADDLE_REHANDLE_LIFT' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='321B04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // Should send an empty-to-origin msg.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        inContext);

                // Dropping the unknown container sends the CHE back to FORM_EMPTY_TO_ORIGIN, so it
                // has to drive to row 331A again before the planned rehandle resumes.
                String secondInputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        secondInputMsg,
                        "/message[@formId='FORM_AUTO_REHANDLE']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("321B04.A", locSlot);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

                Container secondContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(secondContainer);
                String secondLocSlot = secondContainer.getPosition().getLocSlot();
                TestCase.assertEquals("331A04.B", secondLocSlot);
                // Arriving again re-attaches TEST0000002, repeating what happened on the first
                // arrival.
                TestCase.assertNotNull("che should currently inventory picked container", secondContainer.getInventoriedByChe());
            }

            private void assertLiftFirstAutoRehandle(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // The response stays FORM_AUTO_REHANDLE after the lift because the planned
                // rehandle still needs its drop.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_AUTO_REHANDLE']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                // Make sure container 2 is inventoried by the che
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A04.B", locSlot);
                TestCase.assertNotNull("che should currently inventory container", container.getInventoriedByChe());
            }

            private void assertDropFirstAutoRehandle(IEcn4Context inContext) throws Exception {
                // The drop slot 321B04.B is next to the earlier drop at 321B04.A; the checks below
                // confirm that both blockers keep separate positions.
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='321B04.B' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // Once the last planned blocker is dropped the flow switches to
                // FORM_EMPTY_AT_ORIGIN, meaning the job container can now be lifted.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                        inContext);

                // The poll shows TEST0000001 again, which proves the job is still assigned after
                // both rehandles.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                // The previously dropped unknown container must stay where it was put; the second
                // drop must not move it.
                TestCase.assertEquals("321B04.A", locSlot);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

                Container secondContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(secondContainer);
                String secondLocSlot = secondContainer.getPosition().getLocSlot();
                TestCase.assertEquals("321B04.B", secondLocSlot);
                TestCase.assertNull("no che should currently inventory container", secondContainer.getInventoriedByChe());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                // The lift slot 331A04.A must equal the origin given to prepareMove, or the lift
                // would not match the job.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            // The laden trip uses action B with row 331A, the same way as the empty trip.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']",
                        inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The drop slot must equal the destination given to prepareMove (303A16.A) so that
                // the job completes and the CHE goes idle.
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("303A16.A", locSlot);
            }
        };
        // The test runs inside a fresh cache bootstrapped from the default test configuration, so
        // the state from prepareMove exists only for this run.
        ct.initAndExecute();
    }

}
