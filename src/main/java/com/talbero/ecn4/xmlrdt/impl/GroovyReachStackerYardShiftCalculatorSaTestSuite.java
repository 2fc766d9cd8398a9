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
 * Each test builds its own CacheTemplate on TestConfiguration.PONL_RS_REHANDLE and runs it through
 * initAndExecute, so the yard state built in one test never carries into the next.
 */
@Test(groups = {"core"})
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {

	private final ContainerNaturalKey _rehandleContainerNaturalKey1___ = ContainerNaturalKey.get("REH00000001");
	private final ContainerNaturalKey _rehandleContainerNaturalKey2___ = ContainerNaturalKey.get("REH00000002");
	private final ContainerNaturalKey _rehandleContainerNaturalKey3___ = ContainerNaturalKey.get("REH00000003");
	private final ContainerNaturalKey _rehandleContainerNaturalKey4___ = ContainerNaturalKey.get("REH00000004");

	private final ContainerNaturalKey _desiredContainerNaturalKey_____ = ContainerNaturalKey.get("DES00000001");

	private final ContainerNaturalKey _nonRehandleContainerNaturalKey1 = ContainerNaturalKey.get("NON00000001");
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey2 = ContainerNaturalKey.get("NON00000002");

	// The Long in each pair goes to prepareContainers with its key. The 99xx, 98xx and 97xx ranges
	// keep the rehandle, desired and non-rehandle groups apart, and no two pairs share a value.
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1 = new DoubleValue<>(_rehandleContainerNaturalKey1___, 9991L);
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2 = new DoubleValue<>(_rehandleContainerNaturalKey2___, 9992L);
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3 = new DoubleValue<>(_rehandleContainerNaturalKey3___, 9993L);
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair4 = new DoubleValue<>(_rehandleContainerNaturalKey4___, 9994L);

	private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair = new DoubleValue<>(_desiredContainerNaturalKey_____, 9800L);

	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1 = new DoubleValue<>(_nonRehandleContainerNaturalKey1, 9701L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2 = new DoubleValue<>(_nonRehandleContainerNaturalKey2, 9702L);

	// The expected rehandle lists passed to assertReachStackerYardShift. Each array is a prefix of
	// the next, so the key order in them is part of the expectation.
	private final ContainerNaturalKey[] _1Rehandle = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___};
	private final ContainerNaturalKey[] _2Rehandles = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___};
	private final ContainerNaturalKey[] _3Rehandles = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___, _rehandleContainerNaturalKey3___};
	private final ContainerNaturalKey[] _4Rehandles = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___, _rehandleContainerNaturalKey3___, _rehandleContainerNaturalKey4___};

	/**
	 * Desired container alone at N5115.A, nothing on top of it.
	 * NO rehandles expected.
	 */
	@Test
	public void testRehd_1_TargetAt1stTierOf1stColumnHasNORehandles() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Preparation has to finish before the assertion, because the calculation reads
				// the positions that moveContainers has just set.
				prepare(context);

				// With no expected keys passed, the calculator must report no rehandles for a
				// container with nothing above it.
				assertReachStackerYardShift(context);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}

			private void moveContainers(@NotNull IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(
						_desiredContainerNaturalKey_____, "N5115.A", inContext
				);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Desired container at N5115.A, one non-rehandle container at N5114.A.
	 * NO rehandles expected.
	 */
	@Test
	public void testRehd_2_TargetAt1stTierOf1stColumnHasNORehandles1() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepare(context);

				// The container at N5114.A stands in a neighbouring row at the same tier and has
				// nothing on top of it, so it must not count as a rehandle.
				assertReachStackerYardShift(context);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				// Each container is prepared before moveContainers gives it a position, so every
				// key passed to updateContainerPosition already exists.
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}

			private void moveContainers(@NotNull IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(
						_desiredContainerNaturalKey_____, "N5115.A", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_nonRehandleContainerNaturalKey1, "N5114.A", inContext
				);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Desired container at N5115.A, non-rehandle containers at N5114.A and N5113.A.
	 * NO rehandles expected.
	 */
	@Test
	public void testRehd_3_TargetAt1stTierOf1stColumnHasNORehandles2() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepare(context);

				assertReachStackerYardShift(context);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				// Neither of the containers at N5114.A and N5113.A sits above the desired one, so
				// the expected rehandle list stays empty.
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}

			private void moveContainers(@NotNull IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(
						_desiredContainerNaturalKey_____, "N5115.A", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_nonRehandleContainerNaturalKey1, "N5114.A", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_nonRehandleContainerNaturalKey2, "N5113.A", inContext
				);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Desired container at N5115.A with one container on top of it (N5115.B).
	 * 1 (one) rehandle expected.
	 */
	@Test
	public void testRehd_4_TargetAt1stTierOf1stColumnHas1Rehandle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepare(context);

				// A single container at N5115.B sits directly above the desired one at N5115.A, so
				// exactly that one key is expected.
				assertReachStackerYardShift(context, _1Rehandle);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				// The rehandle containers are prepared before the others. The desired container is
				// always prepared last in these tests.
				prepareContainers(inContext, _rehandleContainerAndPosPair1);
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}

			private void moveContainers(@NotNull IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(
						_desiredContainerNaturalKey_____, "N5115.A", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_nonRehandleContainerNaturalKey1, "N5114.A", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_nonRehandleContainerNaturalKey2, "N5113.A", inContext
				);
				// The stacking container is placed after the tier below it is filled, so a stack
				// never has a gap under it.
				DomainModelTestUtil.updateContainerPosition(
						_rehandleContainerNaturalKey1___, "N5115.B", inContext
				);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Desired container at N5115.A with two containers on top of it (N5115.B, N5115.C).
	 * 2 (two) rehandles expected.
	 */
	@Test
	public void testRehd_5_TargetAt1stTierOf1stColumnHas2Rehandle() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepare(context);

				// The expected list starts with key 1, which sits at the top (N5115.C), and then
				// key 2 at N5115.B. This order runs from the top tier down to the tier just above
				// the desired container.
				assertReachStackerYardShift(context, _2Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2);
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}

			private void moveContainers(@NotNull IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(
						_desiredContainerNaturalKey_____, "N5115.A", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_nonRehandleContainerNaturalKey1, "N5114.A", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_nonRehandleContainerNaturalKey2, "N5113.A", inContext
				);
				// The lower numbered key goes on the higher tier here, so that the expected order
				// (key 1, then key 2) runs from the top down.
				DomainModelTestUtil.updateContainerPosition(
						_rehandleContainerNaturalKey1___, "N5115.C", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_rehandleContainerNaturalKey2___, "N5115.B", inContext
				);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Desired container at N5115.A with three containers on top of it (N5115.B to N5115.D).
	 * 3 (three) rehandles expected.
	 */
	@Test
	public void testRehd_6_TargetAt1stTierOf1stColumnHas3Rehandle() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepare(context);

				// Three keys stacked from N5115.D down to N5115.B are expected in top-to-bottom
				// order, with key 1 at D and key 3 at B.
				assertReachStackerYardShift(context, _3Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3);
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}


			private void moveContainers(@NotNull IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(
						_desiredContainerNaturalKey_____, "N5115.A", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_nonRehandleContainerNaturalKey1, "N5114.A", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_nonRehandleContainerNaturalKey2, "N5113.A", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_rehandleContainerNaturalKey1___, "N5115.D", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_rehandleContainerNaturalKey2___, "N5115.C", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_rehandleContainerNaturalKey3___, "N5115.B", inContext
				);
			}
		};

		template.initAndExecute();
	}

	/**
	 * Desired container at N5115.A with three containers on top of it (N5115.B to N5115.D)
	 * and one more on top of the neighbouring stack (N5114.B).
	 * 4 (four) rehandles expected.
	 */
	@Test
	public void testRehd_7_TargetAt1stTierOf1stColumnHas4Rehandle() {

		// This test adds a container on top of the neighbouring stack at N5114.B. That one also
		// counts as a rehandle, which brings the expected total to four.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepare(context);

				// Key 1 (at N5114.B in the neighbouring stack) comes first in the expected list,
				// before keys 2 to 4 of the desired container's own stack, which are listed from D
				// down to B.
				assertReachStackerYardShift(context, _4Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3, _rehandleContainerAndPosPair4);
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}

			private void moveContainers(@NotNull IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(
						_desiredContainerNaturalKey_____, "N5115.A", inContext
				);
				// N5114.A has to be filled before N5114.B is placed on top of it.
				DomainModelTestUtil.updateContainerPosition(
						_nonRehandleContainerNaturalKey1, "N5114.A", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_nonRehandleContainerNaturalKey2, "N5113.A", inContext
				);
				// N5114.B is one tier above the ground in the stack next to the desired container,
				// so this container is on the side of the stack and not directly above the desired
				// one.
				DomainModelTestUtil.updateContainerPosition(
						_rehandleContainerNaturalKey1___, "N5114.B", inContext
				);
				// The keys shift by one in this test, so key 2 now takes the top tier (D) and key
				// 4 takes tier B.
				DomainModelTestUtil.updateContainerPosition(
						_rehandleContainerNaturalKey2___, "N5115.D", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_rehandleContainerNaturalKey3___, "N5115.C", inContext
				);
				DomainModelTestUtil.updateContainerPosition(
						_rehandleContainerNaturalKey4___, "N5115.B", inContext
				);
			}
		};

		template.initAndExecute();
	}

}
