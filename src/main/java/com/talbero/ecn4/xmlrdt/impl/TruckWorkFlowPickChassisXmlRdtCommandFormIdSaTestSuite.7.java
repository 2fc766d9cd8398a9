package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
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
import com.talbero.xpscache.ContainerArgoBizMetafield;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Two workflows for truck 150 carrying a non-specific chassis: both must end with a park
 * acknowledgement that routes the truck to collect container TEST0000001 from AF211 for work
 * instruction target 269C.
 */
@Test(groups = "xmlrdt2")
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{

    /**
     * Must match a container already present in the default test configuration;
     * prepareWorkInstructions asserts it exists rather than creating it.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get( "TEST0000001" );
    /**
     * The same key holder is passed to prepareSingleWorkInstruction as the work instruction bound
     * to container TEST0000001 in both tests.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 =
            WorkInstructionKeyHolder.get( -1599022048L );

    @Test
    public void testNonSpecificChassisParkWorkFlow() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
            @Override
            protected void execute( @NotNull Ecn4Bootstrap inBootstrap ) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // AF holds the container's source position AF211, so its block type is set before
                // the container is moved there.
                WorkFlowTestUtil.setYardBlockType( "AF", 3, context );
                WorkFlowTestUtil.setYardBlockType( "CF", 3, context );
                // Work instructions are prepared before any truck logs in, so the job already
                // exists when the truck becomes available.
                prepareWorkInstructions( context );
                prepareTrucks( context );
                // Order matters: the truck must first be offered a job that requires parking its
                // chassis before the park form can be answered.
                assertReceiveJobOn150RequiringChassisPark( context );
                assert150AcknowledgesParkingChassis( context );
            }

            private void prepareWorkInstructions( IEcn4Context inContext ) {
                // Each row is {container key, from position, work instruction key holder, to
                // position}; the casts below depend on this exact order and these types.
                Object[][] positionMap = new Object[][] {{_containerNaturalKey1,
                        "AF211",
                        _workInstructionKeyHolder1, "269C"}};

                // Each row is read back as Object[], so a row with the wrong shape fails on a cast
                // or an index here.
                for( Object o : Arrays.asList( positionMap ) ) {
                    Object[] single = (Object[]) o;
                    ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
                    String fromPos = (String) single[1];
                    IKeyHolder<WorkInstruction> workInstructionKeyHolder =
                            (IKeyHolder<WorkInstruction>) single[2];
                    String toPos = (String) single[3];
                    Container container =
                            DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( containerNaturalKey,
                                    inContext );
                    TestCase.assertNotNull( container );
                    // The equipment type and the chassis are applied as two separate single-field
                    // updates.
                    DomainModelTestUtil.update( container,
                            Collections.singletonMap( ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200" ),
                            inContext );
                    // Mounting the container on chassis TEST0000003 places it on wheels, which is
                    // why its source position AF211 is reused in the later XPath checks.
                    DomainModelTestUtil.update( container,
                            Collections.singletonMap( ContainerArgoBizMetafield.CHASSIS, "TEST0000003" ),
                            inContext );
                    // The position is set only after the container's fields are updated, and the
                    // plan is asserted before the work instruction is created against it.
                    DomainModelTestUtil.updateContainerPosition( containerNaturalKey, fromPos, inContext );
                    assertContainerPlan( containerNaturalKey, true, inContext );
                    WorkFlowTestUtil.prepareSingleWorkInstruction( workInstructionKeyHolder, toPos, inContext );
                }
            }

            private void prepareTrucks( IEcn4Context inContext ) {
                String[] eqids = new String[] {"150"};
                for( String eqid : eqids ) {
                    Che che =
                            DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( eqid ),
                                    inContext );
                    TestCase.assertNotNull( che );
                    // The fields are set by name, so renaming _cheKind or _cheOperatingMode breaks
                    // this silently at runtime; the enum ordinal is stored widened to long.
                    Ecn4Util.setValue( che, "_cheKind", (long) CheKind.TRUCK.ordinal() );
                    Ecn4Util.setValue( che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal() );

                    // Login must come before the availability message, since that message is sent
                    // for an already logged-in CHID.
                    loginEquipment( eqid, inContext );
                    becomeAvailableTruckEquipmentNonSpecificChassisAttached( eqid, inContext );
                }
            }

            private void loginEquipment( @NotNull String inEqid, IEcn4Context inContext ) {
                // CHID comes from inEqid as passed in, inserted into the XML string with no
                // escaping.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest( inputMsg, inContext );
                TestCase.assertNotNull( outputMessage );
            }

            private void assert150AcknowledgesParkingChassis( IEcn4Context inContext ) throws Exception {
                // The park request carries PPOS 300A01, the spot where the chassis is parked.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='300A01'/>" +
                        "  </che>" +
                        "</message>";
                // A successful park moves the truck straight to the empty-to-origin form rather
                // than returning to job selection.
                assertMessageRequestResponseXPath( inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext );

                // Each 2609 request re-queries the truck's job list, and each call checks only a
                // single XPath, so the same message is sent once per expectation.
                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//work[@count='1']",
                        inContext );

                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext );
                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//position[@PPOS='AF211']",
                        inContext );

                // Both the source AF211 and the destination 269C of the single work item must
                // appear in the same response.
                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//position[@PPOS='269C']",
                        inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "150" ),
                        inContext );
                TestCase.assertNotNull( che );
                // The in-memory job step is checked directly, not through a message, to confirm
                // the truck is heading to the row to collect the container.
                TestCase.assertEquals( JobStepStatus.TO_ROW_TO_COLLECT_CNTR,
                        che.getCheECState().getJobStepStateEnum() );
            }
        };
        template.initAndExecute();
    }

    /**
     * The same scenario as testNonSpecificChassisParkWorkFlow, except that the park request
     * carries no position element.
     */
    @Test
    public void testNonSpecificChassisParkNoPositionWorkFlow() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
            @Override
            protected void execute( @NotNull Ecn4Bootstrap inBootstrap ) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType( "AF", 3, context );
                WorkFlowTestUtil.setYardBlockType( "CF", 3, context );
                prepareWorkInstructions( context );
                prepareTrucks( context );
                assertReceiveJobOn150RequiringChassisPark( context );
                assert150AcknowledgesParkingChassis( context );
            }

            private void prepareWorkInstructions( IEcn4Context inContext ) {
                Object[][] positionMap = new Object[][] {{_containerNaturalKey1,
                        "AF211",
                        _workInstructionKeyHolder1, "269C"}};

                for( Object o : Arrays.asList( positionMap ) ) {
                    Object[] single = (Object[]) o;
                    ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
                    String fromPos = (String) single[1];
                    IKeyHolder<WorkInstruction> workInstructionKeyHolder =
                            (IKeyHolder<WorkInstruction>) single[2];
                    String toPos = (String) single[3];
                    Container container =
                            DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( containerNaturalKey,
                                    inContext );
                    TestCase.assertNotNull( container );
                    DomainModelTestUtil.update( container,
                            Collections.singletonMap( ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200" ),
                            inContext );
                    DomainModelTestUtil.update( container,
                            Collections.singletonMap( ContainerArgoBizMetafield.CHASSIS, "TEST0000003" ),
                            inContext );
                    DomainModelTestUtil.updateContainerPosition( containerNaturalKey, fromPos, inContext );
                    assertContainerPlan( containerNaturalKey, true, inContext );
                    WorkFlowTestUtil.prepareSingleWorkInstruction( workInstructionKeyHolder, toPos, inContext );
                }
            }

            private void prepareTrucks( IEcn4Context inContext ) {
                String[] eqids = new String[] {"150"};
                for( String eqid : eqids ) {
                    Che che =
                            DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( eqid ),
                                    inContext );
                    TestCase.assertNotNull( che );
                    Ecn4Util.setValue( che, "_cheKind", (long) CheKind.TRUCK.ordinal() );
                    Ecn4Util.setValue( che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal() );

                    loginEquipment( eqid, inContext );
                    becomeAvailableTruckEquipmentNonSpecificChassisAttached( eqid, inContext );
                }
            }

            private void loginEquipment( @NotNull String inEqid, IEcn4Context inContext ) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest( inputMsg, inContext );
                TestCase.assertNotNull( outputMessage );
            }

            private void assert150AcknowledgesParkingChassis( IEcn4Context inContext ) throws Exception {
                // Without a position element the park must still succeed and produce the same
                // follow-up form and job as when 300A01 is given.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='150' action='Park'/>" +
                        "</message>";
                assertMessageRequestResponseXPath( inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext );

                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//work[@count='1']",
                        inContext );

                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext );
                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//position[@PPOS='AF211']",
                        inContext );

                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>",
                        "//position[@PPOS='269C']",
                        inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "150" ),
                        inContext );
                TestCase.assertNotNull( che );
                // The end state is the same as when a parking position is supplied, so leaving out
                // PPOS does not change the job step.
                TestCase.assertEquals( JobStepStatus.TO_ROW_TO_COLLECT_CNTR,
                        che.getCheECState().getJobStepStateEnum() );
            }
        };
        template.initAndExecute();
    }

}
