/*
 * Checks that ordinal lookup maps index 2 to UNAVAILABLE, the third declared status.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.Ecn4TestCase;

import org.testng.annotations.Test;

@Test (groups = "core")
public class CheStatusSaTestSuite extends Ecn4TestCase
{
	@Test
	public void testValueOf()
	{
		assertSame( CheStatus.UNAVAILABLE, CheStatus.valueOf( 2 ) );
	}
}
