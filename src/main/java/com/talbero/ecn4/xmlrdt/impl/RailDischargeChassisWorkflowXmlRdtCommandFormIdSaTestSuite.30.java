package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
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
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private void prepareChassis(@NotNull String inEquipmentID, @NotNull String inLocSlot, @NotNull IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "C40"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
        assertTrue(container.isChassis());
        DomainModelTestUtil.updateContainerPosition(container.getNaturalKey(), inLocSlot, inContext);

    }

    private void truckArrivesAtRailTZWithChassis(@NotNull String inRailTzSlot, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
        //Truck arrives at RailDestTZ
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='150' action='B'>" +
                "    <position PPOS='" + inRailTzSlot + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
    }

    private void dispatchTruckToPrePosMove(@NotNull IEcn4Context inContext) throws Exception {

        //dispatch the truck to the chassis work instruction
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder2), _containerNaturalKey2);
        assertNotNull(workAssignment);
        //Evaluate the prepositioned truck position
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//position[@PPOS='R0173']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//position[@PPOS='269A01']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//position[@pullable='Y']", inContext);
    }

    private void truckPullsChassis(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg;
        inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='150' action='U'>" +
                "    <position PPOS='YARD' CHASSIS='TEST0000002' />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
        assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//position[@PPOS='R0173']", inContext);
    }

    private void assert150ParkAndWaitUnLadenChassisAtTP(IEcn4Context inContext) throws Exception {
        String inputMsg;
        inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='15'>" +
                "  <che CHID='150' action='ParkAndWait'>" +
                "      <position PPOS='R0173'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
        assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
        CheECState cheECState = che.getCheECState();
        assertNotNull(cheECState);
        assertEquals(JobStepStatus.AT_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
        boolean hasTrailer = cheECState.isTrailerAttached();
        assertTrue(hasTrailer);
        String chassisID = cheECState.getAttachedChassisId();
        assertEquals("TEST0000002", chassisID);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        assertNotNull(wi);
        WorkExecution we = wi.getWorkExecution();
        assertNotNull(we);
        assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());
        Container chassis = wi.getContainer();
        assertNotNull(chassis);
        assertTrue(chassis.isChassisLike());
        assertEquals("R0173", chassis.getLocSlot());
        String truckPosition = che.getCheECState().getLastPosition();
        assertEquals("Y:R0173", truckPosition);

    }


    private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
        String inputMsg;
        inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        //See the job for TEST0000001
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//job//container[@EQID='TEST0000001']", inContext);
    }

    private void doDriveEmptyToRow(@NotNull String inOriginLocSlot, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg;


        inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='150' action='B'>" +
                "    <position PPOS='" + inOriginLocSlot + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
    }

    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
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

    public static final Character LOC_TYPE_RAIL = 'R';
    public static final Character LOC_TYPE_YARD = 'Y';
    private static final String CHASSIS_YARD_POSITION = "269A01.A";

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
    private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");
    private final ContainerNaturalKey _containerNaturalKey7 = ContainerNaturalKey.get("TEST0000007");
    private final CheNaturalKey _cheASCNaturalKey = CheNaturalKey.get("51");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(-1126586084L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder5 = WorkInstructionKeyHolder.get(-1126586085L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder6 = WorkInstructionKeyHolder.get(9999L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder7 = WorkInstructionKeyHolder.get(9997L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder55 = WorkInstructionKeyHolder.get(9998L);


    protected JdbcTemplate _db;
    private static final Logger LOGGER = Logger.getLogger(RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite.class);

}
