package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Test class for CARMG truck dispatch form id SA.
 */
@Test(groups = "xmlrdt")
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
	private ContainerNaturalKey _tailContainerNaturalKey=ContainerNaturalKey.get("TAIL0000001");
	private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
	private static final ContainerNaturalKey[] TAIL_CONTAINER_NATURAL_KEYS = new ContainerNaturalKey[]{
			ContainerNaturalKey.get("TAIL0000001"),
			ContainerNaturalKey.get("DAIL0000001")
	};

	/**
	 * Verify truck dispatch to the transfer points at both ends of the CARMG block, for inbound and
	 * outbound moves, cab and tail positions and both driving directions.
	 */
	@Test(enabled = true)
	public void testSingleExtremeUTRCases() {
		//1st column is the driving direction
		//2nd column is the handled yard position
		//3rd column is the cab or tail position on the truck
		//4th column is the valid park position
		//5th column is an invalid park position
		Object[][] testDatas = new Object[][]{
				{"Ascend", "A01A.1", "Cab ", "AL01", "AL02"},
				{"Ascend", "A01A.1", "Tail", "AL01", "AL02"},
				{"Ascend", "A32A.1", "Cab ", "AL32", "AL31"},
				{"Ascend", "A32A.1", "Tail", "AL32", "AL31"},
				{"Decend", "A01A.1", "Cab ", "AL01", "AL02"},
				{"Decend", "A01A.1", "Tail", "AL01", "AL02"},
				{"Decend", "A32A.1", "Cab ", "AL32", "AL31"},
				{"Decend", "A32A.1", "Tail", "AL32", "AL31"},
		};

		//Different vehicle arrivals
		for (boolean isOutBound : new boolean[]{true, false}) {
			//Different handled pos
			for (Object[] testData : testDatas) {
				int item = 0;
				// Each row is read in column order by a running index, so the five reads must stay
				// in the same order as the columns of testDatas.
				final boolean ascending = "Ascend".equals(testData[item++]);
				final String from = (String) testData[item++];
				// The literal has a trailing space to match the padded "Cab " column; "Cab"
				// without it would read every row as a tail position.
				final boolean inCab = "Cab ".equals(testData[item++]);
				final String validParkPos = (String) testData[item++];
				final String invalidParkPos = (String) testData[item++];
				// A fresh template is built and run for every row and both arrival kinds, so no
				// parameter or yard state carries over between the sixteen combinations.
				CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

					@Override
					protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
						IEcn4Context context = inBootstrap.getContext();

						//Dispatch GenCHS = 0
						DomainObjectHandlerTestUtil.setSharedParameterValue(
								inBootstrap.getContext(), "ECPRM1",
								EcParameter.GEN_CHS.getLiteral(), "0");

						//Dispatch Ascend = 0
						DomainObjectHandlerTestUtil.setSharedParameterValue(
								inBootstrap.getContext(), "ECPRM1",
								EcParameter.ASC_DRT.getLiteral(), "0");

						//Dispatch TrkSSQ = 1 when exactly one of cab and outbound holds
						DomainObjectHandlerTestUtil.setSharedParameterValue(
								inBootstrap.getContext(), "ECPRM1",
								EcParameter.TRK_SSQ.getLiteral(), (inCab ^ isOutBound) ? "1" : "0");

						// Both the AW and AL blocks get the same block type and drive direction,
						// so the dispatch sees one consistent setting whichever block it picks.
						for (String carmgTZBlock : new String[]{"AW", "AL"}) {
							WorkFlowTestUtil.setYardBlockType(
									carmgTZBlock, 19, inBootstrap.getContext());

							// The ascending rows map to the logical traffic flow and the
							// descending rows to the anti-logical flow.
							WorkFlowTestUtil.setDriveDirection(
									carmgTZBlock, (ascending) ?
											IXpsYardBlock.BLOCK_TRAFFIC_FLOW_LOGICAL :
											IXpsYardBlock.BLOCK_TRAFFIC_FLOW_ANTI_LOGICAL,
									inBootstrap.getContext());
						}

						//Prepare the move
						TripleValue<IKeyHolder<WorkInstruction>, String, String> move;
						// An outbound move starts at the handled position and ends at B20A.1, and
						// an inbound move runs the other way, so the handled position is always
						// the yard end in the CARMG block.
						if (isOutBound) {
							//From handled pos to "B20A.1"
							move = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, from, "B20A.1");
						} else {
							//From "B20A.1" to handled pos
							move = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "B20A.1", from);
						}
						prepareMoves(Arrays.asList(move), context);

						//Dispatch the work instruction to CHE 701
						TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
								new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, !isOutBound);
						// The Boolean is true for inbound moves, so the truck is dispatched laden
						// only when it brings the container to the yard.
						prepareAndDispatchUTRs(Arrays.asList(dispatch), context);

						//Progress the truck to the AL block
						progressUpdate(CHE_701_NK, "AL", isOutBound ?
								"FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST", !isOutBound, context);
						// The first 2609 request must come back with the lane confirmation form
						// before the parked position is checked.
						assertMessageRequestResponseXPath(
								"<message type='2609'  MSID='8'>" +
										"  <che CHID='701'/>" +
										"</message>",
								"/message[@formId='FORM_CONFIRM_TRUCK_LANE']", context);

						// The expected position is the "from" side for outbound and the "to" side
						// for inbound, so the valid park position is always checked on the yard
						// end of the move.
						assertMessageRequestResponseXPath(
								"<message type='2609'  MSID='8'>" +
										"  <che CHID='701'/>" +
										"</message>",
								"//position[@type='" + ((isOutBound) ? "from" : "to") +
										"'][@PPOS='" + validParkPos + "']", context);

						// Confirming the wrong park position has to be rejected with a message
						// naming the valid one before the valid position is confirmed.
						progressUpdateToInvalidTP(CHE_701_NK, invalidParkPos, invalidParkPos, "FORM_CONFIRM_TRUCK_LANE", !isOutBound,
								"'" + invalidParkPos + "' is Invalid, Try: '" + validParkPos + "'", context);

						//Confirm position
						progressUpdateToTP(CHE_701_NK, validParkPos, validParkPos, validParkPos,
								"AL", !isOutBound, true, CAB_1_KEY_HOLDER, context);
					}
				};
				template.initAndExecute();
			}
		}
	}

	/**
	 * Verify dispatching utr to an inbound 2x20 with the block in logical driving direction.
	 */
	@Test(enabled = true)
	public void test2x20InboundUTRLogical() {
		//Inbound 2x20
		final String tailContainerToPos = "A03A.1";
		final String tailContainerTzParkPos = "AL03";

		Object[][] testDatas = new Object[][]{
				//Test case 1. TZ still exists but no valid pos behind, PARKED required.
				{"A03B.1", WhatShouldHappen.UtrRemainAtExistingTP},

				//Test case 2. TZ exists but requires driving to the next tier- UTR not on.
				{"A09A.1", WhatShouldHappen.UtrDriveToNewTPSlot},

				//Test case 3. TZ moved outside landside track.
				//UTR not on.
				{"A02B.1", WhatShouldHappen.UtrExitTZCompletely},

				//Test case 4. TZ made it past the yard block map - sanity test case.
				{"D03A.1", WhatShouldHappen.UtrExitTZCompletely},

		};

		// Each tail container key runs the same rows, and the key is stored in a shared field that
		// the template reads while it runs.
		for (ContainerNaturalKey tailContainerNaturalKey : TAIL_CONTAINER_NATURAL_KEYS) {
			CarmgCacheTemplate template = new InBoundCacheTemplate(
					TestConfiguration.PEELPORT_CARMG,
					testDatas, tailContainerToPos,
					tailContainerTzParkPos, IXpsYardBlock.BLOCK_TRAFFIC_FLOW_LOGICAL);
			// The field is set after the template is built, so the template must read it only
			// during initAndExecute.
			_tailContainerNaturalKey = tailContainerNaturalKey;
			template.initAndExecute();
		}
		// The shared key is reset to its first value so later tests in the same instance start
		// from the default tail container.
		_tailContainerNaturalKey = TAIL_CONTAINER_NATURAL_KEYS[0];
	}

	/**
	 * Verify dispatching utr to an inbound 2x20 with the block in anti-logical driving direction.
	 */
	@Test(enabled = true)
	public void test2x20InboundUTRAntiLogical() {
		//Inbound 2x20
		final String tailContainerToPos = "A03A.1";
		final String tailContainerTzParkPos = "AL03";

		Object[][] testDatas = new Object[][]{
				//Test case 1. TZ still exists but no valid pos behind, PARKED required.
				{"A03B.1", WhatShouldHappen.UtrRemainAtExistingTP},

				//Test case 2. TZ exists but requires driving to the next tier- UTR not on.
				{"A01A.1", WhatShouldHappen.UtrDriveToNewTPSlot},

				//Test case 3. TZ moved outside landside track.
				//UTR not on.
				{"A04B.1", WhatShouldHappen.UtrExitTZCompletely},

				//Test case 4. TZ moved outside landside track.
				{"A04B.1", WhatShouldHappen.UtrExitTZCompletely},

				//Test case 5. TZ made it past the yard block map - sanity test case.
				{"D03A.1", WhatShouldHappen.UtrExitTZCompletely}
		};

		// This test runs only with the default tail container key, not the whole
		// TAIL_CONTAINER_NATURAL_KEYS list.
		CarmgCacheTemplate template = new InBoundCacheTemplate(
				TestConfiguration.PEELPORT_CARMG,
				testDatas, tailContainerToPos, tailContainerTzParkPos, IXpsYardBlock.BLOCK_TRAFFIC_FLOW_ANTI_LOGICAL);
		template.initAndExecute();
	}

	/**
	 * Verify dispatching utr to an outbound 2x20 with the block in logical driving direction.
	 */
	@Test(enabled = true)
	public void test2x20OutboundUTRLogical() {
		//Outbound 2x20
		//Set CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL to 0
		System.setProperty(
				"com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL",
				"0");

		final String tailContainerToPos = "A04B.1";
		final String tailContainerTzParkPos = "AL04";

		Object[][] testDatas = new Object[][]{
				//Test case 1. TZ still exists but no valid pos behind, PARKED required.
				{"A04A.1", WhatShouldHappen.UtrRemainAtExistingTP},

				//Test case 2. TZ exists but requires driving to the next tier- UTR not on.
				{"A09A.1", WhatShouldHappen.UtrDriveToNewTPSlot},

				//Test case 3. Both TZ and container have made it outside landside track - UTR not on.
				{"A02B.1", WhatShouldHappen.UtrExitTZCompletely},

				//Test case 4. Both TZ and container have made it outside landside track.
				{"A03B.1", WhatShouldHappen.UtrExitTZCompletely},

				//Test case 5. Both TZ and container have made it past the yard block map - sanity test case.
				{"D03A.1", WhatShouldHappen.UtrExitTZCompletely}

		};

		// Each tail container key runs the same rows, and the shared field is reset to its first
		// value after the loop.
		for (ContainerNaturalKey tailContainerNaturalKey : TAIL_CONTAINER_NATURAL_KEYS) {
			CarmgCacheTemplate template = new OutboundCacheTemplate(
					TestConfiguration.PEELPORT_CARMG,
					testDatas, tailContainerToPos,
					tailContainerTzParkPos, IXpsYardBlock.BLOCK_TRAFFIC_FLOW_LOGICAL);
			_tailContainerNaturalKey = tailContainerNaturalKey;
			template.initAndExecute();
		}
		_tailContainerNaturalKey = TAIL_CONTAINER_NATURAL_KEYS[0];
	}

	/**
	 * Verify dispatching utr to an outbound 2x20 with the block in anti-logical driving direction.
	 */
	@Test(enabled = true)
	public void test2x20OutboundUTRAntiLogical() {
		//Outbound 2x20
		final String tailContainerToPos = "A03A.1";
		final String tailContainerTzParkPos = "AL03";

		Object[][] testDatas = new Object[][]{
				//Test case 1. TZ still exists but no valid pos behind, PARKED required.
				{"A03B.1", WhatShouldHappen.UtrRemainAtExistingTP},

				//Test case 2. TZ exists but requires driving to the next tier- UTR not on.
				{"A01A.1", WhatShouldHappen.UtrDriveToNewTPSlot},

				//Test case 3. TZ moved outside landside track.
				//UTR not on.
				{"A04B.1", WhatShouldHappen.UtrExitTZCompletely},

				//Test case 4. TZ made it past the yard block map - sanity test case.
				{"D03A.1", WhatShouldHappen.UtrExitTZCompletely}
		};

		// This test runs only with the default tail container key.
		CarmgCacheTemplate template = new OutboundCacheTemplate(
				TestConfiguration.PEELPORT_CARMG,
				testDatas, tailContainerToPos, tailContainerTzParkPos, IXpsYardBlock.BLOCK_TRAFFIC_FLOW_ANTI_LOGICAL);
		template.initAndExecute();
	}

	/**
	 * Moves the work instruction's container to the given slot in the cache, then applies the TKPS
	 * value to it through EcOperations.
	 */
	protected void completeMoveOntoUTR(@NotNull final IKeyHolder<WorkInstruction> inWi1KeyHolder,
									   final int inTkps, @NotNull final String inContainerLocSlot,
									   @NotNull final IEcn4Context inContext) {
		Container unit;
		AbstractWriteAction<IUnit> action = new AbstractWriteAction<IUnit>(inContext) {
			@Override
			protected void run(ActionResult<IUnit> inResult) {
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWi1KeyHolder.getKey(), inContext);
				IUnit unit = wi.getUnit();
				// A unit that is not a container keeps its position, but it is still returned as
				// the result.
				if(unit != null && unit.isAContainer()){
					Container container = (Container) unit;
					ContainerPosition containerPosition = container.getContainerPosition();
					IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
					containerPosition.setLocSlot(inContainerLocSlot);
					containerPositionMapper.update(
							containerPosition, Updater.CACHE);
				}
				inResult.setResultValue(wi.getUnit());
			}
		};
		ActionResult<IUnit> result = action.execute();
		result.throwExceptionIfExists();
		// The cast fails with a ClassCastException when the unit is not a container, which stops
		// the method before the TKPS update.
		unit = (Container) result.getResultValue();
		// The TKPS update is not public, so it is invoked reflectively
		Method processContainerMovementUpdateTkpsValues =
				Ecn4Util.findMethod(EcOperations.class, "processContainerMovementUpdateTkpsValues");
		// The method is not public, so access has to be opened before it can be invoked.
		processContainerMovementUpdateTkpsValues.setAccessible(true);

		EcOperations ecOperations =
				EcOperations.getECOperations(CarmgDirectionKind.FromCARMGBlock, inContext);
		// Failures from the reflective call are swallowed, so a failing TKPS update does not fail
		// the test here.
		try {
			processContainerMovementUpdateTkpsValues.invoke(ecOperations,
					Integer.toString(inTkps), null, unit);
		} catch (IllegalAccessException | InvocationTargetException e) {
		}
	}

	/**
	 * Puts the work instruction's container into the yard at its slot, with the move stage set to
	 * CARRY_UNDERWAY first.
	 */
	protected void completeInboundMove(@NotNull final IKeyHolder<WorkInstruction> inWi1KeyHolder,
									   @NotNull final IEcn4Context inContext) {
		AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
			@Override
			protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWi1KeyHolder.getKey(), inContext);
				WorkExecution workExecution = wi.getWorkExecution();
				// The stage is written to the cache before inventory so that inventoryContainer
				// sees a move that is already underway.
				workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, true);
				IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
				workExecutionMapper.update(workExecution, Updater.CACHE);
				Container cntr = (Container) wi.getUnit();

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertNotNull(cntr);
				String slot = wi.getLocSlot();
				TestCase.assertNotNull(slot);

				// The overrides let the inventory go through without a validation check and
				// without moving the CHE.
				EcOperations operations = new EcOperations(inContext) {
					@Override
					public boolean validateInventoryUpdateAllowed(@NotNull Container inContainer, @NotNull Che inChe, @NotNull String inLocSlot) {
						return true;
					}

					@Override
					protected boolean updateCheLocation() {
						return false;
					}
				};
				operations.inventoryContainer(che, Arrays.asList(cntr), slot, null, null, WorkInstructionMoveKind.YARD, false);
			}
		};
		ActionResult<Void> result = action.execute();
		result.throwExceptionIfExists();
	}

	/**
	 * The expected result for a test data row once the tail container has been handled.
	 */
	private enum WhatShouldHappen {
		UtrRemainAtExistingTP,
		UtrDriveToNewTPSlot,
		UtrExitTZCompletely
	}

	/**
	 * Cache template for a 2x20 truck move in the CARMG transfer zone, run once per test data row.
	 */
	private abstract class CarmgCacheTemplate extends CacheTemplate {
		private final Object[][] _testData;
		private final String _tailContainerToPos;
		private final String _tailContainerTZParkPos;
		private final String _tailContainerFromTZPos;
		/**
		 * A tolerance of zero decking rows means a position off by even one row does not count as
		 * a match.
		 */
		private final int _deckingRowTolerance = 0;
		private final Character _drivingDirection;

		protected abstract String getFormTruckTo();

		protected abstract String getFormTruckAt();

		protected abstract WorkExecutionMoveStage cabContainerMoveStageWhenTailContainerCompleted();

		protected abstract String getOverallSuccessForm();

		protected abstract void verifyOverallSuccess(@NotNull XmlTree inXmlTree) throws SAXException, IOException,
				XpathException;

		protected abstract boolean isInbound();

		protected abstract String getTrkSSQ();

		private CarmgCacheTemplate(@NotNull TestConfiguration inTestConfiguration, @NotNull Object[][] inTestData,
								   @NotNull String inTailContainerToPos, @NotNull String inTailContainerTZParkPos,
								   Character inDrivingDirection) {
			super(inTestConfiguration);
			_testData = inTestData;
			_tailContainerToPos = inTailContainerToPos;
			// The tail container's transfer zone slot is derived from its yard position when the
			// template is built.
			_tailContainerFromTZPos = getTPSlotFromToPos(_tailContainerToPos);
			_tailContainerTZParkPos = inTailContainerTZParkPos;
			_drivingDirection = inDrivingDirection;
		}
	}
}
