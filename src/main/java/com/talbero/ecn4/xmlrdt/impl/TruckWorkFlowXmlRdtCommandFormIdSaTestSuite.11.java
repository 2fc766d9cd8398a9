package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Suite of truck workflow tests driven through XML RDT messages; each test builds a fresh cache
 * through CacheTemplate and replays the message exchange a handheld device would send, asserting
 * the form id and display message returned at each step.
 */
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    // Work instruction keys are negative literals; prepareMove binds each key to its container, so
    // later lookups by key find the instruction created for that move.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testSetToTruckWhichWasNotDispatchedJobSpecifyTrailAndIsLoggedOut() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

                prepareTrucks(context, "720", "714", "743", "722");

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, context);
                TestCase.assertNotNull(che);
                // The kind and operating mode are stored as long ordinals, so both must be written
                // together; a truck kind left in another operating mode would not follow the truck
                // form flow asserted below.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                // Logging 723 in and straight out leaves it logged out before the container is
                // placed on it, which is the condition this test name describes.
                assertLogin723(context);
                assertLogOut723(context);
                prepareLiftRmgChe721(new String[] {"331A04.C", "331A06.C"}, context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOn723(context);
                // Order matters: 723 must already carry the container when it logs in again, so
                // the login is expected to see the trailer as occupied.
                assertLogin723AlreadyWithTrailer(context);
                assertBecomeAvailableSpecifyTrailWithJob723(context);
                assertDriveLadenToRow(context);
                // A second RMG, 725, takes the set job; 721 only lifts, so the drop into the yard
                // is checked on a different machine.
                prepareSetRmgChe725(context);
                pickSetJobOnRMG725(context);
                placeContainerInYardWithRMG725(context);

            }

            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                // Action 'A' on the job list form accepts the job for TEST0000001; the reply must
                // switch 721 to the dispatch form.
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // A 2609 message only polls the current state of a CHE; it is used after each step
                // to confirm no error was raised.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

            }

            private void placeContainerOn723(IEcn4Context inContext) throws Exception {
                // Action 'C' completes the lift by naming the carrier; PPOS 'NO_SLOT' with CHID
                // 723 places the container on the truck instead of a yard slot.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='723' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

                // Truck 720 was never dispatched here, so it must still be idle after the
                // container goes onto 723.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);


                // Even with the container on board, 723 stays on the login form because it was
                // logged out when the job reached it.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "/message[@formId='FORM_LOGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LOGGED_OUT, che.getCheECState().getJobStepStateEnum());

            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                // Action 'B' reports the truck's position; row 303A is the row of the target slot
                // 303A14.A, so the truck is expected to arrive at its destination.
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='723' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
                TestCase.assertNotNull(che);
                // Arriving laden at the target row moves the job step to waiting for the container
                // to be dropped.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testSetToTruck1ThenSetToTruck2() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                // Only two trucks are prepared, 720 and 714, since the container is first set on
                // one and then moved to the other.
                prepareTrucks(context, "720", "714");
                // The two arrays are read in parallel: each from-position has a matching reference
                // id, and no transport is assigned to either.
                prepareLiftRmgChe721(new String[] {"331A04.C", "331A06.C"}, new String[] {"Y.MAIN:AG.331.04.C", "Y.MAIN:AG.331.06.C"},
                        new String[] {null, null}, context);

                pickLiftJobOnRmgChe721(context);
                placeContainerOn720(context);
                pickLiftJob2OnRmgChe721(context);
                placeContainerOn714(context);
            }

            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // Only a non-null reply is required here; the form returned at this point is not
                // part of what the test checks.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void pickLiftJob2OnRmgChe721(IEcn4Context inContext) throws Exception {

                // Before the second pick the instruction must still be in carry: the container
                // sits on 720 and is not yet in the yard.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                TestCase.assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_UNDERWAY, workInstruction1.getWorkExecution().getMoveStageEnum());

                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Picking the same container again must not be refused; the dispatch form is
                // returned so the RMG can set it on another truck.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // The instruction is read again to show the second pick leaves the move stage
                // unchanged.
                WorkInstruction workInstruction1a = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1a);
                TestCase.assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_UNDERWAY, workInstruction1a.getWorkExecution().getMoveStageEnum());
            }

            private void placeContainerOn720(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                // Placing the container on 720 has to push the laden-to-destination form to that
                // truck without any request from it.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }

            private void placeContainerOn714(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='714' JPOS='CTR' />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                // After the container is moved to 714 the RMG has no further work, so it goes to
                // the idle form instead of the job list.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                //Truck 714 is laden
                assertBroadcastMessageReceived(CHE_714_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                //Truck 720 is idle
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);

                // Moving the container between trucks keeps the same work instruction in carry; no
                // new move is started.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                TestCase.assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_UNDERWAY, workInstruction1.getWorkExecution().getMoveStageEnum());
            }

            // The from-reference and transport arrays are accepted but not used here; only the CHE
            // kind, mode, login and availability are set.
            private void prepareLiftRmgChe721(@NotNull String[] inFromPos,
                                              @NotNull String[] inFromRefId,
                                              @NotNull String[] inTransports,
                                              @NotNull IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                TestCase.assertNotNull(liftChe);
                // 721 is made an RMG that requires a handler, which sends its lifted containers on
                // to a truck.
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());
            }
        };

        template.initAndExecute();
    }

    /*
       Tests RMG PDS form workflow with truck.
     */
    @Test
    public void testRMGPDSJobListToTruckWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                // 720 is configured as a truck before prepareTrucks; it is the truck given the job
                // first.
                prepareTrucks(context, "720", "723", "714", "743", "722");

                assertReceiveJobOn720(context);
                // The truck has to reach the row empty before the RMG lift, so the container can
                // be dropped straight onto it.
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(new String[] {"331A04.C", "331A06.C"}, context);
                pickLiftJobOnRmgChe721(context);
                assertPDSLiftContainer(context);
                assertReceivePositionUpdateAfterPDSLift(context);
                assertDropContainerToTruck(context);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // Action 'L' reports a PDS lift at the source slot 331A04.C; the display must then
                // name the lifted container.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'Lifted TEST0000001')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);

            }

            private void assertReceivePositionUpdateAfterPDSLift(IEcn4Context inContext) throws Exception {
                // A position update while the container is still held must leave the RMG on the
                // lifted form, not finish the job.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='301A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'Lifted TEST0000001')]", inContext);

            }

            private void assertDropContainerToTruck(IEcn4Context inContext) throws Exception {
                // Action 'D' drops onto a carrier without naming one; with 720 waiting at the row
                // the drop completes and the RMG returns to its job list.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

            }
        };

        template.initAndExecute();
    }
}
