package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test cases in this file:
 *
 * testArrivalAtQuayContainerSwapLiftOthers
 * testOutOfSequenceArrivalAtQuayContainerSwapStraddleRemainsAtQuay
 */
@Test(groups = "xmlrdt")
public class StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /*
  KEY MAKERS
   */
  private static final CheNaturalKey CHE_K31_NK = CheNaturalKey.get("K31");
  /**
   * The crane and its point of work share the key "K31"; both are used by the setup below.
   */
  private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
  /**
   * The two straddles that take part in the swap.
   */
  private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
  private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

  // Two containers are discharged by the crane; the straddles swap their work instructions and one lifts both containers.
  @Test
  public void testArrivalAtQuayContainerSwapLiftOthers() {
    (new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // The crane point of work must exist before any move or work instruction refers to "K31"
        // positions.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareCrane(context, POW_K31_NK);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context); // Move (Import) the first container to the discharge block.
        // Both work instructions get the same prioritization value 'D', so neither container is
        // preferred by priority.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        // The two vessel positions differ only in the middle part, 03 and 05, so the containers
        // sit in different slots of the same vessel location.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        // The last two arguments are the lane and tier. The first container goes to lane 1, tier
        // 1, and the second to lane 2, tier 1, so they land side by side on the quay.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 1, 1);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context); // Move (Import) the second container to the discharge block.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2, 1);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareStraddles(context, CHE_701_NK, CHE_702_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertLogin(context, CHE_701_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertBecomeAvailable(context, CHE_701_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertLogin(context, CHE_702_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertBecomeAvailable(context, CHE_702_NK);
        // Both straddles must be logged in and available before dispatch. Dispatch order pairs 701
        // with the first container and 702 with the second.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);
        // Before any straddle moves, each work instruction belongs to the straddle it was
        // dispatched to. The swap checked later is only meaningful against this starting point.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
        // Dispatch alone must not suspend either work instruction. This check is repeated after
        // each later step so that a suspension is caught at the step that caused it.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDriveEmptyToQuay(context, CHE_702_NK); // 702 is driving to its discharge spot.
        // After 702 starts toward the quay, the work instructions are expected to have swapped
        // between the straddles. This is the reverse of the assignment checked just above.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
        // 702 is expected to lift with no slot lift; the next line then expects it to lift both
        // containers.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertNoSlotLift(context, CHE_702_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertLiftTwoContainers(context, CTR_TEST0000001_NK, CTR_TEST0000002_NK, CHE_702_NK);
      }
    }).initAndExecute();
  }

  // The out-of-sequence straddle remains near the quay.
  @Test
  public void testOutOfSequenceArrivalAtQuayContainerSwapStraddleRemainsAtQuay() {
    (new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // This setup is the same as in the first test. Only the steps after 702 starts driving
        // differ.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareCrane(context, POW_K31_NK);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context); // Move (Import) the first container to the discharge block.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 1, 1);
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context); // Move (Import) the second container to the discharge block.
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2, 1);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.prepareStraddles(context, CHE_701_NK, CHE_702_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertLogin(context, CHE_701_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertBecomeAvailable(context, CHE_701_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertLogin(context, CHE_702_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertBecomeAvailable(context, CHE_702_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDriveEmptyToQuay(context, CHE_702_NK); // 702 is driving to its discharge spot.
        try {
          // The five-second pause lets time pass with 702 on its way, so the assertions below
          // check that the swapped assignment still holds afterwards. The thread's interrupt
          // status is not restored here.
          Thread.sleep(5000L);
        } catch (InterruptedException e) {
          // An interrupted pause fails the test instead of going on and asserting against a state
          // that was checked too early.
          TestCase.fail(String.format("Failed to complete assertion: %s ", e.getMessage()));
        }
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
        // 701 now also drives toward the quay, carrying the instruction it took over in the swap.
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertDriveEmptyToQuay(context, CHE_701_NK); // 701 is driving back.
        try {
          // A second, three-second pause after 701 starts driving. The same three assertions
          // follow, so the swapped assignment must still hold once both straddles are moving. This
          // is the state the test name describes.
          Thread.sleep(3000L);
        } catch (InterruptedException e) {
          TestCase.fail(String.format("Failed to complete assertion: %s ", e.getMessage()));
        }
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000001_NK);
        StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.this.assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
      }
    }).initAndExecute();
  }
}
