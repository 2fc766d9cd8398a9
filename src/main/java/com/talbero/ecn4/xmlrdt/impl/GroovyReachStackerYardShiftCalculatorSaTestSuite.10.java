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
 * Reach stacker yard shift tests that set up rehandle, non-rehandle and desired
 * containers, move them to yard positions, and check the expected rehandles.
 */
@Test(groups = {"core"})
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {

	// Six rehandle container keys. Tests pass subsets of them, in order, as the expected rehandle
	// list.
	private final ContainerNaturalKey _rehandleContainerNaturalKey1___ = ContainerNaturalKey.get("REH00000001");
	private final ContainerNaturalKey _rehandleContainerNaturalKey2___ = ContainerNaturalKey.get("REH00000002");
	private final ContainerNaturalKey _rehandleContainerNaturalKey3___ = ContainerNaturalKey.get("REH00000003");
	private final ContainerNaturalKey _rehandleContainerNaturalKey4___ = ContainerNaturalKey.get("REH00000004");
	private final ContainerNaturalKey _rehandleContainerNaturalKey5___ = ContainerNaturalKey.get("REH00000005");
	private final ContainerNaturalKey _rehandleContainerNaturalKey6___ = ContainerNaturalKey.get("REH00000006");
	// The single container each test's yard shift must reach; it always ends on tier B of some
	// column.
	private final ContainerNaturalKey _desiredContainerNaturalKey_____ = ContainerNaturalKey.get("DES00000001");
	// Non-rehandle containers fill slots the calculator must not report, either beside the target
	// or in columns it leaves alone.
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey1 = ContainerNaturalKey.get("NON00000001");
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey2 = ContainerNaturalKey.get("NON00000002");
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey3 = ContainerNaturalKey.get("NON00000003");
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey4 = ContainerNaturalKey.get("NON00000004");
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey5 = ContainerNaturalKey.get("NON00000005");
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey6 = ContainerNaturalKey.get("NON00000006");
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey7 = ContainerNaturalKey.get("NON00000007");

	// Each container key is paired with the Long handed to prepareContainers; rehandles use 9991
	// to 9996, one per key.
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey1___, 9991L);
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey2___, 9992L);
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey3___, 9993L);
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair4 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey4___, 9994L);
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair5 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey5___, 9995L);
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair6 = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey6___, 9996L);

	// The desired container uses 9800, apart from the 97xx and 999x values of the other groups.
	private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair = new DoubleValue<ContainerNaturalKey, Long>(_desiredContainerNaturalKey_____, 9800L);

	// Non-rehandle containers use 9701 to 9707, so the last digit matches the key number.
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey1, 9701L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey2, 9702L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair3 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey3, 9703L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair4 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey4, 9704L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair5 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey5, 9705L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair6 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey6, 9706L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair7 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey7, 9707L);

	// Expected result for the two-rehandle tests: REH00000001 then REH00000002. The order is part
	// of what assertReachStackerYardShift checks.
	private final ContainerNaturalKey[] _2Rehandles = {_rehandleContainerNaturalKey1___,
			_rehandleContainerNaturalKey2___};
	// Expected result for the six-rehandle test, REH00000001 to REH00000006 in key order, matching
	// the order they are placed in.
	private final ContainerNaturalKey[] _6Rehandles = {_rehandleContainerNaturalKey1___,
			_rehandleContainerNaturalKey2___, _rehandleContainerNaturalKey3___, _rehandleContainerNaturalKey4___,
			_rehandleContainerNaturalKey5___, _rehandleContainerNaturalKey6___};

	// Target at N5115.B with rehandles at N5115.C and N5115.D above it. Columns N5114 and N5113
	// hold only non-rehandles at tiers A and B.
	@Test
	public void testRehd_39_TargetAt2ndTierOf3rdColumnHasTwoRehandle() {
		// Each test builds its yard in its own CacheTemplate on the reach stacker rehandle
		// configuration, so no state is shared between tests.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Setup must finish before the assertion, because the check reads the positions
				// that moveContainers sets.
				prepare(context);
				assertReachStackerYardShift(context, _2Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				// The reach stacker is prepared before any container is created.
				prepareReachStacker720(inContext);

				// Containers are prepared in three groups: rehandles, non-rehandles, then the
				// desired one. Their final slots are set later in moveContainers.
				prepareContainers(inContext,
						_rehandleContainerAndPosPair1,
						_rehandleContainerAndPosPair2
				);

				prepareContainers(inContext,
						_nonRehandleContainerAndPosPair1, // reth location: N5115.A
						_nonRehandleContainerAndPosPair2, // reth location: N5114.A
						_nonRehandleContainerAndPosPair3, // reth location: N5113.A
						_nonRehandleContainerAndPosPair4, // reth location: N5114.B
						_nonRehandleContainerAndPosPair5 // reth location: N5113.B
				);

				prepareContainers(inContext,
						_desiredContainerAndPosPair // reth location: N5115.B
				);

				// Positions are assigned only after all containers exist, so every key named in
				// moveContainers is already prepared.
				moveContainers(inContext);
			}

			// Slots are filled bottom-up: tier A and B first, then C, then D. Each upper tier then
			// sits on an occupied slot beneath it.
			private void moveContainers(@NotNull IEcn4Context inContext) {
				// reth location: N5115.B
				DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

				// to: N5115.A
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);

				// to: N5114.A
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);

				// to: N5113.A
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);

				// to: N5114.B
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);

				// to: N5113.B
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);

				// to: N5115.D
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5115.D", inContext);

				// to: N5115.C
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5115.C", inContext);
			}
		};

		// initAndExecute runs execute with a bootstrap built from the template's configuration.
		template.initAndExecute();
	}

	// Same target slot N5115.B as test 39. Here tiers C and D of all three columns are filled with
	// rehandles.
	@Test
	public void testRehd_38_TargetAt2ndTierOf3rdColumnHasSixRehandle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// Six rehandles are expected, even though only N5115.C and N5115.D lie directly
				// above the target. So the expected set also includes the C and D containers of
				// N5113 and N5114.
				assertReachStackerYardShift(context, _6Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);

				prepareContainers(inContext,
						_rehandleContainerAndPosPair1,
						_rehandleContainerAndPosPair2,
						_rehandleContainerAndPosPair3,
						_rehandleContainerAndPosPair4,
						_rehandleContainerAndPosPair5,
						_rehandleContainerAndPosPair6
				);

				prepareContainers(inContext,
						_nonRehandleContainerAndPosPair1, // reth location: N5115.A
						_nonRehandleContainerAndPosPair2, // reth location: N5114.A
						_nonRehandleContainerAndPosPair3, // reth location: N5113.A
						_nonRehandleContainerAndPosPair4, // reth location: N5114.B
						_nonRehandleContainerAndPosPair5 // reth location: N5113.B
				);

				prepareContainers(inContext,
						_desiredContainerAndPosPair // reth location: N5115.B
				);

				moveContainers(inContext);
			}

			// Rehandles are placed column by column, N5113, then N5114, then N5115, each D before
			// C. Key numbers follow that column order, not the tier order.
			private void moveContainers(@NotNull IEcn4Context inContext) {
				// reth location: N5115.B
				DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

				// to: N5115.A
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);

				// to: N5114.A
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);

				// to: N5113.A
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);

				// to: N5114.B
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);

				// to: N5113.B
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);

				// to: N5113.D
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.D", inContext);

				// to: N5113.C
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.C", inContext);

				// to: N5114.D
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.D", inContext);

				// to: N5114.C
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.C", inContext);

				// to: N5115.D
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.D", inContext);

				// to: N5115.C
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5115.C", inContext);
			}
		};

		template.initAndExecute();
	}

	// Target at N5114.B in the middle column. N5115 is full through tier D with non-rehandles, and
	// the only rehandles are at tier C of N5113 and N5114.
	@Test
	public void testRehd_40_TargetAt2ndTierOf2ndColumnHasTwoRehandles() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// Two rehandles are expected: the container above the target at N5114.C and the
				// one at N5113.C. The four containers stacked in N5115 must not appear in the
				// result.
				assertReachStackerYardShift(context, _2Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);

				prepareContainers(inContext,
						_rehandleContainerAndPosPair1,
						_rehandleContainerAndPosPair2
				);

				// Seven non-rehandles are used here, against five in the other tests, because
				// N5115 is filled through tier D.
				prepareContainers(inContext,
						_nonRehandleContainerAndPosPair1, // reth location: N5115.A
						_nonRehandleContainerAndPosPair2, // reth location: N5114.A
						_nonRehandleContainerAndPosPair3, // reth location: N5113.A
						_nonRehandleContainerAndPosPair4, // reth location: N5115.B
						_nonRehandleContainerAndPosPair5, // reth location: N5113.B
						_nonRehandleContainerAndPosPair6, // reth location: N5115.C
						_nonRehandleContainerAndPosPair7  // reth location: N5115.D
				);

				prepareContainers(inContext,
						_desiredContainerAndPosPair // reth location: N5114.B
				);

				moveContainers(inContext);
			}

			// The desired container is placed first. N5115 is then filled A to D with
			// non-rehandles before the two rehandles go to tier C.
			private void moveContainers(@NotNull IEcn4Context inContext) {
				// reth location: N5114.B
				DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.B", inContext);

				// to: N5115.A
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);

				// to: N5114.A
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);

				// to: N5113.A
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);

				// to: N5115.B
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);

				// to: N5113.B
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);

				// to: N5115.C
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5115.C", inContext);

				// to: N5115.D
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7, "N5115.D", inContext);

				// to: N5113.C
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);

				// to: N5114.C
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.C", inContext);
			}
		};

		template.initAndExecute();
	}
}
