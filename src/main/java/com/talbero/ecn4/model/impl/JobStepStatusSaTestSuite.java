/*
 * Pins the ordinal mapping of JobStepStatus.valueOf(int): index 0 must give IDLE and index 48
 * LOGGED_OUT, so reordering earlier constants fails here.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.Ecn4TestCase;

import org.testng.annotations.Test;

@Test(groups = "core")
public class JobStepStatusSaTestSuite extends Ecn4TestCase {

    @Test
    public void testValueOf() {
        assertSame(JobStepStatus.IDLE, JobStepStatus.valueOf(0));
        assertSame(JobStepStatus.LOGGED_OUT, JobStepStatus.valueOf(48));
    }

}
