package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class LocalXdStandardMessageStreamProviderSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Request codes sent as strings; each case uses its own distinct value.
    private static final String YC_REQUEST_FIND_POS_USING_ALLOC = "1";
    private static final String YC_REQUEST_REFINE_PLANNED_POS = "2";
    private static final String YC_REQUEST_FIND_POS_FOR_YARD_SHIFT = "3";
    private static final String YC_REQUEST_DECK_ON_DISPATCH = "4";
    private static final String YC_REQUEST_DROP_FLOATING_POSITION = "5";

    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext){
        String inputMsg = "" +
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        final Document outputMessage =  sendRequest(inputMsg, inContext);

        assertNotNull(outputMessage);
    }

    private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        final Document outputMessage =  sendRequest(inputMsg, inContext);

        assertNotNull(outputMessage);
    }


    private void preparePriorYardMove(IEcn4Context inContext) {
        WorkInstruction priorYardWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(priorYardWI);

        // The work instruction becomes a YARD move before prepareMove sets its from and to
        // positions.
        DomainModelTestUtil.update(priorYardWI, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                WorkInstructionMoveKind.YARD.name()), inContext);

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.B", _workInstructionKeyHolder1, "303A15.B", inContext);
        // Marks the yard work instruction as a definite move after prepareMove, so the later
        // update is not overwritten by it.
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, true), inContext);

    }

    private void prepareVesselLoadMove(IEcn4Context inContext) {
        // A work execution is created for the new key before the work instruction, so the
        // instruction has one to attach to.
        DomainModelTestUtil.createNewWorkExecution(inContext, _newWorkInstructionKeyHolder.getKey());
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
        assertNotNull(workQueue);

        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // The value types are deliberate: long for SEQUENCE and OBJECT_VERSION, double for
        // MOVE_NUMBER.
        values.put(WorkInstructionBizMetafield.SEQUENCE, 2l);
        values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2d);
        // Ties the load instruction to the "yard-Admin" work queue, which the assert above
        // requires to exist.
        values.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey());
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 1l);
        values.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name());

        DomainModelTestUtil.createNewWorkInstruction(inContext, _newWorkInstructionKeyHolder.getKey(), values);
        WorkInstruction loadWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _newWorkInstructionKeyHolder.getKey(), inContext);
        assertNotNull(loadWI);

        // Uses the same container and source slot as preparePriorYardMove, so both moves compete
        // for TEST0000001 at 331A04.B.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.B",  _newWorkInstructionKeyHolder, "298A04.B", inContext);
    }

    private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
        // The same poll is sent twice; the second reply must still name the container, so the
        // first poll must not consume the dispatched job.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        // After dispatch and polling, the CHE is expected to be heading empty to the row, matching
        // the FORM_EMPTY_TO_ORIGIN reply.
        assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Must run after assertReceiveJob: it acts on the job dispatched to CHE 720 and expects the
    // slot 332B04.A that the laden-to-destination reply carries.
    private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        // Each assertMessageRequestResponseXPath call sends inputMsg again, so the second call
        // checks the reply to a repeated drive-empty message, not the same response.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='332B04.A']", inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        // Uses a Java assert rather than assertEquals, so this check runs only when the JVM has
        // assertions enabled (-ea); without that flag a wrong slot passes silently.
        assert workInstruction != null && "332B04.A".equals(workInstruction.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Must follow assertDriveEmptyToRow, because it sends the FORM_LADEN_TO_DEST form that the
    // previous step's reply put the CHE in.
    private void assertDriveLadenToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
    }

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    // Fixed negative keys, so the tests look up work instructions that the base fixture or this
    // class creates under these exact keys.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    // Key used for the load instruction created in prepareVesselLoadMove; it must differ from the
    // two fixture keys.
    private final IKeyHolder<WorkInstruction> _newWorkInstructionKeyHolder = WorkInstructionKeyHolder.get(-50000L);
}
