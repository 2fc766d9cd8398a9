/*
 * Checks the direction and CHE flags of the response type TYPE_1509 against the inbound message
 * types 2509, 2630 and 2635. Each pair of assertions shows that the flags on one type take
 * opposite values.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.Ecn4TestCase;

import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class XmlRdtMessageTypeSaTestSuite extends Ecn4TestCase {
    @Test
    public void testExecute() {
        // The package-private flag methods can be called here only because this suite is in the
        // same package as the enums.
        assertTrue(XmlRdtResponseMessageType.TYPE_1509.isFromEcn4ToRdt());
        assertFalse(XmlRdtMessageType.TYPE_2509.isFromEcn4ToRdt());
        assertFalse(XmlRdtResponseMessageType.TYPE_1509.isFromRdtToEcn4());
        assertTrue(XmlRdtMessageType.TYPE_2509.isFromRdtToEcn4());

        // TYPE_1509 is expected to be CHE-unspecific, while TYPE_2630 and later TYPE_2635 are
        // expected to be CHE-specific.
        assertTrue(XmlRdtResponseMessageType.TYPE_1509.isCheUnspecific());
        assertFalse(XmlRdtMessageType.TYPE_2630.isCheUnspecific());
        assertFalse(XmlRdtResponseMessageType.TYPE_1509.isCheSpecific());
        assertTrue(XmlRdtMessageType.TYPE_2630.isCheSpecific());

        assertTrue(XmlRdtResponseMessageType.TYPE_1509.isCheUnspecific());
        assertFalse(XmlRdtMessageType.TYPE_2635.isCheUnspecific());
        assertFalse(XmlRdtResponseMessageType.TYPE_1509.isCheSpecific());
        assertTrue(XmlRdtMessageType.TYPE_2635.isCheSpecific());
    }
}
