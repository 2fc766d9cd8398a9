/*
 * Walks a yard stack tier by tier with StowedTierIterator and checks tier numbers, tier contents
 * and the hasUp/hasDown flags after every step. The stack at slot M27D35.A is expected to hold
 * five tiers: TEST0000003 in tier 1, TEST0000002 in tier 2, and tiers 3 to 5 empty. With those
 * fixed answers the tests check an upward walk, a downward walk, and a mixed walk shadowed by a
 * ListIterator. The time frame test builds a container move at a chosen move stage, then checks
 * which slot's bottom tier holds content. Each test runs its checks inside an action that a
 * CacheTemplate executes, then checks the action result for an exception.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Declared at class level, so under TestNG every public method of the class runs as a test in the
 * "core" group.
 */
@Test(groups = "core")
public class StowedTierIteratorSaTestSuite extends Ecn4TestCase {

    /**
     * Walks the stack upward from below tier 1 to tier 5, then takes one step too many and expects
     * NoSuchElementException.
     */
    @Test
    public void testFwdIteration() {
        // The checks live in the template's execute body, which only runs once initAndExecute is
        // called at the end of the method.
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // A read action is enough because this test only queries the yard model and
                // changes no domain objects.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        final IEcn4Context context = inBootstrap.getContext();

                        final IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
                        TestCase.assertNotNull(xpsYardModel);
                        // Slot M27D35.A must resolve to an XpsYardStack because the iterator
                        // factories take that type. The instanceof assertion fails with a clear
                        // message before the cast below could throw ClassCastException.
                        final IXpsYardBin theBin = xpsYardModel.getBinFromSlot("M27D35.A");
                        TestCase.assertNotNull(theBin);
                        TestCase.assertTrue(theBin instanceof XpsYardStack);

                        // An upward iterator starts with its cursor below tier 1, so hasUp is true
                        // and hasDown is false before the first move.
                        final StowedTierIterator iter = StowedTierIterator.createUpwardIterator((XpsYardStack) theBin, Container.class, context);
                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertFalse(iter.hasDown());

                        final StowedTier stowedTier = iter.up();
                        // Tiers are numbered from 1, and the bottom tier holds exactly one
                        // container.
                        TestCase.assertEquals(1, stowedTier.getTier());
                        TestCase.assertEquals(1, stowedTier.getContents().size());

                        // Contents are typed as IPositionable, so the entry is cast to Container
                        // to read its equipment id.
                        final Container cntr = (Container) stowedTier.getContents().get(0);
                        TestCase.assertNotNull(cntr);
                        TestCase.assertEquals("TEST0000003", cntr.getEquipmentId());
                        // After one step both directions are open: down() would step back over
                        // tier 1, and up() moves on to tier 2.
                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        final StowedTier stowedTier1 = iter.up();
                        TestCase.assertEquals(2, stowedTier1.getTier());
                        TestCase.assertEquals(1, stowedTier1.getContents().size());

                        final Container cntr1 = (Container) stowedTier1.getContents().get(0);
                        TestCase.assertNotNull(cntr1);
                        TestCase.assertEquals("TEST0000002", cntr1.getEquipmentId());
                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        // Tier 3 is returned even though it is empty. The iterator yields empty
                        // tiers with an empty contents list instead of skipping them.
                        final StowedTier stowedTier2 = iter.up();
                        TestCase.assertEquals(3, stowedTier2.getTier());
                        TestCase.assertEquals(0, stowedTier2.getContents().size());
                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        final StowedTier stowedTier3 = iter.up();
                        TestCase.assertEquals(4, stowedTier3.getTier());
                        TestCase.assertEquals(0, stowedTier3.getContents().size());
                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        final StowedTier stowedTier4 = iter.up();
                        TestCase.assertEquals(5, stowedTier4.getTier());
                        TestCase.assertEquals(0, stowedTier4.getContents().size());
                        // Tier 5 is the top of this stack, so hasUp turns false here while hasDown
                        // stays true.
                        TestCase.assertFalse(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        // One more up() past the top must throw NoSuchElementException. Reaching
                        // fail means the iterator let the cursor move beyond tier 5.
                        try {
                            iter.up();
                            TestCase.fail("Iterate past the end");
                        } catch (NoSuchElementException e) {
                            // expected
                        }
                    }
                };

                // The result is checked for an exception after execute, so a failure raised inside
                // run() can still fail the test.
                final ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }
        };

        template.initAndExecute();
    }

    /**
     * Mirrors testFwdIteration from the top of the stack: the same five tiers come back in the
     * order 5, 4, 3, 2, 1, with the same contents.
     */
    @Test
    public void testRevIteration() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        final IEcn4Context context = inBootstrap.getContext();

                        final IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
                        TestCase.assertNotNull(xpsYardModel);
                        final IXpsYardBin theBin = xpsYardModel.getBinFromSlot("M27D35.A");
                        TestCase.assertNotNull(theBin);
                        TestCase.assertTrue(theBin instanceof XpsYardStack);

                        // A downward iterator starts with its cursor above tier 5, so hasUp stays
                        // false until the first down().
                        final StowedTierIterator iter = StowedTierIterator.createDownwardIterator((XpsYardStack) theBin, Container.class, context);
                        TestCase.assertFalse(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        // The first down() yields the top tier, number 5, which is empty.
                        final StowedTier stowedTier = iter.down();
                        TestCase.assertEquals(5, stowedTier.getTier());
                        TestCase.assertEquals(0, stowedTier.getContents().size());
                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        final StowedTier stowedTier1 = iter.down();
                        TestCase.assertEquals(4, stowedTier1.getTier());
                        TestCase.assertEquals(0, stowedTier1.getContents().size());
                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        final StowedTier stowedTier2 = iter.down();
                        TestCase.assertEquals(3, stowedTier2.getTier());
                        TestCase.assertEquals(0, stowedTier2.getContents().size());
                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        // Tier 2 is the first non-empty tier met from above. It holds TEST0000002.
                        final StowedTier stowedTier3 = iter.down();
                        TestCase.assertEquals(2, stowedTier3.getTier());
                        TestCase.assertEquals(1, stowedTier3.getContents().size());

                        final Container cntr = (Container) stowedTier3.getContents().get(0);
                        TestCase.assertNotNull(cntr);
                        TestCase.assertEquals("TEST0000002", cntr.getEquipmentId());
                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        final StowedTier stowedTier4 = iter.down();
                        // The bottom tier comes last and holds TEST0000003.
                        TestCase.assertEquals(1, stowedTier4.getTier());
                        TestCase.assertEquals(1, stowedTier4.getContents().size());

                        final Container cntr1 = (Container) stowedTier4.getContents().get(0);
                        TestCase.assertNotNull(cntr1);
                        TestCase.assertEquals("TEST0000003", cntr1.getEquipmentId());
                        // At tier 1 hasDown becomes false while hasUp stays true, so a turn upward
                        // is still possible.
                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertFalse(iter.hasDown());

                        // Stepping below tier 1 must throw NoSuchElementException.
                        try {
                            iter.down();
                            TestCase.fail("Iterate past the end");
                        } catch (NoSuchElementException e) {
                            // expected
                        }
                    }
                };

                // Checked the same way as the other tests, so an assertion failure inside run() is
                // not lost.
                final ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }
        };

        template.initAndExecute();
    }

    /**
     * Interleaves up() and down() and checks each step against a java.util.ListIterator over "a",
     * "b", "c" moved the same way, with "a" matching tier 1, "b" tier 2 and "c" tier 3. As with
     * ListIterator, turning around returns the element just returned. For example, up() to tier 2
     * followed by down() gives tier 2 again, just as next() returning "b" followed by previous()
     * gives "b".
     */
    @Test
    public void testMixedIteration() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        final IEcn4Context context = inBootstrap.getContext();

                        final IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
                        TestCase.assertNotNull(xpsYardModel);
                        final IXpsYardBin theBin = xpsYardModel.getBinFromSlot("M27D35.A");
                        TestCase.assertNotNull(theBin);
                        TestCase.assertTrue(theBin instanceof XpsYardStack);

                        // Arrays.asList gives a fixed-size list. Only its iterator is used, as a
                        // reference for how the cursor should behave.
                        final List<String> list = Arrays.asList("a", "b", "c");
                        final ListIterator<String> listIter = list.listIterator();

                        TestCase.assertTrue(listIter.hasNext());
                        TestCase.assertFalse(listIter.hasPrevious());

                        // Both iterators now start in matching states: nothing behind the cursor
                        // and an element ahead.
                        final StowedTierIterator iter = StowedTierIterator.createUpwardIterator((XpsYardStack) theBin, Container.class, context);
                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertFalse(iter.hasDown());

                        TestCase.assertEquals("a", listIter.next());

                        // Moves in step with next() returning "a": the first up() yields tier 1.
                        final StowedTier stowedTier = iter.up();
                        TestCase.assertEquals(1, stowedTier.getTier());
                        TestCase.assertEquals(1, stowedTier.getContents().size());

                        final Container cntr = (Container) stowedTier.getContents().get(0);
                        TestCase.assertNotNull(cntr);
                        TestCase.assertEquals("TEST0000003", cntr.getEquipmentId());

                        TestCase.assertTrue(listIter.hasNext());
                        TestCase.assertTrue(listIter.hasPrevious());

                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        TestCase.assertEquals("b", listIter.next());

                        // Moves in step with next() returning "b": a second up() yields tier 2.
                        final StowedTier stowedTier1 = iter.up();
                        TestCase.assertEquals(2, stowedTier1.getTier());
                        TestCase.assertEquals(1, stowedTier1.getContents().size());

                        final Container cntr1 = (Container) stowedTier1.getContents().get(0);
                        TestCase.assertNotNull(cntr1);
                        TestCase.assertEquals("TEST0000002", cntr1.getEquipmentId());

                        TestCase.assertTrue(listIter.hasNext());
                        TestCase.assertTrue(listIter.hasPrevious());

                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        // First turn: previous() returns "b" again, so down() must likewise return
                        // tier 2 rather than tier 1.
                        TestCase.assertEquals("b", listIter.previous());

                        // Tier 2 is yielded a second time, which shows the cursor sits between
                        // tiers and a turn re-yields the tier just passed.
                        final StowedTier stowedTier2 = iter.down();
                        TestCase.assertEquals(2, stowedTier2.getTier());
                        TestCase.assertEquals(1, stowedTier2.getContents().size());

                        final Container cntr2 = (Container) stowedTier2.getContents().get(0);
                        TestCase.assertNotNull(cntr2);
                        TestCase.assertEquals("TEST0000002", cntr2.getEquipmentId());

                        TestCase.assertTrue(listIter.hasNext());
                        TestCase.assertTrue(listIter.hasPrevious());

                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        // Turning back upward: next() returns "b" once more, and up() again yields
                        // tier 2, not tier 3.
                        TestCase.assertEquals("b", listIter.next());

                        final StowedTier stowedTier3 = iter.up();
                        TestCase.assertEquals(2, stowedTier3.getTier());
                        TestCase.assertEquals(1, stowedTier3.getContents().size());

                        final Container cntr3 = (Container) stowedTier3.getContents().get(0);
                        TestCase.assertNotNull(cntr3);
                        TestCase.assertEquals("TEST0000002", cntr3.getEquipmentId());

                        TestCase.assertTrue(listIter.hasNext());
                        TestCase.assertTrue(listIter.hasPrevious());

                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());

                        // Continuing upward, next() gives "c" and up() moves on to the empty tier
                        // 3.
                        TestCase.assertEquals("c", listIter.next());

                        final StowedTier stowedTier4 = iter.up();
                        TestCase.assertEquals(3, stowedTier4.getTier());
                        TestCase.assertEquals(0, stowedTier4.getContents().size());

                        // The two iterators part here: the list is used up after "c", while the
                        // stack still has tiers 4 and 5, so hasUp stays true.
                        TestCase.assertFalse(listIter.hasNext());
                        TestCase.assertTrue(listIter.hasPrevious());

                        TestCase.assertTrue(iter.hasUp());
                        TestCase.assertTrue(iter.hasDown());
                    }
                };

                // Checked the same way as the other tests, so an assertion failure inside run()
                // reaches the test.
                final ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }
        };

        template.initAndExecute();
    }

    /**
     * For each table row, creates a move of container TEST0000005 from 338C14.A to 303C14.A at the
     * row's move stage. It then checks whether the bottom tier of each slot is occupied: by the
     * container at the source slot and by the work instruction at the destination slot.
     */
    @Test (enabled = true)
    public void testTimeFrameIteration() {
        String containerID = "TEST0000005";
        String fromPosition = "338C14.A";
        String toPosition = "303C14.A";
        // Key passed both to the container and work instruction creation and to the key holder
        // that later looks the instruction up.
        Long gKey = 9905L;
        // Obtained once outside the loop and reused by every row's createMove.
        IKeyHolder<WorkInstruction> wiKeyHolder = WorkInstructionKeyHolder.get(gKey);
        // Each row is: time frame name, move stage, expected occupancy of the source slot's bottom
        // tier, and expected occupancy of the destination slot's bottom tier. For example, the
        // CARRY_UNDERWAY rows expect both tiers empty, and the COMPLETE rows expect the container
        // at 338C14.A and nothing at 303C14.A. The "Standard" and "Current" halves hold the same
        // expectations.
        Object[][] testDatas = new Object[][]{
//                    time frame                    move stage    338 slot  303 slot
                {"Standard", WorkExecutionMoveStage.PLANNED, true,   true},
                {"Standard", WorkExecutionMoveStage.CARRY_READY,  true,   true},
                {"Standard", WorkExecutionMoveStage.CARRY_UNDERWAY,  false,   false},
                {"Standard", WorkExecutionMoveStage.CARRY_COMPLETE,  false,   false},
                {"Standard", WorkExecutionMoveStage.COMPLETE,  true,   false},

                {"Current", WorkExecutionMoveStage.PLANNED, true,   true},
                {"Current", WorkExecutionMoveStage.CARRY_READY,  true,   true},
                {"Current", WorkExecutionMoveStage.CARRY_UNDERWAY,  false,   false},
                {"Current", WorkExecutionMoveStage.CARRY_COMPLETE,  false,   false},
                {"Current", WorkExecutionMoveStage.COMPLETE,  true,   false},

        };

        // Each row gets its own template and write action, so every move stage is set up and
        // checked separately.
        for (Object[] testData: testDatas) {
            // Column cursor into the row. After the time frame and the move stage are read it
            // stands at 2, the first occupancy column.
            int i = 0;
            final String timeFrame = (String) testData[i++];
            final WorkExecutionMoveStage moveStage = (WorkExecutionMoveStage) testData[i++];

            // The anonymous classes below can capture only effectively final locals. Since i is
            // modified, its value is copied into fromPositionIndex first.
            int fromPositionIndex = i;
            CacheTemplate template = new CacheTemplate() {
                @Override
                protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                    // A write action, because createMove creates and updates domain objects inside
                    // it.
                    AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
                        @Override
                        protected void run(ActionResult<Void> inResult) {
                            final IEcn4Context context = inBootstrap.getContext();

                            // Runs first, so the yard model is read only after the move and its
                            // stage are in place.
                            createMove(context);
                            final IXpsYardModel xpsYardModel = context.getStorageIndexManager().getYardModel();
                            TestCase.assertNotNull(xpsYardModel);

                            // Mutable copy of the captured start column, advanced once per slot:
                            // the first pass reads column 2 and the second reads column 3.
                            int index = fromPositionIndex;

                            Class<?> positionableClass = Container.class;
                            // Two passes. The source slot is scanned for Container objects, then
                            // positionableClass is switched so the destination slot is scanned for
                            // WorkInstruction objects.
                            for (String spot : new String[] {fromPosition, toPosition}) {
                                final IXpsYardBin bin = xpsYardModel.getBinFromSlot(spot);
                                StowedTierIterator stowedTierIterator = getIterator(timeFrame, bin, positionableClass, context);

                                // The expectation is stored as a Boolean object in the Object row
                                // and is unboxed here.
                                boolean shouldBePresent = (Boolean) testData[index++];
                                // Only the first up() is taken, so only the bottom tier of each
                                // slot is checked.
                                final StowedTier stowedTier = stowedTierIterator.up();
                                final List<IPositionable> contents = stowedTier.getContents();
                                // Occupancy is judged by whether that tier's contents list is
                                // non-empty. A row expecting true fails if the tier comes back
                                // empty, and a row expecting false fails if it comes back
                                // occupied.
                                TestCase.assertEquals(shouldBePresent, !contents.isEmpty());
                                positionableClass = WorkInstruction.class;
                            }
                        }

                        // Returns an upward iterator over the bin for the requested positionable
                        // class. Its cursor starts below tier 1, so the caller's first up() yields
                        // the bottom tier.
                        private StowedTierIterator getIterator(@NotNull String inTimeFrame,
                                                               @NotNull IXpsYardBin inBin,
                                                               Class<?> inInPositionableClass,
                                                               @NotNull IEcn4Context inContext) {
                            if ("Standard".equals(inTimeFrame)) {
                                return StowedTierIterator.createUpwardIterator((XpsYardStack) inBin, inInPositionableClass, inContext);

                            }
                            return StowedTierIterator.createUpwardIterator((XpsYardStack) inBin, inInPositionableClass, inContext);
                        }

                        // Creates the container and its work instruction at the source slot and
                        // points the instruction at the destination slot. It then writes the row's
                        // stage, as its XPS ordinal, into CONF_MOVE_STAGE of the instruction and
                        // into both CONF_MOVE_STAGE and MOVE_STAGE of its work execution.
                        private void createMove(IEcn4Context inContext) {
                            WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, gKey, 5L, 1L, ContainerNaturalKey.get(containerID), fromPosition);
                            WorkFlowTestUtil.prepareSingleWorkInstruction(wiKeyHolder, toPosition, inContext);
                            // Looks the instruction up through the key holder built from gKey. It
                            // must exist before its stage can be set.
                            WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, wiKeyHolder.getKey(), inContext);
                            TestCase.assertNotNull(wi);
                            // Stage values are written as Long, so the int-style ordinal is boxed
                            // with Long.valueOf.
                            DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.CONF_MOVE_STAGE, Long.valueOf(moveStage.getXpsOrdinal())), inContext);
                            // The work execution is reached through the instruction and must be
                            // non-null before its two stage fields are updated.
                            WorkExecution we = wi.getWorkExecution();
                            TestCase.assertNotNull(we);
                            DomainModelTestUtil.update(we, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, Long.valueOf(moveStage.getXpsOrdinal())), inContext);
                            DomainModelTestUtil.update(we, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(moveStage.getXpsOrdinal())), inContext);
                        }
                    };

                    final ActionResult<Void> actionResult = action.execute();
                    actionResult.throwExceptionIfExists();
                }
            };
            // Runs this row's template before the loop moves on to the next row.
            template.initAndExecute();
        }
    }

}
