/*
 * Runs a STAF command whose parameters are either one simulator switch or a batch of SQL update
 * statements. A lone parameter that matches SIMULATOR=ENABLED, SIMULATOR=DISABLED or
 * SIMULATOR=STATUS, ignoring case, sets or reports the poller flag held by AscDbTestHelper. Any
 * other input goes to the JDBC template as one batch.
 */
package com.talbero.ecn4.staf.command.simulated;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.esb.dbintf.AscDbTestHelper;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.Arrays;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;

public class TmgeProgressCommand implements IStafCommand {

	private final JdbcTemplate _db = AscDbTestHelper.getDbHandler();
	private final ImmutableList<String> _statements;

	private TmgeProgressCommand(final List<String> inParameters) {
		// The copy keeps later changes to the caller's list out of this command.
		_statements = ImmutableList.copyOf(inParameters);
	}

	@Override
	public String execute() {

		// The switch words are only recognised when they are the sole parameter.
		if (_statements.size() == 1) {

			String statement = _statements.get(0);

			//simulator=enabled, simulator=disabled or simulator=status
			if (statement.compareToIgnoreCase("SIMULATOR=ENABLED") == 0) {
				AscDbTestHelper.setEnablePoller(true);
				return "ENABLED=SUCCESS";
			}

			if (statement.compareToIgnoreCase("SIMULATOR=DISABLED") == 0) {
				AscDbTestHelper.setEnablePoller(false);
				return "DISABLED=SUCCESS";
			}

			if (statement.compareToIgnoreCase("SIMULATOR=STATUS") == 0) {
				// No SQL execution
				return String.format("SIMULATOR=%s", AscDbTestHelper.isPollerEnabled() ? "ENABLED" : "DISABLED");
			}
		}

		// Returns the update counts as text, so two statements that each change one row give "[1,
		// 1]".
		return Arrays.toString(_db.batchUpdate(_statements.toArray(new String[_statements.size()])));
	}

	public static TmgeProgressCommand create(final List<String> inParameters) {
		return new TmgeProgressCommand(inParameters);
	}


}
