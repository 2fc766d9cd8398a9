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
 * Each test builds its own yard through a CacheTemplate with the PONL_RS_REHANDLE configuration.
 * Only the containers a test creates and positions exist in its scenario.
 */
@Test(groups = "core")
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {

	// **************************** Fixtures ****************************

	private final ContainerNaturalKey _rehandleContainerNaturalKey1___ = ContainerNaturalKey.get("REH00000001");
	private final ContainerNaturalKey _rehandleContainerNaturalKey2___ = ContainerNaturalKey.get("REH00000002");
	private final ContainerNaturalKey _rehandleContainerNaturalKey3___ = ContainerNaturalKey.get("REH00000003");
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
	 * Each pair joins a container key with a Long that prepareContainers receives. Every pair
	 * holds a distinct number, so no two containers share one.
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

	/**
	 * Expected result for two blockers, listed top tier first: key 1 sits on N5113.C and key 2 on
	 * N5113.B, so a change to the expected order must be matched by swapping these placements.
	 */
	private final ContainerNaturalKey[] _2Rehandles = {_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___};
	/**
	 * Expected result for three blockers, again top tier first: key 1 on D, key 2 on C and key 3
	 * on B of N5113 in the three-rehandle test.
	 */
	private final ContainerNaturalKey[] _3Rehandles = {_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___, _rehandleContainerNaturalKey3___};
	// **************************** Tests ****************************

	@Test
	public void testRehd_26_TargetAt1stTierOf3rdColumnHas2Rehandle() {
		// THE SCENARIO IS AS FOLLOWS:
		// A) TARGET CONTAINER IS ON TIER A OF N5113, THE NEIGHBOURING COLUMNS N5114 AND N5115 ARE FULL
		// B) 2 REHANDLE CONTAINERS ARE STACKED ON TIERS B AND C ABOVE THE TARGET
		// C) EXPECT BOTH REHANDLE CONTAINERS
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// The setup must run inside the template so that the assertion sees the containers
				// and positions in this context.
				prepare(context);
				// The check passes only if the yard shift for the target matches this array.
				assertReachStackerYardShift(context, _2Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				// The reach stacker is prepared before any container is created or moved, in every
				// test.
				prepareReachStacker720(inContext);
				// Only the containers this scenario expects as rehandles are created here. Key 3
				// is left out, so _2Rehandles can match exactly.
				prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2);
				// Eight non-rehandle containers fill tiers A to D of both N5114 and N5115. None of
				// them is over the target, so they must not appear in the expected array.
				prepareContainers(
						inContext,
						_nonRehandleContainerAndPosPair1,
						_nonRehandleContainerAndPosPair2,
						_nonRehandleContainerAndPosPair3,
						_nonRehandleContainerAndPosPair4,
						_nonRehandleContainerAndPosPair5,
						_nonRehandleContainerAndPosPair6,
						_nonRehandleContainerAndPosPair7,
						_nonRehandleContainerAndPosPair8
				);
				// The target container is created last, after the blockers and fillers. Its
				// position is then set in moveContainers like all the others.
				prepareContainers(inContext,
								  _desiredContainerAndPosPair
				);
				moveContainers(inContext);
			}

			private void moveContainers(@NotNull IEcn4Context inContext) {
				// The target is moved first, onto tier A. Every other container in this test is
				// then placed either in the full columns N5114 and N5115 or above the target in
				// N5113.
				DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5113.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5115.B", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.C", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.D", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5114.B", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7, "N5114.C", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8, "N5114.D", inContext);
				// Key 1 goes on tier C, the top of the stack, which is why it comes first in
				// _2Rehandles. Both blockers are placed only after the target already sits on
				// N5113.A.
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.B", inContext);
			}
		};
		// Builds the cache for the PONL_RS_REHANDLE configuration and runs execute against it.
		template.initAndExecute();
	}

	@Test
	public void testRehd_27_TargetAt1stTierOf3rdColumnHas3Rehandle() {
		// THE SCENARIO IS AS FOLLOWS:
		// A) TARGET CONTAINER IS ON TIER A OF N5113, THE NEIGHBOURING COLUMNS N5114 AND N5115 ARE FULL
		// B) 3 REHANDLE CONTAINERS ARE STACKED ON TIERS B, C AND D ABOVE THE TARGET
		// C) EXPECT ALL 3 REHANDLE CONTAINERS
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				assertReachStackerYardShift(context, _3Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				// All three rehandle containers are created, because every one of them is placed
				// above the target and expected in the result.
				prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3);
				prepareContainers(
						inContext,
						_nonRehandleContainerAndPosPair1,
						_nonRehandleContainerAndPosPair2,
						_nonRehandleContainerAndPosPair3,
						_nonRehandleContainerAndPosPair4,
						_nonRehandleContainerAndPosPair5,
						_nonRehandleContainerAndPosPair6,
						_nonRehandleContainerAndPosPair7,
						_nonRehandleContainerAndPosPair8
				);
				prepareContainers(inContext,
								  _desiredContainerAndPosPair
				);
				moveContainers(inContext);
			}

			private void moveContainers(@NotNull IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5113.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5115.B", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.C", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.D", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5114.B", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7, "N5114.C", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8, "N5114.D", inContext);
				// Blockers are placed from the top tier down: D, then C, then B. This gives key 1
				// the top slot, matching its first place in _3Rehandles.
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.D", inContext);
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.C", inContext);
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5113.B", inContext);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRehd_28_TargetAt2ndTierOf3rdColumnHasNORehandle() {
		// THE SCENARIO IS AS FOLLOWS:
		// A) 3 NON-REHANDLE CONTAINERS ARE ON TIER A OF N5113, N5114 AND N5115
		// B) TARGET CONTAINER IS ON TIER B OF N5115 WITH NOTHING ABOVE IT
		// C) EXPECT EMPTY COLLECTION
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// Calling with no expected keys asserts an empty collection.
				assertReachStackerYardShift(context);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				prepareContainers(
						inContext,
						_nonRehandleContainerAndPosPair1,
						_nonRehandleContainerAndPosPair2,
						_nonRehandleContainerAndPosPair3);

				prepareContainers(inContext,
								  _desiredContainerAndPosPair
				);
				moveContainers(inContext);
			}

			private void moveContainers(@NotNull IEcn4Context inContext) {
				// The target rests on tier B with N5115.A beneath it and nothing above it, so no
				// container has to be shifted to reach it.
				DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRehd_29_TargetAt2ndTierOf3rdColumnHasNORehandle() {
		// THE SCENARIO IS AS FOLLOWS:
		// A) 4 NON-REHANDLE CONTAINERS WITH STAGGERING TIERS
		// B) TARGET CONTAINER IS ON TIER B OF N5115 WITH NOTHING ABOVE IT
		// C) EXPECT EMPTY COLLECTION
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// Calling with no expected keys asserts an empty collection, even though N5114 is
				// stacked one tier higher than the other columns.
				assertReachStackerYardShift(context);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				prepareContainers(
						inContext,
						_nonRehandleContainerAndPosPair1,
						_nonRehandleContainerAndPosPair2,
						_nonRehandleContainerAndPosPair3,
						_nonRehandleContainerAndPosPair4);

				prepareContainers(inContext,
								  _desiredContainerAndPosPair
				);
				moveContainers(inContext);
			}

			private void moveContainers(@NotNull IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
				// This is the only container above tier A, and it sits in the neighbouring column
				// N5114 rather than over the target. The expected result stays empty, so a
				// container higher than the target in an adjacent column must not count as a
				// rehandle.
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
			}
		};
		template.initAndExecute();
	}


}
