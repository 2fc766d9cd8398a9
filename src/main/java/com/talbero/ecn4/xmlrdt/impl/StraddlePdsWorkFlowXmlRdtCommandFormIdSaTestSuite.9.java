package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * This suite tests straddle work flows as performed by PDS straddles
 *
 */
@Test( groups = {"xmlrdt"} )
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite
        extends AbstractXmlRdtCommandFormIdTest
{
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    // Several assertions read state through getters inside assert calls, so the side-effect
    // inspection is suppressed for this test.
    @SuppressWarnings( value = {"AssertWithSideEffects"})
    @Test
    public void testStraddleWorkFlowLiftUnknownContainerWhileDispatched()
    {
        // The whole scenario runs inside one cache bootstrap. The steps share CHE and container
        // state and must run in the order listed, because each step asserts the state left by the
        // one before.
        new CacheTemplate( TestConfiguration.DEFAULT )
        {
            protected void execute( @NotNull Ecn4Bootstrap inBootstrap ) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext( );
                // The planned move is TEST0000001 from 331A04.C to 303A16.A under the first work
                // instruction.
                WorkFlowTestUtil.prepareMove( _containerNaturalKey1,
                                              "331A04.C",
                                              _workInstructionKeyHolder1,
                                              "303A16.A",
                                              context );

                // move second container somewhere else
                DomainModelTestUtil.updateContainerPosition( _containerNaturalKey3, "331A02.A", context );

                // mark "other" WI as completed
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey( WorkInstruction.class,
                                                                                                     _workInstructionKeyHolder3.getKey( ),
                                                                                                     context );
                TestCase.assertNotNull( workInstruction3 );
                DomainModelTestUtil.update( workInstruction3.getWorkExecution( ),
                                            Collections.singletonMap( WorkExecutionBizMetafield.MOVE_STAGE, WorkExecutionMoveStage.COMPLETE.getXpsOrdinal( ) ),
                                            context );

                // Once logged in, the CHE goes through these phases in this order: become
                // available, receive the job, arrive at the origin row, rehandle the other
                // container, lift the planned container, travel, arrive at the destination row,
                // and drop.
                doLogin( context );
                assertBecomeAvailable( context );
                assertReceiveJob( context );
                assertReceivePositionUpdateAtRow( context );
                assertLiftOtherContainer( context );
                assertDropOtherContainer( context );
                assertLiftContainer( context );
                assertReceivePositionUpdateEnRouteForLadenToRow( context );
                assertReceivePositionUpdateToRow( context );
                assertDropContainer( context );
            }

            // Puts CHE 720 into the available state; the idle form must come back both for the
            // availability change and for the following position report at row 303A, before any
            // job is dispatched.
            private void assertBecomeAvailable( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_IDLE']", inContext );

                String inputMsg2 = "<message type='2630' MSID='8'>" +
                                   "  <che CHID='720' action='B'>" +
                                   "    <position PPOS='303A'/>" +
                                   "  </che>" +
                                   "</message>";
                assertMessageRequestResponseXPath( inputMsg2, "/message[@formId='FORM_IDLE']", inContext );
            }

            // Dispatches the first work instruction to CHE 720 and checks that a job request (type
            // 2609) now returns the empty-to-origin form naming TEST0000001, the container
            // prepared at 331A04.C.
            private void assertReceiveJob( IEcn4Context inContext ) throws Exception
            {
                // The work instruction must exist in the cache before dispatch, otherwise the
                // dispatcher would have nothing to send and the later form checks would fail for
                // the wrong reason.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey( WorkInstruction.class,
                                                                                                    _workInstructionKeyHolder1.getKey( ),
                                                                                                    inContext );
                TestCase.assertNotNull( workInstruction );

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate( inContext );
                dispatcherDelegate.dispatchWorkInstructions( CHE_720_NK, Arrays.asList( _workInstructionKeyHolder1 ), null );

                String inputMsg = "<message type='2609'  MSID='8'>" +
                                  "  <che CHID='720'/>" +
                                  "</message>";
                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext );
                assertMessageRequestResponseXPath( inputMsg, "//container[@EQID='TEST0000001']", inContext );
            }

            // Never called by the test flow; outputMsg1 and replacementXPath are built but not
            // compared, so only the form id of the reply is checked.
            private void assertReceivePositionUpdateEnRoute( IEcn4Context inContext ) throws Exception
            {
                String replacementXPath = "message/che/work/job/@age";

                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='B'>" +
                                  "    <position PPOS='311A'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputMsg1 = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                                   "  <che CHID='720' equipType='STRAD' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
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
                                   "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
                                   "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
                                   "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                                   "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                                   "      </job>" +
                                   "    </work>" +
                                   "    <displayMsg msgID='0'>No Error</displayMsg>" +
                                   "  </che>" +
                                   "</message>";
                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext );
            }

            // An exact position report at the origin slot 331A04.C, rather than just a row, moves
            // the CHE to EMPTY_AT_ROW.
            private void assertReceivePositionUpdateAtRow( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='B'>" +
                                  "    <position PPOS='331A04.C'/>" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che );
                TestCase.assertEquals( JobStepStatus.EMPTY_AT_ROW, che.getCheECState( ).getJobStepStateEnum( ) );
            }

            // Lifting at 291A11.A, which is not the job's origin 331A04.C, must not advance the
            // job step: the CHE stays EMPTY_AT_ROW and asks the driver to confirm which container
            // was lifted.
            private void assertLiftOtherContainer( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='L'>" +
                                  "    <position PPOS='291A11.A' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che );
                TestCase.assertEquals( JobStepStatus.EMPTY_AT_ROW, che.getCheECState( ).getJobStepStateEnum( ) );
                TestCase.assertEquals( CheStatus.WORKING, che.getCheECState( ).getCheStatusEnum( ) );

                // Confirming TEST0000003 switches the CHE into REHANDLING. The container's
                // recorded slot stays at 331A02.A, where the setup put it, rather than the
                // reported lift position, and the CHE now holds it in inventory.
                String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                                   "  <che CHID='720'>" +
                                   "    <container EQID='TEST0000003' JPOS='CTR'/>" +
                                   "  </che>" +
                                   "</message>";

                assertMessageRequestResponseXPath( inputMsg2, "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']", inContext );
                TestCase.assertEquals( CheStatus.REHANDLING, che.getCheECState( ).getCheStatusEnum( ) );
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey3, inContext );
                TestCase.assertNotNull( container );
                String locSlot = container.getPosition( ).getLocSlot( );
                TestCase.assertEquals( "331A02.A", locSlot );
                TestCase.assertNotNull( "che should currently inventory picked container", container.getInventoriedByChe( ) );
                TestCase.assertEquals( "720", container.getInventoriedByChe( ).getShortName( ) );
            }

            // Dropping the rehandled container at 331A03.A returns to the empty-at-origin form.
            // The planned job for TEST0000001 is still offered, and that container has not moved
            // from 331A04.C.
            private void assertDropOtherContainer( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='D'>" +
                                  "    <position PPOS='331A03.A' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext );
                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                                                   "  <che CHID='720'/>" +
                                                   "</message>", "//container[@EQID='TEST0000001']", inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che );
                TestCase.assertEquals( JobStepStatus.EMPTY_AT_ROW, che.getCheECState( ).getJobStepStateEnum( ) );
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey3, inContext );
                TestCase.assertNotNull( container );
                String locSlot = container.getPosition( ).getLocSlot( );
                TestCase.assertEquals( "331A03.A", locSlot );
                // After the drop no CHE holds TEST0000003, so the rehandle has been fully closed
                // out before the planned lift.
                TestCase.assertNull( "no che should currently inventory container", container.getInventoriedByChe( ) );
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext );
                TestCase.assertNotNull( container );
                locSlot = container.getPosition( ).getLocSlot( );
                TestCase.assertEquals( "331A04.C", locSlot );
            }

            // A lift at the job's origin slot is the planned pick, so the job moves straight to
            // LADEN_TO_ROW without a confirm-container step.
            private void assertLiftContainer( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='L'>" +
                                  "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che );
                TestCase.assertEquals( JobStepStatus.LADEN_TO_ROW, che.getCheECState( ).getJobStepStateEnum( ) );
            }

            // Position reports at rows 301A and 302A, which are not the destination row 303A, must
            // keep the CHE in LADEN_TO_ROW and on the laden-to-destination form.
            private void assertReceivePositionUpdateEnRouteForLadenToRow( IEcn4Context inContext ) throws Exception
            {
                String inputMsg1 = "<message type='2630' MSID='8'>" +
                                   "  <che CHID='720' action='B'>" +
                                   "    <position PPOS='301A'/>" +
                                   "  </che>" +
                                   "</message>";
                assertMessageRequestResponseXPath( inputMsg1, "/message[@formId='FORM_LADEN_TO_DEST']", inContext );
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che1 );
                TestCase.assertEquals( JobStepStatus.LADEN_TO_ROW, che1.getCheECState( ).getJobStepStateEnum( ) );

                String inputMsg2 = "<message type='2630' MSID='8'>" +
                                   "  <che CHID='720' action='B'>" +
                                   "    <position PPOS='302A'/>" +
                                   "  </che>" +
                                   "</message>";
                assertMessageRequestResponseXPath( inputMsg2, "/message[@formId='FORM_LADEN_TO_DEST']", inContext );
                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che2 );
                TestCase.assertEquals( JobStepStatus.LADEN_TO_ROW, che2.getCheECState( ).getJobStepStateEnum( ) );
            }

            // Reaching row 303A, the row of the destination 303A16.A, is what moves the state to
            // LADEN_AT_ROW.
            private void assertReceivePositionUpdateToRow( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='B'>" +
                                  "    <position PPOS='303A'/>" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che );
                TestCase.assertEquals( JobStepStatus.LADEN_AT_ROW, che.getCheECState( ).getJobStepStateEnum( ) );
            }

            // The container's slot is read before and after the drop on the same object. This
            // shows that completing the drop updates the cached container in place from 331A04.C
            // to 303A16.A, and that the CHE returns to IDLE.
            private void assertDropContainer( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='D'>" +
                                  "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext );
                TestCase.assertNotNull( container );
                TestCase.assertEquals( "331A04.C", container.getLocSlot( ) );
                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_IDLE']", inContext );
                TestCase.assertEquals( "303A16.A", container.getLocSlot( ) );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che );
                TestCase.assertEquals( JobStepStatus.IDLE, che.getCheECState( ).getJobStepStateEnum( ) );
            }
        }.initAndExecute( );

    }

}
