/*
 * Builds a rail scenario in a cached test domain and checks how the default job-list filter
 * handles three rail work instructions for one RMG CHE. The test's template body first runs
 * prepareData, which creates rail car Orange, places the three containers, logs the CHE in through
 * two XML RDT messages, configures the three points of work and links work shifts to their queues.
 * It then prepares one load and two discharge moves, gives the CHE a CHE zone, initialises the
 * filter, and runs one validator per instruction. Each validator changes its instruction's
 * work-execution move stage in place between filter checks, so the checks inside a validator
 * depend on their order. All helpers share the natural keys and key holders held in the final
 * fields at the bottom.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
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
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerSparcsBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.intellij.lang.annotations.Language;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.testng.annotations.Test;

/**
 * Only one test method; every helper below reads the shared key fields rather than taking keys as
 * parameters.
 */
public class RailCheJobListSaTestSuite extends Ecn4TestCase {
	@Test
	public void testRailJobListByCheRange() {
		// Nothing in this anonymous template runs until initAndExecute is called at the end of the
		// test method; execute receives the bootstrap whose context every helper uses.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				// The returned list keeps creation order, which the three validate calls below
				// rely on: index 0 is the load, 1 and 2 are the discharges.
				List<WorkInstruction> workInstructions = prepareOneLoadAndTwoDischargeMoves(context);
				Che railChe = preareRailCheAndCheRange(context);
				IJobListFilter filter = getDefaultJobListFilter(context);
				// setContext comes before init so that init runs against the test context.
				filter.setContext(context);
				filter.init();
				validateRailLoad(workInstructions.get(0), railChe, filter, context);
				validateRailDischarge1(workInstructions.get(1), railChe, filter, context);
				validateRailDischarge2(workInstructions.get(2), railChe, filter, context);
			}

			// Each move is created through WorkFlowTestUtil, then the work instruction's
			// QUEUE_REFERENCE is repointed: the first two into the first rail queue and the third
			// into the second. Each reassignment is checked by comparing queue names on the object
			// fetched before the update.
			private List<WorkInstruction> prepareOneLoadAndTwoDischargeMoves(IEcn4Context inContext) {
				List<WorkInstruction> workInstructions = new ArrayList<>();
				//rail load from the yard onto rail car Orange
				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey1, _workInstructionKeyHolder1,
						WorkInstructionMoveKind.RLOD, 'Y', "33A01.A", 'R', "Orange.1B2", inContext);
				// Fetched after prepareMove so the instruction exists; the same object is later
				// asked for its queue, so the assertions below check that it sees the update made
				// through the key holder.
				final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				Assert.assertNotNull(wi1);
				final WorkQueue railQueue1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueRailKey1, inContext);
				Assert.assertNotNull(railQueue1);
				// The Object cast widens the singleton map's value type from the key's own type to
				// Object.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, (Object) railQueue1.getKey()), inContext);
				Assert.assertNotNull(wi1.getQueue());
				Assert.assertEquals("WorkInstrution1 should be in rail queue1", railQueue1.getName(), wi1.getQueue().getName());
				workInstructions.add(wi1);

				//rail discharge from rail car Orange to the yard
				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey2, _workInstructionKeyHolder2,
						WorkInstructionMoveKind.RDSC, 'R', "Orange.1B1", 'Y', "R01-50", inContext);
				final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				Assert.assertNotNull(wi2);
				// Reuses railQueue1 from the load move, so the load and the first discharge end up
				// in the same queue.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, (Object) railQueue1.getKey()), inContext);
				Assert.assertNotNull(wi2.getQueue());
				Assert.assertEquals("WorkInstrution2 should be in rail queue1", railQueue1.getName(), wi2.getQueue().getName());
				workInstructions.add(wi2);

				//rail discharge from rail car Indigo to the yard
				WorkFlowTestUtil.prepareMove(
						_containerNaturalKey3, _workInstructionKeyHolder3,
						WorkInstructionMoveKind.RDSC, 'R', "Indigo.1B1", 'Y', "R01-50", inContext);
				final WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
				Assert.assertNotNull(wi3);
				// The second queue is looked up only here, for the third instruction alone.
				final WorkQueue railQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueRailKey2, inContext);
				Assert.assertNotNull(railQueue2);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, (Object) railQueue2.getKey()), inContext);
				Assert.assertNotNull(wi3.getQueue());
				Assert.assertEquals("WorkInstrution3 should be in rail queue2", railQueue2.getName(), wi3.getQueue().getName());
				workInstructions.add(wi3);
				return workInstructions;
			}

			@NotNull
			private Che preareRailCheAndCheRange(IEcn4Context inContext) {
				Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheRMGKey1, inContext);
				Assert.assertNotNull(che1);
				Map<MetafieldId, Object> values = new HashMap<>();
				// The L suffixes below keep each number a Long in the Object-valued map rather
				// than an Integer.
				values.put(CheZoneBizMetafield.CHE_ID, che1.getCheId());
				values.put(CheZoneBizMetafield.SEL_BLOCK, "RAIL");
				values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 1L);
				values.put(CheZoneBizMetafield.SEL_LAST_ROW, 1L);
				values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 41L);
				values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 80L);

				// Ordering limits are stored as separate fields from the selection limits above,
				// and use tracks instead of columns.
				values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 1L);
				values.put(CheZoneBizMetafield.ORD_LAST_ROW, 1L);
				values.put(CheZoneBizMetafield.ORD_FIRST_TRACK, 3L);
				values.put(CheZoneBizMetafield.ORD_LAST_TRACK, 3L);

				// The zone is created before the filter's init call in execute.
				DomainModelTestUtil.createNewCheZone(values, inContext);
				return che1;
			}

			// The test expects the load to be rejected at the move stage it was prepared with (the
			// message calls it Planned) and accepted once the stage is CARRY_UNDERWAY and again at
			// CARRY_COMPLETE. Each stage update persists, so every later check sees the stage set
			// just before it.
			private void validateRailLoad(WorkInstruction inWorkInstruction, Che inChe, IJobListFilter inIJobListFilterilter, IEcn4Context inContext) {
				//should be filtered out.
				String message1 = String.format("%s should not be on %s's job list - to position is in range, move stage Planned", inWorkInstruction.toLogString(), inChe.getShortName());
				Assert.assertFalse(message1, testAccept(inChe, inWorkInstruction, inIJobListFilterilter, inContext));

				//CHE should only have it carry underway or complete.
				DomainModelTestUtil.update(inWorkInstruction.getWorkExecution(),
						Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.CARRY_UNDERWAY.getXpsOrdinal()), inContext);
				String message2 = String.format("%s should be on %s's job list - to position is in range, move stage CARRY_UNDERWAY", inWorkInstruction.toLogString(), inChe.getShortName());
				Assert.assertTrue(message2, testAccept(inChe, inWorkInstruction, inIJobListFilterilter, inContext));

				DomainModelTestUtil.update(inWorkInstruction.getWorkExecution(),
						Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.CARRY_COMPLETE.getXpsOrdinal()), inContext);
				String message3 = String.format("%s should be on %s's job list - to position is in range, move stage CARRY_COMPLETE", inWorkInstruction.toLogString(), inChe.getShortName());
				Assert.assertTrue(message3, testAccept(inChe, inWorkInstruction, inIJobListFilterilter, inContext));
			}

			// The expectations are the reverse of the load's: the first discharge is accepted at
			// its prepared stage and rejected once the stage moves to CARRY_UNDERWAY and then
			// CARRY_COMPLETE.
			private void validateRailDischarge1(WorkInstruction inWorkInstruction, Che inChe, IJobListFilter inIJobListFilterilter, IEcn4Context inContext) {
				//should be on job list.
				String message1 = String.format("%s should be on %s's job list - from position is in range, move stage Planned", inWorkInstruction.toLogString(), inChe.getShortName());
				Assert.assertTrue(message1, testAccept(inChe, inWorkInstruction, inIJobListFilterilter, inContext));

				DomainModelTestUtil.update(inWorkInstruction.getWorkExecution(),
						Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.CARRY_UNDERWAY.getXpsOrdinal()), inContext);
				String message2 = String.format("%s should not be on %s's job list - from position is in range, move stage CARRY_UNDERWAY", inWorkInstruction.toLogString(), inChe.getShortName());
				Assert.assertFalse(message2, testAccept(inChe, inWorkInstruction, inIJobListFilterilter, inContext));

				DomainModelTestUtil.update(inWorkInstruction.getWorkExecution(),
						Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.CARRY_COMPLETE.getXpsOrdinal()), inContext);
				String message3 = String.format("%s should be on %s's job list - from position is in range, move stage CARRY_COMPLETE", inWorkInstruction.toLogString(), inChe.getShortName());
				Assert.assertFalse(message3, testAccept(inChe, inWorkInstruction, inIJobListFilterilter, inContext));
			}

			// The third instruction, which sits in the second queue, is expected to be rejected at
			// all three stages: prepared, CARRY_UNDERWAY and CARRY_COMPLETE.
			private void validateRailDischarge2(WorkInstruction inWorkInstruction, Che inChe, IJobListFilter inIJobListFilterilter, IEcn4Context inContext) {
				//should be filtered out.
				String message1 = String.format("%s should not be on %s's job list - from position is out of range, move stage Planned", inWorkInstruction.toLogString(), inChe.getShortName());
				Assert.assertFalse(message1, testAccept(inChe, inWorkInstruction, inIJobListFilterilter, inContext));

				DomainModelTestUtil.update(inWorkInstruction.getWorkExecution(),
						Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.CARRY_UNDERWAY.getXpsOrdinal()), inContext);
				String message2 = String.format("%s should not be on %s's job list - from position is out of range, move stage CARRY_UNDERWAY", inWorkInstruction.toLogString(), inChe.getShortName());
				Assert.assertFalse(message2, testAccept(inChe, inWorkInstruction, inIJobListFilterilter, inContext));

				DomainModelTestUtil.update(inWorkInstruction.getWorkExecution(),
						Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.CARRY_COMPLETE.getXpsOrdinal()), inContext);
				String message3 = String.format("%s should be on %s's job list - from position is out of range, move stage CARRY_COMPLETE", inWorkInstruction.toLogString(), inChe.getShortName());
				Assert.assertFalse(message3, testAccept(inChe, inWorkInstruction, inIJobListFilterilter, inContext));
			}
		};
		// Runs the template, which calls execute with the bootstrap; a failed assertion inside
		// execute fails this test.
		template.initAndExecute();
	}

	/**
	 * Order matters here: the car, containers and CHE login come first, then every point of work
	 * is set to MANUAL dispatch, given its rail flag and put in the rail pool, and finally shifts
	 * are linked to queues.
	 */
	private void prepareData(IEcn4Context inContext) {
		//rail car 1
		createRailCar(-5002L, -5002L, "Orange", "3", "1", inContext);
		prepareContainers(inContext);
		prepareRailChe(inContext);
		//prepare pool
		Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_poolRailKey, inContext);
		Assert.assertNotNull(pool);
		//prepare pows
		PointOfWork railPOW1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkRailKey1, inContext);
		Assert.assertNotNull(railPOW1);
		// DISPATCH_MODE takes PowDispatchMode's Java ordinal widened to long, unlike MOVE_STAGE,
		// which uses the XPS ordinal.
		DomainModelTestUtil.update(railPOW1, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (Object) (long) PowDispatchMode.MANUAL.ordinal()), inContext);
		// IS_RAIL_POW is true for both rail points of work and false for the yard one below.
		DomainModelTestUtil.update(railPOW1, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, (Object) true), inContext);
		DomainModelTestUtil.update(railPOW1, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, (Object) pool.getKey()), inContext);

		PointOfWork railPOW2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkRailKey2, inContext);
		Assert.assertNotNull(railPOW2);
		DomainModelTestUtil.update(railPOW2, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (Object) (long) PowDispatchMode.MANUAL.ordinal()), inContext);
		DomainModelTestUtil.update(railPOW2, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, (Object) true), inContext);
		DomainModelTestUtil.update(railPOW2, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, (Object) pool.getKey()), inContext);

		PointOfWork yardPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkYardKey, inContext);
		Assert.assertNotNull(yardPOW);
		DomainModelTestUtil.update(yardPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (Object) (long) PowDispatchMode.MANUAL.ordinal()), inContext);
		DomainModelTestUtil.update(yardPOW, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, (Object) false), inContext);
		DomainModelTestUtil.update(yardPOW, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, (Object) pool.getKey()), inContext);

		//work queue
		WorkQueue railQueue1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueRailKey1, inContext);
		Assert.assertNotNull(railQueue1);
		WorkQueue railQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueRailKey2, inContext);
		Assert.assertNotNull(railQueue2);
		WorkQueue yardQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueYardKey, inContext);
		Assert.assertNotNull(yardQueue);

		//work shift
		final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
		// Shifts are read inside a read action; the action stores the mapper result in its
		// ActionResult instead of returning it.
		AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
			@Override
			protected void run(ActionResult<List<WorkShift>> inResult) {
				inResult.setResultValue(workShiftMapper.getAll());
			}
		};
		ActionResult<List<WorkShift>> actionResult = action.execute();
		// Surfaces any failure raised inside the action before the result value is used.
		actionResult.throwExceptionIfExists();
		List<WorkShift> workShifts = actionResult.getResultValue();
		// With a null result no shift or queue is touched and the method simply ends.
		if (workShifts != null) {
			// Computed once, so every matching shift gets the same start time.
			Date now = new Date();
			for (WorkShift shift : workShifts) {
				// Only shifts owned by one of the three points of work are changed; all others are
				// left untouched.
				if (railPOW1.equalsByKey(shift.getOwnerPow()) || railPOW2.equalsByKey(shift.getOwnerPow()) || yardPOW.equalsByKey(shift.getOwnerPow())) {
					DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
					// 60L * 60L evaluates to 3600 as a long.
					DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 60L * 60L), inContext);
					// Each matching shift sets its point of work's queue's FIRST_RELATED_SHIFT; if
					// several shifts belong to one point of work, the last one iterated remains.
					if (railPOW1.equalsByKey(shift.getOwnerPow())) {
						DomainModelTestUtil.update(railQueue1, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, (Object) shift.getKey()), inContext);
					} else if (railPOW2.equalsByKey(shift.getOwnerPow())) {
						DomainModelTestUtil.update(railQueue2, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, (Object) shift.getKey()), inContext);
					} else {
						DomainModelTestUtil.update(yardQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, (Object) shift.getKey()), inContext);
					}

				}

			}
		}

	}

	/**
	 * Builds the car's XPS field map, has the bundle's factory create the XpsObject and then the
	 * domain object, and adds the car to the cache through the mapper in a write action.
	 */
	private void createRailCar(long inGkey, long inPkey, String inCarID, String inTrack, String inSlot, IEcn4Context inContext) {
		//car
		final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
		Assert.assertNotNull(carIBundle);
		final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
		Map<MetafieldId, Object> values = new HashMap<>();
		values.put(XpsObjectSharedBizMetafield.G_KEY, inGkey);
		values.put(XpsObjectSharedBizMetafield.P_KEY, inPkey);
		values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
		values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inCarID);
		values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
		values.put(CarBizMetafield.CAR_ID, inCarID);
		values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
		values.put(CarBizMetafield.OUT_TRAIN, "MYTRAIN2");
		values.put(CarBizMetafield.NUM_PLATFORMS, 3L);
		values.put(CarBizMetafield.NUM_20S_PER_PLATFORM, 2L);
		values.put(CarBizMetafield.TIERS_HIGH, 2L);
		// Slot and track are passed as strings, for example "1" and "3" for car Orange.
		values.put(CarBizMetafield.SLOT, inSlot);
		values.put(CarBizMetafield.TRACK, inTrack);

		final XpsObject xpsCar = carFactory.createXpsObject(values);
		final ITaskQueue taskQueue = new TaskQueue(inContext);
		// The new task queue is handed to createDomainObject and processed right after, before the
		// car is added to the mapper.
		final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
		taskQueue.process();

		// Adding goes through a write action, whereas the lookups elsewhere in this class use read
		// actions.
		AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
			@Override
			protected void run(@NotNull ActionResult<Void> inResult) {
				carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
			}
		};
		final ActionResult<Void> actionResult = testAction.execute();
		// Rethrows any failure from the mapper add so the test fails here instead of later.
		actionResult.throwExceptionIfExists();
		Assert.assertNotNull(xpsCar);
	}

	/**
	 * Sets equipment type, location type, location id and position for the three containers, then
	 * clears NOMINATED_CHE on all three work instructions before any move is prepared.
	 */
	private void prepareContainers(IEcn4Context inContext) {
		//1: 40ST TEST0000001
		Map<MetafieldId, Object> cntrValues1 = new HashMap<>();
		cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
		cntrValues1.put(ContainerSparcsBizMetafield.LOC_TYPE, 'Y');
		cntrValues1.put(ContainerSparcsBizMetafield.LOC_ID, "303A16.A");
		// The metafields and the container position are set by separate calls, both given the same
		// location id.
		DomainModelTestUtil.update(_containerNaturalKey1, cntrValues1, inContext);
		DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A16.A", inContext);
		//2: B1: 20ST TEST0000002
		Map<MetafieldId, Object> cntrValues2 = new HashMap<>();
		cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
		cntrValues2.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
		cntrValues2.put(ContainerSparcsBizMetafield.LOC_ID, "Indigo.1B1");
		DomainModelTestUtil.update(_containerNaturalKey2, cntrValues2, inContext);
		DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "Indigo.1B1", inContext);
		//3: B2: 20ST TEST0000003
		Map<MetafieldId, Object> cntrValues3 = new HashMap<>();
		cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
		cntrValues3.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
		cntrValues3.put(ContainerSparcsBizMetafield.LOC_ID, "Indigo.1B2");
		DomainModelTestUtil.update(_containerNaturalKey3, cntrValues3, inContext);
		DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "Indigo.1B2", inContext);
		//clear nominated CHE
		Map<MetafieldId, Object> wiValues = new HashMap<>();
		// HashMap accepts the null value, and the same map is then applied to all three key
		// holders.
		wiValues.put(WorkInstructionBizMetafield.NOMINATED_CHE, null);
		DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues, inContext);
		DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues, inContext);
		DomainModelTestUtil.update(_workInstructionKeyHolder3, wiValues, inContext);

	}

	/**
	 * Fetches CHE 720, sets its kind to RMG and its operating mode to REQUIRE_HANDLER, clears its
	 * point-of-work reference and sets _pow to 0, assigns it to the rail pool, and then logs it
	 * in.
	 */
	private void prepareRailChe(IEcn4Context inContext) {
		//prepare pool
		Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_poolRailKey, inContext);
		Assert.assertNotNull(pool);

		//Login CHE rmg 1
		Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheRMGKey1, inContext);
		Assert.assertNotNull(liftChe);
		// Ecn4Util.setValue is given the field names as strings; kind and mode are stored as Java
		// ordinals widened to long.
		Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
		Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
		Ecn4Util.setValue(liftChe, "_powRef", null);
		Ecn4Util.setValue(liftChe, "_pow", 0L);
		DomainModelTestUtil.update(liftChe, Collections.singletonMap(CheBizMetafield.POOL, (Object) pool.getKey()), inContext);
		loginRailChe(inContext, liftChe.getShortName());

	}

	/**
	 * Sends two requests in order: the login form with AVAL 'L', then the FORM_UNAVAILABLE form
	 * with AVAL 'A'. Both carry the same message type, MSID, program, LOGN and pool name; only a
	 * non-null reply is asserted.
	 */
	private void loginRailChe(IEcn4Context inContext, String inCheId) {
		loginEquipment(inCheId, inContext);
		// The CHE id is concatenated straight into the CHID attribute.
		String inputMsg = "<message type='2632' formId='" + "FORM_UNAVAILABLE" +
				"' MSID='8'>" +
				"  <che CHID='" + inCheId + "'>" +
				"    <user AVAL='A' PGRM='" + "CHE" + "' LOGN='" + "1234" + "'>" +
				"      <pool name='" + "UNASSIGNED" + "'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		Assert.assertNotNull(outputMessage);
	}

	@Nullable
	private Document sendRequest(@NotNull final String inInputMsg, @NotNull final IEcn4Context inContext) {
		XmlTree xmlTree = processRequest(inInputMsg, inContext);
		final Document outputMessage = xmlTree.getTreeDocument();
		return outputMessage;
	}

	@NotNull
	private XmlTree processRequest(@Language(value = "XML") @NotNull final String inInputMsg, @NotNull final IEcn4Context inContext) {
		// A new processor is built for each request, always with the flag true and the given
		// context.
		final XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(true, inContext);
		final XmlTree outputXmlTree = xmlRdtRequestProcessor.handleMessage(inInputMsg);
		Assert.assertNotNull(outputXmlTree);
		return outputXmlTree;
	}

	private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
		String inputMsg = "<message type='2632' formId='" + "FORM_LOGIN" +
				"' MSID='8'>" +
				"  <che CHID='" + inEqid + "'>" +
				"    <user AVAL='L'" +
				" PGRM='" + "CHE" +
				"' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		Assert.assertNotNull(outputMessage);
	}

	/**
	 * The registry's manager is cast to JobListFilterManager, so any other implementation there
	 * causes a ClassCastException.
	 */
	private IJobListFilter getDefaultJobListFilter(IEcn4Context inContext) {
		JobListFilterManager jobListFilterManager = (JobListFilterManager) inContext.getExtensionManagerRegistry().getJobListFilterManager();
		return jobListFilterManager.getDefault(inContext);
	}

	/**
	 * Calls the filter's accept inside a read action, passing a new empty list on every call. The
	 * result is asserted non-null before it is returned, because unboxing a null Boolean would
	 * throw a NullPointerException rather than fail an assertion.
	 */
	private boolean testAccept(@NotNull final Che inChe, @NotNull final WorkInstruction inWorkInstruction, @NotNull final IJobListFilter inTestFilter, @NotNull final IEcn4Context inContext) {
		AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
			@Override
			protected void run(ActionResult<Boolean> inResult) {
				inResult.setResultValue(inTestFilter.accept(inChe, inWorkInstruction, new ArrayList<>()));
			}
		};
		final ActionResult<Boolean> actionResult = readAction.execute();
		Assert.assertNotNull(actionResult);
		Assert.assertNotNull(actionResult.getResultValue());
		return actionResult.getResultValue();
	}

	/**
	 * Fixed lookups into the data the template loads; the helpers assert that each lookup finds
	 * its object.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	/**
	 * Key holders, not instructions, because the instructions are fetched and updated through them
	 * after prepareMove.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	private final PointOfWorkNaturalKey _pointOfWorkRailKey1 = PointOfWorkNaturalKey.get("K31");
	private final PointOfWorkNaturalKey _pointOfWorkRailKey2 = PointOfWorkNaturalKey.get("K32");
	private final PointOfWorkNaturalKey _pointOfWorkYardKey = PointOfWorkNaturalKey.get("UNASSIGNED");
	private final WorkQueueNaturalKey _workQueueRailKey1 = WorkQueueNaturalKey.get("Rail Queue");
	private final WorkQueueNaturalKey _workQueueRailKey2 = WorkQueueNaturalKey.get("Road Queue");
	private final WorkQueueNaturalKey _workQueueYardKey = WorkQueueNaturalKey.get("yard-Admin");
	/**
	 * Same name as the yard point-of-work key and as the pool name sent in both login messages.
	 */
	private final PoolNaturalKey _poolRailKey = PoolNaturalKey.get("UNASSIGNED");
	/**
	 * Used both by prepareRailChe and by the CHE-zone setup, so the zone and the login apply to
	 * the same CHE.
	 */
	private final CheNaturalKey _cheRMGKey1 = CheNaturalKey.get("720");

}
