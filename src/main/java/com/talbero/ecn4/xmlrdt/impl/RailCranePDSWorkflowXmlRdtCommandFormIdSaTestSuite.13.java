package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests for rail crane workflows in the XML RDT command form handling: setup of transfer zones,
 * yard data and containers, and the checks for login, job list, dispatch and door direction.
 */
@Test(groups = "xmlrdt")
public class RailCranePDSWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    //--- Pre-assigned Natural Keys ---------------------------------
    private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("K32");
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
    private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * Keys of the work instructions that prepareJobs creates and prepareData later assigns to the
     * rail queue.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    //---------------------------------------------------------------

    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull final IEcn4Context inContext) {

        // The yard model is required here; the assert guards only when Java assertions are
        // enabled.
        final IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        assert yardModel != null;

        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        // The first argument is the stack block and the second the transfer zone block.
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        // Add the Transfer Zone Association
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    /**
     * Sends AVAL='A' for the given CHE and checks only that some reply came back.
     */
    private void assertBecomeAvailable(@NotNull String inEqid,
                                       @NotNull final IEcn4Context inContext) {

        //AVAL=A means become available
        String inputMsg =   "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                + "   <che CHID='" + inEqid + "'>"
                + "       <user AVAL='A' PGRM='CHE' LOGN='1234' />"
                + "   </che>"
                + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <container EQID='TEST0000002' JPOS='CTR' />"
                        + "  </che>"
                        + "</message>";

        // Confirming TEST0000002 at the center position moves the crane to the lifted dispatch
        // form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // Each check sends a fresh 2609 request for crane 720 and tests one XPath on the reply, so
        // the checks do not share a response.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000002']", inContext);
        // The job must show both the rail slot MYCAR1.AB2 and the yard position 330A04 set up in
        // prepareJobs.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='MYCAR1.AB2']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='330A04']", inContext);

        // After container 2 is lifted, the instruction for container 1 is expected to be
        // suspended.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);

        assertNotNull(workInstruction);
        assertTrue(workInstruction.isSuspended());
        
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
    }

    /**
     * Puts containers 1 and 2 on rail slots MYCAR1.AB1 and MYCAR1.AB2 and creates one work
     * instruction for each, before prepareData can look those instructions up.
     */
    private void prepareJobs(final IEcn4Context inContext) {

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "MYCAR1.AB1", inContext);
        ContainerPosition containerPos = container.getContainerPosition();
        assertNotNull(containerPos);
        // The rail location type is written straight into the position field after the position
        // update, so a later position update may need this set again.
        Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

        // The work instruction is prepared only after container 1 sits at MYCAR1.AB1, with
        // 330A06.A as its target.
        WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "330A06.A", inContext);

        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        assertNotNull(container2);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "MYCAR1.AB2", inContext);
        containerPos = container2.getContainerPosition();
        assertNotNull(containerPos);
        Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

        WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "330A04.A", inContext);
    }

    /**
     * Links crane 720 to pool K32 and the manual rail POW, puts both instructions on the rail
     * queue as rail discharges, and activates the POW's shift.
     */
    private void prepareData(final IEcn4Context inContext) {

        // Blocks AF and AG are given types before AF is tied to AG as its transfer zone.
        WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
        WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
        WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);
        // AF is the stack block and AG its transfer zone block.
        setTransferZoneAssociation("AF", "AG", inContext);

        // Get a Che and a Pool
        Che railCrane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        assertNotNull(railCrane);
        
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
        assertNotNull(pool);

        // Set the Pool on the Che
        DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        // Get the rail POW
        PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
        assertNotNull(railPOW);

        // The dispatch mode is stored as the ordinal of MANUAL packed into a Long, so reordering
        // that enum changes the stored value.
        DomainModelTestUtil.update(railPOW,
                Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
        DomainModelTestUtil.update(railPOW,
                Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, Boolean.TRUE), inContext);

        // Set the "Owner Pool" reference on the POW
        DomainModelTestUtil.update(railPOW,
                Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);

        // Set the POW on the Rail Crane
        DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);

        // Get the rail Work Queue
        WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);

        assertNotNull(railQueue);

        // Set the Work Queue on the Work Instructions
        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(wi1);
        DomainModelTestUtil.update(wi1,
                Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey()), inContext);
        // Set MOVE_KIND now rail discharge
        DomainModelTestUtil.update(wi1,
                Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

        // next work instruction
        WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        assertNotNull(wi2);
        DomainModelTestUtil.update(wi2,
                Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey()), inContext);
        // Set MOVE_KIND now rail discharge
        DomainModelTestUtil.update(wi2,
                Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

        // Now, make the rail POW's Work Shift active and relate the work queues to it
        WorkQueue transQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
        assertNotNull(transQueue);

        // Will update the shift after we find it
        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        // The mapper read runs inside a read action bound to the context; the result and any
        // exception are carried back in the ActionResult.
        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkShift>> inResult) {
                inResult.setResultValue(workShiftMapper.getAll());
            }
        };

        ActionResult<List<WorkShift>> actionResult = action.execute();
        // Rethrows a failure from the read action here, so a failed lookup stops setup instead of
        // looking like an empty shift list.
        actionResult.throwExceptionIfExists();
        List<WorkShift> workShifts = actionResult.getResultValue();

        // Look for the shift owned by the rail POW
        if (workShifts != null) {
            for (WorkShift shift : workShifts) {
                if (railPOW.equalsByKey(shift.getOwnerPow())) {
                    // We found it just update the start time and duration
                    Date now = new Date();
                    // The shift starts now and lasts 3600 seconds, one hour, so it is active while
                    // the workflow runs.
                    DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                    DomainModelTestUtil.update(shift,
                            Collections.singletonMap(WorkShiftBizMetafield.DURATION, Long.valueOf(3600L)), inContext);
                    // Assign the work queues to this shift.
                    DomainModelTestUtil.update(railQueue,
                            Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    DomainModelTestUtil.update(transQueue,
                            Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    break;
                }
            }
        }

       // The CHE zone is created last, after the pool, POW, queues and shift are linked.
       DomainModelTestUtil.createNewCheZone(inContext);
    }

    private void assertJobList(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // Both prepared rail discharge jobs must be listed, so the count is 2.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//joblist[@totalCnt='2']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@AREA_TYPE='Rail']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='330A06']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//position[@PPOS='330A04']", inContext);

    }

    private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000001']", inContext);
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);

        assertNotNull(workInstruction);
        // Dispatching container 1 must leave its instruction active, unlike after the later lift
        // of container 2.
        assertFalse(workInstruction.isSuspended());
    }

    //Simple calls required to log in
    private void assertLogin(@NotNull String inEqid,
                             @NotNull final IEcn4Context inContext) {

        // AVAL='L' with the same program and login as the availability request logs the CHE in.
        String inputMsg =   "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "   <che CHID='" + inEqid + "'>"
                + "       <user AVAL='L' PGRM='CHE' LOGN='1234' />"
                + "   </che>"
                + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void assertDoorDirection(@NotNull Container inContainer, LocOrientation inLocOrientation) {
        ContainerPosition containerPosition = inContainer.getContainerPosition();
        long locOrientationSerial = containerPosition.getLocOrientation();
        assertEquals(inLocOrientation.toSerialValue(), locOrientationSerial);
    }

}
