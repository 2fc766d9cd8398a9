/*
 * Exercises two job-list filters against one CHE and one work instruction while the container's
 * move and the CHE's point of work change step by step. Each test builds an anonymous
 * CacheTemplate whose execute prepares the move, fetches the CHE and work instruction, creates a
 * CHE zone and initialises the filter before asserting on accept. The first test takes the default
 * filter from the JobListFilterManager under an extension bootstrap. The second constructs
 * PowAndCheRangeJobListFilter directly and expects a different true/false pattern over the same
 * states. testAccept runs every accept call inside a read action and unwraps its Boolean result.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.impl.JobListFilterManager;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class PowCheRangeJobListFilterSaTestSuite extends Ecn4TestCase {

	@Test
	public void testPowOrCheRangeJobListFilterAccept() {
		// The template is created and run inside the test method, so all cache state the
		// assertions read exists only for the duration of initAndExecute.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			// Overriding createBootStrap loads extensions from the sample directory, so getDefault
			// further down returns the filter that sample configures.
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return new ExtensionXmlRdtTestBootstrap(getTestConfiguration(), "/../ecn4-extensions/sample/pow_or_cherange_joblist_filter/");
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Arrive Container
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "331A04.C", context);

				// Get CHE
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);

				// Empty POW list
				List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						_workInstructionKeyHolder1.getKey(), context);
				TestCase.assertNotNull(wi1);

				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				// Selection and ordering windows are given identical bounds, rows 301 to 304 and
				// columns 15 to 18, so either window yields the same range; row and column values
				// are boxed as Long like the CHE id.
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

				// setContext is called before init because init implementations such as
				// PowJobListFilter.init pass getContext() on to nested filters.
				IJobListFilter filter = getPowOrCheRangeJobListFilter(context);
				filter.setContext(context);
				filter.init();

				// Acceptance is expected even with an empty point-of-work list; the AND variant
				// expects rejection in this same state.
				TestCase.assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

				PointOfWork pointOfWork2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkUnassignedKey, context);
				TestCase.assertNotNull(pointOfWork2);
				// The same list object is passed to every later accept call, so each add or remove
				// here changes what all following assertions see.
				pointOfWorkList.add(pointOfWork2);

				// Arrive to a CHE with POW
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork2.getKey()), context);

				TestCase.assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

				// Carry
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
				// The move is prepared in the reverse direction, from 331A04.C back to 303A16.A,
				// and the filter is still expected to accept.
				TestCase.assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

				WorkExecution workExecution1 = wi1.getWorkExecution();
				TestCase.assertNotNull(workExecution1);

				// The stage is written as its XPS ordinal cast to long, matching the Long-typed
				// values used for the other metafields in these tests.
				DomainModelTestUtil.update(workExecution1, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE,
						(long) WorkExecutionMoveStage.PLANNED.getXpsOrdinal()), context);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkK33Key,
						context);
				TestCase.assertNotNull(pointOfWork);

				// The CHE's POW field is switched to K33 while the list keeps UNASSIGNED first and
				// K33 second.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), context);
				pointOfWorkList.add(pointOfWork);

				TestCase.assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

				DomainModelTestUtil.update(workExecution1, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE,
						(long) WorkExecutionMoveStage.CARRY_UNDERWAY.getXpsOrdinal()), context);

				TestCase.assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

				// Non-Arrive
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F05.A", _workInstructionKeyHolder1, "M27F35.A", context);

				// Index 0 is UNASSIGNED because it was added first, so the list is left holding
				// only K33.
				pointOfWorkList.remove(0); // -- UNASSIGNED

				// After the move to M27F05.A and M27F35.A, with only K33 in the list, the filter
				// is expected to reject.
				TestCase.assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));
			}

			// The registry's manager is cast to JobListFilterManager to reach getDefault, which
			// picks the filter for the given context.
			private IJobListFilter getPowOrCheRangeJobListFilter(IEcn4Context inContext) {
				JobListFilterManager jobListFilterManager = (JobListFilterManager)
						inContext.getExtensionManagerRegistry().getJobListFilterManager();

				return jobListFilterManager.getDefault(inContext);
			}

		};
		// initAndExecute builds the bootstrap and then calls execute with it; assertion failures
		// inside execute fail this test.
		template.initAndExecute();
	}

	@Test
	public void testPowAndCheRangeJobListFilterAccept() {
		// No createBootStrap override here, so the default bootstrap is used and the filter under
		// test is constructed by hand below.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Arrive Container
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "331A04.C", context);

				// Get CHE
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);

				// Empty POW list
				List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						_workInstructionKeyHolder1.getKey(), context);
				TestCase.assertNotNull(wi1);

				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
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

				PowAndCheRangeJobListFilter filter = new PowAndCheRangeJobListFilter();
				filter.setContext(context);
				filter.init();

				// Expected results in this test run false, true, false, false, true, false across
				// the same states where the first test expects true five times and then false.
				TestCase.assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

				PointOfWork pointOfWork2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkUnassignedKey, context);
				TestCase.assertNotNull(pointOfWork2);
				pointOfWorkList.add(pointOfWork2);

				// Arrive to a CHE with POW
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork2.getKey()), context);
				TestCase.assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

				// Carry
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
				// Reversing the move flips the AND filter to rejection even though the CHE still
				// carries the UNASSIGNED point of work.
				TestCase.assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

				WorkExecution workExecution1 = wi1.getWorkExecution();
				TestCase.assertNotNull(workExecution1);

				DomainModelTestUtil.update(workExecution1, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE,
						(long) WorkExecutionMoveStage.PLANNED.getXpsOrdinal()), context);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkK33Key, context);
				TestCase.assertNotNull(pointOfWork);

				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), context);
				pointOfWorkList.add(pointOfWork);

				TestCase.assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

				DomainModelTestUtil.update(workExecution1, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE,
						(long) WorkExecutionMoveStage.CARRY_UNDERWAY.getXpsOrdinal()), context);

				// Only after the stage becomes CARRY_UNDERWAY with K33 on the CHE does the AND
				// filter accept again.
				TestCase.assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

				// Non-Arrive
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F05.A", _workInstructionKeyHolder1, "M27F35.A", context);

				pointOfWorkList.remove(0); // -- UNASSIGNED

				TestCase.assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));
			}
		};
		template.initAndExecute();
	}

	/**
	 * Runs the filter's accept inside an AbstractReadAction bound to the given context and returns
	 * the value the action stored in its result.
	 */
	private boolean testAccept(
			@NotNull final Che inChe,
			@NotNull final WorkInstruction inWorkInstruction,
			@NotNull final List<PointOfWork> inPointOfWorkList,
			@NotNull final IJobListFilter inTestFilter,
			@NotNull final IEcn4Context inContext) {
		AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {

			@Override
			protected void run(ActionResult<Boolean> inResult) {
				inResult.setResultValue(inTestFilter.accept(
						inChe,
						inWorkInstruction,
						inPointOfWorkList));
			}

		};
		ActionResult<Boolean> actionResult = readAction.execute();
		// Both null checks come before the return because unboxing a null Boolean result would
		// throw a NullPointerException instead of failing the assertion.
		assertNotNull(actionResult);
		assertNotNull(actionResult.getResultValue());
		return actionResult.getResultValue();
	}

	/**
	 * Natural and numeric keys resolved against the cache when the tests run; the work instruction
	 * key holder must match a work instruction present in the default test data.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private static final PointOfWorkNaturalKey _pointOfWorkK33Key = PointOfWorkNaturalKey.get("K33");
	private static final PointOfWorkNaturalKey _pointOfWorkUnassignedKey = PointOfWorkNaturalKey.get("UNASSIGNED");
	private static final TbdUnitNaturalKey _tbdUnitNaturalKey1 = TbdUnitNaturalKey.get("TBD_000051");
}
