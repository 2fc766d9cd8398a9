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
 * Each test builds its own yard through a CacheTemplate on the PONL_RS_REHANDLE configuration. A
 * test places a target container, the containers expected to be rehandled and bystander
 * containers, then checks the reach-stacker yard shift against an expected key array.
 */
@Test(groups = {"core"})
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {
    // Key prefixes group the roles: REH marks containers the shift is expected to move, DES marks
    // the target, and NON marks containers that must stay out of the result.
    private final ContainerNaturalKey _rehandleContainerNaturalKey1___ = ContainerNaturalKey.get("REH00000001");
    private final ContainerNaturalKey _rehandleContainerNaturalKey2___ = ContainerNaturalKey.get("REH00000002");
    private final ContainerNaturalKey _rehandleContainerNaturalKey3___ = ContainerNaturalKey.get("REH00000003");
    private final ContainerNaturalKey _rehandleContainerNaturalKey4___ = ContainerNaturalKey.get("REH00000004");
    private final ContainerNaturalKey _rehandleContainerNaturalKey5___ = ContainerNaturalKey.get("REH00000005");
    private final ContainerNaturalKey _rehandleContainerNaturalKey6___ = ContainerNaturalKey.get("REH00000006");
    private final ContainerNaturalKey _desiredContainerNaturalKey_____ = ContainerNaturalKey.get("DES00000001");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey1 = ContainerNaturalKey.get("NON00000001");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey2 = ContainerNaturalKey.get("NON00000002");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey3 = ContainerNaturalKey.get("NON00000003");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey4 = ContainerNaturalKey.get("NON00000004");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey5 = ContainerNaturalKey.get("NON00000005");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey6 = ContainerNaturalKey.get("NON00000006");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey7 = ContainerNaturalKey.get("NON00000007");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey8 = ContainerNaturalKey.get("NON00000008");
    // The Long in each pair is only the position used when the container is created.
    // moveContainers overrides it with a yard slot, so these values only need to be distinct.
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey1___, 9991L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey2___, 9992L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey3___, 9993L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair4 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey4___, 9994L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair5 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey5___, 9995L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair6 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey6___, 9996L);
    private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair = new DoubleValue<ContainerNaturalKey, Long>(_desiredContainerNaturalKey_____, 9800L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey1, 9701L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey2, 9702L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair3 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey3, 9703L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair4 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey4, 9704L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair5 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey5, 9705L);
    // These arrays are the expected rehandle lists. Keys are listed in the order their containers
    // are stacked in moveContainers, so reordering the slots there also requires reordering these.
    private final ContainerNaturalKey[] _1Rehandle = {_rehandleContainerNaturalKey1___};
    private final ContainerNaturalKey[] _5Rehandles = {_rehandleContainerNaturalKey1___,
            _rehandleContainerNaturalKey2___, _rehandleContainerNaturalKey3___,
            _rehandleContainerNaturalKey4___, _rehandleContainerNaturalKey5___};
    private final ContainerNaturalKey[] _6Rehandles = {_rehandleContainerNaturalKey1___,
            _rehandleContainerNaturalKey2___, _rehandleContainerNaturalKey3___,
            _rehandleContainerNaturalKey4___, _rehandleContainerNaturalKey5___, _rehandleContainerNaturalKey6___};

    // Target at N5114.A. Above it are N5114.B, C and D. N5113 holds REH2 at B and REH1 at C over a
    // bystander at A. N5115 is entirely bystanders.
    @Test
    public void testRehd_23_TargetAt1stTierOf2ndColumnHas5Rehandle() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The order matters: all containers must exist before moveContainers assigns
                // slots, and the reach stacker must be prepared before the shift is calculated.
                prepare(context);
                // Expected order REH1..REH5 is N5113.C, N5113.B, N5114.D, N5114.C, N5114.B, so
                // each stack is cleared from its top tier downward.
                assertReachStackerYardShift(context, _5Rehandles);
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1,
                        _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3,
                        _rehandleContainerAndPosPair4, _rehandleContainerAndPosPair5);
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1,
                        _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3,
                        _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
                // The target is created last, after all other containers it will be evaluated
                // against.
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                // This bystander sits under REH2 at N5113.A. Only the tiers above it in that stack
                // are expected to move.
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.C", inContext);
                // N5115 is fully stacked, A to D, with bystanders. Reaching the target through
                // that side must not add any of them to the result.
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5114.B", inContext);
            }
        };
        template.initAndExecute();
    }

    // This is the same layout as test 23 with one more rehandle: N5113 now holds REH3, REH2 and
    // REH1 at B, C and D, so six containers are expected.
    @Test
    public void testRehd_24_TargetAt1stTierOf2ndColumnHas6Rehandle() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // Expected order N5113.D, N5113.C, N5113.B, then N5114.D, N5114.C, N5114.B, again
                // top tier first in each stack.
                assertReachStackerYardShift(context, _6Rehandles);
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1,
                        _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3,
                        _rehandleContainerAndPosPair4, _rehandleContainerAndPosPair5,
                        _rehandleContainerAndPosPair6);
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1,
                        _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3,
                        _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5115.D", inContext);
                // Every REH key moves up one place compared with test 23, so REH1 is now the
                // topmost container of N5113.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5114.B", inContext);
            }
        };
        template.initAndExecute();
    }

    // Target at N5113.A with only REH1 above it at N5113.B. N5114 and N5115 are full stacks of
    // bystanders that must not appear in the result.
    @Test
    public void testRehd_25_TargetAt1stTierOf3rdColumnHas1Rehandle() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReachStackerYardShift(context, _1Rehandle);
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1);
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1,
                        _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3,
                        _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5,
                        _nonRehandleContainerAndPosPair6, _nonRehandleContainerAndPosPair7,
                        _nonRehandleContainerAndPosPair8);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull IEcn4Context inContext) {
                // Tier A is the bottom slot of the stack, so only containers placed in higher
                // tiers of N5113 can block the target.
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.D", inContext);
                // N5114 is filled A to D with bystanders. The single expected rehandle shows that
                // full neighbouring stacks must not be moved for a target with a clear route.
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8, "N5114.D", inContext);
                // The only container above the target, so the expected list is exactly _1Rehandle.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);
            }
        };
        template.initAndExecute();
    }
}
