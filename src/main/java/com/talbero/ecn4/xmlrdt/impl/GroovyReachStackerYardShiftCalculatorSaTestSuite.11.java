package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.util.DoubleValue;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Every test builds its own cache from the same reach-stacker rehandle configuration, so the tests
 * share no yard state and can run in any order.
 */
@Test(groups = "core")
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {

    // fields
    // ----------------------------------------------------------------------------------------------------------------

    private final ContainerNaturalKey _rehandleContainerNaturalKey1___ = ContainerNaturalKey.get("REH00000001");
    /**
     * Each key prefix names the container's role in the scenario: REH ones are expected to be
     * rehandled, DES is the target and NON ones must stay put.
     */
    private final ContainerNaturalKey _rehandleContainerNaturalKey2___ = ContainerNaturalKey.get("REH00000002");
    private final ContainerNaturalKey _rehandleContainerNaturalKey3___ = ContainerNaturalKey.get("REH00000003");
    private final ContainerNaturalKey _rehandleContainerNaturalKey4___ = ContainerNaturalKey.get("REH00000004");
    private final ContainerNaturalKey _desiredContainerNaturalKey_____ = ContainerNaturalKey.get("DES00000001");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey1 = ContainerNaturalKey.get("NON00000001");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey2 = ContainerNaturalKey.get("NON00000002");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey3 = ContainerNaturalKey.get("NON00000003");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey4 = ContainerNaturalKey.get("NON00000004");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey5 = ContainerNaturalKey.get("NON00000005");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey6 = ContainerNaturalKey.get("NON00000006");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey7 = ContainerNaturalKey.get("NON00000007");

    /**
     * The Long values are only starting values for prepareContainers; every container is moved to
     * its real slot later in moveContainers. Each group keeps its own range, 999x, 9800 and 970x,
     * so no two containers share a value.
     */
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey1___, 9991L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey2___, 9992L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey3___, 9993L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair4 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey4___, 9994L);

    private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair  = new DoubleValue<ContainerNaturalKey, Long>(_desiredContainerNaturalKey_____,   9800L);

    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey1, 9701L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey2, 9702L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair3 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey3, 9703L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair4 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey4, 9704L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair5 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey5, 9705L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair6 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey6, 9706L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair7 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey7, 9707L);

    /**
     * The expected rehandles are listed in the same order the test stacks them. Keep that order in
     * step with moveContainers if the assertion compares them in sequence.
     */
    private final ContainerNaturalKey[] _2Rehandles = { _rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___};

    private final ContainerNaturalKey[] _3Rehandles = {_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___, _rehandleContainerNaturalKey3___ };

    private final ContainerNaturalKey[] _4Rehandles = {_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___, _rehandleContainerNaturalKey3___, _rehandleContainerNaturalKey4___};

    // tests
    // ----------------------------------------------------------------------------------------------------------------

    @Test
    public void testRehd_41_TargetAt2ndTierOf2ndColumnHasTwoRehandles() {
        // The anonymous template supplies execute, and initAndExecute on the last line runs the
        // scenario. The prepare and moveContainers helpers are private to each template instance
        // because each test stacks the yard differently.
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ctx = inBootstrap.getContext();
                prepare(ctx);
                // This passes only if the reach-stacker shift picks exactly the containers in
                // _2Rehandles. Any other container, including one from the non-rehandle set, makes
                // the test fail.
                assertReachStackerYardShift(ctx, _2Rehandles);
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                // The machine is set up before any container, so the containers are placed with
                // the reach stacker already in the context.
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2 );
                // The seven non-rehandle containers fill the neighbouring slots so the target's
                // surroundings are occupied. The calculator then has to tell blocking containers
                // from ones that are merely nearby.
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2,
                                  _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4,
                                  _nonRehandleContainerAndPosPair5, _nonRehandleContainerAndPosPair6,
                                  _nonRehandleContainerAndPosPair7);
                // The target is created after the containers around it, but its slot is only fixed
                // in moveContainers.
                prepareContainers(inContext, _desiredContainerAndPosPair);
                // Positions are assigned only after every container exists, so each
                // updateContainerPosition call finds its container.
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull IEcn4Context inContext) {
                // The target is at tier B of N5114, which the test names call the second tier of
                // the second column. Columns N5113 and N5115 sit on either side.
                DomainModelTestUtil.updateContainerPosition( _desiredContainerNaturalKey_____,  "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey1,  "N5115.A", inContext);
                // A non-rehandle container sits below the target in N5114.A. It must never be
                // counted, because it does not block access from above.
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey2,  "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey3,  "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey4,  "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey5,  "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey6,  "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey7,  "N5115.D", inContext);

                // containers expected to be rehandled to reach the desired one
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey1___,  "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey2___,  "N5114.C", inContext);
            }
        }.initAndExecute();
    }

    @Test
    public void testRehd_42_TargetAt2ndTierOf2ndColumnHasThreeRehandles() {
        // This is the same layout as test 41, with one more blocker added in the neighbouring
        // column.
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ctx = inBootstrap.getContext();
                prepare(ctx);
                assertReachStackerYardShift(ctx, _3Rehandles);
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                // Three rehandle containers are created here, matching the length of _3Rehandles.
                prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3);
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2,
                                  _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4,
                                  _nonRehandleContainerAndPosPair5, _nonRehandleContainerAndPosPair6,
                                  _nonRehandleContainerAndPosPair7);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition( _desiredContainerNaturalKey_____,  "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey1,  "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey2,  "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey3,  "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey4,  "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey5,  "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey6,  "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey7,  "N5115.D", inContext);

                // containers expected to be rehandled to reach the desired one
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey1___,  "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey2___,  "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey3___,  "N5114.C", inContext);
            }
        }.initAndExecute();
    }

    @Test
    public void testRehd_43_TargetAt2ndTierOf2ndColumnHasFourRehandles() {
        // This extends test 42 by stacking one more container on the adjacent column.
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ctx = inBootstrap.getContext();
                prepare(ctx);
                assertReachStackerYardShift(ctx, _4Rehandles);
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                // Four rehandle containers are created here, matching _4Rehandles. Leaving any of
                // them out would leave its slot empty and change the expected count.
                prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3,_rehandleContainerAndPosPair4);
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2,
                                  _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4,
                                  _nonRehandleContainerAndPosPair5, _nonRehandleContainerAndPosPair6,
                                  _nonRehandleContainerAndPosPair7);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition( _desiredContainerNaturalKey_____,  "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey1,  "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey2,  "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey3,  "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey4,  "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey5,  "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey6,  "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey7,  "N5115.D", inContext);

                // containers expected to be rehandled to reach the desired one
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey1___,  "N5113.D", inContext);
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey2___,  "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey3___,  "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey4___,  "N5114.C", inContext);
            }
        }.initAndExecute();
    }

}
