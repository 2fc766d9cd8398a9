package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final CheNaturalKey CHE_K31_NK = CheNaturalKey.get("K31");
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

    /**
     * Straddle is standby when discharge on vessel instruction being created. Thus scheduler should assign the straddle
     * while determining to which instruction to dispatch.
     */
    public void testUndispatchedSingleDischargeWithStandbyStraddleAtQuay() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                prepareStraddles(context, CHE_701_NK);
                createContainersIfNotInDatabase(context);

                // Container 1 leaves crane K31 first and comes from an earlier slot than container
                // 2, so the scheduler dispatches it first. WI_TEST0000002 stays undispatched until
                // its discharge later in the test.
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
                // Discharging container 2 to lane 2, tier 1 while 701 is already standby at the
                // quay makes the scheduler assign the straddle to this new instruction when it
                // picks the next dispatch.
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 1);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
            }
        };
        template.initAndExecute();
    }

    /**
     * Straddle is arriving when discharge on vessel instruction being created. Thus scheduler should assign the straddle
     * while determining to which instruction to dispatch.
     */
    public void testUndispatchedSingleDischargeWithArrivingStraddleAtQuay() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                prepareStraddles(context, CHE_701_NK);
                createContainersIfNotInDatabase(context);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
                // The same discharge as the standby case, but sent before 701 reaches the quay. At
                // this point only WI_TEST0000001 may be assigned, and WI_TEST0000002 is added only
                // after the arrival.
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 1);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
            }
        };
        template.initAndExecute();
    }

    /**
     * Sets STR_TLD to "1" in the shared ECPRM1 parameter set, turning on straddle tier/lane
     * discharge logic. No test in this class calls it, so every test runs with the default value.
     */
    private void enableStraddleTierLaneLogic(final IEcn4Context inContext) {
        DomainObjectHandlerTestUtil.setSharedParameterValue(
                inContext, "ECPRM1", EcParameter.STR_TLD.getLiteral(), "1");
    }

    @Test
    public void testArrivalAtQuayContainerSwapLiftOthersWeightDiff() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK,
                        "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 1, 1);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK,
                        "303B16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 1);

                WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-3.1", WI_TEST0000003_NK,
                        "303A14.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_NK, 'D', context);
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000003_NK, "01.03.82", context);
                dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000003_NK, CHE_K31_NK, 1, 1);

                // The straddle is created only after all three discharges are on the bento, so its
                // first dispatch sees the whole quay lane at once.
                prepareStraddles(context, CHE_701_NK);
                // The allowance is set only after prepareStraddles, so the straddle is already set
                // up and this value is not reset.
                DomainModelTestUtil.update(CHE_701_NK,
                        Collections.singletonMap(CheBizMetafield.TWIN_DIFF_WGT_ALLOWANCE, Long.valueOf(10L)),
                        context);

                // The initial capacity of 2 matches the two container moves whose weights are
                // checked; WI_TEST0000003 is left out on purpose.
                final Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
                // 3001 and 2000 differ by 1001, far beyond the straddle's twin weight allowance of
                // 10, so 701 must not lift containers 1 and 2 as a pair.
                wiKeyAndWeightMap.put(WI_TEST0000001_NK, 3001L);
                wiKeyAndWeightMap.put(WI_TEST0000002_NK, 2000L);
                assertWIAndContainer(wiKeyAndWeightMap, context);

                assertLogin(context, CHE_701_NK);
                assertBecomeAvailable(context, CHE_701_NK);
                // Container 3 is dispatched although it was discharged last; it shares lane 1 with
                // container 1, and the test relies on the scheduler picking it over the pair.
                assertDispatch(context, CHE_701_NK, CTR_TEST0000003_NK);
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000003_NK);
                assertWorkInstructionsNotSuspended(context, WI_TEST0000003_NK);
                assertDriveEmptyToQuay(context, CHE_701_NK);
                // With the straddle at the quay, no slot lift may be offered. Asking for the
                // failed twin lift before confirming container 3 checks that the weight rule still
                // holds once the straddle is in position.
                assertNoSlotLift(context, CHE_701_NK);
                assertLiftFailTwoContainers(context, CTR_TEST0000001_NK, CTR_TEST0000002_NK, CHE_701_NK);
                assertConfirmContainerToDest(context, CHE_701_NK, CTR_TEST0000003_NK);
            }
        };
        template.initAndExecute();
    }

}
