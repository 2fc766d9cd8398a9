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
 * Each test builds its own cache from the same configuration, places one desired container plus
 * its neighbours, and checks which containers the reach-stacker yard shift reports for it.
 */
@Test(groups = {"core"})
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {
    // Keys are fixed strings, so every test refers to the same containers. The REH, DES and NON
    // prefixes only keep the three roles apart when reading results.
    private final ContainerNaturalKey _rehandleContainerNaturalKey1___   = ContainerNaturalKey.get("REH00000001");
    private final ContainerNaturalKey _rehandleContainerNaturalKey2___   = ContainerNaturalKey.get("REH00000002");
    private final ContainerNaturalKey _rehandleContainerNaturalKey3___   = ContainerNaturalKey.get("REH00000003");
    private final ContainerNaturalKey _rehandleContainerNaturalKey4___   = ContainerNaturalKey.get("REH00000004");
    private final ContainerNaturalKey _rehandleContainerNaturalKey5___   = ContainerNaturalKey.get("REH00000005");
    private final ContainerNaturalKey _rehandleContainerNaturalKey6___   = ContainerNaturalKey.get("REH00000006");
    private final ContainerNaturalKey _rehandleContainerNaturalKey7___   = ContainerNaturalKey.get("REH00000007");
    private final ContainerNaturalKey _desiredContainerNaturalKey_____   = ContainerNaturalKey.get("DES00000001");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey1   = ContainerNaturalKey.get("NON00000001");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey2   = ContainerNaturalKey.get("NON00000002");

    // Each key is paired with a distinct long for prepareContainers. moveContainers later sets
    // every one of these containers to an explicit position string.
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1      = new DoubleValue<>(_rehandleContainerNaturalKey1___, 9991L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2      = new DoubleValue<>(_rehandleContainerNaturalKey2___, 9992L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3      = new DoubleValue<>(_rehandleContainerNaturalKey3___, 9993L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair4      = new DoubleValue<>(_rehandleContainerNaturalKey4___, 9994L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair5      = new DoubleValue<>(_rehandleContainerNaturalKey5___, 9995L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair6      = new DoubleValue<>(_rehandleContainerNaturalKey6___, 9996L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair7      = new DoubleValue<>(_rehandleContainerNaturalKey7___, 9997L);
    // The desired container's long lies apart from both the rehandle range and the non-rehandle
    // range, so the three roles never share a value.
    private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair        = new DoubleValue<>(_desiredContainerNaturalKey_____, 9800L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1   = new DoubleValue<>(_nonRehandleContainerNaturalKey1, 9701L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2   = new DoubleValue<>(_nonRehandleContainerNaturalKey2, 9702L);

    // Expected result for the 5-rehandle case. It must hold exactly the rehandle keys that
    // moveContainers places in that test. Adding a key here without positioning it, or the
    // reverse, makes the assertion fail.
    private final ContainerNaturalKey[] _5Rehandles = {
        _rehandleContainerNaturalKey1___,
        _rehandleContainerNaturalKey2___,
        _rehandleContainerNaturalKey3___,
        _rehandleContainerNaturalKey4___,
        _rehandleContainerNaturalKey5___
    };

    // Same as _5Rehandles plus key 6. Keep it in step with the 6-rehandle test's moveContainers.
    private final ContainerNaturalKey[] _6Rehandles = {
        _rehandleContainerNaturalKey1___,
        _rehandleContainerNaturalKey2___,
        _rehandleContainerNaturalKey3___,
        _rehandleContainerNaturalKey4___,
        _rehandleContainerNaturalKey5___,
        _rehandleContainerNaturalKey6___
    };

    // Same as _6Rehandles plus key 7. Keep it in step with the 7-rehandle test's moveContainers.
    private final ContainerNaturalKey[] _7Rehandles = {
        _rehandleContainerNaturalKey1___,
        _rehandleContainerNaturalKey2___,
        _rehandleContainerNaturalKey3___,
        _rehandleContainerNaturalKey4___,
        _rehandleContainerNaturalKey5___,
        _rehandleContainerNaturalKey6___,
        _rehandleContainerNaturalKey7___
    };

    @Test
    public void testRehd_8_TargetAt1stTierOf1stColumnHas5Rehandle() {
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The yard must be fully laid out before the assertion, since the shift is
                // computed from the positions set in prepare.
                prepare(context);

                // The rehandle keys listed in _5Rehandles are the ones moveContainers places in
                // this test.
                assertReachStackerYardShift(context, _5Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                // The reach stacker is set up first, before any container exists, in all three
                // tests.
                prepareReachStacker720(inContext);

                // Rehandle, non-rehandle and desired containers are created in three separate
                // calls. This order repeats in every test.
                prepareContainers(
                    inContext,
                    _rehandleContainerAndPosPair1,
                    _rehandleContainerAndPosPair2,
                    _rehandleContainerAndPosPair3,
                    _rehandleContainerAndPosPair4,
                    _rehandleContainerAndPosPair5
                );
                // These two containers stay in the yard but must not show up in the expected
                // rehandle list. They guard against the calculator reporting every nearby
                // container.
                prepareContainers(
                    inContext,
                    _nonRehandleContainerAndPosPair1,
                    _nonRehandleContainerAndPosPair2
                );
                prepareContainers(
                    inContext,
                    _desiredContainerAndPosPair
                );

                // Positions are assigned only after every container exists, so each move has a
                // known container to place.
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // The desired container goes to N5115.A in all three tests. Only the containers
                // around it change between tests.
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                // N5114.A and N5113.A hold the non-rehandle containers in every test. This keeps
                // them apart from the positions given to rehandle keys.
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // Rehandles 1-2 go into N5114 and 3-5 into N5115, above the desired container's
                // N5115.A. That is five positions for the five keys in _5Rehandles.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.B", inContext);
            }
        }.initAndExecute();
    }

    @Test
    public void testRehd_9_TargetAt1stTierOf1stColumnHas6Rehandle() {
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);

                // Uses _6Rehandles, matching the six rehandle keys positioned below.
                assertReachStackerYardShift(context, _6Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);

                prepareContainers(
                    inContext,
                    _rehandleContainerAndPosPair1,
                    _rehandleContainerAndPosPair2,
                    _rehandleContainerAndPosPair3,
                    _rehandleContainerAndPosPair4,
                    _rehandleContainerAndPosPair5,
                    _rehandleContainerAndPosPair6
                );
                prepareContainers(
                    inContext,
                    _nonRehandleContainerAndPosPair1,
                    _nonRehandleContainerAndPosPair2
                );
                prepareContainers(
                    inContext,
                    _desiredContainerAndPosPair
                );

                moveContainers(inContext);
            }

            private void moveContainers(@NotNull final IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // Compared with the 5-rehandle test, N5114 now takes three rehandles, B through D.
                // N5115 still takes B through D.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5115.B", inContext);
            }
        }.initAndExecute();
    }

    @Test
    public void testRehd_10_TargetAt1stTierOf1stColumnHas7Rehandle() {
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);

                // Uses _7Rehandles, matching the seven rehandle keys positioned below.
                assertReachStackerYardShift(context, _7Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);

                prepareContainers(
                    inContext,
                    _rehandleContainerAndPosPair1,
                    _rehandleContainerAndPosPair2,
                    _rehandleContainerAndPosPair3,
                    _rehandleContainerAndPosPair4,
                    _rehandleContainerAndPosPair5,
                    _rehandleContainerAndPosPair6,
                    _rehandleContainerAndPosPair7
                );
                prepareContainers(
                    inContext,
                    _nonRehandleContainerAndPosPair1,
                    _nonRehandleContainerAndPosPair2
                );
                prepareContainers(
                    inContext,
                    _desiredContainerAndPosPair
                );

                moveContainers(inContext);
            }

            private void moveContainers(@NotNull final IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // A seventh rehandle is added at N5113.B, over the non-rehandle container at
                // N5113.A. This brings a third row into the expected set.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);

                // N5114 keeps three rehandles, B through D, as in the 6-rehandle test.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.B", inContext);

                // N5115 keeps rehandles at B through D over the desired container at N5115.A, as
                // in the other two tests.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey7___, "N5115.B", inContext);
            }
        }.initAndExecute();
    }

}
