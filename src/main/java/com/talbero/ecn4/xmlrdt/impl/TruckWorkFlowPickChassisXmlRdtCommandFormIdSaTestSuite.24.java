package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
    /**
     * These container keys and the CHASSIS_ ids are the same strings, so a container given by one
     * of these keys can be turned into a chassis with prepareChassis.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get( "TEST0000001" );
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get( "TEST0000002" );
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get( "TEST0000003" );
    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get( "TEST0000005" );
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L );
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get( -203975136L );
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get( -1126586080L );
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder5 = WorkInstructionKeyHolder.get( -999999998L  );

    private static final String CHASSIS_1 = "TEST0000001";
    private static final String CHASSIS_2 = "TEST0000002";
    private static final String CHASSIS_3 = "TEST0000003";
    private static final String CHASSIS_4 = "TEST0000004";
    private static final String CHASSIS_5 = "TEST0000005";


    private void assertReceiveAnotherJobOn724NotRequiringChassisFetch( IEcn4Context inContext ) throws Exception
    {
        String outputMsgPush = "" +
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-4'>" +
                "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' location='331A01.A' locale='en_US' userID='1234'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                "      </list>" +
                "    </pool>" +
                "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR'  PUTJPOS='CTR' DWTS='0' />" +
                "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
                "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                "      </job>" +
                "    </work>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

        String outputMsgPing = "" +
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' " +
                " location='331A01.A' locale='en_US' userID='1234'>" +
                "    <pool name='UNASSIGNED'>" +
                "      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>" +
                "        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                "      </list>" +
                "    </pool>" +
                "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
                "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
                "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                "      </job>" +
                "    </work>" +
                "    <displayMsg msgID='0'>No Error</displayMsg>" +
                "  </che>" +
                "</message>";

        // Dispatches work instruction 2 to truck 724 and checks both the pushed form and the reply
        // to a 2609 ping. The two expected messages differ only in ack and MSID, so the pushed
        // form and the ping reply must carry the same job.
        assertFormAfterDispatch( CheNaturalKey.get( "724" ),
                Arrays.asList( new IKeyHolder[]{ _workInstructionKeyHolder2 } ),
                outputMsgPush,
                "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                outputMsgPing, inContext );

        // After dispatch the truck must be heading to the row to collect the container (303A02.A
        // in the expected form), so no chassis fetch step comes in between.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "724" ), inContext );
        assertNotNull( che );
        // The job step state is read from the CHE after dispatch, so this check depends on the
        // dispatch above having already moved the truck on.
        assertEquals( JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum() );
    }

    private void createContainer4( IEcn4Context inContext )
    {
        // The position, container, work execution and work instruction all share gkey 9991, and
        // the container and work instruction point back to it, so that gkey must not clash with
        // any other test data.
        DomainModelTestUtil.createNewContainerPosition( inContext, 9991L,
                Collections.singletonMap( ContainerPositionBizMetafield.LOC_SLOT, "303A04.A" ) );

        Map<MetafieldId, Object> containerValues = new HashMap<>();
        containerValues.put( ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004" );
        containerValues.put( ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9991L );
        DomainModelTestUtil.createNewContainer( inContext, 9991L, containerValues );

        DomainModelTestUtil.createNewWorkExecution( inContext,  9991L );

        Map<MetafieldId, Object> workInstructionValues = new HashMap<>();
        workInstructionValues.put( WorkInstructionBizMetafield.CONTAINER_GKEY, 9991L );
        workInstructionValues.put( WorkInstructionBizMetafield.CONTAINER_PKEY, 9991L );
        // Sequence 4 and move number 1 belong to TEST0000004 at slot 303A04.A.
        workInstructionValues.put( WorkInstructionBizMetafield.SEQUENCE, 4L );
        workInstructionValues.put( WorkInstructionBizMetafield.MOVE_NUMBER, 1D );
        DomainModelTestUtil.createNewWorkInstruction( inContext,  9991L, workInstructionValues );
    }

    private void receiveJobOn724RequiringChassisFetch( IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, IEcn4Context inContext ) throws Exception
    {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor( inContext );
        // A null third argument is passed to dispatch, so this only checks that truck 724 gets the
        // FORM_TRUCK_FETCH_TRAILER form. That requires the truck to hold no usable chassis for
        // this work instruction.
        dispatchRequestProcessor.dispatch(
                CheNaturalKey.get( "724" ),
                Arrays.asList( new IKeyHolder[]{ inWorkInstructionKeyHolder } ),
                null );

        assertBroadcastMessageReceived( CheNaturalKey.get( "724" ), StateId.get( "FORM_TRUCK_FETCH_TRAILER" ), inContext );
    }

    private void prepareTrucks( IEcn4Context inContext )
    {
        String[] eqids = new String[]{ "724"  };
        for ( String eqid : eqids )
        {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( eqid ), inContext );
            assertNotNull( che );

            // Set the type of truck
            Ecn4Util.setValue( che, "_cheKind", Long.valueOf( CheKind.TRUCK.ordinal() ) );
            Ecn4Util.setValue( che, "_cheOperatingMode", Long.valueOf( CheOperatingMode.TRUCK.ordinal() ) );

            loginEquipment( eqid, inContext );

            // The truck reports available with TRAL='N', meaning no chassis, so any job that needs
            // a chassis should first send the truck to fetch one.
            becomeAvailableTruckEquipmentNoChassisAttached( eqid, inContext );
        }
    }

    private void prepare725Truck( IEcn4Context inContext )
    {
        String[] eqids = new String[]{ "725"  };
        for ( String eqid : eqids )
        {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( eqid ), inContext );
            assertNotNull( che );

            // Set the type of truck
            Ecn4Util.setValue( che, "_cheKind", Long.valueOf( CheKind.TRUCK.ordinal() ) );
            Ecn4Util.setValue( che, "_cheOperatingMode", Long.valueOf( CheOperatingMode.TRUCK.ordinal() ) );

            // Logs in but sends no availability message, so truck 725 stays logged in and
            // unavailable until pullSpecificChassisOn725 or another availability call reports it
            // available.
            loginEquipment( eqid, inContext );
        }
    }

    private void pullSpecificChassisOn725( IEcn4Context inContext, String inChassisId ) throws Exception
    {
        // TRAL carries the chassis id as given, so the caller picks which chassis truck 725
        // reports as pulled; the form is the truck unavailability form with AVAL='A'.
        String inputMsg = "" +
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='725' TRAL='" + inChassisId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }

    private void prepareRMGs( IEcn4Context inContext ) throws Exception
    {
        // Setup the RMGs without any drivers/handlers identified yet
        String[] eqids = new String[]{ "720", "721" };
        for ( String eqid : eqids )
        {
            Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( eqid ), inContext );
            assertNotNull( liftChe );

            // Set the type of RMG
            Ecn4Util.setValue( liftChe, "_cheKind", Long.valueOf( CheKind.RMG.ordinal() ) );
            Ecn4Util.setValue( liftChe, "_cheOperatingMode", Long.valueOf( CheOperatingMode.REQUIRE_HANDLER.ordinal() ) );
            Ecn4Util.setValue( liftChe, "_powRef", null );
            Ecn4Util.setValue( liftChe, "_pow", Long.valueOf(0) );

            // Order matters for each RMG: it must be logged in before it can report available, and
            // available before it is asked for a job list.
            loginRMG( inContext, liftChe.getShortName() );

            becomeAvailableRMG( inContext, liftChe.getShortName() );

            joblistRMG( inContext, liftChe.getShortName() );
        }

    }

    private void loginRMG( IEcn4Context inContext, String inCheId )
    {
        loginEquipment( inCheId, inContext );
    }

    private void becomeAvailableRMG( IEcn4Context inContext, String inCheId )
    {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }

    private void loginEquipment( @NotNull String inEqid, IEcn4Context inContext )
    {
        // AVAL='L' is the login step, while the availability messages send AVAL='A'. Every CHE
        // helper here uses the same user 1234 and pool UNASSIGNED.
        String inputMsg = "" +
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }

    /**
     * Puts the truck into available state when no chassis attached.
     */
    private void becomeAvailableTruckEquipmentNoChassisAttached( @NotNull String inEqid, IEcn4Context inContext )
    {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='N'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }

    /**
     * Puts the truck into available state with chassis CHASSIS_2 attached.
     */
    private void becomeAvailableTruckEquipmentChassisAttached( @NotNull String inEqid, IEcn4Context inContext )
    {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='" + CHASSIS_2 + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }

    /**
     * Puts the truck into available state when non specific chassis attached.
     */
    private void becomeAvailableTruckEquipmentNonSpecificChassisAttached( @NotNull String inEqid, IEcn4Context inContext )
    {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }


    private void joblistRMG( IEcn4Context inContext, String inCheID )  throws Exception
    {
        // Request the job list and assert the response form
        String inputMsg = "" +
                "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";
        // The RMG must answer the job list request with FORM_JOB_LIST, which shows it was logged
        // in and made available first.
        assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext );

    }

    private void prepareChassis( @NotNull String inEquipmentID, IEcn4Context inContext )
    {
        // Turn the given container into a chassis
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( ContainerNaturalKey.get( inEquipmentID ), inContext );
        assertNotNull( container );
        // A container counts as a chassis only once both its equipment type and its Q equipment
        // type are changed, and isChassis is checked after both updates. The container must
        // already exist under this equipment id.
        DomainModelTestUtil.update( container,
                Collections.singletonMap( ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ" ), inContext );
        DomainModelTestUtil.update( container,
                Collections.singletonMap( ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C' ), inContext );
        assertTrue( container.isChassis() );
    }

    /**
     * Puts the truck into available state with chassis attached.
     */
    private void becomeAvailableTruckEquipmentWithChassisAttached( @NotNull String inEqid, @NotNull String inChassisId, IEcn4Context inContext )
    {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='" + inChassisId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        org.jdom.Document outputMessage = sendRequest( inputMsg, inContext );
        assertNotNull( outputMessage );
    }


}
