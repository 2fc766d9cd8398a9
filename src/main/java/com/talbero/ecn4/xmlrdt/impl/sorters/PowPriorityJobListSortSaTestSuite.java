/*
 * Checks the order that PowPriorityJobListSort produces when it is passed as the comparator to
 * Collections.sort over WorkInstructions held in a test cache. Each test builds an anonymous
 * CacheTemplate whose execute creates a fresh sorter, calls setContext and then init, and sorts an
 * empty list inside a first read action. It then creates container and WI pairs under fixed keys,
 * reloads them, and sorts a list of them inside a second read action. Next the test changes one of
 * several values and re-executes that same second action on the same list, so each later assertion
 * starts from the previous sorted order. The changed value is ec state fetch, the queue reference,
 * the rehandle flag on the work execution, a POW's job list priority or the sorter's user
 * parameter. Each execute is followed by throwExceptionIfExists, so a failure recorded by the
 * action stops the test at that step.
 */
package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * @see PowPriorityJobListSort Unit tests.
 */
public class PowPriorityJobListSortSaTestSuite extends Ecn4TestCase {

  /**
   * -389214975
   */
  private static final Long ROAD_WORK_QUEUE_REFERENCE = -389214975L;

  /**
   * The padding is never seen by the code under test, because each use calls trim() first, so the
   * work queue name passed to assignWQtoPOW is "yard-Admin". It is assigned to POW K35 in the
   * tests that use it.
   */
  private static final String YARD_QUEUE = " yard-Admin ";

  /**
   * Trimmed before each use like YARD_QUEUE, so the queue assigned to POW K31 is named "Rail
   * Queue".
   */
  private static final String RAIL_QUEUE = " Rail Queue ";

  /**
   * Has no padding, so trim() at its call sites leaves it as is. One test assigns it to the
   * "UNASSIGNED" POW and another to K31.
   */
  private static final String ROAD_QUEUE = "Road Queue";


  /**
   * The long given to each holder matches the first argument of a
   * createContainerAndWorkInstruction call (9904 to 9909). That is why getKey() on the holder
   * finds the WI that the same test just created.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 =
    WorkInstructionKeyHolder.get(9904L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 =
    WorkInstructionKeyHolder.get(9905L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 =
    WorkInstructionKeyHolder.get(9906L);
  /**
   * Holders 7, 8 and 9 are only used by testJobListPrioritizedPOWMoves, the one test that creates
   * six WIs.
   */
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_7 =
    WorkInstructionKeyHolder.get(9907L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_8 =
    WorkInstructionKeyHolder.get(9908L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_9 =
    WorkInstructionKeyHolder.get(9909L);

  /**
   * Each container id carries the same digit as the WI it is created with. For example,
   * TEST0000004 goes with gkey 9904, which keeps the pairing easy to follow in the create calls.
   */
  private static final String WI_4_CONTAINER_ID = "TEST0000004";
  private static final String WI_5_CONTAINER_ID = "TEST0000005";
  private static final String WI_6_CONTAINER_ID = "TEST0000006";
  /**
   * Containers 7 to 9 are only created in testJobListPrioritizedPOWMoves.
   */
  private static final String WI_7_CONTAINER_ID = "TEST0000007";
  private static final String WI_8_CONTAINER_ID = "TEST0000008";
  private static final String WI_9_CONTAINER_ID = "TEST0000009";

  /**
   * Sorts without a user selected POW and checks that a WI with ec state fetch 'P' moves to the top.
   */
  @Test
  public void testPrioritySort() {

    // All of the scenario lives in the overridden execute. The template is started by
    // initAndExecute at the end of the test method.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        // The same context is handed to the sorter, to every read action, and to every create,
        // lookup and update call, so they all work on one cache.
        IEcn4Context context = inBootstrap.getContext();
        // A new sorter per test keeps a user parameter set in one test from reaching another. It
        // is used only through IJobListSorter and handed straight to Collections.sort as the
        // comparator.
        IJobListSorter joblistSorter = new PowPriorityJobListSort();
        // setContext comes before init in this test and in all the others. Unlike the other tests,
        // this one never calls setUserParameter, so it covers the sorter with no user parameter
        // set.
        joblistSorter.setContext(context);
        joblistSorter.init();

        // Runs before any WI exists. Sorting an empty list gives the comparator nothing to
        // compare, so only a failure in the action itself can surface through
        // throwExceptionIfExists. The raw EMPTY_LIST is why the unchecked warning is suppressed.
        AbstractReadAction<Void> readAction = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(Collections.EMPTY_LIST, joblistSorter);
          }
        };

        // The result of every execute is checked straight away, so a failure at this step is
        // reported before any data is created.
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        // Creates a container with id TEST0000004 and a WI with gkey 9904, which
        // WORK_INSTRUCTION_KEY_HOLDER_4 looks up below. The other numeric arguments and the
        // position string are passed the same way for all three WIs; only the gkey, container id
        // and position differ.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L,
                                                           ContainerNaturalKey.get(WI_4_CONTAINER_ID),
                                                           "338C15.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L,
                                                           ContainerNaturalKey.get(WI_5_CONTAINER_ID),
                                                           "338C14.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L,
                                                           ContainerNaturalKey.get(WI_6_CONTAINER_ID),
                                                           "338C13.A");

        // Final because the anonymous run below captures it. The same list object is sorted in
        // place by each later execute of readAction2.
        final List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();

        // The lookup by the holder's key shows that the create call above stored the WI under gkey
        // 9904. assertNotNull stops the test if it did not.
        WorkInstruction i4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
        TestCase.assertNotNull(i4);

        WorkInstruction i5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
        TestCase.assertNotNull(i5);

        WorkInstruction i6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
        TestCase.assertNotNull(i6);

        // The list is filled in reverse, 6, 5, 4. The first assertions therefore show that the
        // sorter reorders the WIs to 4, 5, 6 rather than keeping insertion order.
        workInstructionArray.add(i6);
        workInstructionArray.add(i5);
        workInstructionArray.add(i4);

        // Kept in a variable so it can be executed again after each data change. Each run re-sorts
        // whatever order the list holds from the previous run.
        AbstractReadAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(workInstructionArray, joblistSorter);
          }
        };
        // First real sort, with no priority fields set on any of the three WIs.
        ActionResult<Void> actionResult2 = readAction2.execute();
        actionResult2.throwExceptionIfExists();
        // With nothing set, the expected order is 4, 5, 6, the reverse of the order the list was
        // filled in.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());

        // The map is named for i4 but is applied to i6 on the next line. It sets EC_STATE_FETCH to
        // the character 'P', autoboxed to Character in the Object-valued map.
        Map<MetafieldId, Object> criteriaI4 = Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH,
                                                                                  'P');
        // Only i6 changes between the two sorts, so any change in order comes from this field
        // alone.
        DomainModelTestUtil.update(i6, criteriaI4, context);

        // Re-running readAction2 sorts the list as left by the first run, 4, 5, 6.
        ActionResult<Void> actionResult3 = readAction2.execute();
        actionResult3.throwExceptionIfExists();
        // i6 moves from last to first, while 4 and 5 keep their order behind it. A 'P' ec state
        // fetch outranks the default order.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());

      }
    };

    // The template is given TestConfiguration.DEFAULT. Nothing inside execute runs until this
    // call.
    template.initAndExecute();
  }

  /**
   * Moves one WI to the road work queue, selects the "UNASSIGNED" POW and checks the resulting order.
   */

  @Test
  public void testPowSort() {

    // Same setup as testPrioritySort, except that the sorter is given an empty user parameter
    // before init.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        IJobListSorter joblistSorter = new PowPriorityJobListSort();
        joblistSorter.setContext(context);
        // The empty string is set before init; the selected POW is only changed later, after the
        // data is in place.
        joblistSorter.setUserParameter("");
        joblistSorter.init();


        // An empty list leaves the comparator with no pairs to compare, so this action only proves
        // the run completes with the sorter set up.
        AbstractReadAction<Void> readAction = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(Collections.EMPTY_LIST, joblistSorter);
          }
        };

        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        // Creates the same three WIs, gkeys 9904 to 9906, as the other three-WI tests. The
        // expected starting order is therefore the same.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L,
                                                           ContainerNaturalKey.get(WI_4_CONTAINER_ID),
                                                           "338C15.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L,
                                                           ContainerNaturalKey.get(WI_5_CONTAINER_ID),
                                                           "338C14.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L,
                                                           ContainerNaturalKey.get(WI_6_CONTAINER_ID),
                                                           "338C13.A");

        // Captured by readAction2, which sorts it in place on each execute.
        final List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();

        // Each reload is checked for null before it is added to the list, so a failed create stops
        // the test here rather than inside the sort.
        WorkInstruction i4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
        TestCase.assertNotNull(i4);

        WorkInstruction i5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
        TestCase.assertNotNull(i5);

        WorkInstruction i6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
        TestCase.assertNotNull(i6);

        // Filled in reverse, 6, 5, 4, as in testPrioritySort.
        workInstructionArray.add(i6);
        workInstructionArray.add(i5);
        workInstructionArray.add(i4);

        // Reused after the queue and user parameter changes below, so the second sort starts from
        // 4, 5, 6.
        AbstractReadAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(workInstructionArray, joblistSorter);
          }
        };
        ActionResult<Void> actionResult2 = readAction2.execute();
        actionResult2.throwExceptionIfExists();
        // With the empty user parameter and no fields changed, the expected order is 4, 5, 6.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        // Points i4 at the fixed ROAD_WORK_QUEUE_REFERENCE key. This test creates no work queue,
        // so the value is only set as the WI's queue reference.
        Map<MetafieldId, Object> criteriaI4 =
          Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, ROAD_WORK_QUEUE_REFERENCE);
        DomainModelTestUtil.update(i4, criteriaI4, context);

        // Changes the selected POW after init without calling init again, and the next execute is
        // expected to reflect it. The queue change and the parameter change both happen before the
        // re-sort, so the assertions cover them together.
        joblistSorter.setUserParameter("UNASSIGNED");
        ActionResult<Void> actionResult3 = readAction2.execute();
        actionResult3.throwExceptionIfExists();
        // i4 drops from first to last, giving 5, 6, 4, while 5 and 6 keep their order. A WI on
        // this queue with "UNASSIGNED" selected ranks below the WIs left unchanged.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());

      }
    };

    template.initAndExecute();
  }

  /**
   * A WI on the road work queue with ec state fetch 'P' sorts above the others
   * while the "UNASSIGNED" POW is user selected.
   */

  @Test
  public void testPrioritizedSortsAboveUserSelectedPow() {

    // Builds the same scenario as testPowSort, then also marks the moved WI with 'P' to see which
    // rule wins.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        IJobListSorter joblistSorter = new PowPriorityJobListSort();
        joblistSorter.setContext(context);
        // Empty user parameter before init, as in testPowSort. "UNASSIGNED" is only selected after
        // the first sort.
        joblistSorter.setUserParameter("");
        joblistSorter.init();


        // An empty sort inside its own read action before any WI exists, so a setup failure shows
        // up before the data steps.
        AbstractReadAction<Void> readAction = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(Collections.EMPTY_LIST, joblistSorter);
          }
        };

        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        // Same three WIs as the other three-WI tests.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L,
                                                           ContainerNaturalKey.get(WI_4_CONTAINER_ID),
                                                           "338C15.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L,
                                                           ContainerNaturalKey.get(WI_5_CONTAINER_ID),
                                                           "338C14.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L,
                                                           ContainerNaturalKey.get(WI_6_CONTAINER_ID),
                                                           "338C13.A");

        // Captured by readAction2 and re-sorted in place by each of its executes.
        final List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();

        WorkInstruction i4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
        TestCase.assertNotNull(i4);

        WorkInstruction i5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
        TestCase.assertNotNull(i5);

        WorkInstruction i6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
        TestCase.assertNotNull(i6);

        // Reverse order 6, 5, 4, so the first sort must reorder the list to 4, 5, 6.
        workInstructionArray.add(i6);
        workInstructionArray.add(i5);
        workInstructionArray.add(i4);

        // Executed twice, before and after the changes to i5.
        AbstractReadAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(workInstructionArray, joblistSorter);
          }
        };
        ActionResult<Void> actionResult2 = readAction2.execute();
        actionResult2.throwExceptionIfExists();
        // Starting order 4, 5, 6, matching testPrioritySort and testPowSort.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());

        // Moves i5 to the same queue reference that sent i4 to the bottom in testPowSort.
        Map<MetafieldId, Object> criteriaI5 =
          Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, ROAD_WORK_QUEUE_REFERENCE);
        DomainModelTestUtil.update(i5, criteriaI5, context);

        // Selects "UNASSIGNED" as in testPowSort. The only difference from that test is the 'P'
        // set on i5 next.
        joblistSorter.setUserParameter("UNASSIGNED");
        // Reuses the variable for a second update to i5. Both of i5's changes are in place before
        // the re-sort.
        criteriaI5 =
          Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'P');
        DomainModelTestUtil.update(i5, criteriaI5, context);

        ActionResult<Void> actionResult3 = readAction2.execute();
        actionResult3.throwExceptionIfExists();
        // i5 goes first, giving 5, 4, 6. Contrast testPowSort, where the WI on this queue went
        // last. With 'P' set, it outranks the selected-POW ordering.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());

      }
    };

    template.initAndExecute();
  }

  /**
   * A WI being rehandled sorts first while the "UNASSIGNED" POW is user selected;
   * a WI with ec state fetch 'P' then follows it.
   */

  @Test
  public void testRehandleSortsAboveUserSelectedPow() {

    // Checks how a rehandled WI ranks against the selected POW and against a WI with 'P' set.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        IJobListSorter joblistSorter = new PowPriorityJobListSort();
        joblistSorter.setContext(context);
        // Empty user parameter before init, as in the other POW tests.
        joblistSorter.setUserParameter("");
        joblistSorter.init();


        // Empty-list sort before any data, like the other tests.
        AbstractReadAction<Void> readAction = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(Collections.EMPTY_LIST, joblistSorter);
          }
        };

        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        // Same three WIs and positions as the other three-WI tests.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L,
                                                           ContainerNaturalKey.get(WI_4_CONTAINER_ID),
                                                           "338C15.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L,
                                                           ContainerNaturalKey.get(WI_5_CONTAINER_ID),
                                                           "338C14.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L,
                                                           ContainerNaturalKey.get(WI_6_CONTAINER_ID),
                                                           "338C13.A");

        // Captured by readAction2 and re-sorted in place three times.
        final List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();

        WorkInstruction i4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
        TestCase.assertNotNull(i4);

        WorkInstruction i5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
        TestCase.assertNotNull(i5);

        WorkInstruction i6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
        TestCase.assertNotNull(i6);

        // Reverse order 6, 5, 4, as in the earlier three-WI tests.
        workInstructionArray.add(i6);
        workInstructionArray.add(i5);
        workInstructionArray.add(i4);

        // Executed three times: with no flags, after the rehandle flag, and after the 'P' on i6.
        AbstractReadAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(workInstructionArray, joblistSorter);
          }
        };
        ActionResult<Void> actionResult2 = readAction2.execute();
        actionResult2.throwExceptionIfExists();
        // Unchanged starting order 4, 5, 6.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        // The rehandle flag lives on the WI's WorkExecution, not on the WI itself, so the update
        // below targets the execution object.
        WorkExecution we = i5.getWorkExecution();
        Map<MetafieldId, Object> criteriaI5 = Collections.<MetafieldId, Object>singletonMap(
          WorkExecutionBizMetafield.IS_BEING_REHANDLED, true);

        // Updates the work execution through the same context that the sorter reads.
        DomainModelTestUtil.update(we, criteriaI5, context);
        // Selects "UNASSIGNED" after init, without a second init call.
        joblistSorter.setUserParameter("UNASSIGNED");
        ActionResult<Void> actionResult3 = readAction2.execute();
        actionResult3.throwExceptionIfExists();
        // i5 moves from the middle to the top, giving 5, 4, 6, while 4 and 6 keep their order.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());

        // Adds a 'P' to i6 while i5 stays rehandled, to compare the two rules directly.
        Map<MetafieldId, Object> criteriaI6 =
          Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'P');
        DomainModelTestUtil.update(i6, criteriaI6, context);

        // The re-sort starts from 5, 4, 6.
        ActionResult<Void> actionResult4 = readAction2.execute();
        actionResult4.throwExceptionIfExists();
        // 5, 6, 4: the rehandled WI stays first, the 'P' WI follows it, and the plain WI goes
        // last. Rehandle therefore ranks above 'P'.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());

      }
    };

    template.initAndExecute();
  }

  /**
   * Rail queue on POW K31 and yard queue on POW K35, with job list priority set on K35.
   * The yard WI sorts first. Assigning the road queue to the "UNASSIGNED" POW and selecting it
   * leaves the order unchanged.
   */

  @Test
  public void testJobListPowPriorityNoViableMoves() {

    // Checks that job list priority on one POW wins the default order. It also checks that
    // selecting "UNASSIGNED" changes nothing when no WI sits on a queue assigned to that POW.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        IJobListSorter joblistSorter = new PowPriorityJobListSort();
        joblistSorter.setContext(context);
        // Empty user parameter before init, as in the other POW tests.
        joblistSorter.setUserParameter("");
        joblistSorter.init();


        // Empty-list sort before any data exists.
        AbstractReadAction<Void> readAction = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(Collections.EMPTY_LIST, joblistSorter);
          }
        };

        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        // Same three WIs as the other three-WI tests.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L,
                                                           ContainerNaturalKey.get(WI_4_CONTAINER_ID),
                                                           "338C15.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L,
                                                           ContainerNaturalKey.get(WI_5_CONTAINER_ID),
                                                           "338C14.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L,
                                                           ContainerNaturalKey.get(WI_6_CONTAINER_ID),
                                                           "338C13.A");

        // Captured by readAction2 and sorted in place twice.
        final List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();

        WorkInstruction i4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
        TestCase.assertNotNull(i4);

        WorkInstruction i5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
        TestCase.assertNotNull(i5);

        WorkInstruction i6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
        TestCase.assertNotNull(i6);

        // Unlike the earlier tests, the list starts in 4, 5, 6 order, so a change in order can
        // only come from the POW settings below.
        workInstructionArray.add(i4);
        workInstructionArray.add(i5);
        workInstructionArray.add(i6);

        // K31 is looked up by natural key and must already exist in the DEFAULT configuration.
        // assertNotNull stops the test if it does not.
        PointOfWork pow1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
          PointOfWorkNaturalKey.get("K31"), context);
        TestCase.assertNotNull(pow1);
        // The returned WorkQueue supplies the key written into the WIs' queue reference, which
        // links i4 and i5 to K31 through this queue.
        WorkQueue wq1 = WorkFlowTestUtil.assignWQtoPOW(RAIL_QUEUE.trim(), pow1, context);

        Map<MetafieldId, Object> criteriaI4 =
          Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, wq1.getKey());
        // i4 and i5 both go on the rail queue, so they share a POW and can only differ by the
        // other sort keys.
        DomainModelTestUtil.update(i4, criteriaI4, context);
        DomainModelTestUtil.update(i5, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                                                                wq1.getKey()), context);

        // K35 also comes from the DEFAULT configuration.
        PointOfWork pow2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
          PointOfWorkNaturalKey.get("K35"), context);

        TestCase.assertNotNull(pow2);

        // i6 alone goes on the yard queue at K35.
        WorkQueue wqYard = WorkFlowTestUtil.assignWQtoPOW(YARD_QUEUE.trim(), pow2, context);

        Map<MetafieldId, Object> criteriaI6 =
          Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, wqYard.getKey());
        DomainModelTestUtil.update(i6, criteriaI6, context);

        // A job list priority of 1 on K35 is the only priority set in this test.
        Map<MetafieldId, Object> criteriaPOW =
          Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.JOB_LIST_PRIORITY, 1L);

        // Applied to the POW object, not to any WI. i6 is affected only through its queue's POW.
        DomainModelTestUtil.update(pow2, criteriaPOW, context);

        // Built after all the data changes, so its first execute already sees the queues and the
        // K35 priority.
        AbstractReadAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(workInstructionArray, joblistSorter);
          }
        };
        ActionResult<Void> actionResult2 = readAction2.execute();
        actionResult2.throwExceptionIfExists();
        // 6, 4, 5: the WI on the prioritised POW moves from last to first, while 4 and 5 keep
        // their order.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());

        // The POW under the natural key "UNASSIGNED" must exist in the DEFAULT configuration for
        // the assertion below to pass.
        PointOfWork priNull = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get(
          "UNASSIGNED"), context);

        TestCase.assertNotNull(pow2);
        TestCase.assertNotNull(priNull);

        // The road queue is assigned to the "UNASSIGNED" POW, but the returned queue is discarded
        // and no WI is pointed at it.
        WorkFlowTestUtil.assignWQtoPOW(ROAD_QUEUE.trim(), priNull, context);

        // Selecting that POW is followed by a re-sort that starts from 6, 4, 5.
        joblistSorter.setUserParameter("UNASSIGNED");
        ActionResult<Void> actionResult6 = readAction2.execute();
        actionResult6.throwExceptionIfExists();
        // Unchanged order 6, 4, 5. Selecting a POW that holds none of the sorted WIs leaves the
        // K35 priority ordering as it was.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());

      }
    };

    template.initAndExecute();
  }

  /**
   * Road queue on POW K31 and yard queue on POW K35, with job list priority set on K35.
   * The yard WI sorts first, and selecting the "UNASSIGNED" POW, which holds no work queue here,
   * leaves the order unchanged.
   */

  @Test
  public void testJobListInvalidPowSort() {

    // Same layout as testJobListPowPriorityNoViableMoves, except that K31 gets the road queue and
    // no queue is assigned to "UNASSIGNED" in this test.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        IJobListSorter joblistSorter = new PowPriorityJobListSort();
        joblistSorter.setContext(context);
        // Empty user parameter before init.
        joblistSorter.setUserParameter("");
        joblistSorter.init();


        // Empty-list sort before any data exists.
        AbstractReadAction<Void> readAction = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(Collections.EMPTY_LIST, joblistSorter);
          }
        };

        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        // Same three WIs as the other three-WI tests.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L,
                                                           ContainerNaturalKey.get(WI_4_CONTAINER_ID),
                                                           "338C15.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L,
                                                           ContainerNaturalKey.get(WI_5_CONTAINER_ID),
                                                           "338C14.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L,
                                                           ContainerNaturalKey.get(WI_6_CONTAINER_ID),
                                                           "338C13.A");

        // Captured by readAction2 and sorted in place twice.
        final List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();

        WorkInstruction i4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
        TestCase.assertNotNull(i4);

        WorkInstruction i5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
        TestCase.assertNotNull(i5);

        WorkInstruction i6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
        TestCase.assertNotNull(i6);

        // Starts in 4, 5, 6 order, so moves come only from the POW settings.
        workInstructionArray.add(i4);
        workInstructionArray.add(i5);
        workInstructionArray.add(i6);

        PointOfWork pow1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
          PointOfWorkNaturalKey.get("K31"), context);
        TestCase.assertNotNull(pow1);
        // The road queue goes to K31 here, and its key is used as the queue reference for i4 and
        // i5.
        WorkQueue wq1 = WorkFlowTestUtil.assignWQtoPOW(ROAD_QUEUE.trim(), pow1, context);

        Map<MetafieldId, Object> criteriaI4 =
          Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, wq1.getKey());
        // i4 and i5 share the K31 queue.
        DomainModelTestUtil.update(i4, criteriaI4, context);
        DomainModelTestUtil.update(i5, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                                                                wq1.getKey()), context);

        PointOfWork pow2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
          PointOfWorkNaturalKey.get("K35"), context);

        TestCase.assertNotNull(pow2);

        // i6 alone sits on the yard queue at K35.
        WorkQueue wqYard = WorkFlowTestUtil.assignWQtoPOW(YARD_QUEUE.trim(), pow2, context);

        Map<MetafieldId, Object> criteriaI6 =
          Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, wqYard.getKey());
        DomainModelTestUtil.update(i6, criteriaI6, context);

        // Priority 1 on K35 is the only POW priority in this test.
        Map<MetafieldId, Object> criteriaPOW =
          Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.JOB_LIST_PRIORITY, 1L);

        DomainModelTestUtil.update(pow2, criteriaPOW, context);

        AbstractReadAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(workInstructionArray, joblistSorter);
          }
        };
        // First sort with the K35 priority set.
        ActionResult<Void> actionResult2 = readAction2.execute();
        actionResult2.throwExceptionIfExists();
        // 6, 4, 5: i6 leads through its POW's priority, as in the previous test.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());

        // "UNASSIGNED" is selected even though no queue is assigned to it in this test. No WI in
        // the list can belong to it.
        joblistSorter.setUserParameter("UNASSIGNED");
        ActionResult<Void> actionResult5 = readAction2.execute();
        actionResult5.throwExceptionIfExists();
        // The order stays 6, 4, 5, so the selection has no effect on it.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());

      }
    };

    template.initAndExecute();
  }

  /**
   * Road queue on POW K31 and yard queue on POW K35, with job list priority set on K35.
   * A WI with ec state fetch 'P' then sorts first, and clearing the K35 priority changes the order again.
   */
  @Test
  public void testJobListPowPrioritySort() {

    // Checks how 'P' and POW job list priority combine, and what a priority of 0 does.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        IJobListSorter joblistSorter = new PowPriorityJobListSort();
        joblistSorter.setContext(context);
        // Empty user parameter before init.
        joblistSorter.setUserParameter("");
        joblistSorter.init();


        // Empty-list sort before any data exists.
        AbstractReadAction<Void> readAction = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(Collections.EMPTY_LIST, joblistSorter);
          }
        };

        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        // Same three WIs as the other three-WI tests.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L,
                                                           ContainerNaturalKey.get(WI_4_CONTAINER_ID),
                                                           "338C15.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L,
                                                           ContainerNaturalKey.get(WI_5_CONTAINER_ID),
                                                           "338C14.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L,
                                                           ContainerNaturalKey.get(WI_6_CONTAINER_ID),
                                                           "338C13.A");

        // Captured by readAction2 and sorted in place three times.
        final List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();

        WorkInstruction i4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
        TestCase.assertNotNull(i4);

        WorkInstruction i5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
        TestCase.assertNotNull(i5);

        WorkInstruction i6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
        TestCase.assertNotNull(i6);

        // Starts in 4, 5, 6 order.
        workInstructionArray.add(i4);
        workInstructionArray.add(i5);
        workInstructionArray.add(i6);

        PointOfWork pow1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
          PointOfWorkNaturalKey.get("K31"), context);
        TestCase.assertNotNull(pow1);
        // The literal matches ROAD_QUEUE, and trim() leaves it as is, so K31 gets the same road
        // queue as in testJobListInvalidPowSort.
        WorkQueue wq1 = WorkFlowTestUtil.assignWQtoPOW("Road Queue".trim(), pow1, context);

        Map<MetafieldId, Object> criteriaI4 =
          Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, wq1.getKey());
        // i4 and i5 go on the K31 queue.
        DomainModelTestUtil.update(i4, criteriaI4, context);
        DomainModelTestUtil.update(i5, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                                                                wq1.getKey()), context);

        // K35 must exist in the DEFAULT configuration for the assertion below.
        PointOfWork pow2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
          PointOfWorkNaturalKey.get("K35"), context);

        TestCase.assertNotNull(pow2);

        // i6 goes on the yard queue at K35, so the K35 job list priority below gives the first
        // order 6, 4, 5.
        WorkQueue wqYard = WorkFlowTestUtil.assignWQtoPOW(YARD_QUEUE.trim(), pow2, context);
        DomainModelTestUtil.update(i6, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                                                                wqYard.getKey()), context);

        // Priority 1 on K35 applies to i6 through the yard queue.
        Map<MetafieldId, Object> criteriaPOW =
          Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.JOB_LIST_PRIORITY, 1L);

        DomainModelTestUtil.update(pow2, criteriaPOW, context);

        AbstractReadAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(workInstructionArray, joblistSorter);
          }
        };
        // First sort with the K35 priority set.
        ActionResult<Void> actionResult2 = readAction2.execute();
        actionResult2.throwExceptionIfExists();
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());

        // Gives i5, which sits on the unprioritised K31 queue, a 'P' ec state fetch.
        Map<MetafieldId, Object> criteriaI5 =
          Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'P');
        DomainModelTestUtil.update(i5, criteriaI5, context);
        // Re-sorts starting from 6, 4, 5.
        ActionResult<Void> actionResult3 = readAction2.execute();
        actionResult3.throwExceptionIfExists();
        // 5, 6, 4: the 'P' WI overtakes the WI on the prioritised POW, and i6 still stays ahead of
        // i4. A 'P' therefore ranks above POW priority.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());

        // Sets K35's job list priority to 0 while i5 keeps its 'P'.
        Map<MetafieldId, Object> criteriaPOWfalse =
          Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.JOB_LIST_PRIORITY, 0L);
        DomainModelTestUtil.update(pow2, criteriaPOWfalse, context);
        // Re-sorts starting from 5, 6, 4.
        ActionResult<Void> actionResult4 = readAction2.execute();
        actionResult4.throwExceptionIfExists();
        // 5, 4, 6: i6 falls back behind i4. With a priority of 0, K35 no longer lifts its WIs,
        // while the 'P' WI stays first.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());

      }
    };

    template.initAndExecute();
  }

  /**
   * Three WIs on the rail queue of POW K31 and three on the yard queue of POW K35.
   * Rehandled WIs sort first, then WIs with ec state fetch 'P'; setting job list priority on K35
   * moves its WIs ahead within each group.
   */

  @Test
  public void testJobListPrioritizedPOWMoves() {

    // Combines all three rules on six WIs split across two POWs, to show the ranking between
    // groups and POW priority within each group.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        IJobListSorter joblistSorter = new PowPriorityJobListSort();
        joblistSorter.setContext(context);
        // Empty user parameter before init; it is never changed in this test.
        joblistSorter.setUserParameter("");
        joblistSorter.init();


        // Empty-list sort before any data exists.
        AbstractReadAction<Void> readAction = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(Collections.EMPTY_LIST, joblistSorter);
          }
        };

        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();

        // Creates six WIs, gkeys 9904 to 9909, each with its own container and position.
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L,
                                                           ContainerNaturalKey.get(WI_4_CONTAINER_ID),
                                                           "338C15.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L,
                                                           ContainerNaturalKey.get(WI_5_CONTAINER_ID),
                                                           "338C14.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L,
                                                           ContainerNaturalKey.get(WI_6_CONTAINER_ID),
                                                           "338C13.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907L, 7L, 1L,
                                                           ContainerNaturalKey.get(WI_7_CONTAINER_ID),
                                                           "338C12.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9908L, 8L, 1L,
                                                           ContainerNaturalKey.get(WI_8_CONTAINER_ID),
                                                           "338C11.A");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9909L, 9L, 1L,
                                                           ContainerNaturalKey.get(WI_9_CONTAINER_ID),
                                                           "338C10.A");

        // Captured by readAction2 and sorted in place three times.
        final List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();

        // Each of the six WIs is reloaded by its key holder before being added to the list.
        WorkInstruction i4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
        TestCase.assertNotNull(i4);

        WorkInstruction i5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
        TestCase.assertNotNull(i5);

        WorkInstruction i6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
        TestCase.assertNotNull(i6);

        WorkInstruction i7 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), context);
        TestCase.assertNotNull(i6);

        WorkInstruction i8 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), context);
        TestCase.assertNotNull(i6);

        WorkInstruction i9 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
          WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), context);
        TestCase.assertNotNull(i6);


        // Filled in 4 to 9 order, which the first sort is expected to keep.
        workInstructionArray.add(i4);
        workInstructionArray.add(i5);
        workInstructionArray.add(i6);
        workInstructionArray.add(i7);
        workInstructionArray.add(i8);
        workInstructionArray.add(i9);

/*-----------------------------------POW/Queue Order-----------------------------

         POW            |                      WorkQueue
        K31                                  Rail Queue
        K35                                  Yard-Admin
        (which is Yard)

  */
        PointOfWork pow1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
          PointOfWorkNaturalKey.get("K31"), context);
        // K31 must exist in the DEFAULT configuration.
        TestCase.assertNotNull(pow1);
        // The rail queue's key links i4, i5 and i6 to K31.
        WorkQueue wq1 = WorkFlowTestUtil.assignWQtoPOW(RAIL_QUEUE.trim(), pow1, context);

        // i4, i5 and i6 form the rail group at K31.
        DomainModelTestUtil.update(i4, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                                                                wq1.getKey()), context);
        DomainModelTestUtil.update(i5, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                                                                wq1.getKey()), context);
        DomainModelTestUtil.update(i6, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                                                                wq1.getKey()), context);

        // K35 must exist in the DEFAULT configuration.
        PointOfWork pow2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
          PointOfWorkNaturalKey.get("K35"), context);

        TestCase.assertNotNull(pow2);

        // The yard queue's key links i7, i8 and i9 to K35.
        WorkQueue wqYard = WorkFlowTestUtil.assignWQtoPOW(YARD_QUEUE.trim(), pow2, context);

        // i7, i8 and i9 form the yard group at K35; each is checked for null just before its
        // update.
        TestCase.assertNotNull(i7);
        DomainModelTestUtil.update(i7, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                                                                wqYard.getKey()), context);
        TestCase.assertNotNull(i8);
        DomainModelTestUtil.update(i8, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                                                                wqYard.getKey()), context);
        TestCase.assertNotNull(i9);
        DomainModelTestUtil.update(i9, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE,
                                                                                wqYard.getKey()), context);

        // Built after both groups are assigned, so each execute sees the full queue layout.
        AbstractReadAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
          protected void run(final ActionResult<Void> inResult) {
            //noinspection unchecked
            Collections.sort(workInstructionArray, joblistSorter);
          }
        };
        // First sort with no flags and no POW priority.
        ActionResult<Void> actionResult2 = readAction2.execute();
        actionResult2.throwExceptionIfExists();
        // The order is unchanged, 4 to 9: with no priority anywhere, the rail WIs stay ahead of
        // the yard WIs.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey());
        TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey());
        TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey());


        // Sets 'P' on one WI per group: i6 on rail and i9 on yard.
        DomainModelTestUtil.update(i6, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'P'), context);
        DomainModelTestUtil.update(i9, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'P'), context);

        // The rehandle flag is set on the WorkExecution of i5 (rail) and then i8 (yard), again one
        // per group.
        WorkExecution we = i5.getWorkExecution();


        DomainModelTestUtil.update(we, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.IS_BEING_REHANDLED, true), context);
        WorkExecution we2 = i8.getWorkExecution();
        DomainModelTestUtil.update(we2, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.IS_BEING_REHANDLED, true), context);

        // Re-sorts with both flags in place and no POW priority yet.
        ActionResult<Void> actionResult3 = readAction2.execute();
        actionResult3.throwExceptionIfExists();
        // 5, 8, 6, 9, 4, 7: the rehandled pair comes first, then the 'P' pair, then the plain
        // pair. Within each pair the rail WI leads, as in the starting order.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey());
        TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
        TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey());


        // Priority 1 on K35 now applies to the yard group i7, i8 and i9.
        Map<MetafieldId, Object> criteriaPOW =
          Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.JOB_LIST_PRIORITY, 1L);

        // Only the POW changes; the WIs keep their flags.
        DomainModelTestUtil.update(pow2, criteriaPOW, context);

        // Re-sorts starting from 5, 8, 6, 9, 4, 7.
        ActionResult<Void> actionResult4 = readAction2.execute();
        actionResult4.throwExceptionIfExists();
        // 8, 5, 9, 6, 7, 4: the three groups keep their ranking, but within each pair the K35 WI
        // now leads. POW priority therefore orders WIs only inside the rehandle, 'P' and plain
        // groups, not across them.
        TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey());
        TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
        TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey());
        TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
        TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey());
        TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
      }
    };

    // Everything above runs through this call, with TestConfiguration.DEFAULT.
    template.initAndExecute();
  }
}
