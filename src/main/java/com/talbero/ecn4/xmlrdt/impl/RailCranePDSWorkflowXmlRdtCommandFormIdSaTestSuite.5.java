package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests of rail crane PDS workflow scenarios, such as loading containers onto the bottom
 * and top tiers of a rail car by job list, lift and drop steps and checking the resulting
 * container position.
 */
@Test( groups = "xmlrdt" )
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * These keys must match the EQIDs sent in the messages, so the loaded containers can be looked
     * up after each drop.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get( "TEST0000001" );
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get( "TEST0000002" );

    @Test
    public void testRailPDSLoadBottomTierValidation() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {

            @Override
            protected void execute( @NotNull Ecn4Bootstrap inBootstrap ) throws Exception {
                //Pre-requisite step
                IEcn4Context context = inBootstrap.getContext();
                // Rail car, RMGs, load data and geodetic points must all exist before the first
                // message is sent, because dispatching and resolving slots read them.
                createRailCar( context );
                prepareRMGs( context );
                prepareDataLoad20Bottom40Top( context );
                prepareGeodeticDataWithCartesianPoints( context );

                // The order matters. Each step's message carries the formId reached by the step
                // before it: job list, then dispatch, then lift, then drop. Container 2 goes on
                // top only because container 1 is already on the bottom.
                assertJobListDispatch1( context );
                assertPDSLiftContainer1( context );

                // Rail station relative location: latitude 100.0, longitude 101.0
                assertPDSDrop1ToRailCarBottom( context );

                assertJobListDispatch2( context );
                assertPDSLiftContainer2( context );
                assertPDSDrop2ToRailCarTop( context );
            }

            private void assertJobListDispatch1( IEcn4Context inContext ) throws Exception {
                String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg1,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext );

                // The request was for one job starting at TEST0000001, yet the list must report
                // totalCnt 2, covering both containers loaded by prepareDataLoad20Bottom40Top.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='2']",
                        inContext );
                //Check CHE State
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ),
                        inContext );
                TestCase.assertNotNull( che );
                CheECState ecState = che.getECState();
                // After the job list request the CHE must be IDLE in its job step while its status
                // is WORKING; dispatching from any other state would break the steps that follow.
                TestCase.assertEquals( JobStepStatus.IDLE, ecState.getJobStepStateEnum() );
                TestCase.assertEquals( CheStatus.WORKING, ecState.getCheStatusEnum() );

                //DISPATCH 1 >>>
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // Action 'A' on the job list must move the CHE to FORM_DISPATCH. The lift step
                // below sends formId FORM_DISPATCH and depends on this.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext );

                // Exactly one work item must be held after dispatch, and the next check confirms
                // that it is TEST0000001.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext );
            }

            // Full mock coordinates (complete )
            private void assertPDSLiftContainer1( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // The lift must move the form to FORM_DISPATCH_LIFTED, which the drop message is
                // sent from.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext );
            }

            private void assertPDSDrop1ToRailCarBottom( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                Container container;
                ContainerPosition cntrPos;

                inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='444' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                // Unlike the second drop, this one also checks that the response returns to
                // FORM_JOB_LIST, which the next dispatch starts from.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext );

                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext );
                TestCase.assertNotNull( container );
                cntrPos = container.getContainerPosition();
                char locType = cntrPos.getLocType();
                // 'R' is the location type the drop must leave, matching the rail car slot checked
                // below.
                TestCase.assertEquals( 'R', locType );
                String yardPos = cntrPos.getLocSlot();
                // A drop at latitude 100.0 and longitude 101.0 with Height 444 must resolve to the
                // bottom slot AB1 of MYCAR1.
                TestCase.assertEquals( "MYCAR1.AB1", yardPos );
                //verify PDS coordinates
                Point3D yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull( yardPoint );
                // Wrapping the values in Double makes assertEquals use Double.equals, which is
                // exact, so any rounding change in the computed coordinate fails the test.
                TestCase.assertEquals( Double.valueOf( 11.3d ), Double.valueOf( yardPoint.getX() ) );
                TestCase.assertEquals( Double.valueOf( 22.3d ), Double.valueOf( yardPoint.getY() ) );
                TestCase.assertEquals( Double.valueOf( 444.0d ), Double.valueOf( yardPoint.getZ() ) );
            }

            private void assertJobListDispatch2( IEcn4Context inContext ) throws Exception {
                String inputMsg1;

                //DISPATCH 2 >>>
                inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg1,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext );

                // The count is one again because the first job was completed by the drop, leaving
                // only TEST0000002.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext );
            }

            private void assertPDSLiftContainer2( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                // Full mock coordinates (complete )

                inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext );
            }

            private void assertPDSDrop2ToRailCarTop( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                Document outputMessage;
                Container container;
                ContainerPosition cntrPos;
                char locType;
                String yardPos;
                Point3D yardPoint;

                inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='445' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";

                // Only a non-null response is checked here; the resulting form is not, and the
                // container position below is the real check.
                outputMessage = sendRequest( inputMsg, inContext );
                TestCase.assertNotNull( outputMessage );

                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey2, inContext );
                TestCase.assertNotNull( container );
                cntrPos = container.getContainerPosition();
                locType = cntrPos.getLocType();
                TestCase.assertEquals( 'R', locType );
                yardPos = cntrPos.getLocSlot();
                // The first container already sits at AB1 at the same latitude and longitude, so
                // the second one has to land in the top slot AT1 of the same car.
                TestCase.assertEquals( "MYCAR1.AT1", yardPos );
                //verify PDS coordinates
                yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull( yardPoint );
                // Z matches the drop Height of 445, as in the first drop, where 444 gave Z 444.0.
                // X and Y rise from 11.3/22.3 to 11.5/22.5 at the same latitude and longitude.
                TestCase.assertEquals( Double.valueOf( 11.5d ), Double.valueOf( yardPoint.getX() ) );
                TestCase.assertEquals( Double.valueOf( 22.5d ), Double.valueOf( yardPoint.getY() ) );
                TestCase.assertEquals( Double.valueOf( 445.0d ), Double.valueOf( yardPoint.getZ() ) );
            }
        };

        // Runs setup and then execute() on a fresh cache, so each test builds its own rail car,
        // RMGs and data and shares no state with the other test.
        template.initAndExecute();
    }

    @Test
    public void testRailPDSLoadTopTierValidation() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {

            @Override
            protected void execute( @NotNull Ecn4Bootstrap inBootstrap ) throws Exception {
                //Pre-requisite step
                IEcn4Context context = inBootstrap.getContext();
                // This is the same sequence as the bottom-tier test. Only the height of the second
                // drop and the coordinates expected from it differ.
                createRailCar( context );
                prepareRMGs( context );
                prepareDataLoad20Bottom40Top( context );
                prepareGeodeticDataWithCartesianPoints( context );

                assertJobListDispatch1( context );
                assertPDSLiftContainer1( context );
                // Rail station relative location: latitude 100.0, longitude 101.0
                assertPDSDrop1ToRailCarBottom( context );

                assertJobListDispatch2( context );
                assertPDSLiftContainer2( context );
                assertPDSDrop2ToRailCarTop( context );
            }

            private void assertJobListDispatch1( IEcn4Context inContext ) throws Exception {
                String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg1,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//joblist[@totalCnt='2']",
                        inContext );
                //Check CHE State
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ),
                        inContext );
                TestCase.assertNotNull( che );
                CheECState ecState = che.getECState();
                TestCase.assertEquals( JobStepStatus.IDLE, ecState.getJobStepStateEnum() );
                TestCase.assertEquals( CheStatus.WORKING, ecState.getCheStatusEnum() );

                //DISPATCH 1 >>>
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext );
            }

            // Full mock coordinates (complete )
            private void assertPDSLiftContainer1( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.0' Longitude='121.0' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext );
            }

            private void assertPDSDrop1ToRailCarBottom( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                Document outputMessage;
                Container container;
                ContainerPosition cntrPos;
                char locType;
                String yardPos;
                Point3D yardPoint;
                inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='444' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                outputMessage = sendRequest( inputMsg, inContext );
                TestCase.assertNotNull( outputMessage );
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext );
                TestCase.assertNotNull( container );
                cntrPos = container.getContainerPosition();
                locType = cntrPos.getLocType();
                TestCase.assertEquals( 'R', locType );
                yardPos = cntrPos.getLocSlot();
                TestCase.assertEquals( "MYCAR1.AB1", yardPos );
                //verify PDS coordinates
                yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull( yardPoint );
                TestCase.assertEquals( Double.valueOf( 11.3d ), Double.valueOf( yardPoint.getX() ) );
                TestCase.assertEquals( Double.valueOf( 22.3d ), Double.valueOf( yardPoint.getY() ) );
                TestCase.assertEquals( Double.valueOf( 444.0d ), Double.valueOf( yardPoint.getZ() ) );
            }

            private void assertJobListDispatch2( IEcn4Context inContext ) throws Exception {
                String inputMsg1;
                //DISPATCH 2 >>>
                inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg1,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//work[@count='1']",
                        inContext );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext );
            }

            private void assertPDSLiftContainer2( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                // Full mock coordinates (complete )
                inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='120.1' Longitude='121.1' Height='440' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext );
            }

            // Full mock coordinates (complete )
            private void assertPDSDrop2ToRailCarTop( IEcn4Context inContext ) throws Exception {
                String inputMsg;
                Document outputMessage;
                Container container;
                ContainerPosition cntrPos;
                char locType;
                String yardPos;
                Point3D yardPoint;
                // This drop is the same as the one in the other test except that Height is 835
                // instead of 445.
                inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='' JPOS='CTR'>" +
                        "      <geodeticData  Latitude='100.0' Longitude='101.0' Height='835' Heading='240.0'/>" +
                        "    </position>" +
                        "  </che>" +
                        "</message>";
                outputMessage = sendRequest( inputMsg, inContext );
                TestCase.assertNotNull( outputMessage );
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey2, inContext );
                TestCase.assertNotNull( container );
                cntrPos = container.getContainerPosition();
                locType = cntrPos.getLocType();
                TestCase.assertEquals( 'R', locType );
                yardPos = cntrPos.getLocSlot();
                // The slot is AT1 in both tests, even though the heights are 445 and 835, so both
                // heights must map to the top tier.
                TestCase.assertEquals( "MYCAR1.AT1", yardPos );
                //verify PDS coordinates
                yardPoint = cntrPos.getLocPdsCoordinates();
                TestCase.assertNotNull( yardPoint );
                // These X/Y values differ from the other test (11.5/22.5) even though latitude and
                // longitude are the same. The only input that differs is Height, 835 against 445,
                // so the expected X and Y depend on the drop height.
                TestCase.assertEquals( Double.valueOf( 11.7d ), Double.valueOf( yardPoint.getX() ) );
                TestCase.assertEquals( Double.valueOf( 22.7d ), Double.valueOf( yardPoint.getY() ) );
                // Z is always the Height sent with the drop (835), so changing that attribute
                // means changing this value too.
                TestCase.assertEquals( Double.valueOf( 835.0d ), Double.valueOf( yardPoint.getZ() ) );
            }
        };

        template.initAndExecute();
    }

}
