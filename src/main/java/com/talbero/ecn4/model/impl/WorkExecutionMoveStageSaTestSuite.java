/*
 * TestNG checks in the core group for WorkExecutionMoveStage: the code-to-constant round trip for
 * COMPLETE, and the declaration-order comparisons around CARRY_READY. The class-level @Test makes
 * each public method a test, including testAfter, which has no annotation of its own.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.Ecn4TestCase;

import org.testng.annotations.Test;

@Test(groups = "core")
public class WorkExecutionMoveStageSaTestSuite extends Ecn4TestCase {
    
    @Test
    public void testXpsOrdinal() {
        assertSame(WorkExecutionMoveStage.COMPLETE, WorkExecutionMoveStage.fromXpsOrdinal(4));
        assertSame( 4, WorkExecutionMoveStage.COMPLETE.getXpsOrdinal());
    }

    @Test
    public void testisBeforeCarryUnderway() {
        // PLANNED and CARRY_READY lie at or before CARRY_READY in declaration order, and the later
        // stages do not.
        assertTrue( WorkExecutionMoveStage.isBeforeCarryUnderway(WorkExecutionMoveStage.PLANNED));
        assertTrue( WorkExecutionMoveStage.isBeforeCarryUnderway(WorkExecutionMoveStage.CARRY_READY));
        assertFalse(WorkExecutionMoveStage.isBeforeCarryUnderway(WorkExecutionMoveStage.CARRY_UNDERWAY));
        assertFalse(WorkExecutionMoveStage.isBeforeCarryUnderway(WorkExecutionMoveStage.CARRY_COMPLETE));
        assertFalse(WorkExecutionMoveStage.isBeforeCarryUnderway(WorkExecutionMoveStage.COMPLETE));
    }
    
    @Test
    public void testBefore() {
        // isBefore is strict, so a stage compared with itself gives false.
        assertFalse(WorkExecutionMoveStage.CARRY_READY.isBefore(WorkExecutionMoveStage.PLANNED));
        assertFalse(WorkExecutionMoveStage.CARRY_READY.isBefore(WorkExecutionMoveStage.CARRY_READY));
        assertTrue( WorkExecutionMoveStage.CARRY_READY.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY));
        assertTrue( WorkExecutionMoveStage.CARRY_READY.isBefore(WorkExecutionMoveStage.CARRY_COMPLETE));
        assertTrue( WorkExecutionMoveStage.CARRY_READY.isBefore(WorkExecutionMoveStage.COMPLETE));
    }


    /**
     * Mirror of testBefore: isAfter is strict, and every stage declared after CARRY_READY is after
     * it.
     */
    public void testAfter() {
        assertFalse(WorkExecutionMoveStage.PLANNED.isAfter(WorkExecutionMoveStage.CARRY_READY));
        assertFalse(WorkExecutionMoveStage.CARRY_READY.isAfter(WorkExecutionMoveStage.CARRY_READY));
        assertTrue( WorkExecutionMoveStage.CARRY_UNDERWAY.isAfter(WorkExecutionMoveStage.CARRY_READY));
        assertTrue( WorkExecutionMoveStage.CARRY_COMPLETE.isAfter(WorkExecutionMoveStage.CARRY_READY));
        assertTrue( WorkExecutionMoveStage.COMPLETE.isAfter(WorkExecutionMoveStage.CARRY_READY));
    }

}
