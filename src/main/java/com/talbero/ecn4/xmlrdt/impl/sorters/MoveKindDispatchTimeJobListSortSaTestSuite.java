/*
 * Checks the order MoveKindDispatchTimeJobListSort puts work instructions in, one rule per test:
 * EC fetch state 'P', move kind, shift sets kept with their shift target, carry dispatch time,
 * sequence, and point-of-work job list priority. Each test builds a CacheTemplate whose execute
 * body gets a context from the bootstrap, gives it to a new sorter and calls init. It then creates
 * containers with work instructions, loads them back by key into a list and sorts that list with
 * Collections.sort inside an AbstractReadAction. After each DomainModelTestUtil.update the same
 * read action runs again, so every later sort starts from the previous result, and the assertions
 * check the full expected order.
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
 * Unit test suite to test the {@link com.talbero.ecn4.xmlrdt.impl.sorters.MoveKindDispatchTimeJobListSort}.
 */
@Test(groups = "core")
public class MoveKindDispatchTimeJobListSortSaTestSuite extends Ecn4TestCase {

    // ----------------------------------------------------------------------
    // Tests begin here
    // ----------------------------------------------------------------------

    /*
    * This test checks that a work instruction with EC fetch state 'P' is sorted first.
    */
    @Test
    public void testPrioritySort() {
        // The anonymous CacheTemplate only defines the test body; creating it runs nothing, and
        // the body executes when initAndExecute is called at the end of the method.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // This context is shared by the sorter, both read actions and every create, lookup
                // and update below, so all of them see the same cache data.
                final IEcn4Context context = inBootstrap.getContext();

                // A new sorter per test keeps anything a previous test did to a sorter from
                // affecting this one.
                final IJobListSorter joblistSorter = new MoveKindDispatchTimeJobListSort();
                // Only this test checks the name the sorter reports, so a change to the sorter's
                // getName must be matched here.
                assertEquals("MVKD DispTime", joblistSorter.getName());

                //This will inject the context
                joblistSorter.setContext(context);

                //This will initialize the sorter.
                joblistSorter.init();

                // Sorting an empty list makes no comparisons, so this first read action runs the
                // sorter through an action before any of the test's work instructions exist.
                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(Collections.emptyList(), joblistSorter);
                    }
                };
                // The outcome of run is held in the returned ActionResult and checked on the next
                // line.
                ActionResult<Void> actionResult = readAction.execute();
                // Raises anything recorded in the result, so a failure inside the action fails the
                // test at this point.
                actionResult.throwExceptionIfExists();

                // Creates three containers, each with one work instruction keyed 9904, 9905 and
                // 9906, matching WORK_INSTRUCTION_KEY_HOLDER_4 to _6; the other numbers and the
                // last string differ per instruction and go to WorkFlowTestUtil unchanged.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");

                // The read action below captures this list and sorts it in place, so the
                // assertions read the resulting order straight from it.
                List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();
                // workInstruction1 to workInstruction3 hold the instructions keyed 9904 to 9906,
                // so each local number is three lower than its key holder number; assertNotNull
                // confirms the create calls above produced each one.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
                assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
                assertNotNull(workInstruction2);
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
                assertNotNull(workInstruction3);

                // Added in reverse key order, 9906, 9905, 9904, so the first sort has to reorder
                // the list to reach the expected result.
                workInstructionArray.add(workInstruction3);
                workInstructionArray.add(workInstruction2);
                workInstructionArray.add(workInstruction1);

                // This action object is executed twice; each run sorts whatever
                // workInstructionArray holds at that moment, so the second run starts from the
                // first run's order.
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                // Runs the sort in a read action on the shared context, the same way as the
                // empty-list sort above.
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                // With this line and the one above, the expected first result is 9904, 9905, 9906,
                // the reverse of the input, so even with no fetch state set some other field
                // already tells these instructions apart.
                assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());

                // Sets EC_STATE_FETCH to the char 'P' on 9906 (workInstruction3), which the first
                // sort left last; this is the only change before the next sort.
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'P'), context);
                // Sorts again, starting from the order 9904, 9905, 9906.
                ActionResult<Void> actionResult3 = readAction2.execute();
                actionResult3.throwExceptionIfExists();

                // Expected: 9906 jumps from last to first because of its 'P' fetch state, while
                // 9904 and 9905 keep the order they had without it.
                assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());

            }
        };

        // Every assertion in the template body above runs during this call.
        template.initAndExecute();
    }

    /**
     * This test will validate the MOVE KIND pieces of the MoveKindDispatchTimeJobListSort.
     * It will sort the list of work instructions by the move kinds, including the special cases of DSCH and RDSC as well as OTHR.
     */
    @Test
    public void testMoveKindSort() {
        // Same setup as testPrioritySort with six instructions; move kinds are then changed step
        // by step to fix the rank of each kind against the others.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();

                // The sorter is created, given the context and initialised in the same order as in
                // every other test here; only testPrioritySort checks its name.
                final IJobListSorter joblistSorter = new MoveKindDispatchTimeJobListSort();

                //This will inject the context
                joblistSorter.setContext(context);

                //This will initialize the sorter.
                joblistSorter.init();

                // The same empty-list sort as in testPrioritySort, so no comparisons are made.
                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(Collections.emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // The first three instructions, keyed 9904 to 9906, are created as in
                // testPrioritySort.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");

                // Three more instructions keyed 9907 to 9909; all six get different last strings,
                // and this test sets no move kind before the first sort.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907L, 7L, 1L, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9908L, 8L, 1L, ContainerNaturalKey.get(WI_8_CONTAINER_ID), "338C11.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9909L, 9L, 1L, ContainerNaturalKey.get(WI_9_CONTAINER_ID), "338C10.A");

                // workInstruction1 to workInstruction6 hold keys 9904 to 9909, so the assertions
                // use key holders 4 to 9, not the local names, to name the expected positions.
                List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
                assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
                assertNotNull(workInstruction2);
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
                assertNotNull(workInstruction3);
                WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), context);
                assertNotNull(workInstruction4);
                WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), context);
                assertNotNull(workInstruction5);
                WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), context);
                assertNotNull(workInstruction6);

                // Added in reverse key order, 9909 down to 9904.
                workInstructionArray.add(workInstruction6);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction3);
                workInstructionArray.add(workInstruction2);
                workInstructionArray.add(workInstruction1);

                // This action runs four times: once on the initial data and once after each of the
                // three rounds of move kind changes.
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                // Expected first result is ascending key order 9904 to 9909, so before any move
                // kind is set some other field decides the order.
                assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey());
                assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey());
                assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey());

                // Gives each instruction a move kind in the reverse of its current list position,
                // 9909 LOAD down to 9904 RLOD, passing each kind as its enum name() string.
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), context);
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), context);
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), context);
                DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);
                DomainModelTestUtil.update(workInstruction1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), context);
                // This sort has to order the list by move kind alone: LOAD, DSCH, RECV, DLVR,
                // YARD, RLOD.
                ActionResult<Void> actionResult3 = readAction2.execute();
                actionResult3.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey()); //LOAD
                // Expected: the whole list reverses compared with the previous result, so move
                // kind outranks whatever gave the ascending key order before.
                assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey()); //DSCH
                assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey()); //RECV
                assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey()); //DLVR
                assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey()); //YARD
                assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey()); //RLOD

                // Changes 9905 (workInstruction2) from YARD to RDSC, which leaves no YARD
                // instruction in the list.
                DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), context);
                // Sorts again from LOAD, DSCH, RECV, DLVR, YARD, RLOD, with only 9905's kind
                // changed.
                ActionResult<Void> actionResult4 = readAction2.execute();
                actionResult4.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey()); //LOAD
                assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey()); //DSCH
                assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey()); //RECV
                assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey()); //DLVR
                // Expected: 9905 moves from fifth to last, behind RLOD, so RDSC ranks after RLOD,
                // while the first four positions are unchanged.
                assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey()); //RLOD
                assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey()); //RDSC

                // Changes 9906 (workInstruction3) from DLVR to OTHR.
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.OTHR.name()), context);
                ActionResult<Void> actionResult5 = readAction2.execute();
                actionResult5.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey()); //LOAD
                assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey()); //DSCH
                assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey()); //RECV
                assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey()); //RLOD
                assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey()); //RDSC
                // Expected: 9906 drops from fourth to last, so OTHR ranks after RDSC; across the
                // three checks the kinds used here rank LOAD, DSCH, RECV, DLVR, YARD, RLOD, RDSC,
                // OTHR.
                assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey()); //OTHR

            }
        };

        // The template body above runs during this call.
        template.initAndExecute();
    }

    /**
     * This test will validate the SHFT Move Kind pieces of the MoveKindDispatchTimeJobListSort.
     * It will sort the list of work instructions by the move kinds and will pass the SHFT jobs that are inline with the tested WI.
     */
    @Test
    public void testMoveKindShiftSort() {
        // Builds two groups of three instructions, each with one target and two SHFT instructions
        // pointing at it, to check that shifts land right before their target and that groups are
        // ordered by the target's move kind.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();

                final IJobListSorter joblistSorter = new MoveKindDispatchTimeJobListSort();

                //This will inject the context
                joblistSorter.setContext(context);

                //This will initialize the sorter.
                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(Collections.emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // The first group, 9904 to 9906, gets strings that share a prefix and end .A, .B
                // and .C; the second group, 9907 to 9909, does the same with another prefix.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C15.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C15.C");

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907L, 7L, 1L, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9908L, 8L, 1L, ContainerNaturalKey.get(WI_8_CONTAINER_ID), "338C12.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9909L, 9L, 1L, ContainerNaturalKey.get(WI_9_CONTAINER_ID), "338C12.C");

                // Here each local number matches its key holder number: workInstruction4 holds
                // 9904, and so on up to workInstruction9.
                List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();
                WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
                assertNotNull(workInstruction4);
                WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
                assertNotNull(workInstruction5);
                WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
                assertNotNull(workInstruction6);
                WorkInstruction workInstruction7 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), context);
                assertNotNull(workInstruction7);
                WorkInstruction workInstruction8 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), context);
                assertNotNull(workInstruction8);
                WorkInstruction workInstruction9 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), context);
                assertNotNull(workInstruction9);

                // Added in ascending key order, unlike the earlier tests, so the first sort is
                // expected to leave the list as it is.
                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction6);
                workInstructionArray.add(workInstruction7);
                workInstructionArray.add(workInstruction8);
                workInstructionArray.add(workInstruction9);

                // This action runs four times: on the initial data, after the shift setup, and
                // after each of the two changes to the targets' move kinds.
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                // Expected: with no move kinds set by the test, ascending key order is kept.
                assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey());
                assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey());
                assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey());

                // 9904 becomes the LOAD target of the first group, and 9905 and 9906 become SHFT.
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);
                // 9907 becomes the DSCH target of the second group, and 9908 and 9909 become SHFT.
                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), context);
                DomainModelTestUtil.update(workInstruction8, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);
                DomainModelTestUtil.update(workInstruction9, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);


                // YARD_SHIFT_TARGET is set on each shift's WorkExecution, not on the
                // WorkInstruction, and holds the target instruction's key; 9905 and 9906 point at
                // 9904.
                WorkExecution workExecution5 = workInstruction5.getWorkExecution();
                DomainModelTestUtil.update(workExecution5, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_4.getKey()), context);
                WorkExecution workExecution6 = workInstruction6.getWorkExecution();
                DomainModelTestUtil.update(workExecution6, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_4.getKey()), context);
                // 9908 and 9909 point at 9907, so each target has exactly two shifts.
                WorkExecution workExecution8 = workInstruction8.getWorkExecution();
                DomainModelTestUtil.update(workExecution8, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_7.getKey()), context);
                WorkExecution workExecution9 = workInstruction9.getWorkExecution();
                DomainModelTestUtil.update(workExecution9, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_7.getKey()), context);

                // This is the first sort with the shift sets in place.
                ActionResult<Void> actionResult3 = readAction2.execute();
                actionResult3.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey()); //SHFT
                // Expected 9906, 9905, 9904, then 9909, 9908, 9907: each target comes right after
                // its two shifts, the shifts in descending key order, and the LOAD group leads the
                // DSCH group, as LOAD leads DSCH in testMoveKindSort.
                assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey()); //SHFT
                assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey()); //LOAD
                assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey()); //SHFT
                assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey()); //SHFT
                assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey()); //DSCH

                //Swap the move kinds of the two shift targets; the order of the shift sets swaps with them.
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), context);
                // With 9904 now DSCH and 9907 now LOAD, only the targets change; the shifts keep
                // SHFT and their YARD_SHIFT_TARGET links.
                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);
                ActionResult<Void> actionResult4 = readAction2.execute();
                actionResult4.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey()); //SHFT
                // Expected: the two blocks trade places whole, 9909, 9908, 9907 and then 9906,
                // 9905, 9904, so each shift set moves with its target's rank rather than by its
                // own SHFT kind.
                assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey()); //SHFT
                assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey()); //LOAD
                assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey()); //SHFT
                assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey()); //SHFT
                assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey()); //DSCH

                //Set the first shift target back to LOAD, so both shift targets are LOAD.
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);
                // Both targets are now LOAD, so move kind no longer separates the two sets.
                ActionResult<Void> actionResult5 = readAction2.execute();
                actionResult5.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey()); //SHFT
                // Expected: the order from the first shift sort comes back, with the 9904 set
                // ahead of the 9907 set, even though the input here was the swapped order; with
                // equal target kinds another field decides between the sets.
                assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey()); //SHFT
                assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey()); //LOAD
                assertEquals(workInstructionArray.get(3).getKey(), WORK_INSTRUCTION_KEY_HOLDER_9.getKey()); //SHFT
                assertEquals(workInstructionArray.get(4).getKey(), WORK_INSTRUCTION_KEY_HOLDER_8.getKey()); //SHFT
                assertEquals(workInstructionArray.get(5).getKey(), WORK_INSTRUCTION_KEY_HOLDER_7.getKey()); //LOAD

            }
        };

        // The template body above runs during this call.
        template.initAndExecute();
    }

    /**
     * Checks ordering by CARRY_CHE_DISPATCH_TIME on each instruction's WorkExecution: equal times
     * keep the default order, an earlier time sorts before a later one, and a time of zero
     * milliseconds sorts after both.
     */
    @Test
    public void testDispatchTimeSort() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // Taken before the instructions are created, so it is no later than
                // laterDispatchTime, which is taken further down.
                final Date earlyDispatchTime = new Date();
                final IEcn4Context context = inBootstrap.getContext();

                final IJobListSorter joblistSorter = new MoveKindDispatchTimeJobListSort();

                //This will inject the context
                joblistSorter.setContext(context);

                //This will initialize the sorter.
                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(Collections.emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Three instructions keyed 9904 to 9906, created as in testPrioritySort.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");

                List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
                assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
                assertNotNull(workInstruction2);
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
                assertNotNull(workInstruction3);

                // All three work executions get the same dispatch time, so the first sort cannot
                // separate them by it.
                DomainModelTestUtil.update(workInstruction1.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, earlyDispatchTime), context);
                DomainModelTestUtil.update(workInstruction2.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, earlyDispatchTime), context);
                DomainModelTestUtil.update(workInstruction3.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, earlyDispatchTime), context);

                // Added in reverse key order, 9906, 9905, 9904.
                workInstructionArray.add(workInstruction3);
                workInstructionArray.add(workInstruction2);
                workInstructionArray.add(workInstruction1);

                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                // Expected: with equal dispatch times the result is ascending key order 9904,
                // 9905, 9906, the same result testPrioritySort gets with no time set.
                assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());

                // Taken after the first sort, so it is no earlier than earlyDispatchTime.
                final Date laterDispatchTime = new Date();
                DomainModelTestUtil.update(workInstruction3.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, laterDispatchTime), context);
                final Date never = new Date();
                // A Date set to 0 ms, the epoch, is the smallest time value used in this test.
                never.setTime(0);
                // 9904 (workInstruction1) gets the zero time and 9906 the later time, while 9905
                // keeps the early time.
                DomainModelTestUtil.update(workInstruction1.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, never), context);

                ActionResult<Void> actionResult3 = readAction2.execute();
                actionResult3.throwExceptionIfExists();

                // Expected 9905, 9906, 9904: the early time before the later one, and the zero
                // time last even though it is the smallest value, so the sorter does not rank it
                // as an ordinary earlier time.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray.get(0).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray.get(1).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray.get(2).getKey());
            }
        };

        // The template body above runs during this call.
        template.initAndExecute();
    }

    /**
    * This test validates the ordering of shift sets by the dispatch time of their shift target.
    * Each shift set is kept together with its shift target.
    */
    @Test
    public void testMoveKindShiftSortWithDispatchTime() {
        // Builds three groups, each with one LOAD target and two SHFT instructions, and checks
        // that whole groups are ordered by their target's dispatch time.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // Taken at the start of the body, before dispatchTime further down, so it is no
                // later than dispatchTime.
                final Date earlierDispatchTime = new Date();
                final IEcn4Context context = inBootstrap.getContext();

                final IJobListSorter joblistSorter = new MoveKindDispatchTimeJobListSort();

                //This will inject the context
                joblistSorter.setContext(context);

                //This will initialize the sorter.
                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(Collections.emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Within each group the third argument is the same: 4 for 9904 to 9906, 7 for 9907
                // to 9909 and 5 for 9910 to 9912.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 4L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C15.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 4L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C15.C");

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907L, 7L, 1L, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9908L, 7L, 1L, ContainerNaturalKey.get(WI_8_CONTAINER_ID), "338C12.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9909L, 7L, 1L, ContainerNaturalKey.get(WI_9_CONTAINER_ID), "338C12.C");

                // The third group uses keys 9910 to 9912; 9912 and WI_12_CONTAINER_ID appear only
                // in this test.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9910L, 5L, 1L, ContainerNaturalKey.get(WI_10_CONTAINER_ID), "338C11.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9911L, 5L, 1L, ContainerNaturalKey.get(WI_11_CONTAINER_ID), "338C11.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9912L, 5L, 1L, ContainerNaturalKey.get(WI_12_CONTAINER_ID), "338C11.C");

                List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();
                WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
                assertNotNull(workInstruction4);
                WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
                assertNotNull(workInstruction5);
                WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
                assertNotNull(workInstruction6);
                WorkInstruction workInstruction7 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), context);
                assertNotNull(workInstruction7);
                WorkInstruction workInstruction8 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), context);
                assertNotNull(workInstruction8);
                WorkInstruction workInstruction9 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), context);
                assertNotNull(workInstruction9);
                WorkInstruction workInstruction10 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), context);
                assertNotNull(workInstruction10);
                WorkInstruction workInstruction11 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), context);
                assertNotNull(workInstruction11);
                WorkInstruction workInstruction12 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_12.getKey(), context);
                assertNotNull(workInstruction12);

                // Added in ascending key order, with the groups in the order 9904, 9907, 9910.
                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction6);
                workInstructionArray.add(workInstruction7);
                workInstructionArray.add(workInstruction8);
                workInstructionArray.add(workInstruction9);
                workInstructionArray.add(workInstruction10);
                workInstructionArray.add(workInstruction11);
                workInstructionArray.add(workInstruction12);


                // Targets 9904, 9907 and 9910 are LOAD and all the rest are SHFT, so move kind
                // cannot rank one group above another.
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);

                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);

                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);

                DomainModelTestUtil.update(workInstruction8, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);
                DomainModelTestUtil.update(workInstruction9, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);

                DomainModelTestUtil.update(workInstruction10, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);

                DomainModelTestUtil.update(workInstruction11, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);
                DomainModelTestUtil.update(workInstruction12, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);

                // Links each SHFT execution to its target's key: 9905 and 9906 to 9904, 9908 and
                // 9909 to 9907, and 9911 and 9912 to 9910.
                WorkExecution workExecution5 = workInstruction5.getWorkExecution();
                DomainModelTestUtil.update(workExecution5, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_4.getKey()), context);
                WorkExecution workExecution6 = workInstruction6.getWorkExecution();
                DomainModelTestUtil.update(workExecution6, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_4.getKey()), context);
                WorkExecution workExecution8 = workInstruction8.getWorkExecution();
                DomainModelTestUtil.update(workExecution8, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_7.getKey()), context);
                WorkExecution workExecution9 = workInstruction9.getWorkExecution();
                DomainModelTestUtil.update(workExecution9, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_7.getKey()), context);

                WorkExecution workExecution11 = workInstruction11.getWorkExecution();
                DomainModelTestUtil.update(workExecution11, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_10.getKey()), context);
                WorkExecution workExecution12 = workInstruction12.getWorkExecution();
                DomainModelTestUtil.update(workExecution12, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_10.getKey()), context);

                // dispatchTime is a real time, and never is the epoch value that
                // testDispatchTimeSort expects to sort after real times.
                final Date dispatchTime = new Date();
                final Date never = new Date();
                never.setTime(0);

                // At first only target 9907 gets a real dispatch time; every other execution,
                // including all six shifts, gets the zero time.
                DomainModelTestUtil.update(workInstruction7.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, dispatchTime), context);

                DomainModelTestUtil.update(workInstruction4.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, never), context);
                DomainModelTestUtil.update(workInstruction5.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, never), context);
                DomainModelTestUtil.update(workInstruction6.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, never), context);

                DomainModelTestUtil.update(workInstruction8.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, never), context);
                DomainModelTestUtil.update(workInstruction9.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, never), context);

                DomainModelTestUtil.update(workInstruction10.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, never), context);
                DomainModelTestUtil.update(workInstruction11.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, never), context);
                DomainModelTestUtil.update(workInstruction12.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, never), context);

                // This action runs three times: on this setup and after each of the two target
                // dispatch time changes.
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), workInstructionArray.get(0).getKey());
                // Expected: the 9907 group first, because only its target has a real time, then
                // the 9904 and 9910 groups, whose targets have the zero time; each group lists its
                // shifts in descending key order before its target.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), workInstructionArray.get(1).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), workInstructionArray.get(2).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray.get(3).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray.get(4).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray.get(5).getKey());

                // The 9904 group comes before the 9910 group although both targets have time zero,
                // so a field other than dispatch time decides between them.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_12.getKey(), workInstructionArray.get(6).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), workInstructionArray.get(7).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), workInstructionArray.get(8).getKey());

                // 9904 gets earlierDispatchTime, which is no later than 9907's dispatchTime.
                DomainModelTestUtil.update(workInstruction4.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, earlierDispatchTime), context);
                ActionResult<Void> actionResult3 = readAction2.execute();
                actionResult3.throwExceptionIfExists();

                // Expected: the 9904 group moves to the front and the 9907 group to second, so the
                // group whose target has the earlier time leads, while the zero-time 9910 group
                // stays last.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray.get(0).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray.get(1).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray.get(2).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), workInstructionArray.get(3).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), workInstructionArray.get(4).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), workInstructionArray.get(5).getKey());

                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_12.getKey(), workInstructionArray.get(6).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), workInstructionArray.get(7).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), workInstructionArray.get(8).getKey());

                // Gives target 9910 the same Date object as 9907, so these two groups tie on
                // target dispatch time.
                DomainModelTestUtil.update(workInstruction10.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, dispatchTime), context);
                ActionResult<Void> actionResult4 = readAction2.execute();
                actionResult4.throwExceptionIfExists();

                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray.get(0).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray.get(1).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray.get(2).getKey());
                // Expected: the 9904 group stays first, and the 9910 group now comes before the
                // 9907 group; on equal target times this data puts the 9910 set ahead.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_12.getKey(), workInstructionArray.get(3).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), workInstructionArray.get(4).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), workInstructionArray.get(5).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), workInstructionArray.get(6).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), workInstructionArray.get(7).getKey());
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), workInstructionArray.get(8).getKey());

            }
        };

        // The template body above runs during this call.
        template.initAndExecute();
    }

    /**
     * Test sorting when a shift target has only a single shift move.
     */
    @Test
    public void testMoveKindShiftSortWithshiftsForOneTarget() {
        // Checks a target with a single shift placed next to a second LOAD instruction that no
        // shift points at, together with a normal group of one target and two shifts.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // Taken before dispatchTime further down, so it is no later than it.
                final Date earlierDispatchTime = new Date();
                final IEcn4Context context = inBootstrap.getContext();

                final IJobListSorter joblistSorter = new MoveKindDispatchTimeJobListSort();

                //This will inject the context
                joblistSorter.setContext(context);

                //This will initialize the sorter.
                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(Collections.emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // The third arguments are 4, 5, 4 for 9904 to 9906 and 7 for all of 9907 to 9909,
                // so the single shift 9906 shares 4 with its target 9904.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C15.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 4L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C15.C");

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907L, 7L, 1L, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9908L, 7L, 1L, ContainerNaturalKey.get(WI_8_CONTAINER_ID), "338C12.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9909L, 7L, 1L, ContainerNaturalKey.get(WI_9_CONTAINER_ID), "338C12.C");


                List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();
                WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
                assertNotNull(workInstruction4);
                WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
                assertNotNull(workInstruction5);
                WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
                assertNotNull(workInstruction6);
                WorkInstruction workInstruction7 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), context);
                assertNotNull(workInstruction7);
                WorkInstruction workInstruction8 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), context);
                assertNotNull(workInstruction8);
                WorkInstruction workInstruction9 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), context);
                assertNotNull(workInstruction9);


                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction6);
                workInstructionArray.add(workInstruction7);
                workInstructionArray.add(workInstruction8);
                workInstructionArray.add(workInstruction9);

                // 9904, 9905 and 9907 are LOAD; 9906, 9908 and 9909 are SHFT.
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);

                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);
                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);

                DomainModelTestUtil.update(workInstruction8, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);
                DomainModelTestUtil.update(workInstruction9, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);

                // 9906 is the only shift pointing at 9904, and no shift points at 9905.
                WorkExecution workExecution6 = workInstruction6.getWorkExecution();
                DomainModelTestUtil.update(workExecution6, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_4.getKey()), context);

                // 9908 and 9909 point at 9907, as in the other shift tests.
                WorkExecution workExecution8 = workInstruction8.getWorkExecution();
                DomainModelTestUtil.update(workExecution8, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_7.getKey()), context);
                WorkExecution workExecution9 = workInstruction9.getWorkExecution();
                DomainModelTestUtil.update(workExecution9, Collections.singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, WORK_INSTRUCTION_KEY_HOLDER_7.getKey()), context);

                final Date dispatchTime = new Date();
                final Date never = new Date();
                never.setTime(0);
                // 9904 gets dispatchTime and 9905 the no-later earlierDispatchTime; 9907 and all
                // three shifts get the zero time.
                DomainModelTestUtil.update(workInstruction4.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, dispatchTime), context);
                DomainModelTestUtil.update(workInstruction5.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, earlierDispatchTime), context);
                DomainModelTestUtil.update(workInstruction7.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, never), context);

                DomainModelTestUtil.update(workInstruction6.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, never), context);
                DomainModelTestUtil.update(workInstruction8.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, never), context);
                DomainModelTestUtil.update(workInstruction9.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, never), context);


                // This action runs only once, since the test makes a single sort.
                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray.get(0).getKey());//SHFT
                // Expected 9906, 9905, 9904, then 9909, 9908, 9907: 9905, with the earliest real
                // time, sits between 9904 and its only shift 9906, and the 9907 group, whose
                // target has the zero time, comes last.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray.get(1).getKey());//LOAD
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray.get(2).getKey());//LOAD
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), workInstructionArray.get(3).getKey()); //SHFT
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), workInstructionArray.get(4).getKey()); //SHFT
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), workInstructionArray.get(5).getKey()); //LOAD
            }
        };

        // The template body above runs during this call.
        template.initAndExecute();
    }

    /**
     * Sequence sorting test.
     */
    @Test
    public void testSequenceSort() {
        // Checks that setting SEQUENCE on instructions changes the order they otherwise get.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();

                final IJobListSorter joblistSorter = new MoveKindDispatchTimeJobListSort();

                //This will inject the context
                joblistSorter.setContext(context);

                //This will initialize the sorter.
                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(Collections.emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // The same three instructions as in testPrioritySort.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C13.A");

                List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();
                // workInstruction1 to workInstruction3 hold 9904 to 9906, as in testPrioritySort.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
                assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
                assertNotNull(workInstruction2);
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
                assertNotNull(workInstruction3);

                // Added in reverse key order, 9906, 9905, 9904.
                workInstructionArray.add(workInstruction3);
                workInstructionArray.add(workInstruction2);
                workInstructionArray.add(workInstruction1);

                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());
                // Expected: ascending key order before any SEQUENCE update.
                assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());

                // SEQUENCE is set as a long: 4 on 9906 (workInstruction3) and 6 on 9904
                // (workInstruction1); 9905 is not updated.
                DomainModelTestUtil.update(workInstruction3, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, 4l), context);
                DomainModelTestUtil.update(workInstruction1, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, 6l), context);
                ActionResult<Void> actionResult3 = readAction2.execute();
                actionResult3.throwExceptionIfExists();

                // Expected 9906, 9905, 9904: the instruction given sequence 4 first, the one given
                // 6 last, and 9905, whose sequence stays as created, between them.
                assertEquals(workInstructionArray.get(0).getKey(), WORK_INSTRUCTION_KEY_HOLDER_6.getKey());
                assertEquals(workInstructionArray.get(1).getKey(), WORK_INSTRUCTION_KEY_HOLDER_5.getKey());
                assertEquals(workInstructionArray.get(2).getKey(), WORK_INSTRUCTION_KEY_HOLDER_4.getKey());

            }
        };

        // The template body above runs during this call.
        template.initAndExecute();
    }


    /**
     * Checks that instructions with a dispatch time sort by CARRY_CHE_DISPATCH_TIME ahead of those
     * without one, and that setting JOB_LIST_PRIORITY on one point of work pulls its dispatched
     * instructions ahead of the other's.
     */
    @Test
    public void testDispatchTimePOWPrioritySort() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();

                final IJobListSorter joblistSorter = new MoveKindDispatchTimeJobListSort();

                //This will inject the context
                joblistSorter.setContext(context);

                //This will initialize the sorter.
                joblistSorter.init();

                AbstractAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(Collections.emptyList(), joblistSorter);
                    }
                };
                ActionResult<Void> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                // Eight instructions, 9904 to 9911, each with its own third argument from 4 to 11.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L, ContainerNaturalKey.get(WI_4_CONTAINER_ID), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905L, 5L, 1L, ContainerNaturalKey.get(WI_5_CONTAINER_ID), "338C15.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906L, 6L, 1L, ContainerNaturalKey.get(WI_6_CONTAINER_ID), "338C15.C");

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907L, 7L, 1L, ContainerNaturalKey.get(WI_7_CONTAINER_ID), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9908L, 8L, 1L, ContainerNaturalKey.get(WI_8_CONTAINER_ID), "338C12.B");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9909L, 9L, 1L, ContainerNaturalKey.get(WI_9_CONTAINER_ID), "338C12.C");

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9910L, 10L, 1L, ContainerNaturalKey.get(WI_10_CONTAINER_ID), "338C09.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9911L, 11L, 1L, ContainerNaturalKey.get(WI_11_CONTAINER_ID), "338C09.B");


                List<WorkInstruction> workInstructionArray = new ArrayList<WorkInstruction>();
                WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), context);
                assertNotNull(workInstruction4);
                WorkInstruction workInstruction5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), context);
                assertNotNull(workInstruction5);
                WorkInstruction workInstruction6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), context);
                assertNotNull(workInstruction6);
                WorkInstruction workInstruction7 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), context);
                assertNotNull(workInstruction7);
                WorkInstruction workInstruction8 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), context);
                assertNotNull(workInstruction8);
                WorkInstruction workInstruction9 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), context);
                assertNotNull(workInstruction9);
                WorkInstruction workInstruction10 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), context);
                assertNotNull(workInstruction10);
                WorkInstruction workInstruction11 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), context);
                assertNotNull(workInstruction11);


                // Added in ascending key order.
                workInstructionArray.add(workInstruction4);
                workInstructionArray.add(workInstruction5);
                workInstructionArray.add(workInstruction6);
                workInstructionArray.add(workInstruction7);
                workInstructionArray.add(workInstruction8);
                workInstructionArray.add(workInstruction9);
                workInstructionArray.add(workInstruction10);
                workInstructionArray.add(workInstruction11);

                // Looks up the point of work with natural key K31; assertNotNull fails the test if
                // the cache has none.
                PointOfWork pointOfWork1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("K31"), context);
                assertNotNull(pointOfWork1);
                // RAIL_QUEUE is trimmed before use, so the padding spaces are not part of the
                // queue name; the key of the returned WorkQueue is what each instruction stores in
                // QUEUE_REFERENCE.
                WorkQueue workQueueRail = WorkFlowTestUtil.assignWQtoPOW(RAIL_QUEUE.trim(), pointOfWork1, context);
                // 9904 to 9907 are put on the rail queue of K31, as the K31 labels on the
                // assertions show.
                DomainModelTestUtil.update(workInstruction4, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueRail.getKey()), context);
                DomainModelTestUtil.update(workInstruction5, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueRail.getKey()), context);
                DomainModelTestUtil.update(workInstruction6, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueRail.getKey()), context);
                DomainModelTestUtil.update(workInstruction7, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueRail.getKey()), context);

                // The second point of work, K35, gets a queue named with the trimmed YARD_QUEUE.
                PointOfWork pointOfWork2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("K35"), context);
                assertNotNull(pointOfWork2);
                WorkQueue workQueueYard = WorkFlowTestUtil.assignWQtoPOW(YARD_QUEUE.trim(), pointOfWork2, context);
                // 9908 to 9911 are put on the yard queue of K35.
                DomainModelTestUtil.update(workInstruction8, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueYard.getKey()), context);
                DomainModelTestUtil.update(workInstruction9, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueYard.getKey()), context);
                DomainModelTestUtil.update(workInstruction10, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueYard.getKey()), context);
                DomainModelTestUtil.update(workInstruction11, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueueYard.getKey()), context);

                // Dispatch times are stamped in the order 9908, 9904, 9909, 9905, taking turns
                // between K35 and K31.
                DomainModelTestUtil.update(workInstruction8.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, new Date()), context);
                try {
                    // The one-second pause makes each following new Date later, so the four
                    // stamped times are distinct and ordered as the calls are.
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    // An interruption is only logged, and the test goes on after a shorter pause.
                    LOGGER.info("Exception: " + e);
                }
                DomainModelTestUtil.update(workInstruction4.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, new Date()), context);
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    LOGGER.info("Exception: " + e);
                }
                DomainModelTestUtil.update(workInstruction9.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, new Date()), context);
                try {
                    TimeUnit.SECONDS.sleep(1);
                } catch (InterruptedException e) {
                    LOGGER.info("Exception: " + e);
                }
                // 9905 is stamped last and so has the latest time; 9906, 9907, 9910 and 9911 get
                // none.
                DomainModelTestUtil.update(workInstruction5.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.CARRY_CHE_DISPATCH_TIME, new Date()), context);
                //the remaining wis get no dispatch time.

                AbstractAction<Void> readAction2 = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //SORT! Debugger should put a break-point here..
                        Collections.sort(workInstructionArray, joblistSorter);
                    }
                };
                // This is the first sort, with both points of work at their default job list
                // priority.
                ActionResult<Void> actionResult2 = readAction2.execute();
                actionResult2.throwExceptionIfExists();

                //Make sure the sorter worked correctly.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), workInstructionArray.get(0).getKey());//K35
                // Expected: the four stamped instructions by ascending time, 9908, 9904, 9909,
                // 9905, whatever their point of work, then the unstamped 9906, 9907, 9910, 9911 in
                // key order.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray.get(1).getKey());//K31
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), workInstructionArray.get(2).getKey());//K35
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray.get(3).getKey());//K31
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray.get(4).getKey());//K31
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), workInstructionArray.get(5).getKey());//K31
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), workInstructionArray.get(6).getKey());//K35
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), workInstructionArray.get(7).getKey());//K35

                // JOB_LIST_PRIORITY is set to 1 on K31 only, and K35 keeps whatever value it had.
                DomainModelTestUtil.update(pointOfWork1, Collections.singletonMap(PointOfWorkBizMetafield.JOB_LIST_PRIORITY, 1l), context);
                ActionResult<Void> actionResult3 = readAction2.execute();
                actionResult3.throwExceptionIfExists();

                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), workInstructionArray.get(0).getKey()); //K31
                // Expected: K31's stamped 9904 and 9905 now lead, then K35's stamped 9908 and
                // 9909, each pair still by time; the unstamped four keep their earlier order.
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_5.getKey(), workInstructionArray.get(1).getKey()); //K31
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_8.getKey(), workInstructionArray.get(2).getKey());//K35
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_9.getKey(), workInstructionArray.get(3).getKey());//K35
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_6.getKey(), workInstructionArray.get(4).getKey());//K31
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_7.getKey(), workInstructionArray.get(5).getKey());//K31
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_10.getKey(), workInstructionArray.get(6).getKey());//K35
                assertEquals(WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), workInstructionArray.get(7).getKey());//K35
            }
        };

        // The template body above runs during this call.
        template.initAndExecute();
    }
    // constants

    private static final Logger LOGGER = Logger.getLogger(MoveKindDispatchTimeJobListSortSaTestSuite.class);

    /**
     * Both queue names are padded with spaces and trimmed where they are used, so the padding
     * never reaches assignWQtoPOW.
     */
    private static final String YARD_QUEUE = " yard-Admin ";
    private static final String RAIL_QUEUE = " Rail Queue ";

    /**
     * Each holder wraps the long key that the tests pass as the first number to
     * createContainerAndWorkInstruction; getKey is used both to load the created instruction and
     * to check its place in the sorted list.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9905L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9906L);
    /**
     * Holders 7 to 9 are used by the tests with six or more instructions.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_7 = WorkInstructionKeyHolder.get(9907L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_8 = WorkInstructionKeyHolder.get(9908L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_9 = WorkInstructionKeyHolder.get(9909L);

    /**
     * Holders 10 and 11 are used only by the three-group shift test and the point-of-work priority
     * test; holder 12 only by the three-group shift test.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_10 = WorkInstructionKeyHolder.get(9910L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_11 = WorkInstructionKeyHolder.get(9911L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_12 = WorkInstructionKeyHolder.get(9912L);

    /**
     * Each id becomes a natural key through ContainerNaturalKey.get, giving each work instruction
     * its own container.
     */
    private static final String WI_4_CONTAINER_ID = "TEST0000004";
    private static final String WI_5_CONTAINER_ID = "TEST0000005";
    private static final String WI_6_CONTAINER_ID = "TEST0000006";

    private static final String WI_7_CONTAINER_ID = "TEST0000007";
    private static final String WI_8_CONTAINER_ID = "TEST0000008";
    private static final String WI_9_CONTAINER_ID = "TEST0000009";

    /**
     * Ids 10 to 12 follow the same pattern for the larger tests.
     */
    private static final String WI_10_CONTAINER_ID = "TEST0000010";
    private static final String WI_11_CONTAINER_ID = "TEST0000011";
    private static final String WI_12_CONTAINER_ID = "TEST0000012";

}
