package com.talbero.ecn4.esb.dbintf.query;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbutils.QueryRunner;
import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

/**
 * QueryRunner that returns generated keys after an insert.
 * 
 */
public class GeneratedKeyQueryRunner extends QueryRunner {
	/**
	 * Only one column name is passed to the driver, so at most one generated key column per row is
	 * returned.
	 */
	private final String _keyColumn;

	/**
	 * Key column is the name of the single column for which the key value should be returned. The default function used by {@link java.sql.Statement#executeUpdate(String, String[])}.
	 * 
	 * @param inKeyColumn the name of the single column for which the key value should be returned.
	 */
	public GeneratedKeyQueryRunner(@NotNull final String inKeyColumn) {
		_keyColumn = inKeyColumn;
	}

	/**
	 * Inserts an object and returns the generated key(s).
	 * 
	 * @param inDataSource the DataSource to use to get a Connection
	 * @param inSql the SQL insert statement to execute.
	 * @param inParamValues parameter values
	 * @return A KeyHolder that for each inserted row has a Map with the keys as Map keys.
	 * @throws java.sql.SQLException if a database access error occurs
	 */
	public KeyHolder insert(@NotNull final DataSource inDataSource, @NotNull final String inSql, @NotNull final Object[] inParamValues) throws SQLException {
		// JdbcTemplate fills this holder after the update runs; for a single inserted row it holds
		// one map keyed by column name.
		final KeyHolder keyHolder = new GeneratedKeyHolder();
		final JdbcTemplate jdbcTemplate = new JdbcTemplate(inDataSource);
		jdbcTemplate.update(new PreparedStatementCreator() {
			public PreparedStatement createPreparedStatement(final Connection connection) throws SQLException {
			    // Naming the key column explicitly asks the driver to return that column's
			    // generated value; without it some drivers return no keys or only a row id.
			    final PreparedStatement ps = connection.prepareStatement(inSql, new String[] {_keyColumn});
				// Parameters are bound by the commons-dbutils fillStatement of this runner, so
				// binding follows the same rules as an ordinary QueryRunner update.
				GeneratedKeyQueryRunner.this.fillStatement(ps, inParamValues);
			    return ps;
			}
		}, keyHolder);
		return keyHolder;
	}
}
