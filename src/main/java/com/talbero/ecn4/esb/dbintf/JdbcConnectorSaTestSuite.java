/*
 * Exercises the database interface by running SQL against the transport-order, command-queue and
 * status tables and by driving the messaging flows that read and write them. Each test builds a
 * CacheTemplate for the DPWA_LOCAL_DBINTF configuration and overrides execute. That override
 * stores a handler from AscDbTestHelper in the inherited _db field, and initAndExecute starts the
 * run. The inbound test plays crane status changes into the tables and checks that the work
 * execution's move stage follows them. The outbound test sends a transport order to an in-VM
 * endpoint and checks the key it gets back. Several tests expect the first generated key to be 0.
 */
package com.talbero.ecn4.esb.dbintf;

import com.google.common.collect.ImmutableMap;
import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.api.IAscService;
import com.talbero.ecn4.esb.dbintf.impl.AscTransportOrder;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkAssignmentBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.client.MuleClient;
import org.mule.client.DefaultLocalMuleClient;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.testng.annotations.Test;

/**
 * Functional tests for the database interface flows.
 */
@Test( groups = { "dbintf_functional_flows" } )
public class JdbcConnectorSaTestSuite  extends BaseAscTestCase
{

	@Test
	public void testBasicSql() throws IOException, ClassNotFoundException, SQLException
	{
		// The SQL below sits in the overridden execute, which receives the bootstrap; the call to
		// initAndExecute at the end of the method is what starts it.
		final CacheTemplate cacheTemplate = new CacheTemplate( TestConfiguration.DPWA_LOCAL_DBINTF )
		{
			@Override
			protected void execute( @NotNull final Ecn4Bootstrap inBootstrap ) throws Exception
			{
				_db = AscDbTestHelper.getDbHandler();
                // CQ_GKEY is left NULL here, the same column testGeneratedKeysSql treats as
                // database-generated.
                _db.execute("INSERT INTO asc_command_queue (TO_GKEY, CQ_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID) " +
                        "VALUES ('100', NULL, 'status test', '100', 'TEST0000001')");

                // The returned value is not kept; the call only runs the lookup for the row with
                // TO_GKEY '100'.
                _db.queryForObject("SELECT to_gkey FROM asc_command_queue WHERE to_gkey = '100'", Class.forName("java.lang.String"));

				// Logs the change-detection query: command-queue rows that have a status and an
				// update time, whose transport order is either not yet linked (cq_gkey NULL) or
				// has a different UPDATED value. A WORKING row with a pickup_time is reported as
				// PICKUP instead of WORKING, and rows come out oldest created first.
				if (LOGGER.isInfoEnabled())
					LOGGER.info(
							_db.queryForList( "SELECT\n" +
								"CASE\n" +
								"   WHEN asc_command_queue.pickup_time IS NOT NULL AND asc_command_queue.cq_status = 'WORKING' THEN 'PICKUP'" +
								"   ELSE asc_command_queue.cq_status END AS asc_cq_update_type," +
								"    asc_transport_orders.to_gkey AS to_gkey," +
								"    asc_command_queue.cq_gkey AS cq_gkey," +
								"    asc_command_queue.pickup_time AS pickup_time," +
								"    asc_transport_orders.pta AS pta," +
								"    asc_command_queue.updated AS updated," +
								"    asc_transport_orders.che_id AS che_id," +
								"    asc_command_queue.cq_status AS cq_status," +
								"    asc_command_queue.container_id AS container_id," +
								"    status.work_status AS work_status," +
								"    status.updated AS status_updated," +
								"    status.sequence_status AS sequence_status " +
								"FROM asc_transport_orders " +
								"LEFT JOIN status ON asc_transport_orders.cq_gkey = status.cq_gkey " +
								"LEFT JOIN asc_command_queue ON status.cq_gkey = asc_command_queue.cq_gkey " +
								"WHERE asc_command_queue.cq_status IS NOT NULL AND " +
								"asc_command_queue.updated IS NOT NULL AND " +
								"   (asc_transport_orders.cq_gkey IS NULL OR " +
								"asc_transport_orders.updated != asc_command_queue.updated)" +
								"ORDER BY asc_command_queue.created, asc_command_queue.updated" ) );
			}
		};

		cacheTemplate.initAndExecute();
	}

	@Test
	public void testGeneratedKeysSql() throws IOException, ClassNotFoundException, SQLException
	{
		final CacheTemplate cacheTemplate = new CacheTemplate( TestConfiguration.DPWA_LOCAL_DBINTF )
		{
			@Override
			protected void execute( @NotNull final Ecn4Bootstrap inBootstrap ) throws Exception
			{
				_db = AscDbTestHelper.getDbHandler();
                // The insert targets dbintf.asc_command_queue and writes only the four listed
                // columns. It asks the driver for the value generated for CQ_GKEY, which
                // executeAndReturnKey returns as a Number.
                SimpleJdbcInsert simpleJdbcInsert = new SimpleJdbcInsert(_db);
                simpleJdbcInsert.setSchemaName("dbintf");
                simpleJdbcInsert.setTableName("asc_command_queue");
                simpleJdbcInsert.setColumnNames(Arrays.asList("TO_GKEY", "CQ_STATUS", "CHE_ID", "CONTAINER_ID"));
                simpleJdbcInsert.setGeneratedKeyName("CQ_GKEY");

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("TO_GKEY", "102");
                params.put("CQ_STATUS", "status test");
                params.put("CHE_ID", "102");
                params.put("CONTAINER_ID", "TEST0000002");
                long generatedKey = simpleJdbcInsert.executeAndReturnKey(params).longValue();

                // Expects the first generated CQ_GKEY to be 0, so the result depends on the
                // table's key state when the test runs.
                TestCase.assertEquals("Expected generated id for new row", 0L, generatedKey);
			}
		};

		cacheTemplate.initAndExecute();
	}



	@Test
	public void testToUpdates() throws SQLException, IOException
	{
		final CacheTemplate cacheTemplate = new CacheTemplate( TestConfiguration.DPWA_LOCAL_DBINTF )
		{
			@Override
			protected void execute( @NotNull final Ecn4Bootstrap inBootstrap ) throws Exception
			{
				_db = AscDbTestHelper.getDbHandler();
				// Seeds one transport order with NULL TO_GKEY and NULL TO_STATUS, then runs the
				// poller queries twice. Each pass logs its per-statement update counts and the
				// table contents, so the second pass shows what the poller changes once the row
				// has already been handled.
				_db.execute( "INSERT INTO ASC_TRANSPORT_ORDERS(TO_GKEY, TO_STATUS, CHE_ID, CONTAINER_ID, PTA, UPDATED, CREATED) VALUES (NULL, NULL, 'ASC051', 'TEST0000001', '2008-08-08 20:09:09', '2008-08-08 20:08:08', '2008-08-08 20:08:08')" );
				String[] pollerQueries = AscDbTestHelper.getPollerQueries();
				int[] ints = _db.batchUpdate( pollerQueries );
				if (LOGGER.isInfoEnabled())
				{
					LOGGER.info( "ints: " + Arrays.toString( ints ) );
					LOGGER.info( "Contents:\n" + _db.queryForList( "SELECT * FROM asc_transport_orders" ) + "\n" +  _db.queryForList( "SELECT * FROM asc_command_queue" ) );
				}

				ints = _db.batchUpdate( pollerQueries );
				if (LOGGER.isInfoEnabled())
				{
					LOGGER.info( "ints: " + Arrays.toString( ints ) );
					LOGGER.info( "Contents:\n" + _db.queryForList( "SELECT * FROM asc_transport_orders" ) + "\n" +  _db.queryForList( "SELECT * FROM asc_command_queue" ) );
				}
			}
		};


		cacheTemplate.initAndExecute();
	}

	@Test
	public void testSelectCqUpdates() throws SQLException, IOException
	{
		final CacheTemplate cacheTemplate = new CacheTemplate( TestConfiguration.DPWA_LOCAL_DBINTF )
		{
			@Override
			protected void execute( @NotNull final Ecn4Bootstrap inBootstrap ) throws Exception
			{
				_db = AscDbTestHelper.getDbHandler();
				// Applies the single-order fixture and logs the result; nothing is asserted.
				_db.batchUpdate( _singleToSql );

				if( LOGGER.isInfoEnabled())
					LOGGER.info( _db.queryForList( "select * from asc_transport_orders" ) );
			}
		};

		cacheTemplate.initAndExecute();
	}

	@Test
	public void testInboundEndPoint() throws IOException
	{
		final CacheTemplate cacheTemplate = new CacheTemplate( TestConfiguration.DPWA_LOCAL_DBINTF )
		{
			@Override
			protected void execute( @NotNull final Ecn4Bootstrap inBootstrap ) throws Exception
			{
                _db = AscDbTestHelper.getDbHandler();
                // The first dump shows the tables before any domain setup.
                logSelect("");
				final IEcn4Context context = inBootstrap.getContext();
                // Puts the work instruction at slot M27F05.A with no twinning, then creates a work
                // assignment on the CHE key that holds it.
                prepareSingleWorkInstruction(_wiKey1, "M27F05.A", context);
                final WorkAssignment wa = DomainModelTestUtil.createWorkAssignment(_cheNaturalKey, _wiKey1, context);
                logSelect("Begin");
                // waGkey is 0 because the _singleToSql rows reference TO_GKEY and CQ_GKEY 0. The
                // identifier "dbintf:0" ties the work assignment to those rows, and it has the
                // same format as the key the outbound test expects.
                int waGkey = 0;
                final String waIdentifier = "dbintf:" + waGkey;
                DomainModelTestUtil.update(wa, ImmutableMap.of(WorkAssignmentBizMetafield.IDENTIFIER, waIdentifier), inBootstrap.getContext());

				// The expected text "[{TO_STATUS=ENTERED}]" is how a one-row queryForList result
				// prints, so the wait compares against the printed list form.
				batchUpdate(_singleToSql, 10, LOGGER);
				logSelect( "After _singleToSql update" );
				waitForResult(
					"SELECT TO_STATUS FROM asc_transport_orders WHERE TO_GKEY = " + waGkey, // Query
					"[{TO_STATUS=ENTERED}]", 10000L );

				// Send work started
				batchUpdate( new String[] {
					"UPDATE asc_command_queue SET CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP WHERE cq_gkey = " + waGkey,
					"UPDATE status SET to_gkey = " + waGkey + ", cq_gkey = " + waGkey + ", work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP WHERE che_id = 'ASC051'" },
					5, LOGGER );

				// Send landed
				batchUpdate( new String[] {
					"UPDATE asc_command_queue SET CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP WHERE cq_gkey = " + waGkey,
					"UPDATE status SET sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP WHERE che_id = 'ASC051'" },
					5, LOGGER );

                // A pickup_time set while CQ_STATUS is WORKING is what the change-detection query
                // reports as PICKUP. The dumps before and after show the UPDATED values moving.
                logSelect( "Before update pickup_time" );

                // Container picked up
				batchUpdate( new String[] {
					"UPDATE asc_command_queue SET pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP WHERE cq_gkey = " + waGkey,
					"UPDATE status SET work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP WHERE che_id = 'ASC051'" },
					5, LOGGER );

                logSelect( "After update pickup_time" );

				// The transport-order dump lets the acknowledgement and timestamps written back by
				// the flows be checked by eye.
				if (LOGGER.isInfoEnabled())
					LOGGER.info( "Observe ack and updated timestamps:\n" + _db.queryForList( "select * from ASC_TRANSPORT_ORDERS" ) );

				// Send traveling to destination
				batchUpdate( new String[] {
					"UPDATE asc_command_queue SET CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP WHERE cq_gkey = " + waGkey,
					"UPDATE status SET sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP WHERE che_id = 'ASC051'" },
					5, LOGGER );

				// verify is only logged. The same variable is reused after the completion update.
				List<Map<String, Object>> verify = _db.queryForList( "SELECT * FROM asc_command_queue" );
				if( LOGGER.isInfoEnabled())
					LOGGER.info( "Verify update: " + verify );

				// The pause gives the polling flows time to consume the status changes above
				// before the domain model is read.
				testSleep(5);
                logSelect( "After sleep 1" );

                // Finds the work assignment by the identifier set earlier, which is what links it
                // to the database rows.
                final WorkAssignment wa1 = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
                    @Override
                    public boolean accept(WorkAssignment inCandidate) {
                        return waIdentifier.equals(inCandidate.getIdentifier());
                    }
                }, context);

                // Reads the first work instruction's execution inside a read action. The Java
                // assert statements only take effect when the JVM runs with assertions enabled.
                final WorkExecution we1 = new AbstractReadAction<WorkExecution>(context)
                     {
                        @Override
                        protected void run( ActionResult<WorkExecution> inResult ) throws Throwable
                        {
                            assert wa1 != null;
                            WorkInstruction firstWorkInstruction = wa1.getFirstWorkInstruction(context);
                            assert firstWorkInstruction != null;
                            inResult.setResultValue(firstWorkInstruction.getWorkExecution());
                        }
                    }
                    .execute()
                    .getResultValue();

                assert we1 != null;
                // After pickup and travel to the destination, the carry must be under way.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we1.getMoveStageEnum());

                logSelect("Before update COMPLETE");

                // Marks the command COMPLETE and the crane IDLE. This status row is matched by
                // cq_gkey rather than che_id, which depends on the earlier updates having set
                // cq_gkey to 0 for ASC051.
                int[] updatedRows = _db.batchUpdate( new String[] {
                        "UPDATE asc_command_queue SET CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP WHERE cq_gkey = " + waGkey,
                        "UPDATE status SET WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP WHERE cq_gkey = " + waGkey } );

                logSelect("After update COMPLETE");

				if (LOGGER.isInfoEnabled())
					LOGGER.info( "Updated rows: " + Arrays.toString( updatedRows )  );

				verify =  _db.queryForList( "SELECT * FROM asc_command_queue" );
				if (LOGGER.isInfoEnabled())
					LOGGER.info( "Verify update: " + verify );

                // we1 is not read again, so the assertion below depends on getMoveStageEnum on the
                // earlier object reflecting the completion after this fixed wait.
                TimeUnit.SECONDS.sleep(10);

                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we1.getMoveStageEnum());
                logSelect("After completion");
			}
		};

		cacheTemplate.initAndExecute();
	}

    // Logs the full contents of the transport-order, command-queue and status tables under the
    // given prefix. The three queries only run when INFO logging is on.
    private void logSelect(final String inPrefix) {
        if (LOGGER.isInfoEnabled())
            LOGGER.info( inPrefix + "\nTO:" + _db.queryForList( "SELECT * FROM asc_transport_orders" ) + "\nCQ: " +  _db.queryForList( "SELECT * FROM asc_command_queue" )
                            + "\nST: " + _db.queryForList( "SELECT * FROM status" ) );
    }

    @Test
	public void testOutboundEndPoint() throws IOException, InterruptedException
	{
		final CacheTemplate cacheTemplate = new CacheTemplate( TestConfiguration.DPWA_LOCAL_DBINTF )
		{
			@Override
			protected void execute( @NotNull final Ecn4Bootstrap inBootstrap ) throws Exception
			{

				_db = AscDbTestHelper.getDbHandler();
				final IEcn4Context context = inBootstrap.getContext();
				final IAscService ascManager = context.getAscService();
				// The cast requires the context's ASC service to be an AscService, since the Mule
				// context is taken from it. The local client then sends into endpoints of that
				// Mule context.
				final MuleContext muleContext = ( (AscService) ascManager).getServiceContext();
				MuleClient muleClient = new DefaultLocalMuleClient( muleContext );

				Date date = new Date();
				// Uses cqGkey "0", the container TEST0000001 and the shared CHE key, the same
				// values as the inbound fixtures.
				AscTransportOrder ascTransportOrder = new AscTransportOrder.Builder().
						setCheId( _cheNaturalKey.toString() ).
						setCqGkey( "0" ).
						setCreated( new Timestamp( date.getTime() ) ).
						setUpdated( new Timestamp( date.getTime() ) ).
						setContainerId( "TEST0000001" ).
						setContainerISO( "2200" ).
						setContainerDoorDirection( "AFT" ).
						setOrigBlock( "M27" ).
						setOrigBayType( "RMG" ).
						setOrigBay( "35" ).
						setOrigCell( "F" ).
						setOrigTier( "A" ).
						setOrigFloorHeightCm( 0 ).
						setOrigVehicleType( "NONE" ).
						setOrigPosTruck( "0" ).
						setDestBlock( "W27" ).
						setDestBayType( "WATERSIDE" ).
						setDestBay( "01" ).
						setDestCell( "A" ).
						setDestTier( "A" ).
						setDestFloorHeightCm( 0 ).
						setDestVehicleType( "NONE" ).
						setDestPosTruck( "0" ).
						build();

				// send waits for a reply, whose payload is the key for the stored order.
				// "dbintf:0" is the prefix joined to generated key 0, the same format the inbound
				// test uses as its identifier.
				MuleMessage message = muleClient.send( "vm://transportOrder", ascTransportOrder, null );
				String key = (String) message.getPayload();

				TestCase.assertEquals( "Expected generated key for insertion", "dbintf:0", key );
			}
		};

		cacheTemplate.initAndExecute();
	}

    // Sets TWIN_WITH to the character 'X', turns off TWIN_INTENDED_CARRY and sets the slot to
    // inPosition. It then asserts that the updated instruction has no forward carry, no aft carry
    // and no intended twin carry.
    static void prepareSingleWorkInstruction(@NotNull final IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey,
                                             @NotNull final String inPosition,
                                             @NotNull final IEcn4Context inContext)
    {
        final Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
        map.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
        map.put(WorkInstructionBizMetafield.LOC_SLOT, inPosition);
        final WorkInstruction workInstruction = DomainModelTestUtil.update(inWorkInstructionNaturalKey, map, inContext);
        Assert.assertFalse(workInstruction.isTwinCarryFwd());
        Assert.assertFalse(workInstruction.isTwinCarryAft());
        Assert.assertFalse(workInstruction.getTwinIntendedCarry());
    }

	// Shared by the inbound test, where it owns the work assignment, and the outbound test, where
	// its text is the order's CHE ID.
	private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("51");
	private final IKeyHolder<WorkInstruction> _wiKey1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get( "TEST0000001" );
	private final static Logger LOGGER = Logger.getLogger( JdbcConnectorSaTestSuite.class );

	// Inserts a transport order with a NULL TO_GKEY. Its command-queue row and ASC051's status row
	// both point at key 0, so the batch only fits together if the order receives generated key 0.
	// The final UPDATE changes nothing unless a status row for ASC051 already exists.
	private final String[] _singleToSql = {
			"INSERT INTO ASC_TRANSPORT_ORDERS(TO_GKEY, TO_STATUS, CHE_ID, CONTAINER_ID, PTA, UPDATED, CREATED) VALUES (NULL, 'ENTERED', 'ASC051', 'TEST0000001', '2008-08-08 20:09:09', '2008-08-08 20:08:08', '2008-08-08 20:08:08')",
			"INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, MEASURED_WEIGHT, UPDATED, CREATED) VALUES (0, NULL, 'ENTERED', 'ASC051', 'TEST0000001', '30000','2008-08-08 20:08:08', '2008-08-08 20:08:08')",
			"UPDATE STATUS SET TO_GKEY = 0, WORK_STATUS = 'WORKING', SEQUENCE_STATUS = 'HOISTING CONTAINER', CONTAINER_1 = 'TEST0000001', CQ_GKEY = 0, UPDATED = '2008-08-08 20:08:08' WHERE CHE_ID = 'ASC051'"};

	// Like _singleToSql, except the order has no TO_STATUS, the command row has no MEASURED_WEIGHT
	// and the status update leaves UPDATED alone.
	private final String[] _multiToSql = {
			"INSERT INTO ASC_TRANSPORT_ORDERS(TO_GKEY, TO_STATUS, CHE_ID, CONTAINER_ID, PTA, UPDATED, CREATED) VALUES (NULL, NULL, 'ASC051', 'TEST0000001', '2008-08-08 20:09:09', '2008-08-08 20:08:08', '2008-08-08 20:08:08')",
			"INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, UPDATED, CREATED) VALUES (0, NULL, 'ENTERED', 'ASC051', 'TEST0000001', '2008-08-08 20:08:08', '2008-08-08 20:08:08')",
			"update STATUS set TO_GKEY = 0, WORK_STATUS = 'WORKING', SEQUENCE_STATUS = 'HOISTING CONTAINER', CONTAINER_1 = 'TEST0000001', CQ_GKEY = 0 where CHE_ID = 'ASC051'"};
}
