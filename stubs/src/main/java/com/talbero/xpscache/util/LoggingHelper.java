// Stand-in for the cache library's logging helper (not served by any registry).
package com.talbero.xpscache.util;

import org.apache.log4j.Logger;

/**
 * Shared loggers.
 */
public final class LoggingHelper {

    /** Logger for problems in the data received from the planning server (category <code>DataIssues</code>). */
    public static final Logger DATA_ISSUE_LOGGER = Logger.getLogger("DataIssues");

    private LoggingHelper() {
    }
}
