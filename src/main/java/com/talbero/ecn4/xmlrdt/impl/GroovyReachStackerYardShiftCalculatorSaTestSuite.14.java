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
 * Reach stacker yard shift test cases that set up rehandle, non-rehandle and desired containers,
 * move them to yard positions, and check which containers are reported as rehandles.
 */
@Test(groups = "core")
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {

    //region Fixtures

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
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey6 = ContainerNaturalKey.get("NON00000006");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey7 = ContainerNaturalKey.get("NON00000007");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey8 = ContainerNaturalKey.get("NON00000008");

    /**
     * Each rehandle pair ties a key to its own distinct long value, 9991 through 9995. No two
     * containers in the suite share a value.
     */
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1 =
            new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey1___, 9991L);

    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2 =
            new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey2___, 9992L);

    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3 =
            new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey3___, 9993L);

    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair4 =
            new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey4___, 9994L);

    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair5 =
            new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey5___, 9995L);

    /**
     * The desired container's value, 9800, sits apart from both the rehandle range (9991 to 9995)
     * and the non-rehandle range (9701 to 9708).
     */
    private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair =
            new DoubleValue<ContainerNaturalKey, Long>(_desiredContainerNaturalKey_____, 9800L);

    /**
     * The non-rehandle pairs use 9701 to 9708, one per key, in the same order as the key numbers.
     */
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1 =
            new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey1, 9701L);

    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2 =
            new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey2, 9702L);

    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair3 =
            new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey3, 9703L);

    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair4 =
            new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey4, 9704L);

    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair5 =
            new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey5, 9705L);

    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair6 =
            new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey6, 9706L);

    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair7 =
            new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey7, 9707L);

    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair8 =
            new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey8, 9708L);


    /**
     * Expected result when a single rehandle sits over the desired container.
     */
    private final ContainerNaturalKey[] _1Rehandle = {
            _rehandleContainerNaturalKey1___
    };

    /**
     * Expected result listing all five rehandle keys, in key order.
     */
    private final ContainerNaturalKey[] _5Rehandles = {
            _rehandleContainerNaturalKey1___,
            _rehandleContainerNaturalKey2___,
            _rehandleContainerNaturalKey3___,
            _rehandleContainerNaturalKey4___,
            _rehandleContainerNaturalKey5___
    };

    //endregion


    @Test
    public void testRehd_51_TargetAt3rdTierOf3rdColumnHasFiveRehandle() {
        // Each test builds its own template on the same configuration. Fixtures are shared as
        // final fields, but their placement is set inside each test.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReachStackerYardShift(
                        context,
                        _5Rehandles);
            }

            //region Preparation

            private void prepare(@NotNull final IEcn4Context inContext) {
                // The reach stacker is prepared before any container exists, as in every test in
                // this suite.
                prepareReachStacker720(inContext);
                // All five rehandle containers are created, so each one moved later has an
                // existing entry.
                prepareContainers(
                        inContext,
                        _rehandleContainerAndPosPair1,
                        _rehandleContainerAndPosPair2,
                        _rehandleContainerAndPosPair3,
                        _rehandleContainerAndPosPair4,
                        _rehandleContainerAndPosPair5);
                // Only six non-rehandle containers are needed in test 51, because tiers C and D
                // are taken by the desired and rehandle containers.
                prepareContainers(
                        inContext,
                        _nonRehandleContainerAndPosPair1,
                        _nonRehandleContainerAndPosPair2,
                        _nonRehandleContainerAndPosPair3,
                        _nonRehandleContainerAndPosPair4,
                        _nonRehandleContainerAndPosPair5,
                        _nonRehandleContainerAndPosPair6);
                prepareContainers(
                        inContext,
                        _desiredContainerAndPosPair);
                // The containers are created first and only then moved. Each key must already
                // exist in the context before updateContainerPosition can place it.
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // Desired container
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.C", inContext);
                // Non-rehandle containers
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                // The first three moves fill tier A of each column and the next three fill tier B,
                // bottom up. This keeps each container resting on the one placed below it.
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);
                // Rehandle containers
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.D", inContext);
                // In test 51 every slot above the desired container's tier in all three columns (C
                // and D of 5113 and 5114, D of 5115) holds a rehandle, so the expected result
                // lists all five rehandle keys.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.D", inContext);
            }

            //endregion
        };
        // This runs the template, which calls execute with a bootstrap from the configuration
        // above.
        template.initAndExecute();
    }

    @Test
    public void testRehd_52_TargetAt3rdTierOf2ndColumnHasOneRehandle() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReachStackerYardShift(
                        context,
                        _1Rehandle);
            }

            //region Preparation

            private void prepare(@NotNull final IEcn4Context inContext) {
                // The reach stacker is prepared first, as in test 51.
                prepareReachStacker720(inContext);
                prepareContainers(
                        inContext,
                        _rehandleContainerAndPosPair1);
                // All eight non-rehandle containers are used, because tiers C and D of column 5115
                // are filled with non-rehandles in this test.
                prepareContainers(
                        inContext,
                        _nonRehandleContainerAndPosPair1,
                        _nonRehandleContainerAndPosPair2,
                        _nonRehandleContainerAndPosPair3,
                        _nonRehandleContainerAndPosPair4,
                        _nonRehandleContainerAndPosPair5,
                        _nonRehandleContainerAndPosPair6,
                        _nonRehandleContainerAndPosPair7,
                        _nonRehandleContainerAndPosPair8);
                prepareContainers(
                        inContext,
                        _desiredContainerAndPosPair);
                // The containers are created first and then moved, as in test 51.
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // Desired container
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.C", inContext);
                // Non-rehandle containers
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);
                // Columns 5115 C and D are filled with non-rehandles. This shows that a full
                // neighbouring column alone does not make its containers count as rehandles for a
                // target in column 5114.
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8, "N5115.D", inContext);
                // Rehandle containers
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
            }

            //endregion
        };
        // This runs the template for test 52.
        template.initAndExecute();
    }

    @Test
    public void testRehd_53_TargetAt3rdTierOf2ndColumnHasTwoRehandles() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReachStackerYardShift(
                        context,
                        _2Rehandles);
            }

            //region Preparation

            private void prepare(@NotNull final IEcn4Context inContext) {
                // The reach stacker is prepared first, as in the other tests.
                prepareReachStacker720(inContext);
                prepareContainers(
                        inContext,
                        _rehandleContainerAndPosPair1,
                        _rehandleContainerAndPosPair2);
                // The same eight non-rehandle containers and slots as test 52 are used, so the
                // only variable between the two tests is the extra rehandle.
                prepareContainers(
                        inContext,
                        _nonRehandleContainerAndPosPair1,
                        _nonRehandleContainerAndPosPair2,
                        _nonRehandleContainerAndPosPair3,
                        _nonRehandleContainerAndPosPair4,
                        _nonRehandleContainerAndPosPair5,
                        _nonRehandleContainerAndPosPair6,
                        _nonRehandleContainerAndPosPair7,
                        _nonRehandleContainerAndPosPair8);
                prepareContainers(
                        inContext,
                        _desiredContainerAndPosPair);
                // The containers are created first and then moved, as in the other tests.
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // Desired container
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.C", inContext);
                // Non-rehandle containers
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8, "N5115.D", inContext);
                // Rehandle containers
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                // This differs from test 52 only by the second rehandle at N5114.D, directly above
                // the desired container at N5114.C. That extra container is what raises the
                // expected count from one to two.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.D", inContext);
            }

            //endregion
        };
        // This runs the template for test 53.
        template.initAndExecute();
    }
}
