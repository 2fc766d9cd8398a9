package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    
    /**
     * Chassis key used twice: prepareChassis resolves it, and the availability message sends the
     * same literal as TRAL, so both must change together.
     */
    private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get( "TEST0000002");

    @Test
    public void testRailLoad2WorkInstructionsRMGCompleteWithChassis()
    {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT )
        {

            @Override
            protected void execute( @NotNull final Ecn4Bootstrap inBootstrap )
                throws Exception
            {

                // Steps run in this order because each uses state from the one before: the rail
                // car and moves exist before equipment is prepared, and truck 724 must be logged
                // in and available before the RMG lift is picked and the container placed on it.
                final IEcn4Context context = inBootstrap.getContext();
                createRailCar( context );
                prepareMoves( inBootstrap, context );
                prepareChassis(context);
                // Only truck 724 is prepared; placeContainerOn724 depends on this ID.
                prepareTrucks( context, "724" );
                prepareRMG( context );
                pickLiftJobOnRmgChe720( context );
                placeContainerOn724( context );
                pickTruckJobOn720( context );
                completeRailMoveToRailCar( context );

            }
            /**
             * Turns the given equipment into logged-in, available trucks
             *
             * @param inContext IEcn4Context
             * @param inTruckIDs Truck IDs
             */
            private void prepareTrucks( IEcn4Context inContext, String ... inTruckIDs )
            {
                // Each ID must already exist as a Che in the template data; a missing one fails
                // the assertion rather than being created.
                for ( String eqid : inTruckIDs )
                {

                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( eqid ), inContext );

                    TestCase.assertNotNull( che );
                    // Kind and operating mode are stored as longs holding the enum ordinal, so
                    // reordering CheKind or CheOperatingMode changes the stored values.
                    Ecn4Util.setValue( che, "_cheKind", (long) CheKind.TRUCK.ordinal() );
                    Ecn4Util.setValue( che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal() );
                    // Login comes before the availability message, which carries the user's logon.
                    loginEquipment( eqid, inContext );

                    becomeAvailableTruckEquipment( eqid, inContext );

                }

            }
            /**
             * Function to make Truck be available
             * @param inEqid Equipment Id
             * @param inContext IEcn4Context
             */
            private void becomeAvailableTruckEquipment( @NotNull String inEqid, IEcn4Context inContext ) {

                // AVAL='A' marks the truck available and TRAL attaches the prepared chassis to it.
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='TEST0000002'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest( inputMsg, inContext );
                // Only checks that a reply came back; its contents are not inspected.
                TestCase.assertNotNull( outputMessage );

            }
            /**
             * Sets the chassis equipment type to a 40' chassis
             *
             * @param inContext IEcn4Context
             */
            private void prepareChassis( IEcn4Context inContext )
            {
                IPositionable cfr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _chassisId, inContext );
                TestCase.assertNotNull( cfr );
                // Equipment type and its Q_ field are set in two separate updates, one field per
                // map.
                DomainModelTestUtil.update( cfr, Collections.singletonMap( ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ" ),inContext );

                DomainModelTestUtil.update( cfr, Collections.singletonMap( ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf( 'C' ) ),inContext );
            }

        };

        template.initAndExecute();
    }

}
