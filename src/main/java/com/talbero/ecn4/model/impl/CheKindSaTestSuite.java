package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.Ecn4TestCase;

import org.testng.annotations.Test;

/**
 * Test CheKind class
 */
@Test(groups = {"core"})
public class CheKindSaTestSuite extends Ecn4TestCase{
    
    
    /**
     * Test method {@link CheKind#valueOf(int)}
     */
    @Test
    public void testValueOf() {
        // CheKind.ASC.ordinal() = 13
        assertSame(CheKind.ASC, CheKind.valueOf(13));
    }
 
}
