package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");

    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048l);

    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080l);

    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904l);

    // Turns each listed CHE into a truck that can carry two TEU, which a twin load of the fwd and
    // aft containers requires. It then logs the truck in and makes it available. Each ID must
    // already exist as a CHE, or assertNotNull fails.
    private void prepareTrucks(final IEcn4Context inContext, final String... inTruckIDs) {

        for (String eqid : inTruckIDs) {
            final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);

            // The CHE fields are stored as longs, so each enum is written as its ordinal cast to
            // long rather than as the enum itself.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_maximumTeu", 2L);

            // Login comes before the availability message, because the availability message is
            // sent with a user element for a logged-in CHE.
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

    // Sends a 2632 availability message with AVAL='A' in pool UNASSIGNED. This is the pool that
    // prepareData assigns to the CHE. The test asserts only that some reply came back, not which
    // form it was.
    private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Expects truck 720 to be dispatched both work instructions 1 and 2 together on the
    // empty-to-origin form. Its job step must then be TO_ROW_TO_COLLECT_CNTR.
    private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext)
            throws Exception {


        assertFormAfterDispatchXpath(CHE_720_NK,
                Arrays.asList(
                        WORK_INSTRUCTION_KEY_HOLDER_1,
                        WORK_INSTRUCTION_KEY_HOLDER_2),
                "/message[@formId = 'FORM_TRUCK_EMPTY_TO_ORIGIN']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Reports truck 720 as arrived at the row, giving one position per container in fwd-then-aft
    // order. The reply must switch to the empty-at-origin form, and the job step must become
    // AT_ROW_TO_COLLECT_CNTR.
    private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext,
                                       @NotNull String inFirstContainerPos,
                                       @NotNull String inSecondContainerpos)
            throws Exception {

        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='" + inFirstContainerPos + "'/>" +
                "    <position PPOS='" + inSecondContainerpos + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Same as assertDriveEmptyToRow, but for any truck ID instead of the fixed 720.
    private void assertDriveEmptyAtRow(@NotNull IEcn4Context inContext,
                                       @NotNull String inFirstContainerPos,
                                       @NotNull String inSecondContainerpos,
                                       @NotNull String inCheId)
            throws Exception {

        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "' action='B'>" +
                "    <position PPOS='" + inFirstContainerPos + "'/>" +
                "    <position PPOS='" + inSecondContainerpos + "'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // The RMG 721 completes (action='C') both lifts onto truck 720 in a single dispatch message.
    // Container 1 goes in the FWD slot and container 2 in the AFT slot.
    private void placeContainerOnTruck(@NotNull IEcn4Context inContext)
            throws Exception {

        String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "       <position PPOS='NO_SLOT' CHID='720'  JPOS='FWD'/>" +
                "    </container>" +
                "    <container EQID='TEST0000002'>" +
                "       <position PPOS='NO_SLOT' CHID='720'  JPOS='AFT'/>" +
                "    </container>" +
                "  </che>" +
                "</message>";

        // The RMG gets its job list back, while the truck is separately sent the
        // laden-to-destination form as a broadcast.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);

        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        // A 2609 job query for truck 720 must list each container. They are checked one query at a
        // time, so the test fails on whichever container is missing.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message/che/work/job/container[@EQID='TEST0000001']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message/che/work/job/container[@EQID='TEST0000002']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);

        assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        // With both containers on board, the truck's next step is to drive to the ship to drop
        // them.
        assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Puts the CHE into pool UNASSIGNED and sets the UNASSIGNED point of work to manual dispatch.
    // It also creates a CHE zone and sets the PDS_TRT parameter to "0". Both the pool and the
    // point of work must already exist, or assertNotNull fails.
    private void prepareData(IEcn4Context inContext, @NotNull Che inCheId) {
        final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        assertNotNull(pool);

        DomainModelTestUtil.update(inCheId, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        assertNotNull(pointOfWork);

        // Dispatch mode is stored as a Long ordinal, just like the CHE fields in prepareTrucks.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
        DomainModelTestUtil.createNewCheZone(inContext);

        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.PDS_TRT.getLiteral(), "0");
    }

    // Variant of placeContainerOnTruck that can also send a TKPS truck position for each
    // container. If the argument is null, empty or blank, the attribute is left out, so the
    // message matches the overload without TKPS. For example, passing "5" writes TKPS= '5' on that
    // container's position.
    private void placeContainerOnTruck(String inTkps1, String inTkps2, @NotNull IEcn4Context inContext)
            throws Exception {

        String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='721' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "       <position PPOS='NO_SLOT' CHID='720'" + (StringUtils.isNotBlank(inTkps1) ? " TKPS= '" + inTkps1 + "' " : " ") + " JPOS='FWD'/>" +
                "    </container>" +
                "    <container EQID='TEST0000002'>" +
                "       <position PPOS='NO_SLOT' CHID='720'" + (StringUtils.isNotBlank(inTkps2) ? " TKPS= '" + inTkps2 + "' " : " ") + " JPOS='AFT'/>" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_JOB_LIST']", inContext);

        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message/che/work/job/container[@EQID='TEST0000001']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "/message/che/work/job/container[@EQID='TEST0000002']",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);

        assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    // Sends the same message as becomeAvailableTruckEquipment, including TRAL='Y'. The only
    // difference is that the context parameter is annotated as not null.
    private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }
}
