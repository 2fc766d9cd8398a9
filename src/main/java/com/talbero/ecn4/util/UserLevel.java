/*
 * Defines a custom log4j level named USER and shares it as a single constant. The private
 * constructor stops any further instances.
 */
package com.talbero.ecn4.util;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

public final class UserLevel extends Level {
	/**
	 * In log4j 1.x, 29990 sits just below WARN (30000) and above INFO (20000), so USER messages
	 * pass any threshold set at INFO or lower.
	 */
	public static final int USER_INT = 29990;
	public static final Level USER = new UserLevel(USER_INT, "USER", 7);

	private UserLevel(int inLevel, @NotNull String inLevelString, int inSystemlogEquivalent) {
		super(inLevel, inLevelString, inSystemlogEquivalent);
	}
}
