/*
 * Runs each parameter as a SQL query through the shared JDBC template and returns every result as
 * one string. Each query yields a list of rows, and each row is a column-name-to-value map, so the
 * output is a list of those lists rendered by toString.
 */
package com.talbero.ecn4.staf.command.simulated;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.esb.dbintf.AscDbTestHelper;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;

public class TmgeReportStafCommand implements IStafCommand {

	private final JdbcTemplate _db = AscDbTestHelper.getDbHandler();
	private final ImmutableList<String> _queries;

	private TmgeReportStafCommand(final List<String> inParameters) {
		_queries = ImmutableList.copyOf(inParameters);
	}

	@Override
	public String execute() {

		// The transformed view is lazy, so the queries run in list order only when toString walks
		// it, and one failing query ends the whole call.
		return Iterables.transform(_queries, new Function<String, List<Map<String, Object>>>() {
			@Override
			public List<Map<String, Object>> apply(@NotNull String inQuery) {
				return _db.queryForList(inQuery);
			}
		}).toString();

	}

	public static TmgeReportStafCommand create(final List<String> inParameters) {
		return new TmgeReportStafCommand(inParameters);
	}

}
