/*
 * Exercises the job-list comparator MoveKindSequenceJobListSort by sorting lists of work
 * instructions and asserting the resulting key order after fields are changed. Each test opens a
 * CacheTemplate with the default configuration and takes the context from the bootstrap. It passes
 * that context to the sorter with setContext, calls init, and sorts an empty list inside a read
 * action. It then creates containers with work instructions and loads them back by key. The same
 * list is resorted inside an AbstractReadAction after updates to move kind, fetch state, queue and
 * point-of-work priority, shift targets or sequence. Collections.sort is stable and the list is
 * resorted in place, so each sort after the first starts from the previous result.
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
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The test methods keep no instance state. The instruction key holders and container ids at the
 * end of the class are static constants that the tests read. The two queue names are trimmed
 * before use.
 */
public class MoveKindSequenceJobListSortSaTestSuite  extends Ecn4TestCase {

    /**
     * The padding spaces never reach the cache. The only use of this name is YARD_QUEUE.trim(),
     * which creates the queue for the second point of work in testMoveKindPOWPrioritySort.
     */
    private static final String YARD_QUEUE = " yard-Admin ";
    /**
     * Trimmed before use as well. It names the queue tied to the first point of work in
     * testMoveKindPOWPrioritySort, which holds instructions 4, 5 and 6.
     */
    private static final String RAIL_QUEUE = " Rail Queue ";

    /**
     * Checks that setting EC_STATE_FETCH to 'P' on one instruction pulls it ahead of the others.
     * With nothing updated, the list added as 6, 5, 4 sorts to 4, 5, 6. After the update on
     * instruction 6 the result is 6, 4, 5. Only that entry moves, and 4 and 5 keep their relative
     * order.
     */
    @Test
    public void testPrioritySort() {
        (new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                // This single context goes to the sorter, every read action and every test utility
                // call, so all of them work against the same cache.
                IEcn4Context context = inBootstrap.getContext();

                // Declared final so that the anonymous read actions can capture it. The same
                // sorter instance is reused for every sort in this test.
                final IJobListSorter joblistSorter = new MoveKindSequenceJobListSort();
                // Only this test asserts the sorter's display name. The other tests go straight to
                // setContext and init.
                TestCase.assertEquals("MVKD Seq", joblistSorter.getName());
                // setContext comes before init, and both come before any sort. All five tests keep
                // this order, so no other order is exercised here.
                joblistSorter.setContext(context);

                joblistSorter.init();

                // The first read action runs before any instruction exists. An empty list has no
                // pairs to compare, so the comparator is never called. The step only checks that
                // executing the action with the freshly initialised sorter reports nothing.
                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);
                    }
                };
                // execute runs the action, and throwExceptionIfExists is then called on its
                // result. Every sort in this file is followed by this same pair of calls, so a
                // failure during the sort surfaces in the test rather than being left in the
                // result.
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // The first argument, 9904L, is the same number held by WORK_INSTRUCTION_KEY_4.
                // That match lets the lookup by key find this instruction. Each call uses its own
                // container id and its own trailing string.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L,
                        4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L,
                        5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L,
                        6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");

                // Final so the sorting action can capture it. The instructions are added as 6, 5,
                // 4, the reverse of the expected baseline, so the first sort has to move elements
                // for the assertions to pass.
                final List<WorkInstruction> workInstructionArray = new ArrayList<>();
                // The local names do not follow the keys: workInstruction1, 2 and 3 hold the
                // instructions keyed 4, 5 and 6.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_4.getKey(), context);
                // A failed creation or lookup stops the test here, not later inside the sort.
                TestCase.assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_5.getKey(), context);
                TestCase.assertNotNull(workInstruction2);
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_6.getKey(), context);
                TestCase.assertNotNull(workInstruction3);
                workInstructionArray.add(workInstruction3);
                workInstructionArray.add(workInstruction2);
                workInstructionArray.add(workInstruction1);

                // A new action is built because the earlier one captured the empty list. This one
                // sorts the populated list in place.
                readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // The baseline is 4, 5, 6, the reverse of the insertion order, so with no fields
                // changed the comparator does reorder the list.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_4.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_6.getKey());

                // Only instruction 6 is updated, and the value is stored as a char. The list
                // enters the next sort in the order 4, 5, 6.
                DomainModelTestUtil.update(workInstruction3,
                        Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'P'), context);

                // This action is identical to the previous one. Re-executing that one would sort
                // the same list with the same sorter.
                readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Worked result: 6 moves from last to first, while 4 and 5 stay in the same
                // relative order as before the update.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_6.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_4.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_5.getKey());

            }
        }).initAndExecute();
    }

    /**
     * Gives each of six instructions its own move kind and checks the rank each kind gets. The
     * list added as 9 down to 4 first sorts to 4 through 9. With 9 LOAD, 8 DSCH, 7 RECV, 6 DLVR, 5
     * YARD and 4 RLOD it sorts 9, 8, 7, 6, 5, 4, which is the order LOAD, DSCH, RECV, DLVR, YARD,
     * RLOD. Later steps swap in RDSC and OTHR one at a time.
     */
    @Test
    public void testMoveKindSort() {
        (new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                // Same set-up as testPrioritySort, without the name assertion.
                final IJobListSorter joblistSorter = new MoveKindSequenceJobListSort();
                joblistSorter.setContext(context);

                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Creates six instructions keyed 9904 to 9909, each on its own container.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L,
                        4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L,
                        5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L,
                        6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907L,
                        7L, 1L, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9908L,
                        8L, 1L, ContainerNaturalKey.get(WI_8_CONTAINER_ID), "338C11.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9909L,
                        9L, 1L, ContainerNaturalKey.get(WI_9_CONTAINER_ID), "338C10.A");

                // Added in descending key order so the baseline sort has to reverse the list.
                final List<WorkInstruction> workInstructionArray = new ArrayList<>();
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_4.getKey(), context);
                TestCase.assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_5.getKey(), context);
                TestCase.assertNotNull(workInstruction2);
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_6.getKey(), context);
                TestCase.assertNotNull(workInstruction3);
                WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_7.getKey(), context);
                TestCase.assertNotNull(workInstruction4);
                WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_8.getKey(), context);
                TestCase.assertNotNull(workInstruction5);
                WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_9.getKey(), context);
                TestCase.assertNotNull(workInstruction6);
                workInstructionArray.add(workInstruction6);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction3);
                workInstructionArray.add(workInstruction2);
                workInstructionArray.add(workInstruction1);

                readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Baseline with no move kinds set: ascending keys, 4 through 9.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_4.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_6.getKey());
                TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_7.getKey());
                TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_8.getKey());
                TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_9.getKey());

                // The field receives the enum constant's name() string, not the enum value itself.
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.LOAD.name()), context);
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.DSCH.name()), context);
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.RECV.name()), context);
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.DLVR.name()), context);
                DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.YARD.name()), context);
                DomainModelTestUtil.update(workInstruction1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.RLOD.name()), context);

                readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Each instruction's move kind has a different rank, and the list comes out fully
                // reversed. Traced: 9 LOAD, 8 DSCH, 7 RECV, 6 DLVR, 5 YARD, 4 RLOD.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_9.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_8.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_7.getKey());
                TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_6.getKey());
                TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_4.getKey());

                // Only instruction 5 changes, from YARD to RDSC. The list enters this sort as 9,
                // 8, 7, 6, 5, 4.
                DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.RDSC.name()), context);

                readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Instruction 5, now RDSC, falls behind instruction 4 (RLOD). The first four
                // positions are unchanged.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_9.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_8.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_7.getKey());
                TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_6.getKey());
                TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_4.getKey());
                TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_5.getKey());

                // Instruction 6 changes from DLVR to OTHR. The other five kinds stay as set
                // before.
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.OTHR.name()), context);

                readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Instruction 6 (OTHR) drops behind both 4 (RLOD) and 5 (RDSC) and ends last.
                // Instructions 9, 8 and 7 keep their places.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_9.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_8.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_7.getKey());
                TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_4.getKey());
                TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_6.getKey());
            }
        }).initAndExecute();
    }

    /**
     * Puts instructions into two work queues on two points of work and checks that a job-list
     * priority on one point of work outranks move kind. Instructions 4, 5 and 6 go to a queue on
     * "K31", and 7, 8 and 9 to a queue on "K35". With the move kinds of testMoveKindSort and no
     * priority set, the order is 9 down to 4, so queue membership alone changes nothing. Setting
     * JOB_LIST_PRIORITY to 1 on "K31" moves that group to the front.
     */
    @Test
    public void testMoveKindPOWPrioritySort() {
        (new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                final IJobListSorter joblistSorter = new MoveKindSequenceJobListSort();
                joblistSorter.setContext(context);

                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L,
                        4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L,
                        5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L,
                        6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907L,
                        7L, 1L, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9908L,
                        8L, 1L, ContainerNaturalKey.get(WI_8_CONTAINER_ID), "338C11.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9909L,
                        9L, 1L, ContainerNaturalKey.get(WI_9_CONTAINER_ID), "338C10.A");

                // Added in descending key order, as in testMoveKindSort.
                final List<WorkInstruction> workInstructionArray = new ArrayList<>();
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_4.getKey(), context);
                TestCase.assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_5.getKey(), context);
                TestCase.assertNotNull(workInstruction2);
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_6.getKey(), context);
                TestCase.assertNotNull(workInstruction3);
                WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_7.getKey(), context);
                TestCase.assertNotNull(workInstruction4);
                WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_8.getKey(), context);
                TestCase.assertNotNull(workInstruction5);
                WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_9.getKey(), context);
                TestCase.assertNotNull(workInstruction6);
                workInstructionArray.add(workInstruction6);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction3);
                workInstructionArray.add(workInstruction2);
                workInstructionArray.add(workInstruction1);

                readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Baseline before any queue or move kind is set: ascending keys.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_4.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_6.getKey());
                TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_7.getKey());
                TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_8.getKey());
                TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_9.getKey());

                // Loaded by natural key. The assertion stops the test if "K31" does not resolve,
                // before any queue is assigned to it.
                PointOfWork POW1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PointOfWorkNaturalKey.get("K31"), context);
                TestCase.assertNotNull(POW1);
                // Only the key of the returned queue is used. It is written into QUEUE_REFERENCE
                // of the instructions keyed 4, 5 and 6.
                final WorkQueue workQRail = WorkFlowTestUtil.assignWQtoPOW(RAIL_QUEUE.trim(), POW1, context);

                // workInstruction1 to workInstruction3 are the instructions keyed 4 to 6, the same
                // mapping as in the earlier tests.
                DomainModelTestUtil.update(workInstruction1,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQRail.getKey()), context);
                DomainModelTestUtil.update(workInstruction2,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQRail.getKey()), context);
                DomainModelTestUtil.update(workInstruction3,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQRail.getKey()), context);

                PointOfWork POW2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("K35"), context);
                TestCase.assertNotNull(POW2);
                // The second queue, on "K35", receives the instructions keyed 7, 8 and 9 through
                // the updates that follow.
                final WorkQueue workQYard = WorkFlowTestUtil.assignWQtoPOW(YARD_QUEUE.trim(), POW2, context);
                DomainModelTestUtil.update(workInstruction4,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQYard.getKey()), context);
                DomainModelTestUtil.update(workInstruction5,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQYard.getKey()), context);
                DomainModelTestUtil.update(workInstruction6,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQYard.getKey()), context);

                // These are the same move kinds that testMoveKindSort assigns, which makes the
                // next result directly comparable.
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.LOAD.name()), context);
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.DSCH.name()), context);
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.RECV.name()), context);
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.DLVR.name()), context);
                DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.YARD.name()), context);
                DomainModelTestUtil.update(workInstruction1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.RLOD.name()), context);

                // Re-executes the action that sorts the populated list. It captured the list and
                // the sorter, so it needs no rebuild after the updates.
                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Same order as the move-kind-only result: queue assignment without a priority
                // does not regroup the list.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_9.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_8.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_7.getKey());
                TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_6.getKey());
                TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_4.getKey());

                // The cast makes the map value a Long. A bare 1 would be boxed as an Integer.
                DomainModelTestUtil.update(POW1,
                        Collections.singletonMap(PointOfWorkBizMetafield.JOB_LIST_PRIORITY, (long) 1), context);


                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Worked result: the "K31" group (6 DLVR, 5 YARD, 4 RLOD) now comes first,
                // followed by the "K35" group (9 LOAD, 8 DSCH, 7 RECV). Each group keeps its
                // move-kind order.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_6.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_4.getKey());
                TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_9.getKey());
                TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_8.getKey());
                TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_7.getKey());

            }
        }).initAndExecute();
    }

    /**
     * Checks how SHFT instructions are placed relative to the instruction named as their yard
     * shift target. Instructions 5 and 6 target 4, and 8 and 9 target 7. In every result asserted
     * after the targets are set, each target's two shift instructions sit directly ahead of it.
     * The groups are ordered by the targets' move kinds.
     */
    @Test
    public void testMoveKindShiftSort() {
        (new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                final IJobListSorter joblistSorter = new MoveKindSequenceJobListSort();
                joblistSorter.setContext(context);

                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // The trailing strings share a prefix in groups of three, for 4 to 6 and for 7 to
                // 9. These are the same groups that the shift targets form later.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L,
                        4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L,
                        5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C15.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L,
                        6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C15.C");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907L,
                        7L, 1L, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9908L,
                        8L, 1L, ContainerNaturalKey.get(WI_8_CONTAINER_ID), "338C12.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9909L,
                        9L, 1L, ContainerNaturalKey.get(WI_9_CONTAINER_ID), "338C12.C");

                // Unlike the other tests, the list is added in ascending key order, so the
                // baseline sort leaves it as it is.
                final List<WorkInstruction> workInstructionArray = new ArrayList<>();
                // Here the variable numbers match the instruction keys.
                WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_4.getKey(), context);
                TestCase.assertNotNull(workInstruction4);
                WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_5.getKey(), context);
                TestCase.assertNotNull(workInstruction5);
                WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_6.getKey(), context);
                TestCase.assertNotNull(workInstruction6);
                WorkInstruction workInstruction7 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_7.getKey(), context);
                TestCase.assertNotNull(workInstruction7);
                WorkInstruction workInstruction8 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_8.getKey(), context);
                TestCase.assertNotNull(workInstruction8);
                WorkInstruction workInstruction9 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_9.getKey(), context);
                TestCase.assertNotNull(workInstruction9);

                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction6);
                workInstructionArray.add(workInstruction7);
                workInstructionArray.add(workInstruction8);
                workInstructionArray.add(workInstruction9);

                readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_4.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_6.getKey());
                TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_7.getKey());
                TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_8.getKey());
                TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_9.getKey());

                // Instruction 4 becomes LOAD and 7 becomes DSCH. Instructions 5, 6, 8 and 9 become
                // SHFT.
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.LOAD.name()), context);
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.SHFT.name()), context);
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.SHFT.name()), context);
                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.DSCH.name()), context);
                DomainModelTestUtil.update(workInstruction8, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.SHFT.name()), context);
                DomainModelTestUtil.update(workInstruction9, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.SHFT.name()), context);

                // The shift target is stored on the instruction's WorkExecution, not on the
                // instruction itself. Its value is the target instruction's key.
                WorkExecution workExecution = workInstruction5.getWorkExecution();
                DomainModelTestUtil.update(workExecution,
                        Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET,
                                WORK_INSTRUCTION_KEY_4.getKey()), context);
                workExecution = workInstruction6.getWorkExecution();
                DomainModelTestUtil.update(workExecution,
                        Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET,
                                WORK_INSTRUCTION_KEY_4.getKey()), context);
                workExecution = workInstruction8.getWorkExecution();
                DomainModelTestUtil.update(workExecution,
                        Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET,
                                WORK_INSTRUCTION_KEY_7.getKey()), context);
                workExecution = workInstruction9.getWorkExecution();
                DomainModelTestUtil.update(workExecution,
                        Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET,
                                WORK_INSTRUCTION_KEY_7.getKey()), context);

                // Re-executes the action that sorts the populated list. The list enters in the
                // order 4 through 9.
                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Worked result: 6 and 5 come ahead of their LOAD target 4, then 9 and 8 ahead of
                // their DSCH target 7. The LOAD group leads, matching LOAD before DSCH in
                // testMoveKindSort. Within each group the shift instructions come out opposite to
                // key order.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_6.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_4.getKey());
                TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_9.getKey());
                TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_8.getKey());
                TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_7.getKey());

                // The targets swap kinds: 4 becomes DSCH and 7 becomes LOAD. The shift
                // instructions themselves are not touched.
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.DSCH.name()), context);
                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.LOAD.name()), context);

                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // The whole group targeting 7 now moves ahead, so the shift instructions follow
                // their target's new move kind.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_9.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_8.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_7.getKey());
                TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_6.getKey());
                TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_4.getKey());

                // Both targets are now LOAD, so neither group's target ranks ahead of the other by
                // move kind.
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.LOAD.name()), context);

                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // With equal target kinds, the group targeting 4 comes first again. This gives the
                // same order as the first shift result.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_6.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_4.getKey());
                TestCase.assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_9.getKey());
                TestCase.assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_8.getKey());
                TestCase.assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_7.getKey());
            }
        }).initAndExecute();
    }

    /**
     * Checks the effect of the SEQUENCE field. Instruction 6 gets 4, instruction 4 gets 6, and
     * instruction 5 is left unset. The sort then gives 6, 5, 4, so the instruction without a
     * sequence lands between the two that have one.
     */
    @Test
    public void testSequenceSort() {
        (new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                final IJobListSorter joblistSorter = new MoveKindSequenceJobListSort();
                joblistSorter.setContext(context);

                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(Collections.<WorkInstruction>emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L,
                        4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L,
                        5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L,
                        6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");

                // Added as 6, 5, 4, so the baseline sort must reverse the list.
                final List<WorkInstruction> workInstructionArray = new ArrayList<>();
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_4.getKey(), context);
                TestCase.assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_5.getKey(), context);
                TestCase.assertNotNull(workInstruction2);
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_6.getKey(), context);
                TestCase.assertNotNull(workInstruction3);
                workInstructionArray.add(workInstruction3);
                workInstructionArray.add(workInstruction2);
                workInstructionArray.add(workInstruction1);

                readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Baseline before any sequence is set: ascending keys.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_4.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_6.getKey());

                // The casts store Long values, as with the priority in
                // testMoveKindPOWPrioritySort. The list enters the next sort as 4, 5, 6.
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE,
                        (long) 4), context);
                DomainModelTestUtil.update(workInstruction1, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE,
                        (long) 6), context);

                // Re-executes the action that captured the populated list.
                actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Worked result: 6 (sequence 4) first, then 5 (no sequence), then 4 (sequence 6).
                // The baseline order is fully reversed.
                TestCase.assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_6.getKey());
                TestCase.assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_5.getKey());
                TestCase.assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_4.getKey());
            }
        }).initAndExecute();
    }

    /**
     * The numbers match the first argument passed to createContainerAndWorkInstruction, so each
     * holder's key finds the instruction that the test created. Static finals are set when the
     * class is initialised, before any test runs, even though they are declared after the methods.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_4 = WorkInstructionKeyHolder.get(9904L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_5 = WorkInstructionKeyHolder.get(9905L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_6 = WorkInstructionKeyHolder.get(9906L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_7 = WorkInstructionKeyHolder.get(9907L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_8 = WorkInstructionKeyHolder.get(9908L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_9 = WorkInstructionKeyHolder.get(9909L);

    /**
     * Passed through ContainerNaturalKey.get when creating instructions. Each instruction gets its
     * own container, and the final digit of each id matches the instruction key's final digit.
     */
    private static final String WI_4_CONTAINER_ID = "TEST0000004";
    private static final String WI_5_CONTAINER_ID = "TEST0000005";
    private static final String WI_6_CONTAINER_ID = "TEST0000006";
    private static final String WI_7_CONTAINER_ID = "TEST0000007";
    private static final String WI_8_CONTAINER_ID = "TEST0000008";
    private static final String WI_9_CONTAINER_ID = "TEST0000009";

}
