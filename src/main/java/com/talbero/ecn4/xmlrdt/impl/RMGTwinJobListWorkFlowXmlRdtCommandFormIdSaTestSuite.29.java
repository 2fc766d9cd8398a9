package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.IEcn4Context;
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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
    // These key holders are fixed work instruction keys that the setup methods look up. The values
    // must match the keys in the test data, and 9997 must match the key passed to
    // createContainerAndWorkInstruction.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);

    // Sends a dispatch accept for one container on CHE 721, then checks that the work list holds
    // exactly that one job and that the container sits at the expected slot. The che id and MSID
    // are fixed, so the equipment must already be logged in under CHE 721.
    private void dispatchSingleContainerFromFormDischarge(@NotNull IEcn4Context inContext, @NotNull String inContainer, @NotNull String inContainerPosition) throws Exception {

        String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                + "  <che CHID='721' action='A'>"
                + "    <container EQID='" + inContainer + "'/>"
                + "  </che>"
                + "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work/job/container[@EQID='" + inContainer + "']", inContext);

        // The count of 1 proves that only the dispatched container is on the work list; a twin
        // partner would raise it to 2.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "/message/che/work[@count='1']", inContext);

        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainer), inContext);
        assertNotNull(container);
        assertEquals(inContainerPosition, container.getContainerPosition().getLocSlot());
    }

    // Completes the twin discharge on CHE 721 for containers 1 (FWD) and 2 (AFT), then checks
    // where each container ended up. Containers 1 and 2 must already have twin work instructions,
    // as set up by prepareVesselDischargeMoves.
    private void completeDischargeMoveFromVesselToYard(@NotNull IEcn4Context inContext, @NotNull String inFwdContainerPos, @NotNull String inAftContainerPos) throws Exception {

        // Both positions must be blank to take the no-position branch; if only one is blank, the
        // message is sent with an empty PPOS for that container and the later assertions compare
        // against that blank value.
        boolean isContainerPosAreBlank = StringUtils.isBlank(inFwdContainerPos) && StringUtils.isBlank(inAftContainerPos);

        if (!isContainerPosAreBlank) {

            String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>"
                    + "  <che CHID='721' action='C'>"
                    + "    <container EQID='TEST0000001'>"
                    + "       <position PPOS='" + inFwdContainerPos + "' JPOS='FWD'/>"
                    + "    </container>"
                    + "    <container EQID='TEST0000002'>"
                    + "       <position PPOS='" + inAftContainerPos + "' JPOS='AFT'/>"
                    + "    </container>"
                    + "  </che>"
                    + "</message>";
            // Completing both twin containers in one message is expected to return the job list
            // form rather than the dispatch form.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        } else {

            // This string is built but not sent; the call below repeats the same message inline,
            // so edits must be made to the inline copy to change what is sent.
            String inputMsgWithEmptySlots = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>"
                    + "  <che CHID='721' action='C'>"
                    + "    <container EQID='TEST0000001'>"
                    + "    </container>"
                    + "    <container EQID='TEST0000002'>"
                    + "    </container>"
                    + "  </che>"
                    + "</message>";

            assertMessageRequestResponseXPath("<message type='2630' MSID='27' formId='FORM_DISPATCH'>"
                    + "  <che CHID='721' action='C'>"
                    + "    <container EQID='TEST0000001'>"
                    + "    </container>"
                    + "    <container EQID='TEST0000002'>"
                    + "    </container>"
                    + "  </che>"
                    + "</message>", "/message[@formId='FORM_JOB_LIST']", inContext);
        }

        // The follow-up 2609 request checks that the completion left no error message on CHE 721
        // before the container positions are checked.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        final Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(fwdContainer);

        final Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
        assertNotNull(aftContainer);

        // With no PPOS sent, the containers must land on the slots chosen by the server, so the
        // expected slots are fixed here rather than taken from the arguments. The forward
        // container (TEST0000001) is expected at MC10517.1 and the aft one (TEST0000002) at
        // MC10317.1.
        if (isContainerPosAreBlank) {
            assertEquals("MC10517.1", fwdContainer.getContainerPosition().getLocSlot());
            assertEquals("MC10317.1", aftContainer.getContainerPosition().getLocSlot());
        } else {
            assertEquals(inFwdContainerPos, fwdContainer.getContainerPosition().getLocSlot());
            assertEquals(inAftContainerPos, aftContainer.getContainerPosition().getLocSlot());
        }
    }

    // Sets up a twin discharge, with containers 1 and 2 at vessel slots 05082 and 05083 and their
    // work instructions going to the given yard positions. TWIN_INTENDED_FETCH marks both work
    // instructions as one twin fetch.
    private void prepareVesselDischargeMoves(IEcn4Context inContext, @NotNull String inFwdContainerPos, @NotNull String inAftContainerPos) {

        // 1.1 Set Container 1 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "05082", inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

        // 1.2 Set Container 2 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "05083", inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

        // 2. Add Twin Work instructions for container 1 and 2
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, inFwdContainerPos, WORK_INSTRUCTION_KEY_HOLDER_2, inAftContainerPos, inContext);

        // Both work instructions get the same prioritization value so that neither is ordered
        // ahead of the other on the job list.
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

        // To test the twin logic
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap((MetafieldId) WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, (Object) true), inContext);

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap((MetafieldId) WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, (Object) true), inContext);

        // The same map is applied to both work instructions, so they share location type Y, move
        // kind DSCH and location TESTVSL.
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, map, inContext);
    }

    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            // Writes the fields directly and stores each enum as its ordinal widened to long.
            // Reordering CheKind or CheOperatingMode would change the stored values.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            // A maximum of 2 TEU lets the truck carry a twin pair.
            Ecn4Util.setValue(che, "_maximumTeu",  (long) 2);
            // Login must come before the availability message, because both are sent for the same
            // CHID in this order.
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }


    // Turns an existing container record into a chassis so that it can be passed as the TRAL value
    // when a truck becomes available.
    private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);

        // Make the container as a Chassis
        DomainModelTestUtil.update(container, Collections.singletonMap((MetafieldId) ContainerArgoBizMetafield.EQUIPMENT_TYPE, (Object) "BC40"), inContext);
        // The type code and the Q equipment type are both set before isChassis is checked; the
        // assertion shows that together they mark the container as a chassis.
        DomainModelTestUtil.update(container, Collections.singletonMap((MetafieldId) ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, (Object) 'C'), inContext);

        assertTrue(container.isChassis());
    }

    // Same as prepareTrucks, except that each truck reports the given chassis in TRAL instead of
    // 'Y'.
    private void prepareTrucksWithChassisAttached(IEcn4Context inContext, String inChassis, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_maximumTeu", (long) 2);
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipmentWithChassis(eqid, inChassis, inContext);
        }
    }

    // Sends the availability message with AVAL='A' and TRAL='Y'; only the presence of a response
    // is checked, not its content.
    private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='" + inEqid + "' TRAL='Y'>"
                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void becomeAvailableTruckEquipmentWithChassis(@NotNull String inEqid, String inChassis, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='" + inEqid + "' TRAL='" + inChassis + "'>"
                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "  <che CHID='" + inEqid + "'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Sets up a twin load from the given yard positions into vessel slots 05082 and 05083.
    // TWIN_INTENDED_PUT marks the pair as one twin put.
    private void prepareTwoLoadMovesVesselLoad(IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerPos) {

        // 1.1 Set Container 1 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, inFirstContainerPos, inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

        // 1.2 Set Container 2 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, inSecondContainerPos, inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

        // 2. Add Twin Work instructions for container 1 and 2
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_1, "05082", WORK_INSTRUCTION_KEY_HOLDER_2, "05083", inContext);

        // To test the twin logic
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap((MetafieldId) WorkInstructionBizMetafield.TWIN_INTENDED_PUT, (Object) true), inContext);

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap((MetafieldId) WorkInstructionBizMetafield.TWIN_INTENDED_PUT, (Object) true), inContext);


        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);

        // Location type V with move kind LOAD turns both work instructions into vessel loads to
        // TESTVSL.
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, map, inContext);

    }


    // Moves containers 1 and 2 and retypes their existing work instructions as vessel loads. No
    // twin work instructions, twin flags or priorities are created here, so any the earlier setup
    // left in place are kept.
    private void prepareVesselLoadMoves(IEcn4Context inContext, @NotNull String inFirstContainerPos, @NotNull String inSecondContainerPos) {

        // 1.1 Set Container 1 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, inFirstContainerPos, inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

        // 1.2 Set Container 2 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, inSecondContainerPos, inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_1, map, inContext);
        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_2, map, inContext);

    }


    // Sets up a twin load for containers 3 and 4. Container 4 is created here with work
    // instruction key 9997, which matches WORK_INSTRUCTION_KEY_HOLDER_4, so that key holder only
    // resolves after this call.
    private void prepareTwoLoadMovesVesselLoadForSwapCase(IEcn4Context inContext) {

        // 1.1 Set Container 3 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10717.1", inContext);
		// Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

        // 1.2 Create Container 4 with its work instruction
        WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10917.1");
		// Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

        // 2. Add Twin Work instructions for container 3 and 4
        WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "05084", WORK_INSTRUCTION_KEY_HOLDER_4, "05085", inContext);

        // To test the twin logic
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap((MetafieldId) WorkInstructionBizMetafield.TWIN_INTENDED_PUT, (Object) true), inContext);

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap((MetafieldId) WorkInstructionBizMetafield.TWIN_INTENDED_PUT, (Object) true), inContext);


        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_4, 'D', inContext);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_3, map, inContext);
        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_4, map, inContext);
    }


    // Moves container 1 and gives it a single work instruction to 05084. The move-kind map is
    // applied to key holder 3, not key holder 1.
    private void prepareTwoLoadMovesVesselLoadForSwapCase3(IEcn4Context inContext) {

        // 1.1 Set Container 1 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "MC10517.1", inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

        WorkFlowTestUtil.prepareSingleWorkInstruction(WORK_INSTRUCTION_KEY_HOLDER_1, "05084", inContext);

        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_3, map, inContext);
    }


    // Single (non-twin) load for container 3 to vessel slot 05084, for cases where only one
    // container takes part.
    private void prepareSingleLoadMovesVesselLoadForSwapCase(IEcn4Context inContext) {

        // 1.1 Set Container 3 position
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10717.1", inContext);
        // Verify source and destination of the container
        assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

        WorkFlowTestUtil.prepareSingleWorkInstruction(WORK_INSTRUCTION_KEY_HOLDER_3, "05084", inContext);

        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_3, 'D', inContext);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_3, map, inContext);
    }

}
