package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import java.util.Collections;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = { "xmlrdt" })
public class StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
  // The crane CHE and its point of work share the name K31. The discharges below are carried out
  // by this CHE on that point of work.
  private static final CheNaturalKey CHE_K31_NK = CheNaturalKey.get("K31");
  private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

  /** There are no work instructions in the CHE's queue. */
  @Test(enabled = true)
  public void testDischargeWithoutWI() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        prepareCrane(context, POW_K31_NK);
        prepareStraddles(context, CHE_701_NK);
        createContainersIfNotInDatabase(context);

        // step 1
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(CHE_701_NK, WI_TEST0000001_NK, context);
        final EcOperations operations = new EcOperations(context);
        // Completing the assignment right away leaves the straddle's queue empty. This is the
        // situation the method's comment describes, and it must happen before the work instruction
        // is made a vessel discharge.
        operations.completeWorkAssignment(workAssignment, Collections.emptyList(), null);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);
        // The tier/lane logic is switched on only after the setup is done, so that setup runs
        // without it.
        enableStraddleTierLaneLogic(context);

        // The last two arguments are lane and tier, here lane 1, tier 1.
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_701_NK, 1L, 1L);
      }
    };
    // initAndExecute sets up the TestConfiguration.DEFAULT environment and then runs execute
    // above. Every test step therefore has to be inside that method.
    template.initAndExecute();
  }

  /**
   * A test to check what a straddle does if it has two undispatched container to load on the quay.
   * <ol>
   *   <li>Login</li>
   *   <li>BecomeAvailable</li>
   *   <li>DriveEmptyToQuay</li>
   *   <li>NoSlotLift</li>
   *   <li>ConfirmContainer loaded on quay - even though work instruction not dispatched</li>
   * </ol>
   */
  @Test
  public void testUndispatchedContainerLiftAtQuaySwap() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        prepareCrane(context, POW_K31_NK);

        // discharge 2 containers using the Crane
        {
          // prepare work instruction 1 (to lane 1 tier 1)
          WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", context);
          WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
          prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

          // execute discharge
          dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 1L, 1L);
        }

        {
          // prepare work instruction 2 (to lane 2 tier 1)
          WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", context);
          WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
          prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

          // execute discharge
          dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2L, 1L);
        }

        // The straddle is prepared only after both containers are on the quay. That way neither
        // work instruction can be dispatched to it while the crane discharges.
        prepareStraddles(context, CHE_701_NK);

        assertLogin(context, CHE_701_NK);
        assertBecomeAvailable(context, CHE_701_NK);
        // Dispatch still names container 1, even though container 2 is the one lifted below.
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // no suspension
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
        assertDriveEmptyToQuay(context, CHE_701_NK);
        // only one assignment
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // no suspension
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
        assertNoSlotLift(context, CHE_701_NK);
        // The confirmed container is container 2, not the dispatched container 1. The check that
        // follows expects the straddle's assignment to move from work instruction 1 to work
        // instruction 2.
        assertConfirmContainer(context, CHE_701_NK, CTR_TEST0000002_NK);
        // only second assignment
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
        // no suspension
        assertWorkInstructionsNotSuspended(context, WI_TEST0000001_NK, WI_TEST0000002_NK);
      }
    };
    template.initAndExecute();
  }

  /**
   * Checks how undispatched containers on the quay get handled when the dispatched straddle drives empty to the
   * quay after a second container was discharged on a higher tier.
   */
  public void testUndispatchedSingleDischargeHigherTierWithArrivingStraddleAtQuay() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        prepareCrane(context, POW_K31_NK);
        prepareStraddles(context, CHE_701_NK);
        createContainersIfNotInDatabase(context);

        // prepare work instruction 1
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

        // prepare work instruction 2
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

        // Login, BecomeAvailable, Dispatch
        assertLogin(context, CHE_701_NK);
        assertBecomeAvailable(context, CHE_701_NK);
        // The straddle is dispatched to container 1 before any discharge happens. So its
        // assignment exists while the first container is still on the vessel.
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);

        // discharge lane 2 tier 1
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2L, 1L);

        // discharge lane 2 tier 2
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2L, 2L);

        // only one assignment
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // When the straddle arrives empty at the quay, its assignment changes from work
        // instruction 1 to work instruction 2. Container 2 is the top one in lane 2.
        assertDriveEmptyToQuay(context, CHE_701_NK);
        // only one assignment
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
      }
    };
    template.initAndExecute();
  }

  /**
   * Checks how undispatched containers on the quay get handled when the dispatched straddle drives empty to the
   * quay after a second container was discharged on a higher tier - where the straddle tier/lane logic is enabled
   */
  public void testUndispatchedSingleDischargeHigherTierWithArrivingStraddleAtQuaySTRTLDYES() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        prepareCrane(context, POW_K31_NK);
        prepareStraddles(context, CHE_701_NK);
        createContainersIfNotInDatabase(context);

        // prepare work instruction 1
        WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A01.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000001_NK, "01.03.82", context);

        // prepare work instruction 2
        WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303A02.A", context);
        WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);
        prepareDischargeOnVesselWorkInstruction(WI_TEST0000002_NK, "01.05.82", context);

        // enable straddle lane tier logic
        enableStraddleTierLaneLogic(context);

        // Login, BecomeAvailable, Dispatch
        assertLogin(context, CHE_701_NK);
        assertBecomeAvailable(context, CHE_701_NK);
        assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);

        // discharge lane 2 tier 1
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000001_NK, CHE_K31_NK, 2L, 1L);

        // discharge lane 2 tier 2
        dischargeSingleContainerToLaneTierViaBento(context, WI_TEST0000002_NK, CHE_K31_NK, 2L, 2L);

        // only one assignment
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
        // The result must match the test without tier/lane logic: work instruction 2, the
        // higher-tier container, ends up assigned.
        assertDriveEmptyToQuay(context, CHE_701_NK);
        // only one assignment
        assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
      }
    };
    template.initAndExecute();
  }
}
