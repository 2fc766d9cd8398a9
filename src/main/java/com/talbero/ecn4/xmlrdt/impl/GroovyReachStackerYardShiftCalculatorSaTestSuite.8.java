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
 * Each test builds a small stack layout in columns N5113 to N5115. The letter after the dot is the
 * tier, A at the bottom. The test then checks which containers a reach stacker must rehandle to
 * reach the target DES00000001.
 */
@Test(groups = "core")
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {

  /**
   * The prefixes REH, DES and NON mark each container's role in the expected result. Only the REH
   * keys may appear in a rehandle list passed to assertReachStackerYardShift.
   */
  private final ContainerNaturalKey _rehandleContainerNaturalKey1___  = ContainerNaturalKey.get( "REH00000001" );
  private final ContainerNaturalKey _rehandleContainerNaturalKey2___  = ContainerNaturalKey.get( "REH00000002" );
  private final ContainerNaturalKey _desiredContainerNaturalKey_____  = ContainerNaturalKey.get( "DES00000001" );
  private final ContainerNaturalKey _nonRehandleContainerNaturalKey1 = ContainerNaturalKey.get( "NON00000001" );
  private final ContainerNaturalKey _nonRehandleContainerNaturalKey2 = ContainerNaturalKey.get( "NON00000002" );
  private final ContainerNaturalKey _nonRehandleContainerNaturalKey3 = ContainerNaturalKey.get( "NON00000003" );
  private final ContainerNaturalKey _nonRehandleContainerNaturalKey4 = ContainerNaturalKey.get( "NON00000004" );
  private final ContainerNaturalKey _nonRehandleContainerNaturalKey5 = ContainerNaturalKey.get( "NON00000005" );

  /**
   * The Long in each pair is handed to prepareContainers together with the key. Every container
   * later gets its real yard slot from updateContainerPosition inside moveContainers.
   */
  private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1     = new DoubleValue<ContainerNaturalKey, Long>( _rehandleContainerNaturalKey1___, 9991L );
  private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2     = new DoubleValue<ContainerNaturalKey, Long>( _rehandleContainerNaturalKey2___, 9992L );
  private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair       = new DoubleValue<ContainerNaturalKey, Long>( _desiredContainerNaturalKey_____, 9800L );
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1  = new DoubleValue<ContainerNaturalKey, Long>( _nonRehandleContainerNaturalKey1, 9701L );
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2  = new DoubleValue<ContainerNaturalKey, Long>( _nonRehandleContainerNaturalKey2, 9702L );
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair3  = new DoubleValue<ContainerNaturalKey, Long>( _nonRehandleContainerNaturalKey3, 9703L );
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair4  = new DoubleValue<ContainerNaturalKey, Long>( _nonRehandleContainerNaturalKey4, 9704L );
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair5  = new DoubleValue<ContainerNaturalKey, Long>( _nonRehandleContainerNaturalKey5, 9705L );

  /**
   * Array order is the rehandle order the assertion expects, so the entries must match the order
   * in which those containers block the target.
   */
  private final ContainerNaturalKey[] _1Rehandle  = {_rehandleContainerNaturalKey1___};
  private final ContainerNaturalKey[] _2Rehandles = {_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___};

  @Test
  public void testRehd_30_TargetAt2ndTierOf3rdColumnHasNORehandle() {
    // Each test runs inside a CacheTemplate built on the PONL_RS_REHANDLE configuration, and
    // initAndExecute starts it and calls execute.
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Containers must exist in the context before execution, so the assertion runs only after
        // prepare has created and positioned them.
        prepare(context);

        // Called without a rehandle list, this expects the yard shift to need no rehandle moves.
        assertReachStackerYardShift(context);
      }

      private void prepare(@NotNull IEcn4Context inContext) {
        // The reach stacker is prepared before any container, matching the order in every test in
        // this suite.
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
        // The target is created separately from the surrounding containers so that only the keys
        // differ in each test's setup.
        prepareContainers(inContext, _desiredContainerAndPosPair);
        moveContainers(inContext);
      }

      // Every column N5113, N5114 and N5115 gets tiers A and B filled, with the target on tier B
      // of N5115. Nothing sits above the target, so no rehandle is expected.
      private void moveContainers(@NotNull IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);
      }
    };

    template.initAndExecute();
  }


  @Test
  public void testRehd_31_TargetAt2ndTierOf2ndColumnHasNORehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        prepare(context);

        assertReachStackerYardShift(context);
      }

      private void prepare(@NotNull IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
        prepareContainers(inContext, _desiredContainerAndPosPair);
        moveContainers(inContext);
      }

      // Target on tier B of N5114. The other B slots in N5113 and N5115 are filled by non-rehandle
      // containers, so the test checks that neighbouring stacks at the same height do not count as
      // rehandles.
      private void moveContainers(@NotNull IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.B", inContext);

        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);
      }
    };

    template.initAndExecute();
  }


  @Test
  public void testRehd_32_TargetAt2ndTierOf1stColumnHasNORehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        prepare(context);

        assertReachStackerYardShift(context);
      }

      private void prepare(@NotNull IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
        prepareContainers(inContext, _desiredContainerAndPosPair);
        moveContainers(inContext);
      }

      // Target on tier B of N5113. All six A and B slots across the three columns stay occupied,
      // so only the target's column and position differ from tests 30 and 31.
      private void moveContainers(@NotNull IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5113.B", inContext);

        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
      }
    };

    template.initAndExecute();
  }


  /**
   * Same layout as test 30 plus one container at N5115.C directly above the target. The assertion
   * expects exactly that container, REH00000001, as the single rehandle.
   */
  @Test
  public void testRehd_33_TargetAt2ndTierOf3rdColumnHasOneRehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        prepare(context);

        assertReachStackerYardShift(context, _1Rehandle);
      }

      private void prepare(@NotNull IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        // Rehandle containers are created before the others but only positioned at the end of
        // moveContainers.
        prepareContainers(inContext, _rehandleContainerAndPosPair1);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
        prepareContainers(inContext, _desiredContainerAndPosPair);
        moveContainers(inContext);
      }

      private void moveContainers(@NotNull IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);

        // Placed last so the stack under it, N5115.A and N5115.B, is already filled when the
        // container lands on tier C.
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5115.C", inContext);
      }
    };

    template.initAndExecute();
  }


  /**
   * Target on tier B of N5115 with N5114.C and N5115.C above it. The expected rehandle order is
   * _2Rehandles (REH00000001 at N5114.C first, then REH00000002 at N5115.C), so swapping these
   * positions or the array order changes what the assertion demands.
   */
  @Test
  public void testRehd_34_TargetAt2ndTierOf3rdColumnHasTwoRehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        prepare(context);

        assertReachStackerYardShift(context, _2Rehandles);
      }

      private void prepare(@NotNull IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
        prepareContainers(inContext, _desiredContainerAndPosPair);
        moveContainers(inContext);
      }

      private void moveContainers(@NotNull IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);

        // The rehandle containers are positioned after the target and the base rows, so tier C
        // sits on occupied B rows in both columns.
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5114.C", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5115.C", inContext);
      }

    };

    template.initAndExecute();
  }
}
