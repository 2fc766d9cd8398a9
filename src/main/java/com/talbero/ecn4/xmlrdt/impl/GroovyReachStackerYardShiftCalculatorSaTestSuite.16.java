package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"core"})
public class GroovyReachStackerYardShiftCalculatorSaTestSuite extends Ecn4TestCase {

	// Fixed equipment IDs. The prefix groups each container by role (REH rehandle, DES target, NON
	// bystander), so failures read clearly.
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
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey9 = ContainerNaturalKey.get("NON00000009");
	private final ContainerNaturalKey _nonRehandleContainerNaturalKey10 = ContainerNaturalKey.get("NON00000010");

	// The Long in each pair is the container-position key used when the container is created. The
	// rehandle keys (9991-9993), the target key (9800) and the non-rehandle keys (9701-9710) must
	// not overlap.
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair1   = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey1___, 9991L);
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair2   = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey2___, 9992L);
	private final DoubleValue<ContainerNaturalKey, Long> _rehandleContainerAndPosPair3   = new DoubleValue<ContainerNaturalKey, Long>(_rehandleContainerNaturalKey3___, 9993L);
	private final DoubleValue<ContainerNaturalKey, Long> _desiredContainerAndPosPair    = new DoubleValue<ContainerNaturalKey, Long>(_desiredContainerNaturalKey_____, 9800L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair1 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey1, 9701L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair2 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey2, 9702L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair3 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey3, 9703L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair4 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey4, 9704L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair5 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey5, 9705L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair6 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey6, 9706L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair7 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey7, 9707L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair8 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey8, 9708L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair9 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey9, 9709L);
	private final DoubleValue<ContainerNaturalKey, Long> _nonRehandleContainerAndPosPair10 = new DoubleValue<ContainerNaturalKey, Long>(_nonRehandleContainerNaturalKey10, 9710L);

	/////////////////////////////////////////////
	//
	// Reach Stacker Yard Shift rehandle tests
	private final ContainerNaturalKey[] _1Rehandle  = {_rehandleContainerNaturalKey1___};
	// Expected rehandle lists for assertReachStackerYardShift. The order follows the key numbers,
	// not the order in which the moves are made.
	private final ContainerNaturalKey[] _2Rehandles = {_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___};
	private final ContainerNaturalKey[] _3Rehandles = {_rehandleContainerNaturalKey1___, _rehandleContainerNaturalKey2___, _rehandleContainerNaturalKey3___};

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
		// Each test builds its own cache from the same configuration and sets up all state inside
		// execute, so tests do not share yard state.
		new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				// The yard must be fully built before this assertion runs, because the shift
				// calculation reads the current positions.
				assertReachStackerYardShift(context, _3Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				// The reach stacker is set up first so that its kind and mode are in place before
				// any container exists.
				prepareReachStacker720(inContext);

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

				// Positions are set only after every container exists, so each stack is built on
				// top of already-created records.
				moveContainers(inContext);
			}

			private void moveContainers(@NotNull IEcn4Context inContext) {
				// Tiers run A (ground) to D (top). With the target at N5115.D, the expected
				// rehandles are the three containers at N5113.D, N5113.C and N5114.D. N5113.D
				// lacks a container in column N5113 and N5114 stays short of D, so only these
				// three count.
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5113.D", inContext);
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5113.C", inContext);
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey3___, "N5114.D", inContext);
				// The target is placed after its rehandles but before the bystanders; the stacks
				// are filled tier by tier below it.
				DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.D", inContext);

				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5115.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey2, "N5114.A", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey3, "N5113.A", inContext);

				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey4, "N5115.B", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey5, "N5114.B", inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey6, "N5113.B", inContext);

				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey7, "N5115.C", inContext);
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
		new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepare(context);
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

			private void moveContainers(@NotNull IEcn4Context inContext) {
				// Only N5113.D counts as a rehandle here, even though N5115.D next to the target
				// is also occupied (by NON00000010). That shows one side of the target is not
				// treated as blocking.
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
				// This fills the last D-tier slot, so the target at N5114.D has top-tier
				// neighbours on both sides.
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
		new CacheTemplate(TestConfiguration.PONL_RS_REHANDLE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				prepare(context);
				assertReachStackerYardShift(context, _2Rehandles);
			}

			private void prepare(@NotNull IEcn4Context inContext) {
				prepareReachStacker720(inContext);

				// Creation order differs from placement order here. Only the final slots from
				// moveContainers decide the outcome.
				prepareContainers(inContext, _nonRehandleContainerAndPosPair1);
				prepareContainers(inContext, _desiredContainerAndPosPair);
				prepareContainers(inContext, _rehandleContainerAndPosPair1, _rehandleContainerAndPosPair2);

				moveContainers(inContext);
			}

			private void moveContainers(@NotNull IEcn4Context inContext) {
				// The target is on the ground tier of N5115. The containers right above it
				// (N5115.B) and diagonally above (N5114.B) are the expected rehandles, while
				// N5114.A beside it is not.
				DomainModelTestUtil.updateContainerPosition(_desiredContainerNaturalKey_____, "N5115.A",        inContext);
				DomainModelTestUtil.updateContainerPosition(_nonRehandleContainerNaturalKey1, "N5114.A",        inContext);
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey2___, "N5115.B",        inContext);
				DomainModelTestUtil.updateContainerPosition(_rehandleContainerNaturalKey1___, "N5114.B",        inContext);
			}
		}.initAndExecute();
	}

	/////////////////////////////////////////////
	private void prepareReachStacker720(@NotNull IEcn4Context inContext) {
		// Kind and operating mode are stored as long ordinals, so reordering either enum changes
		// what these values mean.
		final Map<MetafieldId, Object> map = new HashMap<>();
		map.put(CheBizMetafield.CHE_KIND, (long) CheKind.REACHSTACKER.ordinal());
		map.put(CheBizMetafield.CHE_OPERATING_MODE, (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
		DomainModelTestUtil.update(_reachStackerNaturalKey720, map, inContext);

		// Checks that reach stacker 720 exists after the update. Without this, a missing CHE would
		// surface only later as a confusing assertion failure.
		Che theChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_reachStackerNaturalKey720, inContext);
		assertNotNull(theChe);
	}

	// Creates each container on its own position record, keyed by the pair's Long, first parked at
	// a shared staging slot; the test then moves it to its real yard slot. Every position key must
	// be distinct, because the same key serves as the position gkey and as the container's
	// creation key.
	private void prepareContainers(@NotNull IEcn4Context inContext, @NotNull DoubleValue<ContainerNaturalKey, Long>... inContainerAndPosPairs) {
		for (DoubleValue<ContainerNaturalKey, Long> containerAndPosPair : inContainerAndPosPairs) {
			final ContainerNaturalKey containerNaturalKey = containerAndPosPair.getFirst();
			final Long positionKey = containerAndPosPair.getSecond();

			assertNotNull(containerNaturalKey);
			assertNotNull(positionKey);

			// All containers start in this slot, away from the N5113-N5115 stacks, so no container
			// affects the stacks until moveContainers places it.
			final String defaultContainerLoc = "N5036.A";
			DomainModelTestUtil.createNewContainerPosition(
					inContext,
					positionKey,
					Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_SLOT, defaultContainerLoc));

			final Map<MetafieldId, Object> containerValues = new HashMap<>();
			containerValues.put(ContainerArgoBizMetafield.EQUIPMENT_ID, containerNaturalKey.value());
			containerValues.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, positionKey);

			DomainModelTestUtil.createNewContainer(inContext, positionKey, containerValues);
			// This re-placement at the staging slot ties the new container to a yard location. It
			// has to come before the test's own updateContainerPosition calls, which then move it
			// into the stack under test.
			DomainModelTestUtil.updateContainerPosition(containerNaturalKey, defaultContainerLoc, inContext);
		}
	}
}
