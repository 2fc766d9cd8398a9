package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test suite for straddle carriers discharging containers from a vessel through XML RDT commands.
 * Each test builds its own cache from the default configuration, so no state carries over between
 * tests.
 */
@Test(groups = "xmlrdt")
public class StraddleVesselDischargeContainerValidationSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

    private static final ContainerNaturalKey CTR_TEST0000001_NK = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CTR_TEST0000002_NK = ContainerNaturalKey.get("TEST0000002");

    /**
     * The work instruction keys are fixed negative values, so assertions can look up the same
     * instructions that prepareMove creates.
     */
    private static final IKeyHolder<WorkInstruction> WI_TEST0000001_KH = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WI_TEST0000002_KH = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Scenario:A) Two container are available on vessel with same discharge priorities for different straddles to
     * validate STR_TLD
     * B)Login with two STRs to allocate a move to each STR from discharge.
     * C)Dispatch the container on STR701 -> Confirm the container.
     * D)Dispatch the container on STR702 -> Confirm the container.
     * Expected:Same container can be handled by both the straddle, when STR_TLD is set to 1.
     */
    @Test
    public void testDoubleDischargeForLiftedContainer() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // STR_TLD is set to "1" before any straddle logs in, so that dispatch and lift run
                // under this setting. This is what lets both straddles work the vessel at once.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.STR_TLD.getLiteral(), "1");
                prepareCrane(context, POW_K31_NK);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "050882", WI_TEST0000001_KH, "303A16.A", context);
                // Both instructions get the same prioritization value 'D'. Dispatch order
                // therefore comes from the order the straddles become available, not from
                // priority.
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                prepareDischargeWorkInstructionOnVessel(CTR_TEST0000001_NK, WI_TEST0000001_KH, "TESTVSL", context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "050884", WI_TEST0000002_KH, "303A14.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
                prepareDischargeWorkInstructionOnVessel(CTR_TEST0000002_NK, WI_TEST0000002_KH, "TESTVSL", context);

                // STR701 becomes available before STR702 is even prepared, so the dispatches on
                // the next lines go to 701 first and then to 702.
                prepareStraddles(context, CHE_701_NK);
                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);


                prepareStraddles(context, CHE_702_NK);
                assertLogin(context, CHE_702_NK);
                assertBecomeAvailable(context, CHE_702_NK);
                // Each straddle is expected to get its own container. If the setting were not
                // applied, the second dispatch could get a different container or none at all.
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);

                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_KH);

                // The bento discharge count "1" matches the first container taken from the vessel.
                // The count for TEST0000001 is checked again later with the value "2".
                assertBentoDischarge(CTR_TEST0000001_NK, context, "1");
                assertMoveStage(WI_TEST0000001_KH, WorkExecutionMoveStage.CARRY_READY, context);
                // The straddle must drive empty to the quay while the move is CARRY_READY, before
                // it can lift. Checking the assignment again right after confirms that the drive
                // did not reassign the instruction.
                assertDriveEmptyToQuay(context, CHE_701_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertMoveStage(WI_TEST0000001_KH, WorkExecutionMoveStage.CARRY_UNDERWAY, context);

                assertBentoDischarge(CTR_TEST0000002_NK, context, "1");
                assertMoveStage(WI_TEST0000002_KH, WorkExecutionMoveStage.CARRY_READY, context);
                assertDriveEmptyToQuay(context, CHE_702_NK);
                // Both assignments are checked again after STR702 moves, so any cross-assignment
                // between the straddles would show up here.
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_KH);
                // Expects "2" for TEST0000001 after the second straddle's discharge step. Its move
                // stays CARRY_UNDERWAY and keeps its assignment to STR701.
                assertBentoDischarge(CTR_TEST0000001_NK, context, "2");
                assertMoveStage(WI_TEST0000001_KH, WorkExecutionMoveStage.CARRY_UNDERWAY, context);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_KH);
            }
        };
        template.initAndExecute();
    }

    /**
     * A job is created and accepted by STR701. STR701 goes to origin (but does not Lift the container) and cancels the
     * job. Expected: Job cancellation is handled successfully.
     */
    @Test
    public void testCancelVesselDischargeStraddleEmptyToOrigin() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                // This places the discharge instruction at K31 with both numeric arguments set to
                // 1, so this test does not need the vessel-based setup.
                prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

                prepareStraddles(context, CHE_701_NK);

                assertLogin(context, CHE_701_NK);

                assertBecomeAvailable(context, CHE_701_NK);

                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                // Cancellation happens while the straddle is empty at the origin, so no lift is
                // ever confirmed before the job is cancelled.
                assertCancelJob(context, CHE_701_NK, WI_TEST0000001_KH);
            }
        };
        template.initAndExecute();
    }

    /**
     * A job is created and accepted by STR701. STR701 goes to origin (but does not Lift the container) and cancels the
     * job. Expected: Job cancellation is handled successfully and the canceled job is redispatched to STR701.
     */
    @Test
    public void testCancelVesselDischargeStraddleEmptyToOriginRedispatchJobToSameChe() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

                prepareStraddles(context, CHE_701_NK);

                assertLogin(context, CHE_701_NK);

                assertBecomeAvailable(context, CHE_701_NK);

                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertCancelJob(context, CHE_701_NK, WI_TEST0000001_KH);
                // Redispatch goes to the same straddle that cancelled. This checks that cancelling
                // does not block the instruction from going back to that straddle.
                assertRedispatchJob(context, CHE_701_NK, CTR_TEST0000001_NK, WI_TEST0000001_KH);
            }
        };
        template.initAndExecute();
    }

    /**
     * A job is created and accepted by STR701. STR701 goes to origin (but does not Lift the container) and cancels the
     * job. Expected: Job cancellation is handled successfully and the canceled job is redispatched to STR702.
     */
    @Test
    public void testCancelVesselDischargeStraddleEmptyToOriginRedispatchJobToDifferentChe() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

                // Both straddles are prepared in a single call, but STR701 logs in and becomes
                // available first, so it receives the original dispatch.
                prepareStraddles(context, CHE_701_NK, CHE_702_NK);

                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);

                assertLogin(context, CHE_702_NK);
                assertBecomeAvailable(context, CHE_702_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertCancelJob(context, CHE_701_NK, WI_TEST0000001_KH);
                // The cancelled job is expected to go to STR702, which is still idle, rather than
                // returning to STR701.
                assertRedispatchJob(context, CHE_702_NK, CTR_TEST0000001_NK, WI_TEST0000001_KH);
            }
        };
        template.initAndExecute();
    }

}
