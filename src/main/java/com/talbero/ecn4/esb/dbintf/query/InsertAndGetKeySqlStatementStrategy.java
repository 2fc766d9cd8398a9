package com.talbero.ecn4.esb.dbintf.query;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.transaction.Transaction;
import org.mule.transaction.TransactionCoordination;
import org.mule.transport.jdbc.JdbcConnector;
import org.mule.transport.jdbc.JdbcUtils;
import org.mule.transport.jdbc.sqlstrategy.SqlStatementStrategy;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.KeyHolder;

/**
 * The SqlStatementStrategy implementation that will return the generated key after an insert.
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
 *
 * The message returned by the outbound endpoint will have a {@link org.springframework.jdbc.support.GeneratedKeyHolder} payload.
 *
 * <code>
 * GeneratedKeyHolder holder = muleContext.getClient().request("jdbc://insertstatement?connector=legacyDatabase", 5000).getPayload(GeneratedKeyHolder.class);
 * </code>
 *
 * The KeyHolder contains for each key column a map item with a Map with column names and key values for its keys.
 */
public class InsertAndGetKeySqlStatementStrategy implements SqlStatementStrategy {
	/**
	 * This returns a GeneratedKeyHolder. The keys used to create the KeyHolder depends on the table meta data.
	 */
	@Override
	public MuleMessage executeStatement(@NotNull final JdbcConnector inConnector, @NotNull final ImmutableEndpoint inEndpoint, @NotNull final MuleEvent inEvent, final long timeout) throws Exception {
		final String statement = inConnector.getStatement(inEndpoint);
		final List<String> paramNames = new ArrayList<String>();
		final String sql = inConnector.parseStatement(statement, paramNames);
		final MuleMessage message = inEvent.getMessage();
		// Parameters are resolved against a copy of the message so expression evaluation cannot
		// alter the original event message.
		final MuleMessage temp = new DefaultMuleMessage(inEvent.getMessage().getPayload(), message, inEvent.getMuleContext());
		final Object[] paramValues = inConnector.getParams(inEndpoint, paramNames, temp, inEndpoint.getEndpointURI().getAddress());
		final Transaction tx = TransactionCoordination.getInstance().getTransaction();

		final KeyHolder keyHolder;
		Connection con = null;
		try {
			con = inConnector.getConnection();
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("SQL UPDATE: " + sql + ", params = " + Arrays.toString(paramValues));
			}
			// The cast assumes the connector was configured with a GeneratedKeyQueryRunner; any
			// other runner throws ClassCastException, which the catch below logs and rethrows.
			final GeneratedKeyQueryRunner queryRunner = (GeneratedKeyQueryRunner) inConnector.getQueryRunnerFor(inEndpoint);
			// The insert runs on con (the Mule transaction's connection when there is one), so the
			// commit or rollback of con covers it; con is not closed by the insert.
			keyHolder = queryRunner.insert(new SingleConnectionDataSource(con, true), sql, paramValues);
			// Inside a Mule transaction the transaction owner commits and closes; only a
			// standalone call commits and closes here.
			if (tx == null) {
				JdbcUtils.commitAndClose(con);
			}
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("MuleEvent dispatched succesfuly");
			}
		} catch (Exception e) {
			// rollback on any exception
			LOGGER.error("Error dispatching event: " + e.getMessage(), e);
			// rollback
			if (tx == null) {
				// Rollback runs only outside a transaction so a surrounding transaction can decide
				// the outcome; con may still be null if getConnection failed.
				JdbcUtils.rollbackAndClose(con);
			}
			throw e;
		}
		// The reply payload is the KeyHolder, not a row count, which callers read with
		// getPayload(GeneratedKeyHolder.class).
		return new DefaultMuleMessage(keyHolder, inEvent.getMessage(), inConnector.getMuleContext());
	}

	private static final Logger LOGGER = Logger.getLogger(InsertAndGetKeySqlStatementStrategy.class);
}
