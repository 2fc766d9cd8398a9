package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IExtensionManagerRegistry;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IYardShiftCalculator;
import com.talbero.ecn4.model.api.IYardShiftCalculatorManager;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;
import java.util.Iterator;
import java.util.Set;

import junit.framework.Assert;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests for reach stacker yard shift calculation. Holds helper methods that locate the desired
 * container's yard section, obtain a shift calculator, and verify the rehandle list it produces,
 * together with the shared test fixture keys and positions.
 */
@Test(groups = "core")
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase
{
	/**
	 * Runs the full check for one scenario: the desired container's section is found, the
	 * calculator for reach stacker "720" is obtained from it, and its rehandle list is compared
	 * with the given keys in the given order. Passing no keys asserts an empty rehandle list.
	 */
	private void assertReachStackerYardShift(
		@NotNull final IEcn4Context inContext,
		@NotNull final ContainerNaturalKey... inExpectedRehandleContainerNaturalKeys)
	{
		// All three steps run inside one read action, so every domain lookup and the calculation
		// share the same context. The anonymous action is built and executed right here.
		ActionResult<Void> actionResult = new AbstractReadAction<Void>(inContext)
		{
			// Failures inside run surface through the action result rather than directly, so the
			// assertions here rely on the rethrow after execute.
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
		// Without this call, an assertion failure or exception raised inside run would stay in the
		// result and the test could pass silently.
		actionResult.throwExceptionIfExists();
	}

	/**
	 * Resolves the yard section holding the desired container. Fails if the yard model, the
	 * container, its bin or the parent section is missing, or if the bin is not a stack.
	 */
	private XpsYardSection assertYardSection(@NotNull final IEcn4Context inContext)
	{
		// get the yard model
		IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();
		assertNotNull(xpsYardModel);

		// get the section that contains the desired container
		Container desiredContainer =
			DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_desiredContainerNaturalKey_____, inContext);
		Assert.assertNotNull(desiredContainer);

		// The container's slot string is the only link from the domain container to the yard model
		// bin, so the fixture must place the desired container in a valid slot.
		String locSlot = desiredContainer.getLocSlot();
		IXpsYardBin theBin = xpsYardModel.getBinFromSlot(locSlot);
		assertNotNull(theBin);
		// This check must stay ahead of the cast below; without it a non-stack bin would end in a
		// ClassCastException instead of an assertion failure.
		assertTrue(theBin instanceof XpsYardStack);

		// The parent section is cast to XpsYardSection because the calculator manager takes that
		// concrete type.
		XpsYardSection xpsYardSection = (XpsYardSection) ((XpsYardStack) theBin).getParentSection();
		assertNotNull(xpsYardSection);
		assertNotNull(xpsYardSection);

		return xpsYardSection;
	}

	/**
	 * Picks the calculator the manager returns by default for this reach stacker and section. The
	 * result depends on both, so a different machine key or section may yield another calculator.
	 */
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
		// The section passed in must be the one holding the desired container, otherwise the
		// calculator is built for the wrong area of the yard.
		IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(theReachStacker, inDesiredContainerYardSection, inContext);
		assertNotNull(yardShiftCalculator);

		return yardShiftCalculator;
	}

	/**
	 * Compares the calculator's rehandle set with the expected keys element by element, in
	 * iteration order. The check passes only if the returned set iterates in the same order as the
	 * expected array, so an unordered set with the right members can still fail.
	 */
	private void assertYardShifts(
		@NotNull final IYardShiftCalculator inYardShiftCalculator,
		@NotNull final IEcn4Context inContext,
		@NotNull final ContainerNaturalKey... inExpectedRehandleContainerNaturalKeys)
	{
		// get reach stacker
		Che theReachStacker =
			DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_reachStackerNaturalKey720, inContext);
		// The reach stacker and desired container are looked up again here by the same keys used
		// above, so both methods see the same objects within the action.
		assertNotNull(theReachStacker);

		// get the desired container
		Container desiredContainer =
			DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_desiredContainerNaturalKey_____, inContext);
		assertNotNull(desiredContainer);

		// calculate rehandle list
		TripleValue<Set<Container>, Long, Long> shifts = inYardShiftCalculator.createShiftList(theReachStacker,
																							  desiredContainer);

		// assert
		final Set<Container> actualRehandleList = shifts.getFirst();
		assertNotNull(actualRehandleList);
		// The size check comes first, so the loop below never calls next past the end of the
		// iterator and a length mismatch is reported as a count failure.
		assertEquals(inExpectedRehandleContainerNaturalKeys.length, actualRehandleList.size());

		Iterator<Container> actualRehandleIterator = actualRehandleList.iterator();
		for (ContainerNaturalKey expectedRehandleNaturalKey : inExpectedRehandleContainerNaturalKeys)
		{
			Container actualRehandleContainer = actualRehandleIterator.next();
			// Compared by natural key, so expected arrays must list keys in the exact order the
			// calculator produces them.
			assertEquals(expectedRehandleNaturalKey, actualRehandleContainer.getNaturalKey());
		}
	}

	/**
	 * Every lookup of the reach stacker in this suite uses this key, so the fixture must contain a
	 * Che with it.
	 */
	private final CheNaturalKey _reachStackerNaturalKey720  = CheNaturalKey.get("720");

	/**
	 * Rehandle keys run REH00000001 to REH00000009 and pair one to one with position keys 9991 to
	 * 9999.
	 */
	private final ContainerNaturalKey _rehandleContainerNaturalKey1___  = ContainerNaturalKey.get("REH00000001");
	private final ContainerNaturalKey _rehandleContainerNaturalKey2___  = ContainerNaturalKey.get("REH00000002");
	private final ContainerNaturalKey _rehandleContainerNaturalKey3___  = ContainerNaturalKey.get("REH00000003");
	private final ContainerNaturalKey _rehandleContainerNaturalKey4___  = ContainerNaturalKey.get("REH00000004");
	private final ContainerNaturalKey _rehandleContainerNaturalKey5___  = ContainerNaturalKey.get("REH00000005");
	private final ContainerNaturalKey _rehandleContainerNaturalKey6___  = ContainerNaturalKey.get("REH00000006");
	private final ContainerNaturalKey _rehandleContainerNaturalKey7___  = ContainerNaturalKey.get("REH00000007");
	private final ContainerNaturalKey _rehandleContainerNaturalKey8___  = ContainerNaturalKey.get("REH00000008");
	private final ContainerNaturalKey _rehandleContainerNaturalKey9___  = ContainerNaturalKey.get("REH00000009");

	/**
	 * The single desired container; every scenario computes rehandles for this key.
	 */
	private final ContainerNaturalKey _desiredContainerNaturalKey_____  = ContainerNaturalKey.get("DES00000001");
	/**
	 * Non-rehandle keys NON00000001 to NON00000011 pair with position keys 9701 to 9711.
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
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey10 = ContainerNaturalKey.get("NON00000010");
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey11 = ContainerNaturalKey.get("NON00000011");

	/**
	 * Position keys fall in three disjoint ranges: 9701 to 9711 non-rehandle, 9800 desired, 9991
	 * to 9999 rehandle. Reusing a value across ranges would tie two containers to one position.
	 */
	private final static long REHANDLE_CONTAINER_POS_KEY_1 = 9991L;
	private final static long REHANDLE_CONTAINER_POS_KEY_2 = 9992L;
	private final static long REHANDLE_CONTAINER_POS_KEY_3 = 9993L;
	private final static long REHANDLE_CONTAINER_POS_KEY_4 = 9994L;
	private final static long REHANDLE_CONTAINER_POS_KEY_5 = 9995L;
	private final static long REHANDLE_CONTAINER_POS_KEY_6 = 9996L;
	private final static long REHANDLE_CONTAINER_POS_KEY_7 = 9997L;
	private final static long REHANDLE_CONTAINER_POS_KEY_8 = 9998L;
	private final static long REHANDLE_CONTAINER_POS_KEY_9 = 9999L;

	private final static long DESIRED_CONTAINER_POS_KEY = 9800L;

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

	/**
	 * Each pair binds a container key to its position key, e.g. REH00000001 to 9991, so fixtures
	 * can place containers by pair.
	 */
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1 =
		new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey1___, REHANDLE_CONTAINER_POS_KEY_1);

	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2 =
		new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey2___, REHANDLE_CONTAINER_POS_KEY_2);

	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3 =
		new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey3___, REHANDLE_CONTAINER_POS_KEY_3);

	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair4 =
		new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey4___, REHANDLE_CONTAINER_POS_KEY_4);

	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair5 =
		new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey5___, REHANDLE_CONTAINER_POS_KEY_5);

	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair6 =
		new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey6___, REHANDLE_CONTAINER_POS_KEY_6);

	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair7 =
		new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey7___, REHANDLE_CONTAINER_POS_KEY_7);

	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair8 =
		new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey8___, REHANDLE_CONTAINER_POS_KEY_8);

	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair9 =
		new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey9___, REHANDLE_CONTAINER_POS_KEY_9);

	/**
	 * The desired container's pair binds DES00000001 to 9800.
	 */
	private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair =
		new DoubleValue<ContainerNaturalKey, Long>(_desiredContainerNaturalKey_____, DESIRED_CONTAINER_POS_KEY);

	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1 =
		new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey1, NON_REHANDLE_CONTAINER_POS_KEY_1);

	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2 =
		new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey2, NON_REHANDLE_CONTAINER_POS_KEY_2);

	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair3 =
		new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey3, NON_REHANDLE_CONTAINER_POS_KEY_3);

	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair4 =
		new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey4, NON_REHANDLE_CONTAINER_POS_KEY_4);

	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair5 =
		new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey5, NON_REHANDLE_CONTAINER_POS_KEY_5);

	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair6 =
		new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey6, NON_REHANDLE_CONTAINER_POS_KEY_6);

	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair7 =
		new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey7, NON_REHANDLE_CONTAINER_POS_KEY_7);

	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair8 =
		new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey8, NON_REHANDLE_CONTAINER_POS_KEY_8);

	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair9 =
		new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey9, NON_REHANDLE_CONTAINER_POS_KEY_9);

	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair10 =
		new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey10, NON_REHANDLE_CONTAINER_POS_KEY_10);

	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair11 =
		new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey11, NON_REHANDLE_CONTAINER_POS_KEY_11);

	/**
	 * Slot names. The first number in each name selects the slot number part, _01 to N5115, _02 to
	 * N5114 and _03 to N5113; the second selects the suffix, _01 to .A through _04 to .D.
	 */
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

	/**
	 * Expected rehandle arrays grow by one key each, always starting from REH00000001 in ascending
	 * order, so a scenario expecting n rehandles must produce them in that same order.
	 */
	private final ContainerNaturalKey[] _1Rehandle = new ContainerNaturalKey[] { _rehandleContainerNaturalKey1___ };

	private final ContainerNaturalKey[] _2Rehandles = new ContainerNaturalKey[] { _rehandleContainerNaturalKey1___,
																			  _rehandleContainerNaturalKey2___ };

	private final ContainerNaturalKey[] _3Rehandles = new ContainerNaturalKey[] { _rehandleContainerNaturalKey1___,
																			  _rehandleContainerNaturalKey2___,
																			  _rehandleContainerNaturalKey3___ };

	private final ContainerNaturalKey[] _4Rehandles = new ContainerNaturalKey[] { _rehandleContainerNaturalKey1___,
																			  _rehandleContainerNaturalKey2___,
																			  _rehandleContainerNaturalKey3___,
																			  _rehandleContainerNaturalKey4___ };

	private final ContainerNaturalKey[] _5Rehandles = new ContainerNaturalKey[] { _rehandleContainerNaturalKey1___,
																			  _rehandleContainerNaturalKey2___,
																			  _rehandleContainerNaturalKey3___,
																			  _rehandleContainerNaturalKey4___,
																			  _rehandleContainerNaturalKey5___ };

	private final ContainerNaturalKey[] _6Rehandles = new ContainerNaturalKey[] { _rehandleContainerNaturalKey1___,
																			  _rehandleContainerNaturalKey2___,
																			  _rehandleContainerNaturalKey3___,
																			  _rehandleContainerNaturalKey4___,
																			  _rehandleContainerNaturalKey5___,
																			  _rehandleContainerNaturalKey6___ };

	private final ContainerNaturalKey[] _7Rehandles = new ContainerNaturalKey[] { _rehandleContainerNaturalKey1___,
																			  _rehandleContainerNaturalKey2___,
																			  _rehandleContainerNaturalKey3___,
																			  _rehandleContainerNaturalKey4___,
																			  _rehandleContainerNaturalKey5___,
																			  _rehandleContainerNaturalKey6___,
																			  _rehandleContainerNaturalKey7___ };

	private final ContainerNaturalKey[] _8Rehandles = new ContainerNaturalKey[] { _rehandleContainerNaturalKey1___,
																			  _rehandleContainerNaturalKey2___,
																			  _rehandleContainerNaturalKey3___,
																			  _rehandleContainerNaturalKey4___,
																			  _rehandleContainerNaturalKey5___,
																			  _rehandleContainerNaturalKey6___,
																			  _rehandleContainerNaturalKey7___,
																			  _rehandleContainerNaturalKey8___ };

	private final ContainerNaturalKey[] _9Rehandles = new ContainerNaturalKey[] { _rehandleContainerNaturalKey1___,
																			  _rehandleContainerNaturalKey2___,
																			  _rehandleContainerNaturalKey3___,
																			  _rehandleContainerNaturalKey4___,
																			  _rehandleContainerNaturalKey5___,
																			  _rehandleContainerNaturalKey6___,
																			  _rehandleContainerNaturalKey7___,
																			  _rehandleContainerNaturalKey8___,
																			  _rehandleContainerNaturalKey9___ };
}
