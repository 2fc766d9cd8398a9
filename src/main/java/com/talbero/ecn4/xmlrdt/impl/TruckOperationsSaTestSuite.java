/*
 * Checks `TruckOperations.isMoveKindAllowedToParkTruck` for a truck that has been driven, by XML
 * RDT messages, to a transfer-zone row. Everything runs inside a `CacheTemplate`. First it seeds
 * the yard model, a chassis, and work instructions. Then it logs truck 724 in, makes it available,
 * and walks it through the fetch-trailer, empty-to-origin and empty-at-origin forms, asserting the
 * job step state after each one. Each helper relies on the state the previous message left, so the
 * calls must stay in the order the test makes them.
 */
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
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/** Tests the truck operations business logic */
public class TruckOperationsSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    @Test
    public void testisMoveKindAllowedToParkTruck(){

        // The anonymous template body only runs when `initAndExecute` is called at the end of the
        // test, against a cache bootstrapped with the default configuration.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // Data has to be seeded before login, because the dispatch assertion below expects
                // the first work instruction to already exist.
                prepareData(context);

                prepareAndLoginTruck(_cheTruckNaturalKey, context);

                //Should receive a work job and want to fetch trailer first
                assertReceiveJobOn724RequiringChassisFetch(context);

                //Ack the trailer fetch
                assert724AcknowledgesPullingChassis(context);

                //send 724 to pick up laden container
                assertDriveEmptyToRow(context);

                // The truck is looked up again by natural key so its key can be passed to the
                // parking check.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheTruckNaturalKey, context);
                assertNotNull(che);

                // With this property set to true, the allowed-move-kind flags stored on the park
                // position are actually consulted.
                System.setProperty("com.talbero.ecn4.equipment.VALIDATE_MOVE_KIND_ON_LSTP_UTR_PARK", "true");

                // All nine flags are T, so whatever move kind the current job has is allowed and
                // the call returns true.
                setMoveKindsAllowed("L27A01","TTTTTTTTT",context);
                assertTrue(TruckOperations.isMoveKindAllowedToParkTruck(che.getNaturalKey(),"L27A01", context));

                // Only the fourth flag is changed to F. The expected exception names move kind
                // YARD, so with validation on, that flag is the one that rejects this job.
                setMoveKindsAllowed("L27A01","TTTFTTTTT",context);
                try{
                    TruckOperations.isMoveKindAllowedToParkTruck(che.getNaturalKey(),"L27A01", context);
                    // Reached only if the call returned instead of throwing.
                    fail();
                }catch(Exception e){
                    assertEquals("Park position L27A01 is not allowed for move kind : YARD",e.getMessage());
                }

                // With the property false, the same T/F pattern that threw above must now return
                // true, showing the flags are ignored.
                System.setProperty("com.talbero.ecn4.equipment.VALIDATE_MOVE_KIND_ON_LSTP_UTR_PARK", "false");

                setMoveKindsAllowed("L27A01","TTTTTTTTT",context);
                assertTrue(TruckOperations.isMoveKindAllowedToParkTruck(che.getNaturalKey(),"L27A01", context));

                setMoveKindsAllowed("L27A01","TTTFTTTTT",context);
                assertTrue(TruckOperations.isMoveKindAllowedToParkTruck(che.getNaturalKey(),"L27A01", context));
            }
        };

        template.initAndExecute();
    }

    /**
     * Builds the yard state the dispatch relies on: a transfer-zone association, a chassis, two
     * work instructions with assigned chassis ids, and a transfer instruction ending at L27A01.A.
     */
    private void prepareData(final IEcn4Context inContext) {
        // Associates stack block M27 with transfer-zone block L27. The park position L27A01 and
        // the transfer destination L27A01.A both lie in L27.
        setTransferZoneAssociation("M27", "L27", inContext);
        // Creates the container that `prepareChassis` then turns into a chassis, placed at PARK2.
        WorkFlowTestUtil.createNewContainer(inContext, 9998L, _chassisNaturalKey1, "PARK2");
        prepareChassis(_chassisNaturalKey1, inContext);

        Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
        wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 2);
        wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
        // This chassis id must match the CHASSIS attribute sent when truck 724 acknowledges the
        // trailer fetch.
        wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");

        DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, inContext);

        // Moves the first container from M27F35.A to 303A01.A under the first work instruction.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1,
                "303A01.A", inContext);

        // The transfer instruction uses move number 1, below the first instruction's move number
        // 2.
        WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _transferWorkInstructionKeyHolder1, 1, (double) 1, "L27A01.A", inContext);

        // The second instruction, on container 2, gets move number 3 and chassis CHZ00000002.
        Map<MetafieldId, Object> wiValues2 = new HashMap<MetafieldId, Object>();
        wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 3);
        wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
        wiValues2.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000002");

        DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues2, inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303B01.A", _workInstructionKeyHolder2,
                "M27F05.A", inContext);

        // Setting the container's CHASSIS field records container 2 as sitting on the second
        // chassis.
        Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
        containerValues.put(ContainerArgoBizMetafield.CHASSIS, _chassisNaturalKey2.value());
        DomainModelTestUtil.update(_containerNaturalKey2, containerValues, inContext);
    }

    /**
     * Sets equipment type 40CZ and qualified type 'C', then asserts that `isChassis` reflects the
     * two updates.
     */
    private void prepareChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext) {

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
        assertNotNull(container);

        DomainModelTestUtil.update(container,
                Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container,
                Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

        assertTrue(container.isChassis());
    }

    /**
     * Three steps in order: set kind and mode, log in, then become available without a trailer.
     */
    private void prepareAndLoginTruck(@NotNull final CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {

        prepareTruck(inEqid, inContext);
        loginEquipment(inEqid, inContext);
        becomeAvailableTruckEquipmentNoChassisAttached(inEqid, inContext);
    }

    private void prepareTruck(CheNaturalKey inEqid, IEcn4Context inContext) {

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
        assertNotNull(che);
        // The fields are written by name. The enum ordinals are passed as long values.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

    }

    private void loginEquipment(@NotNull final CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {

        // Login with AVAL='L' in pool UNASSIGNED. Only a non-null reply is checked.
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);

        assertNotNull(outputMessage);
    }

    /**
     * Dispatching the first work instruction to 724 must return the fetch-trailer form. It must
     * also leave the truck heading to the row to collect the container.
     */
    private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {

        // After dispatch, 724 is expected to be asked to fetch a trailer first
        assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), "/message[@formId=\'FORM_TRUCK_FETCH_TRAILER\']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        Assert.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    private void assert724AcknowledgesPullingChassis(IEcn4Context inContext) throws Exception {

        // Action U at 303A, carrying CHZ00000001, confirms the trailer pickup. The reply must be
        // the empty-to-origin form.
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                "  <che CHID='724' action='U'>" +
                "    <position PPOS='303A' CHASSIS='CHZ00000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId=\'FORM_TRUCK_EMPTY_TO_ORIGIN\']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        // The job step does not advance on the trailer acknowledgement.
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum()); // still
    }

    private void assertDriveEmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {

        // Action B at L27A01.A reports arrival at the origin row. This moves the job step to
        // AT_ROW_TO_COLLECT_CNTR, the state in which the parking check is exercised.
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='L27A01.A'/>" +
                "  </che>" +
                "</message>";


        assertMessageRequestResponseXPath(inputMsg, "/message[@formId=\'FORM_TRUCK_EMPTY_AT_ORIGIN\']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        // Blocks the test thread for five seconds before returning.
        TimeUnit.SECONDS.sleep(5);
    }

    /**
     * Adds a stack-block to transfer-zone-block record to the yard model's association manager.
     */
    private void setTransferZoneAssociation(@NotNull final String inStackBlock, @NotNull final String inTZBlock,
                                            @NotNull final IEcn4Context inContext) {
        final IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        // This Java assert only runs when assertions are enabled in the JVM.
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    /**
     * Reports the truck as available (AVAL='A') with TRAL='N'.
     */
    private void becomeAvailableTruckEquipmentNoChassisAttached(@NotNull final CheNaturalKey inEqid, IEcn4Context inContext) {

        // TRAL='N' so the Ecn4 CHE object does not register a chassis
        final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='N'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        final Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Truck key 724 matches the CHID written literally into the fetch-trailer and empty-to-origin
     * messages.
     */
    private final CheNaturalKey _cheASCNaturalKey = CheNaturalKey.get("51");
    private final CheNaturalKey _cheTruckNaturalKey = CheNaturalKey.get("724");
    private final CheNaturalKey _cheTruckNaturalKey1 = CheNaturalKey.get("725");
    private final CheNaturalKey _cheRMGNaturalKey = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _chassisNaturalKey1 = ContainerNaturalKey.get("CHZ00000001");
    private final ContainerNaturalKey _chassisNaturalKey2 = ContainerNaturalKey.get("CHZ00000002");

    /**
     * Key holders 1 and 2 are the work instructions updated in `prepareData`. The transfer key
     * identifies the instruction ending at L27A01.A.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _transferWorkInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-999999L);
    private static final Logger LOGGER = Logger.getLogger(TruckOperationsSaTestSuite.class);

}
