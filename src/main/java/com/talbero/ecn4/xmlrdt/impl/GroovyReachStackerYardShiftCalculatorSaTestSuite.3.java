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
 * The test suite for groovy reach stacker yard shift calculator.
 */
@Test(groups = {"core"})
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {

    // Keys are grouped by prefix: REH containers are expected in the rehandle result, DES is the
    // target, and NON containers sit in the yard but are not expected in it. The trailing
    // underscores only pad the names to a common width.
    private final ContainerNaturalKey _rehandleContainerNaturalKey1___ = ContainerNaturalKey.get("REH00000001");
    private final ContainerNaturalKey _rehandleContainerNaturalKey2___ = ContainerNaturalKey.get("REH00000002");
    private final ContainerNaturalKey _rehandleContainerNaturalKey3___ = ContainerNaturalKey.get("REH00000003");
    private final ContainerNaturalKey _rehandleContainerNaturalKey4___ = ContainerNaturalKey.get("REH00000004");
    private final ContainerNaturalKey _rehandleContainerNaturalKey5___ = ContainerNaturalKey.get("REH00000005");
    private final ContainerNaturalKey _rehandleContainerNaturalKey6___ = ContainerNaturalKey.get("REH00000006");
    private final ContainerNaturalKey _rehandleContainerNaturalKey7___ = ContainerNaturalKey.get("REH00000007");
    private final ContainerNaturalKey _rehandleContainerNaturalKey8___ = ContainerNaturalKey.get("REH00000008");
    private final ContainerNaturalKey _rehandleContainerNaturalKey9___ = ContainerNaturalKey.get("REH00000009");
    private final ContainerNaturalKey _desiredContainerNaturalKey_____ = ContainerNaturalKey.get("DES00000001");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey1 = ContainerNaturalKey.get("NON00000001");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey2 = ContainerNaturalKey.get("NON00000002");

    // Each container key is paired with its own distinct Long (9991 to 9999, 9800, 9701, 9702)
    // that prepareContainers receives. Reusing a value across pairs would make the fixtures no
    // longer one-to-one.
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1 = new DoubleValue<>(
        _rehandleContainerNaturalKey1___, 9991L
    );
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2 = new DoubleValue<>(
        _rehandleContainerNaturalKey2___, 9992L
    );
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3 = new DoubleValue<>(
        _rehandleContainerNaturalKey3___, 9993L
    );
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair4 = new DoubleValue<>(
        _rehandleContainerNaturalKey4___, 9994L
    );
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair5 = new DoubleValue<>(
        _rehandleContainerNaturalKey5___, 9995L
    );
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair6 = new DoubleValue<>(
        _rehandleContainerNaturalKey6___, 9996L
    );
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair7 = new DoubleValue<>(
        _rehandleContainerNaturalKey7___, 9997L
    );
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair8 = new DoubleValue<>(
        _rehandleContainerNaturalKey8___, 9998L
    );
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair9 = new DoubleValue<>(
        _rehandleContainerNaturalKey9___, 9999L
    );
    private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair = new DoubleValue<>(
        _desiredContainerNaturalKey_____, 9800L
    );
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1 = new DoubleValue<>(
        _nonRehandleContainerNaturalKey1, 9701L
    );
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2 = new DoubleValue<>(
        _nonRehandleContainerNaturalKey2, 9702L
    );

    // Expected rehandle sets, checked by assertReachStackerYardShift. Each entry must match a REH
    // container placed by the test that uses the set, and the order follows the REH numbering.
    private final ContainerNaturalKey[] _2Rehandles = new ContainerNaturalKey[]{
        _rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___
    };
    private final ContainerNaturalKey[] _3Rehandles = new ContainerNaturalKey[]{
        _rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___,
        _rehandleContainerNaturalKey3___
    };

    // The target is at N5115.A and eight REH containers fill tiers B to D of N5113, N5114 and
    // N5115, except N5113.D. All eight are expected as rehandles, while the NON containers at
    // N5113.A and N5114.A are not.
    @Test
    public void testRehd_11_TargetAt1stTierOf1stColumnHas8Rehandle() {
        // Each test builds its own template on the PONL_RS_REHANDLE configuration, so yard state
        // set up here does not carry into other tests.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The setup must finish before the assertion, because the calculator reads the
                // container positions written by moveContainers.
                prepare(context);
                assertReachStackerYardShift(context, _8Rehandles);
            }

            // Order matters here: the reach stacker comes first, then the containers are created,
            // and only then are they positioned. updateContainerPosition works on keys that
            // prepareContainers has already registered.
            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(
                    inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2,
                    _rehandleContainerAndPosPair3, _rehandleContainerAndPosPair4,
                    _rehandleContainerAndPosPair5, _rehandleContainerAndPosPair6,
                    _rehandleContainerAndPosPair7, _rehandleContainerAndPosPair8
                );
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
                // The target is prepared last but positioned first in moveContainers. Only the
                // final positions matter to the assertion.
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // Positions that share the N51xx prefix and differ in the final letter stack in the
            // same column. The A slots hold the target and the two NON containers, which the test
            // names treat as the first tier.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey7___, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey8___, "N5115.B", inContext);
            }
        };
        template.initAndExecute();
    }

    // This is the same layout as the 8-rehandle case, but N5113.D is also filled, so all three
    // columns are stacked to D. That makes nine expected rehandles.
    @Test
    public void testRehd_12_TargetAt1stTierOf1stColumnHas9Rehandle() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReachStackerYardShift(context, _9Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(
                    inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2,
                    _rehandleContainerAndPosPair3, _rehandleContainerAndPosPair4,
                    _rehandleContainerAndPosPair5, _rehandleContainerAndPosPair6,
                    _rehandleContainerAndPosPair7, _rehandleContainerAndPosPair8,
                    _rehandleContainerAndPosPair9
                );
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull final IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
                // The REH keys shift by one position compared with the 8-rehandle case. REH1 now
                // sits at N5113.D, the top of the N5113 column.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey7___, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey8___, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey9___, "N5115.B", inContext);
            }
        };
        template.initAndExecute();
    }

    // This is the smallest case: only the B tier above the target (N5115.B) and the one beside it
    // (N5114.B) are occupied. Both are expected as rehandles, while N5113 holds only its NON
    // container at A.
    @Test
    public void testRehd_13_TargetAt1stTierOf1stColumnHas2Rehandle() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReachStackerYardShift(context, _2Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(
                    inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2
                );
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull final IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
                // The assertion depends on these exact slots. Moving REH1 or REH2 to another
                // column or tier changes which containers the calculator must shift.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5115.B", inContext);
            }
        };
        template.initAndExecute();
    }

    // Each of the three columns has one REH container at tier B above its A-tier container. All
    // three are expected, even the one at N5113.B, which sits two columns away from the target.
    @Test
    public void testRehd_14_TargetAt1stTierOf1stColumnHas3Rehandles() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReachStackerYardShift(context, _3Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(
                    inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2,
                    _rehandleContainerAndPosPair3
                );
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull final IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
                // The REH numbering runs from N5113 to N5115, matching the order of _3Rehandles.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5115.B", inContext);
            }
        };
        template.initAndExecute();
    }

}
