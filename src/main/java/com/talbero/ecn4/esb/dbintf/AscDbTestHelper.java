/*
 * Runs an in-process HSQLDB server for tests and keeps a poller running the command-queue scripts
 * against its tables. The DDL script and the two command-queue scripts are read from the classpath
 * once, at class load. start() reads the database settings from system properties, starts the
 * server, builds the shared JdbcTemplate, drops and recreates the schema, and then schedules the
 * poller. Static state links the calls: _jdbc, the pending _refDataSql, the scheduler and its
 * future. Later calls need start() to have run first, and resume() replays the dump file that
 * suspend() wrote.
 */
package com.talbero.ecn4.esb.dbintf;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.hsqldb.jdbc.JDBCDataSource;
import org.hsqldb.server.Server;
import org.jetbrains.annotations.NotNull;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The @link{AscDbTestHelper} class provides an HSQLDB server configured from system properties with the following characteristics:
 * <ul>
 * <li> Schema, URL and credentials taken from the com.talbero.ecn4.asc.dbintf.* system properties. </li>
 * <li> Simple, configurable poller that runs the command queue insert/update scripts against the AscDB tables</li>
 * <li> Ability to set reference data prior to creating the schema</li>
 * </ul>
 */
public class AscDbTestHelper
{
	/**
	 * Full DDL text, executed as one statement string every time createSchema runs.
	 */
	private final static String DDL_SCRIPTS;

    /**
     * Holds the insert script and then the update script, and the poller batches them in that
     * order; getPollerQueries hands out this same array.
     */
    private final static String[] INSERT_OR_UPDATE_COMMAND_QUEUE;

	/**
	 * An IOException from any of the three reads becomes a RuntimeException, so class
	 * initialisation fails and the helper cannot be used at all.
	 */
	static
	{
		try
		{
			DDL_SCRIPTS = IOUtils.toString(AscDbTestHelper.class.getResource("/mule/dbintf/scripts/dbintf_hsqldb_schema.sql").openStream());

            final String insert = IOUtils.toString(AscDbTestHelper.class.getResource("/mule/dbintf/scripts/insertCommandQueue.sql").openStream());

            final String update = IOUtils.toString(AscDbTestHelper.class.getResource("/mule/dbintf/scripts/updateCommandQueue.sql").openStream());

            INSERT_OR_UPDATE_COMMAND_QUEUE = new String[] { insert, update };
		}
		catch ( IOException e )
		{
			throw new RuntimeException("Unable to load SQL files", e);
		}
	}

	private static final Logger LOGGER = Logger.getLogger( AscDbTestHelper.class );

    /**
     * Not final because startPoller replaces it once stopPoller has shut it down, since a
     * shut-down executor cannot accept new tasks.
     */
    private static ScheduledExecutorService DBINTF_POLL_SCHEDULER = Executors.newScheduledThreadPool( 1 );
    private static final Integer DEFAULT_POLLER_TIMEOUT = 100;
    private static final TimeUnit POLLER_TIME_UNIT = TimeUnit.MILLISECONDS;
    /**
     * Both poller timings are read only once, at class load, so properties set after that have no
     * effect. A value that is not numeric makes class initialisation fail.
     */
    private static final long INITIAL_DELAY = Long.parseLong(System.getProperty("com.talbero.esb.dbintf.poller.initialdelay", "0"));
    private static final long POLLER_TIME_INTERVAL = Long.parseLong(System.getProperty("com.talbero.esb.dbintf.poller.interval", DEFAULT_POLLER_TIMEOUT.toString()));
    /**
     * One-shot reference SQL, applied by the next createSchema call and then set back to null.
     */
    private static String[] _refDataSql;

    /**
     * These four settings are re-read from system properties on each start(), but suspend and
     * resume do not re-read them.
     */
    private static String JDBC_URL;
    private static String SCHEMA;
    private static String USER;
    private static String PASSWORD;
    private static final Server HSQLDB_SERVER = new Server();
    private static final Pattern URL_PORT = Pattern.compile( "//[^/:]+:(\\d+)/" );

    private static JdbcTemplate _jdbc;
    private static ScheduledFuture<?> _scheduledFuture;

    private AscDbTestHelper(){}

    /**
     * Sets SQL statements that are run once, right after the schema is next created.
     */
    public static void setReferenceData( @NotNull String[] inRefDataSql )
    {
        // The array is cloned, so later changes to the caller's array do not alter the pending
        // statements.
        _refDataSql = inRefDataSql.clone();
    }

    /**
     * The order matters. The properties must be read before the server starts, because its port
     * and database name come from them. The data source must exist before the schema is dropped,
     * and the drop clears tables left in the database files by an earlier run. The poller is
     * started last so its scripts find the tables.
     */
    public static void start()
    {
        refreshStaticMembersFromSystemSettings();
        if ( LOGGER.isInfoEnabled() )
            LOGGER.info( "Starting HSQLDB server at: " + JDBC_URL + "  with Schema>" + SCHEMA + "<");
        startDatabaseServer();
        createDataSource();
        dropSchema();
        createSchema();
        startPoller();
    }

    /**
     * Each value is null when its property is unset; the asserts that guard this only take effect
     * when the JVM runs with assertions enabled.
     */
    private static void refreshStaticMembersFromSystemSettings()
    {
        JDBC_URL = System.getProperty( "com.talbero.ecn4.asc.dbintf.DBURI");
        SCHEMA = System.getProperty( "com.talbero.ecn4.asc.dbintf.DBSCHEMA");
        USER = System.getProperty( "com.talbero.ecn4.asc.dbintf.DBUSERNAME");
        PASSWORD = System.getProperty( "com.talbero.ecn4.asc.dbintf.DBPASSWORD");

    }

    /**
     * Builds a JdbcTemplate over a new HSQLDB data source from the URL, user and password. Every
     * later statement in this class goes through this template.
     */
    private static void createDataSource() {
        JDBCDataSource dataSource = new JDBCDataSource();
        assert(JDBC_URL!=null) : "Singleton initialized before system proprties were set by the bootstrap. Possibly in an prior test.";
        dataSource.setUrl(JDBC_URL);
        assert(USER!=null) : "Singleton initialized before system proprties were set by the bootstrap. Possibly in an prior test.";
        dataSource.setUser(USER);
        assert(PASSWORD!=null) : "Singleton initialized before system proprties were set by the bootstrap. Possibly in an prior test.";
        dataSource.setPassword(PASSWORD);
        _jdbc = new JdbcTemplate(dataSource);
    }

    private static void startDatabaseServer()
    {
        // The server binds to localhost only.
        HSQLDB_SERVER.setAddress( "localhost");
        // The server listens on the port of the DBURI (jdbc:hsqldb:hsql://localhost:<port>/<schema>).
        Matcher portMatcher = URL_PORT.matcher(JDBC_URL);
        // If the URL has no host:port part, the server keeps its own default port.
        if ( portMatcher.find() )
            HSQLDB_SERVER.setPort( Integer.parseInt( portMatcher.group( 1 ) ) );
        assert(SCHEMA!=null) : "Singleton initialized before system proprties were set by the bootstrap. Possibly in an prior test.";
        // Database slot 0 takes SCHEMA as both its alias and its file path, so the last segment of
        // the JDBC URL must equal SCHEMA for connections to reach it.
        HSQLDB_SERVER.setDatabaseName( 0, SCHEMA);
        HSQLDB_SERVER.setDatabasePath( 0, SCHEMA);
        HSQLDB_SERVER.setTrace( false );
        HSQLDB_SERVER.setSilent( true );
        HSQLDB_SERVER.start();
    }

    private static void startPoller()
    {
        LOGGER.info("Scheduling poller");
        // Makes a fresh executor after stopPoller has shut the previous one down, so start and
        // resume can both schedule.
        if( DBINTF_POLL_SCHEDULER.isShutdown() || DBINTF_POLL_SCHEDULER.isTerminated() )
        {
            DBINTF_POLL_SCHEDULER = Executors.newScheduledThreadPool( 1 );
        }
        // With a fixed rate, runs never overlap. If one run throws, the executor stops all further
        // runs of this task.
        _scheduledFuture  = DBINTF_POLL_SCHEDULER.scheduleAtFixedRate( new AscDBPoller(), INITIAL_DELAY, POLLER_TIME_INTERVAL, POLLER_TIME_UNIT );
    }

    /**
     * Replaces any pending reference data with a copy of the given array, then rebuilds the
     * schema.
     */
    public static void createSchema( @NotNull String[] inRefDataSql )
    {
        _refDataSql = inRefDataSql.clone();
        createSchema();
    }

    /**
     * checkRunning(true) throws if the server is not running. After the DDL, any reference
     * statements run as one JDBC batch and are then cleared, so a later createSchema call does not
     * insert them again.
     */
    public static void createSchema()
    {
        HSQLDB_SERVER.checkRunning( true );
        assert(_jdbc!=null);
        executeScript(DDL_SCRIPTS);
        if ( _refDataSql!=null && _refDataSql.length!=0 )
        {
            _jdbc.batchUpdate( _refDataSql );
            _refDataSql = null;
        }
    }

    /**
     * The poller is stopped first so that no batch runs against tables while the schema is being
     * dropped.
     */
    public static void stop()
    {
        if ( LOGGER.isInfoEnabled() )
            LOGGER.info( "Stopping HSQLDB server at: " + JDBC_URL );
        stopPoller();
        dropSchema();
        shutDown();
    }

    /**
     * Writes HSQLDB's SCRIPT output for schema DBINTF to dump.sql before the server is shut down;
     * resume reads that file back.
     */
    public static void suspend() {
        if ( LOGGER.isInfoEnabled() )
            LOGGER.info( "Suspending HSQLDB server at: " + JDBC_URL );
        stopPoller();
        _jdbc.execute( "SCRIPT DBINTF 'dump.sql'" );
        shutDown();
    }

    /**
     * Reuses the _jdbc and settings from the last start(). It restarts the server, replays
     * dump.sql in a single execute, and marks the file for deletion when the JVM exits. A missing
     * file raises IOException before the poller restarts.
     */
    public static void resume() throws IOException {
        if ( LOGGER.isInfoEnabled() )
            LOGGER.info( "Resuming HSQLDB server at: " + JDBC_URL );
        startDatabaseServer();
        File file = new File("dump.sql");
        file.deleteOnExit();
        String sql = FileUtils.readFileToString(file);
        _jdbc.execute(sql);
        startPoller();
    }

    /**
     * cancel(true) interrupts a poll that is in progress. If the future is still not done
     * afterwards, an IllegalStateException is thrown. When no future is pending, the executor is
     * simply shut down.
     */
    private static void stopPoller(){
        if( _scheduledFuture != null && !_scheduledFuture.isDone() )
        {
            LOGGER.info( "Shutting down scheduled poller" );
            boolean canceled = _scheduledFuture.cancel( true );
            if( !canceled && !_scheduledFuture.isDone() )
            {
                throw new IllegalStateException( "Could not cancel _scheduledFuture" );
            }
            if (!_scheduledFuture.isDone())
            {
                throw new IllegalStateException( "_scheduledFuture not done yet" );
            }
        }
        DBINTF_POLL_SCHEDULER.shutdown();
    }

    /**
     * Each call takes at least six seconds because of the two sleeps. An interrupt during either
     * sleep becomes a RuntimeException.
     */
    private static void executeScript(String sql) {
        _jdbc.execute(sql);
        try {
            // pause after the script before setting the initial schema
            TimeUnit.MILLISECONDS.sleep(5000);
            // Makes SCHEMA the SA user's initial schema, so unqualified table names in later
            // statements resolve there.
            _jdbc.execute(String.format("ALTER USER SA SET INITIAL SCHEMA '%s'", SCHEMA));
            // pause after the "ALTER USER" statement
            TimeUnit.MILLISECONDS.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException( e );
        }
    }

    /**
     * Returns null until start() has built the template.
     */
    public static JdbcTemplate getDbHandler()
	{
		return _jdbc;
	}

    public static boolean isPollerEnabled()
    {
        return AscDBPoller.isPollerEnabled();
    }

    public static void setEnablePoller( boolean inEnablePoller )
    {
        AscDBPoller.setEnablePoller(inEnablePoller);
    }

    /**
     * CASCADE also drops the schema's tables, and IF EXISTS keeps the first run, with no schema
     * yet, from failing.
     */
    private static void dropSchema()
	{
		_jdbc.execute( String.format( "DROP SCHEMA %s IF EXISTS CASCADE", SCHEMA ) );
	}

	/**
	 * The SQL SHUTDOWN closes the database through the JDBC connection before the server object
	 * itself is stopped.
	 */
	private static void shutDown()
	{
		_jdbc.execute( "SHUTDOWN IMMEDIATELY" );
        HSQLDB_SERVER.shutdown();
    }

    /**
     * Returns the internal array itself, so changes to its elements change what the poller runs.
     */
    public static String[] getPollerQueries(){
        return INSERT_OR_UPDATE_COMMAND_QUEUE;
    }

	/**
	 * Each scheduled run either idles while polling is disabled or executes the insert and update
	 * scripts as one batch.
	 */
	private static class AscDBPoller implements Runnable
	{
        @Override
        public void run()
		{
            // While disabled, a run only sleeps for 100 ms and never touches the database.
            if( !isPollerEnabled() )
            {
                try
                {
                    TimeUnit.MILLISECONDS.sleep( DEFAULT_POLLER_TIMEOUT.intValue() );
                }
                catch ( InterruptedException e )
                {
                    //ignore
                }
            }
            else {
                int[] updateCount;
                try
                {
                    // At trace level, the four tables are logged before the batch so each update
                    // can be compared with the state before it.
                    if ( LOGGER.isTraceEnabled() )
                        LOGGER.trace("Poller updating:\nTO: "+ _jdbc.queryForList( "SELECT * FROM asc_transport_orders") +
                                "\nCQ: " + _jdbc.queryForList( "SELECT * FROM asc_command_queue") +
                                "\nST: " + _jdbc.queryForList( "SELECT * FROM status") +
                                "\nAS: " + _jdbc.queryForList( "SELECT * FROM area_status"));
                    // updateCount holds one entry per script, insert first and then update.
                    updateCount = _jdbc.batchUpdate( INSERT_OR_UPDATE_COMMAND_QUEUE );
                }
                catch ( DataAccessException e )
                {
                    LOGGER.error( e );
                    // Rethrowing ends this scheduled task, so no further polls run until
                    // startPoller is called again.
                    throw new RuntimeException( e );
                }
                // Logs only when some statement changed rows: counts [0, 2] are logged, while [0,
                // 0] produce nothing.
                if ( LOGGER.isDebugEnabled() ){
                    boolean updated = false;
                    for (int anUpdateCount : updateCount) {
                        if (anUpdateCount != 0) {
                            updated = true;
                            break;
                        }
                    }
                    if (updated){
                        LOGGER.debug( "Poller updated: " + Arrays.toString( updateCount ));
                        if (LOGGER.isTraceEnabled()){
                            final String s = _jdbc.queryForList( "SELECT * FROM asc_transport_orders" ).toString() + "\n" +
                                    _jdbc.queryForList( "SELECT * FROM asc_command_queue" ).toString();
                            LOGGER.trace(s);
                        }
                    }
                }

            }
        }

        public static boolean isPollerEnabled() {
            return enablePoller;
        }

        public static void setEnablePoller( boolean inEnablePoller ) {
            enablePoller = inEnablePoller;
        }

        /**
         * Defaults to true and is read at the start of every run, so toggling it pauses or resumes
         * polling without rescheduling.
         */
        private static boolean enablePoller = true;
    }

}
