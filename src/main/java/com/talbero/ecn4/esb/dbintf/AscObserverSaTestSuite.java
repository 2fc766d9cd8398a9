/*
 * A TestNG test in the "core" group that starts a cache from the dbintf test configuration and
 * checks that status rows written for a CHE reach its domain state. Inside the template it creates
 * a work assignment for CHE 51, puts the CHE on break, and then writes location, online, work and
 * sequence statuses through inherited helpers. After each write it waits a fixed time and then
 * reads the CHE back to assert on the result. At the end it repeats identical writes for 48
 * seconds and asserts that the state's last-update time did not move. Two reference rows are
 * queued with AscDbTestHelper so they are inserted when the schema is created.
 */
package com.talbero.ecn4.esb.dbintf;

import com.google.common.collect.ImmutableMap;
import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.WorkAssignmentBizMetafield;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test cases related to domain model observation via SAs
 * <p/>
 */
@Test( groups = {"core"} )
public class AscObserverSaTestSuite extends BaseAscTestCase
{

    // The order is fixed: the properties are set, the reference data is queued, the template runs,
    // and then the properties are cleared.
    @Test
    public void testObserveCheStatus()
    {
        // This is called before the template is built and before initAndExecute, so whatever it
        // sets is in place while the cache starts.
        setDbProperties();
        CacheTemplate cacheTemplate = new CacheTemplate( TestConfiguration.DPWA_LOCAL_DBINTF )
        {
            @Override
            protected void execute( @NotNull Ecn4Bootstrap inBootstrap )
            {
                // Only InterruptedException is caught; assertion failures pass through and fail
                // the test.
                try
                {
                    final IEcn4Context ec = inBootstrap.getContext();
                    final CheNaturalKey cheNK = CheNaturalKey.get( "51" );
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( cheNK, ec );
                    // The CHE's full name, not its natural key, is what the status helpers below
                    // use to identify it.
                    final String cheIdentifier = che.getFullName();

                    //create a work assignment for this che
                    WorkInstructionKeyHolder wiKey = WorkInstructionKeyHolder.get( -1599022048L );
                    final WorkAssignment wa = DomainModelTestUtil.createWorkAssignment( cheNK, wiKey, ec );
                    DomainModelTestUtil.update( wa, ImmutableMap.of(
                            WorkAssignmentBizMetafield.IDENTIFIER, "dbintf:0" ), ec );

                    //set the che on break, empty at ship
                    Map<MetafieldId, Object> updateValue = new HashMap<MetafieldId, Object>();
                    // The enum ordinals are stored as longs, so reordering the constants of
                    // CheStatus or JobStepStatus changes the values written.
                    updateValue.put( CheECStateBizMetafield.CHE_STATUS, ( long ) CheStatus.ON_BREAK.ordinal() );
                    updateValue.put( CheECStateBizMetafield.JOB_STEP_STATE, ( long ) JobStepStatus.EMPTY_AT_SHIP.ordinal() );
                    DomainModelTestUtil.update( che.getCheECState(), updateValue, ec );

                    // The location is written before the status row, and the assertions below read
                    // the CHE only after the following sleep.
                    updateCheStatusLocations( cheIdentifier, "M27", "35", "RMG" );
                    updateCheStatus( cheIdentifier, AscOnlineStatus.AUTO.getStatus(),
                            AscWorkStatus.WORKING.getStatus(),
                            AscSequenceStatus.WAITING_FOR_INSTRUCTION.getStatus(),
                            "TEST0000001"
                    );

                    // A fixed five-second wait, not a poll. If the change takes longer to reach
                    // the domain model, the assertions that follow fail.
                    TimeUnit.MILLISECONDS.sleep( 5000 );
                    final Che modifiedChe1 = DomainObjectHandlerTestUtil.getDomainObjectByKey( Che.class, che.getKey(), ec );
                    TestCase.assertNotNull( modifiedChe1 );
                    // assertSame is valid for enum constants. The status set to ON_BREAK above
                    // must now read WORKING.
                    TestCase.assertSame( CheStatus.WORKING, modifiedChe1.getECState().getCheStatusEnum() );
                    TestCase.assertEquals( AscSequenceStatus.WAITING_FOR_INSTRUCTION.getStatus(), modifiedChe1.getECState().getAutoCheOperationalStatus() );
                    TestCase.assertEquals( AscOnlineStatus.AUTO.getStatus(), modifiedChe1.getECState().getAutoCheTechnicalStatus() );
                    TestCase.assertEquals( AscWorkStatus.WORKING.getStatus(), modifiedChe1.getECState().getAutoCheWorkStatus() );

                    ///////////////////////////////////////////Locations
                    updateCheStatusLocations( cheIdentifier, "W27", "01", "WATERSIDE" );

                    ///////////////////////////////////////////Online
                    updateOnlineStatus( cheIdentifier, AscOnlineStatus.MANUAL.getStatus() );
                    // The same five-second wait, this time for the online-status change.
                    TimeUnit.MILLISECONDS.sleep( 5000 );
                    final Che modifiedChe2 = DomainObjectHandlerTestUtil.getDomainObjectByKey( Che.class, che.getKey(), ec );
                    TestCase.assertNotNull( modifiedChe2 );
                    TestCase.assertEquals( AscOnlineStatus.MANUAL.getStatus(), modifiedChe2.getECState().getAutoCheTechnicalStatus() );

                    ///////////////////////////////////////////Work
                    updateWorkStatus( cheIdentifier, AscWorkStatus.IDLE.getStatus() );
                    // The same wait, for the work-status change.
                    TimeUnit.MILLISECONDS.sleep( 5000 );
                    final Che modifiedChe3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(Che.class, che.getKey(), ec );
                    TestCase.assertNotNull( modifiedChe3 );
                    TestCase.assertEquals( AscWorkStatus.IDLE.getStatus(), modifiedChe3.getECState().getAutoCheWorkStatus() );
                    ///////////////////////////////////////////TO Status
                    updateCheStatusLocations( cheIdentifier, "L27", "01", "LANDSIDE" );
                    // This write sets the sequence status whose resulting last time becomes the
                    // baseline lastTime1.
                    updateSequenceStatus( cheIdentifier, AscSequenceStatus.TRAVELING_TO_ORIGIN.getStatus() );
                    TimeUnit.MILLISECONDS.sleep( 5000 );
                    final Che modifiedChe = DomainObjectHandlerTestUtil.getDomainObjectByKey( Che.class, che.getKey(), ec );
                    TestCase.assertNotNull(modifiedChe);
                    final Date lastTime1 = modifiedChe.getCheECState().getLastTime();
                    TestCase.assertEquals( AscSequenceStatus.TRAVELING_TO_ORIGIN.getStatus(), modifiedChe.getECState().getAutoCheOperationalStatus() );

                    /////////////////////////////////////////
                    if ( LOGGER.isInfoEnabled() )
                        LOGGER.info( "Waiting for some IDLE time to verify CHEECSTATE is not getting updated during this IDLE time..." );
                    // Six passes of four identical writes, each followed by a two-second sleep,
                    // give 48 seconds of repeated updates.
                    for ( int t=0; t<6; t++)
                    {
                        if ( LOGGER.isInfoEnabled() )
                            LOGGER.info( "------------------------------->Updating # " + t + "<------------------------------");
                        updateCheStatusLocations( cheIdentifier, "L27", "01", "LANDSIDE" );
                        updateSequenceStatus( cheIdentifier, AscSequenceStatus.TRAVELING_TO_ORIGIN.getStatus() );
                        TimeUnit.MILLISECONDS.sleep( 2000 );
                        updateCheStatusLocations( cheIdentifier, "L27", "01", "LANDSIDE" );
                        updateSequenceStatus( cheIdentifier, AscSequenceStatus.TRAVELING_TO_ORIGIN.getStatus() );
                        TimeUnit.MILLISECONDS.sleep( 2000 );
                        updateCheStatusLocations( cheIdentifier, "L27", "01", "LANDSIDE" );
                        updateSequenceStatus( cheIdentifier, AscSequenceStatus.TRAVELING_TO_ORIGIN.getStatus() );
                        TimeUnit.MILLISECONDS.sleep( 2000 );
                        updateCheStatusLocations( cheIdentifier, "L27", "01", "LANDSIDE" );
                        updateSequenceStatus( cheIdentifier, AscSequenceStatus.TRAVELING_TO_ORIGIN.getStatus() );
                        TimeUnit.MILLISECONDS.sleep( 2000 );
                    }
                    final Che modifiedChe4 = DomainObjectHandlerTestUtil.getDomainObjectByKey( Che.class, che.getKey(), ec );
                    TestCase.assertNotNull( modifiedChe4 );
                    final Date lastTime2 = modifiedChe4.getCheECState().getLastTime();
                    // Equal times show that none of the 24 identical writes changed the CHE
                    // state's last-update time.
                    TestCase.assertEquals( lastTime1, lastTime2 );
                }
                catch ( InterruptedException e )
                {
                    // An interrupt is only logged, and the remaining steps and assertions of the
                    // block are skipped.
                    LOGGER.error( "Error", e );
                }
            }
        };

        // This must come before initAndExecute, because the rows are consumed by the next schema
        // creation. The instance field is already initialised when this method runs.
        AscDbTestHelper.setReferenceData(_refDataSql);
        cacheTemplate.initAndExecute();
        // Called after the template has run, to undo the properties set at the start.
        clearDbProperties();
    }
// --------------------------- CONSTANTS ---------------------------

    private final String[] _refDataSql = {
            "INSERT INTO ASC_TRANSPORT_ORDERS(CQ_GKEY, TO_STATUS, CHE_ID, CONTAINER_ID, ORIG_BLOCK, ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, UPDATED, CREATED) VALUES (0, 'WORKING' , 'ASC051', 'TEST0000001', 'M27', 'RMG', '35', 'F', 'A', 'M27', 'RMG', '35', 'F', 'A', '2008-08-08 20:08:05.200','2008-08-08 20:08:05.100')",
            "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, ORIG_BLOCK, ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, UPDATED, CREATED) VALUES (0, 'COMPLETE', 'ASC051', 'TEST0000001', 'M27', 'RMG', '35', 'F', 'A', 'M27', 'RMG', '35', 'E', 'A', '2008-08-08 20:08:06.100', '2008-08-08 20:00:05.100')"
    };
    // Static logger, also used by the anonymous template subclass above.
    private static final Logger LOGGER = Logger.getLogger( AscObserverSaTestSuite.class );
}
