/*
 * Checks the exact text of both string forms of StackStatusArea, for a single area and for a list
 * of two.
 */
package com.talbero.ecn4.model.impl;

import java.util.Arrays;

import junit.framework.TestCase;

import org.testng.annotations.Test;

@Test(groups = "core")
public class StackStatusAreaSaTestSuite extends TestCase {

    @Test public void testToString(){
        assertEquals("StackStatusArea(M1.1, M1.2, STATUS, TEMPBLOCK)",
                new StackStatusArea("M1.1", "M1.2", StackStatusArea.CATEGORY_STATUS, StackStatusArea.CATEGORY_SETTING_TEMPBLOCK).toString());
    }

    @Test public void testToStringList(){
        // The list form starts with the count and leaves a space before the closing bracket.
        assertEquals("2 StackStatusArea(s) [ (M1.1, M1.2, STATUS, TEMPBLOCK) (M2.1, M2.2, STATUS, TEMPBLOCK) ]",
                StackStatusArea.toString(Arrays.asList(
                        new StackStatusArea("M1.1", "M1.2", StackStatusArea.CATEGORY_STATUS, StackStatusArea.CATEGORY_SETTING_TEMPBLOCK),
                        new StackStatusArea("M2.1", "M2.2", StackStatusArea.CATEGORY_STATUS, StackStatusArea.CATEGORY_SETTING_TEMPBLOCK))
                ));
    }

}
