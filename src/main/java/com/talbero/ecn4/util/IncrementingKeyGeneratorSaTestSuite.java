/*
 * Checks that a generator seeded with 5 returns 5, 6 and 7 on successive calls, so the first key
 * is the seed itself and each call adds exactly one.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.Ecn4TestCase;

import org.testng.annotations.Test;

@Test(groups = {"core"})
public class IncrementingKeyGeneratorSaTestSuite extends Ecn4TestCase {

    @Test
    public void testNextKey() {
        IncrementingKeyGenerator keyGenerator = new IncrementingKeyGenerator(5L);
        assertEquals(5L, keyGenerator.nextKey());
        assertEquals(6L, keyGenerator.nextKey());
        assertEquals(7L, keyGenerator.nextKey());
    }

}
