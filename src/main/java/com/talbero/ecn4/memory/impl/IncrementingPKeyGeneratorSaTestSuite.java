/*
 * Checks where IncrementingPKeyGenerator starts counting for different sets of existing keys, all
 * under table 109. Each test encodes decoded values with the static encode and builds a generator
 * from them. It then asserts the first two or three keys, decoded in most tests and encoded in the
 * empty-list test.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.Ecn4TestCase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.testng.annotations.Test;

@Test(groups = "core")
public class IncrementingPKeyGeneratorSaTestSuite extends Ecn4TestCase {

    @Test
    public void testNextKeyForEmptyList() {
        int tableId = 109;
        List<Long> currentKeys = Collections.emptyList();
        IncrementingPKeyGenerator generator = new IncrementingPKeyGenerator(tableId, currentKeys);

        // Encoded values are decoded << 8 | 109: 1 * 256 + 109 = 365, 2 * 256 + 109 = 621, 3 * 256
        // + 109 = 877; an empty list starts the counter at 1.
        assertEquals("first key should be for decoded key 1", 365, generator.nextKey());
        assertEquals("second key should be for decoded key 2", 621, generator.nextKey());
        assertEquals("third key should be for decoded key 3", 877, generator.nextKey());
    }


    @Test
    public void testNextKeyUnOrderedList() {

        int tableId = 109;
        long encodedKey1 = IncrementingPKeyGenerator.encode(1009, tableId);
        long encodedKey2 = IncrementingPKeyGenerator.encode(200, tableId);
        long encodedKey3 = IncrementingPKeyGenerator.encode(705, tableId);
        long encodedKey4 = IncrementingPKeyGenerator.encode(529, tableId);
        long encodedKey5 = IncrementingPKeyGenerator.encode(305, tableId);
        long encodedKey6 = IncrementingPKeyGenerator.encode(105, tableId);

        // Sorted, the keys are 105, 200, 305, 529, 705, 1009; the widest gap is 304 and the left
        // space only 105. The right space is 8388608 - 1009 = 8387599, so counting resumes above
        // the largest key even though the list was unordered.
        List<Long> currentKeys = Arrays.asList(
                encodedKey1,
                encodedKey2,
                encodedKey3,
                encodedKey4,
                encodedKey5,
                encodedKey6
        );

        IncrementingPKeyGenerator generator = new IncrementingPKeyGenerator(tableId, currentKeys);

        assertEquals("first key should be for decoded key 1010", 1010, generator.decode(generator.nextKey()));
        assertEquals("second key should be for decoded key 1011", 1011, generator.decode(generator.nextKey()));
    }

    @Test
    public void testNextKeyUnOrderedListWithNegativeKeys() {

        int tableId = 109;
        long encodedKey1 = IncrementingPKeyGenerator.encode(10, tableId);
        long encodedKey2 = IncrementingPKeyGenerator.encode(20, tableId);
        long encodedKey3 = IncrementingPKeyGenerator.encode(30, tableId);
        // encode turns -40 and -5010 into negative longs, and decode's unsigned shift lifts them
        // far above 2^23, so the filter drops them. Only 10, 20, 30 and 60 remain, leaving the
        // right side as the first space of at least one million.
        long encodedKey4 = IncrementingPKeyGenerator.encode(-40, tableId);
        long encodedKey5 = IncrementingPKeyGenerator.encode(-5010, tableId);
        long encodedKey6 = IncrementingPKeyGenerator.encode(60, tableId);

        List<Long> currentKeys = Arrays.asList(
                encodedKey1,
                encodedKey2,
                encodedKey3,
                encodedKey4,
                encodedKey5,
                encodedKey6
        );

        IncrementingPKeyGenerator generator = new IncrementingPKeyGenerator(tableId, currentKeys);

        assertEquals("first key should be for decoded key 61", 61, generator.decode(generator.nextKey()));
        assertEquals("second key should be for decoded key 62", 62, generator.decode(generator.nextKey()));
    }

    @Test
    public void testNextKeyListWithEqualGaps() {

        int tableId = 109;
        long encodedKey1 = IncrementingPKeyGenerator.encode(10, tableId);
        long encodedKey2 = IncrementingPKeyGenerator.encode(20, tableId);
        long encodedKey3 = IncrementingPKeyGenerator.encode(30, tableId);
        long encodedKey4 = IncrementingPKeyGenerator.encode(40, tableId);
        long encodedKey5 = IncrementingPKeyGenerator.encode(50, tableId);
        long encodedKey6 = IncrementingPKeyGenerator.encode(60, tableId);

        // Every gap is 10 and the left space is also 10, both under one million, so the right side
        // above 60 is chosen rather than any inner gap.
        List<Long> currentKeys = Arrays.asList(
                encodedKey1,
                encodedKey2,
                encodedKey3,
                encodedKey4,
                encodedKey5,
                encodedKey6
        );

        IncrementingPKeyGenerator generator = new IncrementingPKeyGenerator(tableId, currentKeys);

        assertEquals("first key should be for decoded key 61", 61, generator.decode(generator.nextKey()));
        assertEquals("second key should be for decoded key 62", 62, generator.decode(generator.nextKey()));
    }

    @Test
    public void testNextKeyListWithNoGaps() {

        int tableId = 109;
        long encodedKey1 = IncrementingPKeyGenerator.encode(10, tableId);
        long encodedKey2 = IncrementingPKeyGenerator.encode(11, tableId);
        long encodedKey3 = IncrementingPKeyGenerator.encode(12, tableId);
        long encodedKey4 = IncrementingPKeyGenerator.encode(13, tableId);
        long encodedKey5 = IncrementingPKeyGenerator.encode(14, tableId);
        long encodedKey6 = IncrementingPKeyGenerator.encode(15, tableId);

        // Consecutive keys give a widest gap of only 1 and a left space of 10, so the choice again
        // falls to the space above 15.
        List<Long> currentKeys = Arrays.asList(
                encodedKey1,
                encodedKey2,
                encodedKey3,
                encodedKey4,
                encodedKey5,
                encodedKey6
        );

        IncrementingPKeyGenerator generator = new IncrementingPKeyGenerator(tableId, currentKeys);
        assertEquals("first key should be for decoded key 16", 16, generator.decode(generator.nextKey()));
        assertEquals("second key should be for decoded key 17", 17, generator.decode(generator.nextKey()));
    }

    @Test
    public void testNextKeyEnoughSpaceToTheLeft() {

        int tableId = 109;
        // The smallest key is exactly 1000000, which meets the safe size under the >= test, so the
        // left side wins over the much larger right side and counting restarts at 0 + 1.
        long encodedKey1 = IncrementingPKeyGenerator.encode(1000000, tableId);
        long encodedKey2 = IncrementingPKeyGenerator.encode(1000010, tableId);
        long encodedKey3 = IncrementingPKeyGenerator.encode(1000233, tableId);
        long encodedKey4 = IncrementingPKeyGenerator.encode(1000234, tableId);
        long encodedKey5 = IncrementingPKeyGenerator.encode(1000235, tableId);

        List<Long> currentKeys = Arrays.asList(
                encodedKey1,
                encodedKey2,
                encodedKey3,
                encodedKey4,
                encodedKey5
        );

        IncrementingPKeyGenerator generator = new IncrementingPKeyGenerator(tableId, currentKeys);

        assertEquals("first key should be for decoded key 1", 1, generator.decode(generator.nextKey()));
        assertEquals("second key should be for decoded key 2", 2, generator.decode(generator.nextKey()));
    }

    @Test
    public void testNextKeyMoreSpaceToTheRight() {

        int tableId = 109;
        // One below the previous test: a left space of 999999 misses the safe size, so the right
        // space 8388608 - 1000235 = 7388373 is used and counting resumes above 1000235.
        long encodedKey1 = IncrementingPKeyGenerator.encode(999999, tableId);
        long encodedKey2 = IncrementingPKeyGenerator.encode(1000010, tableId);
        long encodedKey3 = IncrementingPKeyGenerator.encode(1000233, tableId);
        long encodedKey4 = IncrementingPKeyGenerator.encode(1000234, tableId);
        long encodedKey5 = IncrementingPKeyGenerator.encode(1000235, tableId);

        List<Long> currentKeys = Arrays.asList(
                encodedKey1,
                encodedKey2,
                encodedKey3,
                encodedKey4,
                encodedKey5
        );

        IncrementingPKeyGenerator generator = new IncrementingPKeyGenerator(tableId, currentKeys);

        assertEquals("first key should be for decoded key 1000236", 1000236, generator.decode(generator.nextKey()));
        assertEquals("second key should be for decoded key 1000237", 1000237, generator.decode(generator.nextKey()));
    }



    @Test
    public void testNextKeyFreeSpaceToRightAndLeftAndGapAreLessThanOneMillion() {

        int tableId = 109;
        long encodedKey1 = IncrementingPKeyGenerator.encode(999999, tableId);
        long encodedKey2 = IncrementingPKeyGenerator.encode(1999998, tableId);
        long encodedKey3 = IncrementingPKeyGenerator.encode(2999997, tableId);
        long encodedKey4 = IncrementingPKeyGenerator.encode(3999996, tableId);
        long encodedKey5 = IncrementingPKeyGenerator.encode(4999995, tableId);
        long encodedKey6 = IncrementingPKeyGenerator.encode(5999994, tableId);
        long encodedKey7 = IncrementingPKeyGenerator.encode(6999993, tableId);
        // Neighbouring keys are 999999 apart, so the widest gap equals the left space instead of
        // exceeding it, and the right space is only 8388608 - 7999992 = 388616.
        long encodedKey8 = IncrementingPKeyGenerator.encode(7999992, tableId);
        long encodedKey9 = IncrementingPKeyGenerator.encode(8999999, tableId);

        List<Long> currentKeys = Arrays.asList(
                encodedKey1,
                encodedKey2,
                encodedKey3,
                encodedKey4,
                encodedKey5,
                encodedKey6,
                encodedKey7,
                encodedKey8,
                encodedKey9
        );

        IncrementingPKeyGenerator generator = new IncrementingPKeyGenerator(tableId, currentKeys);

        // 8999999 lies beyond the wrap boundary and is dropped; no gap or side reaches the safe size and the
        // free space to the left (999999) beats the space to the right, so generation starts from 0
        assertEquals("first key should be for decoded key 1", 1, generator.decode(generator.nextKey()));
        assertEquals("second key should be for decoded key 2", 2, generator.decode(generator.nextKey()));
    }

    @Test
    public void testNextKeyExtremeCase() {

        int tableId = 109;

        // The gap from 10000 to 1999998 is 1989998, which reaches the safe size, so the
        // constructor keeps that gap's lower key and never weighs either side.
        long encodedKey1 = IncrementingPKeyGenerator.encode(10000, tableId);
        long encodedKey2 = IncrementingPKeyGenerator.encode(1999998, tableId);
        long encodedKey3 = IncrementingPKeyGenerator.encode(2999997, tableId);
        long encodedKey4 = IncrementingPKeyGenerator.encode(3999996, tableId);
        long encodedKey5 = IncrementingPKeyGenerator.encode(4999995, tableId);
        long encodedKey6 = IncrementingPKeyGenerator.encode(5999994, tableId);
        long encodedKey7 = IncrementingPKeyGenerator.encode(6999993, tableId);
        long encodedKey8 = IncrementingPKeyGenerator.encode(7999992, tableId);


        List<Long> currentKeys = Arrays.asList(
                encodedKey1,
                encodedKey2,
                encodedKey3,
                encodedKey4,
                encodedKey5,
                encodedKey6,
                encodedKey7,
                encodedKey8
        );

        IncrementingPKeyGenerator generator = new IncrementingPKeyGenerator(tableId, currentKeys);

        // Decoded 10001 lies inside the chosen gap, below the next used key 1999998, although far
        // more room exists to the left and right of the gap.
        assertEquals("first key should be for decoded key 10001", 10001, generator.decode(generator.nextKey()));
        assertEquals("second key should be for decoded key 10002", 10002, generator.decode(generator.nextKey()));
    }

}
