/*
 * Ecn4TestCase-based test case with one test method for the twin-flag change listener.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.Ecn4TestCase;

public class DischargedContainerAtQuayTwinFlagChangeListenerSaTestSuite extends Ecn4TestCase {

    public void testUpdatesToDischargedContainerAtQuayTwinChangeListener() {


    }
}
