package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.Ecn4TestCase;

import org.testng.annotations.Test;

/**
 * Each case is (total size, offset, requested size, page down) giving an expected (start, length).
 */
@Test(groups = "xmlrdt")
public class PaginationRangeCalculatorSaTestSuite extends Ecn4TestCase {

    /**
     *  moving forward (down)
     *  (totSize,off,nReq,pageDown)->out
     *  ===================
     *  (10     ,01    ,03    ,true)->#234
     *  (10     ,08    ,01    ,true)->#9
     *  (10     ,08    ,02    ,true)->#9
     *  (10     ,09    ,01    ,true)->#0
     *  (10     ,09    ,03    ,true)->#012
     */
    @Test
    public void testCalculateRange() {
        PaginationRangeCalculator calculator = new PaginationRangeCalculator();

        // cur=1; nReq=3 => starts after the current row
        assertEquals(new PaginationRangeCalculator.Range(2, 3), calculator.getRange(10, 1, 3, true));

        // cur=8; nReq=1; => cur=9 (last at end)
        assertEquals(new PaginationRangeCalculator.Range(9, 1), calculator.getRange(10, 8, 1, true));

        // cur=8; nReq=2; => only row 9 is left
        assertEquals(new PaginationRangeCalculator.Range(9, 1), calculator.getRange(10, 8, 2, true));

        // cur=9 (last row); wraps to the beginning
        assertEquals(new PaginationRangeCalculator.Range(0, 1), calculator.getRange(10, 9, 1, true));

        // cur=9 (last row); returns #012
        assertEquals(new PaginationRangeCalculator.Range(0, 3), calculator.getRange(10, 9, 3, true));

        // cur=9; nReq=0 => whole list from the beginning
        assertEquals(new PaginationRangeCalculator.Range(0, 10), calculator.getRange(10, 9, 0, true));

        // cur=9; nReq=10 => whole list from the beginning
        assertEquals(new PaginationRangeCalculator.Range(0, 10), calculator.getRange(10, 9, 10, true));

        // moving back (Up)
        assertEquals(new PaginationRangeCalculator.Range(0, 1), calculator.getRange(10, 1, 1, false));

        // cur=0 (highest position)
        assertEquals(new PaginationRangeCalculator.Range(0, 1), calculator.getRange(10, 0, 1, false));

        // Paging up past the top is clamped to 0 and keeps the full requested length, not only the
        // rows above the offset.
        assertEquals(new PaginationRangeCalculator.Range(0, 3), calculator.getRange(10, 1, 3, false));
        assertEquals(new PaginationRangeCalculator.Range(0, 3), calculator.getRange(10, 0, 3, false));

        // nReq=0 (default range size)
        assertEquals(new PaginationRangeCalculator.Range(7, 3), calculator.getRange(10, 6, 0, true));
        // Requested size 0 upward means everything above the current row: offset 6 gives rows 0 to
        // 5.
        assertEquals(new PaginationRangeCalculator.Range(0, 6), calculator.getRange(10, 6, 0, false));

        // calculate up if offset is 0
        assertEquals(new PaginationRangeCalculator.Range(0, 1), calculator.getRange(10, 0, 0, false));

        // calculate down if offset is -1
        assertEquals(new PaginationRangeCalculator.Range(0, 10), calculator.getRange(10, -1, 0, true));
        // calculate up if offset is -1
        assertEquals(new PaginationRangeCalculator.Range(0, 10), calculator.getRange(10, -1, 0, false));
        // up from unknown offset: last nReq rows
        assertEquals(new PaginationRangeCalculator.Range(8, 2), calculator.getRange(10, -1, 2, false));
        // down from unknown offset: first nReq rows
        assertEquals(new PaginationRangeCalculator.Range(0, 3), calculator.getRange(10, -1, 3, true));

    }

}
