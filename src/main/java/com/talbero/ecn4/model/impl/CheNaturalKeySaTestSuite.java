/*
 * Checks that CheNaturalKey.get gives equal keys for one name, exposes that name through value()
 * and toString(), and gives distinct, unequal keys for different names.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.Ecn4TestCase;

import org.testng.annotations.Test;

@Test(groups = {"core"})
public class CheNaturalKeySaTestSuite extends Ecn4TestCase {
    
    /**
     * Test CheNaturalKey.
     */
    @Test
    public void testGet() {
        AbstractNaturalKey<Che> nameKey1 = CheNaturalKey.get("RMG1");
        AbstractNaturalKey<Che> nameKey11 = CheNaturalKey.get("RMG1");
        
        // The two keys are separate objects, so this passes only because equals compares their
        // lowercased names.
        assertEquals(nameKey1, nameKey11);
        
        // For Che the name IS the value
        assertEquals("RMG1", nameKey1.value());
        assertEquals("RMG1", nameKey1.toString());
        
        AbstractNaturalKey<Che> nameKey2 = CheNaturalKey.get("K31");
        
        assertNotSame(nameKey1, nameKey2);
        assertNotEquals(nameKey1, nameKey2);
    }

}
