/*
 * Holds one shared logger named after this class; cannot be instantiated.
 */
package com.talbero.ecn4.util.log4j;

import org.apache.log4j.Logger;

public final class SystemConsole
{
	private SystemConsole()
	{
	}

	public static final Logger LOGGER =
		Logger.getLogger(SystemConsole.class);
}
