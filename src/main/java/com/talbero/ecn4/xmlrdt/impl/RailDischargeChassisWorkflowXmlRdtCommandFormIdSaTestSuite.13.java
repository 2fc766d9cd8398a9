package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertFalse;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

/**
 *
 * Test of Rail Discharge Chassis workflow via XmlRdtCommandFormId requests
 *
 */
@Test(groups={"xmlrdt"})
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136l);

    @Test
    public void testChassisPrepositionInRailTzSlot() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                //Set up railTZ.
                WorkFlowTestUtil.setYardBlockType("AF",  3, context);
                prepareMoves(inBootstrap, context);
                prepareChassis("TEST0000002", context);
                prepareTrucks(context);
                dispatchTruckToPrePosMove(context);
                doDriveEmptyToRow(context);
                truckPullsChassis(context);
                truckArrivesAtRailTZWithChassis(context);
                assert150ParkAndChassisInventoriedToRailTZ(context);
            }

            private void prepareMoves(Ecn4Bootstrap bootstrap, IEcn4Context context) {

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173", context);
                assertContainerPlan( _containerNaturalKey2, true, context);
                // Update the Containers workqueue to be "Rail Queue"
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        WorkQueueNaturalKey.get("Rail Queue"), bootstrap.getContext());
                assertNotNull(workQueue);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), context);
                // Make it the 0.5 move
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 0.5d), context);
                // Put a chassis on it.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), context);

                // Clear the fetch state and turn it into a yard move in the "yard-Admin" queue.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);
                workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        WorkQueueNaturalKey.get("yard-Admin"), bootstrap.getContext());
                assertNotNull(workQueue);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), context);
            }

            private void prepareChassis(@NotNull String equipmentID, IEcn4Context context) {
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        ContainerNaturalKey.get(equipmentID), context);
                assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), context);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), context);
                assertTrue(container.isChassis());

                DomainModelTestUtil.updateContainerPosition(container.getNaturalKey(), "269A01.A", context);
            }

            private void prepareTrucks(IEcn4Context context) {
                final String[] equipmentIds = new String[]{ "150" };
                for (String eqid : equipmentIds) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), context);
                    assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, context);
                    becomeAvailableTruckEquipment(eqid, context);
                }
            }

            private void becomeAvailableTruckEquipment(@NotNull String eqid, IEcn4Context context) {
                String MESSAGE_TRUCK_UNAVAILABLE = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + eqid + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(MESSAGE_TRUCK_UNAVAILABLE, context);

                assertNotNull(outputMessage);
            }

            private void dispatchTruckToPrePosMove(@NotNull IEcn4Context context) throws Exception {

                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(context);
                WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"),
                        Arrays.asList(_workInstructionKeyHolder2), _containerNaturalKey2);
                assertNotNull(workAssignment);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='R0173']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='269A01']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@pullable='Y']", context);

            }

            private void doDriveEmptyToRow(@NotNull IEcn4Context context) throws Exception {
                String MESSAGE_TRUCK_EMPTY_TO_ROW = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='269A01.A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(MESSAGE_TRUCK_EMPTY_TO_ROW, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", context);
            }

            private void truckPullsChassis(@NotNull IEcn4Context context) throws SAXException, IOException, XpathException {
                String MESSAGE_TRUCK_EMPTY_AT_ROW = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='U'>" +
                        "    <position PPOS='YARD' CHASSIS='TEST0000002' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(MESSAGE_TRUCK_EMPTY_AT_ROW, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='R0173']", context);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                assertNotNull(wi);
                WorkExecution we = wi.getWorkExecution();
                assertNotNull(we);
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());
                Container chassis = wi.getContainer(); //TEST0000002
                assertNotNull(chassis);
                assertTrue(chassis.isChassisLike());
            }

            private void truckArrivesAtRailTZWithChassis(@NotNull IEcn4Context context) throws SAXException, IOException, XpathException {
                String message = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='R01'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(message, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", context);
            }


            private void assert150ParkAndChassisInventoriedToRailTZ(IEcn4Context context) throws Exception {
                String parkRequest = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='15'>" +
                        "  <che CHID='150' action='Park'>" +
                        "      <position PPOS='R0173'/>" +
                        "  </che>" +
                        "</message>";
                String parkResponseXPath = "/message[@formId='FORM_TRUCK_IDLE']";
                assertMessageRequestResponseXPath(parkRequest, parkResponseXPath, context );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), context);
                assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                assertNotNull(cheECState);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                // assert that the chassis has been detached.
                boolean hasTrailer = cheECState.isTrailerAttached();
                assertFalse(hasTrailer);
                String chassisID = cheECState.getAttachedChassisId();
                assertEquals("", chassisID);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                assertNotNull(wi);
                WorkExecution we = wi.getWorkExecution();
                assertNotNull(we);
                assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
                Container chassis = wi.getContainer(); //TEST0000002
                assertNotNull(chassis);
                assertTrue(chassis.isChassisLike());
                assertEquals("R0173", chassis.getLocSlot());
                String truckPosition = che.getCheECState().getLastPosition();
                assertEquals("Y:R0173", truckPosition);
            }

        };
        template.initAndExecute();
    }
}
