package com.talbero.ecn4.esb.dbintf;
import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Functional flow against the DBINTF tables. One truck visit carrying four containers arrives at
 * landside transfer point L27A01.A and ASC 51 lifts them one by one.
 */
@Test(groups = "dbintf_functional_flows")
public class GateASCWorkflowSaTestSuite extends BaseAscTestCase {

    /**
     * ASC 51 appears in the SQL below as che_id 'ASC051'. Changing this key means changing those
     * literals too.
     */
    private final CheNaturalKey _cheASCNaturalKey51 = CheNaturalKey.get("51");

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

    /**
     * Each key value is repeated as a raw long in the handleExchangeLaneEntry calls, so both
     * places must change together.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    /**
     * This key must match the work instruction gkey passed to createContainerAndWorkInstruction
     * (9997L). The other three instructions are expected to exist in the test data already.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);

    private static final Logger LOGGER = Logger.getLogger(GateASCWorkflowSaTestSuite.class);

    @Test
    public void testTwoChassisGatetoASCWorkflow() throws IOException {
        // The whole scenario runs inside the cache template against the local DBINTF
        // configuration, and initAndExecute at the end drives it.
        CacheTemplate cacheTemplate = new CacheTemplate(
                TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();

                // Create the fourth container and its work instruction
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 4L, _containerNaturalKey4, "TIP");


                Che asc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, context);
                TestCase.assertNotNull(asc);

                // The ASC's last position is placed in block M27, the block whose transfer zone is
                // linked to L27 in the next step.
                CheECState ecState = asc.getCheECState();
                DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "M27C22.A"), context);

                // Links yard block M27 to landside block L27. The transfer_point_status queries
                // below read BLOCK='L27', so both names must stay in step.
                setTransferZoneAssociation("M27", "L27", context);

                // The first argument of each addChassisDetails call equals the TRAN_GKEY given to
                // one work instruction (182403423345, 201, 202, 203). All four share one profile.
                // The expected TRK_CHASSIS_1/2 columns (teu 2, crane true) come from its first two
                // chassis entries. TRK_CHASSIS_LENGTH_OA_CM=1830 is overallLength 18.3 MTR
                // converted to centimetres.
                addChassisDetails("182403423345", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);
                addChassisDetails("201", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);
                addChassisDetails("202", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);
                addChassisDetails("203", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);

                // Orientation 6 is expected to show as CONTAINER_DOOR_DIRECTION=FWD and
                // orientation 7 as AFT, per the assertions. Containers 1 and 3 use this map, and 2
                // and 4 use the next one.
                Map<MetafieldId, Object> fwdValues = new HashMap<MetafieldId, Object>();
                // All four containers are placed in the same landside slot L27A01.A, the cell the
                // status queries read.
                fwdValues.put(ContainerPositionBizMetafield.LOC_SLOT, "L27A01.A");
                fwdValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 6L);

                Map<MetafieldId, Object> aftValues = new HashMap<MetafieldId, Object>();
                aftValues.put(ContainerPositionBizMetafield.LOC_SLOT, "L27A01.A");
                aftValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 7L);

                // WI #1
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), context);
                // All four instructions share truck visit gkey 100 and truck license JLRWLS3, so
                // they form one truck visit. Before the first lift, CHE_ID in the status row is
                // expected to be that license.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L), context);
                // GATE_POSITION_ON_TRUCK values 1, 3, 5 and 7 are expected back unchanged as
                // CONTAINER1..4_TRK_POS.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "1"), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "TIP", _workInstructionKeyHolder1, "M27F05.A", context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, fwdValues, context);
                // This first lane entry uses the truck visit gkey 100. The entries after the
                // Actions block use the per-instruction TRAN_GKEY values.
                handleExchangeLaneEntry(100L, -1599022048L, "L27A01", null, context);
                // The fixed pauses give the asynchronous processing time to act on each
                // instruction's updates before the next one is set up. Shortening them can make
                // the later assertions fail intermittently.
                TimeUnit.SECONDS.sleep(5L);

                // WI #2
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 201L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "3"), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "TIP", _workInstructionKeyHolder2, "M27F05.B", context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, aftValues, context);
                TimeUnit.SECONDS.sleep(5L);

                // WI #3
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 202L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "5"), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "TIP", _workInstructionKeyHolder3, "M27F07.A", context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, fwdValues, context);
                TimeUnit.SECONDS.sleep(5L);

                // WI #4
                DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 203L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "7"), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "TIP", _workInstructionKeyHolder4, "M27F07.B", context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, aftValues, context);
                TimeUnit.SECONDS.sleep(5L);

                // Actions
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
                handleExchangeLaneEntry(182403423345L, -1599022048L, "L27A01", null, context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
                handleExchangeLaneEntry(201L, -203975136L, "L27A01", null, context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
                handleExchangeLaneEntry(202L, -1126586080L, "L27A01", null, context);
                DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
                handleExchangeLaneEntry(203L, 9997L, "L27A01", null, context);

                TimeUnit.SECONDS.sleep(5L);
                TimeUnit.SECONDS.sleep(5L);

                // The same column list is queried after every step, and the assertions compare the
                // List.toString() form. That makes the expected strings depend on column order and
                // on the printed form of nulls and booleans.
                String result = _db.queryForList("SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
                        "CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
                        "CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
                        "CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
                        "CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
                        "TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Before any lift: STATUS=4, with all four containers present in truck positions
                // 1, 3, 5 and 7.
                TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, " +
                              "CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, CONTAINER1_WEIGHT_KG=30000, " +
                              "CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, " +
                              "CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, " +
                              "CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, " +
                              "TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + result);
                }

                // The last argument becomes both to_gkey and cq_gkey in the simulated ASC tables.
                // The values 0 to 3 must match the TO_GKEY and CQ_GKEY rows asserted at the end.
                handleASCDispatchToLift(_cheASCNaturalKey51, _workInstructionKeyHolder1, 0L, context);
                String result1 = _db.queryForList("SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
                        "CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
                        "CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
                        "CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
                        "CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
                        "TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // After each lift, only the lifted container's columns clear (id null, position 0,
                // direction NA). CHE_ID now reads ASC051 instead of the truck license, and STATUS
                // stays 4 while containers remain.
                TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
                               "CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, " +
                               "CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, " +
                               "CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, " +
                               "CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, " +
                               "TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result1);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + result1);
                }

                handleASCDispatchToLift(_cheASCNaturalKey51, _workInstructionKeyHolder2, 1L, context);
                String result2 = _db.queryForList("SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
                        "CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
                        "CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
                        "CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
                        "CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
                        "TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
                              "CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, " +
                              "CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, " +
                              "CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, " +
                              "CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, " +
                              "TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result2);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + result2);
                }

                handleASCDispatchToLift(_cheASCNaturalKey51, _workInstructionKeyHolder3, 2L, context);
                String result3 = _db.queryForList("SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
                        "CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
                        "CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
                        "CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
                        "CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
                        "TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
                              "CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, " +
                              "CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, " +
                              "CONTAINER3_ID=null, CONTAINER3_ISO=null, CONTAINER3_TRK_POS=0, CONTAINER3_LENGTH_CM=null, CONTAINER3_HEIGHT_CM=null, CONTAINER3_DOOR_DIRECTION=NA, CONTAINER3_WEIGHT_KG=null, " +
                              "CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, " +
                              "TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result3);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + result3);
                }

                handleASCDispatchToLift(_cheASCNaturalKey51, _workInstructionKeyHolder4, 3L, context);
                String result4 = _db.queryForList("SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
                        "CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
                        "CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
                        "CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
                        "CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
                        "TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Once the fourth container is lifted, every container slot is empty and STATUS
                // drops to 0. The chassis columns stay as they were.
                TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
                              "CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, " +
                              "CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, " +
                              "CONTAINER3_ID=null, CONTAINER3_ISO=null, CONTAINER3_TRK_POS=0, CONTAINER3_LENGTH_CM=null, CONTAINER3_HEIGHT_CM=null, CONTAINER3_DOOR_DIRECTION=NA, CONTAINER3_WEIGHT_KG=null, " +
                              "CONTAINER4_ID=null, CONTAINER4_ISO=null, CONTAINER4_TRK_POS=0, CONTAINER4_LENGTH_CM=null, CONTAINER4_HEIGHT_CM=null, CONTAINER4_DOOR_DIRECTION=NA, CONTAINER4_WEIGHT_KG=null, " +
                              "TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result4);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + result4);
                }

                // The work execution is looked up with the first instruction's key. Its rehandle
                // count is then reset in the cache only (Updater.CACHE).
                WorkExecution workExecution = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, _workInstructionKeyHolder1.getKey(), context);
                assert workExecution != null;
                DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.HISTORY_REHANDLE_COUNT, 0L), Updater.CACHE, context);

                // Ordered by UPDATED, so the transport orders must appear in the order the lifts
                // ran, each ending COMPLETE.
                String resultTO = _db.queryForList("SELECT TO_GKEY, CQ_GKEY, CONTAINER_ID, TO_STATUS FROM asc_transport_orders order by UPDATED").toString();
                TestCase.assertEquals("[{TO_GKEY=0, CQ_GKEY=0, CONTAINER_ID=TEST0000001, TO_STATUS=COMPLETE}, " +
                              "{TO_GKEY=1, CQ_GKEY=1, CONTAINER_ID=TEST0000002, TO_STATUS=COMPLETE}, " +
                              "{TO_GKEY=2, CQ_GKEY=2, CONTAINER_ID=TEST0000003, TO_STATUS=COMPLETE}, " +
                              "{TO_GKEY=3, CQ_GKEY=3, CONTAINER_ID=TEST0000004, TO_STATUS=COMPLETE}]", resultTO);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO:\n" + resultTO);
                }
            }

            // Drives one ASC lift by dispatching the instruction and then writing the sequence of
            // rows the equipment side would write into status and asc_command_queue. It asserts
            // the move stage is CARRY_UNDERWAY before the command is completed and COMPLETE after.
            // inToGkey is concatenated straight into the SQL and must be the gkey the dispatch
            // produced.
            private void handleASCDispatchToLift(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IKeyHolder<WorkInstruction> inKeyHolder,
                                                 final long inToGkey, final @NotNull IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
                Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(cheAsc);

                // Puts ASC051 into AUTO / WORKING / WAITING FOR INSTRUCTION so it can take the
                // dispatch that follows.
                batchUpdate(new String[] {
                        "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                Dispatcher dispatcher = new Dispatcher(inContext);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(inKeyHolder);

                // The destination and origin bins passed to the dispatcher are derived from this
                // instruction's to and from slots.
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inKeyHolder.getKey(), inContext);
                assert wi != null;
                dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null,
                        CheMovePurpose.Unknown, StorageIndex.getBinNameForSlot(wi.getLocSlot()), StorageIndex.getBinNameForSlot(wi.getFromLocSlot()));

                // Waits for the dispatch to show up as a command queue row before the simulated
                // equipment updates it.
                TimeUnit.SECONDS.sleep(5);

                // The status row sequence runs LOWERING TO ORIGIN, LANDED, HOISTING CONTAINER,
                // then TRAVELING TO DESTINATION. Pickup_time is stamped at the hoisting step. The
                // order reproduces a real lift, and the CARRY_UNDERWAY check below relies on
                // reaching the travelling state.
                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set to_gkey = " + inToGkey + ", cq_gkey =" + inToGkey + ", work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                batchUpdate(new String[] {
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                // Work assignments created for this interface are identified as "dbintf:" plus the
                // transport order gkey, for example "dbintf:2" for the third lift.
                final String waIdentifier = "dbintf:" + inToGkey;
                final WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {

                    @Override
                    public boolean accept(WorkAssignment inCandidate) {
                        return waIdentifier.equals(inCandidate.getIdentifier());
                    }

                }, inContext);

                // The read runs inside an action with the context, where the assignment's first
                // instruction and its work execution are resolved.
                WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {

                    @Override
                    protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
                        assert wa != null;
                        WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
                        assert firstWorkInstruction != null;
                        inResult.setResultValue(firstWorkInstruction.getWorkExecution());
                    }

                }.execute().getResultValue();

                assert we != null;
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

                // Completing the command and idling the ASC is what moves the same work execution
                // from CARRY_UNDERWAY to COMPLETE. The next assertion reads the stage again from
                // the same object.
                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey,
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey
                }, 5, LOGGER);

                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());

                // Settles before the caller queries transfer_point_status, so the cleared
                // container columns are expected to be visible by then.
                TimeUnit.SECONDS.sleep(5);
            }
        };
        cacheTemplate.initAndExecute();
    }
}
