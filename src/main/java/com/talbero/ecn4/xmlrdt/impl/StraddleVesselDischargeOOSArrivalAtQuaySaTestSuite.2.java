package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

    private static final CheNaturalKey CHE_K31_NK = CheNaturalKey.get("K31");
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

    // arms crane.  drops containers to lanes 1 and 2.
    // verify work instruction1 is not suspended, and work instruction2 is assigned to straddle 702.
    @Test
    public void testArrivalAtQuayContainerUndispatchedSwapLiftOthers() {

        // Each test builds its whole scenario inside its own CacheTemplate, so no crane, move or
        // straddle state carries over between tests.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // set up
                final IEcn4Context context = inBootstrap.getContext();
                // The crane must be armed before any discharge; both bento drops below name
                // CHE_K31_NK as the discharging crane.
                prepareCrane(context, POW_K31_NK); // arm crane
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context);
                // Both work instructions get the same prioritization value 'D', so the dispatch
                // order in these tests comes from the discharge order and slot position, not from
                // priority.
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context); // setup with valid prioritization value
                // Work instruction1 gets the earlier vessel position ("01.03.82" against
                // "01.05.82"), which is why ctr1 counts as the earlier container in these tests.
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
                // The last two arguments are lane then tier: ctr1 goes to lane 1, tier 1.
                dischargeSingleContainerToLaneTierViaBento(
                        context,
                        WI_TEST0000001_NK,
                        CHE_K31_NK,
                        1L,
                        1L);
                // Ctr2 must be discharged after ctr1 so that ctr1 is the earlier container waiting
                // at the quay.
                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context); // setup with valid prioritization value
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
                // Ctr2 goes to lane 2, tier 1, a different lane from ctr1, which is what lets the
                // straddle lift both together.
                dischargeSingleContainerToLaneTierViaBento(
                        context,
                        WI_TEST0000002_NK,
                        CHE_K31_NK,
                        2L,
                        1L);

                // Only straddle 702 is prepared, so it is the single candidate for dispatch.
                prepareStraddles(context, CHE_702_NK);

                // login to straddle
                assertLogin(context, CHE_702_NK);

                // make straddle available
                assertBecomeAvailable(context, CHE_702_NK);

                // confirm dispatch of ctr2
                assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);

                // confirm work instruction2 is assigned to straddle 702
                assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm that the straddle 702 drives empty to the quay
                assertDriveEmptyToQuay(context, CHE_702_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm no-slot lift
                assertNoSlotLift(context, CHE_702_NK);

                // confirm that the straddle 702 lifts both ctr1 and ctr2
                assertLiftTwoContainers(context, CTR_TEST0000001_NK, CTR_TEST0000002_NK, CHE_702_NK);

            }
        };
        // Runs setup followed by execute; nothing in the scenario happens until this call.
        template.initAndExecute();

    }

    // arms crane.  drops earlier container to lane 1 and later container to lane 2.
    // verify work instruction1 is assigned to straddle 701, and work instruction2 is not suspended
    @Test
    public void testEarlierUndispatchedContainerArrivalAtQuaySwap() {
        // Lanes differ here (ctr1 in lane 1, ctr2 in lane 2), so when 701 reaches the quay it is
        // swapped onto the earlier ctr1 even though it was dispatched for ctr2.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // set up
                final IEcn4Context context = inBootstrap.getContext();
                // Setup matches the first test (two containers in separate lanes); only the
                // straddle and the expected outcome change.
                prepareCrane(context, POW_K31_NK);
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context); // setup with valid prioritization value
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
                dischargeSingleContainerToLaneTierViaBento(
                        context,
                        WI_TEST0000001_NK,
                        CHE_K31_NK,
                        1L,
                        1L);
                // Ctr2 again goes to lane 2, leaving ctr1 alone in lane 1 where the straddle can
                // take it on its own.
                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context); // setup with valid prioritization value
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
                dischargeSingleContainerToLaneTierViaBento(
                        context,
                        WI_TEST0000002_NK,
                        CHE_K31_NK,
                        2L,
                        1L);

                // Straddle 701 is the single straddle here, so every assignment check below is
                // about it.
                prepareStraddles(context, CHE_701_NK);

                // login to straddle
                assertLogin(context, CHE_701_NK);

                // make straddle available
                assertBecomeAvailable(context, CHE_701_NK);

                // confirm dispatch of ctr2
                assertDispatch(context, CHE_701_NK, CTR_TEST0000002_NK);

                // confirm work instruction2 is assigned to straddle 701
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm that the straddle 701 drives empty to the quay
                assertDriveEmptyToQuay(context, CHE_701_NK);

                // confirm work instruction1 is assigned to straddle 701
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm that the straddle 701 lifts earlier ctr1 container
                assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);

                // confirm work instruction1 is assigned to straddle 701
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm the straddle 701 drives earlier ctr1 container to row
                assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000001_NK);
            }
        };
        // Runs setup followed by execute; nothing in the scenario happens until this call.
        template.initAndExecute();

    }

    // ctr1 and ctr2 are discharged to the same lane, ctr2 on the tier above ctr1.
    // verify work instruction2 stays assigned to straddle 701 and no work instruction is suspended.
    @Test
    public void testEarlierUndispatchedContainerLowerTierSameLaneArrivalAtQuayNoSwap() {
        // Unlike the lane-swap test, ctr2 sits on tier 2 directly above ctr1 in lane 1, so it must
        // come off first and the straddle keeps its dispatched work instruction2 with no swap.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // set up
                final IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                // Ctr1 is discharged first to lane 1, tier 1, and ends up beneath ctr2.
                WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context); // setup with valid prioritization value
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
                dischargeSingleContainerToLaneTierViaBento(
                        context,
                        WI_TEST0000001_NK,
                        CHE_K31_NK,
                        1L,
                        1L);
                // The slot "K31-1.2" together with lane 1, tier 2 puts ctr2 on top of ctr1 in the
                // same lane.
                WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-1.2", WI_TEST0000002_NK, "303B16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context); // setup with valid prioritization value
                prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
                dischargeSingleContainerToLaneTierViaBento(
                        context,
                        WI_TEST0000002_NK,
                        CHE_K31_NK,
                        1L,
                        2L);

                // Straddle 701 is the single straddle here, so every assignment check below is
                // about it.
                prepareStraddles(context, CHE_701_NK);

                // login to straddle
                assertLogin(context, CHE_701_NK);

                // make straddle available
                assertBecomeAvailable(context, CHE_701_NK);

                // confirm dispatch of ctr2
                assertDispatch(context, CHE_701_NK, CTR_TEST0000002_NK);

                // confirm work instruction2 is assigned to straddle 701
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm that the straddle 701 drives empty to the quay
                assertDriveEmptyToQuay(context, CHE_701_NK);

                // confirm work instruction2 is assigned to straddle 701
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm that the straddle 701 lifts later ctr2 container
                assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000002_NK);

                // confirm work instruction2 is assigned to straddle 701
                assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);

                // confirm the work instruction1 and work instruction2 both are not suspended
                assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);

                // confirm the straddle 701 drives later ctr2 up to the row
                assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000002_NK);

            }
        };
        // Runs setup followed by execute; nothing in the scenario happens until this call.
        template.initAndExecute();
    }

}
