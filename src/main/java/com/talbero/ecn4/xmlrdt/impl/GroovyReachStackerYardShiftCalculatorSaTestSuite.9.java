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
 * Each test builds its yard layout inside a CacheTemplate on the PONL_RS_REHANDLE configuration
 * and then checks which containers the reach stacker yard shift names as rehandles.
 */
@Test(groups = "core")
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {
    /**
     * The REH, DES and NON key prefixes match the three roles a container plays in every test:
     * expected rehandle, target, and bystander.
     */
    private final ContainerNaturalKey _rehandleContainerNaturalKey1___ = ContainerNaturalKey.get("REH00000001");
    private final ContainerNaturalKey _rehandleContainerNaturalKey2___ = ContainerNaturalKey.get("REH00000002");
    private final ContainerNaturalKey _rehandleContainerNaturalKey3___ = ContainerNaturalKey.get("REH00000003");
    private final ContainerNaturalKey _rehandleContainerNaturalKey4___ = ContainerNaturalKey.get("REH00000004");
    private final ContainerNaturalKey _rehandleContainerNaturalKey5___ = ContainerNaturalKey.get("REH00000005");

    private final ContainerNaturalKey _desiredContainerNaturalKey_____ = ContainerNaturalKey.get("DES00000001");

    private final ContainerNaturalKey _nonRehandleContainerNaturalKey1 = ContainerNaturalKey.get("NON00000001");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey2 = ContainerNaturalKey.get("NON00000002");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey3 = ContainerNaturalKey.get("NON00000003");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey4 = ContainerNaturalKey.get("NON00000004");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey5 = ContainerNaturalKey.get("NON00000005");

    /**
     * Each pair gives a container its initial Long position for prepareContainers. The values
     * differ across all eleven containers, and moveContainers later gives every one of them a
     * named slot.
     */
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1
            = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey1___, 9991L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2
            = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey2___, 9992L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3
            = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey3___, 9993L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair4
            = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey4___, 9994L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair5
            = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey5___, 9995L);

    /**
     * The target's pair is created in every test, but it is always prepared last, after the
     * rehandle and non-rehandle groups.
     */
    private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair
            = new DoubleValue<ContainerNaturalKey, Long>(_desiredContainerNaturalKey_____, 9800L);

    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1
            = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey1, 9701L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2
            = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey2, 9702L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair3
            = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey3, 9703L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair4
            = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey4, 9704L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair5
            = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey5, 9705L);

    /**
     * The expected-rehandle arrays list keys in numeric order, not in slot order. Test 36 places
     * key 4 below key 3 in N5115, and the array still lists 3 before 4.
     */
    private final ContainerNaturalKey[] _3Rehandles = new ContainerNaturalKey[]{
            _rehandleContainerNaturalKey1___,
            _rehandleContainerNaturalKey2___,
            _rehandleContainerNaturalKey3___
    };

    private final ContainerNaturalKey[] _4Rehandles = new ContainerNaturalKey[]{
            _rehandleContainerNaturalKey1___,
            _rehandleContainerNaturalKey2___,
            _rehandleContainerNaturalKey3___,
            _rehandleContainerNaturalKey4___
    };

    private final ContainerNaturalKey[] _5Rehandles = new ContainerNaturalKey[]{
            _rehandleContainerNaturalKey1___,
            _rehandleContainerNaturalKey2___,
            _rehandleContainerNaturalKey3___,
            _rehandleContainerNaturalKey4___,
            _rehandleContainerNaturalKey5___
    };

    /**
     * Target At 2nd Tier Of 3rd Column Has Three Rehandle
     */
    @Test
    public void testRehd_35_TargetAt2ndTierOf3rdColumnHasThreeRehandle() {
        // A fresh template per test keeps the layouts independent. Each test prepares only the
        // rehandle keys its expected array contains.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Preparation must finish before the assertion, because the calculator reads the
                // positions set by moveContainers.
                prepare(context);
                assertReachStackerYardShift(
                        context,
                        _3Rehandles
                );
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                // The reach stacker is registered before any container is placed. The same call
                // opens all three tests.
                prepareReachStacker720(inContext);

                // Only rehandles 1 to 3 are created here. Keys 4 and 5 are never prepared in this
                // test, and no slot is given to them.
                prepareContainers(inContext,
                        _rehandleContainerAndPosPair1,
                        _rehandleContainerAndPosPair2,
                        _rehandleContainerAndPosPair3
                );

                // All five non-rehandle containers are present in every test, so only the rehandle
                // layout varies between the three cases.
                prepareContainers(
                        inContext,
                        _nonRehandleContainerAndPosPair1,
                        _nonRehandleContainerAndPosPair2,
                        _nonRehandleContainerAndPosPair3,
                        _nonRehandleContainerAndPosPair4,
                        _nonRehandleContainerAndPosPair5
                );

                prepareContainers(inContext, _desiredContainerAndPosPair);

                // Moves run after every prepareContainers call, so each key they name has already
                // been prepared in this context.
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull IEcn4Context inContext) {
                // The target sits at N5115.B, the slot the test name calls the 2nd tier of the 3rd
                // column. N5115.A is filled by a non-rehandle container in every test.
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

                // These five slots, on rows A and B, are identical in all three tests. They are
                // expected not to appear among the rehandles.
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);

                // One rehandle sits on row C of each of N5113, N5114 and N5115, giving three
                // expected rehandles.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5115.C", inContext);
            }
        };
        // initAndExecute runs the overridden execute with a bootstrap built from the template's
        // configuration.
        template.initAndExecute();
    }

    /**
     * Target At 2nd Tier Of 3rd Column Has Four Rehandle
     */
    @Test
    public void testRehd_36_TargetAt2ndTierOf3rdColumnHasFourRehandle() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReachStackerYardShift(
                        context,
                        _4Rehandles
                );
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);

                prepareContainers(
                        inContext,
                        _rehandleContainerAndPosPair1,
                        _rehandleContainerAndPosPair2,
                        _rehandleContainerAndPosPair3,
                        _rehandleContainerAndPosPair4
                );

                prepareContainers(
                        inContext,
                        _nonRehandleContainerAndPosPair1,
                        _nonRehandleContainerAndPosPair2,
                        _nonRehandleContainerAndPosPair3,
                        _nonRehandleContainerAndPosPair4,
                        _nonRehandleContainerAndPosPair5
                );

                prepareContainers(inContext, _desiredContainerAndPosPair);

                moveContainers(inContext);
            }

            private void moveContainers(@NotNull IEcn4Context inContext) {
                // The target and the non-rehandle slots repeat the three-rehandle case exactly.
                // Only the rehandle placement differs.
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);

                // Compared with the three-rehandle case, N5115 gains a D slot for key 3, and key 4
                // takes N5115.C. This makes four expected rehandles.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5115.C", inContext);
            }
        };
        template.initAndExecute();
    }

    /**
     * Target At 2nd Tier Of 3rd Column Has Five Rehandle
     */
    @Test
    public void testRehd_37_TargetAt2ndTierOf3rdColumnHasFiveRehandle() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReachStackerYardShift(
                        context,
                        _5Rehandles
                );
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);

                prepareContainers(
                        inContext,
                        _rehandleContainerAndPosPair1,
                        _rehandleContainerAndPosPair2,
                        _rehandleContainerAndPosPair3,
                        _rehandleContainerAndPosPair4,
                        _rehandleContainerAndPosPair5
                );

                prepareContainers(
                        inContext,
                        _nonRehandleContainerAndPosPair1,
                        _nonRehandleContainerAndPosPair2,
                        _nonRehandleContainerAndPosPair3,
                        _nonRehandleContainerAndPosPair4,
                        _nonRehandleContainerAndPosPair5
                );

                prepareContainers(inContext, _desiredContainerAndPosPair);

                moveContainers(inContext);
            }

            private void moveContainers(@NotNull IEcn4Context inContext) {
                // The target and the non-rehandle slots are again unchanged from the earlier
                // tests.
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);

                // N5114 and N5115 each have rehandles on rows C and D, and N5113 only on C.
                // Together these give five expected rehandles.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.C", inContext);
            }
        };
        template.initAndExecute();
    }
}
