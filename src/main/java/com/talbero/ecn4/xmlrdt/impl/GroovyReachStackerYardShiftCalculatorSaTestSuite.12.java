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
 * Reach stacker yard shift tests: each case sets up containers, moves them into
 * position and checks the expected rehandle containers.
 */
@Test(groups = {"core"})
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {

  // Container keys shared by every case. The prefix only groups them by role; the tests match them
  // by identity, so each key must stay unique.
  private final ContainerNaturalKey       _rehandleContainerNaturalKey1___  = ContainerNaturalKey.get("REH00000001");
  private final ContainerNaturalKey       _rehandleContainerNaturalKey2___  = ContainerNaturalKey.get("REH00000002");
  private final ContainerNaturalKey       _desiredContainerNaturalKey_____  = ContainerNaturalKey.get("DES00000001");
  private final ContainerNaturalKey       _nonRehandleContainerNaturalKey1  = ContainerNaturalKey.get("NON00000001");
  private final ContainerNaturalKey       _nonRehandleContainerNaturalKey2  = ContainerNaturalKey.get("NON00000002");
  private final ContainerNaturalKey       _nonRehandleContainerNaturalKey3  = ContainerNaturalKey.get("NON00000003");
  private final ContainerNaturalKey       _nonRehandleContainerNaturalKey4  = ContainerNaturalKey.get("NON00000004");
  private final ContainerNaturalKey       _nonRehandleContainerNaturalKey5  = ContainerNaturalKey.get("NON00000005");
  private final ContainerNaturalKey       _nonRehandleContainerNaturalKey6  = ContainerNaturalKey.get("NON00000006");
  private final ContainerNaturalKey       _nonRehandleContainerNaturalKey7  = ContainerNaturalKey.get("NON00000007");
  private final ContainerNaturalKey       _nonRehandleContainerNaturalKey8  = ContainerNaturalKey.get("NON00000008");
  private final ContainerNaturalKey       _nonRehandleContainerNaturalKey9  = ContainerNaturalKey.get("NON00000009");

  // Each container is paired with a distinct starting position so that they are all created
  // without clashing. The yard positions that matter are set later in moveContainers.
  private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1   = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey1___, 9991L);
  private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2   = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey2___, 9992L);
  private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair     = new DoubleValue<ContainerNaturalKey, Long>(_desiredContainerNaturalKey_____, 9800L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1= new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey1, 9701L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2= new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey2, 9702L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair3= new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey3, 9703L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair4= new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey4, 9704L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair5= new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey5, 9705L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair6= new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey6, 9706L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair7= new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey7, 9707L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair8= new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey8, 9708L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair9= new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey9, 9709L);

  // Expected results for assertReachStackerYardShift. They list the containers that must be
  // reported as rehandles.
  private final ContainerNaturalKey[] _1Rehandle   = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___};
  // Both keys are expected, in this order, when two containers sit on top of the target.
  private final ContainerNaturalKey[] _2Rehandles  = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___};


  // The target is at tier B of stack N5113. A single container at N5113.C above it must be the
  // only rehandle. Containers in the neighbouring stacks N5114 and N5115 must not be counted.
  @Test
  public void testRehd_44_TargetAt2ndTierOf1stColumnHasOneRehandle() {
      // Each case builds its own template on the same configuration, so no yard state carries over
      // between tests.
      final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
          @Override
          protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
              IEcn4Context ecn4Context = inBootstrap.getContext();

              // Setup must finish before the assertion, because the calculator reads the positions
              // written by moveContainers.
              prepare(ecn4Context);

              assertReachStackerYardShift(ecn4Context, _1Rehandle);
          }
          
          private void prepare(@NotNull IEcn4Context inContext){
              // Containers are created in groups: rehandles, then non-rehandles, then the target.
              // Every container must exist before moveContainers updates its position.
              prepareReachStacker720(inContext);
              prepareContainers(inContext, _rehandleContainerAndPosPair1);
              prepareContainers(inContext, _nonRehandleContainerAndPosPair1,
                                           _nonRehandleContainerAndPosPair2,
                                           _nonRehandleContainerAndPosPair3,
                                           _nonRehandleContainerAndPosPair4,
                                           _nonRehandleContainerAndPosPair5,
                                           _nonRehandleContainerAndPosPair6,
                                           _nonRehandleContainerAndPosPair7,
                                           _nonRehandleContainerAndPosPair8,
                                           _nonRehandleContainerAndPosPair9);
              prepareContainers(inContext, _desiredContainerAndPosPair);
              // The positions are applied only after every container exists. Moving a container
              // that was never prepared would leave it without a record to update.
              moveContainers(inContext);
          }

          private void moveContainers(@NotNull IEcn4Context inContext) {
              // The target is placed first and the rehandle last, so the rehandle ends up above
              // the target in stack N5113. Tiers A, B and C of N5113 are filled bottom-up by
              // non-rehandle 3, the target and rehandle 1.
              DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5113.B", inContext);
              // Stacks N5114 and N5115 are filled around the target's stack. This checks that the
              // calculator counts only containers in the target's own stack above its tier.
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5115.C", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7, "N5114.C", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8, "N5115.D", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey9, "N5114.C", inContext);
              DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
          }
      };
      // initAndExecute sets up the configuration and then runs execute above. Nothing is checked
      // until this call.
      template.initAndExecute();
  }

  // Same layout as case 44, except that stack N5113 holds two containers above the target.
  // Rehandle 2 is at tier C and rehandle 1 at tier D, and both must be reported.
  @Test
  public void testRehd_45_TargetAt2ndTierOf1stColumnHasTwoRehandle() {
      final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
          @Override
          protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
              IEcn4Context ecn4Context = inBootstrap.getContext();

              prepare(ecn4Context);

              assertReachStackerYardShift(ecn4Context, _2Rehandles);
          }
          
          private void prepare(@NotNull IEcn4Context inContext){
              prepareReachStacker720(inContext);
              // Both rehandle containers are prepared in one call, ahead of the non-rehandles and
              // the target.
              prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2);
              prepareContainers(inContext, _nonRehandleContainerAndPosPair1,
                                           _nonRehandleContainerAndPosPair2,
                                           _nonRehandleContainerAndPosPair3,
                                           _nonRehandleContainerAndPosPair4,
                                           _nonRehandleContainerAndPosPair5,
                                           _nonRehandleContainerAndPosPair6,
                                           _nonRehandleContainerAndPosPair7,
                                           _nonRehandleContainerAndPosPair8,
                                           _nonRehandleContainerAndPosPair9);
              prepareContainers(inContext, _desiredContainerAndPosPair);
              moveContainers(inContext);
          }

          private void moveContainers(@NotNull IEcn4Context inContext) {
              // The target again sits at N5113.B. Tiers C and D above it are taken by the two
              // rehandles set at the end of this method.
              DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5113.B", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5115.C", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7, "N5114.C", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8, "N5115.D", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey9, "N5114.C", inContext);
              // Rehandle 1 is the higher container, at tier D. The expected array still lists it
              // first, so the order of _2Rehandles does not follow tier order here.
              DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.D", inContext);
              DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.C", inContext);
          }

      };
      template.initAndExecute();
  }

  // The target is at the top tier, N5115.C, with only six non-rehandles below and beside it.
  // Nothing is above the target, so no rehandles are expected.
  @Test
  public void testRehd_46_TargetAt3rdTierOf3rdColumnHasNORehandle() {
      final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
          @Override
          protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
              IEcn4Context ecn4Context = inBootstrap.getContext();

              prepare(ecn4Context);

              // No expected keys are passed, which asserts that the calculator reports no rehandle
              // containers at all.
              assertReachStackerYardShift(ecn4Context);
          }
          
          private void prepare(@NotNull IEcn4Context inContext){
              prepareReachStacker720(inContext);
              // Only six non-rehandles are prepared. Stacks N5113 and N5114 reach tier B, and
              // N5115 reaches tier C with the target on top.
              prepareContainers(inContext, _nonRehandleContainerAndPosPair1,
                                           _nonRehandleContainerAndPosPair2,
                                           _nonRehandleContainerAndPosPair3,
                                           _nonRehandleContainerAndPosPair4,
                                           _nonRehandleContainerAndPosPair5,
                                           _nonRehandleContainerAndPosPair6);
              prepareContainers(inContext, _desiredContainerAndPosPair);
              moveContainers(inContext);
          }

          private void moveContainers(@NotNull IEcn4Context inContext) {
              // The target is set first at N5115.C, above non-rehandles 1 and 4 at tiers A and B
              // of that stack.
              DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.C", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);
          }

      };
      template.initAndExecute();
  }

  // Same stack layout as case 46, plus one container at N5114.C. That container is not above the
  // target, which is in N5115, yet it is the expected rehandle. This means the calculator is
  // expected to report containers in a neighbouring stack at the target's tier.
  @Test
  public void testRehd_47_TargetAt3rdTierOf3rdColumnHasOneRehandle() {
      final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
          @Override
          protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
              IEcn4Context ecn4Context = inBootstrap.getContext();

              prepare(ecn4Context);

              assertReachStackerYardShift(ecn4Context, _1Rehandle);
          }
          
          private void prepare(@NotNull IEcn4Context inContext){
              prepareReachStacker720(inContext);
              // The rehandle container is prepared on its own first. Its position is set last in
              // moveContainers, on top of stack N5114.
              prepareContainers(inContext, _rehandleContainerAndPosPair1);
              prepareContainers(inContext, _nonRehandleContainerAndPosPair1,
                                           _nonRehandleContainerAndPosPair2,
                                           _nonRehandleContainerAndPosPair3,
                                           _nonRehandleContainerAndPosPair4,
                                           _nonRehandleContainerAndPosPair5,
                                           _nonRehandleContainerAndPosPair6);
              prepareContainers(inContext, _desiredContainerAndPosPair);
              moveContainers(inContext);
          }

          private void moveContainers(@NotNull IEcn4Context inContext) {
              DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.C", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);
              // This placement in the adjacent stack N5114, at the target's tier C, is the only
              // difference from case 46. It turns the expected result from no rehandles into one.
              DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5114.C", inContext);
          }

      };
      template.initAndExecute();
  }

}
