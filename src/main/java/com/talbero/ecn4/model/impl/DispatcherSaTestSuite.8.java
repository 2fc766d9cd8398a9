package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.filters.AbstractJobListFilter;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"core"})
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048L);

	private static final TbdUnitNaturalKey _tbdUnitNaturalKey1 = TbdUnitNaturalKey.get("TBD_000051");

	private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get(
		"TEST0000001");

	private static final IKeyHolder<WorkInstruction> WI_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-203975136L);


	// A job list filter that accepts a work instruction only when the rail pins do not prevent it
	// from being dispatched to the given che; the point-of-work list plays no part in the
	// decision.
	private class RailPinFilter extends AbstractJobListFilter {

		@Override
		public void init() {
			super.init();
		}

		@Override
		public boolean accept(@NotNull final Che inChe, @NotNull final WorkInstruction inWorkInstruction,
							  @NotNull final List<PointOfWork> inPointOfWorkList) {
			// The verdict is inverted here: accept is true exactly when doRailPinsPreventDispatch
			// returns false.
			return !inWorkInstruction.doRailPinsPreventDispatch(inChe, getContext());
		}

		@NotNull
		@Override
		public String getName() {
			return "Rail Pin filter";
		}

		@NotNull
		@Override
		public String toLogString() {
			return "Rail ping filter";
		}
	}

	@Test
	public void testDispatchWithRailPinCompatibility() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				//Update work instructions
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				values.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				values.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				values.put(WorkInstructionBizMetafield.LOC_ID, "303A16.A");
				values.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
				values.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
				DomainModelTestUtil.update(WI_1_KEY_HOLDER, values, context);
				WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY,
											 "303A16.A",
											 WI_1_KEY_HOLDER,
											 "Indigo.1",
											 context);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
																					   WI_1_KEY_HOLDER.getKey(),
																					   context);
				TestCase.assertNotNull(wi1);

				// values for the second work instruction
				values = new HashMap<MetafieldId, Object>();
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				values.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				values.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				values.put(WorkInstructionBizMetafield.LOC_SLOT, "303A16.A");
				values.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
				values.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");

				//fetch the second work instruction and set its work execution to planned
				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
																					   WI_2_KEY_HOLDER.getKey(),
																					   context);
				TestCase.assertNotNull(wi2);
				// The move stage is set to PLANNED before the update so that wi2 is dispatchable;
				// the second argument is false as passed.
				wi2.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
				// This map sets LOC_SLOT, whereas the map for wi1 sets LOC_ID, with the same value
				// "303A16.A".
				DomainModelTestUtil.update(wi2, values, context);

				//Assign wi to Unit
				mapWorkInstructionToTbdUnit(wi2, _tbdUnitNaturalKey1, context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);
				List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

				//CreateCheZones
				values = new HashMap<MetafieldId, Object>();
				values.put(CheZoneBizMetafield.CHE_ID, 50L);
				values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
				values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
				values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
				values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
				values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
				values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
				values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
				values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
				// The zone covers rows 301 to 304 and columns 15 to 18 for both the select range
				// and the ordering range, which spans the row and column in the "303A16.A"
				// location.
				DomainModelTestUtil.createNewCheZone(values, context);

				RailPinFilter AcceptMoveFilter = new RailPinFilter();
				AcceptMoveFilter.setContext(context);
				// setContext is called before init, so the filter has its context when init runs
				// and when accept calls getContext.
				AcceptMoveFilter.init();

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
					CONTAINER_1_NATURAL_KEY,
					context);
				TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_tbdUnitNaturalKey1,
																						  context);

				// The TBD unit rows expect acceptance even with RL_PINS "1" and a RAIL_PINS code,
				// so the rail pin check applied to wi2 does not block it on that field alone.
				Object[][] testValues = {
					// obj, obj_field, wi, rl pins, unit incomp code, accept, container position
					{ container, "_carrierIncompatibilityReason", wi1, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE, "303A16.A" },
					{
						container,
						"_carrierIncompatibilityReason",
						wi1,
						"1",
						(long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(),
						Boolean.FALSE, "R0100102" },
					{ container, "_carrierIncompatibilityReason", wi1, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE, "R0100102" },
					{
						container,
						"_carrierIncompatibilityReason",
						wi1,
						"0",
						(long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(),
						Boolean.TRUE, "303A16.A" },
					{ tbdUnit, "_tbduCarrierIncompatReason", wi2, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE, "303A16.A" },
					{ tbdUnit, "_tbduCarrierIncompatReason", wi2, "1", (long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(), Boolean.TRUE, "R0100102" },
					{ tbdUnit, "_tbduCarrierIncompatReason", wi2, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE, "R0100102" },
					{ tbdUnit, "_tbduCarrierIncompatReason", wi2, "0", (long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(), Boolean.TRUE, "303A16.A" },

				};

				// Each row gives the unit to change, the name of its incompatibility field, the
				// work instruction to test, the RL_PINS setting, the serial incompatibility code
				// and whether the filter must accept; a FALSE is expected only when RL_PINS is "1"
				// and a container carries RAIL_PINS.
				for (Object[] testValue : testValues) {
					IUnit unit = (IUnit) testValue[0];
					String fieldName = (String) testValue[1];
					WorkInstruction workInstruction = (WorkInstruction) testValue[2];
					final String rlPins = (String) testValue[3];
					final long value = ((Long) testValue[4]).longValue();
					final boolean shouldSucceed = (Boolean) testValue[5];
					final String dest = (String) testValue[6];
					// The container is moved before each row, so a row's result does not depend on
					// where the previous row left it; rows alternate between "303A16.A" and
					// "R0100102".
					DomainModelTestUtil.updateContainerPosition(
						CONTAINER_1_NATURAL_KEY, dest,
						inBootstrap.getContext());

					// The parameter is written to the shared "ECPRM1" set before the unit field,
					// and both are in place before testAccept runs.
					DomainObjectHandlerTestUtil.setSharedParameterValue(context,
																		"ECPRM1",
																		EcParameter.RL_PINS.getLiteral(),
																		rlPins);
					// The field is written by name, so renaming the incompatibility field on the
					// unit class breaks this test at run time rather than at compile time.
					Ecn4Util.setValue(unit, fieldName, value);
					// The filter is called again for every row against the same che and the same
					// empty point-of-work list, so only the parameter and the unit field differ
					// between calls.
					TestCase.assertEquals(testAccept(che, workInstruction, pointOfWorkList, AcceptMoveFilter, context),
								 shouldSucceed);
				}

				// The che becomes a truck before the second table, so the same container cases are
				// checked for that che kind, this time under the RL_PNTZ parameter.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());

				Object[][] testValuesUTR = {
					// obj, obj_field, wi, rl pins, unit incomp code, accept
					{
						container,
						"_carrierIncompatibilityReason",
						wi1,
						"1",
						(long) CarrierIncompatibilityReason.NONE.toSerialValue(),
						Boolean.TRUE },
					{
						container,
						"_carrierIncompatibilityReason",
						wi1,
						"1",
						(long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(),
						Boolean.FALSE },
					{
						container,
						"_carrierIncompatibilityReason",
						wi1,
						"0",
						(long) CarrierIncompatibilityReason.NONE.toSerialValue(),
						Boolean.TRUE },
					{
						container,
						"_carrierIncompatibilityReason",
						wi1,
						"0",
						(long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(),
						Boolean.TRUE },
				};

				// These rows set RL_PNTZ instead of RL_PINS, and RL_PINS keeps the value of the
				// last row of the first table, "0".
				for (Object[] testValue : testValuesUTR) {
					IUnit unit = (IUnit) testValue[0];
					String fieldName = (String) testValue[1];
					WorkInstruction workInstruction = (WorkInstruction) testValue[2];
					// The container position is not reset here, so every row runs from the
					// destination set by the last row of the first table, "303A16.A".
					final String rlPnTz = (String) testValue[3];
					final long value = ((Long) testValue[4]).longValue();
					final boolean shouldSucceed = (Boolean) testValue[5];

					DomainObjectHandlerTestUtil.setSharedParameterValue(context,
																		"ECPRM1",
																		EcParameter.RL_PNTZ.getLiteral(),
																		rlPnTz);
					Ecn4Util.setValue(unit, fieldName, value);
					TestCase.assertEquals(testAccept(che, workInstruction, pointOfWorkList, AcceptMoveFilter, context),
								 shouldSucceed);
				}

			}

			/**
			 * Maps the given work instruction onto the TBD unit with the given natural key and clears its container.
			 */
			private void mapWorkInstructionToTbdUnit(@NotNull final WorkInstruction inWorkInstruction,
													 @NotNull final TbdUnitNaturalKey inTbdUnitNaturalKey,
													 @NotNull final IEcn4Context inContext) {
				TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey,
																						  inContext);
				TestCase.assertNotNull(tbdUnit);

				Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
				changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
				changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
				changedValues.put(WorkInstructionBizMetafield.TBD_GKEY,
								  tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
				changedValues.put(WorkInstructionBizMetafield.TBD_PKEY,
								  tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));

				DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);

				TestCase.assertNull(inWorkInstruction.getContainer());
				TestCase.assertNotNull(inWorkInstruction.getTbd());
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testDispatchWithRailPinCompatibilityNoRailTZ() {
		// This test runs under the VIT configuration, while the first test uses DEFAULT.
		CacheTemplate template = new CacheTemplate(TestConfiguration.VIT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				//Update work instructions
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				values.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				values.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				values.put(WorkInstructionBizMetafield.LOC_ID, "303A16.A");
				values.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
				values.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
				DomainModelTestUtil.update(WI_1_KEY_HOLDER, values, context);
				WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY,
											 "303A16.A",
											 WI_1_KEY_HOLDER,
											 "Indigo.1",
											 context);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
																					   WI_1_KEY_HOLDER.getKey(),
																					   context);
				TestCase.assertNotNull(wi1);

				// values for the second work instruction
				values = new HashMap<MetafieldId, Object>();
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				values.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				values.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				values.put(WorkInstructionBizMetafield.LOC_SLOT, "303A16.A");
				values.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
				values.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");

				//fetch the second work instruction and set its work execution to planned
				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
																					   WI_2_KEY_HOLDER.getKey(),
																					   context);
				TestCase.assertNotNull(wi2);
				wi2.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
				DomainModelTestUtil.update(wi2, values, context);

				//Assign wi to Unit
				DispatcherSaTestSuite.this.mapWorkInstructionToTbdUnit(wi2, _tbdUnitNaturalKey1, context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);
				List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

				//CreateCheZones
				values = new HashMap<MetafieldId, Object>();
				values.put(CheZoneBizMetafield.CHE_ID, 50L);
				values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
				values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
				values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
				values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
				values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
				values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
				values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
				values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
				DomainModelTestUtil.createNewCheZone(values, context);

				RailPinFilter AcceptMoveFilter = new RailPinFilter();
				AcceptMoveFilter.setContext(context);
				AcceptMoveFilter.init();

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
					CONTAINER_1_NATURAL_KEY,
					context);

				// This configuration uses only the container rows, and the expected results match
				// the first four rows of the default test without moving the container.
				Object[][] testValues = {
					// obj, obj_field, wi, rl pins, unit incomp code, accept
					{ container, "_carrierIncompatibilityReason", wi1, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE },
					{ container, "_carrierIncompatibilityReason", wi1, "1", (long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(), Boolean.FALSE},
					{ container, "_carrierIncompatibilityReason", wi1, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE },
					{ container, "_carrierIncompatibilityReason", wi1, "0", (long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(), Boolean.TRUE },
				};

				for (Object[] testValue : testValues) {
					IUnit unit = (IUnit) testValue[0];
					String fieldName = (String) testValue[1];
					WorkInstruction workInstruction = (WorkInstruction) testValue[2];
					final String rlPins = (String) testValue[3];
					final long value = ((Long) testValue[4]).longValue();
					final boolean shouldSucceed = (Boolean) testValue[5];

					DomainObjectHandlerTestUtil.setSharedParameterValue(context,
																		"ECPRM1",
																		EcParameter.RL_PINS.getLiteral(),
																		rlPins);
					Ecn4Util.setValue(unit, fieldName, value);
					TestCase.assertEquals(testAccept(che, workInstruction, pointOfWorkList, AcceptMoveFilter, context),
								 shouldSucceed);
				}
			}
		};
		template.initAndExecute();
	}
}
