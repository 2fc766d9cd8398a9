package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Drives one container from row 331A to row 303A with coupled trucks: truck 720 is dispatched,
     * machine 721 lifts the container onto it, the truck drives laden, and machine 725 sets it in
     * the yard. The steps must run in this order because each one needs the state the previous one
     * left behind.
     */
    @Test
    public void testTruckCoupledWorkFlow() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Two moves are prepared, but only the first container and work instruction are
                // checked through to the yard.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                // The kind and operating mode are written as ordinals cast to long through
                // reflection on the field names, so reordering CheKind or CheOperatingMode, or
                // renaming these fields, changes or breaks this setup without a compile error.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK_COUPLED.ordinal());

                // Prepares the other trucks for coupled mode after 720 has been switched to the
                // truck kind and coupled mode by hand.
                prepareTrucksCoupledOperatingMode(context, "723", "714", "743", "722");

                assertLogin(context);
                assertLoginAttachedToChassis(context);
                assertBecomeAvailableDirectly(context);
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                // The lift machine is prepared with both source slots, although only the first
                // container is placed in this test.
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOnTruck(context);
                assertDriveLadenToRow(context);
                prepareSetRmgChe725(context);
                pickSetJobOnRMG725(context);
                placeContainerInYard(context);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                // login
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // Right after login the truck is expected on its unavailable form; the 2609
                // request that follows polls the form and checks it gives no error.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
                final String inputMsg2 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // Sends the same login messages and expects the same unavailable form as the plain
            // login step.
            private void assertLoginAttachedToChassis(final IEcn4Context inContext) throws Exception {
                // login
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
                final String inputMsg2 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void placeContainerOnTruck(final IEcn4Context inContext) throws Exception {
                // put on chassis
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR' />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                Date start = new Date();

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                final String inputMsg2 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);
                // Wait for broadcast message to Truck
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                // The 750 ms window is measured from before the pick request, so it covers the
                // request, the status poll and the wait for the broadcast to truck 720; a slower
                // broadcast path fails here even if the final form is right.
                TestCase.assertTrue("Truck did not cycle in 750 ms", WorkFlowTestUtil.isCurrTimeInDelta(start, 750, TimeUnit.MILLISECONDS));
                // after broadcast send request to check current form
                final String inputMsg3 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // The form is checked again by polling after the broadcast, so the pushed state
                // and the state returned on request must agree.
                assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(inputMsg3, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // Once the container is on the chassis, the truck's job step moves to heading for
                // the drop row.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

                // Verify WorkExecution assignment
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // Fetch is credited to the lifting machine 721 and carry to truck 720, matching
                // the CHID values in the put message.
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
            }

            private void placeContainerInYard(final IEcn4Context inContext) throws Exception {
                // put in yard
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='725' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='303A14.A' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                Date start = new Date();

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                final String inputMsg2 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);
                // Wait for broadcast message from Che instance
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);

                // Same 750 ms budget as the truck pickup step, counted from before the yard put
                // request through the broadcast that returns truck 720 to idle.
                TestCase.assertTrue("Truck did not cycle in 750 ms", WorkFlowTestUtil.isCurrTimeInDelta(start, 750, TimeUnit.MILLISECONDS));
                // after broadcast send request to check current form
                final String inputMsg3 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                assertMessageRequestResponseXPath(inputMsg3, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                // Verify WorkExecution assignments
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
                // The put is credited to 725, the machine that sent the yard placement, while
                // fetch and carry keep their earlier values.
                String putChe = workExecution.getPutCheName();
                TestCase.assertEquals("725", putChe);
            }

            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                final Date start = new Date();

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                // Here the window covers only the single drive request, since no broadcast is
                // awaited on this step.
                TestCase.assertTrue("Truck did not cycle in 750 ms", WorkFlowTestUtil.isCurrTimeInDelta(start, 750, TimeUnit.MILLISECONDS));

                final String inputMsg2 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, cheECState.getJobStepStateEnum());
                // The last position is stored with a "Y:" prefix in front of the row sent in PPOS,
                // so "303A" becomes "Y:303A".
                TestCase.assertEquals("Y:303A", cheECState.getLastPosition());
            }
        }.initAndExecute();
    }


    /**
     * Dispatches the same work instruction first to CHE 720 and then to CHE 723, and checks that
     * 723 takes over the job while 720 goes back to idle.
     */
    @Test
    public void testTruckWorkFlowTransferWorkAssignment() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                prepareTrucks(context, "720", "723", "714", "743", "722");
                // 720 gets the job first and must reach the collect step before the same
                // instruction is dispatched to 723.
                assertReceiveJobOn720(context);
                assertReceiveJobOn723(context);
            }

            private void assertReceiveJobOn720(final IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("720"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceiveJobOn723(final IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("723"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("723"), inContext);
                TestCase.assertNotNull(che);

                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

                // The current work assignment is read inside a read action rather than directly on
                // the test thread.
                AbstractAction<WorkAssignment> readAction = new AbstractReadAction<WorkAssignment>(inContext) {
                    @Override
                    protected void run(@NotNull final ActionResult<WorkAssignment> inResult) {
                        inResult.setResultValue(che.getCurrentWorkAssignment(inContext));
                    }
                };
                ActionResult<WorkAssignment> actionResult = readAction.execute();
                // Rethrows any failure raised inside the action so it fails the test instead of
                // leaving a null result for the size check.
                actionResult.throwExceptionIfExists();
                WorkAssignment workAssignment = actionResult.getResultValue();

                // Exactly one completion entry is expected on 723's current assignment after the
                // same instruction was dispatched twice.
                TestCase.assertEquals(workAssignment.getCompletionData().size(), 1);
                // The transfer is observed from the old truck's side: 720 must get a pushed idle
                // form, not just change state when it polls.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
                Che oldChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(oldChe);
                TestCase.assertEquals(JobStepStatus.IDLE, oldChe.getCheECState().getJobStepStateEnum());
            }
        }.initAndExecute();
    }
}
