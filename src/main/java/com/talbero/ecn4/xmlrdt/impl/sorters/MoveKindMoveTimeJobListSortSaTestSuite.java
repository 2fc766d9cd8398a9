/*
 * Drives MoveKindMoveTimeJobListSort as a Comparator over lists of WorkInstruction objects and
 * asserts the exact order it produces as fields on those objects change. Each test builds a
 * CacheTemplate whose execute override takes the context from the bootstrap, hands it to a new
 * sorter through setContext and then init, creates containers with work instructions through
 * WorkFlowTestUtil, fetches them by key, and sorts them with Collections.sort inside an
 * AbstractReadAction. Between sorts, DomainModelTestUtil.update changes one kind of field: fetch
 * state, move kind, yard shift target, estimated move time, sequence, queue reference or job list
 * priority. The same action object is then executed again on the same list. The static key holders
 * and container IDs are shared by all tests, and each test starts its own template through
 * initAndExecute.
 */
package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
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
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * This class contains SA tests for {@link com.talbero.ecn4.xmlrdt.impl.sorters.MoveKindMoveTimeJobListSort}
 *
 * @see MoveKindMoveTimeJobListSort
 */
@Test(groups = "core")
public class MoveKindMoveTimeJobListSortSaTestSuite extends Ecn4TestCase {

    /**
     * Both queue names are stored with surrounding spaces and always pass through trim() at their
     * only use in testMoveTimePOWPrioritySort. The names handed to assignWQtoPOW are therefore the
     * inner text only.
     */
    private static final String YARD_QUEUE = " yard-Admin ";
    /**
     * Trimmed the same way as YARD_QUEUE. This queue is bound to point of work K31, while
     * YARD_QUEUE is bound to K35.
     */
    private static final String RAIL_QUEUE = " Rail Queue ";

    //Work Instruction holders
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904L);
    /**
     * Each holder wraps one key from 9904 to 9912. The same number is passed as the first argument
     * to createContainerAndWorkInstruction, which lets getDomainObjectByKey find the instruction
     * created a few lines earlier. It is also the value every assertion compares getKey() against.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9905L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9906L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_7 = WorkInstructionKeyHolder.get(9907L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_8 = WorkInstructionKeyHolder.get(9908L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_9 = WorkInstructionKeyHolder.get(9909L);
    /**
     * Holders 10 to 12 appear only in testMoveKindShiftSortWithMoveTime, and holders 10 and 11
     * also appear in testMoveTimePOWPrioritySort. Every other test creates at most six
     * instructions and uses only holders 4 to 9.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_10 = WorkInstructionKeyHolder.get(9910L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_11= WorkInstructionKeyHolder.get(9911L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_12= WorkInstructionKeyHolder.get(9912L);

    //Containers ID to be used
    private static final String WI_4_CONTAINER_ID = "TEST0000004";
    /**
     * Container IDs pair one-to-one with the key holders by their numeric suffix. They are used
     * only when instructions are created, through ContainerNaturalKey.get, and no test reads them
     * back or asserts on them.
     */
    private static final String WI_5_CONTAINER_ID = "TEST0000005";
    private static final String WI_6_CONTAINER_ID = "TEST0000006";
    private static final String WI_7_CONTAINER_ID = "TEST0000007";
    private static final String WI_8_CONTAINER_ID = "TEST0000008";
    private static final String WI_9_CONTAINER_ID = "TEST0000009";
    private static final String WI_10_CONTAINER_ID = "TEST0000010";
    private static final String WI_11_CONTAINER_ID = "TEST0000011";
    private static final String WI_12_CONTAINER_ID = "TEST0000012";

    /**
     * Only addDelay uses this logger, to report an interrupted sleep.
     */
    private static final Logger LOGGER = Logger.getLogger(MoveKindMoveTimeJobListSortSaTestSuite.class);

    /**
     * Test Expectation -> A work instruction whose fetch state is set to 'P' should sort before the others
     */
    @Test
    public void testPrioritySort() {

        // Receive Containers - Create Work Instructions
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // The template is built with TestConfiguration.DEFAULT. All setup, sorting and
            // checking in this test goes through the context taken from the bootstrap passed to
            // this override.
            @Override
            protected void execute(
                    @NotNull Ecn4Bootstrap inBootstrap) {

                // The sorter, every read action and every DomainModelTestUtil or lookup call below
                // receive this same context object.
                IEcn4Context theCtx = inBootstrap.getContext();

                // Get Job list sorter
                IJobListSorter joblistSorter = new MoveKindMoveTimeJobListSort();
                // This is the only test that checks the sorter's display name. The string must
                // match exactly, including case and the single space between the two words.
                assertEquals("MVKD EstMoveTime", joblistSorter.getName());
                // setContext is called before init, the order every test uses. A new sorter is
                // built in each test, so no sorter state carries from one test into another.
                joblistSorter.setContext(theCtx);
                joblistSorter.init();

                // A throwaway action that sorts an immutable empty list. With zero elements no
                // comparison can happen, so this run shows only that the sorter can be used inside
                // a read action before any instruction exists.
                AbstractAction<Void> readAction = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {

                        Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);
                    }
                };
                // throwExceptionIfExists is called right after every execute in this class. A
                // failure raised while sorting therefore stops the test before any assertion reads
                // the list.
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Create work instruction
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9904, 4, 1, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                // Three instructions are created with keys 9904 to 9906, the integer after the key
                // rising 4, 5, 6, and position strings ending in C15.A, C14.A and C13.A. No other
                // field is set, so they differ only in these creation values.
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9905, 5, 1, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9906, 6, 1, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");
                // The list receives the instructions in descending key order, 9906 first. The
                // first assertions pass only if the sorter actually reorders them and does not
                // simply keep insertion order.
                List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();

                // Every lookup is asserted non-null. A failed creation then shows up at this point
                // rather than as a NullPointerException somewhere inside the comparator.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), theCtx);
                assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), theCtx);
                assertNotNull(workInstruction2);
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), theCtx);
                assertNotNull(workInstruction3);

                // Insertion order is 9906, 9905, 9904, the reverse of the expected first result.
                workInstructionArray.add(workInstruction3);
                workInstructionArray.add(workInstruction2);
                workInstructionArray.add(workInstruction1);

                // The anonymous action below captures this reference. It names the same list
                // object, so sorting through it reorders the list the assertions read.
                final List<WorkInstruction> workInstructionArray1 = workInstructionArray;
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // Collections.sort reorders the list in place, using the sorter as its
                        // comparator. Each later execute of readAction2 repeats this on whatever
                        // order the previous sort left.
                        Collections.sort(workInstructionArray1, joblistSorter);
                    }
                };
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                // With nothing changed since creation, the expected order is 9904, 9905, 9906,
                // exactly the reverse of how the list was filled.
                assertEquals(workInstructionArray1.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                assertEquals(workInstructionArray1.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray1.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());

                // Only 9906 gets fetch state 'P'. On the next sort it must jump from last to
                // first, while 9904 and 9905 keep their relative order behind it.
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'P'), theCtx);
                // The same action object is executed again. It now re-sorts a list that starts as
                // 9904, 9905, 9906, so the result reflects the fetch state change rather than the
                // starting order.
                ActionResult<Void> actionResult3 = readAction2.execute();
                actionResult3.throwExceptionIfExists();

                assertEquals(workInstructionArray1.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                assertEquals(workInstructionArray1.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                assertEquals(workInstructionArray1.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());

            }
        };
        // The whole test body, including setup, sorting and assertions, sits inside the execute
        // override. Starting the template here is the only direct step the test method itself
        // takes.
        template.initAndExecute();
    }

    /**
     * This test puts containers into different move kinds,
     * then validates the sorted order. Then it starts changing move kinds and validates
     * the order of the sort again.
     */
    @Test
    public void testMoveKindSort() {
        // Receive Containers - Create Work Instructions
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Uses the same template pattern as testPrioritySort: one context from the bootstrap
            // shared by the sorter, the actions and every update.
            @Override
            protected void execute(
                    @NotNull Ecn4Bootstrap inBootstrap) {

                IEcn4Context theCtx = inBootstrap.getContext();
                // Get Job list sorter
                IJobListSorter joblistSorter = new MoveKindMoveTimeJobListSort();
                // As in every test, the context is set before init, and the sorter is a new
                // instance for this test.
                joblistSorter.setContext(theCtx);
                joblistSorter.init();

                // Empty-list sort inside a read action. With no elements the comparator is never
                // called, so this only checks that the action completes before any data exists.
                AbstractAction<Void> readAction = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Create work instruction
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9904, 4, 1, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                // Six instructions are created, keys 9904 to 9909, with the integer after the key
                // rising 4 to 9 and position strings C15.A down to C10.A. No move kind is set at
                // this point.
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9905, 5, 1, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9906, 6, 1, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9907, 7, 1, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9908, 8, 1, ContainerNaturalKey.get(WI_8_CONTAINER_ID), "338C11.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9909, 9, 1, ContainerNaturalKey.get(WI_9_CONTAINER_ID), "338C10.A");

                // The list is built fresh and filled below in descending key order.
                List<WorkInstruction> workInstructionArray = new ArrayList<>();
                final WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), theCtx);
                assertNotNull(workInstruction1);
                final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), theCtx);
                assertNotNull(workInstruction2);
                final WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), theCtx);
                assertNotNull(workInstruction3);
                final WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), theCtx);
                assertNotNull(workInstruction4);
                final WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), theCtx);
                assertNotNull(workInstruction5);
                final WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), theCtx);
                assertNotNull(workInstruction6);

                // Inserted from 9909 down to 9904. The initial assertions therefore show the
                // sorter producing ascending key order from a fully reversed list.
                workInstructionArray.add(workInstruction6);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction3);
                workInstructionArray.add(workInstruction2);
                workInstructionArray.add(workInstruction1);

                // Alias captured by readAction2. The same list object is re-sorted in place by
                // every later execute in this test.
                final List<WorkInstruction> workInstructionArray1 = workInstructionArray;
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray1, joblistSorter);
                    }
                };
                // First sort, before any move kind is assigned.
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                // Reverse list to make sure we are not going in alpha order
                assertEquals(workInstructionArray1.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                // The expected order is 9904 through 9909 ascending, the reverse of insertion.
                assertEquals(workInstructionArray1.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray1.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                assertEquals(workInstructionArray1.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey());
                assertEquals(workInstructionArray1.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey());
                assertEquals(workInstructionArray1.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey());

                // Change orders around
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), theCtx);
                // Together with the LOAD line above, each instruction now has a different move
                // kind: 9909 LOAD, 9908 DSCH, 9907 RECV, 9906 DLVR, 9905 YARD and 9904 RLOD. In
                // key order these are laid out opposite to the order seen so far.
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), theCtx);
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), theCtx);
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), theCtx);
                DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), theCtx);
                DomainModelTestUtil.update(workInstruction1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), theCtx);

                // This sort starts from 9904 through 9909 ascending, so any reordering comes from
                // the new move kinds.
                ActionResult<Void> actionResult3 = readAction2.execute();
                actionResult3.throwExceptionIfExists();

                // Validate sort
                assertEquals(workInstructionArray1.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey());
                // The expected order is 9909 down to 9904. For these data, LOAD must sort before
                // DSCH, DSCH before RECV, RECV before DLVR, DLVR before YARD, and YARD before
                // RLOD. The move kind now outweighs the ordering seen when no kind was set.
                assertEquals(workInstructionArray1.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey());
                assertEquals(workInstructionArray1.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey());
                assertEquals(workInstructionArray1.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                assertEquals(workInstructionArray1.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray1.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());

                // Change one more time
                DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), theCtx);
                // 9905 changes from YARD to RDSC. The first four places must stay unchanged, and
                // 9905 must drop behind 9904 (RLOD) to the end, so here RDSC lands after both DLVR
                // and RLOD.
                ActionResult<Void> actionResult4 = readAction2.execute();
                actionResult4.throwExceptionIfExists();

                // Validate change
                assertEquals(workInstructionArray1.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey());
                // Only the last two places differ from the previous round: 9904 then 9905.
                assertEquals(workInstructionArray1.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey());
                assertEquals(workInstructionArray1.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey());
                assertEquals(workInstructionArray1.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                assertEquals(workInstructionArray1.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                assertEquals(workInstructionArray1.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());

                // Change one more time
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.OTHR.name()), theCtx);
                // 9906 changes from DLVR to OTHR and must now sit last, after both RLOD and RDSC.
                // 9904 and 9905 each move up one place to fill the gap.
                ActionResult<Void> actionResult5 = readAction2.execute();
                actionResult5.throwExceptionIfExists();

                // Validate change
                assertEquals(workInstructionArray1.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey());
                // Expected order is 9909, 9908, 9907, then 9904, 9905, 9906, with the OTHR
                // instruction at the end.
                assertEquals(workInstructionArray1.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey());
                assertEquals(workInstructionArray1.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey());
                assertEquals(workInstructionArray1.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                assertEquals(workInstructionArray1.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray1.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
            }
        };
        // All work of this test happens inside the execute override above, which runs when the
        // template is started here.
        template.initAndExecute();
    }

    /**
     * This test puts containers into different move kinds with shift targets,
     * then validates the sorted order. Then it starts changing move kinds
     * and validates the order of the sort again. Finally tests shift order
     */
    @Test
    public void testMoveKindShiftSort() {
        // Receive Containers - Create Work Instructions
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Same setup pattern as the other tests: one context from the bootstrap, used by the
            // sorter, the actions and every update.
            @Override
            protected void execute(
                    @NotNull Ecn4Bootstrap inBootstrap) {

                IEcn4Context theCtx = inBootstrap.getContext();
                // Get Job list sorter
                IJobListSorter joblistSorter = new MoveKindMoveTimeJobListSort();
                // A new sorter for this test, with its context set before init.
                joblistSorter.setContext(theCtx);
                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // The empty-list sort cannot call the comparator. It only runs the sorter
                        // inside an action before any data exists.
                        Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Create work instructions
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9904, 4, 1, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                // The position strings form two rows of three. 9904 to 9906 occupy C15 slots A, B
                // and C, and 9907 to 9909 occupy C12 slots A, B and C; each row later becomes one
                // shift group.
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9905, 5, 1, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C15.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9906, 6, 1, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C15.C");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9907, 7, 1, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9908, 8, 1, ContainerNaturalKey.get(WI_8_CONTAINER_ID), "338C12.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9909, 9, 1, ContainerNaturalKey.get(WI_9_CONTAINER_ID), "338C12.C");

                // This time the list is filled in ascending key order.
                List<WorkInstruction> workInstructionArray = new ArrayList<>();
                final WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), theCtx);
                assertNotNull(workInstruction4);
                final WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), theCtx);
                assertNotNull(workInstruction5);
                final WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), theCtx);
                assertNotNull(workInstruction6);
                final WorkInstruction workInstruction7 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), theCtx);
                assertNotNull(workInstruction7);
                final WorkInstruction workInstruction8 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), theCtx);
                assertNotNull(workInstruction8);
                final WorkInstruction workInstruction9 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), theCtx);
                assertNotNull(workInstruction9);

                // Because insertion is ascending, the first sort has nothing to reverse. It only
                // confirms the default order stays 9904 to 9909.
                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction6);
                workInstructionArray.add(workInstruction7);
                workInstructionArray.add(workInstruction8);
                workInstructionArray.add(workInstruction9);

                // The same list object is captured by readAction2 and re-sorted by every execute
                // below.
                final List<WorkInstruction> workInstructionArray1 = workInstructionArray;
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray1, joblistSorter);
                    }
                };
                // Sorted before any move kind or shift target is set.
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                // Validater initial sort
                assertEquals(workInstructionArray1.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                // The initial expected order matches insertion: 9904 through 9909.
                assertEquals(workInstructionArray1.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray1.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                assertEquals(workInstructionArray1.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey());
                assertEquals(workInstructionArray1.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey());
                assertEquals(workInstructionArray1.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey());

                // Create Move Kind orders list
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), theCtx);
                // 9904 becomes the LOAD and 9907 the DSCH. The other four become SHFT and are tied
                // to one of those two through YARD_SHIFT_TARGET below.
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), theCtx);
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), theCtx);
                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), theCtx);
                DomainModelTestUtil.update(workInstruction8, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), theCtx);
                DomainModelTestUtil.update(workInstruction9, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), theCtx);

                // Adding shift target for work instructions 5, 6 and 8, 9
                WorkExecution workExecution5 = workInstruction5.getWorkExecution();
                // The shift target is set on the WorkExecution reached from each instruction, not
                // on the instruction itself, and its value is the target instruction's key. 9905
                // and 9906 point at 9904; 9908 and 9909 point at 9907.
                DomainModelTestUtil.update(workExecution5, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_4.getKey()), theCtx);
                WorkExecution workExecution6 = workInstruction6.getWorkExecution();
                DomainModelTestUtil.update(workExecution6, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_4.getKey()), theCtx);
                WorkExecution workExecution8 = workInstruction8.getWorkExecution();
                DomainModelTestUtil.update(workExecution8, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_7.getKey()), theCtx);
                WorkExecution workExecution9 = workInstruction9.getWorkExecution();
                DomainModelTestUtil.update(workExecution9, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_7.getKey()), theCtx);

                // First sort with both move kinds and shift targets in place.
                ActionResult<Void> actionResult3 = readAction2.execute();
                actionResult3.throwExceptionIfExists();

                // Validater sort with move kinds and shift targets
                assertEquals(workInstructionArray1.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                // Expected order is 9906, 9905, 9904, then 9909, 9908, 9907. Each shift sorts
                // directly ahead of its target, with the higher key first, and the group whose
                // target is LOAD comes before the group whose target is DSCH.
                assertEquals(workInstructionArray1.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray1.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                assertEquals(workInstructionArray1.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey());
                assertEquals(workInstructionArray1.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey());
                assertEquals(workInstructionArray1.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey());

                // Changing up the ordering again for kinds.
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), theCtx);
                // The two targets swap kinds: 9904 becomes DSCH and 9907 becomes LOAD. The four
                // shifts keep their SHFT kind and their targets.
                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), theCtx);

                // Re-sorted from the grouped order of the previous round.
                ActionResult<Void> actionResult4 = readAction2.execute();
                actionResult4.throwExceptionIfExists();

                // Validater sort with move kinds and shift targets
                assertEquals(workInstructionArray1.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey());
                // Whole groups trade places, and group 9907 is now first. The shifts move with
                // their target's kind, since their own SHFT kind did not change.
                assertEquals(workInstructionArray1.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey());
                assertEquals(workInstructionArray1.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey());
                assertEquals(workInstructionArray1.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                assertEquals(workInstructionArray1.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray1.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());

                // Changing Back and Reseting.
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), theCtx);

                // Validater sort with move kinds and shift targets
                ActionResult<Void> actionResult5 = readAction2.execute();
                // Only 9904 goes back to LOAD, and 9907 stays LOAD, so both targets now share a
                // kind. Group 9904 is still expected first, giving the same order as the first
                // grouped sort.
                actionResult5.throwExceptionIfExists();

                // Expected order is 9906, 9905, 9904, then 9909, 9908, 9907. The group of 9904
                // leads even though both targets are now LOAD.
                assertEquals(workInstructionArray1.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                assertEquals(workInstructionArray1.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray1.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                assertEquals(workInstructionArray1.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey());
                assertEquals(workInstructionArray1.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey());
                assertEquals(workInstructionArray1.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey());
            }
        };
        // The template's execute override holds the whole test and runs when the template is
        // started here.
        template.initAndExecute();
    }

    /**
     * Test expectation -> Work instructions are sorted by estimated move time; a move time of zero sorts last
     */
    @Test
    public void testMoveTimeSort() {

        // Receive Containers - Create Work Instructions
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // Same template pattern as the other tests. This one also reads the clock at the very
            // start of execute.
            @Override
            protected void execute(
                    @NotNull Ecn4Bootstrap inBootstrap) {
                // Get Estimated time for move
                Date earlyMoveTime = new Date();

                // earlyMoveTime, read at the top of execute, comes before every creation in this
                // test. laterMoveTime is read only after the first sort, so it is never earlier
                // than earlyMoveTime.
                IEcn4Context theCtx = inBootstrap.getContext();

                // Get Job list sorter
                IJobListSorter joblistSorter = new MoveKindMoveTimeJobListSort();
                // The sorter gets its context before init, in the same order every test uses.
                joblistSorter.setContext(theCtx);
                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // Sorting an empty list never calls the comparator. This only runs the
                        // sorter inside an action before any data exists.
                        Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Create work instruction
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9904, 4, 1, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                // Same three instructions as testPrioritySort: keys 9904 to 9906, created with 4,
                // 5, 6 in rows C15, C14 and C13.
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9905, 5, 1, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9906, 6, 1, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");
                List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();

                final WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), theCtx);
                assertNotNull(workInstruction1);
                final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), theCtx);
                assertNotNull(workInstruction2);
                final WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), theCtx);
                assertNotNull(workInstruction3);

                // All three instructions get the identical Date object. Their move times tie, so
                // the first sort must fall back to the same order seen with no time set.
                DomainModelTestUtil.update(workInstruction1, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, earlyMoveTime), theCtx);
                DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, earlyMoveTime), theCtx);
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, earlyMoveTime), theCtx);

                // Inserted in descending key order, so a tie on move time still has to be resolved
                // by reordering.
                workInstructionArray.add(workInstruction3);
                workInstructionArray.add(workInstruction2);
                workInstructionArray.add(workInstruction1);

                // The captured list is re-sorted in place by each execute of readAction2.
                final List<WorkInstruction> workInstructionArray1 = workInstructionArray;
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray1, joblistSorter);
                    }
                };
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                // Check for Sorter results
                assertEquals(workInstructionArray1.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                assertEquals(workInstructionArray1.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray1.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());

                // Update move times
                Date laterMoveTime = new Date();
                // laterMoveTime is a fresh reading taken after the first sort. At millisecond
                // resolution it may equal earlyMoveTime, and the assertions below require 9905
                // ahead of 9906 in either case.
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, laterMoveTime), theCtx);

                // never is the Date at zero milliseconds since the epoch, numerically the smallest
                // value here. Even so, 9904, which holds it, is expected last, so a zero move time
                // is treated as having no time rather than the earliest one.
                Date never = new Date();
                never.setTime(0);
                DomainModelTestUtil.update(workInstruction1, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, never), theCtx);

                // Re-sorted from 9904, 9905, 9906 after both time changes.
                ActionResult<Void> actionResult3 = readAction2.execute();
                actionResult3.throwExceptionIfExists();

                // Check for Sorter results after changes
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray1.get(0).getKey());
                // Expected order is 9905, then 9906, then 9904, the one with the zero time. From
                // here on the expected key is passed as the first assertEquals argument.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray1.get(1).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray1.get(2).getKey());

            }
        };
        // Starts the template whose execute override contains this whole test.
        template.initAndExecute();
    }

    /**
     * Test expectation -> Shift groups are ordered by the estimated move time of their load
     */
    @Test
    public void testMoveKindShiftSortWithMoveTime() {

        // Receive Containers - Create Work Instructions
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // Same template pattern. The clock is read first thing in execute, before anything is
            // created.
            @Override
            protected void execute(
                    @NotNull Ecn4Bootstrap inBootstrap) {
                // Get Estimated time for move
                Date earlierMoveTime = new Date();

                // earlierMoveTime was read before moveTime below, so it is never later than
                // moveTime. That order is what lets group 9904 move ahead of group 9907 further
                // down.
                IEcn4Context theCtx = inBootstrap.getContext();

                // Get Job list sorter
                IJobListSorter joblistSorter = new MoveKindMoveTimeJobListSort();
                // The context is set before init on a new sorter, as in every test.
                joblistSorter.setContext(theCtx);
                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // Sorting an empty list runs the sorter inside an action without any
                        // comparison.
                        Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Create work instructions rows 15, 12, 11
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9904, 4, 1, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                // The integer after the key is shared within each group: 4 for 9904 to 9906, 7 for
                // 9907 to 9909, and 5 for 9910 to 9912. The three groups differ in that value
                // while the members of a group do not.
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9905, 4, 1, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C15.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9906, 4, 1, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C15.C");

                // Second group, keys 9907 to 9909, in row C12 slots A to C, all created with 7.
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9907, 7, 1, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9908, 7, 1, ContainerNaturalKey.get(WI_8_CONTAINER_ID), "338C12.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9909, 7, 1, ContainerNaturalKey.get(WI_9_CONTAINER_ID), "338C12.C");

                // Third group, keys 9910 to 9912, in row C11, all created with 5. On that value
                // this group falls between the other two.
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9910, 5, 1, ContainerNaturalKey.get(WI_10_CONTAINER_ID), "338C11.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9911, 5, 1, ContainerNaturalKey.get(WI_11_CONTAINER_ID), "338C11.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9912, 5, 1, ContainerNaturalKey.get(WI_12_CONTAINER_ID), "338C11.C");

                // Nine instructions go into one list, in three groups of three.
                List<WorkInstruction> workInstructionArray = new ArrayList<>();

                // Each lookup is asserted non-null before the instruction is placed in the list.
                final WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), theCtx);
                assertNotNull(workInstruction4);
                final WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), theCtx);
                assertNotNull(workInstruction5);
                final WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), theCtx);
                assertNotNull(workInstruction6);
                final WorkInstruction workInstruction7 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), theCtx);
                assertNotNull(workInstruction7);
                final WorkInstruction workInstruction8 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), theCtx);
                assertNotNull(workInstruction8);
                final WorkInstruction workInstruction9 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), theCtx);
                assertNotNull(workInstruction9);

                final WorkInstruction workInstruction10 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), theCtx);
                assertNotNull(workInstruction10);
                final WorkInstruction workInstruction11 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), theCtx);
                assertNotNull(workInstruction11);
                final WorkInstruction workInstruction12 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_12.getKey(), theCtx);
                assertNotNull(workInstruction12);

                // Inserted group by group, each group in ascending key order, with group 9904
                // first.
                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction6);

                workInstructionArray.add(workInstruction7);
                workInstructionArray.add(workInstruction8);
                workInstructionArray.add(workInstruction9);

                workInstructionArray.add(workInstruction10);
                workInstructionArray.add(workInstruction11);
                workInstructionArray.add(workInstruction12);

                // In each group the lowest key is the LOAD (9904, 9907 and 9910), and the other
                // two are SHFT.
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), theCtx);
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), theCtx);
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), theCtx);

                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), theCtx);
                DomainModelTestUtil.update(workInstruction8, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), theCtx);
                DomainModelTestUtil.update(workInstruction9, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), theCtx);

                DomainModelTestUtil.update(workInstruction10, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), theCtx);
                DomainModelTestUtil.update(workInstruction11, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), theCtx);
                DomainModelTestUtil.update(workInstruction12, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), theCtx);

                // set shift 5 and 6 to 4 and 8 and 9 to 7 and 11,12 to 10
                WorkExecution workExecution5 = workInstruction5.getWorkExecution();
                // Each shift's WorkExecution gets its own group's load key as yard shift target.
                // That ties 9905 and 9906 to 9904, 9908 and 9909 to 9907, and 9911 and 9912 to
                // 9910.
                DomainModelTestUtil.update(workExecution5, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_4.getKey()), theCtx);

                WorkExecution workExecution6 = workInstruction6.getWorkExecution();
                DomainModelTestUtil.update(workExecution6, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_4.getKey()), theCtx);

                WorkExecution workExecution8 = workInstruction8.getWorkExecution();
                DomainModelTestUtil.update(workExecution8, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_7.getKey()), theCtx);

                WorkExecution workExecution9 = workInstruction9.getWorkExecution();
                DomainModelTestUtil.update(workExecution9, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_7.getKey()), theCtx);

                WorkExecution workExecution11 = workInstruction11.getWorkExecution();
                DomainModelTestUtil.update(workExecution11, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_10.getKey()), theCtx);

                WorkExecution workExecution12 = workInstruction12.getWorkExecution();
                DomainModelTestUtil.update(workExecution12, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_10.getKey()), theCtx);

                //Set move time for the load of the group of 7 to moveTime
                Date moveTime = new Date();
                // Only the load 9907 gets a real move time. Every other instruction, loads and
                // shifts alike, gets the zero time just below.
                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, moveTime), theCtx);

                //Set move time for others to never
                Date never = new Date();
                // Epoch zero, the value testMoveTimeSort showed sorting after any real time.
                never.setTime(0);

                // The other two loads, 9904 and 9910, get the zero time. The shifts get it as
                // well, so no shift carries a real time of its own.
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, never), theCtx);
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, never), theCtx);
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, never), theCtx);
                DomainModelTestUtil.update(workInstruction8, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, never), theCtx);
                DomainModelTestUtil.update(workInstruction9, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, never), theCtx);
                DomainModelTestUtil.update(workInstruction10, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, never), theCtx);
                DomainModelTestUtil.update(workInstruction11, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, never), theCtx);
                DomainModelTestUtil.update(workInstruction12, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, never), theCtx);

                // The captured list is re-sorted in place by every execute of readAction2 below.
                final List<WorkInstruction> workInstructionArray1 = workInstructionArray;
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray1, joblistSorter);
                    }
                };

                // First sort, with kinds, targets and times all set.
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                // Check for Sorter results just by Move kinds
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), workInstructionArray1.get(0).getKey());
                // Group 9907 leads because its load alone has a real time. Groups 9904 and 9910
                // both hold the zero time, and the one created with 4 is expected before the one
                // created with 5. Within each group the two shifts come first, higher key leading,
                // and the load comes last.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), workInstructionArray1.get(1).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), workInstructionArray1.get(2).getKey());

                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray1.get(3).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray1.get(4).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray1.get(5).getKey());

                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_12.getKey(), workInstructionArray1.get(6).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), workInstructionArray1.get(7).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), workInstructionArray1.get(8).getKey());

                // Give the load of group 4 the earliest move time, its group should move to the top
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, earlierMoveTime), theCtx);

                // Check for Sorter results
                ActionResult<Void> actionResult3 = readAction2.execute();
                // earlierMoveTime, read before moveTime, now goes to load 9904. Group 9904 must
                // therefore move ahead of group 9907, while group 9910, still at zero, stays last.
                actionResult3.throwExceptionIfExists();

                // Expected order is group 9904, then group 9907, then group 9910, each group in
                // the order shift, shift, load.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray1.get(0).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray1.get(1).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray1.get(2).getKey());

                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), workInstructionArray1.get(3).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), workInstructionArray1.get(4).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), workInstructionArray1.get(5).getKey());

                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_12.getKey(), workInstructionArray1.get(6).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), workInstructionArray1.get(7).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), workInstructionArray1.get(8).getKey());

                //Give the load of group 10 the same move time as 7, its group should move ahead of group 7
                DomainModelTestUtil.update(workInstruction10, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, moveTime), theCtx);

                // Check for Sorter results
                ActionResult<Void> actionResult4 = readAction2.execute();
                // Load 9910 now holds the same Date object as 9907, so their move times tie. The
                // assertions require group 9910, created with 5, ahead of group 9907, created with
                // 7, while group 9904 keeps first place.
                actionResult4.throwExceptionIfExists();

                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray1.get(0).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray1.get(1).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray1.get(2).getKey());

                // Group 9910 has moved up to the middle positions, pushing group 9907 to the end.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_12.getKey(), workInstructionArray1.get(3).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), workInstructionArray1.get(4).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), workInstructionArray1.get(5).getKey());

                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), workInstructionArray1.get(6).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), workInstructionArray1.get(7).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), workInstructionArray1.get(8).getKey());
            }
        };
        // Starts the template that runs the execute override above.
        template.initAndExecute();
    }

    /**
     * Test expectation -> The group whose load has the earliest move time sorts first
     */
    @Test
    public void testMoveKindShiftSortWithshiftsForOneTarget() {

        // Receive Containers - Create Work Instructions
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // Same template pattern. As in the previous test, earlierMoveTime is read before
            // anything else.
            @Override
            protected void execute(
                    @NotNull Ecn4Bootstrap inBootstrap) {
                // Get Estimated time for move
                Date earlierMoveTime = new Date();

                // earlierMoveTime precedes moveTime, which is read later, so 9905 ends up with the
                // earlier of the two real times.
                IEcn4Context theCtx = inBootstrap.getContext();

                // Get Job list sorter
                IJobListSorter joblistSorter = new MoveKindMoveTimeJobListSort();
                // A new sorter with its context set before init.
                joblistSorter.setContext(theCtx);
                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // Empty-list sort inside an action. No comparison is possible, so this
                        // only exercises the action path.
                        Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Create work instructions : rows 15, 12
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9904, 4, 1, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                // All three instructions share row C15, but 9904 and 9906 are created with 4 and
                // 9905 with 5. 9907 to 9909 share row C12 and the value 7.
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9905, 5, 1, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C15.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9906, 4, 1, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C15.C");

                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9907, 7, 1, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9908, 7, 1, ContainerNaturalKey.get(WI_8_CONTAINER_ID), "338C12.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9909, 7, 1, ContainerNaturalKey.get(WI_9_CONTAINER_ID), "338C12.C");

                // Six instructions, inserted in ascending key order below.
                List<WorkInstruction> workInstructionArray = new ArrayList<>();

                final WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), theCtx);
                assertNotNull(workInstruction4);
                final WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), theCtx);
                assertNotNull(workInstruction5);
                final WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), theCtx);
                assertNotNull(workInstruction6);
                final WorkInstruction workInstruction7 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), theCtx);
                assertNotNull(workInstruction7);
                final WorkInstruction workInstruction8 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), theCtx);
                assertNotNull(workInstruction8);
                final WorkInstruction workInstruction9 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), theCtx);
                assertNotNull(workInstruction9);

                // Insertion is ascending, 9904 to 9909.
                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction6);
                workInstructionArray.add(workInstruction7);
                workInstructionArray.add(workInstruction8);
                workInstructionArray.add(workInstruction9);

                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), theCtx);
                // The first row has two loads, 9904 and 9905, and only 9906 as a shift. The second
                // row keeps the one-load, two-shift shape: 9907 LOAD, 9908 and 9909 SHFT.
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), theCtx);
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), theCtx);

                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), theCtx);
                DomainModelTestUtil.update(workInstruction8, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), theCtx);
                DomainModelTestUtil.update(workInstruction9, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), theCtx);

                // set shift 6 to 4 and 8 and 9 to 7
                WorkExecution workExecution6 = workInstruction6.getWorkExecution();
                // Only 9906 targets 9904, and no shift points at 9905. 9908 and 9909 both target
                // 9907.
                DomainModelTestUtil.update(workExecution6, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_4.getKey()), theCtx);

                WorkExecution workExecution8 = workInstruction8.getWorkExecution();
                DomainModelTestUtil.update(workExecution8, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_7.getKey()), theCtx);

                WorkExecution workExecution9 = workInstruction9.getWorkExecution();
                DomainModelTestUtil.update(workExecution9, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_7.getKey()), theCtx);


                // moveTime is read here, after earlierMoveTime, so it is the later of the two real
                // times. never is epoch zero.
                Date moveTime = new Date();
                Date never = new Date();
                never.setTime(0);

                //Set move times for the loads 4 and 5
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, moveTime), theCtx);
                // 9905 gets the earlier real time and 9904 the later one. These two loads are the
                // only instructions with real times.
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, earlierMoveTime), theCtx);


                //Set move time for others to never
                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, never), theCtx);
                // Load 9907 and all three shifts get the zero time. The second row's load
                // therefore has no real time.
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, never), theCtx);
                DomainModelTestUtil.update(workInstruction8, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, never), theCtx);
                DomainModelTestUtil.update(workInstruction9, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, never), theCtx);

                // The captured list is re-sorted in place by readAction2.
                final List<WorkInstruction> workInstructionArray1 = workInstructionArray;
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray1, joblistSorter);
                    }
                };
                // Single sort of this test, with all kinds, targets and times already in place.
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();


                // Check for Sorter earliest move must be at top
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray1.get(0).getKey());
                // Expected order is 9906, 9905, 9904, then 9909, 9908, 9907. The first row comes
                // first, with 9905, which holds the earliest time, placed between the shift 9906
                // and its target 9904. The second row, whose load has the zero time, comes last
                // with its shifts ahead of 9907.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray1.get(1).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray1.get(2).getKey());

                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), workInstructionArray1.get(3).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), workInstructionArray1.get(4).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), workInstructionArray1.get(5).getKey());
            }
        };
        // Starts the template whose execute override holds this test.
        template.initAndExecute();
    }

    /**
     * Test expectation -> Work instructions are sorted by their sequence
     */
    @Test
    public void testSequenceSort() {

        // Receive Containers - Create Work Instructions
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // Same template pattern as the other tests. Only the SEQUENCE field is changed here.
            @Override
            protected void execute(
                    @NotNull Ecn4Bootstrap inBootstrap) {

                IEcn4Context theCtx = inBootstrap.getContext();

                // Get Job list sorter
                IJobListSorter joblistSorter = new MoveKindMoveTimeJobListSort();
                // The context is set before init on a new sorter.
                joblistSorter.setContext(theCtx);
                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // Sorting an empty list calls no comparison. This only runs the sorter
                        // inside an action first.
                        Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);


                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();


                // Create work instruction
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9904, 4, 1, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                // Same three instructions as testPrioritySort: keys 9904 to 9906, created with 4,
                // 5 and 6.
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9905, 5, 1, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9906, 6, 1, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");
                // The list is filled in descending key order below.
                List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();

                final WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), theCtx);
                assertNotNull(workInstruction1);
                final WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), theCtx);
                assertNotNull(workInstruction2);
                final WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), theCtx);
                assertNotNull(workInstruction3);

                // Insertion order is 9906, 9905, 9904.
                workInstructionArray.add(workInstruction3);
                workInstructionArray.add(workInstruction2);
                workInstructionArray.add(workInstruction1);

                // The captured list is sorted in place by each execute of readAction2.
                final List<WorkInstruction> workInstructionArray1 = workInstructionArray;
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray1, joblistSorter);
                    }
                };
                // First sort, with no field changed since creation.
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                // Confirm ordering is still id order
                assertEquals(workInstructionArray1.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                // Expected order is ascending keys, 9904, 9905, 9906.
                assertEquals(workInstructionArray1.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray1.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());

                /* Swap the sequences of the first and last work instructions to flip their order */
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, 4L), theCtx);
                // 9906 gets SEQUENCE 4 and 9904 gets 6, the numbers passed at creation for 9904
                // and 9906 in swapped positions. 9905 is untouched, so only the two ends should
                // trade places.
                DomainModelTestUtil.update(workInstruction1, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, 6L), theCtx);

                // Re-sorted from 9904, 9905, 9906. The flipped result shows that, with nothing
                // else different, a lower SEQUENCE sorts earlier here.
                ActionResult<Void> actionResult3 = readAction2.execute();
                actionResult3.throwExceptionIfExists();

                // Use same list to check the order is now flipped
                assertEquals(workInstructionArray1.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                // 9905 keeps the middle position because its own SEQUENCE did not change.
                assertEquals(workInstructionArray1.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray1.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
            }
        };
        // Starts the template that runs this test's execute override.
        template.initAndExecute();
    }

    /**
     * This test assigns work instructions to work queues of two points of work and sets move times,
     * then validates the sorted order. Then it changes the job list priority of one point of work
     * and validates the order of the sort again.
     */
    @Test
    public void testMoveTimePOWPrioritySort() {
        // Receive Containers - Create Work Instructions
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Same template pattern. This test also binds work queues to two points of work.
            @Override
            protected void execute(
                    @NotNull Ecn4Bootstrap inBootstrap) {

                IEcn4Context theCtx = inBootstrap.getContext();
                // Get Job list sorter
                IJobListSorter joblistSorter = new MoveKindMoveTimeJobListSort();
                // The context is set before init on a new sorter.
                joblistSorter.setContext(theCtx);
                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // Empty-list sort inside a read action. The comparator is not reached with
                        // zero elements.
                        Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // A second empty sort, this time outside any action. With no elements the
                // comparator is never called, so it has no effect on later steps.
                Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);

                // Receive Containers - Create Work Instructions
                // Create work instruction rows 15, 12, 09
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9904, 4, 1, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                // Eight instructions in three rows: 9904 to 9906 in C15, 9907 to 9909 in C12, and
                // 9910 and 9911 in C09. Each is created with the integer equal to its key suffix,
                // 4 to 11.
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9905, 5, 1, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C15.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9906, 6, 1, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C15.C");

                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9907, 7, 1, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9908, 8, 1, ContainerNaturalKey.get(WI_8_CONTAINER_ID), "338C12.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9909, 9, 1, ContainerNaturalKey.get(WI_9_CONTAINER_ID), "338C12.C");

                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9910, 10, 1, ContainerNaturalKey.get(WI_10_CONTAINER_ID), "338C09.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(theCtx, 9911, 11, 1, ContainerNaturalKey.get(WI_11_CONTAINER_ID), "338C09.B");

                // Eight instructions, inserted in ascending key order below.
                List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();
                final WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), theCtx);
                assertNotNull(workInstruction4);
                final WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), theCtx);
                assertNotNull(workInstruction5);
                final WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), theCtx);
                assertNotNull(workInstruction6);
                final WorkInstruction workInstruction7 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), theCtx);
                assertNotNull(workInstruction7);
                final WorkInstruction workInstruction8 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), theCtx);
                assertNotNull(workInstruction8);
                final WorkInstruction workInstruction9 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), theCtx);
                assertNotNull(workInstruction9);
                final WorkInstruction workInstruction10 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), theCtx);
                assertNotNull(workInstruction10);
                final WorkInstruction workInstruction11 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), theCtx);
                assertNotNull(workInstruction11);


                // Insertion is ascending, 9904 to 9911.
                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction6);
                workInstructionArray.add(workInstruction7);
                workInstructionArray.add(workInstruction8);
                workInstructionArray.add(workInstruction9);
                workInstructionArray.add(workInstruction10);
                workInstructionArray.add(workInstruction11);

                //Fetch points of work K31 and K35
                PointOfWork pointOfWork1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("K31"), theCtx);
                // Nothing in this test creates point of work K31, so the lookup relies on it
                // already existing in the test data. The non-null assertion fails at once if it
                // does not.
                assertNotNull(pointOfWork1);
                // The trimmed rail queue name is bound to K31. The returned queue's key, not its
                // name, is what the instructions reference below.
                WorkQueue workQueueRail = WorkFlowTestUtil.assignWQtoPOW(RAIL_QUEUE.trim(), pointOfWork1, theCtx);

                //4, 5, 6, 7 work instructions to the rail work queue
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueRail.getKey()), theCtx);
                // QUEUE_REFERENCE takes the queue's key. Together with the line above, 9904 to
                // 9907 are all placed on the rail queue of K31.
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueRail.getKey()), theCtx);
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueRail.getKey()), theCtx);
                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueRail.getKey()), theCtx);

                // K35 is looked up the same way and must also exist already.
                PointOfWork pointOfWork2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("K35"), theCtx);
                assertNotNull(pointOfWork2);
                // The trimmed yard queue name is bound to K35.
                WorkQueue workQueueYard = WorkFlowTestUtil.assignWQtoPOW(YARD_QUEUE.trim(), pointOfWork2, theCtx);

                //8, 9, 10, 11 work instructions to the yard work queue
                DomainModelTestUtil.update(workInstruction8, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueYard.getKey()), theCtx);
                // Together with the line above, 9908 to 9911 are all placed on the yard queue of
                // K35.
                DomainModelTestUtil.update(workInstruction9, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueYard.getKey()), theCtx);
                DomainModelTestUtil.update(workInstruction10, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueYard.getKey()), theCtx);
                DomainModelTestUtil.update(workInstruction11, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueYard.getKey()), theCtx);

                //setting ascending move times in the order 8, 4, 9, 5
                DomainModelTestUtil.update(workInstruction8, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, new Date()), theCtx);
                // Each update takes a fresh new Date(), and a one-second pause separates
                // consecutive readings. The four times are therefore strictly increasing in the
                // order 9908, 9904, 9909, 9905, while 9906, 9907, 9910 and 9911 get no move time.
                addDelay(1);
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, new Date()), theCtx);
                addDelay(1);
                // Third reading, for 9909 on the yard queue, one pause after 9904's.
                DomainModelTestUtil.update(workInstruction9, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, new Date()), theCtx);
                addDelay(1);
                // Last and latest reading, for 9905 on the rail queue.
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.ESTIMATED_MOVE_TIME, new Date()), theCtx);

                // The captured list is re-sorted in place by every execute of readAction2.
                final List<WorkInstruction> workInstructionArray1 = workInstructionArray;
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(theCtx) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray1, joblistSorter);
                    }
                };
                // First sort, with queues and move times set but no job list priority changed.
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                //Validation of sorted order
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), workInstructionArray1.get(0).getKey());
                // Expected order is 9908, 9904, 9909, 9905 by move time, mixing both queues. The
                // four without a time follow in key order: 9906, 9907, 9910, 9911.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray1.get(1).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), workInstructionArray1.get(2).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray1.get(3).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray1.get(4).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), workInstructionArray1.get(5).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), workInstructionArray1.get(6).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), workInstructionArray1.get(7).getKey());

                // Updating pow priority values.
                DomainModelTestUtil.update(pointOfWork1, Collections.singletonMap(PointOfWorkBizMetafield.JOB_LIST_PRIORITY, 1L), theCtx);

                // JOB_LIST_PRIORITY 1 is set on K31 only, and K35 is left unchanged. The list is
                // re-sorted from the time-ordered result above.
                ActionResult<Void> actionResult3 = readAction2.execute();
                actionResult3.throwExceptionIfExists();

                // Checking sortList order.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray1.get(0).getKey());
                // The timed K31 instructions, 9904 and 9905, now come before the timed K35 ones,
                // 9908 and 9909, and each pair stays in move time order. With these data the
                // priority changes only the order of the instructions that carry a time.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray1.get(1).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), workInstructionArray1.get(2).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), workInstructionArray1.get(3).getKey());

                // The four untimed instructions keep the last four places, still in key order
                // 9906, 9907, 9910, 9911.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray1.get(4).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), workInstructionArray1.get(5).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), workInstructionArray1.get(6).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), workInstructionArray1.get(7).getKey());
            }

        };
        // Starts the template whose execute override contains this whole test.
        template.initAndExecute();
    }

    // Sleep for the given number of seconds.
    private void addDelay(int inMilliseconds) {
        // Called with 1 between the move time updates of testMoveTimePOWPrioritySort. The pause
        // ensures each following new Date() is strictly later than the previous one.
        try {
            // TimeUnit.SECONDS treats the argument as seconds, so the value 1 used above blocks
            // for one second.
            TimeUnit.SECONDS.sleep(inMilliseconds);
        } catch (InterruptedException e) {
            // An interrupt ends the pause early and is only logged at info level. The caller
            // continues without an exception, so the next Date may then come sooner than one
            // second later.
            LOGGER.info("Exception: "+ e);
        }
    }
}
