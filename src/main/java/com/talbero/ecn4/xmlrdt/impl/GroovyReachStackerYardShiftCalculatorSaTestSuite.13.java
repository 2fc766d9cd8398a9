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
 * TestNG suite checking which containers a reach stacker must rehandle to reach a target. Each
 * test builds a yard from PONL_RS_REHANDLE, places containers, then compares the calculated
 * rehandles with an expected array.
 */
@Test(groups = "core")
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase
{
    /**
     * Key prefixes mark a container's role in the expectations: REH containers must appear in the
     * rehandle list, NON containers must not, and DES is the target. Keeping the prefixes distinct
     * makes a mismatch easy to trace.
     */
    private final ContainerNaturalKey _rehandleContainerNaturalKey1___ = ContainerNaturalKey.get("REH00000001");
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

    /**
     * Each pair links a container key with a numeric value handed to prepareContainers. The REH,
     * DES and NON groups use separate ranges (999x, 9800, 970x), so no two containers share a
     * value.
     */
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1 =
            new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey1___, 9991L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2 =
            new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey2___, 9992L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3 =
            new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey3___, 9993L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair4 =
            new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey4___, 9994L);
    private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair =
            new DoubleValue<ContainerNaturalKey, Long>(_desiredContainerNaturalKey_____, 9800L);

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

    /**
     * The expected rehandle arrays grow by prefix, so each test can reuse the shorter sets.
     * Whether order matters is decided by assertReachStackerYardShift; keep entries in this order
     * unless that helper is known to ignore it.
     */
    private final ContainerNaturalKey[] _2Rehandles = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___,
            _rehandleContainerNaturalKey2___};
    private final ContainerNaturalKey[] _3Rehandles = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___,
            _rehandleContainerNaturalKey2___,
            _rehandleContainerNaturalKey3___};
    private final ContainerNaturalKey[] _4Rehandles = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___,
            _rehandleContainerNaturalKey2___,
            _rehandleContainerNaturalKey3___,
            _rehandleContainerNaturalKey4___};

    /**
     * Target at N5115.C, with rows A and B of N5113 to N5115 filled. Only the C-tier containers in
     * N5113 and N5114 are expected as rehandles, so the full A and B rows must not be counted.
     */
    @Test
    public void testRehd_48_TargetAt3rdTierOf3rdColumnHasTwoRehandles()
    {
        // CacheTemplate builds the environment from the configuration and then calls execute, so
        // all setup and assertions must stay inside execute.
        CacheTemplate t = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE)
        {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReachStackerYardShift(context, _2Rehandles);

            }

            // Containers are created before any of them is moved, because moveContainers looks
            // them up by key. Create a new container here before it is positioned.
            private void prepare(@NotNull final IEcn4Context inContext)
            {
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2);
                prepareContainers(inContext,
                                  _nonRehandleContainerAndPosPair1,
                                  _nonRehandleContainerAndPosPair2,
                                  _nonRehandleContainerAndPosPair3,
                                  _nonRehandleContainerAndPosPair4,
                                  _nonRehandleContainerAndPosPair5,
                                  _nonRehandleContainerAndPosPair6);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                // The yard layout comes from these position updates and not from the values given
                // at creation, so tier contents depend on them alone.
                moveContainers(inContext);
            }

            private void moveContainers( @NotNull final IEcn4Context inContext)
            {
                // The target is placed first in every test. The other containers are then stacked
                // around it, which leaves the same three-column, three-tier target slot in all
                // three cases.
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.C", inContext);

                // Rows A and B are filled in all three stacks (N5113 to N5115). This gives the
                // target tier C support and puts six containers in the yard that must never be
                // reported as rehandles.
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);

                // Two containers at tier C in the neighbouring columns N5113 and N5114 are
                // expected to be rehandled, so they must match _2Rehandles.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.C", inContext);
            }
        };
        t.initAndExecute();
    }


    /**
     * Same layout as test 48, plus one container at N5115.D directly above the target, which
     * raises the expected count to three.
     */
    @Test
    public void testRehd_49_TargetAt3rdTierOf3rdColumnHasThreeRehandle()
    {
        CacheTemplate t = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE)
        {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReachStackerYardShift(context, _3Rehandles);

            }

            private void prepare(@NotNull final IEcn4Context inContext)
            {
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3);
                prepareContainers(inContext,
                                  _nonRehandleContainerAndPosPair1,
                                  _nonRehandleContainerAndPosPair2,
                                  _nonRehandleContainerAndPosPair3,
                                  _nonRehandleContainerAndPosPair4,
                                  _nonRehandleContainerAndPosPair5,
                                  _nonRehandleContainerAndPosPair6);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            private void moveContainers( @NotNull final IEcn4Context inContext)
            {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.C", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);

                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.C", inContext);
                // Sits on top of the target in its own stack, so it must be rehandled whatever the
                // approach side.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5115.D", inContext);
            }
        };
        t.initAndExecute();
    }

    /**
     * Four rehandles: one above the target, and in N5114 both tier C and tier D. Stacking two high
     * in the neighbouring column checks that every container in the blocking column is counted,
     * not just the top one.
     */
    @Test
    public void testRehd_50_TargetAt3rdTierOf3rdColumnHasFourRehandle()
    {
        CacheTemplate t = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE)
        {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertReachStackerYardShift(context, _4Rehandles);

            }

            private void prepare(@NotNull final IEcn4Context inContext)
            {
                prepareReachStacker720(inContext);
                prepareContainers(inContext,
                                  _rehandleContainerAndPosPair1,
                                  _rehandleContainerAndPosPair2,
                                  _rehandleContainerAndPosPair3,
                                  _rehandleContainerAndPosPair4);
                prepareContainers(inContext,
                                  _nonRehandleContainerAndPosPair1,
                                  _nonRehandleContainerAndPosPair2,
                                  _nonRehandleContainerAndPosPair3,
                                  _nonRehandleContainerAndPosPair4,
                                  _nonRehandleContainerAndPosPair5,
                                  _nonRehandleContainerAndPosPair6);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            private void moveContainers( @NotNull final IEcn4Context inContext)
            {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.C", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);

                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                // Key 2 is placed at tier D and key 3 at tier C, the reverse of the tier order.
                // This still matches _4Rehandles, which lists 1, 2, 3, 4. If the assertion
                // compares order, this swap is what it checks, so swapping the positions changes
                // the expected result.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.C", inContext);
                // Tier D above the target, as in test 49. Without it the expected array would need
                // only three entries.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5115.D", inContext);
            }
        };
        t.initAndExecute();
    }
}
