/*
 * Builds small container stacks in a yard and checks which containers a reach stacker is expected
 * to shift before it can reach one target container. Each test starts a CacheTemplate on the
 * PONL_RS_REHANDLE configuration and sets up reach stacker 720. It creates each container it needs
 * at a parking slot through prepareContainers, then moves them into slots of stacks N5115, N5114
 * and N5113, tiers A to D. assertReachStackerYardShift finds the target's yard section and asks
 * the extension registry for the default IYardShiftCalculator for that stacker and section. It
 * then compares the container set from createShiftList with the expected keys, by count and by
 * position.
 */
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
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import com.talbero.ecn4.IExtensionManagerRegistry;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IYardShiftCalculator;
import com.talbero.ecn4.model.api.IYardShiftCalculatorManager;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;
import java.util.Iterator;
import java.util.Set;
import junit.framework.Assert;


@Test(groups = {"core"})
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {

	// Natural keys of the containers the tests expect to be shifted: keys 1 to 4 here, 5 to 9
	// further down. The number in each key is also its place in the expected arrays. So a test
	// puts REH00000001 wherever it expects the first element of the returned set to come from.
	private final ContainerNaturalKey _rehandleContainerNaturalKey1___ = ContainerNaturalKey.get("REH00000001");
	private final ContainerNaturalKey _rehandleContainerNaturalKey2___ = ContainerNaturalKey.get("REH00000002");
	private final ContainerNaturalKey _rehandleContainerNaturalKey3___ = ContainerNaturalKey.get("REH00000003");
	private final ContainerNaturalKey _rehandleContainerNaturalKey4___ = ContainerNaturalKey.get("REH00000004");

	// The only target container. assertYardSection and assertYardShifts both look up this key, so
	// each test prepares it and moves it into one of the tested slots before asserting.
	private final ContainerNaturalKey _desiredContainerNaturalKey_____ = ContainerNaturalKey.get("DES00000001");

	// Containers that only occupy slots. assertYardShifts checks the size of the returned set
	// against the expected array, so if any of these is returned the count is off and the test
	// fails.
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey1 = ContainerNaturalKey.get("NON00000001");
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey2 = ContainerNaturalKey.get("NON00000002");

	// Each pair binds a container key to the position key that prepareContainers creates for it.
	// Rehandle positions run from 9991 to 9999, so REH0000000n gets 999n. Keeping the keys
	// distinct matters, because each pair creates a new position under its key.
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1 = new DoubleValue<>(_rehandleContainerNaturalKey1___, 9991L);
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2 = new DoubleValue<>(_rehandleContainerNaturalKey2___, 9992L);
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3 = new DoubleValue<>(_rehandleContainerNaturalKey3___, 9993L);
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair4 = new DoubleValue<>(_rehandleContainerNaturalKey4___, 9994L);

	// Position 9800 belongs to the target alone. It is kept apart from the 97xx range of
	// non-rehandle positions and the 999x range of rehandle positions.
	private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair = new DoubleValue<>(_desiredContainerNaturalKey_____, 9800L);

	// Non-rehandle positions run upward from 9701, following the container number: NON00000001
	// gets 9701, NON00000002 gets 9702, and so on through 9711.
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1 = new DoubleValue<>(_nonRehandleContainerNaturalKey1, 9701L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2 = new DoubleValue<>(_nonRehandleContainerNaturalKey2, 9702L);

	// Expected shift lists. Each one lists REH00000001 up to REH0000000n in key order.
	// assertYardShifts compares the array by position against the iteration order of the returned
	// set, so the array order is part of what each test checks, not only its length.
	private final ContainerNaturalKey[] _1Rehandle = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___};
	private final ContainerNaturalKey[] _2Rehandles = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___};
	private final ContainerNaturalKey[] _3Rehandles = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___, _rehandleContainerNaturalKey3___};
	private final ContainerNaturalKey[] _4Rehandles = new ContainerNaturalKey[]{_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___, _rehandleContainerNaturalKey3___, _rehandleContainerNaturalKey4___};
    // Rehandle keys 5 to 7 are added for the tests that expect five or more shifted containers.
    // They follow the same numbering as keys 1 to 4.
    private final ContainerNaturalKey _rehandleContainerNaturalKey5___   = ContainerNaturalKey.get("REH00000005");
    private final ContainerNaturalKey _rehandleContainerNaturalKey6___   = ContainerNaturalKey.get("REH00000006");
    private final ContainerNaturalKey _rehandleContainerNaturalKey7___   = ContainerNaturalKey.get("REH00000007");
    // Pairs 5 to 7 continue the 999n pattern: 9995, 9996 and 9997 for REH00000005 to REH00000007.
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair5      = new DoubleValue<>(_rehandleContainerNaturalKey5___, 9995L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair6      = new DoubleValue<>(_rehandleContainerNaturalKey6___, 9996L);
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair7      = new DoubleValue<>(_rehandleContainerNaturalKey7___, 9997L);

    // Five, six and seven rehandle expectations. Each one extends the previous array by the next
    // REH key, so the element at index i is always REH with number i plus one.
    private final ContainerNaturalKey[] _5Rehandles = {
        _rehandleContainerNaturalKey1___,
        _rehandleContainerNaturalKey2___,
        _rehandleContainerNaturalKey3___,
        _rehandleContainerNaturalKey4___,
        _rehandleContainerNaturalKey5___
    };

    private final ContainerNaturalKey[] _6Rehandles = {
        _rehandleContainerNaturalKey1___,
        _rehandleContainerNaturalKey2___,
        _rehandleContainerNaturalKey3___,
        _rehandleContainerNaturalKey4___,
        _rehandleContainerNaturalKey5___,
        _rehandleContainerNaturalKey6___
    };

    private final ContainerNaturalKey[] _7Rehandles = {
        _rehandleContainerNaturalKey1___,
        _rehandleContainerNaturalKey2___,
        _rehandleContainerNaturalKey3___,
        _rehandleContainerNaturalKey4___,
        _rehandleContainerNaturalKey5___,
        _rehandleContainerNaturalKey6___,
        _rehandleContainerNaturalKey7___
    };
    // Keys 8 and 9 are needed only by the eight- and nine-rehandle tests, where every slot above
    // tier A in all three stacks is filled.
    private final ContainerNaturalKey _rehandleContainerNaturalKey8___ = ContainerNaturalKey.get("REH00000008");
    private final ContainerNaturalKey _rehandleContainerNaturalKey9___ = ContainerNaturalKey.get("REH00000009");
    // Pairs 8 and 9 take position keys 9998 and 9999, the last two values in the rehandle range.
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair8 = new DoubleValue<>(
        _rehandleContainerNaturalKey8___, 9998L
    );
    private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair9 = new DoubleValue<>(
        _rehandleContainerNaturalKey9___, 9999L
    );
  // Non-rehandle keys 3 to 5 and their positions 9703 to 9705 are used when the tests fill more
  // slots that must not appear in the result.
  private final ContainerNaturalKey _nonRehandleContainerNaturalKey3 = ContainerNaturalKey.get("NON00000003");
  private final ContainerNaturalKey _nonRehandleContainerNaturalKey4 = ContainerNaturalKey.get("NON00000004");
  private final ContainerNaturalKey _nonRehandleContainerNaturalKey5 = ContainerNaturalKey.get("NON00000005");
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair3 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey3, 9703L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair4 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey4, 9704L);
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair5 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey5, 9705L);
    // Non-rehandle keys 6 to 8 let a test fill whole neighbouring stacks. For example, testRehd_25
    // fills N5115 and N5114 from A to D with NON00000001 to NON00000008.
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey6 = ContainerNaturalKey.get("NON00000006");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey7 = ContainerNaturalKey.get("NON00000007");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey8 = ContainerNaturalKey.get("NON00000008");
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair6 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey6, 9706L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair7 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey7, 9707L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair8 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey8, 9708L);
  // The ninth non-rehandle container, with position 9709, is used where nine or more slots besides
  // the target and the rehandles are occupied.
  private final ContainerNaturalKey       _nonRehandleContainerNaturalKey9  = ContainerNaturalKey.get("NON00000009");
  private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair9= new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey9, 9709L);
    // Keys 10 and 11 serve the tests that fill almost every slot of the three stacks. Pair 10 gets
    // 9710, and pair 11 is declared after the constants below.
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey10= ContainerNaturalKey.get("NON00000010");
    private final ContainerNaturalKey _nonRehandleContainerNaturalKey11= ContainerNaturalKey.get("NON00000011");
    private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair10= new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey10, 9710L);

	// Equipment 720 is the only reach stacker in these tests. prepareReachStacker720 writes its
	// kind and mode, and both assertion helpers fetch it again by this key.
	private final CheNaturalKey _reachStackerNaturalKey720  = CheNaturalKey.get("720");

	// Position keys as named constants. Each one equals the literal in the matching pair; for
	// example, REHANDLE_CONTAINER_POS_KEY_3 is 9993, as in _rehandleContainerAndPosPair3.
	private final static long REHANDLE_CONTAINER_POS_KEY_1 = 9991L;
	private final static long REHANDLE_CONTAINER_POS_KEY_2 = 9992L;
	private final static long REHANDLE_CONTAINER_POS_KEY_3 = 9993L;
	private final static long REHANDLE_CONTAINER_POS_KEY_4 = 9994L;
	private final static long REHANDLE_CONTAINER_POS_KEY_5 = 9995L;
	private final static long REHANDLE_CONTAINER_POS_KEY_6 = 9996L;
	private final static long REHANDLE_CONTAINER_POS_KEY_7 = 9997L;
	private final static long REHANDLE_CONTAINER_POS_KEY_8 = 9998L;
	private final static long REHANDLE_CONTAINER_POS_KEY_9 = 9999L;

	// Same value as the target pair's position key, 9800.
	private final static long DESIRED_CONTAINER_POS_KEY = 9800L;

	// Non-rehandle position keys 9701 to 9711. Only the eleventh is read by a pair below; the
	// other pairs repeat their values as literals.
	private final static long NON_REHANDLE_CONTAINER_POS_KEY_1 = 9701L;
	private final static long NON_REHANDLE_CONTAINER_POS_KEY_2 = 9702L;
	private final static long NON_REHANDLE_CONTAINER_POS_KEY_3 = 9703L;
	private final static long NON_REHANDLE_CONTAINER_POS_KEY_4 = 9704L;
	private final static long NON_REHANDLE_CONTAINER_POS_KEY_5 = 9705L;
	private final static long NON_REHANDLE_CONTAINER_POS_KEY_6 = 9706L;
	private final static long NON_REHANDLE_CONTAINER_POS_KEY_7 = 9707L;
	private final static long NON_REHANDLE_CONTAINER_POS_KEY_8 = 9708L;
	private final static long NON_REHANDLE_CONTAINER_POS_KEY_9 = 9709L;
	private final static long NON_REHANDLE_CONTAINER_POS_KEY_10 = 9710L;
	private final static long NON_REHANDLE_CONTAINER_POS_KEY_11 = 9711L;

	// This pair takes its position key from NON_REHANDLE_CONTAINER_POS_KEY_11, giving 9711, next
	// after 9710 of pair 10. It is declared here so the static constant already appears above it.
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair11 =
		new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey11, NON_REHANDLE_CONTAINER_POS_KEY_11);

	// Slot names indexed by stack and tier. The first number picks N5115, N5114 or N5113 and the
	// second picks tier A to D; for example, _02_03 is N5114.C.
	private static final String _01_01 = "N5115.A";
	private static final String _02_01 = "N5114.A";
	private static final String _03_01 = "N5113.A";
	private static final String _01_02 = "N5115.B";
	private static final String _02_02 = "N5114.B";
	private static final String _03_02 = "N5113.B";
	private static final String _01_03 = "N5115.C";
	private static final String _02_03 = "N5114.C";
	private static final String _03_03 = "N5113.C";
	private static final String _01_04 = "N5115.D";
	private static final String _02_04 = "N5114.D";
	private static final String _03_04 = "N5113.D";

	// Eight expected rehandles: REH00000001 to REH00000008, in key order, as the eight-rehandle
	// tests require the set to iterate.
	private final ContainerNaturalKey[] _8Rehandles = new ContainerNaturalKey[] { _rehandleContainerNaturalKey1___,
																			  _rehandleContainerNaturalKey2___,
																			  _rehandleContainerNaturalKey3___,
																			  _rehandleContainerNaturalKey4___,
																			  _rehandleContainerNaturalKey5___,
																			  _rehandleContainerNaturalKey6___,
																			  _rehandleContainerNaturalKey7___,
																			  _rehandleContainerNaturalKey8___ };

	// The longest expectation, using all nine REH keys. It matches the nine rehandle pairs, which
	// fill tiers B to D of all three stacks.
	private final ContainerNaturalKey[] _9Rehandles = new ContainerNaturalKey[] { _rehandleContainerNaturalKey1___,
																			  _rehandleContainerNaturalKey2___,
																			  _rehandleContainerNaturalKey3___,
																			  _rehandleContainerNaturalKey4___,
																			  _rehandleContainerNaturalKey5___,
																			  _rehandleContainerNaturalKey6___,
																			  _rehandleContainerNaturalKey7___,
																			  _rehandleContainerNaturalKey8___,
																			  _rehandleContainerNaturalKey9___ };

	/**
	 * Desired container alone at N5115.A, nothing on top of it.
	 * NO rehandles expected.
	 */
	@Test
	public void testRehd_1_TargetAt1stTierOf1stColumnHasNORehandles() {

		// Smallest case: only the stacker and the target exist. With no other container anywhere
		// in the stacks, the calculator must return an empty set.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				// The bootstrap hands out the context that both preparation and assertion use. The
				// data written in prepare is what the read action later sees.
				IEcn4Context context = inBootstrap.getContext();

				// Preparation has to come first. assertYardSection reads the target's slot to find
				// its section, and the target only gets a tested slot inside moveContainers.
				prepare(context);

				// No keys are passed, so the varargs array is empty. assertYardShifts then
				// requires a set of size 0, and its comparison loop does nothing.
				assertReachStackerYardShift(context);
			}

			// Order inside prepare: the stacker, then the container records parked at N5036.A,
			// then the moves into the tested slots. The moves need containers that already exist.
			private void prepare(@NotNull IEcn4Context inContext) {
				// The stacker is set up first in every test. It does not depend on any container,
				// and both assertion helpers fetch it.
				prepareReachStacker720(inContext);
				// Creates the target with position 9800 at N5036.A. The call below is what moves
				// it into the stacks under test.
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}

			// N5115.A is tier A of stack N5115, so nothing can sit below the target here.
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

		// One neighbour is added at N5114.A, level with the target at N5115.A. The test requires
		// that it is not returned.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepare(context);

				// Empty expectation: the container at N5114.A is prepared and placed but must stay
				// out of the shift list.
				assertReachStackerYardShift(context);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				// The neighbour is created before the target. Each pair gets its own position key,
				// 9701 and 9800, so neither creation touches the other.
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}

			// Slots are assigned only after all containers exist: first the target, then its
			// neighbour.
			private void moveContainers(@NotNull IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(
						_desiredContainerNaturalKey_____, "N5115.A", inContext
				);
				// Tier A of N5114, beside the target and at the same height.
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

		// Tier A of all three stacks is filled: the target at N5115.A and non-rehandle containers
		// at N5114.A and N5113.A, with nothing above any of them.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepare(context);

				// Empty expectation again. Neither container on tier A of N5114 or N5113 may be
				// returned.
				assertReachStackerYardShift(context);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				// Both non-rehandle pairs go in one call. The varargs loop creates them in the
				// order given, 9701 then 9702.
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}

			// After these moves, tier A of N5115, N5114 and N5113 is occupied and tiers B to D are
			// empty.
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
		// Same ground row as the previous test, plus one container directly on top of the target
		// at N5115.B. Only that container is expected.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepare(context);

				// _1Rehandle holds only REH00000001. The set must have size 1, and its single
				// element must carry that key.
				assertReachStackerYardShift(context, _1Rehandle);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				// The rehandle container is prepared first, with position 9991. The creation order
				// of the three prepareContainers calls does not change the expected result, which
				// depends only on the final slots.
				prepareContainers(inContext, _rehandleContainerAndPosPair1);
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}

			// The target and the two tier-A neighbours are placed exactly as in the previous test,
			// so the only difference is the container at N5115.B.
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
				// REH00000001 goes to N5115.B, the tier right above the target.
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

		// Two containers are stacked on the target in N5115. The order of the expected array
		// decides which one the set must yield first.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepare(context);

				// _2Rehandles requires exactly two containers, REH00000001 then REH00000002, in
				// that iteration order.
				assertReachStackerYardShift(context, _2Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				// Both rehandle pairs are created in one call, with positions 9991 and 9992.
				prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2);
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}

			// The tier-A row is the same as before. Only N5115.B and N5115.C are added above the
			// target.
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
				// Worked order: REH00000001 is at N5115.C and REH00000002 at N5115.B. _2Rehandles
				// lists REH00000001 first, so the set must yield the container on tier C before
				// the one on tier B.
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

		// Stack N5115 is filled to tier D above the target, and all three containers above it are
		// expected.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepare(context);

				// Three expected keys, so the set must hold exactly the containers at N5115.D,
				// N5115.C and N5115.B, in that order.
				assertReachStackerYardShift(context, _3Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3);
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}


			// Each rehandle container's number picks its place in the expected order, so the tier
			// it is moved to here fixes that order.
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
				// Tiers D, C and B get REH00000001, REH00000002 and REH00000003. So the expected
				// order runs from the top tier of the target's stack downward.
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

		// Stack N5115 is full above the target, and one more container sits at N5114.B. The test
		// expects that neighbour as a rehandle, while N5114.A and N5113.A below it are not
		// expected.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();

				prepare(context);

				// Four keys: the neighbour at N5114.B and the three containers on the target, with
				// the neighbour expected first.
				assertReachStackerYardShift(context, _4Rehandles);
			}

			// Four rehandle pairs (9991 to 9994) and two non-rehandle pairs (9701, 9702) are
			// created before the target (9800).
			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3, _rehandleContainerAndPosPair4);
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				moveContainers(inContext);
			}

			// The same tier-A row as the earlier tests. The rehandle containers then go to N5114.B
			// and to tiers B to D of N5115.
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
				// REH00000001 at N5114.B is the first expected key. So the container in N5114 must
				// come before all three containers stacked on the target.
				DomainModelTestUtil.updateContainerPosition(
						_rehandleContainerNaturalKey1___, "N5114.B", inContext
				);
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

    @Test
    public void testRehd_8_TargetAt1stTierOf1stColumnHas5Rehandle() {
        // Five rehandles: N5114 now holds containers at tiers B and C, and N5115 at tiers B to D.
        // The template is run straight from the anonymous instance.
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);

                // _5Rehandles requires the set to yield N5114.C, N5114.B, N5115.D, N5115.C and
                // N5115.B, in this order.
                assertReachStackerYardShift(context, _5Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);

                // Rehandle pairs 1 to 5 create positions 9991 to 9995. Each one is parked at
                // N5036.A until moveContainers places it.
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
                    _nonRehandleContainerAndPosPair2
                );
                prepareContainers(
                    inContext,
                    _desiredContainerAndPosPair
                );

                moveContainers(inContext);
            }

            // Tier A is occupied in all three stacks. Above it, stack N5114 gets two containers
            // and stack N5115 gets three.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // The numbering runs N5114.C, N5114.B, N5115.D, N5115.C, N5115.B. In each stack
                // the upper container carries the lower key number.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.B", inContext);
            }
        }.initAndExecute();
    }

    @Test
    public void testRehd_9_TargetAt1stTierOf1stColumnHas6Rehandle() {
        // Six rehandles: tiers B to D of both N5114 and N5115 are filled, and N5113 holds only its
        // tier-A container.
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);

                // The set must hold six containers, yielded in the order REH00000001 to
                // REH00000006.
                assertReachStackerYardShift(context, _6Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);

                // The six rehandle pairs create positions 9991 to 9996, one each.
                prepareContainers(
                    inContext,
                    _rehandleContainerAndPosPair1,
                    _rehandleContainerAndPosPair2,
                    _rehandleContainerAndPosPair3,
                    _rehandleContainerAndPosPair4,
                    _rehandleContainerAndPosPair5,
                    _rehandleContainerAndPosPair6
                );
                prepareContainers(
                    inContext,
                    _nonRehandleContainerAndPosPair1,
                    _nonRehandleContainerAndPosPair2
                );
                prepareContainers(
                    inContext,
                    _desiredContainerAndPosPair
                );

                moveContainers(inContext);
            }

            // After these moves, only N5113 has free slots above tier A. Every other slot in the
            // three stacks is occupied.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // REH00000001 to REH00000006 go to N5114.D, N5114.C, N5114.B, N5115.D, N5115.C and
                // N5115.B, which is the order the set must iterate in.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5115.B", inContext);
            }
        }.initAndExecute();
    }

    @Test
    public void testRehd_10_TargetAt1stTierOf1stColumnHas7Rehandle() {
        // Seven rehandles: N5113.B is added to the six of the previous test, so the expectation
        // now spans all three stacks.
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);

                // _7Rehandles: seven containers, starting with the one in N5113.
                assertReachStackerYardShift(context, _7Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);

                // Rehandle pairs 1 to 7 are created with positions 9991 to 9997.
                prepareContainers(
                    inContext,
                    _rehandleContainerAndPosPair1,
                    _rehandleContainerAndPosPair2,
                    _rehandleContainerAndPosPair3,
                    _rehandleContainerAndPosPair4,
                    _rehandleContainerAndPosPair5,
                    _rehandleContainerAndPosPair6,
                    _rehandleContainerAndPosPair7
                );
                prepareContainers(
                    inContext,
                    _nonRehandleContainerAndPosPair1,
                    _nonRehandleContainerAndPosPair2
                );
                prepareContainers(
                    inContext,
                    _desiredContainerAndPosPair
                );

                moveContainers(inContext);
            }

            // N5113 has one container above tier A, N5114 has three and N5115 has three.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // REH00000001 is the only container in N5113 above tier A, and it is expected
                // first, ahead of every container in N5114 and N5115.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);

                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.B", inContext);

                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey7___, "N5115.B", inContext);
            }
        }.initAndExecute();
    }

    @Test
    public void testRehd_11_TargetAt1stTierOf1stColumnHas8Rehandle() {
        // Eight rehandles: N5113 is filled to tier C, and N5114 and N5115 to tier D. Only N5113.D
        // stays empty.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // The set must have eight elements, REH00000001 to REH00000008 in this order.
                assertReachStackerYardShift(context, _8Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                // Eight rehandle pairs create positions 9991 to 9998. Pair 9 is not used here.
                prepareContainers(
                    inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2,
                    _rehandleContainerAndPosPair3, _rehandleContainerAndPosPair4,
                    _rehandleContainerAndPosPair5, _rehandleContainerAndPosPair6,
                    _rehandleContainerAndPosPair7, _rehandleContainerAndPosPair8
                );
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // Tier A holds the target and two non-rehandle containers. All eight rehandle
            // containers are stacked above tier A.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
                // N5113.C comes before N5113.B in the expected order. In each stack the upper
                // container carries the lower key number.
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

    @Test
    public void testRehd_12_TargetAt1stTierOf1stColumnHas9Rehandle() {
        // Nine rehandles: every slot above tier A in all three stacks holds a rehandle container,
        // which uses all nine rehandle pairs.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // _9Rehandles is the full list REH00000001 to REH00000009, so the set must contain
                // every container except the target and the two on tier A.
                assertReachStackerYardShift(context, _9Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                // All nine rehandle pairs are created, positions 9991 to 9999.
                prepareContainers(
                    inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2,
                    _rehandleContainerAndPosPair3, _rehandleContainerAndPosPair4,
                    _rehandleContainerAndPosPair5, _rehandleContainerAndPosPair6,
                    _rehandleContainerAndPosPair7, _rehandleContainerAndPosPair8,
                    _rehandleContainerAndPosPair9
                );
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // After these moves, all twelve slots of the three stacks are filled: the target, two
            // non-rehandle containers on tier A and nine rehandle containers.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
                // Expected order: N5113.D, N5113.C, N5113.B, then N5114.D to N5114.B, then N5115.D
                // to N5115.B.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey7___, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey8___, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey9___, "N5115.B", inContext);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRehd_13_TargetAt1stTierOf1stColumnHas2Rehandle() {
        // Two rehandles, one on the target at N5115.B and one beside it at N5114.B. Tiers C and D
        // are empty everywhere.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // Two keys are expected, with REH00000001 (at N5114.B) first.
                assertReachStackerYardShift(context, _2Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(
                    inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2
                );
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // The tier-A row is the same as before. Tier B is filled in N5114 and N5115 but not in
            // N5113.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
                // REH00000001 at N5114.B is expected before REH00000002 on the target.
                // testTargetAt1stTierOf1stColumnHas2Rehandles at the end of the class checks the
                // same slots and order with a different preparation order.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5115.B", inContext);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRehd_14_TargetAt1stTierOf1stColumnHas3Rehandles() {
        // Three rehandles, one on tier B of each stack, with nothing on tiers C or D.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // _3Rehandles: the tier-B containers of N5113, N5114 and N5115, yielded in that
                // order.
                assertReachStackerYardShift(context, _3Rehandles);
            }

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(
                    inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2,
                    _rehandleContainerAndPosPair3
                );
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // Tiers A and B are full across all three stacks, and tiers C and D are empty.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
                // The expected order runs N5113.B, N5114.B, N5115.B, which matches the key numbers
                // 1, 2 and 3.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5115.B", inContext);
            }
        };
        template.initAndExecute();
    }

    // Test rehandle case:
    // 4 rehandles; target at 1st tier of 1st column
    @Test
    public void testRehd_15_TargetAt1stTierOf1stColumnHas4Rehandles() {
        // Like the previous test, but with N5115.C added, so the target's own stack now holds two
        // containers above it.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // Preparation
                final IEcn4Context context = inBootstrap.getContext();
                // After this call the target is at N5115.A and the four rehandle containers are at
                // N5113.B, N5114.B, N5115.C and N5115.B.
                prepare(context);

                // Assertion: the expected rehandle containers
                assertReachStackerYardShift(context, _4Rehandles);
            }

            // The rehandle pairs are created before the others, but the result depends only on the
            // final slots set in moveContainers.
            private void prepare(@NotNull final IEcn4Context inContext) {
                // Prepare reach stacker 720
                prepareReachStacker720(inContext);

                // Prepare containers
                {
                    // Four rehandle containers
                    prepareContainers(
                            inContext,
                            _rehandleContainerAndPosPair1,
                            _rehandleContainerAndPosPair2,
                            _rehandleContainerAndPosPair3,
                            _rehandleContainerAndPosPair4);

                    // Two other containers
                    prepareContainers(
                            inContext,
                            _nonRehandleContainerAndPosPair1,
                            _nonRehandleContainerAndPosPair2);

                    // Desired container
                    prepareContainers(inContext, _desiredContainerAndPosPair);
                }

                // Move containers
                moveContainers(inContext);
            }

            // The running numbers in the comments below are not the expected order. That order is
            // set by the key numbers: REH00000001 at N5113.B, then N5114.B, N5115.C and N5115.B.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // Desired container 0: N5115.A
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                // Non-rehandle container 1: N5114.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);

                // Non-rehandle container 2: N5113.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // Rehandle container 3: N5113.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);

                // Rehandle container 4: N5114.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.B", inContext);

                // Rehandle container 5: N5115.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5115.C", inContext);

                // Rehandle container 6: N5115.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5115.B", inContext);
            }
        };

        template.initAndExecute();
    }

    // Test rehandle case:
    // 5 rehandles; target at 1st tier of 1st column
    @Test
    public void testRehd_16_TargetAt1stTierOf1stColumnHas5Rehandles() {
        // Five rehandles: compared with the previous test, N5114 now holds a second container at
        // tier C.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // Preparation
                final IEcn4Context context = inBootstrap.getContext();
                // After this call, N5113 holds one container above tier A, N5114 two and N5115
                // two, all expected.
                prepare(context);

                // Assertion: the expected rehandle containers
                assertReachStackerYardShift(context, _5Rehandles);
            }

            // Positions 9991 to 9995 for the five rehandle containers, then 9701, 9702 and 9800.
            private void prepare(@NotNull final IEcn4Context inContext) {
                // Prepare reach stacker 720
                prepareReachStacker720(inContext);

                // Prepare containers
                {
                    // Five rehandle containers
                    prepareContainers(
                            inContext,
                            _rehandleContainerAndPosPair1,
                            _rehandleContainerAndPosPair2,
                            _rehandleContainerAndPosPair3,
                            _rehandleContainerAndPosPair4,
                            _rehandleContainerAndPosPair5);

                    // Two other containers
                    prepareContainers(
                            inContext,
                            _nonRehandleContainerAndPosPair1,
                            _nonRehandleContainerAndPosPair2);

                    // Desired container
                    prepareContainers(inContext, _desiredContainerAndPosPair);
                }

                // Move containers
                moveContainers(inContext);
            }

            // Expected order from the key numbers: N5113.B, N5114.C, N5114.B, N5115.C, N5115.B.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // Desired container 0: N5115.A
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                // Non-rehandle container 1: N5114.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);

                // Non-rehandle container 2: N5113.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // Rehandle container 3: N5113.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);

                // Rehandle container 4: N5114.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.C", inContext);

                // Rehandle container 5: N5114.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.B", inContext);

                // Rehandle container 6: N5115.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5115.C", inContext);

                // Rehandle container 7: N5115.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.B", inContext);
            }
        };

        template.initAndExecute();
    }

    // Test rehandle case:
    // 6 rehandles; target at 1st tier of 1st column
    @Test
    public void testRehd_17_TargetAt1stTierOf1stColumnHas6Rehandles() {
        // Six rehandles: tiers B and C are filled in all three stacks, and tier D stays empty.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // Preparation
                final IEcn4Context context = inBootstrap.getContext();
                // After this call, six containers sit above tier A, two in each stack, and all of
                // them are expected.
                prepare(context);

                // Assertion: the expected rehandle containers
                assertReachStackerYardShift(context, _6Rehandles);
            }

            // Six rehandle pairs, positions 9991 to 9996.
            private void prepare(@NotNull final IEcn4Context inContext) {
                // Prepare reach stacker 720
                prepareReachStacker720(inContext);

                // Prepare containers
                {
                    // Six rehandle containers
                    prepareContainers(
                            inContext,
                            _rehandleContainerAndPosPair1,
                            _rehandleContainerAndPosPair2,
                            _rehandleContainerAndPosPair3,
                            _rehandleContainerAndPosPair4,
                            _rehandleContainerAndPosPair5,
                            _rehandleContainerAndPosPair6);

                    // Two other containers
                    prepareContainers(
                            inContext,
                            _nonRehandleContainerAndPosPair1,
                            _nonRehandleContainerAndPosPair2);

                    // Desired container
                    prepareContainers(inContext, _desiredContainerAndPosPair);
                }

                // Move containers
                moveContainers(inContext);
            }

            // Expected order from the key numbers: N5113.C, N5113.B, N5114.C, N5114.B, N5115.C,
            // N5115.B.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // Desired container 0: N5115.A
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                // Non-rehandle container 1: N5114.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);

                // Non-rehandle container 2: N5113.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // Rehandle container 3: N5113.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);

                // Rehandle container 4: N5113.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.B", inContext);

                // Rehandle container 5: N5114.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.C", inContext);

                // Rehandle container 6: N5114.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.B", inContext);

                // Rehandle container 7: N5115.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.C", inContext);

                // Rehandle container 8: N5115.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5115.B", inContext);
            }
        };

        template.initAndExecute();
    }

    // Test rehandle case:
    // 7 rehandles; target at 1st tier of 1st column
    @Test
    public void testRehd_18_TargetAt1stTierOf1stColumnHas7Rehandles() {
        // Seven rehandles: the previous layout plus N5115.D on top of the target's stack.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // Preparation
                final IEcn4Context context = inBootstrap.getContext();
                // _7Rehandles: the container at N5115.D must come fifth, right after the four in
                // N5113 and N5114.
                prepare(context);

                // Assertion: the expected rehandle containers
                assertReachStackerYardShift(context, _7Rehandles);
            }

            // Seven rehandle pairs, positions 9991 to 9997.
            private void prepare(@NotNull final IEcn4Context inContext) {
                // Prepare reach stacker 720
                prepareReachStacker720(inContext);

                // Prepare containers
                {
                    // Seven rehandle containers
                    prepareContainers(
                            inContext,
                            _rehandleContainerAndPosPair1,
                            _rehandleContainerAndPosPair2,
                            _rehandleContainerAndPosPair3,
                            _rehandleContainerAndPosPair4,
                            _rehandleContainerAndPosPair5,
                            _rehandleContainerAndPosPair6,
                            _rehandleContainerAndPosPair7);

                    // Two other containers
                    prepareContainers(
                            inContext,
                            _nonRehandleContainerAndPosPair1,
                            _nonRehandleContainerAndPosPair2);

                    // Desired container
                    prepareContainers(inContext, _desiredContainerAndPosPair);
                }

                // Move containers
                moveContainers(inContext);
            }

            // Expected order from the key numbers: N5113.C, N5113.B, N5114.C, N5114.B, N5115.D,
            // N5115.C, N5115.B.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // Desired container 0: N5115.A
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

                // Non-rehandle container 1: N5114.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A", inContext);

                // Non-rehandle container 2: N5113.A
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);

                // Rehandle container 3: N5113.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);

                // Rehandle container 4: N5113.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.B", inContext);

                // Rehandle container 5: N5114.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.C", inContext);

                // Rehandle container 6: N5114.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.B", inContext);

                // Rehandle container 7: N5115.D
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.D", inContext);

                // Rehandle container 8: N5115.C
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5115.C", inContext);

                // Rehandle container 9: N5115.B
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey7___, "N5115.B", inContext);
            }
        };

        template.initAndExecute();
    }

  // Repeats the slots and expectation of testRehd_11: eight rehandles, with only N5113.D empty.
  @Test
  public void testRehd_19_TargetAt1stTierOf1stColumnHas8Rehandles() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepare(context);
        // The set must yield N5113.C, N5113.B, N5114.D, N5114.C, N5114.B, N5115.D, N5115.C,
        // N5115.B, in this order.
        assertReachStackerYardShift(context, _8Rehandles);
      }

      private void prepare(@NotNull final IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        // Eight rehandle pairs in one call, positions 9991 to 9998.
        prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3, _rehandleContainerAndPosPair4,
                          _rehandleContainerAndPosPair5, _rehandleContainerAndPosPair6, _rehandleContainerAndPosPair7, _rehandleContainerAndPosPair8);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2);
        prepareContainers(inContext, _desiredContainerAndPosPair);

        moveContainers(inContext); // USE DOMAIN MODEL TO CHANGE CONTAINER POSITIONS!
      }

      // The target goes first, then the two tier-A neighbours, then the eight rehandle containers
      // from N5113.C down to N5115.B.
      private void moveContainers(@NotNull final IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A", inContext);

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

  // The target moves to N5114.A. N5115 now holds non-rehandle containers at tiers A and B, and the
  // expected rehandles are at N5113.B and N5114.B.
  @Test
  public void testRehd_20_TargetAt1stTierOf2ndColumnHas2Rehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepare(context);
        // Two keys: the container at N5113.B first, then the one on the target at N5114.B.
        assertReachStackerYardShift(context, _2Rehandles);
      }

      private void prepare(@NotNull final IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2);
        // Three non-rehandle pairs this time (9701 to 9703), since N5115.B is also occupied.
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3);
        prepareContainers(inContext, _desiredContainerAndPosPair);

        moveContainers(inContext); // USE DOMAIN MODEL TO CHANGE CONTAINER POSITIONS!
      }

      // assertYardSection uses the target's slot, here N5114.A, to pick the section and therefore
      // the calculator.
      private void moveContainers(@NotNull final IEcn4Context inContext) {
        // Tier A of the middle stack, with N5115.A and N5113.A on either side.
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.A", inContext);

        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
        // NON00000003 at N5115.B is above tier A in N5115, yet the test expects it to stay out of
        // the shift list while the target is in N5114.
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.B", inContext);

        // REH00000001 at N5113.B is expected before REH00000002 at N5114.B.
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.B", inContext);
      }
    };
    template.initAndExecute();
  }

  // Target at N5114.A. N5115 is filled to tier C with non-rehandle containers, and three rehandles
  // sit at N5113.B, N5114.C and N5114.B.
  @Test
  public void testRehd_21_TargetAt1stTierOf2ndColumnHas3Rehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepare(context);
        // Three keys, yielded as N5113.B, N5114.C, N5114.B.
        assertReachStackerYardShift(context, _3Rehandles);
      }

      private void prepare(@NotNull final IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3);
        // Four non-rehandle pairs, positions 9701 to 9704, for N5115.A to N5115.C and N5113.A.
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4);
        prepareContainers(inContext, _desiredContainerAndPosPair);

        moveContainers(inContext); // USE DOMAIN MODEL TO CHANGE CONTAINER POSITIONS!
      }

      // Stack N5115 reaches tier C but holds no rehandle containers. The expected containers come
      // only from N5113 and N5114.
      private void moveContainers(@NotNull final IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.A", inContext);

        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.B", inContext);
        // NON00000004 at N5115.C is not expected either, so adding height to N5115 does not change
        // the expected set here.
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.C", inContext);

        // Expected order from the key numbers: N5113.B, N5114.C, N5114.B.
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.C", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.B", inContext);
      }
    };
    template.initAndExecute();
  }

  // Target at N5114.A with N5115 completely filled from A to D by non-rehandle containers. The
  // rehandles are N5113.B and N5114.B to N5114.D.
  @Test
  public void testRehd_22_TargetAt1stTierOf2ndColumnHas4Rehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepare(context);
        // Four keys, yielded as N5113.B, N5114.D, N5114.C, N5114.B.
        assertReachStackerYardShift(context, _4Rehandles);
      }

      private void prepare(@NotNull final IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3, _rehandleContainerAndPosPair4);
        // Five non-rehandle pairs, positions 9701 to 9705, to fill N5115 and N5113.A.
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3,
                          _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
        prepareContainers(inContext, _desiredContainerAndPosPair);

        moveContainers(inContext); // USE DOMAIN MODEL TO CHANGE CONTAINER POSITIONS!
      }

      // After these moves, N5115 is full, N5114 is full (including the target) and N5113 holds two
      // containers.
      private void moveContainers(@NotNull final IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.A", inContext);

        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.C", inContext);
        // The last non-rehandle container tops N5115 at tier D, and it is still not expected.
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5115.D", inContext);

        // REH00000001 at N5113.B leads the expected order, followed by N5114 from tier D down.
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.D", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.C", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.B", inContext);
      }
    };
    template.initAndExecute();
  }

    // Same as the previous test, plus N5113.C, so N5113 now holds two expected containers above
    // tier A.
    @Test
    public void testRehd_23_TargetAt1stTierOf2ndColumnHas5Rehandle() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // Five keys: N5113.C, N5113.B, N5114.D, N5114.C, N5114.B, in this order.
                assertReachStackerYardShift(context, _5Rehandles);
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1,
                        _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3,
                        _rehandleContainerAndPosPair4, _rehandleContainerAndPosPair5);
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1,
                        _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3,
                        _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // N5115 is full of non-rehandle containers, and N5114 is full with the target at its
            // base.
            private void moveContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5115.D", inContext);
                // In N5113 the container at tier C carries the lower key number and is expected
                // before the one at tier B.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5114.B", inContext);
            }
        };
        template.initAndExecute();
    }

    // N5113 and N5114 are both full above tier A with rehandle containers, and N5115 is full of
    // non-rehandle ones. Every slot in the three stacks is occupied.
    @Test
    public void testRehd_24_TargetAt1stTierOf2ndColumnHas6Rehandle() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // Six keys: the three in N5113 from tier D down, then the three in N5114 from tier
                // D down.
                assertReachStackerYardShift(context, _6Rehandles);
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1,
                        _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3,
                        _rehandleContainerAndPosPair4, _rehandleContainerAndPosPair5,
                        _rehandleContainerAndPosPair6);
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1,
                        _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3,
                        _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // Twelve slots filled: target, five non-rehandle containers and six rehandle
            // containers.
            private void moveContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5115.D", inContext);
                // Expected order from the key numbers: N5113.D, N5113.C, N5113.B, N5114.D,
                // N5114.C, N5114.B.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey6___, "N5114.B", inContext);
            }
        };
        template.initAndExecute();
    }

    // Target at N5113.A. N5115 and N5114 are completely filled with eight non-rehandle containers,
    // and only N5113.B above the target is expected.
    @Test
    public void testRehd_25_TargetAt1stTierOf3rdColumnHas1Rehandle() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // One key: the set must contain only the container directly above the target.
                assertReachStackerYardShift(context, _1Rehandle);
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1);
                // Eight non-rehandle pairs, positions 9701 to 9708, enough to fill both
                // neighbouring stacks from A to D.
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1,
                        _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3,
                        _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5,
                        _nonRehandleContainerAndPosPair6, _nonRehandleContainerAndPosPair7,
                        _nonRehandleContainerAndPosPair8);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // The target's section now comes from slot N5113.A.
            private void moveContainers(@NotNull IEcn4Context inContext) {
                // Tier A of N5113. The other two stacks are filled in full beside it.
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8, "N5114.D", inContext);
                // REH00000001 at N5113.B is the only container placed above the target.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.B", inContext);
            }
        };
        template.initAndExecute();
    }
	// **************************** Tests ****************************

	@Test
	public void testRehd_26_TargetAt1stTierOf3rdColumnHas2Rehandle() {
		// THE SCENARIO IS AS FOLLOWS:
		// A) TARGET CONTAINER IS ON TIER A OF N5113, THE NEIGHBOURING COLUMNS N5114 AND N5115 ARE FULL
		// B) 2 REHANDLE CONTAINERS ARE STACKED ON TIERS B AND C ABOVE THE TARGET
		// C) EXPECT BOTH REHANDLE CONTAINERS
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			// Same surroundings as the previous test, with a second container at N5113.C.
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// Two keys: N5113.C first, then N5113.B.
				assertReachStackerYardShift(context, _2Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				// Two rehandle pairs, positions 9991 and 9992.
				prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2);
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

			// The target goes to N5113.A, the neighbouring stacks are filled from A to D, and then
			// the two containers above the target are placed.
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
				// REH00000001 at N5113.C is expected before REH00000002 at N5113.B, from top to
				// bottom.
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.B", inContext);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testRehd_27_TargetAt1stTierOf3rdColumnHas3Rehandle() {
		// THE SCENARIO IS AS FOLLOWS:
		// A) TARGET CONTAINER IS ON TIER A OF N5113, THE NEIGHBOURING COLUMNS N5114 AND N5115 ARE FULL
		// B) 3 REHANDLE CONTAINERS ARE STACKED ON TIERS B, C AND D ABOVE THE TARGET
		// C) EXPECT ALL 3 REHANDLE CONTAINERS
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			// Every slot of the three stacks is filled, with the target at the base of N5113.
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// Three keys: N5113.D, N5113.C, N5113.B, in this order.
				assertReachStackerYardShift(context, _3Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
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

			// Eight non-rehandle containers fill N5115 and N5114, and three rehandle containers
			// fill N5113 above the target.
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
				// Tiers D, C and B of N5113 get REH00000001, REH00000002 and REH00000003, so the
				// expected order is top down.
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
			// Only four containers: three on tier A and the target on N5115.B.
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// Empty expectation. The containers at tier A of N5114 and N5113 are below the
				// target's tier B, and nothing is above it.
				assertReachStackerYardShift(context);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);
				// Three non-rehandle pairs, positions 9701 to 9703, one for each tier-A slot.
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

			// The target sits on NON00000001 at N5115.A instead of on the ground tier.
			private void moveContainers(@NotNull IEcn4Context inContext) {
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
			// Target at N5115.B with one more container at N5114.B, level with it.
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// Empty expectation: the container level with the target in N5114 must not be
				// returned.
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

			// Same as the previous test, plus NON00000004 beside the target.
			private void moveContainers(@NotNull IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
				// NON00000004 at N5114.B shares the target's tier B in the neighbouring stack, and
				// the test still expects an empty shift list.
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
			}
		};
		template.initAndExecute();
	}

  // Tier B is occupied in all three stacks, with the target at N5115.B and nothing on tiers C or
  // D. No rehandles are expected.
  @Test
  public void testRehd_30_TargetAt2ndTierOf3rdColumnHasNORehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        prepare(context);

        // Empty expectation: none of the five non-rehandle containers may be returned.
        assertReachStackerYardShift(context);
      }

      private void prepare(@NotNull IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
        prepareContainers(inContext, _desiredContainerAndPosPair);
        moveContainers(inContext);
      }

      // Tiers A and B are full across N5115, N5114 and N5113, with the target at N5115.B.
      private void moveContainers(@NotNull IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
        // NON00000005 at N5113.B completes tier B. It sits level with the target, two stacks over.
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);
      }
    };

    template.initAndExecute();
  }


  // Same filled tiers A and B, but the target is at N5114.B, between N5115.B and N5113.B.
  @Test
  public void testRehd_31_TargetAt2ndTierOf2ndColumnHasNORehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        prepare(context);

        // Empty expectation: both containers level with the target in the stacks on either side
        // must stay out.
        assertReachStackerYardShift(context);
      }

      private void prepare(@NotNull IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
        prepareContainers(inContext, _desiredContainerAndPosPair);
        moveContainers(inContext);
      }

      // The target is in N5114, so assertYardSection resolves the section from slot N5114.B.
      private void moveContainers(@NotNull IEcn4Context inContext) {
        // Tier B of the middle stack.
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


  // Tiers A and B are full again, now with the target at N5113.B.
  @Test
  public void testRehd_32_TargetAt2ndTierOf1stColumnHasNORehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        prepare(context);

        // Empty expectation: nothing sits above tier B anywhere.
        assertReachStackerYardShift(context);
      }

      private void prepare(@NotNull IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
        prepareContainers(inContext, _desiredContainerAndPosPair);
        moveContainers(inContext);
      }

      // The target is in N5113, and N5115.B and N5114.B hold non-rehandle containers.
      private void moveContainers(@NotNull IEcn4Context inContext) {
        // Tier B of N5113, resting on NON00000003 at N5113.A.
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


  // Tiers A and B are full with the target at N5115.B, and one container sits directly on top of
  // the target.
  @Test
  public void testRehd_33_TargetAt2ndTierOf3rdColumnHasOneRehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        prepare(context);

        // One key: only the container at N5115.C may be returned.
        assertReachStackerYardShift(context, _1Rehandle);
      }

      private void prepare(@NotNull IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _rehandleContainerAndPosPair1);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
        prepareContainers(inContext, _desiredContainerAndPosPair);
        moveContainers(inContext);
      }

      // The first six moves repeat testRehd_30's layout, and then one container goes onto the
      // target.
      private void moveContainers(@NotNull IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);

        // REH00000001 at N5115.C, directly above the target at N5115.B.
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5115.C", inContext);
      }
    };

    template.initAndExecute();
  }


  // Target at N5115.B with one container on top of it and one at N5114.C, a tier above the target
  // in the next stack.
  @Test
  public void testRehd_34_TargetAt2ndTierOf3rdColumnHasTwoRehandle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        prepare(context);

        // Two keys: the container at N5114.C first, then the one at N5115.C.
        assertReachStackerYardShift(context, _2Rehandles);
      }

      private void prepare(@NotNull IEcn4Context inContext) {
        prepareReachStacker720(inContext);
        prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2);
        prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5);
        prepareContainers(inContext, _desiredContainerAndPosPair);
        moveContainers(inContext);
      }

      // Tiers A and B are full, and tier C gets one container in N5114 and one in N5115.
      private void moveContainers(@NotNull IEcn4Context inContext) {
        DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
        DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);

        // REH00000001 at N5114.C carries the lower key number, so it must come out of the set
        // before REH00000002 at N5115.C.
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5114.C", inContext);
        DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5115.C", inContext);
      }

    };

    template.initAndExecute();
  }

    /**
     * Target At 2nd Tier Of 3rd Column Has Three Rehandle
     */
    @Test
    public void testRehd_35_TargetAt2ndTierOf3rdColumnHasThreeRehandle() {
        // Tier C is filled in all three stacks above the full tiers A and B, with the target at
        // N5115.B.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // Three keys: N5113.C, N5114.C, N5115.C, in this order.
                assertReachStackerYardShift(
                        context,
                        _3Rehandles
                );
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);

                prepareContainers(inContext,
                        _rehandleContainerAndPosPair1,
                        _rehandleContainerAndPosPair2,
                        _rehandleContainerAndPosPair3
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

            // The first six moves repeat testRehd_30, and then tier C is filled in each stack.
            private void moveContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);

                // Expected order across tier C: N5113 first, then N5114, then N5115.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5115.C", inContext);
            }
        };
        template.initAndExecute();
    }

    /**
     * Target At 2nd Tier Of 3rd Column Has Four Rehandle
     */
    @Test
    public void testRehd_36_TargetAt2ndTierOf3rdColumnHasFourRehandle() {
        // Like the previous test, with N5115.D added on top of the target's stack.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // Four keys: N5113.C, N5114.C, N5115.D, N5115.C.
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

            // Tiers A and B are full, tier C is full, and N5115.D is also occupied.
            private void moveContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);

                // In N5115 the tier-D container carries the lower key number, so it is expected
                // before the one at tier C.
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
        // Like the previous test, with N5114.D added. Only N5113.D stays empty.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // Five keys: N5113.C, N5114.D, N5114.C, N5115.D, N5115.C.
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

            // Target at N5115.B. Five non-rehandle containers fill tiers A and B, and five
            // rehandle containers fill tiers C and D except N5113.D.
            private void moveContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.B", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5113.B", inContext);

                // Expected order from the key numbers: N5113.C, N5114.D, N5114.C, N5115.D,
                // N5115.C.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5115.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.C", inContext);
            }
        };
        template.initAndExecute();
    }

	// Target at N5115.B with two containers stacked on it at tiers C and D, and nothing above tier
	// B in N5114 or N5113.
	@Test
	public void testRehd_39_TargetAt2ndTierOf3rdColumnHasTwoRehandle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// Two keys: N5115.D first, then N5115.C.
				assertReachStackerYardShift(context, _2Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);

				prepareContainers(inContext,
						_rehandleContainerAndPosPair1,
						_rehandleContainerAndPosPair2
				);

				// Five non-rehandle pairs, positions 9701 to 9705, to fill tiers A and B apart
				// from the target.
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

			// REH00000001 at N5115.D comes before REH00000002 at N5115.C, from top to bottom.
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

		template.initAndExecute();
	}

	// Tiers C and D are filled in all three stacks, with the target at N5115.B under two of them.
	@Test
	public void testRehd_38_TargetAt2ndTierOf3rdColumnHasSixRehandle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// Six keys: N5113.D, N5113.C, N5114.D, N5114.C, N5115.D, N5115.C.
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

				// The five non-rehandle containers take tiers A and B, so all six rehandle
				// containers sit above the target's tier.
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

			// All twelve slots end up occupied.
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

	// Target at N5114.B. N5115 is filled to tier D with non-rehandle containers, and the rehandles
	// are at N5113.C and N5114.C.
	@Test
	public void testRehd_40_TargetAt2ndTierOf2ndColumnHasTwoRehandles() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// Two keys: N5113.C first, then N5114.C.
				assertReachStackerYardShift(context, _2Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);

				prepareContainers(inContext,
						_rehandleContainerAndPosPair1,
						_rehandleContainerAndPosPair2
				);

				// Seven non-rehandle pairs, positions 9701 to 9707.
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

			// N5115 holds four containers, none expected. N5114 has one container above the
			// target, and N5113 has one at tier C.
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

    // tests
    // ----------------------------------------------------------------------------------------------------------------

    @Test
    public void testRehd_41_TargetAt2ndTierOf2ndColumnHasTwoRehandles() {
        // Target at N5114.B with two containers on it at N5114.C and N5114.D. N5113 stays empty
        // above tier B, and N5115 is full of non-rehandle containers.
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ctx = inBootstrap.getContext();
                prepare(ctx);
                // Two keys, both from the target's own stack: N5114.D before N5114.C.
                assertReachStackerYardShift(ctx, _2Rehandles);
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2 );
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2,
                                  _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4,
                                  _nonRehandleContainerAndPosPair5, _nonRehandleContainerAndPosPair6,
                                  _nonRehandleContainerAndPosPair7);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // The non-rehandle layout repeats testRehd_40. The rehandle containers are now both in
            // N5114.
            private void moveContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition( _desiredContainerNaturalKey_____,  "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey1,  "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey2,  "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey3,  "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey4,  "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey5,  "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey6,  "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey7,  "N5115.D", inContext);

                // containers expected to be rehandled to reach the desired one
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey1___,  "N5114.D", inContext);
                // REH00000002 at N5114.C sits directly on the target. REH00000001 above it at
                // N5114.D is expected first.
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey2___,  "N5114.C", inContext);
            }
        }.initAndExecute();
    }

    // Like the previous test, plus N5113.C, giving three rehandles.
    @Test
    public void testRehd_42_TargetAt2ndTierOf2ndColumnHasThreeRehandles() {
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ctx = inBootstrap.getContext();
                prepare(ctx);
                // Three keys: N5113.C, N5114.D, N5114.C.
                assertReachStackerYardShift(ctx, _3Rehandles);
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3);
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2,
                                  _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4,
                                  _nonRehandleContainerAndPosPair5, _nonRehandleContainerAndPosPair6,
                                  _nonRehandleContainerAndPosPair7);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // Non-rehandle containers fill N5115, tier A, and N5113.B. The rehandle containers are
            // placed after them.
            private void moveContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition( _desiredContainerNaturalKey_____,  "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey1,  "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey2,  "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey3,  "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey4,  "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey5,  "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey6,  "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey7,  "N5115.D", inContext);

                // containers expected to be rehandled to reach the desired one
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey1___,  "N5113.C", inContext);
                // N5114.D and N5114.C are stacked on the target and follow N5113.C in the expected
                // order.
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey2___,  "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey3___,  "N5114.C", inContext);
            }
        }.initAndExecute();
    }

    // Like the previous test, plus N5113.D, so every slot of the three stacks is filled.
    @Test
    public void testRehd_43_TargetAt2ndTierOf2ndColumnHasFourRehandles() {
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ctx = inBootstrap.getContext();
                prepare(ctx);
                // Four keys: N5113.D, N5113.C, N5114.D, N5114.C.
                assertReachStackerYardShift(ctx, _4Rehandles);
            }

            private void prepare(@NotNull IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3,_rehandleContainerAndPosPair4);
                prepareContainers(inContext, _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2,
                                  _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4,
                                  _nonRehandleContainerAndPosPair5, _nonRehandleContainerAndPosPair6,
                                  _nonRehandleContainerAndPosPair7);
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // Target at N5114.B, with seven non-rehandle containers and four rehandle containers
            // filling every other slot.
            private void moveContainers(@NotNull IEcn4Context inContext) {
                DomainModelTestUtil.updateContainerPosition( _desiredContainerNaturalKey_____,  "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey1,  "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey2,  "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey3,  "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey4,  "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey5,  "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey6,  "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition( _nonRehandleContainerNaturalKey7,  "N5115.D", inContext);

                // containers expected to be rehandled to reach the desired one
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey1___,  "N5113.D", inContext);
                // Expected order from the key numbers: N5113.D, N5113.C, N5114.D, N5114.C.
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey2___,  "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey3___,  "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition( _rehandleContainerNaturalKey4___,  "N5114.C", inContext);
            }
        }.initAndExecute();
    }


  // Target at N5113.B. N5115 is filled to tier D and N5114 to tier C by non-rehandle containers,
  // and one container sits on the target at N5113.C.
  @Test
  public void testRehd_44_TargetAt2ndTierOf1stColumnHasOneRehandle() {
      final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
          @Override
          protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
              IEcn4Context ecn4Context = inBootstrap.getContext();

              prepare(ecn4Context);

              // One key: only the container at N5113.C may be returned.
              assertReachStackerYardShift(ecn4Context, _1Rehandle);
          }
          
          private void prepare(@NotNull IEcn4Context inContext){
              prepareReachStacker720(inContext);
              prepareContainers(inContext, _rehandleContainerAndPosPair1);
              // Nine non-rehandle pairs, positions 9701 to 9709.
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

          // assertYardSection resolves the target's section from N5113.B.
          private void moveContainers(@NotNull IEcn4Context inContext) {
              // Tier B of N5113, resting on NON00000003 at N5113.A.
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
              // REH00000001 directly above the target, at N5113.C.
              DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
          }
      };
      template.initAndExecute();
  }

  // Same surroundings as the previous test, with N5113 filled to tier D above the target.
  @Test
  public void testRehd_45_TargetAt2ndTierOf1stColumnHasTwoRehandle() {
      final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
          @Override
          protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
              IEcn4Context ecn4Context = inBootstrap.getContext();

              prepare(ecn4Context);

              // Two keys: N5113.D first, then N5113.C.
              assertReachStackerYardShift(ecn4Context, _2Rehandles);
          }
          
          private void prepare(@NotNull IEcn4Context inContext){
              prepareReachStacker720(inContext);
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

          // Tiers A and B are full, N5115 is full, and N5114 is filled to tier C, all with
          // non-rehandle containers.
          private void moveContainers(@NotNull IEcn4Context inContext) {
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
              // Both rehandle containers are in the target's own stack, and the upper one carries
              // the lower key number.
              DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.D", inContext);
              DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.C", inContext);
          }

      };
      template.initAndExecute();
  }

  // Target at N5115.C on top of full tiers A and B, with nothing on tier C or D elsewhere.
  @Test
  public void testRehd_46_TargetAt3rdTierOf3rdColumnHasNORehandle() {
      final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
          @Override
          protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
              IEcn4Context ecn4Context = inBootstrap.getContext();

              prepare(ecn4Context);

              // Empty expectation: no container sits level with or above the target.
              assertReachStackerYardShift(ecn4Context);
          }
          
          private void prepare(@NotNull IEcn4Context inContext){
              prepareReachStacker720(inContext);
              prepareContainers(inContext, _nonRehandleContainerAndPosPair1,
                                           _nonRehandleContainerAndPosPair2,
                                           _nonRehandleContainerAndPosPair3,
                                           _nonRehandleContainerAndPosPair4,
                                           _nonRehandleContainerAndPosPair5,
                                           _nonRehandleContainerAndPosPair6);
              prepareContainers(inContext, _desiredContainerAndPosPair);
              moveContainers(inContext);
          }

          // Six non-rehandle containers fill tiers A and B, and the target goes on top of N5115.
          private void moveContainers(@NotNull IEcn4Context inContext) {
              // Tier C of N5115, resting on NON00000004 at N5115.B.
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

  // Like the previous test, plus one container at N5114.C, level with the target at N5115.C.
  @Test
  public void testRehd_47_TargetAt3rdTierOf3rdColumnHasOneRehandle() {
      final CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
          @Override
          protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
              IEcn4Context ecn4Context = inBootstrap.getContext();

              prepare(ecn4Context);

              // One key: the container at N5114.C is expected. testRehd_29, by contrast, expects a
              // container level with the target at N5114.B to stay out.
              assertReachStackerYardShift(ecn4Context, _1Rehandle);
          }
          
          private void prepare(@NotNull IEcn4Context inContext){
              prepareReachStacker720(inContext);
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

          // Tiers A and B are full, with the target at N5115.C and one neighbour level with it.
          private void moveContainers(@NotNull IEcn4Context inContext) {
              DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.C", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
              DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);
              // REH00000001 at N5114.C, the same tier as the target in the next stack.
              DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5114.C", inContext);
          }

      };
      template.initAndExecute();
  }

    // Target at N5115.C, with tier C also filled in N5114 and N5113 by rehandle containers.
    @Test
    public void testRehd_48_TargetAt3rdTierOf3rdColumnHasTwoRehandles()
    {
        CacheTemplate t = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE)
        {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // Two keys: N5113.C first, then N5114.C.
                assertReachStackerYardShift(context, _2Rehandles);

            }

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
                moveContainers(inContext);
            }

            // Tiers A and B are full, and the target plus two rehandle containers make up tier C.
            private void moveContainers( @NotNull final IEcn4Context inContext)
            {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.C", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);

                // REH00000001 goes two stacks over at N5113.C, and REH00000002 goes to the stack
                // next to the target.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.C", inContext);
            }
        };
        t.initAndExecute();
    }


    // Like the previous test, with N5115.D added directly on the target.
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
                // Three keys: N5113.C, N5114.C, N5115.D.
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

            // Tiers A to C are full, and then a container is placed on top of the target.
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
                // REH00000003 at N5115.D is the only container stacked on the target, and it comes
                // last in the expected order.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5115.D", inContext);
            }
        };
        t.initAndExecute();
    }

    // Target at N5115.C. The rehandles are N5113.C, N5114.C and N5114.D, and N5115.D on the
    // target.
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
                // Four keys: N5113.C, N5114.D, N5114.C, N5115.D.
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

            // Tiers A and B hold six non-rehandle containers. Tiers C and D take the target and
            // four rehandle containers, and N5113.D stays empty.
            private void moveContainers( @NotNull final IEcn4Context inContext)
            {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.C", inContext);

                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);

                // Expected order from the key numbers: N5113.C, N5114.D, N5114.C, N5115.D.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5115.D", inContext);
            }
        };
        t.initAndExecute();
    }

    //endregion


    @Test
    public void testRehd_51_TargetAt3rdTierOf3rdColumnHasFiveRehandle() {
        // Like the previous test, with N5113.D filled, so all twelve slots are occupied.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // Five keys: N5113.D, N5113.C, N5114.D, N5114.C, N5115.D.
                assertReachStackerYardShift(
                        context,
                        _5Rehandles);
            }

            //region Preparation

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(
                        inContext,
                        _rehandleContainerAndPosPair1,
                        _rehandleContainerAndPosPair2,
                        _rehandleContainerAndPosPair3,
                        _rehandleContainerAndPosPair4,
                        _rehandleContainerAndPosPair5);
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
                moveContainers(inContext);
            }

            // Tiers A and B are all non-rehandle. Every slot on tiers C and D other than the
            // target holds a rehandle container.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // Desired container
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.C", inContext);
                // Non-rehandle containers
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                // Tiers A and B take NON00000001 to NON00000006.
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);
                // Rehandle containers
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey4___, "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey5___, "N5115.D", inContext);
            }

            //endregion
        };
        template.initAndExecute();
    }

    // Target at N5114.C. N5115 is filled to tier D by non-rehandle containers, and one rehandle
    // container sits at N5113.C, level with the target.
    @Test
    public void testRehd_52_TargetAt3rdTierOf2ndColumnHasOneRehandle() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // One key: the container at N5113.C. The containers at N5115.C and N5115.D are not
                // expected.
                assertReachStackerYardShift(
                        context,
                        _1Rehandle);
            }

            //region Preparation

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(
                        inContext,
                        _rehandleContainerAndPosPair1);
                // Eight non-rehandle pairs, positions 9701 to 9708.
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
                moveContainers(inContext);
            }

            // The target is in the middle stack on tier C, with tiers A and B full below it.
            private void moveContainers(@NotNull final IEcn4Context inContext) {
                // Desired container
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.C", inContext);
                // Non-rehandle containers
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
                // Tier A, then tier B, then the rest of N5115 up to tier D.
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7, "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8, "N5115.D", inContext);
                // Rehandle containers
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.C", inContext);
            }

            //endregion
        };
        template.initAndExecute();
    }

    // Like the previous test, with N5114.D added directly on the target.
    @Test
    public void testRehd_53_TargetAt3rdTierOf2ndColumnHasTwoRehandles() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                // Two keys: N5113.C first, then N5114.D.
                assertReachStackerYardShift(
                        context,
                        _2Rehandles);
            }

            //region Preparation

            private void prepare(@NotNull final IEcn4Context inContext) {
                prepareReachStacker720(inContext);
                prepareContainers(
                        inContext,
                        _rehandleContainerAndPosPair1,
                        _rehandleContainerAndPosPair2);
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
                moveContainers(inContext);
            }

            // N5115 is full of non-rehandle containers, and tiers A and B are full.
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
                // REH00000002 at N5114.D sits on the target and is expected after the container at
                // N5113.C.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5114.D", inContext);
            }

            //endregion
        };
        template.initAndExecute();
    }


    // Like the previous test, with N5113.D added, so every slot is occupied.
    @Test
    public void testRehd_54_TargetAt3rdTierOf2ndColumnHasThreeRehandles()
    {
        new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws java.lang.Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                prepare(context);

                // Three keys: N5113.D, N5113.C, N5114.D.
                assertReachStackerYardShift(context, _3Rehandles);
            }

            private void prepare(@NotNull IEcn4Context inContext)
            {
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3);
                prepareContainers(inContext
                        , _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5, _nonRehandleContainerAndPosPair6, _nonRehandleContainerAndPosPair7, _nonRehandleContainerAndPosPair8
                );
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // Target at N5114.C, eight non-rehandle containers, and three rehandle containers on
            // N5113.C, N5113.D and N5114.D.
            private void moveContainers(@NotNull IEcn4Context inContext)
            {
                DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____,   "N5114.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1,   "N5115.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2,   "N5114.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3,   "N5113.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4,   "N5115.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5,   "N5114.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6,   "N5113.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7,   "N5115.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8,   "N5115.D", inContext);
                // Expected order from the key numbers: N5113.D, N5113.C, N5114.D.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___,   "N5113.D", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___,   "N5113.C", inContext);
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___,   "N5114.D", inContext);
            }
        }.initAndExecute();
    }

    // Target at N5113.C. Ten non-rehandle containers fill every slot except N5113.D, which holds
    // the only expected rehandle.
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

                // One key: the container at N5113.D. The containers at N5114.C and N5114.D beside
                // the target are not expected.
                assertReachStackerYardShift(context, _1Rehandle);
            }

            private void prepare(@NotNull IEcn4Context inContext)
            {
                prepareReachStacker720(inContext);
                prepareContainers(inContext, _rehandleContainerAndPosPair1);
                // Ten non-rehandle pairs, positions 9701 to 9710.
                prepareContainers(inContext
                        , _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5, _nonRehandleContainerAndPosPair6, _nonRehandleContainerAndPosPair7, _nonRehandleContainerAndPosPair8
                        , _nonRehandleContainerAndPosPair9, _nonRehandleContainerAndPosPair10
                );
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // Tiers A and B are full, N5115 and N5114 are full to tier D, and the target is on
            // tier C of N5113.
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
                DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey10,   "N5114.D", inContext);
                // REH00000001 at N5113.D, the only slot above the target.
                DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___,   "N5113.D", inContext);
            }
        }.initAndExecute();
    }


    // The target sits at N5113.D, the top tier, with eleven non-rehandle containers in every other
    // slot.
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
                // Eleven non-rehandle pairs, positions 9701 to 9711. Pair 11 is the one whose key
                // comes from NON_REHANDLE_CONTAINER_POS_KEY_11.
                prepareContainers(inContext
                        , _nonRehandleContainerAndPosPair1, _nonRehandleContainerAndPosPair2, _nonRehandleContainerAndPosPair3, _nonRehandleContainerAndPosPair4, _nonRehandleContainerAndPosPair5, _nonRehandleContainerAndPosPair6, _nonRehandleContainerAndPosPair7, _nonRehandleContainerAndPosPair8
                        , _nonRehandleContainerAndPosPair9, _nonRehandleContainerAndPosPair10, _nonRehandleContainerAndPosPair11
                );
                prepareContainers(inContext, _desiredContainerAndPosPair);
                moveContainers(inContext);
            }

            // Every slot of the three stacks is occupied, with the target on tier D of N5113.
            private void moveContainers(@NotNull IEcn4Context inContext)
            {
                // The target's section is resolved from N5113.D.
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

	/* REHD_57:
		N5115.D N5114.D N5113.D
		N5115.C N5114.C N5113.C
		N5115.B N5114.B N5113.B
		N5115.A N5114.A N5113.A

		targ cnt DES00000001 at N5115.D
		rehandles at N5113.D, N5113.C, N5114.D
	*/
	@Test
	public void testRehd_57_TargetAt4thTierOf3rdColumnHasThreeRehandle() {
		// Every slot is occupied, with the target at N5115.D. Three containers in the other stacks
		// are expected.
		new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// Three keys: N5113.D, N5113.C, N5114.D, in this order.
				assertReachStackerYardShift(context, _3Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);

				// The rehandle pairs are created first (9991 to 9993), then eight non-rehandle
				// pairs (9701 to 9708), then the target.
				prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2, _rehandleContainerAndPosPair3);

				prepareContainers(inContext,
						_nonRehandleContainerAndPosPair1,
						_nonRehandleContainerAndPosPair2,
						_nonRehandleContainerAndPosPair3,
						_nonRehandleContainerAndPosPair4,
						_nonRehandleContainerAndPosPair5,
						_nonRehandleContainerAndPosPair6,
						_nonRehandleContainerAndPosPair7,
						_nonRehandleContainerAndPosPair8);

				prepareContainers(inContext, _desiredContainerAndPosPair);

				moveContainers(inContext);
			}

			// Here the rehandle containers are moved before the target. The result depends only on
			// the final slots, and the expected order still follows the key numbers.
			private void moveContainers(@NotNull IEcn4Context inContext) {
				// REH00000002 at N5113.C is expected even though it is below the target's tier D.
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.D", inContext);
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.C", inContext);
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.D", inContext);
				DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.D", inContext);

				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);

				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);

				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7, "N5115.C", inContext);
				// NON00000008 at N5114.C is not expected. The container at N5113.C, one stack
				// further over on the same tier, is expected.
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8, "N5114.C", inContext);
			}
		}.initAndExecute();
	}

	/* REHD_58:
		N5115.D N5114.D N5113.D
		N5115.C N5114.C N5113.C
		N5115.B N5114.B N5113.B
		N5115.A N5114.A N5113.A

		targ cnt DES00000001 at N5114.D
		rehandle 9991 at N5113.D
	*/
	@Test
	public void testRehd_58_TargetAt4thTierOf2ndColumnHasOneRehandle() {
		// Every slot is occupied, with the target at N5114.D. Only N5113.D is expected, and the
		// container at N5115.D on the other side is not.
		new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// One key: the container at N5113.D, level with the target in the next stack.
				assertReachStackerYardShift(context, _1Rehandle);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);

				prepareContainers(inContext, _rehandleContainerAndPosPair1);

				prepareContainers(inContext,
						_nonRehandleContainerAndPosPair1,
						_nonRehandleContainerAndPosPair2,
						_nonRehandleContainerAndPosPair3,
						_nonRehandleContainerAndPosPair4,
						_nonRehandleContainerAndPosPair5,
						_nonRehandleContainerAndPosPair6,
						_nonRehandleContainerAndPosPair7,
						_nonRehandleContainerAndPosPair8,
						_nonRehandleContainerAndPosPair9,
						_nonRehandleContainerAndPosPair10);

				prepareContainers(inContext, _desiredContainerAndPosPair);

				moveContainers(inContext);
			}

			// The rehandle container and the target are placed first, and then ten non-rehandle
			// containers fill the remaining slots.
			private void moveContainers(@NotNull IEcn4Context inContext) {
				// REH00000001 at N5113.D, top tier, next to the target.
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.D",        inContext);
				DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5114.D",        inContext);

				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A",        inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A",        inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A",        inContext);

				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B",        inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B",        inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B",        inContext);

				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7, "N5115.C",        inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey8, "N5114.C",        inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey9, "N5113.C",        inContext);
				// NON00000010 at N5115.D is level with the target as well, on its other side, and
				// it is not expected.
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey10, "N5115.D",       inContext);
			}
		}.initAndExecute();
	}

	/*
		N5115.D N5114.D N5113.D
		N5115.C N5114.C N5113.C
		N5115.B N5114.B N5113.B
		N5115.A N5114.A N5113.A

		targ cnt DES00000001 at N5115.A
		rehandles 9992 at N5115.B, 9991 at N5114.B
	*/
	@Test
	public void testTargetAt1stTierOf1stColumnHas2Rehandles() {
		// Same slots and expectation as testRehd_13, but the containers are prepared in a
		// different order: non-rehandle, then target, then rehandles.
		new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// Two keys: N5114.B first, then N5115.B.
				assertReachStackerYardShift(context, _2Rehandles);
			}

			// Only four containers are created, so tier A of N5113 and everything above tier B
			// stay empty.
			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);

				// The creation order of the prepareContainers calls differs from the other tests,
				// while each pair still gets its own position key: 9701, 9800, 9991 and 9992.
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2);

				moveContainers(inContext);
			}

			// Target at N5115.A, one neighbour at N5114.A, and rehandle containers at N5115.B and
			// N5114.B.
			private void moveContainers(@NotNull IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A",        inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A",        inContext);
				// REH00000002 goes on the target and REH00000001 goes to N5114.B. The expected
				// order still begins with REH00000001, so the container at N5114.B must come out
				// first.
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5115.B",        inContext);
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5114.B",        inContext);
			}
		}.initAndExecute();
	}

	/////////////////////////////////////////////
	private void prepareReachStacker720(@NotNull IEcn4Context inContext) {
		// Che values are written as a metafield map. Kind and operating mode are stored as the
		// enum ordinal widened to long, so reordering the constants of CheKind or CheOperatingMode
		// would change the numbers written here.
		final Map<MetafieldId, Object> map = new HashMap<>();
		map.put(CheBizMetafield.CHE_KIND, (long) CheKind.REACHSTACKER.ordinal());
		map.put(CheBizMetafield.CHE_OPERATING_MODE, (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
		// Writes the map under natural key 720. The lookup right after confirms an object exists
		// under that key before any container is created.
		DomainModelTestUtil.update(_reachStackerNaturalKey720, map, inContext);

		Che theChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_reachStackerNaturalKey720, inContext);
		assertNotNull(theChe);
	}

	// Creates one position and one container per pair, in argument order. With no pairs the loop
	// does nothing. A null key or position key fails the assertions before anything is created for
	// that pair.
	private void prepareContainers(@NotNull IEcn4Context inContext, @NotNull DoubleValue<ContainerNaturalKey, Long>... inContainerAndPosPairs) {
		for (DoubleValue<ContainerNaturalKey, Long> containerAndPosPair : inContainerAndPosPairs) {
			final ContainerNaturalKey containerNaturalKey = containerAndPosPair.getFirst();
			final Long positionKey = containerAndPosPair.getSecond();

			// Each pair must carry both parts, because the position key doubles as the container's
			// position reference below.
			assertNotNull(containerNaturalKey);
			assertNotNull(positionKey);

			// A slot in none of the three tested stacks. New containers start here and only enter
			// a tested layout when a test's moveContainers places them.
			final String defaultContainerLoc = "N5036.A";
			// The position is created first, under the pair's key, because the container created
			// next refers to it through CONTAINER_POSITION_GKEY.
			DomainModelTestUtil.createNewContainerPosition(
					inContext,
					positionKey,
					Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_SLOT, defaultContainerLoc));

			// Field values for the new container. The tests later find it by the
			// ContainerNaturalKey whose string value is written as its equipment id.
			final Map<MetafieldId, Object> containerValues = new HashMap<>();
			containerValues.put(ContainerArgoBizMetafield.EQUIPMENT_ID, containerNaturalKey.value());
			containerValues.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, positionKey);

			// Creates the container with positionKey as its first argument, the same key used to
			// create the position above.
			DomainModelTestUtil.createNewContainer(inContext, positionKey, containerValues);
			// Sets the slot through the same helper each moveContainers uses, so every container
			// starts at N5036.A before it is moved.
			DomainModelTestUtil.updateContainerPosition(containerNaturalKey, defaultContainerLoc, inContext);
		}
	}
	// Runs the three checks inside a read action on inContext: find the target's section, get the
	// calculator for that section, then compare the shift list with the expected keys. Passing no
	// keys means an empty list is expected.
	private void assertReachStackerYardShift(
		@NotNull final IEcn4Context inContext,
		@NotNull final ContainerNaturalKey... inExpectedRehandleContainerNaturalKeys)
	{
		// The run method does all the work. execute returns the ActionResult that run was given.
		ActionResult<Void> actionResult = new AbstractReadAction<Void>(inContext)
		{
			@Override
			protected void run(ActionResult<Void> inResult)
			{
				// get YardSection
				XpsYardSection desiredContainerYardSection = assertYardSection(inContext);

				// get YardShiftCalculator
				IYardShiftCalculator yardShiftCalculator = assertYardtShiftCalculator(
					desiredContainerYardSection,
					inContext);

				// get rehandle list, compare with expected
				assertYardShifts(yardShiftCalculator, inContext, inExpectedRehandleContainerNaturalKeys);
			}
		}.execute();
		// Raises any exception recorded in actionResult, so a failure captured while the action
		// ran reaches the test once execute returns.
		actionResult.throwExceptionIfExists();
	}

	// Finds the target's yard section. Its slot is looked up as a bin in the yard model, the bin
	// must be an XpsYardStack, and the stack's parent section is returned. So it depends on
	// moveContainers having put the target into a tested slot.
	private XpsYardSection assertYardSection(@NotNull final IEcn4Context inContext)
	{
		// get the yard model
		IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();
		// The yard model comes from the context's storage index manager. Without it no bin or
		// section could be found.
		assertNotNull(xpsYardModel);

		// get the section that contains the desired container
		Container desiredContainer =
			DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_desiredContainerNaturalKey_____, inContext);
		// The target is looked up by its natural key. If prepareContainers was not called for it,
		// this assertion fails.
		Assert.assertNotNull(desiredContainer);

		// The slot string, such as N5115.A, is what the bin lookup below resolves.
		String locSlot = desiredContainer.getLocSlot();
		// Resolves the slot string to a bin in the yard model. The checks below require the result
		// to be a stack.
		IXpsYardBin theBin = xpsYardModel.getBinFromSlot(locSlot);
		assertNotNull(theBin);
		// The cast below needs an XpsYardStack, so this check turns any other kind of bin into an
		// assertion failure instead of a ClassCastException.
		assertTrue(theBin instanceof XpsYardStack);

		// The stack's parent section is the one handed to the calculator manager, so the
		// calculator is chosen by where the target stands.
		XpsYardSection xpsYardSection = ((XpsYardStack) theBin).getParentSection();
		assertNotNull(xpsYardSection);
		assertNotNull(xpsYardSection);

		return xpsYardSection;
	}

	// Asks the manager from the extension registry for its default calculator for stacker 720 and
	// the given section. It expects the section that assertYardSection found for the target.
	private IYardShiftCalculator assertYardtShiftCalculator(
		@NotNull final XpsYardSection inDesiredContainerYardSection,
		@NotNull final IEcn4Context inContext)
	{
		// get reach stacker
		Che theReachStacker =
			DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_reachStackerNaturalKey720, inContext);
		assertNotNull(theReachStacker);

		// get YardShiftCalculator instance, for the given section
		IExtensionManagerRegistry managerRegistry = inContext.getExtensionManagerRegistry();
		IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
		// getDefault takes the stacker, the section and the context. The calculator returned can
		// therefore depend on both the equipment and the section.
		IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theReachStacker, inDesiredContainerYardSection, inContext);
		assertNotNull(yardShiftCalculator);

		return yardShiftCalculator;
	}

	// Runs the calculator for stacker 720 and the target. It then checks the first element of the
	// returned triple against the expected keys, by count and by position.
	private void assertYardShifts(
		@NotNull final IYardShiftCalculator inYardShiftCalculator,
		@NotNull final IEcn4Context inContext,
		@NotNull final ContainerNaturalKey... inExpectedRehandleContainerNaturalKeys)
	{
		// get reach stacker
		Che theReachStacker =
			DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_reachStackerNaturalKey720, inContext);
		// The stacker is fetched again here rather than passed in, so it must still exist under
		// key 720 inside the read action.
		assertNotNull(theReachStacker);

		// get the desired container
		Container desiredContainer =
			DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_desiredContainerNaturalKey_____, inContext);
		// The target passed to createShiftList is the same one whose section chose the calculator.
		assertNotNull(desiredContainer);

		// calculate rehandle list
		TripleValue<Set<Container>, Long, Long> shifts = inYardShiftCalculator.createShiftList(theReachStacker,
																							  desiredContainer);

		// assert
		final Set<Container> actualRehandleList = shifts.getFirst();
		// Only the set is checked. The two Long values of the triple are not inspected.
		assertNotNull(actualRehandleList);
		// The size is checked first, so the loop below never calls next past the end. With three
		// expected keys and two actual containers, the test fails here rather than with a
		// NoSuchElementException. With no expected keys, the set must be empty.
		assertEquals(inExpectedRehandleContainerNaturalKeys.length, actualRehandleList.size());

		// The set's own iteration order is compared against the expected array. For _2Rehandles,
		// the first container the set yields must be REH00000001.
		Iterator<Container> actualRehandleIterator = actualRehandleList.iterator();
		for (ContainerNaturalKey expectedRehandleNaturalKey : inExpectedRehandleContainerNaturalKeys)
		{
			Container actualRehandleContainer = actualRehandleIterator.next();
			// Compares natural keys, not container objects. The element at index i must carry the
			// i-th expected key, or the test fails.
			assertEquals(expectedRehandleNaturalKey, actualRehandleContainer.getNaturalKey());
		}
	}
}
