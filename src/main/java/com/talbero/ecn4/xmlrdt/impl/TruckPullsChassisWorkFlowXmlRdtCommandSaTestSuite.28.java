package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.EqUnitRoleEnum;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Counter for marryContainersToChassis. Each test instance starts at 0, and each call
     * increments it before use.
     */
    private long _unitComboID = 0;

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    private void prepareCassette(@NotNull String inEquipmentID,
                                 IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        // The equipment type and the qualifier are set in two separate updates. The
        // isCassette/isChassis assert after them checks the combined result: qualifier 'S' gives a
        // cassette and 'C' gives a chassis.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                Character.valueOf('S')), inContext);
        assertTrue(container.isCassette());
    }

    private void prepareChassis(@NotNull String inEquipmentID,
                                IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                Character.valueOf('C')), inContext);
        assertTrue(container.isChassis());
    }

    private void prepare20footChassis(@NotNull String inEquipmentID,
                                      IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        // Type CT20 with qualifier 'C' still gives a chassis. Only the type code differs from
        // prepareChassis.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "CT20"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                Character.valueOf('C')), inContext);
        assertTrue(container.isChassis());
    }

    /**
     * This is the same as prepareNominatedChassis except that the equipment qualifier is 'S', so
     * the unit must report isCassette() rather than isChassis().
     */
    private void prepareNominatedCassette(@NotNull ContainerNaturalKey inChassisKey,
                                          @NotNull ContainerNaturalKey inContainerKey,
                                          @NotNull IKeyHolder<WorkInstruction> inWorkInstructionKey,
                                          @NotNull CheNaturalKey inCheNaturalKey,
                                          IEcn4Context inContext) {

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inChassisKey, inContext);
        assertNotNull(chassis);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                Character.valueOf('S')), inContext);
        assertTrue(chassis.isCassette());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        CheECState cheEcState = che.getCheECState();
        assertNotNull(cheEcState);
        // Setting CHASSIS_FETCH_REQ to "Y" on the CHE means the truck has to fetch a chassis. The
        // container is then reserved for that CHE and flagged in USERB, and the work instruction
        // names the chassis. All four updates are needed for the nominated flow.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheECStateBizMetafield.CHASSIS_FETCH_REQ, "Y"), inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerKey, inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.RESERVED_FOR_CHE_ID, che.getCheId()), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.USERB, "Y"), inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKey.getKey(), inContext);
        assertNotNull(workInstruction);
        DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, chassis.getEquipmentId()), inContext);
    }

    private void prepareNominatedChassis(@NotNull ContainerNaturalKey inChassisKey,
                                         @NotNull ContainerNaturalKey inContainerKey,
                                         @NotNull IKeyHolder<WorkInstruction> inWorkInstructionKey,
                                         @NotNull CheNaturalKey inCheNaturalKey,
                                         IEcn4Context inContext) {

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inChassisKey, inContext);
        assertNotNull(chassis);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                Character.valueOf('C')), inContext);
        assertTrue(chassis.isChassis());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        CheECState cheEcState = che.getCheECState();
        assertNotNull(cheEcState);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheECStateBizMetafield.CHASSIS_FETCH_REQ, "Y"), inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerKey, inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.RESERVED_FOR_CHE_ID, che.getCheId()), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.USERB, "Y"), inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKey.getKey(), inContext);
        assertNotNull(workInstruction);
        DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID,
                chassis.getEquipmentId()), inContext);
    }

    private void marryContainersToChassis(@NotNull Container inChassis, @NotNull IEcn4Context inContext, @NotNull Container... inContainers) {
        // Each call takes a fresh combo id, starting at 1 because the field starts at 0. The
        // chassis and every container passed in share that id, so two calls never merge their
        // units into one combo.
        _unitComboID++;
        for(final Container inContainer : inContainers) {
            // The combo id is written by field name through Ecn4Util.setValue, which bypasses
            // DomainModelTestUtil.update. A rename of "_unitCombo" or "_eqUnitRole" in Container
            // breaks this helper only at run time.
            Ecn4Util.setValue(inContainer, "_unitCombo", _unitComboID);
            DomainModelTestUtil.update(inContainer, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inChassis.getEquipmentId()), inContext);
        }
        Ecn4Util.setValue(inChassis, "_unitCombo", _unitComboID);
        // The chassis gets the CARRIAGE role, stored as the Long form of the enum's serial value.
        // The containers keep their role and only point at the chassis through the CHASSIS field.
        Ecn4Util.setValue(inChassis, "_eqUnitRole", Long.valueOf(EqUnitRoleEnum.CARRIAGE.toSerialValue()));
    }

    @Test
    public void testTruckPullLadenChassisAndProgressUpdateByPDS() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException {
                IEcn4Context context = inBootstrap.getContext();
                // Order matters here. The container is mounted and placed at 293A05 before
                // prepareChassis retypes "TEST0000001" as a chassis, and both happen before the
                // work instruction is built from that slot.
                mountContainerOntoChassis(context);

                prepareTrucks(context);
                prepareChassis("TEST0000001", context);

                // Both yard blocks are set to type 3 before any dispatch, since the truck flow
                // below expects them. The value 3 is passed through as it stands.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(container);

                prepareWorkInstructions(context);

                // The first dispatch must land the truck on the empty-to-origin form, and in the
                // job step for driving to the row to collect.
                assertReceiveJobOnTruck("724", "FORM_TRUCK_EMPTY_TO_ORIGIN", context);

                // The pull at the origin 293A05 moves the truck to the laden-to-destination form.
                // The position update at 293A06, the work instruction's destination, then gives
                // the laden-at-destination form.
                pullChassis("724", "293A05", "FORM_TRUCK_LADEN_TO_DEST", context);
                updatePositionUpdate("724", "293A06", "FORM_TRUCK_LADEN_AT_DEST", context);
            }

            // This local copy hides the outer prepareChassis of the same signature and uses
            // TestCase asserts. The effect is the same: type BC40 with qualifier 'C', so
            // isChassis() must hold.
            private void prepareChassis(@NotNull String inEquipmentID,
                                        IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                        Character.valueOf('C')), inContext);
                TestCase.assertTrue(container.isChassis());
            }

            private void mountContainerOntoChassis(IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // "TEST0000001" is mounted on chassis "TEST0000004" and placed at 293A05, which is
                // the origin slot used for the move and the pull.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);
                Map<MetafieldId, Object> mapC = new HashMap<>();
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
            }

            private void prepareWorkInstructions(IEcn4Context inContext) {
                // The move runs from 293A05 to 293A06 under the fixed work instruction key. The
                // following updates then make it a YARD move, number 1, in the "yard-Admin" queue,
                // so dispatch can find it for the truck.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "293A05", _workInstructionKeyHolder1, "293A06", inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
                TestCase.assertNotNull(workQueue);

                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1)), inContext);
            }

            private void assertReceiveJobOnTruck(String inTruckId, String inExpectedForm, IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException {
                assertFormAfterDispatchXpath(CheNaturalKey.get(inTruckId), Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='" + inExpectedForm + "']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
                TestCase.assertNotNull(che);
                // The job step is checked only for the empty-to-origin form; other forms assert
                // just the formId.
                if ("FORM_TRUCK_EMPTY_TO_ORIGIN".equals(inExpectedForm)) {
                    TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum()); // Should be in the right JobStep
                }
            }

            private void updatePositionUpdate(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
                // Builds a type-2630 ProgressUpdate for the truck at PPOS inLocation; the response
                // must carry the expected formId, here the arrival form once the truck reports the
                // work instruction's destination slot.
                String inputMsg = "<message type='2630'  MSID='8'>  <che CHID='" + inTruckId + "' action='ProgressUpdate'>    <position PPOS='" + inLocation + "' />  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
            }

            private void pullChassis(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
                // Step one of the pull: a type-2630 Pull with JPOS='CTR' at the origin slot. The
                // only check is that the reply reports no error; the form change is checked by the
                // follow-up message.
                String inputMsg = "<message type='2630'  MSID='8'>  <che CHID='" + inTruckId + "' action='Pull'>    <position PPOS='" + inLocation + "' JPOS='CTR'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

                // Step two sends a type-2609 message that asks for the truck's current form. The
                // CHID is fixed to "724" rather than taken from inTruckId, so this helper only
                // holds for that truck.
                final String s = "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(s, "/message[@formId='" + inExpectedForm + "']", inContext);

                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckId), inContext);
                TestCase.assertNotNull(che1);
                // After the pull the truck must record a specific trailer, and the attached
                // chassis id must equal the container key "TEST0000001". That container was made a
                // chassis by prepareChassis, so the pulled unit is the chassis itself.
                final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals(_containerNaturalKey1.toString(), che1.getECState().getAttachedChassisId());
            }
        }.initAndExecute();
    }

}
