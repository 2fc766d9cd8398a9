package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
* Straddle carrier discharge and container-validation test cases, plus helpers
* for moving a carrier through login, availability, dispatch and drive steps.
*/
@Test(groups = "xmlrdt")
public class StraddleVesselDischargeContainerValidationSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");

    private static final ContainerNaturalKey CTR_TEST0000001_NK = ContainerNaturalKey.get("TEST0000001");

    /**
     * The work instruction is fixed by this numeric key, and the instruction prepared in each test
     * is stored under it.
     */
    private static final IKeyHolder<WorkInstruction> WI_TEST0000001_KH = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testPDSCancelVesselDischargeStraddleStateReset() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The crane is set to OPTIMIZE dispatch mode on vessel TESTVSL so the discharge
                // instruction can be dispatched to a straddle.
                prepareCrane(context, POW_K31_NK, " yard-Admin ", "TESTVSL", PowDispatchMode.OPTIMIZE);
                prepareDischargeFromVessel(context,
                        CTR_TEST0000001_NK, WI_TEST0000001_KH, "050884", " yard-Admin ");
                prepareStraddles(context, CHE_701_NK);
                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, context);
                TestCase.assertNotNull(che);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                assertBentoDischarge(CTR_TEST0000001_NK, context, "1");
                assertLiftContainer(context, CHE_701_NK);
                assertDriveLadenToRow(context, CHE_701_NK);
                // The reset runs while the carrier is laden at the row, so the cancel that follows
                // has a discharge that is already underway to undo.
                resetCheOperations(context, che);
                // The reset takes effect asynchronously, so the test polls the form for carrier
                // 701 until it shows FORM_LOGIN. The limits passed are 100 and 1000 milliseconds,
                // and a failed request counts as not yet logged off.
                boolean cheLoggedOff = Ecn4Util.waitForEvent(
                        new IEventCheck() {
                            @Override
                            public boolean eventOccured() {
                                try {
                                    String response = assertMessageRequestResponse(
                                            "<message type='2609' "
                                                    + " MSID='8'>"
                                                    + "  <che CHID='701'/>"
                                                    + "</message>", context);
                                    return response.contains("FORM_LOGIN");
                                } catch (Exception e) {
                                    return false;
                                }
                            }
                        }, 100L, 1000L);
                TestCase.assertTrue("Che Logged Off", cheLoggedOff);
                // The cancel is sent only after the log-off is seen, because it is expected to
                // answer with FORM_LOGIN.
                assertPDSCancel(context, CHE_701_NK);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WI_TEST0000001_KH.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // CARRY_READY is the stage the work returns to after the cancel, so a reset
                // discharge can be picked up again. Comparing XPS ordinals keeps the check on the
                // stored number rather than on the enum instance.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal(), workExecution.getConfMoveStage().intValue());
                // After the cancel the work must no longer be dispatched to carrier 701, even
                // though it stays at CARRY_READY.
                TestCase.assertFalse(workExecution.isDispatched(che));
            }


            // Sends a type 2632 user message with AVAL 'X' and expects the login form back. It is
            // used here as the cancel that clears the carrier's work.
            private void assertPDSCancel(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String inputMsg = "<message type='2632' " + "MSID='293'>"
                        + "<che CHID='" + inCheNaturalKey + "'>"
                        + "<user AVAL='X'/> "
                        + "</che>" + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LOGIN']", inContext);
            }

            // Lifts the container at the quay slot Q0105.A, then confirms its ID. Only after the
            // ID is confirmed does the move stage become CARRY_UNDERWAY and the job step become
            // LADEN_TO_ROW.
            private void assertLiftContainer(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>"
                        + "  <che CHID='" + inCheNaturalKey + "' action='L'>"
                        + "    <position PPOS='Q0105.A' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                // The form query identifies the carrier by the literal 701, not by the key passed
                // in, so this helper only works for carrier 701 and container TEST0000001.
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//container[@EQID='TEST0000001']", inContext);
                String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>"
                        + "  <che CHID='" + inCheNaturalKey + "'>"
                        + "    <container EQID='TEST0000001' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }


            // Reports arrival with action 'B' at row position 303A. The move stage stays
            // CARRY_UNDERWAY while the job step moves to LADEN_AT_ROW.
            private void assertDriveLadenToRow(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>"
                        + "  <che CHID='" + inCheNaturalKey + "' action='B'>"
                        + "    <position PPOS='303A'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' "
                        + " MSID='8'>"
                        + "  <che CHID='701'/>"
                        + "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

        };
        template.initAndExecute();
    }

    @Test
    public void testLiftPlannedConfMoveStage() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);

                // prepare a work instruction for the container
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "050882", WI_TEST0000001_KH, "303A16.A", context);
                // The 'D' prioritization is set before the instruction is put on the vessel, so
                // the discharge is ready when the carrier is dispatched.
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                prepareDischargeWorkInstructionOnVessel(CTR_TEST0000001_NK, WI_TEST0000001_KH, "TESTVSL", context);
                prepareStraddles(context, CHE_701_NK);
                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertBentoDischarge(CTR_TEST0000001_NK, context, "1");
                // Once the discharge is released and before the carrier drives, the move stage
                // must be CARRY_READY.
                assertMoveStage(WI_TEST0000001_KH, WorkExecutionMoveStage.CARRY_READY, context);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WI_TEST0000001_KH.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();

                TestCase.assertNotNull(workExecution);
                // Forcing the move stage back to PLANNED after the carrier reached the quay checks
                // that a lift from PLANNED still goes straight to CARRY_UNDERWAY.
                workExecution.setConfMoveStageEnum(WorkExecutionMoveStage.PLANNED); //  change move stage to planned

                assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertMoveStage(WI_TEST0000001_KH, WorkExecutionMoveStage.CARRY_UNDERWAY, context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Checks the live move stage, which is different from the confirmed move stage that the first
     * test reads through getConfMoveStage.
     */
    private void assertMoveStage(@NotNull IKeyHolder<WorkInstruction> inKeyHolder,
                                 @NotNull WorkExecutionMoveStage inMoveStage,
                                 @NotNull IEcn4Context inContext) {

        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inKeyHolder.getKey(), inContext);
        assertNotNull(wi);
        WorkExecution we = wi.getWorkExecution();
        assertNotNull(we);
        assertEquals(inMoveStage, we.getMoveStageEnum());
    }

    /**
     * Turns each carrier into a self-completing straddle by writing the enum ordinals straight
     * into the fields. This has to happen before login so the carrier gets the straddle forms. If
     * no keys are passed, nothing changes.
     */
    private void prepareStraddles(IEcn4Context inContext, CheNaturalKey... inCHEids) {

        for (CheNaturalKey cheID : inCHEids) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheID, inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
        }
    }


    /**
     * Same as prepareStraddles, but it also sets the twin carry and twin lift flags.
     */
    private void prepareTwinCapableStraddles(IEcn4Context inContext, CheNaturalKey... inCHEids) {

        for (CheNaturalKey cheID : inCHEids) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheID, inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
            Ecn4Util.setValue(che, "_twinCarryCapable", true);
            Ecn4Util.setValue(che, "_twinLiftCapable", true);

        }
    }



    /**
     * Each instruction must be both dispatched to the carrier and assigned to a carrier that
     * matches it by key. Either one alone is not enough.
     */
    @SafeVarargs
    private final void assertWorkInstructionsAssignedToCHE(IEcn4Context inContext, CheNaturalKey inCHEid, IKeyHolder<WorkInstruction>... inWIids) {

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCHEid, inContext);
        assertNotNull(che);

        for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWIids) {
            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionIKeyHolder.getKey(), inContext);
            assertNotNull(workInstruction);
            WorkExecution workExecution = workInstruction.getWorkExecution();
            assertNotNull(workExecution);
            WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
            assertNotNull(workAssignment);
            Che assignedChe = workAssignment.getChe();
            assertNotNull(assignedChe);
            // The two conditions are combined into one assertion, so a failure does not show which
            // of them failed.
            assertTrue(workExecution.isDispatched(che) && assignedChe.equalsByKey(che));
        }
    }

    /**
     * The logins all use the same LOGN value and the UNASSIGNED pool. Each carrier must end up on
     * FORM_UNAVAILABLE, which is the form that assertBecomeAvailable expects next.
     */
    private void assertLogin(IEcn4Context inContext, CheNaturalKey... inCheNaturalKeys) throws Exception {

        for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {

            String cheID = cheNaturalKey.value();
            String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>"
                    + "  <che CHID='" + cheID + "'>"
                    + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                    + "      <pool name='UNASSIGNED'/>"
                    + "    </user>"
                    + "  </che>"
                    + "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
        }
    }

    /**
     * Sending AVAL 'A' from FORM_UNAVAILABLE must lead to FORM_IDLE, with the job step IDLE and
     * the carrier status WORKING. Dispatch depends on this state.
     */
    private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey... inCheNaturalKeys) throws Exception {

        for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {

            String cheID = cheNaturalKey.value();
            String inputMsg = "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>"
                    + "  <che CHID='" + cheID + "'>"
                    + "    <user AVAL='A'/>"
                    + "  </che>"
                    + "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
            assertNotNull(che);
            CheECState ecState = che.getECState();
            assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
            assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
        }
    }

    /**
     * Reports the empty carrier arriving at crane position K31. This needs to match the crane
     * prepared as POW_K31_NK so that the response is FORM_EMPTY_AT_ORIGIN.
     */
    private void assertDriveEmptyToQuay(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {

        // The carrier is looked up only to assert that it exists. The message uses the key value.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);

        String cheID = inCheNaturalKey.value();
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
                + "  <che CHID='" + cheID + "' action='B'>"
                + "    <position PPOS='K31'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
    }

}
