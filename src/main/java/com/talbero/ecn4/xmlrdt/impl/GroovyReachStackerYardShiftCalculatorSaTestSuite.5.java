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
 * Each test builds a yard layout in a fresh CacheTemplate and checks that the reach stacker yard
 * shift calculation names exactly the expected rehandle containers. Tier letter A is the ground
 * tier, as the test names say, and later letters stack above it.
 */
@Test (groups = { "core" })
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {

  // Key prefixes keep the three roles apart: REH keys are expected rehandles, DES is the target
  // and NON keys are blockers that must not be reported.
  private final ContainerNaturalKey _rehandleContainerNaturalKey1___ = ContainerNaturalKey.get("REH00000001");
  private final ContainerNaturalKey _rehandleContainerNaturalKey2___ = ContainerNaturalKey.get("REH00000002");
  private final ContainerNaturalKey _rehandleContainerNaturalKey3___ = ContainerNaturalKey.get("REH00000003");
  private final ContainerNaturalKey _rehandleContainerNaturalKey4___ = ContainerNaturalKey.get("REH00000004");
  private final ContainerNaturalKey _rehandleContainerNaturalKey5___ = ContainerNaturalKey.get("REH00000005");
  private final ContainerNaturalKey _rehandleContainerNaturalKey6___ = ContainerNaturalKey.get("REH00000006");
  private final ContainerNaturalKey _rehandleContainerNaturalKey7___ = ContainerNaturalKey.get("REH00000007");
  private final ContainerNaturalKey _rehandleContainerNaturalKey8___ = ContainerNaturalKey.get("REH00000008");
  private final ContainerNaturalKey _desiredContainerNaturalKey_____ = ContainerNaturalKey.get("DES00000001");

  private final ContainerNaturalKey _nonRehandleContainerNaturalKey1 = ContainerNaturalKey.get("NON00000001");
  private final ContainerNaturalKey _nonRehandleContainerNaturalKey2 = ContainerNaturalKey.get("NON00000002");
  private final ContainerNaturalKey _nonRehandleContainerNaturalKey3 = ContainerNaturalKey.get("NON00000003");
  private final ContainerNaturalKey _nonRehandleContainerNaturalKey4 = ContainerNaturalKey.get("NON00000004");
  private final ContainerNaturalKey _nonRehandleContainerNaturalKey5 = ContainerNaturalKey.get("NON00000005");


  // Each key is paired with its own starting position value, so no two containers are created in
  // the same slot before moveContainers runs.
  private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey1___, 9991L);
  private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey2___, 9992L);
  private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey3___, 9993L);
  private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair4 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey4___, 9994L);
  private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair5 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey5___, 9995L);
  private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair6 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey6___, 9996L);
  private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair7 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey7___, 9997L);
  private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair8 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey8___, 9998L);

  private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair = new DoubleValue<ContainerNaturalKey, Long>(_desiredContainerNaturalKey_____, 9800L);

  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey1, 9701L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey2, 9702L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair3 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey3, 9703L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair4 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey4, 9704L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair5 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey5, 9705L);

  // These arrays are the expected answers and are handed to assertReachStackerYardShift. They are
  // ordered by key number, not by tier.
  private final ContainerNaturalKey[] _2Rehandles = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___};
  private final ContainerNaturalKey[] _3Rehandles = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___,
                                                                              _rehandleContainerNaturalKey3___};

  // Expected result for this layout: the rehandles assigned to _8Rehandles must be cleared before
  // the target at N5115.A can be reached. Rehandles 6 to 8 sit above the target in N5115 (tiers D,
  // C, B), and rehandles 1 to 5 sit in N5113 and N5114.
  @Test
  public void testRehd_19_TargetAt1stTierOf1stColumnHas8Rehandles() {
    // Every test uses the PONL_RS_REHANDLE configuration, so the layouts depend on its yard and
    // reach stacker setup.
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // prepare must finish before the assertion, because the calculation reads the positions
        // set in moveContainers.
        prepare(context);
        assertReachStackerYardShift(context, _8Rehandles);
      }

      private void prepare(@NotNull final IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        // Containers must exist before their positions can be updated. Every key moved below has
        // to be prepared here first.
        prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3, _rehandleContainerAndPosPair4,
                          _rehandleContainerAndPosPair5, _rehandleContainerAndPosPair6, _rehandleContainerAndPosPair7, _rehandleContainerAndPosPair8);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
        prepareContainers(inContext, _desiredContainerAndPosPair);

        // Final positions are set through the domain model rather than the creation pairs, so the
        // calculation sees them as real position changes.
        moveContainers(inContext); // USE DOMAIN MODEL TO CHANGE CONTAINER POSITIONS!
      }

      private void moveContainers(@NotNull final IEcn4Context inContext) {
        // The target stands on tier A of the third column, N5115, so the reach stacker has to
        // reach across N5113 and N5114.
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

        // Containers on tier A of the nearer columns are non-rehandles. Only containers stacked
        // above tier A are expected to be reported.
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

  // Expected result: only the tier B containers in the target column N5114 and the nearer column
  // N5113 are rehandles. N5115.A and N5115.B, on the far side, are not.
  @Test
  public void testRehd_20_TargetAt1stTierOf2ndColumnHas2Rehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepare(context);
        assertReachStackerYardShift(context, _2Rehandles);
      }

      private void prepare(@NotNull final IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3);
        prepareContainers(inContext, _desiredContainerAndPosPair);

        moveContainers(inContext); // USE DOMAIN MODEL TO CHANGE CONTAINER POSITIONS!
      }

      private void moveContainers(@NotNull final IEcn4Context inContext) {
        // The target is on tier A of the middle column, N5114.
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.A", inContext);

        // These containers sit beside or below the access path, so the calculation must leave them
        // out even though they are in adjacent slots.
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.B", inContext);

        // The rehandle in N5113.B blocks access from the N5113 side, and N5114.B sits directly on
        // the target.
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.B", inContext);
      }
    };
    template.initAndExecute();
  }

  // This extends test 20 with one more container on each side: N5114.C becomes a rehandle, while
  // N5115.C stays a non-rehandle.
  @Test
  public void testRehd_21_TargetAt1stTierOf2ndColumnHas3Rehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepare(context);
        assertReachStackerYardShift(context, _3Rehandles);
      }

      private void prepare(@NotNull final IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4);
        prepareContainers(inContext, _desiredContainerAndPosPair);

        moveContainers(inContext); // USE DOMAIN MODEL TO CHANGE CONTAINER POSITIONS!
      }

      private void moveContainers(@NotNull final IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.A", inContext);

        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.C", inContext);

        // Three rehandles are expected: N5113.B, and N5114.B and N5114.C above the target. The
        // expected array lists them by key number, so key 2 (tier C) comes before key 3 (tier B).
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.C", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.B", inContext);
      }
    };
    template.initAndExecute();
  }

  // This extends test 21 to tier D. N5114.D is added as a rehandle and N5115.D as a non-rehandle,
  // which gives four expected rehandles.
  @Test
  public void testRehd_22_TargetAt1stTierOf2ndColumnHas4Rehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepare(context);
        // The array passed here must hold exactly the four REH keys moved below. Any extra or
        // missing key changes what the assertion expects.
        assertReachStackerYardShift(context, _4Rehandles);
      }

      private void prepare(@NotNull final IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3, _rehandleContainerAndPosPair4);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3,
                          _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
        prepareContainers(inContext, _desiredContainerAndPosPair);

        moveContainers(inContext); // USE DOMAIN MODEL TO CHANGE CONTAINER POSITIONS!
      }

      private void moveContainers(@NotNull final IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.A", inContext);

        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.C", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5115.D", inContext);

        // Tiers B to D in N5114 are all above the target, and N5113.B is in the nearer column. The
        // far column N5115 holds only non-rehandles up to tier D.
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.D", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.C", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.B", inContext);
      }
    };
    template.initAndExecute();
  }

}
