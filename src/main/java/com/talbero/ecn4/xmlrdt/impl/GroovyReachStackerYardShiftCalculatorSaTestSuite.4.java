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
 * Every test starts from the PONL_RS_REHANDLE configuration, places one desired container and two
 * non-rehandle containers, then stacks rehandle containers around the desired one and checks that
 * exactly the expected rehandle keys come back from the yard shift calculation.
 */
@Test(groups = "core")
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {

    /**
     * The key prefixes REH, DES and NON separate the three roles, so a key that turns up in the
     * result set can be traced to its role at a glance.
     */
    private final ContainerNaturalKey _rehandleContainerNaturalKey1___ = ContainerNaturalKey.get("REH00000001");
    private final ContainerNaturalKey _rehandleContainerNaturalKey2___ = ContainerNaturalKey.get("REH00000002");
    private final ContainerNaturalKey _rehandleContainerNaturalKey3___ = ContainerNaturalKey.get("REH00000003");
    private final ContainerNaturalKey _rehandleContainerNaturalKey4___ = ContainerNaturalKey.get("REH00000004");
    private final ContainerNaturalKey _rehandleContainerNaturalKey5___ = ContainerNaturalKey.get("REH00000005");
    private final ContainerNaturalKey _rehandleContainerNaturalKey6___ = ContainerNaturalKey.get("REH00000006");
    private final ContainerNaturalKey _rehandleContainerNaturalKey7___ = ContainerNaturalKey.get("REH00000007");
    private final ContainerNaturalKey _desiredContainerNaturalKey_____ = ContainerNaturalKey.get("DES00000001");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey1 = ContainerNaturalKey.get("NON00000001");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey2 = ContainerNaturalKey.get("NON00000002");

    /**
     * Each pair joins a container key to the Long passed to prepareContainers. The values are all
     * distinct: rehandles use 9991 to 9997, the desired container uses 9800 and the others use
     * 9701 and 9702.
     */
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey1___, 9991L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey2___, 9992L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey3___, 9993L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair4 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey4___, 9994L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair5 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey5___, 9995L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair6 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey6___, 9996L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair7 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey7___, 9997L);
    private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair = new DoubleValue<ContainerNaturalKey, Long>(_desiredContainerNaturalKey_____, 9800L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey1, 9701L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey2, 9702L);

    /**
     * The expected result arrays are ordered by the rehandle key number, not by the order the
     * containers are moved in. If the assertion is order sensitive, a change to the calculator's
     * ordering will show up here.
     */
    private final ContainerNaturalKey[] _4Rehandles = {
            _rehandleContainerNaturalKey1___,
            _rehandleContainerNaturalKey2___,
            _rehandleContainerNaturalKey3___,
            _rehandleContainerNaturalKey4___
    };

    /**
     * This array extends _4Rehandles with key 5, in the same order.
     */
    private final ContainerNaturalKey[] _5Rehandles = {
            _rehandleContainerNaturalKey1___,
            _rehandleContainerNaturalKey2___,
            _rehandleContainerNaturalKey3___,
            _rehandleContainerNaturalKey4___,
            _rehandleContainerNaturalKey5___
    };

    /**
     * This array extends _5Rehandles with key 6, in the same order.
     */
    private final ContainerNaturalKey[] _6Rehandles = {
            _rehandleContainerNaturalKey1___,
            _rehandleContainerNaturalKey2___,
            _rehandleContainerNaturalKey3___,
            _rehandleContainerNaturalKey4___,
            _rehandleContainerNaturalKey5___,
            _rehandleContainerNaturalKey6___
    };

    /**
     * This array extends _6Rehandles with key 7, in the same order. It is the largest set checked,
     * and it covers every rehandle container declared above.
     */
    private final ContainerNaturalKey[] _7Rehandles = {
            _rehandleContainerNaturalKey1___,
            _rehandleContainerNaturalKey2___,
            _rehandleContainerNaturalKey3___,
            _rehandleContainerNaturalKey4___,
            _rehandleContainerNaturalKey5___,
            _rehandleContainerNaturalKey6___,
            _rehandleContainerNaturalKey7___
    };

    // Test rehandle case:
    // 4 rehandles; target at 1st tier of 1st column
    @Test
    public void testRehd_15_TargetAt1stTierOf1stColumnHas4Rehandles() {
        // A fresh CacheTemplate on the same configuration keeps each case isolated, so the
        // containers placed in one test do not remain in the yard for the next.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // Preparation
                final IEcn4Context context = inBootstrap.getContext();
                // All containers must be prepared and moved before the assertion, because the
                // calculator reads the positions from the context.
                prepare(context);

                // Assertion: the expected rehandle containers
                assertReachStackerYardShift(context, _4Rehandles);
            }

            // prepareContainers only registers the containers. Their yard slots are set afterwards
            // in moveContainers.
            private void prepare(@NotNull final IEcn4Context inContext) {
                // Prepare reach stacker 720
                prepareReachStacker720(inContext);

                // Prepare containers
                {
                    // Four rehandle containers
                    prepareContainers(
                            inContext,
                            _rehandleContainerAndPosPair1,
                            _rehandleContainerAndPosPair2,
                            _rehandleContainerAndPosPair3,
                            _rehandleContainerAndPosPair4);

                    // Two other containers
                    prepareContainers(
                            inContext,
                            _nonRehandleContainerAndPosPair1,
                            _nonRehandleContainerAndPosPair2);

                    // Desired container
                    prepareContainers(inContext, _desiredContainerAndPosPair);
                }

                // Move containers
                moveContainers(inContext);
            }

            // Containers are placed bottom-up within each stack, with tier A first. The desired
            // container sits at N5115.A. The rehandles are the containers above it in N5115, plus
            // the upper tiers of N5114 and N5113, whose A-tier containers are the non-rehandles.
            // In this case that gives four rehandles: N5113.B, N5114.B, N5115.B and N5115.C.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // Desired container 0: N5115.A
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                // Non-rehandle container 1: N5114.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);

                // Non-rehandle container 2: N5113.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // Rehandle container 3: N5113.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);

                // Rehandle container 4: N5114.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.B", inContext);

                // Rehandle container 5: N5115.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5115.C", inContext);

                // Rehandle container 6: N5115.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5115.B", inContext);
            }
        };

        // initAndExecute runs the anonymous execute() above. The assertion only happens inside
        // that call.
        template.initAndExecute();
    }

    // Test rehandle case:
    // 5 rehandles; target at 1st tier of 1st column
    @Test
    public void testRehd_16_TargetAt1stTierOf1stColumnHas5Rehandles() {
        // This case matches case 15 with one more rehandle, added at tier C of column N5114.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // Preparation
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);

                // Assertion: the expected rehandle containers
                assertReachStackerYardShift(context, _5Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                // Prepare reach stacker 720
                prepareReachStacker720(inContext);

                // Prepare containers
                {
                    // Five rehandle containers
                    prepareContainers(
                            inContext,
                            _rehandleContainerAndPosPair1,
                            _rehandleContainerAndPosPair2,
                            _rehandleContainerAndPosPair3,
                            _rehandleContainerAndPosPair4,
                            _rehandleContainerAndPosPair5);

                    // Two other containers
                    prepareContainers(
                            inContext,
                            _nonRehandleContainerAndPosPair1,
                            _nonRehandleContainerAndPosPair2);

                    // Desired container
                    prepareContainers(inContext, _desiredContainerAndPosPair);
                }

                // Move containers
                moveContainers(inContext);
            }

            // The rehandle containers here sit at N5113.B, N5114.B and N5114.C, and N5115.B and
            // N5115.C. Together they give the five expected keys.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // Desired container 0: N5115.A
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                // Non-rehandle container 1: N5114.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);

                // Non-rehandle container 2: N5113.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // Rehandle container 3: N5113.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);

                // Rehandle container 4: N5114.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.C", inContext);

                // Rehandle container 5: N5114.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.B", inContext);

                // Rehandle container 6: N5115.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5115.C", inContext);

                // Rehandle container 7: N5115.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.B", inContext);
            }
        };

        // The test takes effect only when this call runs.
        template.initAndExecute();
    }

    // Test rehandle case:
    // 6 rehandles; target at 1st tier of 1st column
    @Test
    public void testRehd_17_TargetAt1stTierOf1stColumnHas6Rehandles() {
        // This case adds a tier C in N5113, which brings every neighbouring column up to tier C,
        // for six rehandles.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // Preparation
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);

                // Assertion: the expected rehandle containers
                assertReachStackerYardShift(context, _6Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                // Prepare reach stacker 720
                prepareReachStacker720(inContext);

                // Prepare containers
                {
                    // Six rehandle containers
                    prepareContainers(
                            inContext,
                            _rehandleContainerAndPosPair1,
                            _rehandleContainerAndPosPair2,
                            _rehandleContainerAndPosPair3,
                            _rehandleContainerAndPosPair4,
                            _rehandleContainerAndPosPair5,
                            _rehandleContainerAndPosPair6);

                    // Two other containers
                    prepareContainers(
                            inContext,
                            _nonRehandleContainerAndPosPair1,
                            _nonRehandleContainerAndPosPair2);

                    // Desired container
                    prepareContainers(inContext, _desiredContainerAndPosPair);
                }

                // Move containers
                moveContainers(inContext);
            }

            // Columns N5113, N5114 and N5115 each hold rehandle containers at tiers B and C, which
            // makes six. The A tier of each column holds the desired container or a non-rehandle.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // Desired container 0: N5115.A
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                // Non-rehandle container 1: N5114.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);

                // Non-rehandle container 2: N5113.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // Rehandle container 3: N5113.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);

                // Rehandle container 4: N5113.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.B", inContext);

                // Rehandle container 5: N5114.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.C", inContext);

                // Rehandle container 6: N5114.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.B", inContext);

                // Rehandle container 7: N5115.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.C", inContext);

                // Rehandle container 8: N5115.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5115.B", inContext);
            }
        };

        // The test takes effect only when this call runs.
        template.initAndExecute();
    }

    // Test rehandle case:
    // 7 rehandles; target at 1st tier of 1st column
    @Test
    public void testRehd_18_TargetAt1stTierOf1stColumnHas7Rehandles() {
        // This case makes column N5115 one tier taller than in case 17, at tier D, for seven
        // rehandles.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // Preparation
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);

                // Assertion: the expected rehandle containers
                assertReachStackerYardShift(context, _7Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                // Prepare reach stacker 720
                prepareReachStacker720(inContext);

                // Prepare containers
                {
                    // Seven rehandle containers
                    prepareContainers(
                            inContext,
                            _rehandleContainerAndPosPair1,
                            _rehandleContainerAndPosPair2,
                            _rehandleContainerAndPosPair3,
                            _rehandleContainerAndPosPair4,
                            _rehandleContainerAndPosPair5,
                            _rehandleContainerAndPosPair6,
                            _rehandleContainerAndPosPair7);

                    // Two other containers
                    prepareContainers(
                            inContext,
                            _nonRehandleContainerAndPosPair1,
                            _nonRehandleContainerAndPosPair2);

                    // Desired container
                    prepareContainers(inContext, _desiredContainerAndPosPair);
                }

                // Move containers
                moveContainers(inContext);
            }

            // Within N5115, tier D is placed first and tier B last, while the other columns are
            // filled C then B. In each column the upper tier is still set before the lower one.
            // Rehandle keys 5, 6 and 7 occupy N5115.D, N5115.C and N5115.B.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // Desired container 0: N5115.A
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                // Non-rehandle container 1: N5114.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);

                // Non-rehandle container 2: N5113.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // Rehandle container 3: N5113.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);

                // Rehandle container 4: N5113.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.B", inContext);

                // Rehandle container 5: N5114.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.C", inContext);

                // Rehandle container 6: N5114.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.B", inContext);

                // Rehandle container 7: N5115.D
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.D", inContext);

                // Rehandle container 8: N5115.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5115.C", inContext);

                // Rehandle container 9: N5115.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey7___, "N5115.B", inContext);
            }
        };

        // The test takes effect only when this call runs.
        template.initAndExecute();
    }
}
