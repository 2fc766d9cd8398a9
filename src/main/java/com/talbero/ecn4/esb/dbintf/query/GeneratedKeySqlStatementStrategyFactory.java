package com.talbero.ecn4.esb.dbintf.query;

import org.jetbrains.annotations.NotNull;
import org.mule.transport.jdbc.sqlstrategy.DefaultSqlStatementStrategyFactory;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;

/**
 * The SqlStatementStrategyFactory that creates a {@link org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy} implementation that will return the generated key after an insert.
 * <p/>
 * To use this strategy specify a custom sqlStrategy for the Jdbc connector.
 * <p/>
 * <pre>
 * &lt;jdbc:connector name="legacyDatabase" dataSource-ref="legacy" queryTimeout="30000" validateConnections="true"
 * sqlStatementStrategyFactory-ref="sqlStrategyFactory"&gt;
 * &lt;/jdbc:connector&gt;;
 *
 * &lt;bean name="sqlStrategyFactory" class="com.talbero.ecn4.esb.dbintf.query.GeneratedKeySqlStatementStrategyFactory"&gt;
 * </pre>
 * <p/>
 * The message returned by the outbound endpoint will have a {@link GeneratedKeyHolder} payload.
 * <p/>
 * <code>
 * GeneratedKeyHolder holder = muleContext.getClient().request("jdbc://insertstatement?connector=legacyDatabase", 5000).getPayload(GeneratedKeyHolder.class);
 * </code>
 * <p/>
 * The KeyHolder contains for each key column a map item with a Map with column names and key values for its keys.
 */
public class GeneratedKeySqlStatementStrategyFactory extends DefaultSqlStatementStrategyFactory {
	/**
	 * One strategy instance is shared across all insert statements, so it must hold no per-call
	 * state.
	 */
	private final InsertAndGetKeySqlStatementStrategy _insertAndGetKeySQLStrategy = new InsertAndGetKeySqlStatementStrategy();

	/**
	 * @param inSql outbound SQL query
	 * @return if the query starts with insert InsertAndGetKeySqlStatementStrategy, otherwise the strategy chosen by the default factory
	 */
	@Override
	public SqlStatementStrategy create(@NotNull final String inSql, @NotNull final Object inPayload) throws Exception {
		if (inSql.toLowerCase().startsWith("insert")) {
			return _insertAndGetKeySQLStrategy;
		} else {
			// Every statement that is not an insert keeps the default Mule behaviour, including
			// selects and updates.
			return super.create(inSql, inPayload);
		}
	}
}
