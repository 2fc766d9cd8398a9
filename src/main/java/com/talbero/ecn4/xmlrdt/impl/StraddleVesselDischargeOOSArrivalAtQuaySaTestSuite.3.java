package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test scenarios for straddle carriers serving vessel discharges that arrive at the quay out of sequence,
 * covering whether the straddle keeps or swaps its assigned discharge.
 */
@Test(groups = "xmlrdt")
public class StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /**
   * Both the straddle and crane keys are built from "K31", but CHE_K31_NK is the crane's
   * equipment. It is passed to the bento discharge calls as the discharging machine, while 701 is
   * the straddle under test.
   */
  private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
  private static final CheNaturalKey CHE_K31_NK = CheNaturalKey.get("K31");
  private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

  /**
   * No-swap case: 701 is already at the quay holding WI_TEST0000001 in lane 4 when a second
   * container lands in lane 2, a closer lane. The assignment and the lift must stay on
   * CTR_TEST0000001.
   */
  @Test
  public void testUndispatchedSingleDischargeCloserWSLaneThanDischargedCntrOfStraddleAtQuayNoSwap() {
    CacheTemplate ct = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // given: crane K31 ready to discharge
        prepareCrane(context, POW_K31_NK);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-4.1", WI_TEST0000001_NK, "303A16.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        // given: discharging container through bento
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 4L, 1L);
        // given: straddle carrier 701 ready to dispatch
        prepareStraddles(context, CHE_701_NK);
        // when: login straddle carrier 701
        assertLogin(context, CHE_701_NK);
        // when: straddle carrier 701 becomes available
        assertBecomeAvailable(context, CHE_701_NK);
        // then: straddle carrier 701 is dispatched to CTR_TEST0000001
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        // then: WI_TEST0000001 is assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and WI_TEST0000001 is not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000001_NK);
        // when: drive empty to quay
        assertDriveEmptyToQuay(context, CHE_701_NK);
        // then: WI_TEST0000001 is still assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and WI_TEST0000001 is not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000001_NK);
        // given: discharging 2nd container to a closer lane
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context);
        // This matches the 'D' prioritization given to WI_TEST0000001. With equal priority, only
        // lane position and vessel position separate the two work instructions.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
        // Lane 2 against lane 4 for the container already dispatched. This call comes after
        // assertDriveEmptyToQuay, so the closer container turns up while the straddle is standing
        // at the quay.
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2L, 1L);
        // then: WI_TEST0000001 is still assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and WI_TEST0000001 is not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000001_NK);
        // and straddle carrier 701 lifts CTR_TEST0000001
        assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
        // and straddle carrier 701 drives laden to the row of CTR_TEST0000001
        assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000001_NK);
      }
    };
    // initAndExecute builds the cache from TestConfiguration.DEFAULT and then runs execute, so
    // every test starts from a fresh context.
    ct.initAndExecute();
  }

  /**
   * Same scenario as the test above, with straddle tier-lane logic turned on. The outcome must be
   * the same, so the setting must not cause a swap to a closer lane.
   */
  @Test
  public void testUndispatchedSingleDischargeCloserWSLaneThanDischargedCntrOfStraddleAtQuayNoSwapSTRTLDYES() {
    CacheTemplate ct = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // given: crane K31 ready to discharge
        prepareCrane(context, POW_K31_NK);
        // This is enabled before any moves or discharges are prepared, so every later dispatch
        // decision runs with the setting in effect.
        enableStraddleTierLaneLogic(context);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-4.1", WI_TEST0000001_NK, "303A16.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        // given: discharging container through bento
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 4L, 1L);
        // given: straddle carrier 701 ready to dispatch
        prepareStraddles(context, CHE_701_NK);
        // when: login straddle carrier 701
        assertLogin(context, CHE_701_NK);
        // when: straddle carrier 701 becomes available
        assertBecomeAvailable(context, CHE_701_NK);
        // then: straddle carrier 701 is dispatched to CTR_TEST0000001
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        // then: WI_TEST0000001 is assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and WI_TEST0000001 is not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000001_NK);
        // when: drive empty to quay
        assertDriveEmptyToQuay(context, CHE_701_NK);
        // then: WI_TEST0000001 is still assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and WI_TEST0000001 is not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000001_NK);
        // given: discharging 2nd container to a closer lane
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context);
        // Equal 'D' priority again, so the setting is tested on lane position alone.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2L, 1L);
        // then: WI_TEST0000001 is still assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and WI_TEST0000001 is not suspended
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000001_NK);
        // and straddle carrier 701 lifts CTR_TEST0000001
        assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000001_NK);
        // and straddle carrier 701 drives laden to the row of CTR_TEST0000001
        assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000001_NK);
      }
    };
    ct.initAndExecute();
  }

  @Test
  public void testUndispatchedSingleDischargeHigherTierToDischargedCntrOfStraddleArrivalAtQuaySwap() {
    CacheTemplate ct = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // given: crane K31 ready to discharge
        prepareCrane(context, POW_K31_NK);
        // Straddles are prepared and logged in before any container is set down. This way the
        // dispatch happens when CTR_TEST0000001 reaches the lane, not while the straddle logs in.
        prepareStraddles(context, CHE_701_NK);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-2.1", WI_TEST0000001_NK, "303A01.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.2", WI_TEST0000002_NK, "303A02.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
        // WI_TEST0000003 carries the lowest vessel position ("01.01.82") and lands in lane 1, a
        // lane that is not blocked. It should not draw the straddle away from its blocked lane 2,
        // so the assertions after its discharge still expect WI_TEST0000001.
        WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-1.1", WI_TEST0000003_NK, "303A03.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000003_NK, "01.01.82", context);
        // when: login straddle carrier 701
        assertLogin(context, CHE_701_NK);
        // when: straddle carrier 701 becomes available
        assertBecomeAvailable(context, CHE_701_NK);
        // given: TEST0000001 discharged through bento to lane 2, tier 1
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2L, 1L);
        // then: straddle carrier 701 is dispatched to CTR_TEST0000001
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        // given: TEST0000002 discharged to lane 2, tier 2
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2L, 2L);
        // then: WI_TEST0000001 is still assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // given: TEST0000003 discharged to lane 1, tier 1
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000003_NK, CHE_K31_NK, 1L, 1L);
        // then: WI_TEST0000001 is still assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // and straddle carrier 701 drives empty to quay
        assertDriveEmptyToQuay(context, CHE_701_NK);
        // then: WI_TEST0000002 is assigned to straddle carrier 701
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
        // and straddle carrier 701 lifts CTR_TEST0000002
        assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000002_NK);
        // and straddle carrier 701 drives laden to the row of CTR_TEST0000002
        assertDriveLadenToRow(context, CHE_701_NK, CTR_TEST0000002_NK);
      }
    };
    ct.initAndExecute();
  }
}
