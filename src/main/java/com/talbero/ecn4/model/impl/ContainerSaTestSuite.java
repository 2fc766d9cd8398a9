/*
 * Integration tests for Container behaviour, run against a cache set up by CacheTemplate. Each
 * test overrides execute, usually wraps its checks in a read or write action bound to the
 * bootstrap context, runs it and then calls throwExceptionIfExists. Tests that change data use
 * write actions and the static helpers, which push metafield updates through
 * DomainModelTestUtil.update; assertStageAndNumber reads the stored values back. Several tests
 * iterate every container in the mapper, so what they prove depends on the data the template
 * loads.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.util.Ecn4MeasurementUtil;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class ContainerSaTestSuite extends Ecn4TestCase
{
	@Test
	public void testAssociationBetweenContainerAndContainerPosition()
	{
		CacheTemplate template = new CacheTemplate()
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext())
				{
					@Override
					protected void run(ActionResult<Void> inResult)
					{
						IEcn4Context context = inBootstrap.getContext();

						IContainerMapper containerMapper = context.getContainerMapper();
						IContainerPositionMapper containerPositionMapper = context.getContainerPositionMapper();

						// Equal counts, together with the lookup by each container's own key
						// below, tie every container to a position stored under the same key.
						TestCase.assertEquals("for each container there must be a container position", containerPositionMapper.getSize(),
								containerMapper.getSize());

						for (Container container : containerMapper.getAll())
						{
							Long containerKey = container.getKey();
							ContainerPosition containerPosition = containerPositionMapper.getByKey(containerKey);
							TestCase.assertNotNull("a container position must exist for each container: " + containerKey, containerPosition);

							// Equality with container.getPosition() checks that the container's
							// reference matches the position the mapper holds under that key.
							TestCase.assertEquals("belonging container and container position must have the same gKey", containerPosition,
									container.getPosition());
						}
					}
				};
				// Exceptions from run are expected to be stored in the result;
				// throwExceptionIfExists rethrows a stored one so a failed assertion inside the
				// action fails this test, and later tests repeat this pattern.
				ActionResult<Void> result = action.execute();
				result.throwExceptionIfExists();
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testContainerPosition()
	{
		CacheTemplate template = new CacheTemplate()
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext())
				{
					@Override
					protected void run(ActionResult<Void> inResult)
					{
						IEcn4Context context = inBootstrap.getContext();

						IContainerMapper containerMapper = context.getContainerMapper();

						for (Container container : containerMapper.getAll())
						{
							// Each of the four location fields read from the container must match
							// the one held by its position, so changing one side without the other
							// shows up here.
							TestCase.assertEquals(container.getLocType(), container.getPosition().getLocType());
							TestCase.assertEquals(container.getLocId(), container.getPosition().getLocId());
							TestCase.assertEquals(container.getLocSlot(), container.getPosition().getLocSlot());
							TestCase.assertEquals(container.getLocOrientation(), container.getPosition().getLocOrientation());
						}
					}
				};
				ActionResult<Void> result = action.execute();
				result.throwExceptionIfExists();
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testGetEquipmentType()
	{
		CacheTemplate template = new CacheTemplate()
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext())
				{
					@Override
					protected void run(ActionResult<Void> inResult)
					{
						IEcn4Context context = inBootstrap.getContext();

						IContainerMapper containerMapper = context.getContainerMapper();
						// Counts checked containers so the final assertion fails on an empty
						// mapper instead of passing with no checks at all.
						int assertionCount = 0;

						for (Container container : containerMapper.getAll())
						{
							EquipmentType equipmentType = container.getEquipmentType(context);

							TestCase.assertNotNull(equipmentType);
							// The no-argument getEquipmentType returns a code that must equal the
							// reference code of the type resolved through the context.
							TestCase.assertEquals(container.getEquipmentType(), equipmentType.getReferenceCode());
							++assertionCount;
						}
						TestCase.assertTrue(assertionCount > 0);
					}
				};
				ActionResult<Void> result = action.execute();
				result.throwExceptionIfExists();
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testHasHazards()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				IEcn4Context context = inBootstrap.getContext();
				Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, context);

				// The hazard updates below need a container, so the test stops here if none is
				// found.
				TestCase.assertNotNull(container);

				// With no hazard arguments the helper stores an empty list and MULT_HAZARD false,
				// so both checks below expect false.
				ContainerSaTestSuite.setHazards(context, container);

				TestCase.assertFalse(container.hasHazards());
				TestCase.assertFalse(container.getMultHazard().booleanValue());

				ContainerSaTestSuite.setHazards(context, container, "hazard1");

				TestCase.assertTrue(container.hasHazards());
				TestCase.assertFalse(container.getMultHazard().booleanValue());

				// Two hazards make the helper set MULT_HAZARD to true (2 > 1), while the single
				// hazard above left it false.
				ContainerSaTestSuite.setHazards(context, container, "hazard1", "hazard2");

				TestCase.assertTrue(container.hasHazards());
				TestCase.assertTrue(container.getMultHazard().booleanValue());
			}
		};

		template.initAndExecute();
	}

	private static void setHazards(@NotNull IEcn4Context inContext, @NotNull Container inContainer, @NotNull String... inHazards)
	{
		// Builds one update carrying both the hazard list and the multiple-hazard flag, so they
		// change together in a single DomainModelTestUtil.update call.
		Map<MetafieldId, Object> updateValue = new HashMap<>();

		updateValue.put(ContainerArgoBizMetafield.HAZARDS, Arrays.asList(inHazards));
		// The flag is derived from the argument count: 0 or 1 hazards give false, 2 or more give
		// true.
		updateValue.put(ContainerArgoBizMetafield.MULT_HAZARD, inHazards.length > 1);

		DomainModelTestUtil.update(inContainer, updateValue, inContext);
	}

	@Test
	public void testGetNominalLength()
	{
		CacheTemplate template = new CacheTemplate()
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext())
				{
					@Override
					protected void run(ActionResult<Void> inResult)
					{
						IEcn4Context context = inBootstrap.getContext();

						IContainerMapper containerMapper = context.getContainerMapper();

						for (Container container : containerMapper.getAll())
						{
							EquipmentType equipmentType = container.getEquipmentType(context);
							NominalLength nominalLength = container.getNominalLength(context);

							// Java assert statements run only when assertions are enabled;
							// otherwise a null type would surface as a NullPointerException on the
							// next line.
							assert equipmentType != null;
							// The expected value is derived independently from the equipment
							// type's length converted to feet and looked up through
							// NominalLength.getByLength, so getNominalLength must agree with that
							// lookup for every container.
							double containerLengthInFeet = Ecn4MeasurementUtil.convertContainerLengthtToFeet(equipmentType.getLength());
							NominalLength expectedNominalLength = NominalLength.getByLength(containerLengthInFeet, NominalLength.OTHER);

							TestCase.assertEquals(expectedNominalLength, nominalLength);
						}
					}
				};
				ActionResult<Void> result = action.execute();
				result.throwExceptionIfExists();
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testGetPhysicalHeight()
	{
		CacheTemplate template = new CacheTemplate()
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext())
				{
					@Override
					protected void run(ActionResult<Void> inResult)
					{
						IEcn4Context context = inBootstrap.getContext();

						IContainerMapper containerMapper = context.getContainerMapper();
						int assertionCount = 0;

						List<Container> containers = containerMapper.getAll();
						// Forcing the first container's _equipmentHeight to 0 makes at least one
						// container take the fallback branch, which the final assertionCount check
						// requires; an empty container list would make get(0) throw instead.
						Ecn4Util.setValue(containers.get(0), "_equipmentHeight", 0L);
						for (Container container : containers)
						{
							final int physicalHeight = container.getPhysicalHeight(context);
							Long equipmentHeight = container.getEquipmentHeight();
							// A zero equipment height is expected to make getPhysicalHeight use
							// the equipment type's height converted to millimetres; for example a
							// type height converting to 2591 plus an overdimension top of 100
							// gives an expected 2691.
							if (equipmentHeight.longValue() == 0L)
							{
								EquipmentType equipmentType = container.getEquipmentType(context);

								assert equipmentType != null;
								int boxHeight = Ecn4MeasurementUtil.convertContainerHeightToMm(equipmentType.getHeight());
								int expectedPhysicalHeight = boxHeight + container.getOverdimensionTop().intValue();

								TestCase.assertEquals(expectedPhysicalHeight, physicalHeight);

								++assertionCount;
							}
							else
							{
								// With a non-zero equipment height the stored value itself is the
								// box height, and the overdimension top is still added on top of
								// it.
								int boxHeight = equipmentHeight.intValue();
								int height = boxHeight + container.getOverdimensionTop().intValue();
								TestCase.assertEquals(height, physicalHeight);
							}

						}
						// Only fallback-branch checks are counted, so this proves the zero-height
						// path was exercised at least once.
						TestCase.assertTrue(assertionCount > 0);
					}
				};
				ActionResult<Void> result = action.execute();
				result.throwExceptionIfExists();
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testGetDwellTimeInDays()
	{
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext())
				{
					@Override
					protected void run(ActionResult<Void> inResult)
					{
						IEcn4Context context = inBootstrap.getContext();
						// TEST0000001 must exist in the data loaded for TestConfiguration.DEFAULT,
						// or the null check below fails.
						Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), context);
						TestCase.assertNotNull(container);

						// Changing the Yardin time to October 3, 1974. Anything may be chosen
						Calendar calendar = new GregorianCalendar(1974, GregorianCalendar.OCTOBER, 3);
						Date yardInTime = calendar.getTime();
						// Both times are set directly on the container before the call, so
						// getDwellTimeInDays sees a known interval.
						Ecn4Util.setValue(container, "_yardInTime", yardInTime);

						// Making the interval between the YardInTime and YardOutTime to be exactly 10 days 23 hours
						calendar.add(Calendar.DAY_OF_MONTH, 10);
						calendar.add(Calendar.HOUR_OF_DAY, 23);
						Date yardOutTime = calendar.getTime();
						Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

						// Traced: 10 days 23 hours floors to 10 whole days, and adding one gives
						// the expected 11.
						TestCase.assertEquals("Dwell time should always be rounded down to number of whole days and then always add 1 day", 11L, container.getDwellTimeInDays());
					}
				};
				ActionResult<Void> result = action.execute();
				result.throwExceptionIfExists();
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testGetWorkInstructionsByMoveNumber()
	{
		CacheTemplate template = new CacheTemplate()
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext())
				{
					@Override
					protected void run(ActionResult<Void> inResult)
					{
						IEcn4Context context = inBootstrap.getContext();

						IContainerMapper containerMapper = context.getContainerMapper();

						for (Container container : containerMapper.getAll())
						{
							List<WorkInstruction> workInstructions = container.getWorkInstructionsByMoveNumber(context);
							// Stopping at size() - 1 compares each adjacent pair; lists of zero or
							// one entry skip the loop, and equal move numbers fail because the
							// check is strict.
							for (int i = 0; i < workInstructions.size() - 1; i++)
							{
								WorkInstruction workInstruction = workInstructions.get(i);
								WorkInstruction workInstructionNext = workInstructions.get(i + 1);

								TestCase.assertTrue("work instructions must be ordered ascendingly by move number",
										workInstruction.getMoveNumber().doubleValue() < workInstructionNext.getMoveNumber().doubleValue());
							}

							for (WorkInstruction workInstruction : workInstructions)
							{
								// assertSame demands the very same container object, not merely an
								// equal one.
								TestCase.assertSame("filtered work instructions must reference proper container",
										container, workInstruction.getContainer());
							}
						}
					}
				};
				ActionResult<Void> result = action.execute();
				result.throwExceptionIfExists();
			}
		};

		template.initAndExecute();
	}

	@Test
	public void testGetWorkInstructionsByMoveStageAndMoveNumber()
	{
		CacheTemplate template = new CacheTemplate()
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				IEcn4Context context = inBootstrap.getContext();
				// A write action is used because setStageAndNumber modifies the work instructions
				// and their work executions.
				AbstractAction<Void> action = new AbstractWriteAction<Void>(context)
				{
					@Override
					protected void run(@NotNull ActionResult<Void> inResult)
					{
						// The three instructions are expected to share one container, since the
						// container of the first must return all three below.
						List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.findWorkInstructionListBySize(3, context);
						Container container = workInstructions.get(0).getContainer();

						// Numbers and stages are assigned opposite to list order, so a result that
						// simply kept the input order would fail.
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(0), WorkExecutionMoveStage.CARRY_READY, 4L, context);
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(1), WorkExecutionMoveStage.PLANNED, 3L, context);
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(2), WorkExecutionMoveStage.COMPLETE, 2L, context);

						List<WorkInstruction> result = container.getWorkInstructionsByMoveStageAndMoveNumber(context);
						// Expected order runs by ascending move number 2, 3, 4, each paired with
						// the stage that was set alongside it.
						ContainerSaTestSuite.assertStageAndNumber(result.get(0), WorkExecutionMoveStage.COMPLETE, 2L);
						ContainerSaTestSuite.assertStageAndNumber(result.get(1), WorkExecutionMoveStage.PLANNED, 3L);
						ContainerSaTestSuite.assertStageAndNumber(result.get(2), WorkExecutionMoveStage.CARRY_READY, 4L);

					}
				};
				ActionResult<Void> result = action.execute();
				result.throwExceptionIfExists();
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testGetNextWorkInstruction()
	{
		CacheTemplate template = new CacheTemplate()
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				IEcn4Context context = inBootstrap.getContext();
				AbstractAction<Void> action = new AbstractWriteAction<Void>(context)
				{
					@Override
					protected void run(@NotNull ActionResult<Void> inResult)
					{
						List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.findWorkInstructionListBySize(3, context);
						Container container = workInstructions.get(0).getContainer();

						// Two COMPLETE instructions and one CARRY_READY leave a single candidate,
						// so the next instruction must be the CARRY_READY one with move number 4
						// even though lower numbers exist.
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(0), WorkExecutionMoveStage.COMPLETE, 1L, context);
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(1), WorkExecutionMoveStage.CARRY_READY, 4L, context);
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(2), WorkExecutionMoveStage.COMPLETE, 2L, context);

						WorkInstruction nextWorkInstruction = container.getNextWorkInstruction(context);
						TestCase.assertNotNull(nextWorkInstruction);
						ContainerSaTestSuite.assertStageAndNumber(nextWorkInstruction, WorkExecutionMoveStage.CARRY_READY, 4L);

						// With every instruction COMPLETE there is no next instruction, and null
						// is expected.
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(0), WorkExecutionMoveStage.COMPLETE, 1L, context);
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(1), WorkExecutionMoveStage.COMPLETE, 2L, context);
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(2), WorkExecutionMoveStage.COMPLETE, 3L, context);

						TestCase.assertNull(container.getNextWorkInstruction(context));
					}
				};
				ActionResult<Void> result = action.execute();
				result.throwExceptionIfExists();
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testGetActiveWorkInstruction()
	{
		CacheTemplate template = new CacheTemplate()
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				IEcn4Context context = inBootstrap.getContext();
				AbstractAction<Void> action = new AbstractWriteAction<Void>(context)
				{
					@Override
					protected void run(@NotNull ActionResult<Void> inResult)
					{
						List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.findWorkInstructionListBySize(3, context);
						Container container = workInstructions.get(0).getContainer();

						// Here PLANNED has the lower move number (4), yet the CARRY_READY
						// instruction (5) is expected as active, so the stage decides rather than
						// the number.
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(2), WorkExecutionMoveStage.COMPLETE, 3L, context);
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(1), WorkExecutionMoveStage.PLANNED, 4L, context);
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(0), WorkExecutionMoveStage.CARRY_READY, 5L, context);

						WorkInstruction activeWorkInstruction = container.getActiveWorkInstruction(context);
						TestCase.assertNotNull(activeWorkInstruction);
						ContainerSaTestSuite.assertStageAndNumber(activeWorkInstruction, WorkExecutionMoveStage.CARRY_READY, 5L);

						// Once all three are COMPLETE no active instruction remains, and null is
						// expected.
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(0), WorkExecutionMoveStage.COMPLETE, 1L, context);
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(1), WorkExecutionMoveStage.COMPLETE, 2L, context);
						ContainerSaTestSuite.setStageAndNumber(workInstructions.get(2), WorkExecutionMoveStage.COMPLETE, 3L, context);

						TestCase.assertNull(container.getActiveWorkInstruction(context));
					}
				};
				ActionResult<Void> result = action.execute();
				result.throwExceptionIfExists();
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testGetNextWorkInstructionNoUnit()
	{
		CacheTemplate template = new CacheTemplate()
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
			{
				IEcn4Context context = inBootstrap.getContext();
				AbstractAction<Void> action = new AbstractWriteAction<Void>(context)
				{
					@Override
					protected void run(@NotNull ActionResult<Void> inResult)
					{
						List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.findWorkInstructionListBySize(3, context);
						// Clearing _containerRef on the first instruction checks that
						// getNextWorkInstruction still returns a result for the second's container
						// when one of the three has no container.
						Ecn4Util.setValue(workInstructions.get(0), "_containerRef", null);

						WorkInstruction nextWorkInstruction = workInstructions.get(1).getContainer().getNextWorkInstruction(context);
						TestCase.assertNotNull(nextWorkInstruction);
					}
				};
				ActionResult<Void> result = action.execute();
				result.throwExceptionIfExists();
			}
		};

		template.initAndExecute();
	}

	/**
	 * The work execution is read first; the move number is stored as a Double on the instruction
	 * and the stage as its XPS ordinal Long on the execution, in two separate updates.
	 */
	private static void setStageAndNumber(WorkInstruction inWorkInstruction, WorkExecutionMoveStage inMoveStage, long inNumber, IEcn4Context inContext)
	{
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();

		DomainModelTestUtil.update(inWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(inNumber)), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(inMoveStage.getXpsOrdinal())), inContext);
	}

	/**
	 * Reads the values back: the Double move number is compared through longValue, and the stage
	 * through getMoveStageEnum, so the stored ordinal must map back to the same enum constant.
	 */
	private static void assertStageAndNumber(WorkInstruction inWorkInstruction, WorkExecutionMoveStage inMoveStage, long inNumber)
	{
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();

		assertEquals(inNumber, inWorkInstruction.getMoveNumber().longValue());
		assertEquals(inMoveStage, workExecution.getMoveStageEnum());
	}

}
