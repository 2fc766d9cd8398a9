package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;

import java.io.IOException;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Each case sets up the same twin load of two vessel-load moves at MC10517.1 and MC10717.1 and
 * differs only in which containers block them and at which tier.
 */
@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    /**
     * Blocking containers placed on top of the load positions; TEST0000003 is used in every case
     * and TEST0000004 only when a second blocker is needed.
     */
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");

    //Multiple ReHandles while on twin RMG
    /**
     * Case1: one container stacked on the first load position (MC10517.2).
     *
     * Expected Result: Drive Empty to row > Rehandle of TEST0000003 > CompleteRehandle to MC10118.2 > place the twin on the truck
     */
    @Test()
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase1() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The CHE must be prepared before it is looked up by CHE_721_NK below, otherwise
                // the lookup has nothing to return.
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                // Switching to the RMG job list must precede creating the load moves so the twin
                // dispatch is built against this CHE's list.
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                // The blocker is moved onto tier 2 above the first load position, after the load
                // moves exist, so the dispatch sees the load container as covered.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                // Guards the setup: the blocker must hold a plan, or the rehandle steps below
                // would not be triggered.
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                // Trucks come last in setup so the job sent to the truck reflects the fully
                // blocked stacks.
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                // The job list string gives the expected order of the twin pair; in this case
                // TEST0000002 is expected first even though the blocker sits on MC10517.
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003", "TEST0000002 TEST0000001");
                // With a single blocker there is no intermediate rehandle; the blocker goes
                // straight to MC10118.2 and the twin can then be placed.
                assertCompleteRehandle(context, "TEST0000003", "MC10118.2");
                placeContainerOnTruck("", "", context);
            }
        };
        // Runs execute() against the HPC configuration; any failed assertion inside aborts the
        // whole scenario.
        template.initAndExecute();
    }

    /**
     * Case2: one container stacked on the second load position (MC10717.2).
     *
     * Expected Result: Drive Empty to row > Rehandle of TEST0000003 > CompleteRehandle to MC10118.2 > place the twin on the truck
     */
    @Test()
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase2() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10717.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003", "TEST0000002 TEST0000001");
                assertCompleteRehandle(context, "TEST0000003", "MC10118.2");
                placeContainerOnTruck("", "", context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Case3: two containers stacked on the first load position (MC10517.2 and MC10517.3).
     *
     * Expected Result: Drive Empty to row > Rehandle of TEST0000004 to MC10118.1 > Rehandle of TEST0000003 > CompleteRehandle to MC10118.2 > place the twin on the truck
     */
    @Test()
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase3() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);


                // TEST0000004 is created at tier 3, directly on top of TEST0000003 at tier 2, so
                // it must be rehandled before TEST0000003 can be reached.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L,
                        CONTAINER_NATURAL_KEY_4, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                // With two blockers stacked on one position, the expected twin order flips to
                // TEST0000001 first, unlike the single-blocker cases.
                assertAutoReHandleFirstContainer(context, "TEST0000001", "TEST0000004", "TEST0000001 TEST0000002");
                // The top blocker TEST0000004 goes to MC10118.1 first, which leaves MC10118.2 free
                // for the final rehandle of TEST0000003.
                assertAutoReHandleSecondContainer(context, "TEST0000004", "MC10118.1", "TEST0000003", "TEST0000001 TEST0000002");
                assertCompleteRehandle(context, "TEST0000003", "MC10118.2");
                placeContainerOnTruck("", "", context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Case4: two containers stacked on the second load position (MC10717.2 and MC10717.3).
     * Expected Result: Drive Empty to row > Rehandle of TEST0000004 to MC10118.1 > Rehandle of TEST0000003 > CompleteRehandle to MC10118.2 > place the twin on the truck
     */
    @Test()
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase4() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10717.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L,
                        CONTAINER_NATURAL_KEY_4, "MC10717.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                // Same expectations as Case3: stacking on the second position does not change the
                // order of the twin or of the rehandles.
                assertAutoReHandleFirstContainer(context, "TEST0000001", "TEST0000004", "TEST0000001 TEST0000002");
                assertAutoReHandleSecondContainer(context, "TEST0000004", "MC10118.1", "TEST0000003", "TEST0000001 TEST0000002");
                assertCompleteRehandle(context, "TEST0000003", "MC10118.2");
                placeContainerOnTruck("", "", context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Case5: one container stacked on each load position (MC10517.2 and MC10717.2).
     *
     * Expected Result: Drive Empty to row > Rehandle of TEST0000003 to MC10118.1 > Rehandle of TEST0000004 > CompleteRehandle to MC10118.2 > place the twin on the truck
     */
    @Test()
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase5() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                // TEST0000004 is placed at tier 2 of the second load position, so each load
                // position has exactly one blocker instead of a stack of two.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L,
                        CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                // The twin order goes back to TEST0000002 first here, matching the single-blocker
                // cases.
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003", "TEST0000002 TEST0000001");
                // TEST0000003, the blocker on the first position, is rehandled to MC10118.1 before
                // the second blocker is touched.
                assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10118.1", "TEST0000004", "TEST0000002 TEST0000001");
                // The last blocker, TEST0000004, completes the rehandle sequence to MC10118.2,
                // after which the twin is free for the truck.
                assertCompleteRehandle(context, "TEST0000004", "MC10118.2");
                placeContainerOnTruck("", "", context);
            }
        };
        template.initAndExecute();
    }
}
