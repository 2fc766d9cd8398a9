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
 * Tests for reach stacker yard shift calculations: test cases set up containers,
 * move them into position, and check the expected rehandle results.
 */
@Test(groups = "core")
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase
{
    /**
     * Rehandle keys are the containers the calculator is expected to report as moves. The expected
     * arrays below are built from these keys.
     */
    private final ContainerNaturalKey _rehandleContainerNaturalKey1___ = ContainerNaturalKey.get("REH00000001");
    private final ContainerNaturalKey _rehandleContainerNaturalKey2___ = ContainerNaturalKey.get("REH00000002");
    private final ContainerNaturalKey _rehandleContainerNaturalKey3___ = ContainerNaturalKey.get("REH00000003");

    /**
     * This is the target container. Every test asks for the yard shift needed to reach it.
     */
    private final ContainerNaturalKey _desiredContainerNaturalKey_____ = ContainerNaturalKey.get("DES00000001");

    /**
     * Non-rehandle keys fill the stacks around the target. They must never appear in the expected
     * result.
     */
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey1 = ContainerNaturalKey.get("NON00000001");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey2 = ContainerNaturalKey.get("NON00000002");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey3 = ContainerNaturalKey.get("NON00000003");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey4 = ContainerNaturalKey.get("NON00000004");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey5 = ContainerNaturalKey.get("NON00000005");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey6 = ContainerNaturalKey.get("NON00000006");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey7 = ContainerNaturalKey.get("NON00000007");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey8 = ContainerNaturalKey.get("NON00000008");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey9 = ContainerNaturalKey.get("NON00000009");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey10= ContainerNaturalKey.get("NON00000010");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey11= ContainerNaturalKey.get("NON00000011");

    /**
     * Each pair links a container to a distinct Long passed to prepareContainers. The values only
     * need to differ per container, because moveContainers later assigns the yard slot that the
     * assertion depends on.
     */
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey1___, 9991L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey2___, 9992L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey3___, 9993L);
    private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair = new DoubleValue<ContainerNaturalKey, Long>(_desiredContainerNaturalKey_____, 9800L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey1, 9701L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey2, 9702L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair3 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey3, 9703L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair4 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey4, 9704L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair5 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey5, 9705L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair6 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey6, 9706L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair7 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey7, 9707L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair8 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey8, 9708L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair9 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey9, 9709L);
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair10= new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey10, 9710L);

    /**
     * These are the expected rehandles, compared with the calculator's result. Edit them together
     * with the moveContainers layouts that produce them.
     */
    private final ContainerNaturalKey[] _1Rehandle = { _rehandleContainerNaturalKey1___ };
    private final ContainerNaturalKey[] _3Rehandles = { _rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___, _rehandleContainerNaturalKey3___ };


    /**
     * Layout: the slot number is the column (N5113 is the 1st, N5114 the 2nd) and the letter is
     * the tier (A is the bottom, D is 4th). The target sits at N5114.C. The containers that must
     * be lifted are N5114.D above it and N5113.C and N5113.D in the column before it, which gives
     * three rehandles. All of column N5115 is left alone.
     */
    @Test
    public void testRehd_54_TargetAt3rdTierOf2ndColumnHasThreeRehandles()
    {
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws java.lang.Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                // Containers must exist before the assertion runs. The calculator only sees what
                // prepare has placed in the context.
                prepare(context);

                assertReachStackerYardShift(context, _3Rehandles);
            }

            private void prepare(@NotNull IEcn4Context inContext)
            {
                // The reach stacker has to be set up before the containers, because the assertion
                // computes shifts for this machine.
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3);
                prepareContainers(inContext
                        , _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5, _nonRehandleContainerAndPosPair6, _nonRehandleContainerAndPosPair7, _nonRehandleContainerAndPosPair8
                );
                // The target is prepared after the surrounding containers, but each container's
                // slot is set only in moveContainers. So the order of the prepare calls does not
                // define the stack layout.
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull IEcn4Context inContext)
            {
                // Each slot here should be used at most once. Two containers in one slot would
                // make the expected count depend on which update won.
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____,   "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1,   "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2,   "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3,   "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4,   "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5,   "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6,   "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7,   "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8,   "N5115.D", inContext);
                // These three slots are exactly the ones listed in _3Rehandles. Moving any of them
                // changes the expected count.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___,   "N5113.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___,   "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___,   "N5114.D", inContext);
            }
        }.initAndExecute();
    }

    /**
     * Layout: the target sits at N5113.C, which is tier C of the first column. Only N5113.D lies
     * above it, so this is one rehandle. Column N5114 is filled up to tier D but is not counted,
     * unlike in the three-rehandle case.
     */
    @Test
    public void testRehd_55_TargetAt3rdTierOf1ndColumnHasOneRehandle()
    {
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws java.lang.Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                prepare(context);

                // The expected result is _1Rehandle, which holds only the container placed at
                // N5113.D.
                assertReachStackerYardShift(context, _1Rehandle);
            }

            private void prepare(@NotNull IEcn4Context inContext)
            {
                prepareReachStacker720(inContext);
                // Only the first rehandle container is prepared. The other rehandle keys are left
                // out so they cannot occupy a slot.
                prepareContainers(inContext, _rehandleContainerAndPosPair1);
                prepareContainers(inContext
                        , _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5, _nonRehandleContainerAndPosPair6, _nonRehandleContainerAndPosPair7, _nonRehandleContainerAndPosPair8
                        , _nonRehandleContainerAndPosPair9, _nonRehandleContainerAndPosPair10
                );
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull IEcn4Context inContext)
            {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____,   "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1,   "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2,   "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3,   "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4,   "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5,   "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6,   "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7,   "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8,   "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey9,   "N5115.D", inContext);
                // N5114.D is a rehandle in the previous test but is expected to stay put here,
                // because the target has moved to the first column.
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey10,   "N5114.D", inContext);
                // This is the only container stacked above the target.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___,   "N5113.D", inContext);
            }
        }.initAndExecute();
    }


    /**
     * Layout: the target is at N5113.D, the top tier of its column, with nothing above it. The
     * expected shift is therefore empty, even though the neighbouring columns are full up to tier
     * D.
     */
    @Test
    public void testRehd_56_TargetAt4thTierOf1ndColumnHasNORehandle()
    {
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws java.lang.Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                prepare(context);

                // no rehandles expected
                assertReachStackerYardShift(context);
            }

            private void prepare(@NotNull IEcn4Context inContext)
            {
                prepareReachStacker720(inContext);
                // No rehandle containers are prepared in this case. Every neighbour is a
                // non-rehandle container.
                prepareContainers(inContext
                        , _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5, _nonRehandleContainerAndPosPair6, _nonRehandleContainerAndPosPair7, _nonRehandleContainerAndPosPair8
                        , _nonRehandleContainerAndPosPair9, _nonRehandleContainerAndPosPair10, _nonRehandleContainerAndPosPair11
                );
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            private void moveContainers(@NotNull IEcn4Context inContext)
            {
                // The target goes on top of N5113.A through N5113.C, so every other container sits
                // at its own tier or lower, or in another column.
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____,   "N5113.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1,   "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2,   "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3,   "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4,   "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5,   "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6,   "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7,   "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8,   "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey9,   "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey10,   "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey11,   "N5114.D", inContext);
            }
        }.initAndExecute();
    }



}
