package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test truck workflow
 */
@SuppressWarnings({"unchecked", "TypeMayBeWeakened"})
@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    // Two work instructions dispatched one after the other to truck 720, which has no trailer:
    // after the first job 720 drives empty to the heap, and the second job must be added to its
    // current assignment instead of resetting the job step back to driving to origin.
    @Test
    public void testTruckAddOnDispatchEmptyAtHeapWorkFlow() {
        CacheTemplate bootstrap = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Block "AG" gets a block type here before the moves are planned from it, so the
                // moves below start from a heap rather than from a stack slot.
                WorkFlowTestUtil.setYardBlockType("AG", 11, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AG", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "AG", _workInstructionKeyHolder2, "303A16.A", context);

                assertContainerPlan(_containerNaturalKey1, true, context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                // Truck 720 is prepared without a trailer. The tests below that use prepareTrucks
                // start from a different truck setup.
                prepareTrucksNoTrailer(context, "720");

                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                // Order matters: this step needs 720 to be already at the row, so it must follow
                // assertDrive720EmptyToRow. Otherwise the form would be EMPTY_TO_ORIGIN and the
                // job step TO_ROW_TO_COLLECT_CNTR.
                assertReceiveSecondJobOn720(context);

            }

            @SuppressWarnings("ConstantConditions")
            private void assertReceiveSecondJobOn720(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Only the second work instruction is passed here. The first one is already
                // assigned to 720 by assertReceiveJobOn720.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder2}),
                        null);

                String inputMsg;
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='2']", inContext);

                Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                        inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

                // The work assignments are read inside a read action rather than directly. Any
                // assertion failure thrown in run is captured in the result and only rethrown by
                // throwExceptionIfExists, so that call must not be dropped.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //Check Jobs added
                        List<WorkAssignment> workAssignments = che.getCurrentWorkAssignments(inContext);
                        TestCase.assertNotNull(workAssignments);
                        TestCase.assertEquals("There should only be 1 WA", 1, workAssignments.size());
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }

            @SuppressWarnings("ConstantConditions")
            private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}),
                        null);

                String inputMsg;
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                        inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //Check Jobs added
                        List<WorkAssignment> workAssignments = che.getCurrentWorkAssignments(inContext);
                        TestCase.assertNotNull(workAssignments);
                        TestCase.assertEquals("There should only be 1 WA", 1, workAssignments.size());
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }

            @SuppressWarnings("ConstantConditions")
            private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='720' action='B'>    <position PPOS='AG'/>  </che></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                // The arrival reply is checked only for its form id. The rest is checked by
                // polling again with a type 2609 request for 720.
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                        inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

        };
        bootstrap.initAndExecute();
    }


    @Test
    public void testSetToTruckWhichWasNotDispatchedJobAndIsIdle() {
        CacheTemplate bootstrap = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

                prepareTrucks(context, "720", "723", "714", "743", "722");

                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOn723(context);
                prepareSetRmgChe725(context);
                pickSetJobOnRMG725(context);
                placeContainerInYardWithRMG725(context);

            }

            // Action 'A' on the job list picks TEST0000001 for RMG 721, so the reply must switch
            // to FORM_DISPATCH.
            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='721' action='A'>    <container EQID='TEST0000001'/>  </che></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
            }


        };

        bootstrap.initAndExecute();
    }

    @Test
    public void testSetToTruckWhichWasNotDispatchedJobAndIsLoggedOut() {
        CacheTemplate bootstrap = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

                // 723 is left out of prepareTrucks here, because it is set up by hand below and
                // then logged in and out.
                prepareTrucks(context, "720", "714", "743", "722");

                // Che 723 is forced to the TRUCK kind and operating mode by writing the ordinals
                // straight into its fields, so the login and truck forms below apply to it. Both
                // values are written as long ordinals, so the enum order of CheKind and
                // CheOperatingMode must stay unchanged.
                Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CHE_723_NK, context);
                TestCase.assertNotNull(che);
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                assertLogin723(context);
                assertLogOut723(context);

                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOn723(context);

                // After logging in again, 723 already carries the container and a trailer, so it
                // can become available with the job and drive laden without any new dispatch.
                assertLogin723AlreadyWithTrailer(context);
                assertBecomeAvailableWithJob723(context);
                assertDriveLadenToRow(context);

                prepareSetRmgChe725(context);
                pickSetJobOnRMG725(context);
                placeContainerInYardWithRMG725(context);


            }

            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='721' action='A'>    <container EQID='TEST0000001'/>  </che></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // The container is set onto 723 at the CTR position with no yard slot. The RMG goes
            // back to the job list, and the idle truck 720 must not pick up this job. The
            // logged-out 723 still shows FORM_LOGIN and keeps the LOGGED_OUT step.
            private void placeContainerOn723(IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' MSID='8'>  <che CHID='721' action='C'>    <container EQID='TEST0000001'>      <position PPOS='NO_SLOT' CHID='723' JPOS='CTR' />    </container>  </che></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LOGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CHE_723_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LOGGED_OUT, che.getCheECState().getJobStepStateEnum());

            }


            // Action 'B' with position "303A" is the arrival at the destination row. It moves 723
            // to LADEN_AT_DEST and the AT_ROW_TO_DROP_CNTR step, ready for RMG 725 to set the
            // container.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>  <che CHID='723' action='B'>    <position PPOS='303A'/>  </che></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CHE_723_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }


        };

        bootstrap.initAndExecute();
    }
}
