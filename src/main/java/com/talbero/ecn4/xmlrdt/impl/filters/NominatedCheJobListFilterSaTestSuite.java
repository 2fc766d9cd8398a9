/*
 * Checks which rail load and rail discharge work instructions the context's default job list
 * filter accepts for CHE "720". The nested bootstrap sets a system property that names the filter
 * class. Each test builds a CacheTemplate whose execute step stages containers, work instructions,
 * CHE zones and parameters through the shared helpers. It then calls setContext and init on the
 * filter before asking testAccept, which runs accept inside a read action. All tests share the
 * same container natural keys and three fixed work instruction keys, so they rewrite those records
 * rather than create new ones. The CHE's point-of-work link is set by prepareData, cleared by
 * prepareRMGs and set again by prepareRailDischargeTestData, so a test that needs the link must
 * call them in that order.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.impl.JobListFilterManager;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtRequestProcessor;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.ContainerSparcsBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.StackStatusBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import com.talbero.xpscache.constants.RailConeStatus;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.intellij.lang.annotations.Language;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.testng.annotations.Test;

/**
 * Each test method builds its own CacheTemplate and bootstrap. The private helpers below are
 * shared by all tests and act on the key fields declared at the end of the class.
 */
public class NominatedCheJobListFilterSaTestSuite extends Ecn4TestCase
{
	/**
	 * Tests the rail cones rules of the filter for rail load moves.
	 */
	@Test()
	public void testNominatedCheJobListFilterAcceptRailConesLoadCase()
	{
		// The anonymous template supplies the bootstrap hook and the test body; it is run only by
		// the initAndExecute call at the end of the method.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{

			@Override
			protected Ecn4Bootstrap createBootStrap()
			{
				// The nested bootstrap enables extensions and sets the default job list filter
				// property while the context starts; getNominatedCheJobListFilter then asks that
				// context for its default filter.
				return new NominatedCheJobListFilterSaTestSuite.NominatedCheJobListFilterTestBootStrap(getTestConfiguration());
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();
				// Creates car "Indigo" on inbound train "MYTRAIN1" with 3 platforms, a
				// NUM_20S_PER_PLATFORM of 2 and 2 tiers high. The car slots used below, such as
				// "Indigo.1T1" and "Indigo.1B1", belong to this car, so it is created before any
				// move is prepared.
				NominatedCheJobListFilterSaTestSuite.this.createRailCar(-5001L, -5001L, "Indigo", "MYTRAIN1", "", 3L, 2L, 2L, context);
				// prepareMoves nominates CHE 720 on all three instructions before prepareRMGs
				// changes that CHE's kind and logs it in. prepareRMGs also clears the CHE's
				// "_powRef" and "_pow", and the last step sets the POW again through an update.
				prepareMoves(context);
				NominatedCheJobListFilterSaTestSuite.this.prepareRMGs(context);
				prepareTestDataAndTestJobListFilter(context);
			}
			// Restores what an earlier table row may have changed. The two bottom-tier containers
			// go back to their yard slots and all three work executions return to CARRY_READY, so
			// each row starts from the same uncompleted moves.
			private void resetWorkExecution(IEcn4Context inContext)
				{
					//Reset Container and WorkExecution positions
					DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303A16.B", inContext);
					// Only containers 2 and 3 are reset. The row loop never moves container 1 onto
					// the car, so it keeps yard slot "303A16.A" from prepareMoves.
					DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "303A16.C", inContext);
					//Reset WorkExecution statuses (MoveStageEnum)
					AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext)
						{
							@Override
							protected void run(ActionResult<Void> inResult) throws Throwable
							{
								// The stage changes run inside a write action. Each instruction
								// and its execution are asserted present before the stage is set.
								WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
								TestCase.assertNotNull(wi1);
								WorkExecution we = wi1.getWorkExecution();
								TestCase.assertNotNull(we);
								// The isComplete check confirms the reset took effect. An earlier
								// row may have completed this move through
								// assertCompleteWorkInstruction.
								we.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
								TestCase.assertFalse(we.isComplete());

								WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
								TestCase.assertNotNull(wi2);
								we = wi2.getWorkExecution();
								TestCase.assertNotNull(we);
								we.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
								TestCase.assertFalse(we.isComplete());

								WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
								TestCase.assertNotNull(wi3);
								we = wi3.getWorkExecution();
								TestCase.assertNotNull(we);
								we.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
								TestCase.assertFalse(we.isComplete());
							}
						};
					// The write action runs here, and its result is checked with
					// throwExceptionIfExists before the row continues.
					ActionResult<Void> actionResult = testAction.execute();
					actionResult.throwExceptionIfExists();
				}

		// Stages three rail load (RLOD) moves nominated to CHE 720. Container 1 goes from
		// "303A16.A" to top-tier slot "Indigo.1T1", and containers 2 and 3 go from "303A16.B" and
		// "303A16.C" to bottom-tier slots "Indigo.1B1" and "Indigo.1B2".
		private void prepareMoves(IEcn4Context inContext)
		{
			Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
			TestCase.assertNotNull(liftChe);
			// These block types and the AF to AG transfer zone association match the discharge
			// cones test. prepareRailDischargeTestData gives block AE type 7 instead of 3.
			WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
			WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
			WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
			setTransferZoneAssociation("AF", "AG", inContext);
			Map<MetafieldId, Object> cntrValues;
			cntrValues = new HashMap<>();
			// Container 1 gets equipment type "40ST" and only a position update. Containers 2 and
			// 3 get "20ST", and their location type 'Y' and slot id go into the container fields
			// as well as the position.
			cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
			DomainModelTestUtil.update(_containerNaturalKey1, cntrValues, inContext);
			DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A16.A", inContext);

			cntrValues = new HashMap<>();
			cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
			cntrValues.put(ContainerSparcsBizMetafield.LOC_TYPE, 'Y');
			cntrValues.put(ContainerSparcsBizMetafield.LOC_ID, "303A16.B");
			DomainModelTestUtil.update(_containerNaturalKey2, cntrValues, inContext);
			DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "303A16.B", inContext);

			cntrValues = new HashMap<>();
			cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
			cntrValues.put(ContainerSparcsBizMetafield.LOC_TYPE, 'Y');
			cntrValues.put(ContainerSparcsBizMetafield.LOC_ID, "303A16.C");
			DomainModelTestUtil.update(_containerNaturalKey3, cntrValues, inContext);
			DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "303A16.C", inContext);

			Map<MetafieldId, Object> wiValues = new HashMap<>();
			// The same single-entry map is applied to all three instructions, so each one names
			// CHE 720 as its nominated CHE.
			wiValues.put(WorkInstructionBizMetafield.NOMINATED_CHE, liftChe.getKey());
			DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues, inContext);
			DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues, inContext);
			DomainModelTestUtil.update(_workInstructionKeyHolder3, wiValues, inContext);
			// The prepareMove arguments are container, instruction and move kind, then the from
			// type and slot, then the to type and slot. Here 'Y' goes with the yard slots and 'R'
			// with the car slots.
			WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _workInstructionKeyHolder1,
										 WorkInstructionMoveKind.RLOD, 'Y', "303A16.A",
										 'R', "Indigo.1T1", inContext);

			WorkFlowTestUtil.prepareMove(_containerNaturalKey2, _workInstructionKeyHolder2,
										 WorkInstructionMoveKind.RLOD, 'Y', "303A16.B",
										 'R', "Indigo.1B1", inContext);
			WorkFlowTestUtil.prepareMove(_containerNaturalKey3, _workInstructionKeyHolder3,
										 WorkInstructionMoveKind.RLOD, 'Y', "303A16.C",
										 'R', "Indigo.1B2", inContext);
		}

		// Creates a CHE zone and makes POW K33 a rail point of work attached to CHE 720. It then
		// initialises the filter once and walks the eight-row table, asking the filter about all
		// three instructions in every row.
		private void prepareTestDataAndTestJobListFilter(IEcn4Context inContext)
				throws Exception
				{
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
					TestCase.assertNotNull(che);

					List<PointOfWork> pointOfWorkList = new ArrayList<>();
					Map<MetafieldId, Object> values = new HashMap<>();
					//Che Zone for CHE that encompass the slots that are used.
					values.put(CheZoneBizMetafield.CHE_ID, 50L);
					values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
					values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
					values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
					values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
					values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
					values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
					values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
					values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
					DomainModelTestUtil.createNewCheZone(values, inContext);

					// K33 is marked as a rail POW and set as the CHE's POW through a normal
					// update, which replaces the POW fields prepareRMGs cleared. K33 is the only
					// entry in the POW list passed to accept.
					PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_K_33_KEY, inContext);
					TestCase.assertNotNull(pointOfWork);
					DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, Boolean.TRUE), inContext);
					DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
					pointOfWorkList.add(pointOfWork);

					// setContext is called before init, as in every test. The one initialised
					// filter answers every row, and the per-row changes are made to the cached
					// objects without initialising it again.
					IJobListFilter filter = NominatedCheJobListFilterSaTestSuite.this.getNominatedCheJobListFilter(inContext);
					filter.setContext(inContext);
					filter.init();
					//Each row: field names, RL_CONES, cone status and incompatibility reason per tier,
					//expected top tier result, expected bottom tier result, bottom tier completed
					Object[][] testValues = new Object[][]
							{
									{"_carrierIncompatibilityReason", "_railConeStatus", "1", (long)RailConeStatus.NO_CONES.toSerialValue(), (long)CarrierIncompatibilityReason.NONE.toSerialValue(), // top tier
											(long)RailConeStatus.UNLOCKED_CONES.toSerialValue(), (long)CarrierIncompatibilityReason.NONE.toSerialValue(), // bottom tier 1
											(long)RailConeStatus.UNLOCKED_CONES.toSerialValue(), (long)CarrierIncompatibilityReason.NONE.toSerialValue(), // bottom tier 2
											Boolean.TRUE, Boolean.FALSE, Boolean.TRUE},
									{"_carrierIncompatibilityReason", "_railConeStatus", "1", (long) RailConeStatus.UNKNOWN.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
											(long) RailConeStatus.UNLOCKED_CONES.toSerialValue(),  (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
											(long) RailConeStatus.UNLOCKED_CONES.toSerialValue(),  (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
											Boolean.TRUE, Boolean.FALSE, Boolean.TRUE},

									{"_carrierIncompatibilityReason", "_railConeStatus", "1", (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
											(long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
											(long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
											Boolean.FALSE, Boolean.TRUE, Boolean.FALSE},
									{"_carrierIncompatibilityReason", "_railConeStatus", "1", (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
											(long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
											(long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
											Boolean.FALSE, Boolean.TRUE, Boolean.FALSE},
									{"_carrierIncompatibilityReason", "_railConeStatus", "1", (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
											(long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
											(long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
											Boolean.FALSE, Boolean.FALSE, Boolean.TRUE},
									{"_carrierIncompatibilityReason", "_railConeStatus", "1", (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
											(long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
											(long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
											Boolean.FALSE, Boolean.FALSE, Boolean.TRUE},
									{"_carrierIncompatibilityReason", "_railConeStatus", "1", (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
											(long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
											(long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
											Boolean.FALSE, Boolean.FALSE, Boolean.TRUE},
									{"_carrierIncompatibilityReason", "_railConeStatus", "0", (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
											(long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
											(long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
											Boolean.FALSE, Boolean.TRUE, Boolean.FALSE},


							};
					// RL_CNTZLOD is set to "1" once for the whole table, while RL_CONES changes
					// per row from the third column. Both values go to the "ECPRM1" shared
					// parameter set.
					DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter
							.RL_CNTZLOD.getLiteral(), "1");

					Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
					TestCase.assertNotNull(container1);
					Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
					TestCase.assertNotNull(container2);
					Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
					TestCase.assertNotNull(container3);

					WorkInstruction wiTopTier1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
					TestCase.assertNotNull(wiTopTier1);
					WorkInstruction wiBottomTier1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
					TestCase.assertNotNull(wiBottomTier1);
					WorkInstruction wiBottomTier2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
					TestCase.assertNotNull(wiBottomTier2);
					// Worked rows. Row 0 has RL_CONES "1", top NO_CONES/NONE and bottoms
					// UNLOCKED_CONES/NONE with the placement flag true; the bottoms are placed and
					// completed, so top is expected accepted and bottoms rejected. Rows 2 and 4
					// both have NO_CONES/NONE everywhere and differ only in the flag. With the
					// bottoms left in the yard (row 2), top is rejected and bottoms accepted. With
					// them placed (row 4), all three are rejected.
					int testCount = 0;
					for (Object[] testValue : testValues)
					{
						String carrierIncompatibilityFieldName = (String)testValue[0];
						String railConeStatusFieldName = (String)testValue[1];
						String rlCones = (String)testValue[2];
						// The statuses and reasons are cast to Long and unboxed, which is why the
						// table casts every serial value to long. An int value there would make
						// this cast throw ClassCastException.
						long conesStatusTopTier = (Long)testValue[3];
						long carrierIncompatibilityReasonTopTier = (Long)testValue[4];
						long conesStatusBottomTier1 = (Long)testValue[5];
						long carrierIncompatibilityReasonBottomTier1 = (Long)testValue[6];
						long conesStatusBottomTier2 = (Long)testValue[7];
						long carrierIncompatibilityReasonBottomTier2 = (Long)testValue[8];
						boolean shouldSucceedTop = (Boolean)testValue[9];
						// One expected value serves both bottom-tier instructions, so the table
						// has no way to expect different answers for the two bottom tiers.
						boolean shouldSucceedBottom = (Boolean)testValue[10];
						boolean resetCntrPosition = (Boolean)testValue[11];

						DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter
								.RL_CONES.getLiteral(), rlCones);
						// The values are applied by field name through Ecn4Util.setValue on the
						// Container instances fetched before the loop. containerTestSetup instead
						// uses DomainModelTestUtil.update with metafields.
						Ecn4Util.setValue(container1, railConeStatusFieldName, conesStatusTopTier);
						Ecn4Util.setValue(container2, railConeStatusFieldName, conesStatusBottomTier1);
						Ecn4Util.setValue(container3, railConeStatusFieldName, conesStatusBottomTier2);
						Ecn4Util.setValue(container1, carrierIncompatibilityFieldName, carrierIncompatibilityReasonTopTier);
						Ecn4Util.setValue(container2, carrierIncompatibilityFieldName, carrierIncompatibilityReasonBottomTier1);
						Ecn4Util.setValue(container3, carrierIncompatibilityFieldName, carrierIncompatibilityReasonBottomTier2);

						// The messages only label the assertions; both bottom-tier messages follow
						// shouldSucceedBottom.
						String topTierMessage = shouldSucceedTop ? "Expecting to Accept Top Tier" : "Expecting to Reject Top Tier";
						String bottomTier1Message = shouldSucceedBottom ? "Expecting to Accept Bottom tier 1" :
												"Expecting to Reject Bottom Tier 1";
						String bottomTier2Message = shouldSucceedBottom ? "Expecting to Accept Bottom Tier 2" :
											"Expecting to Reject Bottom Tier 2";
						// The reset runs before the optional placement. A row whose flag is false
						// therefore always sees containers 2 and 3 in the yard and all three moves
						// at CARRY_READY, whatever the row before did.
						resetWorkExecution(inContext);
						// When the flag is set, the bottom-tier containers move onto their car
						// slots and their instructions are asserted complete before the filter is
						// asked about any tier.
						if(resetCntrPosition)
						{
							DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "Indigo.1B1", inContext);
							DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "Indigo.1B2", inContext);
							DomainModelTestUtil.assertCompleteWorkInstruction(_workInstructionKeyHolder2, inContext);
							DomainModelTestUtil.assertCompleteWorkInstruction(_workInstructionKeyHolder3, inContext);
							try
							{
								// Pauses 5000 ms after completing the bottom-tier moves. If the
								// thread is interrupted, the interrupt flag is restored and the
								// row goes on without the full wait.
								Thread.sleep(5000);
							}
							catch (InterruptedException ex)
							{
								Thread.currentThread().interrupt();
							}
						}

						// The logged index is zero-based. testCount advances only inside the PASS
						// line, after all three assertions of the row have passed.
						LOGGER.info(String.format("Test-RLOD-Cones (%d) Start", testCount));
						// Top tier first, then each bottom tier. All three checks use the same
						// CHE, POW list and filter instance.
						TestCase.assertEquals(topTierMessage, shouldSucceedTop , testAccept(che, wiTopTier1, pointOfWorkList, filter, inContext));
						TestCase.assertEquals(bottomTier1Message , shouldSucceedBottom, testAccept(che, wiBottomTier1 , pointOfWorkList, filter, inContext));
						TestCase.assertEquals(bottomTier2Message, shouldSucceedBottom , testAccept(che, wiBottomTier2 , pointOfWorkList, filter, inContext));
						LOGGER.info(String.format("Test-RLOD-Cones (%d) PASS", testCount++));
					}
				}
		};
		// The template is started only here, after both hooks are defined.
		template.initAndExecute();
	}

	/**
	 * Tests the rail cones rules of the filter for rail discharge moves.
	 */
	@Test()
	public void testNominatedCheJobListFilterAcceptRailConesDischargeCase()
	{
		// Same template shape as the load test, but here the car's bottom-tier containers hold
		// cone values and the top-tier discharge is checked.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{

			@Override
			protected Ecn4Bootstrap createBootStrap()
			{
				return new NominatedCheJobListFilterSaTestSuite.NominatedCheJobListFilterTestBootStrap(getTestConfiguration());
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception
			{
				// prepareData links CHE 720 to pool K32 and POW K32, and prepareRMGs is not
				// called. The CHE therefore keeps that POW and is not turned into an RMG in this
				// test.
				IEcn4Context context = inBootstrap.getContext();
				NominatedCheJobListFilterSaTestSuite.this.createRailCar(-5001L, -5001L, "Indigo", "MYTRAIN1", "", 3L, 2L, 2L, context);
				NominatedCheJobListFilterSaTestSuite.this.prepareData(context);
				WorkFlowTestUtil.setYardBlockType("AE", 3, context);
				WorkFlowTestUtil.setYardBlockType("AF", 8, context);
				WorkFlowTestUtil.setYardBlockType("AG", 3, context);
				setTransferZoneAssociation("AF", "AG", context);
				// The rail work queue is fetched by the fixed key -1928189951, the same key
				// prepareData and createRDSCWorkInstruction use.
				WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, context);
				TestCase.assertNotNull(railQueue);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);

				// Container 3 goes to bottom slot "Indigo.1B1" with type 'R' and id "MYTRAIN1".
				// The ContainerSparcs fields and the position record both get these values, and
				// the container gets no work instruction.
				Map<MetafieldId, Object> cntrValues3;
				cntrValues3 = new HashMap<>();
				cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
				cntrValues3.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
				cntrValues3.put(ContainerSparcsBizMetafield.LOC_ID, "MYTRAIN1");
				cntrValues3.put(ContainerSparcsBizMetafield.LOC_SLOT, "Indigo.1B1");
				DomainModelTestUtil.update(_containerNaturalKey3, cntrValues3, context);

				Map<MetafieldId, Object> cntrPosValues3 = new HashMap<>();
				cntrPosValues3.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrPosValues3.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrPosValues3.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B1");
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, cntrPosValues3, context);

				Map<MetafieldId, Object> cntrValues2;
				cntrValues2 = new HashMap<>();
				cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
				// For container 2 the ContainerPosition metafields are passed to the container
				// update. The position record is then updated separately with the same values at
				// "Indigo.1B2".
				cntrValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
				DomainModelTestUtil.update(_containerNaturalKey2, cntrValues2, context);

				Map<MetafieldId, Object> cntrPosValues2 = new HashMap<>();
				cntrPosValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrPosValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrPosValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, cntrPosValues2, context);


				// Instruction 2 becomes a rail discharge (RDSC) in the rail queue, nominated to
				// CHE 720. It gets move number 2.0, a null TRAN_GKEY, location 'Y'/"MAIN" and
				// chassis "CHZ00000001". Instruction 1 below gets identical values.
				Map<MetafieldId, Object> wiValues2 = new HashMap<> ();
				wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				wiValues2.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
				wiValues2.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
				wiValues2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
				wiValues2.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
				wiValues2.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
				wiValues2.put(WorkInstructionBizMetafield.NOMINATED_CHE, che.getKey());
				DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues2, context);

				// This prepareMove overload takes the container, its car slot, the instruction and
				// the yard target. Both instructions here target "303A16.A".
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "Indigo.1B2", _workInstructionKeyHolder2, "303A16.A", context);
				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
				TestCase.assertNotNull(wi2);

				// Container 1 is the "40ST" on top slot "Indigo.1T1". Its instruction wi1 is the
				// only one the loop asks the filter about.
				Map<MetafieldId, Object> cntrValues1;
				cntrValues1 = new HashMap<>();
				cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
				cntrValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
				DomainModelTestUtil.update(_containerNaturalKey1, cntrValues1, context);

				Map<MetafieldId, Object> cntrPosValues1 = new HashMap<>();
				cntrPosValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrPosValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrPosValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, cntrPosValues1, context);

				Map<MetafieldId, Object> wiValues1 = new HashMap<> ();
				wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
				wiValues1.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
				wiValues1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
				wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
				wiValues1.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
				wiValues1.put(WorkInstructionBizMetafield.NOMINATED_CHE, che.getKey());
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "Indigo.1T1", _workInstructionKeyHolder1, "303A16.A", context);
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				TestCase.assertNotNull(wi1);

				// Unlike the load test, the POW list holds K32, the POW prepareData linked to the
				// CHE.
				List<PointOfWork> pointOfWorkList = new ArrayList<>();
				PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(NominatedCheJobListFilterSaTestSuite.POINT_OF_WORK_NATURAL_KEY, context);
				pointOfWorkList.add(railPOW);

				IJobListFilter filter = getNominatedCheJobListFilter(context);
				filter.setContext(context);
				filter.init();
				// Only containers 2 and 3, the two on bottom slots, have their cone status and
				// reason changed per row. Container 1 keeps the values it already had.
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
				Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
				//Each row: field names, incompatibility reason, cone status, expected result
				Object[][] testValues = new Object[][]
						{
								{"_carrierIncompatibilityReason", "_railConeStatus",
										(long)CarrierIncompatibilityReason.NONE.toSerialValue(),
										(long)RailConeStatus.UNLOCKED_CONES.toSerialValue(), Boolean.TRUE},

								{"_carrierIncompatibilityReason", "_railConeStatus",
										(long)CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(),
										(long)RailConeStatus.UNLOCKED_CONES.toSerialValue(), Boolean.TRUE},

								{"_carrierIncompatibilityReason", "_railConeStatus",
										(long) CarrierIncompatibilityReason.NONE.toSerialValue(),
										(long)RailConeStatus.NO_CONES.toSerialValue(), Boolean.FALSE},
								{"_carrierIncompatibilityReason", "_railConeStatus",
										(long) CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue(),
										(long) RailConeStatus.LOCKED_CONES.toSerialValue(), Boolean.FALSE},
								{"_carrierIncompatibilityReason", "_railConeStatus",
										(long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
										(long) RailConeStatus.NO_CONES.toSerialValue(), Boolean.FALSE},
								{"_carrierIncompatibilityReason", "_railConeStatus",
										(long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(),
										(long) RailConeStatus.LOCKED_CONES.toSerialValue(), Boolean.FALSE}
						};

				// In this table the only rows expected to be accepted are the two with
				// UNLOCKED_CONES, paired with NONE and with RAIL_CONES_NEED_REMOVING.
				// RAIL_CONES_NEED_REMOVING with LOCKED_CONES, for example, is expected rejected.
				int testCount = 0;
				// RL_CONES is fixed at "1" for every row, unlike the load test, which varies it
				// per row. RL_CNTZLOD is not set in this test.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter
						.RL_CONES.getLiteral(), "1");
				for (Object[] testValue : testValues)
				{
					String carrierIncompatibilityReasonField = (String)testValue[0];
					String railConeStatusField = (String)testValue[1];
					long carrierIncompatibilityReason = (Long)testValue[2];
					long railConeStatus = (Long)testValue[3];
					boolean shouldSucceed = (Boolean)testValue[4];

					LOGGER.info(String.format("Start RDSD-CONES-TEST:  %d", testCount));
					// Both bottom containers get identical values in each row, so a row never
					// leaves them in different states.
					Ecn4Util.setValue(container2, carrierIncompatibilityReasonField, carrierIncompatibilityReason);
					Ecn4Util.setValue(container2, railConeStatusField, railConeStatus);
					Ecn4Util.setValue(container3, carrierIncompatibilityReasonField, carrierIncompatibilityReason);
					Ecn4Util.setValue(container3, railConeStatusField, railConeStatus);

					// Only wi1, the top-tier discharge, is checked; wi2 is staged but never passed
					// to the filter.
					TestCase.assertEquals(shouldSucceed, testAccept(che, wi1, pointOfWorkList, filter, context));
					LOGGER.info(String.format("Stop RDSD-CONES-TEST:  %d  PASS", testCount++));
				}
			}
		};
		template.initAndExecute();
	}

	/**
	 * Two 20' bottom tier rail discharges are accepted until a top tier container with its own discharge is added;
	 * then only the top tier discharge is accepted, and the bottom tier ones stay rejected after it is cleared.
	 */
	@Test
	public void testNominatedCheJobListFilterRailDischarge2x20BlockingTopTierContainer()
	{
		// Same template shape; this test checks how a container on the top slot affects two
		// bottom-tier discharges.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected Ecn4Bootstrap createBootStrap()
			{
				return new NominatedCheJobListFilterSaTestSuite.NominatedCheJobListFilterTestBootStrap(getTestConfiguration());
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception
			{
				// Setup runs in this order. The rail car comes first. containerTestSetup gives
				// four containers fixed types, NO_CONES, NONE and yard slots 330A01.A to 330A04.A.
				// prepareData links the CHE and shift. prepareRMGs makes CHE 720 a logged-in RMG
				// with its POW cleared. prepareRailDischargeTestData then restores that POW link.
				IEcn4Context context = inBootstrap.getContext();
				NominatedCheJobListFilterSaTestSuite.this.createRailCar(-5001L, -5001L, "Indigo", "MYTRAIN1", "", 3L, 2L, 2L, context);
				containerTestSetup(context);
				prepareData(context);
				prepareRMGs(context);
				prepareRailDischargeTestData(context);

				// All three fixed instructions lose their containers and get move number 0.0. Each
				// one starts empty until createRDSCWorkInstruction attaches a container again.
				clearWorkInstruction(_workInstructionKeyHolder1, context);
				clearWorkInstruction(_workInstructionKeyHolder2, context);
				clearWorkInstruction(_workInstructionKeyHolder3, context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);

				List<PointOfWork> pointOfWorkList = new ArrayList<>();
				PointOfWork railPOW =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, context);
				pointOfWorkList.add(railPOW);

				IJobListFilter filter = getNominatedCheJobListFilter(context);
				filter.setContext(context);
				filter.init();

				// Containers 3 and 4, both equipment type "2200" from containerTestSetup, go onto
				// the two bottom slots of the car.
				positionContainer(_containerNaturalKey3, 'R', "MYTRAIN1", "Indigo.1B1", context);
				positionContainer(_containerNaturalKey4, 'R', "MYTRAIN1", "Indigo.1B2", context);

				// Each discharge targets its own container's yard slot from containerTestSetup,
				// with move numbers 1.0 and 2.0. With nothing on a top slot, both are expected
				// accepted.
				createRDSCWorkInstruction(_containerNaturalKey3, _workInstructionKeyHolder1, 1.0, "330A03.A", che, context);
				createRDSCWorkInstruction(_containerNaturalKey4, _workInstructionKeyHolder2, 2.0, "330A04.A", che, context);

				WorkInstruction testWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				assertEquals(true , testAccept(che, testWI, pointOfWorkList, filter, context));
				testWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
				assertEquals(true , testAccept(che, testWI, pointOfWorkList, filter, context));

				// Container 1, type "4200", goes onto top slot "Indigo.1T1" with discharge move
				// 3.0. After that, both bottom-tier discharges are expected rejected and only the
				// top-tier one accepted.
				positionContainer(_containerNaturalKey1, 'R', "MYTRAIN1", "Indigo.1T1", context);
				createRDSCWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder3, 3.0, "330A01.A", che, context);
				testWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				assertEquals(false , testAccept(che, testWI, pointOfWorkList, filter, context));
				testWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
				assertEquals(false , testAccept(che, testWI, pointOfWorkList, filter, context));
				testWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
				assertEquals(true , testAccept(che, testWI, pointOfWorkList, filter, context));

				// Clearing instruction 3 only detaches container 1 from it; the container stays on
				// "Indigo.1T1", so both bottom-tier discharges are still expected rejected.
				clearWorkInstruction(_workInstructionKeyHolder3, context);
				testWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				assertEquals(false , testAccept(che, testWI, pointOfWorkList, filter, context));
				testWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
				assertEquals(false , testAccept(che, testWI, pointOfWorkList, filter, context));

			}
		};
		template.initAndExecute();
	}

	/**
	 * A 40' bottom tier rail discharge is accepted until a top tier container with its own discharge is added;
	 * then only the top tier discharge is accepted, and the bottom tier one stays rejected after it is cleared.
	 */
	@Test
	public void testNominatedCheJobListFilterRailDischarge1x40BlockingTopTierContainer()
	{
		// Same setup as the 2x20 test, but with one "4200" container on the bottom slot and
		// another above it.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected Ecn4Bootstrap createBootStrap()
			{
				return new NominatedCheJobListFilterSaTestSuite.NominatedCheJobListFilterTestBootStrap(getTestConfiguration());
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();
				NominatedCheJobListFilterSaTestSuite.this.createRailCar(-5001L, -5001L, "Indigo", "MYTRAIN1", "", 3L, 2L, 2L, context);
				containerTestSetup(context);
				prepareData(context);
				prepareRMGs(context);
				prepareRailDischargeTestData(context);

				// All three fixed instructions are emptied before any is rebuilt, as in the 2x20
				// test.
				clearWorkInstruction(_workInstructionKeyHolder1, context);
				clearWorkInstruction(_workInstructionKeyHolder2, context);
				clearWorkInstruction(_workInstructionKeyHolder3, context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);

				List<PointOfWork> pointOfWorkList = new ArrayList<>();
				PointOfWork railPOW =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, context);
				pointOfWorkList.add(railPOW);

				IJobListFilter filter = getNominatedCheJobListFilter(context);
				filter.setContext(context);
				filter.init();

				// Container 1 alone on bottom slot "Indigo.1B1", with discharge 1.0 back to
				// "330A01.A", is expected accepted.
				positionContainer(_containerNaturalKey1, 'R', "MYTRAIN1", "Indigo.1B1", context);

				createRDSCWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder1, 1.0, "330A01.A", che, context);
				WorkInstruction testWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				assertEquals(true , testAccept(che, testWI, pointOfWorkList, filter, context));

				// Container 2 goes onto top slot "Indigo.1T1". Its discharge 2.0 also targets
				// "330A01.A", the same yard slot as instruction 1.
				positionContainer(_containerNaturalKey2, 'R', "MYTRAIN1", "Indigo.1T1", context);

				createRDSCWorkInstruction(_containerNaturalKey2, _workInstructionKeyHolder2, 2.0, "330A01.A", che, context);

				// Once the top-tier discharge exists, the bottom one is expected rejected and the
				// top one accepted.
				testWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				assertEquals(false , testAccept(che, testWI, pointOfWorkList, filter, context));
				testWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
				assertEquals(true , testAccept(che, testWI, pointOfWorkList, filter, context));

				// Clearing instruction 2 leaves container 2 on the car, so the bottom discharge is
				// still expected rejected.
				clearWorkInstruction(_workInstructionKeyHolder2, context);
				testWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				assertEquals(false , testAccept(che, testWI, pointOfWorkList, filter, context));

			}
		};
		template.initAndExecute();
	}
	/**
	 * Checks that the filter rejects rail discharge jobs with an invalid nominated chassis plan.
	 */
	@Test
	public void testNominatedCheJobListFilterRailDischargeInvalidNominatedChassisPlan()
	{
		// Same setup as the other discharge tests, but with only one container and a discharge
		// target of "269A01.A".
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected Ecn4Bootstrap createBootStrap()
			{
				return new NominatedCheJobListFilterSaTestSuite.NominatedCheJobListFilterTestBootStrap(getTestConfiguration());
			}
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();
				NominatedCheJobListFilterSaTestSuite.this.createRailCar(-5001L, -5001L, "Indigo", "MYTRAIN1", "", 3L, 2L, 2L, context);
				containerTestSetup(context);
				prepareData(context);
				prepareRMGs(context);
				prepareRailDischargeTestData(context);

				// Only instructions 1 and 2 are cleared here. Instruction 3 keeps its fixture
				// values and is never checked.
				clearWorkInstruction(_workInstructionKeyHolder1, context);
				clearWorkInstruction(_workInstructionKeyHolder2, context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);

				List<PointOfWork> pointOfWorkList = new ArrayList<>();
				PointOfWork railPOW =  DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, context);
				pointOfWorkList.add(railPOW);

							IJobListFilter filter = getNominatedCheJobListFilter(context);
				filter.setContext(context);
				filter.init();

				// First case: container 1 sits on rail slot "Indigo.1B1" and its discharge targets
				// yard slot "269A01.A"; the filter is expected to reject it.
				positionContainer(_containerNaturalKey1, 'R', "MYTRAIN1", "Indigo.1B1", context);

				createRDSCWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder1, 1.0, "269A01.A", che, context);
				WorkInstruction testWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				assertEquals(false , testAccept(che, testWI, pointOfWorkList, filter, context));
				//Move the container to a yard slot
				positionContainer(_containerNaturalKey1, 'Y', "269A01.A", "269A01.A", context);
				// Second case reuses instruction 1. The container now sits in the yard at
				// "269A01.A", and the instruction is rebuilt as a rail-type discharge to
				// "330A01.A"; it is expected rejected too.
				createRDSCWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder1, 1.0, "330A01.A", che, context);
				WorkInstruction testWI1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				assertEquals(false , testAccept(che, testWI1, pointOfWorkList, filter, context));

			}
		};
		template.initAndExecute();
	}

	/**
	 * Checks that the filter rejects a rail load move whose rail slot is occupied.
	 * 1) creates a rail load move RLOD Y 33A01.A -> Orange.1B2 in the rail queue
	 * 2) creates a rail discharge move from Orange.1B2 in another queue
	 */
	@Test
	public void testNominatedCheJobListFilterRailLoadSlotOccupiedJobList()
	{
		// No rail car is created in this test. The filter is asked through the testAccept overload
		// that passes an empty POW list.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected Ecn4Bootstrap createBootStrap()
			{
				return new NominatedCheJobListFilterSaTestSuite.NominatedCheJobListFilterTestBootStrap(getTestConfiguration());
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				IEcn4Context context = inBootstrap.getContext();
				// prepareData runs first so CHE 720 has pool K32 and POW K32 before the moves and
				// zone are staged.
				NominatedCheJobListFilterSaTestSuite.this.prepareData(context);
				List<WorkInstruction> workInstructions = prepareOneLoadAndDischargeMoves(context);
				Che railChe = preareRailCheAndCheRange(context);
				IJobListFilter filter = getNominatedCheJobListFilter(context);
				filter.setContext(context);
				filter.init();
				validateRailLoad(workInstructions.get(0), railChe, filter, context);
			}

			//Creates 1 rail load and 1 rail discharge move
			private List<WorkInstruction> prepareOneLoadAndDischargeMoves(IEcn4Context inContext)
			{
				// Instruction 1 is a rail load from yard "33A01.A" to car slot "Orange.1B2" in
				// "Rail Queue". Instruction 2 is a rail discharge from that same slot to "R01-50"
				// in "Road Queue". Both moves involve car slot "Orange.1B2".
				List<WorkInstruction> workInstructions =  new ArrayList<>();
				//create rail Load move
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _workInstructionKeyHolder1, WorkInstructionMoveKind.RLOD, 'Y', "33A01.A",
							'R', "Orange.1B2", inContext);
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
																		_workInstructionKeyHolder1.getKey(), inContext);
				Assert.assertNotNull(wi1);
				WorkQueue railQueue1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueRailKey1, inContext);
				Assert.assertNotNull(railQueue1);
				// The queue name is read through wi1, the instance fetched before the update. The
				// assertion therefore also shows the update is visible through that already loaded
				// object.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue1.getKey()), inContext);
				Assert.assertNotNull(wi1.getQueue());
				Assert.assertEquals("WorkInstrution1 should be in rail queue1", railQueue1.getName(), wi1.getQueue().getName());
				workInstructions.add(wi1);
				//create rail discharge move
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, _workInstructionKeyHolder2, WorkInstructionMoveKind.RDSC, 'R',
							"Orange.1B2", 'Y', "R01-50", inContext);
				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
																		_workInstructionKeyHolder2.getKey(), inContext);
				Assert.assertNotNull(wi2);
				WorkQueue railQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueRailKey2, inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue2.getKey()), inContext);
				Assert.assertNotNull(wi2.getQueue());
				Assert.assertEquals("WorkInstrution2 should be in rail queue2", railQueue2.getName(), wi2.getQueue().getName());
				workInstructions.add(wi2);
				// The list order is load first, then discharge; execute takes index 0 as the load
				// to check.
				return workInstructions;
			}

			@NotNull
			private Che preareRailCheAndCheRange(IEcn4Context inContext)
			{
				//Allocate Rail CHE and CHE Range
				Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				Assert.assertNotNull(che1);
				Map<MetafieldId, Object> values = new HashMap<>();
				// The zone is keyed by the CHE's own id, not the fixed 50 used in the load test.
				// It selects block "RAIL", row 1, columns 41 to 80.
				values.put(CheZoneBizMetafield.CHE_ID, che1.getCheId());
				values.put(CheZoneBizMetafield.SEL_BLOCK, "RAIL");
				values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 1L);
				values.put(CheZoneBizMetafield.SEL_LAST_ROW, 1L);
				values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 41L);
				values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 80L);
				values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 1L);
				values.put(CheZoneBizMetafield.ORD_LAST_ROW, 1L);
				// The order range uses tracks 3 to 3 instead of columns.
				values.put(CheZoneBizMetafield.ORD_FIRST_TRACK, 3L);
				values.put(CheZoneBizMetafield.ORD_LAST_TRACK, 3L);
				DomainModelTestUtil.createNewCheZone(values, inContext);
				return che1;
			}

			private void validateRailLoad(WorkInstruction inWorkInstruction, Che inChe,
										  IJobListFilter inIJobListFilterilter,
												 IEcn4Context inContext)
			{
				String message1 = String.format("%s should not be on %s's job list - " +
												"the Slot is occupied", inWorkInstruction.toLogString(), inChe.getShortName());
				// The four-argument testAccept passes an empty POW list to accept, so only the CHE
				// and instruction inform the result.
				Assert.assertFalse(message1, testAccept(inChe, inWorkInstruction, inIJobListFilterilter, inContext));
			}
		};
		template.initAndExecute();
	}

	/**
	 * This test confirms that the nominated CHE filter does not accept a job when the stack status is MEN working
	 * or TEMP blocked
	 */
	@Test
	public void testTempBlockedAndMenWorkingJob()
	{
		// The three six-character strings are stored as-is in the stack status characters. The
		// test expects rejection for the first and third and acceptance for the all-blank one.
		final String menWorkingStatus = "XXXMXX";
		final String menNOTWorkingStatus = "      ";
		final String tempBlockedStatus = "XXXXXX";

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected Ecn4Bootstrap createBootStrap()
			{
				return new NominatedCheJobListFilterSaTestSuite.NominatedCheJobListFilterTestBootStrap(getTestConfiguration());
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				//Setup
				System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER", "com.talbero.ecn4.xmlrdt.impl.filters.NominatedCheJobListFilter");
				// Setup runs in this order: prepareData, the rail car, a rail load with CHE 720
				// nominated, then a CHE zone over block "R01". The stack status is created only
				// after the filter is initialised.
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				createRailCar(-5001L, -5001L, "Indigo", "MYTRAIN1", "", 3L, 2L, 2L, context);
				prepareRailLoadMovesFromTransferZoneToCar(context);
				Che railChe = getRailChe(context);
				allocateCheRange(railChe, context);
				IJobListFilter filter = getNominatedCheJobListFilter(context);
				filter.setContext(context);
				filter.init();

				//Test Setup - adding men working status
				setMenWorkingStackStatus(context);

				// The POW list passed to accept holds K31, not the K32 that prepareData links to
				// the CHE.
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY_K31, context);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				TestCase.assertNotNull(workInstruction);

				//Test1 : Men working job should NOT be on CHE's job list
				String menWorkingErrorMessage = String.format("%s should NOT be on %s's job list - stack status of the container position is MEN working", workInstruction.toLogString(), railChe.getShortName());
				// The same filter instance answers all three checks; it was initialised before the
				// stack status existed. Only the status characters of stack status 100 change
				// between checks.
				TestCase.assertFalse(menWorkingErrorMessage, testAccept(railChe, workInstruction, Collections.singletonList(pointOfWork), filter, context));

				//Test2 : When the stack status changes to blanks (Men not working) the job should be accepted by the filter
				updateStackStatus(menNOTWorkingStatus, 100L, context);
				// Blanking the status characters of the same record is expected to make the job
				// acceptable again.
				String errorMessage = String.format("%s should be on %s's job list - stack status of the container position is MEN \"not\" working", workInstruction.toLogString(), railChe.getShortName());
				TestCase.assertTrue(errorMessage, testAccept(railChe, workInstruction, Collections.singletonList(pointOfWork), filter, context));

				//Test3: Temp blocked job should NOT be on CHE's job list
				updateStackStatus(tempBlockedStatus, 100L, context);
				// The all-"X" status on the same record is expected to reject the job once more.
				String errorTempBlockedMessage = String.format("%s should NOT be on %s's job list - stack status of the container position is TEMP blocked", workInstruction.toLogString(), railChe.getShortName());
				TestCase.assertFalse(errorTempBlockedMessage, testAccept(railChe, workInstruction, Collections.singletonList(pointOfWork), filter, context));
			}

			private void prepareRailLoadMovesFromTransferZoneToCar(IEcn4Context inContext)
			{
				// Rail load from "R01-01" to car slot "Indigo.1B1" in "Rail Queue", nominated to
				// CHE 720. The queue is asserted through the instance fetched before the update.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _workInstructionKeyHolder1, WorkInstructionMoveKind.RLOD, 'Y', "R01-01",
							'R', "Indigo.1B1", inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkQueue railQueue1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueRailKey1, inContext);
				TestCase.assertNotNull(railQueue1);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue1.getKey())
						, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.NOMINATED_CHE, che.getKey()), inContext);
				TestCase.assertNotNull(workInstruction.getQueue());
				TestCase.assertEquals("WorkInstrution1 should be in rail queue1", railQueue1.getName(), workInstruction.getQueue().getName());
			}

			@NotNull
			private Che getRailChe(IEcn4Context inContext) throws Exception
			{
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(che);
				return che;
			}

			// Creates stack status 100 with the given stack identifier string, then sets its
			// characters to the men-working value. updateStackStatus later targets the same key
			// 100.
			private void setMenWorkingStackStatus(IEcn4Context inContext)
			{
				createStackStatus(100L, "R0101  ", inContext);
				StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(StackStatus.class, 100L, inContext);
				TestCase.assertNotNull(stackStatus);
				//Update statusStackChars to MenWorking
				DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, menWorkingStatus), inContext);

			}

			//update stackStatus parameters
			private void updateStackStatus(String inStatus, Long inKey, IEcn4Context inContext)
			{
				// The record is looked up by key and asserted present, so a wrong key fails here
				// rather than leaving the status unchanged.
				StackStatus stackStatus = DomainObjectHandlerTestUtil.getDomainObjectByKey(StackStatus.class, inKey, inContext);
				TestCase.assertNotNull(stackStatus);
				DomainModelTestUtil.update(stackStatus, Collections.singletonMap(StackStatusBizMetafield.STATUS_CHARS, inStatus), inContext);
			}

			// The zone covers block "R01", row 1 and columns 1 to 40 for both selection and order.
			private void allocateCheRange(@NotNull Che inChe, IEcn4Context inContext)
			{
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(CheZoneBizMetafield.CHE_ID, inChe.getCheId());
				values.put(CheZoneBizMetafield.SEL_BLOCK, "R01");
				values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 1L);
				values.put(CheZoneBizMetafield.SEL_LAST_ROW, 1L);
				values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 1L);
				values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 40L);
				values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 1L);
				values.put(CheZoneBizMetafield.ORD_LAST_ROW, 1L);
				values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 1L);
				values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 40L);
				DomainModelTestUtil.createNewCheZone(values, inContext);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Set Association between two specified block.
	 *
	 * @param inStackBlock - Stack Block
	 * @param inTZBlock - Transfer Zone block
	 * @param inContext - Context
	 */
	private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull
			IEcn4Context inContext)
	{
		// Takes the yard model from the context and adds a new association from the stack block to
		// the transfer zone block. The assert statement is evaluated only when the JVM runs with
		// assertions enabled.
		IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
		assert yardModel != null;
		IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
		XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock,inTZBlock);

		tzAssocManager.addRecord(xpsTransferZoneAssociation);
	}

	/**
	 * Ties CHE 720, pool K32 and POW K32 together. It then relates the first work shift owned by
	 * that POW to both the rail queue and the "yard-Admin" queue.
	 */
	private void prepareData(IEcn4Context inContext)
	{
		Che railCrane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
		assertNotNull(railCrane);
		Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
		assertNotNull(pool);
		DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

		PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
		assertNotNull(railPOW);

		// Dispatch mode MANUAL is stored as the enum ordinal widened to long. The POW is also
		// marked as a rail POW and given the pool as owner, and then the CHE's POW is set through
		// an update.
		DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
		DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, true), inContext);
		DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);
		DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);

		// The CHE's "_powRef" and "_pow" are also set by name to the POW object and its key.
		// prepareRMGs later resets both, and prepareRailDischargeTestData sets them again.
		Ecn4Util.setValue(railCrane, "_powRef", railPOW);
		Ecn4Util.setValue(railCrane, "_pow", railPOW.getKey());

		WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
		assertNotNull(railQueue);

		WorkQueue transQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
		assertNotNull(transQueue);

		IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();

		// The shifts are read inside a read action. The list is taken only after
		// throwExceptionIfExists has been called on the result.
		AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext)
		{
			@Override
			protected void run(ActionResult<List<WorkShift>> inResult)
			{
				inResult.setResultValue(workShiftMapper.getAll());
			}
		};
		final ActionResult<List<WorkShift>> actionResult1 = action.execute();
		actionResult1.throwExceptionIfExists();

		List<WorkShift> workShifts = actionResult1.getResultValue();

		// A null list, or no shift owned by the rail POW, leaves every shift and queue unchanged.
		if (workShifts != null)
		{
			for (WorkShift shift : workShifts)
			{
				if (railPOW.equalsByKey(shift.getOwnerPow()))
				{
					// Give the first shift of the rail POW a start time and duration and relate it to both queues
					Date now = new Date();
					// The start time is the current clock and the duration 3600. The break after
					// the first match leaves any later shifts of the same POW untouched.
					DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
					DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);

					DomainModelTestUtil.update(railQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
					DomainModelTestUtil.update(transQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
					break;
				}
			}
		}
	}

	/**
	 * Turns each listed CHE, here only "720", into an RMG with operating mode REQUIRE_HANDLER. It
	 * also clears its POW fields and logs it in through two XML RDT messages.
	 */
	private void prepareRMGs(IEcn4Context inContext) throws Exception
	{
		final String[] eqids = {"720"};
		for (final String eqid : eqids)
		{

			Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
			assertNotNull(liftChe);
			// Kind and mode are stored as enum ordinals widened to long. "_powRef" becomes null
			// and "_pow" 0, which undoes what prepareData set.
			Ecn4Util.setValue(liftChe, "_cheKind", (long)CheKind.RMG.ordinal());
			Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
			Ecn4Util.setValue(liftChe, "_powRef", null);
			Ecn4Util.setValue(liftChe, "_pow", 0L);

			loginRMG(inContext, liftChe.getShortName());
		}
	}
	/**
	 * Login a RMG
	 *
	 * @param inCheId Login Equipment
	 */
	private void loginRMG(IEcn4Context inContext, String inCheId)
	{
		// The FORM_LOGIN message goes first through loginEquipment, then FORM_UNAVAILABLE for the
		// same CHE. Both use message type 2632 and pool "UNASSIGNED", and they differ in form id
		// and AVAL ('L', then 'A').
		loginEquipment(inCheId, inContext);
		@Language("XML")
		String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
				"  <che CHID='" + inCheId + "'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che></message>";
		// Only a non-null response document is checked, not its content.
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Send request to RMG
	 *
	 * @return Output XML Document
	 */
	@Nullable
	private Document sendRequest(@NotNull String inInputMsg, @NotNull IEcn4Context inContext)
	{
		// Hands the XML to processRequest, which has already asserted the response tree is not
		// null, and returns the tree as a JDOM Document.
		XmlTree xmlTree = processRequest(inInputMsg, inContext);
		Document outputMessage = xmlTree.getTreeDocument();
		return outputMessage;
	}

	/**
	 * Process Request received from RMG
	 * @param inInputMsg Input XML String
	 * @return Output XML Message
	 */
	@NotNull
	private XmlTree processRequest(@Language("XML") @NotNull String inInputMsg, @NotNull IEcn4Context inContext)
	{
		// A new processor is built for each message, with true and the test context; handleMessage
		// takes the raw XML string.
		XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(true, inContext);

		XmlTree	outputXmlTree = xmlRdtRequestProcessor.handleMessage(inInputMsg);
		assertNotNull(outputXmlTree);
		return outputXmlTree;
	}
	/**
	 * Login an EQUIP
	 *
	 * @param inEqid Login Equipment
	 */

	private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext)
	{
		// Only the CHID attribute depends on the argument; the rest of the login message is fixed.
		@Language("XML")
		String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
				"  <che CHID='" + inEqid + "'>" +
				"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che></message>";

		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Builds a Car through the bundle's factory from a metafield map and adds it to the cache in a
	 * write action. The gkey and pkey arguments become the object keys, and the car id serves as
	 * both entity name and CAR_ID.
	 */
	private void createRailCar(long inGkey, long inPkey, String inCarID, String inInTrain, String inOutTrain, long
		inNumPlatforms, long inNum20sPerPlatform, long inTiersHigh, IEcn4Context inContext)
	{
		IBundle<Car> carIBundle =
			inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
		assertNotNull(carIBundle);

		IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

		Map<MetafieldId, Object> map = new HashMap<>();
		map.put(XpsObjectSharedBizMetafield.G_KEY, inGkey);
		map.put(XpsObjectSharedBizMetafield.P_KEY, inPkey);
		// TABLE_ID 6, OBJECT_VERSION 0, SLOT "2" and TRACK "4" are the same for every car this
		// helper creates.
		map.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
		map.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inCarID);
		map.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
		map.put(CarBizMetafield.CAR_ID, inCarID);
		map.put(CarBizMetafield.IN_TRAIN, inInTrain);
		map.put(CarBizMetafield.OUT_TRAIN, inOutTrain);
		map.put(CarBizMetafield.NUM_PLATFORMS, inNumPlatforms);
		map.put(CarBizMetafield.NUM_20S_PER_PLATFORM, inNum20sPerPlatform);
		map.put(CarBizMetafield.TIERS_HIGH, inTiersHigh);
		map.put(CarBizMetafield.SLOT, "2");
		map.put(CarBizMetafield.TRACK, "4");
		
		// The map becomes the raw XPS object, and createDomainObject wraps it with a fresh
		// TaskQueue. process is called on that queue before the car is added to the mapper.
		XpsObject xpsCar = carFactory.createXpsObject(map);
		ITaskQueue taskQueue = new TaskQueue(inContext);
		final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
		taskQueue.process();

		AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext)
		{
			@Override
			protected void run(@NotNull ActionResult<Void> inResult)
			{
				// The car is added with Updater.CACHE; positionContainer uses Updater.ECN4
				// instead.
				carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
			}
		};
		final ActionResult<Void> actionResult = testAction.execute();
		actionResult.throwExceptionIfExists();
		assertNotNull(xpsCar);
	}

	private IJobListFilter getNominatedCheJobListFilter(IEcn4Context inContext)
	{
		// Casts the registry's manager to JobListFilterManager and returns its default filter for
		// the context. Callers still call setContext and init on it before use.
		JobListFilterManager jobListFilterManager = (JobListFilterManager) inContext.getExtensionManagerRegistry().getJobListFilterManager();
		IJobListFilter filter = jobListFilterManager.getDefault(inContext);
		return filter;
	}

	/**
	 * This method is a Test Convenience method for testing the NominatedCheJobListFilter
	 *
	 * @return - True if the filter accepted the job and false if it rejected the job
	 */
	private boolean testAccept(@NotNull final Che  inChe,
																@NotNull final WorkInstruction inWorkInstruction,
																@NotNull final List<PointOfWork> inPointOfWorkList,
																@NotNull final IJobListFilter inTestFilter,
																@NotNull IEcn4Context inContext)
	{
		// accept is called inside a read action with the caller's POW list. The Boolean result is
		// asserted non-null before unboxing, so a missing result fails with an assertion instead
		// of a NullPointerException.
		AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext)
		{
			@Override
			protected void run(ActionResult<Boolean> inResult)
			{
				inResult.setResultValue(inTestFilter.accept(inChe, inWorkInstruction, inPointOfWorkList));
			}
		};
		ActionResult<Boolean> actionResult = readAction.execute();
		assertNotNull(actionResult);
		assertNotNull(actionResult.getResultValue());

		return actionResult.getResultValue();
	}

	private void positionContainer(ContainerNaturalKey inContainerNaturalKey, char inLocType, String inLocID,
								   String inLocSlot, IEcn4Context inContext)
	{
		Map<MetafieldId, Object> containerValues = new HashMap<>();
		// The location id goes in through a container update, while the slot and type go through
		// updateContainerPosition with Updater.ECN4. Callers pass the train id here, for example
		// "MYTRAIN1" with slot "Indigo.1B1".
		containerValues.put(ContainerPositionBizMetafield.LOC_ID, inLocID);
		DomainModelTestUtil.update(inContainerNaturalKey, containerValues, inContext);
		DomainModelTestUtil.updateContainerPosition(inContainerNaturalKey, inLocSlot, inLocType, Updater.ECN4, inContext);
	}

	private void clearWorkInstruction(IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, IEcn4Context inContext)
	{
		Map<MetafieldId, Object> wiValues = new HashMap<>();
		// Move number 0.0 and null container keys are written in one update. Other fields, such as
		// move kind, queue and nominated CHE, keep their values.
		wiValues.put(WorkInstructionBizMetafield.MOVE_NUMBER, 0.0);
		wiValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
		wiValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
		DomainModelTestUtil.update(inWorkInstructionKeyHolder, wiValues, inContext);
	}
	/**
	 * prepareSingleWorkInstruction sets up the instruction with the given slot first. Container
	 * keys, rail queue, type 'R', move kind RDSC, nominated CHE and move number then follow, each
	 * as its own update.
	 */
	private void createRDSCWorkInstruction(ContainerNaturalKey inContainerNaturalKey, IKeyHolder<WorkInstruction>
		inWorkInstructionKeyHolder, double inMoveNumber,String inLocSlot, Che inNominatedChe, IEcn4Context inContext)
	{
		Container testContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		WorkFlowTestUtil.prepareSingleWorkInstruction(inWorkInstructionKeyHolder, inLocSlot, inContext);
		WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
																			  inWorkInstructionKeyHolder.getKey(), inContext);
		assertNotNull(wi);

		// CONTAINER_GKEY and CONTAINER_PKEY both receive the same getKey value.
		DomainModelTestUtil.update(inWorkInstructionKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, testContainer.getKey()), inContext);
		DomainModelTestUtil.update(inWorkInstructionKeyHolder, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, testContainer.getKey()), inContext);
		WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
		assertNotNull(railQueue);
		DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey
				()), inContext);
		DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'R'), inContext);
		DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
		DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.NOMINATED_CHE, inNominatedChe.getKey()), inContext);
		DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, inMoveNumber), inContext);
		// The final check confirms the instruction's slot still equals inLocSlot after all the
		// later updates.
		String locSlot = wi.getLocSlot();
		assertEquals(inLocSlot, locSlot);
	}

	/**
	 * Gives containers 1 and 2 equipment type "4200" and containers 3 and 4 "2200". All four get
	 * NO_CONES and reason NONE at yard slots 330A01.A to 330A04.A.
	 */
	private void containerTestSetup(IEcn4Context inContext)
	{
		Container testContainer;
		testContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
		assertNotNull(testContainer);
		DomainModelTestUtil.update(testContainer, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
		DomainModelTestUtil.update(testContainer, Collections.singletonMap(ContainerArgoBizMetafield.RAIL_CONE_STATUS,
																		   (long)RailConeStatus.NO_CONES.toSerialValue
																				   ()), inContext);

		DomainModelTestUtil.update(testContainer, Collections.singletonMap(ContainerArgoBizMetafield
				.CARRIER_INCOMPATIBILITY_REASON,
																		   (long)CarrierIncompatibilityReason.NONE.toSerialValue()), inContext);
		DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "330A01.A", inContext);
		// The slot is read back from the same Container instance fetched before the updates, so
		// each assertion also shows that instance reflects the new position.
		ContainerPosition cntrPos = testContainer.getPosition();
		String locSlot = cntrPos.getLocSlot();
		assertEquals("330A01.A", locSlot);

		testContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
		assertNotNull(testContainer);
		DomainModelTestUtil.update(testContainer, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
		DomainModelTestUtil.update(testContainer, Collections.singletonMap(ContainerArgoBizMetafield.RAIL_CONE_STATUS,
			(long)RailConeStatus.NO_CONES.toSerialValue()), inContext);
		DomainModelTestUtil.update(testContainer, Collections.singletonMap(ContainerArgoBizMetafield
				.CARRIER_INCOMPATIBILITY_REASON,
			(long)CarrierIncompatibilityReason.NONE.toSerialValue()), inContext);
		DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "330A02.A", inContext);
		cntrPos = testContainer.getPosition();
		locSlot = cntrPos.getLocSlot();
		assertEquals("330A02.A", locSlot);

		testContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
		assertNotNull(testContainer);
		DomainModelTestUtil.update(testContainer, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "2200"), inContext);
		DomainModelTestUtil.update(testContainer, Collections.singletonMap(ContainerArgoBizMetafield.RAIL_CONE_STATUS,
			(long)RailConeStatus.NO_CONES.toSerialValue()), inContext);
		DomainModelTestUtil.update(testContainer, Collections.singletonMap(ContainerArgoBizMetafield
				.CARRIER_INCOMPATIBILITY_REASON,
			(long)CarrierIncompatibilityReason.NONE.toSerialValue()), inContext);
		DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "330A03.A", inContext);
		cntrPos = testContainer.getPosition();
		locSlot = cntrPos.getLocSlot();
		assertEquals("330A03.A", locSlot);

		// Container 4 is created at "330A04.A" by createNewContainer rather than repositioned, so
		// its slot is asserted without a position update.
		WorkFlowTestUtil.createNewContainer(inContext, 9000L, _containerNaturalKey4, "330A04.A");
		testContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);
		assertNotNull(testContainer);
		DomainModelTestUtil.update(testContainer, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "2200"), inContext);
		DomainModelTestUtil.update(testContainer, Collections.singletonMap(ContainerArgoBizMetafield.RAIL_CONE_STATUS,
			(long)RailConeStatus.NO_CONES.toSerialValue()), inContext);
		DomainModelTestUtil.update(testContainer, Collections.singletonMap(ContainerArgoBizMetafield
				.CARRIER_INCOMPATIBILITY_REASON,
			(long)CarrierIncompatibilityReason.NONE.toSerialValue()), inContext);
		cntrPos = testContainer.getPosition();
		locSlot = cntrPos.getLocSlot();
		assertEquals("330A04.A", locSlot);
	}

	/**
	 * Attaches the rail crane to the rail POW and sets up the yard block types and the transfer zone
	 * association used by the rail discharge tests.
	 */
	private void prepareRailDischargeTestData(@NotNull IEcn4Context inContext)
	{
		final Che railCrane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
		assertNotNull(railCrane);
		final PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
		assertNotNull(railPOW);

		// Re-sets "_powRef" and "_pow" on CHE 720 to POW K32, which undoes the clearing done by
		// prepareRMGs. It is therefore called after prepareRMGs in the discharge tests.
		Ecn4Util.setValue(railCrane, "_powRef", railPOW);
		Ecn4Util.setValue(railCrane, "_pow", railPOW.getKey());

		// Block AE gets type 7 here, where the load and discharge-cones tests give it 3. AF and AG
		// match those tests.
		WorkFlowTestUtil.setYardBlockType("AE", 7, inContext);
		WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
		WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
		setTransferZoneAssociation("AF", "AG", inContext);
	}

	/**
	 * This method is a Test Convenience method for testing the NominatedCheJobListFilter
	 *
	 * @return - True if the filter accepted the job and false if it rejected the job
	 */
	private boolean testAccept(@NotNull final Che  inChe,
									  @NotNull final WorkInstruction inWorkInstruction,
									  @NotNull final IJobListFilter inTestFilter,
									  @NotNull IEcn4Context inContext)
	{
		AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext)
		{
			@Override
			protected void run(ActionResult<Boolean> inResult)
			{
				// This overload always passes a new empty POW list, so accept gets no point of
				// work from the caller.
				inResult.setResultValue(inTestFilter.accept(inChe, inWorkInstruction, new ArrayList<PointOfWork>()));
			}
		};
		ActionResult<Boolean> actionResult = readAction.execute();
		Assert.assertNotNull(actionResult);
		Assert.assertNotNull(actionResult.getResultValue());

		return actionResult.getResultValue();
	}

	/**
	 * Bootstrap for our tests
	 */
	private class NominatedCheJobListFilterTestBootStrap extends Ecn4TestBootstrap
	{
		NominatedCheJobListFilterTestBootStrap(@NotNull TestConfiguration inTestConfiguration)
		{
			super(inTestConfiguration);
		}

		/**
		 * Initialize test context
		 */
		@Override
		protected void initContext()
		{
			// The extension flag and the directory under the home path's "/build/extensions/" are
			// set before super.initContext runs. The default filter property is set after it. All
			// are JVM-wide properties and stay set for later tests in the same JVM.
			String ecn4HomePath = ecn4HomePath();
			String extensionDirectoryPath = ecn4HomePath + "/build/extensions/";

			System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
			System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);

			super.initContext();
			System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER", "com.talbero.ecn4.xmlrdt.impl.filters" +
				".NominatedCheJobListFilter");
		}
	}

	/**
	 * These container and instruction keys are fixed; every test looks up and rewrites the records
	 * they name.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
	/**
	 * Three fixed instruction keys. The discharge tests reuse them for whichever container
	 * createRDSCWorkInstruction attaches.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	/**
	 * K33 is the rail POW the load cones test attaches to the CHE.
	 */
	private static final PointOfWorkNaturalKey POINT_OF_WORK_K_33_KEY = PointOfWorkNaturalKey.get("K33");
	/**
	 * The pool key and the POW key below both use "K32" but are different key types.
	 */
	private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("K32");
	private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
	private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
	/**
	 * "Road Queue" is used only by the slot-occupied test, for its discharge move.
	 */
	private final WorkQueueNaturalKey _workQueueRailKey1 = WorkQueueNaturalKey.get("Rail Queue");
	private final WorkQueueNaturalKey _workQueueRailKey2 = WorkQueueNaturalKey.get("Road Queue");
	/**
	 * "720" is the CHE every test nominates and checks; some tests also look it up as
	 * CheNaturalKey.get("720").
	 */
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
	private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY_K31 = PointOfWorkNaturalKey.get("K31");
	/**
	 * Logs the start and pass of each table row in the cones tests.
	 */
	private static final Logger LOGGER = Logger.getLogger(NominatedCheJobListFilterSaTestSuite.class);
}
