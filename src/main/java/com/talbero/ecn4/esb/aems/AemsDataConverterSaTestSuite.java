/*
 * Tests AemsDataConverter, which converts between AEMS web-service types and the domain model:
 * container conversion, positions and modules, carrier ids, area-status log text, model positions,
 * transfer-zone checks and truck positions. Most tests run inside a CacheTemplate built from
 * TestConfiguration.DEFAULT, whose execute callback receives a bootstrap that supplies the context
 * the converter is built on. Tests that change domain objects or read through an action run inside
 * an AbstractWriteAction or AbstractReadAction. They then call throwExceptionIfExists on the
 * ActionResult so that an assertion failure inside run still fails the test. testLogAreaStatuses
 * needs no context, and testGetModelPosition uses a plain context from createEcn4Context.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.impl.AscContainer;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import nl.obbedor.aems.types.Wstype_Area;
import nl.obbedor.aems.types.Wstype_ContainerData;
import nl.obbedor.aems.types.Wstype_DetectedDevice;
import nl.obbedor.aems.types.Wstype_Device;
import nl.obbedor.aems.types.Wstype_ModuleAreaStatus;
import nl.obbedor.aems.types.Wstype_TEAreaType;
import nl.obbedor.aems.types.Wstype_TEDetectDirection;
import nl.obbedor.aems.types.Wstype_TEDetectOrientation;
import nl.obbedor.aems.types.Wstype_TEDeviceType;
import nl.obbedor.aems.types.Wstype_TEOrderStatus;
import nl.obbedor.aems.types.Wstype_TETruckPosition;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 * Test suite for {@link AemsDataConverter}.
 */

@Test ( groups = "core" )
public class AemsDataConverterSaTestSuite extends Ecn4TestCase {

    // Checks both container conversion overloads and how the converter derives the AEMS position,
    // the module and the job step status from cached data.
    @Test
    public void testConvertToAscContainer() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
            @Override
            protected void execute( @NotNull final Ecn4Bootstrap inBootstrap ) {
                // init objects to test
                IEcn4Context context = inBootstrap.getContext();
                AemsDataConverter converter = new AemsDataConverter( context );
                AscContainer ascContainer;

                // Only the id is set, so the check shows that the converted container id carries
                // the AEMS id string through unchanged.
                Wstype_ContainerData containerData = new Wstype_ContainerData();
                containerData.setId( "testid" );
                ascContainer = converter.convertToAscContainer( containerData );
                assertEquals( ascContainer.getContainerId().value(), containerData.getId() );

                // Depends on the default test configuration holding container TEST0000001 at slot
                // "M27F35.A", which the assert below pins down before the position checks rely on
                // it.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( ContainerNaturalKey.get( "TEST0000001" ), context );
                assertNotNull( container );
                ascContainer = converter.convertToAscContainer( container );
                assertEquals( ascContainer.getContainerId(), container.getNaturalKey() );

                IXpsYardModel xpsYardModel = DomainObjectHandlerTestUtil.getYardModel( context );
                assertNotNull( xpsYardModel );
                // The bin named "M27" is cast to IXpsYardBlock, so this fails with a
                // ClassCastException if the test yard models it as another bin type; getModule
                // must give "27" for this block and for the container alike.
                IXpsYardBlock ascModule = (IXpsYardBlock) xpsYardModel.getBin( "M27" );
                assertEquals( "M27F35.A", container.getLocSlot() );

                // Worked example: model slot "M27F35.A" must come back as AEMS position "M27F35A",
                // the same text without the dot.
                assertEquals( "M27F35A", converter.getPosition( container ) );
                assertEquals( "27", converter.getModule( container ) );
                assertEquals( "27", converter.getModule( ascModule ) );
                // A null order status is expected to map to IDLE rather than throw, and
                // LiftingAfterDepositing maps to LADEN_AT_ROW.
                assertEquals( JobStepStatus.IDLE, converter.getJobStepStateFromOrderStatus( null ) );
                assertEquals( JobStepStatus.LADEN_AT_ROW, converter.getJobStepStateFromOrderStatus( Wstype_TEOrderStatus.LiftingAfterDepositing ) );
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testGetCarrierId() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
            @Override
            protected void execute( @NotNull final Ecn4Bootstrap inBootstrap ) {
                // init objects to test
                IEcn4Context context = inBootstrap.getContext();
                AemsDataConverter converter = new AemsDataConverter( context );

                // Uses whichever work instruction the cache returns first. Its container's slot is
                // overwritten by the steps below, so later steps see those changes.
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject( WorkInstruction.class, context );
                assertNotNull( workInstruction );
                final Container container = workInstruction.getContainer();
                assertNotNull( container );

                // The work-instruction updates and container slot changes happen inside a write
                // action. Failures thrown inside run are collected in the ActionResult and
                // rethrown by throwExceptionIfExists below.
                AbstractWriteAction<Void> action = new AbstractWriteAction<Void>( context ) {
                    @Override
                    protected void run( ActionResult<Void> inResult ) {
                        // Case 1: the work instruction slot and the container slot are both
                        // "W21A", and every move kind is expected to give a null carrier id.
                        Map<MetafieldId, ?> updateValue = Collections.singletonMap( WorkInstructionBizMetafield.LOC_SLOT, "W21A" );
                        DomainModelTestUtil.update( workInstruction, updateValue, context );
                        container.getPosition().setLocSlot( "W21A" );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.SHFT, null, converter, context );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.DLVR, null, converter, context );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.RECV, null, converter, context );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.YARD, null, converter, context );

                        // carried to truck
                        updateValue = Collections.singletonMap( WorkInstructionBizMetafield.LOC_SLOT, "L27C01.A" );
                        DomainModelTestUtil.update( workInstruction, updateValue, context );
                        container.getPosition().setLocSlot( "W21A" );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.SHFT, null, converter, context );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.DLVR, "TRUCK", converter, context );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.RECV, null, converter, context );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.YARD, "TRUCK", converter, context );

                        // carried to wheelstack
                        updateValue = Collections.singletonMap( WorkInstructionBizMetafield.LOC_SLOT, "W21A" );
                        DomainModelTestUtil.update( workInstruction, updateValue, context );
                        container.getPosition().setLocSlot( "L27D01.A" );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.SHFT, null, converter, context );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.DLVR, null, converter, context );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.RECV, "TRUCK", converter, context );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.YARD, "TRUCK", converter, context );

                        // license plate
                        Map<MetafieldId, Object> updateValues = new HashMap<>();
                        updateValues.put( WorkInstructionBizMetafield.LOC_SLOT, "L27C01.A" );
                        updateValues.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "VS 92961");
                        DomainModelTestUtil.update( workInstruction, updateValues, context );
                        container.getPosition().setLocSlot( "L27D01.A" );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.SHFT, null, converter, context );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.DLVR, "VS 92961", converter, context );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.RECV, "VS 92961", converter, context );
                        assertCarrierId( workInstruction, WorkInstructionMoveKind.YARD, "VS 92961", converter, context );
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    // Writes the move kind's toString into the MOVE_KIND metafield before asking for the carrier
    // id. The shared work instruction keeps that last move kind, so each expectation depends on
    // the slots and license set earlier plus the move kind given here.
    private static void assertCarrierId( @NotNull WorkInstruction inWorkInstruction, @NotNull WorkInstructionMoveKind inMoveKind, @Nullable String inExpectedLicense, @NotNull AemsDataConverter inConverter, @NotNull IEcn4Context inContext ) {
        Map<MetafieldId, ?> updateValue = Collections.singletonMap( WorkInstructionBizMetafield.MOVE_KIND, inMoveKind.toString() );
        DomainModelTestUtil.update( inWorkInstruction, updateValue, inContext );

        assertEquals( inExpectedLicense, inConverter.getCarrierId( inWorkInstruction ) );
    }

    // The text format is the area count, then each area as its type and bounds followed by its
    // device types. Null and an empty array both give "0 area(s) [ ]".
    @Test
    public void testLogAreaStatuses() {
        assertEquals( "0 area(s) [ ]", AemsDataConverter.logAreaStatuses( null ) );
        assertEquals( "0 area(s) [ ]", AemsDataConverter.logAreaStatuses( new Wstype_ModuleAreaStatus[0] ) );
        // Worked example: area1 (Module, "5", "10", Truck) becomes "Module(5,10,Truck)" and area2
        // becomes "IZws(M27F35,M27F36,Che,Agv)". The detected devices (Truck, Person) do not
        // appear in the text.
        assertEquals( "2 area(s) [ Module(5,10,Truck) IZws(M27F35,M27F36,Che,Agv) ]",
                AemsDataConverter.logAreaStatuses( new Wstype_ModuleAreaStatus[] {
                        new Wstype_ModuleAreaStatus( "area1",
                                new Wstype_Area( Wstype_TEAreaType.Module, "5", "10" ),
                                new Wstype_Device[] { new Wstype_Device( Wstype_TEDeviceType.Truck, "truck" ) },
                                new Wstype_TEDeviceType[] { Wstype_TEDeviceType.Truck },
                                new Wstype_DetectedDevice( Wstype_TEDeviceType.Truck, "truck", Wstype_TEDetectDirection.In, Wstype_TEDetectOrientation.Backwards ) ),
                        new Wstype_ModuleAreaStatus( "area2",
                                new Wstype_Area( Wstype_TEAreaType.IZws, "M27F35", "M27F36" ),
                                new Wstype_Device[] { new Wstype_Device( Wstype_TEDeviceType.Che, "che" ), new Wstype_Device( Wstype_TEDeviceType.Agv, "agv" ) },
                                new Wstype_TEDeviceType[] { Wstype_TEDeviceType.Che, Wstype_TEDeviceType.Agv },
                                new Wstype_DetectedDevice( Wstype_TEDeviceType.Person, "person", Wstype_TEDetectDirection.Out, Wstype_TEDetectOrientation.Unknown ) ),
                } ) );
        // With all device arrays and the detected device null, only the type and bounds remain:
        // "Module(5,10)".
        assertEquals( "1 area(s) [ Module(5,10) ]",
                AemsDataConverter.logAreaStatuses( new Wstype_ModuleAreaStatus[] {
                        new Wstype_ModuleAreaStatus( "area1",
                                new Wstype_Area( Wstype_TEAreaType.Module, "5", "10" ),
                                null, null, null ),
                } ) );
    }

    /**
     * Method to test {@code getModelPosition} of {@link AemsDataConverter}
     */
    @Test
    public void testGetModelPosition() {
        // init objects to test
        Ecn4Context context = createEcn4Context();
        // Worked examples: "M27F29A" gains a dot before its last character to become "M27F29.A",
        // while "L27F29" and "ASC053" come back unchanged. An empty string and null both give
        // null.
        AemsDataConverter converter = new AemsDataConverter( context );
        assertEquals( "M27F29.A", converter.getModelPosition( "M27F29A" ) );
        assertEquals( "L27F29", converter.getModelPosition( "L27F29" ) );
        assertEquals( "ASC053", converter.getModelPosition( "ASC053" ) );
        assertNull( converter.getModelPosition( "" ) );
        assertNull( converter.getModelPosition( null ) );
    }

    /**
     * Method to test {@code isInWSTransferZone} of {@link AemsDataConverter}
     */
    @Test
    public void testIsInWSTransferZone() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
            @Override
            protected void execute( @NotNull final Ecn4Bootstrap inBootstrap ) {
                // A read action suffices because the transfer-zone check only inspects the yard;
                // errors inside run are rethrown from the result below.
                final AbstractAction<Void> action = new AbstractReadAction<Void>( inBootstrap.getContext() ) {
                    @Override
                    protected void run( ActionResult<Void> inResult ) {
                        AemsDataConverter converter = new AemsDataConverter( inBootstrap.getContext() );

                        // "W27C01.A" is expected to lie in the transfer zone, while "L21F29A" is
                        // expected not to.
                        final String slotPosition = "W27C01.A";
                        boolean isWSTZ = converter.isInWSTransferZone( slotPosition );
                        assertTrue( isWSTZ );

                        final String slotPosition1 = "L21F29A";
                        isWSTZ = converter.isInWSTransferZone( slotPosition1 );
                        assertFalse( isWSTZ );
                    }
                };

                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testPositionOnTruck() {
        CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
            @Override
            protected void execute( @NotNull Ecn4Bootstrap inBootstrap ) {
                IEcn4Context context = inBootstrap.getContext();
                AemsDataConverter converter = new AemsDataConverter( context );
                // Worked mapping: GATE_POSITION_ON_TRUCK "1" gives Front, "3" gives Aft and "2"
                // gives Centre, and an unrecognised value such as "X" gives Undefined. Each update
                // overwrites the previous one on the same work instruction.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject( WorkInstruction.class, context );
                Map<MetafieldId, ?> updateValue =  Collections.singletonMap( WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "1" );
                DomainModelTestUtil.update( workInstruction, updateValue, context );
                assertEquals( Wstype_TETruckPosition.Front, converter.getTruckPosition( workInstruction ) );
                updateValue =  Collections.singletonMap( WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "3" );
                DomainModelTestUtil.update( workInstruction, updateValue, context );
                assertEquals( Wstype_TETruckPosition.Aft, converter.getTruckPosition( workInstruction ) );
                updateValue =  Collections.singletonMap( WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "2" );
                DomainModelTestUtil.update( workInstruction, updateValue, context );
                assertEquals( Wstype_TETruckPosition.Centre, converter.getTruckPosition( workInstruction ) );
                updateValue =  Collections.singletonMap( WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "X" );
                DomainModelTestUtil.update( workInstruction, updateValue, context );
                assertEquals( Wstype_TETruckPosition.Undefined, converter.getTruckPosition( workInstruction ) );
            }
        };
        template.initAndExecute();
    }
}
