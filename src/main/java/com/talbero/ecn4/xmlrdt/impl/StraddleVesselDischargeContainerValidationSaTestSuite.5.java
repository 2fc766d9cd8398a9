package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test cases that validate straddle carrier behaviour during a vessel discharge.
 */
@Test(groups = {"xmlrdt"})
public class StraddleVesselDischargeContainerValidationSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /* constants for discharge tests */
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");

    private static final ContainerNaturalKey CTR_TEST0000001_NK = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CTR_TEST0000002_NK = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CTR_TEST0000003_NK = ContainerNaturalKey.get("TEST0000003");

    private static final IKeyHolder<WorkInstruction> WI_TEST0000001_KH = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WI_TEST0000002_KH = WorkInstructionKeyHolder.get(-203975136L);
    private static final IKeyHolder<WorkInstruction> WI_TEST0000003_KH = WorkInstructionKeyHolder.get(-1126586080L);


    @Test
    public void testLiftOtherUnplannedContainerInTheYard() {

        CacheTemplate template;

        template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

                // Container TEST0000002 is moved under the key holder WI_TEST0000003_KH, while the
                // two calls after it set priority and discharge data on WI_TEST0000002_KH, so the
                // move and the instruction set up here do not share a key.
                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000003_KH, "303A15.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
                prepareDischargeWorkInstruction(WI_TEST0000002_KH, 2L, 1L, "K31", context);

                // TEST0000003 only gets a yard position and no work instruction, which makes it
                // the unplanned container that the straddle lifts in place of its dispatched job.
                DomainModelTestUtil.updateContainerPosition(CTR_TEST0000003_NK, "K31-3.1", context);

                // Checks before any straddle activity that TEST0000003 has no plan, so the later
                // unplanned-container confirmation starts from a known state.
                assertContainerPlan(CTR_TEST0000003_NK, false, context);

                prepareStraddles(context, CHE_701_NK);
                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                // Checked again after the drive to show that driving empty to the quay keeps the
                // original assignment unchanged.
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                // A no-slot lift at the quay must come before the unplanned container is
                // confirmed; the carrier is still assigned WI_TEST0000001 at that point.
                assertNoSlotLift(context, CHE_701_NK);
                assertConfirmUnplannedContainer(context, CHE_701_NK, CTR_TEST0000003_NK);

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testLiftTwoOtherNonTwinedContainerWeight() {

        // Sets a JVM-wide system property before the cache starts, so it applies to everything
        // that runs later in the same JVM, including later tests in this suite.
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");

        CacheTemplate template;

        template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_KH, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_KH, 'D', context);
                prepareDischargeWorkInstruction(WI_TEST0000001_KH, 1L, 1L, "K31", context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_KH, "303B16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_KH, 'D', context);
                // The second and third instructions use the short overload of
                // prepareDischargeWorkInstruction, while the first passes explicit values 1L, 1L
                // and "K31".
                prepareDischargeWorkInstruction(WI_TEST0000002_KH, context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-3.1", WI_TEST0000003_KH, "303C16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_KH, 'D', context);
                prepareDischargeWorkInstruction(WI_TEST0000003_KH, context);

                prepareTwinCapableStraddlesWithLessMaxWeight(context, CHE_701_NK);
                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                // The carrier is dispatched for TEST0000001 but lifts others, and twin mode is
                // checked before the pair TEST0000002 and TEST0000003 is lifted.
                assertLiftOthers(context, CHE_701_NK);
                assertTwinMode(context, CHE_701_NK);
                assertLiftTwoOverWeightContainers(context, CTR_TEST0000002_NK, CTR_TEST0000003_NK, CHE_701_NK);
            }

            // Makes each listed carrier a twin-capable straddle in self-complete mode with a
            // maximum weight of 400. The low limit is what lets the two-container lift be checked
            // against weight. Fails the test if a key has no carrier.
            private void prepareTwinCapableStraddlesWithLessMaxWeight(IEcn4Context inContext, CheNaturalKey... inCHEids) {

                Che che;
                for (CheNaturalKey cheID : inCHEids) {
                    che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheID, inContext);
                    TestCase.assertNotNull(che);
                    // Enum fields are stored as long ordinals, so reordering CheKind or
                    // CheOperatingMode changes the values written here.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
                    Ecn4Util.setValue(che, "_twinCarryCapable", true);
                    Ecn4Util.setValue(che, "_twinLiftCapable", true);
                    Ecn4Util.setValue(che, "_maximumWeight", 400L);
                }
            }
        };
        template.initAndExecute();
    }

    // Disabled through the annotation; the method name also keeps it from looking like a test.
    @Test(enabled = false)
    public void notAtestCheckToolVesselDischargeStraddleLogin() {

        CacheTemplate template;

        template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // The user id is passed with surrounding spaces in both calls and must match
                // exactly between the crane and the discharge setup.
                prepareCrane(context, POW_K31_NK, " yard-Admin ", "TESTVSL", PowDispatchMode.OPTIMIZE);
                prepareDischargeFromVessel(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, "050884", " yard-Admin ");
                prepareStraddles(context, CHE_701_NK);

                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, context);
                TestCase.assertNotNull(che);

                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_KH);
                // Carrier operations are reset before the manual completion, so the instruction is
                // completed from outside the carrier's own workflow.
                resetCheOperations(context, che);
                assertManuallyCompleteWI(context, WI_TEST0000001_KH);

                // Polls with a 2609 request until the reply shows the login form, meaning the
                // carrier was logged off after the manual completion. Exceptions count as not yet
                // logged off, so the polling continues instead of failing the test. The values
                // 100L and 1000L are passed to waitForEvent as its timing limits.
                boolean cheLoggedOff = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {

                        try {
                            String response = assertMessageRequestResponse("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", context);
                            return response.contains("FORM_LOGIN");
                        } catch (Exception e) {
                            return false;
                        }
                    }
                }, 100L, 1000L);

                TestCase.assertTrue("Che Logged Off", cheLoggedOff);

                // The container is moved afterwards through the check-tool updater, and the
                // instruction must still read COMPLETE and no longer be dispatched to the carrier.
                DomainModelTestUtil.updateContainerPosition(CTR_TEST0000001_NK, "303A12.A", Updater.XPS_CHECK_TOOL, context);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_TEST0000001_KH.getKey(), context);
                TestCase.assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE.getXpsOrdinal(), workExecution.getConfMoveStage().intValue());
                TestCase.assertFalse(workExecution.isDispatched(che));

            }

            // Completes the instruction's work execution inside a write action and sends the
            // listener a check-tool update event, in the way a manual completion would be
            // reported. Any exception raised inside the action is rethrown to the test.
            private void assertManuallyCompleteWI(IEcn4Context inContext, final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder) throws Exception {

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {

                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);

                        ManualJobCompletionListener manualJobCompletionListener = new ManualJobCompletionListener(inContext);
                        // The listener is called directly instead of being registered, so only
                        // this one event reaches it.
                        manualJobCompletionListener.domainModelChanged(new DomainModelEvent(workExecution, DomainModelEvent.DomainModelEventType.UPDATE, Updater.XPS_CHECK_TOOL));
                    }
                };

                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }
}
