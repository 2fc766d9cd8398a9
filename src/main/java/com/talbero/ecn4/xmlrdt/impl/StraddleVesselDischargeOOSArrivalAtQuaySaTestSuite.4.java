package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
  private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
  private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
  private static final CheNaturalKey CHE_K31_NK = CheNaturalKey.get("K31");
  private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");


  /**
   * 1. Two straddle CHEs available at arrival at quay of vessel.
   * 2. Three containers to be discharged to Lane2/Tier1, Lane2/Tier2 and Lane1/Tier1.
   * 3. Both Straddle CHEs arriving at same time to work on vessel.
   */
  @Test
  public void testUndispatchedSingleDischargeHigherTierToDischargedCntrOfStraddleArrivalAtQuaySwapSTRTLDYES()
  {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
    {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
      {
        final IEcn4Context context = inBootstrap.getContext();
        // First, setup a crane CHE with a POW and 3 moves.
        prepareCrane(context, POW_K31_NK);
        //Enable logic whereby straddles must discharge to Lane/Tier on vessels
        enableStraddleTierLaneLogic(context);
        prepareStraddles(context, CHE_701_NK, CHE_702_NK);
        // Each move gets priority 'D' and a vessel discharge slot; the three slot strings differ,
        // and the discharges below name Lane2/Tier1, Lane2/Tier2 and Lane1/Tier1.
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-2.1", WI_TEST0000001_NK,
                                     "303A01.A", context);
        // Every work instruction takes the same prioritization value 'D'.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.2", WI_TEST0000002_NK,
                                     "303A02.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-1.1", WI_TEST0000003_NK,
                                     "303A03.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000003_NK, "01.01.82", context);
        //Login straddles and make them available.
        assertLogin(context, CHE_701_NK);
        assertBecomeAvailable(context, CHE_701_NK);
        assertLogin(context, CHE_702_NK);
        assertBecomeAvailable(context, CHE_702_NK);

        //Discharge container 1 to Lane2/Tier1
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2, 1);
        // The first discharge dispatches container 1 to straddle 701, which logged in and became
        // available first.
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        //Discharge container 2 to Lane2/Tier2
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 2);
        // Discharging the Tier2 container must not move work instruction 1 off 701; the higher
        // tier waits until the lower one in the same lane has gone.
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);

        //Discharge container 3 to Lane1/Tier1
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000003_NK, CHE_K31_NK, 1, 1);
        // Lane1 is a separate lane, so its container may be dispatched to the second straddle
        // while 701 keeps work instruction 1.
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        assertDispatch(context, CHE_702_NK, CTR_TEST0000003_NK);

        // Work instruction 3 was dispatched to 702, yet after 701 reaches the quay it is assigned
        // to 701, so the straddle arriving first takes the container that is ready.
        assertDriveEmptyToQuay(context, CHE_701_NK);

        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000003_NK);

        // 702 still holds work instruction 1 until it reaches the quay; only then is it assigned
        // work instruction 2, the Lane2/Tier2 container.
        assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000001_NK);
        assertDriveEmptyToQuay(context, CHE_702_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);

        //Straddle1 should get Lift Move
        assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000003_NK);
        // Straddle1 transport move to Row with container
        assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000003_NK);

        // Straddle2 should also get Lift Move after the unloading event from Straddle1.
        assertDispatchedContainerLift(context, CHE_702_NK, CTR_TEST0000002_NK);
        // Straddle2 transport move to Row with container
        assertDriveLadenToRow(context, CHE_702_NK, CTR_TEST0000002_NK);
      }
    };
    template.initAndExecute();
  }

  /** Straddle test for OOS quay arrival when containers are discharged out of sequence and
   * the straddles keep their assigned containers.
   */
 @Test
  public void testOutOfSequenceArrivalAtQuayNoContainerSwapBetweenShuttleTrucks()
  {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
    {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
      {
        final IEcn4Context context = inBootstrap.getContext();
        // First, setup a crane CHE with a POW and the moves.
        prepareCrane(context, POW_K31_NK);
        prepareMovesForOOSDischarges(context);
        // Three straddles, one for each of the first three work instructions; work instructions 4
        // and 5 appear only through the out-of-sequence discharges.
        prepareStraddles(context, CHE_701_NK, CHE_702_NK, CHE_720_NK);

        //Login straddles and make them available.
        assertLogin(context, CHE_701_NK); //Straddle1
        assertBecomeAvailable(context, CHE_701_NK);

        assertLogin(context, CHE_702_NK);
        assertBecomeAvailable(context, CHE_702_NK);

        assertLogin(context, CHE_720_NK);
        assertBecomeAvailable(context, CHE_720_NK);

        // Each straddle is dispatched to one container
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);
        assertDispatch(context, CHE_720_NK, CTR_TEST0000003_NK);

        // The WIs should be assigned to the dispatched straddles
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000003_NK);

        //Check that the WIs are not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK, WI_TEST0000003_NK);

        // The straddles drive empty to the quay before the discharge
        assertDriveEmptyToQuayBeforeDischarge(context, CHE_701_NK);
        updateCheJobStepState(CHE_701_NK, context);
        assertDriveEmptyToQuayBeforeDischarge(context, CHE_702_NK);
        // The key passed here is CHE_721_NK, not 702.
        updateCheJobStepState(CHE_721_NK, context);
        assertDriveEmptyToQuayBeforeDischarge(context, CHE_720_NK);
        updateCheJobStepState(CHE_720_NK, context);

        //Check that each WI is still assigned to the same CHE
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000003_NK);
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK, WI_TEST0000003_NK);

        // A container is discharged out of sequence from the vessel.
        dischargeContainerOOSFromVessel(context);
        assertConfirmContainerAtQuay(context, CHE_701_NK, CTR_TEST0000005_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000005_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000003_NK);
        //Check that the WIs are not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000005_NK, WI_TEST0000002_NK, WI_TEST0000003_NK);
        // The next container is discharged out of sequence from the vessel
        dischargeNextContainerOOSFromVessel(context);
        assertConfirmContainerAtQuay(context, CHE_702_NK, CTR_TEST0000004_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000005_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_720_NK, WI_TEST0000004_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
        //Check that the WIs are not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000005_NK, WI_TEST0000004_NK, WI_TEST0000002_NK);
      }
    };
    template.initAndExecute();
  }
}
