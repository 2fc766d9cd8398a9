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
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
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
 * Drives the multi-module gate-to-ASC workflow: it prepares two work instructions,
 * moves the containers, dispatches each ASC to its lift, and checks the transfer
 * point status after every step.
 */
@Test(groups = {"dbintf_functional_flows"})
public class GateASCWorkflowSaTestSuite extends BaseAscTestCase {

    private final CheNaturalKey _cheASCNaturalKey51 = CheNaturalKey.get("51");
    private final CheNaturalKey _cheASCNaturalKey53 = CheNaturalKey.get("53");

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    private static final Logger LOGGER = Logger.getLogger(GateASCWorkflowSaTestSuite.class);

    @Test
    public void testGatetoASCMultiModuleWorkflow() throws IOException
    {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();
                final Che asc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, context);
                TestCase.assertNotNull(asc);

                CheECState ecState = asc.getCheECState();
                // The last positions of the two ASCs are set to the yard blocks M27 and M25, so
                // each machine sits in the block tied to its own lane by the transfer zone
                // association below.
                DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION,
                        "M27C22.A"), context);

                final Che asc53 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey53, context);
                TestCase.assertNotNull(asc53);

                CheECState ecState53 = asc53.getCheECState();
                DomainModelTestUtil.update(ecState53, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION,
                        "M25C22.A"), context);
                /*
                Set up TZ associations and chassis details before move
                 */
                setTransferZoneAssociation("M27", "L27", context);
                // M25 is tied to lane block L25 and M27 to L27, so each yard block has its own
                // lane for the transfer point rows to be read back from.
                setTransferZoneAssociation("M25", "L25", context);
                // Every chassis profile carries the same XML. The two crane-capable chassis of 2
                // TEU each are what the rows report as TRK_CHASSIS_1 and TRK_CHASSIS_2, and the
                // overall length of 18.3 m shows up as 1830 cm.
                addChassisDetails("182403423345", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' " +
                        "overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);

                // Tran gkey 201 is the one set on work instruction 2, so it also needs chassis
                // details for the second lane row to carry chassis values.
                addChassisDetails("201", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' " +
                        "overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);

                addChassisDetails("202", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' " +
                        "overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);

                addChassisDetails("203", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' " +
                        "overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);


                /**
                 * Creating 2 moves, Send these to ASC 51 and ASC53
                 */
                final Map<MetafieldId, Object> fwdValues = new HashMap<MetafieldId, Object>();
                // Container 1 gets orientation 7 and container 2 gets orientation 6. The transfer
                // point rows later report these as door direction AFT and FWD in that order.
                fwdValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 7L);
                final Map<MetafieldId, Object> aftValues = new HashMap<MetafieldId, Object>();
                aftValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 6L);

                /**
                 * Setting up Workinstruction 1
                 */
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap
                        (WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()),context);
                // Both work instructions share truck visit 100 and licence JLRWLS3. The licence is
                // what appears as CHE_ID while the truck still holds the lane.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap
                        (WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L),context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap
                        (WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L),context);
                // The truck position "3" set here is what the first lane row reports as
                // CONTAINER1_TRK_POS. Work instruction 2 uses "1" in the same way.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap
                        (WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "3"),context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap
                        (WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"),context);

                /**
                 * Creating WorkInstruction 1
                 */
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "TIP", _workInstructionKeyHolder1, "M27F05.A",context);

                /**
                 * Updating the container position for Workinstruction
                 */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, fwdValues, context);

                /*
                    Wait for 2 seconds.
                 */
                TimeUnit.SECONDS.sleep(2l);

                /**
                 * Setting up Workinstruction 2
                 */
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap
                        (WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap
                        (WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap
                        (WorkInstructionBizMetafield.TRAN_GKEY, 201L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap
                        (WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "1"), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap
                        (WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);

                /**
                 * Creating WorkInstruction 2
                 */
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "TIP", _workInstructionKeyHolder2, "M25F05.A",context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, aftValues, context);

                /**
                 * Wait for 2 seconds.
                 */
                TimeUnit.SECONDS.sleep(2l);

                // The container is moved onto the lane slot before lane entry is raised. The
                // transfer point row is filled from the container's position together with the
                // instruction's fetch state.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "L27A01.A", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap
                        (WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'),context);
                // Lane entry is raised with the truck's tran gkey and the key of work instruction
                // 1, both set up earlier. The final null means no other lane is occupied yet.
                handleExchangeLaneEntry(182403423345L, -1599022048L, "L27A01", null, context);
                // These fixed sleeps wait for asynchronous processing. Shortening them can make
                // the assertions read rows that have not been updated yet.
                TimeUnit.SECONDS.sleep(5L);

                String result = _db.queryForList( "SELECT STATUS,VEHICLE_TYPE,CHE_ID, " +
                        "CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM," +
                        "CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG, " +
                        "CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM," +
                        "CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG, " +
                        "TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE," +
                        "TRK_CHASSIS_LENGTH_OA_CM " +
                        "FROM transfer_point_status " +
                        "WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

                if (LOGGER.isInfoEnabled()){
                    LOGGER.info("TPS:\n" + result);
                }

                // STATUS 4 means the truck with the container stands in the lane. After the ASC is
                // dispatched, the row below shows STATUS 0 with the ASC as CHE_ID and the
                // container fields emptied, while the chassis fields stay unchanged.
                TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=3, " +
                        "CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=AFT, CONTAINER1_WEIGHT_KG=30000," +
                        " CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null," +
                        " CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null," +
                        " TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);

                /**
                 * Dispatching WorkInstruction1 to ASC 51
                 */
                handleASC051DispatchToLift(_cheASCNaturalKey51, _workInstructionKeyHolder1, 0, context);
                TimeUnit.SECONDS.sleep(2l);
                String result1 = _db.queryForList("SELECT STATUS,VEHICLE_TYPE,CHE_ID, " +
                        "CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM," +
                        "CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG, " +
                        "CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM," +
                        "CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG, " +
                        "TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE," +
                        "TRK_CHASSIS_LENGTH_OA_CM " +
                        "FROM transfer_point_status " +
                        "WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

                if (LOGGER.isInfoEnabled()){
                    LOGGER.info("TPS-1:\n" + result1);
                }

                TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, CONTAINER1_ID=null, CONTAINER1_ISO=null," +
                        " CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null," +
                        " CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null," +
                        " CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null," +
                        " CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null," +
                        " TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true," +
                        " TRK_CHASSIS_LENGTH_OA_CM=1830}]", result1);
                /**
                 * hooking on container 2 to a position
                 */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "L25A01.A", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap
                        (WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'),context);
                // The second lane entry names L27A01 as a lane already held. The checks that
                // follow confirm that the L27 row keeps its ASC051 state while L25 fills with
                // container 2.
                handleExchangeLaneEntry(201L, -203975136L, "L25A01", "L27A01", context);
                TimeUnit.SECONDS.sleep(5L);

                String result0 = _db.queryForList( "SELECT STATUS,VEHICLE_TYPE,CHE_ID, " +
                        "CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM," +
                        "CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG, " +
                        "CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM," +
                        "CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG, " +
                        "TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE," +
                        "TRK_CHASSIS_LENGTH_OA_CM " +
                        "FROM transfer_point_status " +
                        "WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

                if (LOGGER.isInfoEnabled()){
                    LOGGER.info("TPS-0:\n" + result0);
                }

                // The second lane entry must not change the L27 row; it still has to match what
                // was seen after ASC051 finished.
                TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, CONTAINER1_ID=null, CONTAINER1_ISO=null," +
                        " CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null," +
                        " CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null," +
                        " CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null," +
                        " CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null," +
                        " TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true," +
                        " TRK_CHASSIS_LENGTH_OA_CM=1830}]", result0);

                String result2 = _db.queryForList("SELECT STATUS,VEHICLE_TYPE,CHE_ID, " +
                        "CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM," +
                        "CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG, " +
                        "CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM," +
                        "CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG, " +
                        "TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE," +
                        "TRK_CHASSIS_LENGTH_OA_CM " +
                        "FROM transfer_point_status " +
                        "WHERE (BLOCK='L25' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

                if (LOGGER.isInfoEnabled()){
                    LOGGER.info("TPS-2:\n" + result2);
                }

                TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, CONTAINER1_ID=TEST0000002, CONTAINER1_ISO=2000," +
                        " CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244," +
                        " CONTAINER1_DOOR_DIRECTION=FWD, CONTAINER1_WEIGHT_KG=30000, CONTAINER2_ID=null," +
                        " CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null," +
                        " CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null," +
                        " TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true," +
                        " TRK_CHASSIS_LENGTH_OA_CM=1830}]", result2);

                /**
                 * Dispatching work instruction 2 to ASC53
                 */
                handleASC053DispatchToLift(_cheASCNaturalKey53, _workInstructionKeyHolder2, 1, context);
                TimeUnit.SECONDS.sleep(2l);
                String result3= _db.queryForList( "SELECT STATUS,VEHICLE_TYPE,CHE_ID, " +
                        "CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM," +
                        "CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG, " +
                        "CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM," +
                        "CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG, " +
                        "TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE," +
                        "TRK_CHASSIS_LENGTH_OA_CM " +
                        "FROM transfer_point_status " +
                        "WHERE (BLOCK='L25' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

                if (LOGGER.isInfoEnabled()){
                    LOGGER.info("TPS-3:\n" + result3);
                }

                TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC053, CONTAINER1_ID=null, CONTAINER1_ISO=null," +
                        " CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null," +
                        " CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null," +
                        " CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null," +
                        " CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null," +
                        " TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true," +
                        " TRK_CHASSIS_LENGTH_OA_CM=1830}]", result3);

            }
            private void handleASC051DispatchToLift(
                    @NotNull final CheNaturalKey inCheNaturalKey,
                    @NotNull final IKeyHolder<WorkInstruction> inKeyHolder,
                    final long inToGkey,
                    @NotNull final IEcn4Context inContext) throws InterruptedException, Ecn4Exception {

                Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(cheAsc);

                // The machine is first put in AUTO and shown waiting for an instruction. Without
                // this the dispatch below would find no ready ASC to send work to.
                String[] q0 = new String[]
                {
                    "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                };

                batchUpdate(q0, 5, LOGGER);

                Dispatcher dispatcher = new Dispatcher(inContext);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(inKeyHolder);

                // The dispatch names the yard origin and the landside lane as seven-character slot
                // strings, each padded with a trailing space.
                dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(),
                        false,
                        keyHolders,
                        null,
                        CheMovePurpose.Unknown,
                        "M27F05 ",
                        "L27A01 ");

                // The pause gives the dispatch time to write its asc_command_queue row before the
                // updates below target that row by cq_gkey. If the row is not there yet, the
                // updates match nothing.
                TimeUnit.SECONDS.sleep(5l);

                // Each batch of updates stands for one step the machine reports, and the batches
                // run in machine order: lowering to origin, landed, hoisting the container, then
                // travelling to the destination. The pickup_time set in q3 marks the point where
                // the container has left the truck.
                String[] q1 = new String[]
                {

                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set to_gkey = " + inToGkey + ", cq_gkey =" + inToGkey + ", work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"

                };

                batchUpdate(q1, 5, LOGGER);

                String[] q2 = new String[]
                {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                };

                batchUpdate(q2, 5, LOGGER);

                String[] q3 = new String[]
                {
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                };

                batchUpdate(q3, 5, LOGGER);

                String[] q4 = new String[]
                {

                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"

                };

                batchUpdate(q4, 5, LOGGER);

                // The work assignment created from a DB-interface command carries the identifier
                // "dbintf:" plus its command queue key, so passing 0 here selects the assignment
                // "dbintf:0". Both dispatch helpers depend on that prefix staying the same.
                final String waIdentifier = "dbintf:" + inToGkey;
                //  get DBIntf based work assignment
                final WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class,
                        new IDomainObjectFilter<WorkAssignment>()
                        {
                            @Override
                            public boolean accept(WorkAssignment inCandidate)
                            {
                                return waIdentifier.equals(inCandidate.getIdentifier());
                            }
                        }, inContext);

                WorkExecution we = new AbstractReadAction<WorkExecution>(inContext)
                {
                    @Override
                    protected void run(ActionResult<WorkExecution> inResult) throws Throwable
                    {
                        assert wa != null;
                        WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
                        assert firstWorkInstruction != null;
                        inResult.setResultValue(firstWorkInstruction.getWorkExecution());
                    }
                }.execute().getResultValue();

                assert we != null;
                // Once the status reads travelling to destination, the move must show as carry
                // underway. Only after that check does q5 mark the command COMPLETE and set the
                // machine IDLE.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());
                // set the Final status 'complete'
                String[] q5 = new String[]
                {

                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey
                        , "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey
                };
                batchUpdate(q5, 5, LOGGER);
                // we comes from a read action that has already returned, yet it is expected to
                // read COMPLETE after q5 with no further lookup, so the move stage must be read
                // through to live state rather than a snapshot taken inside the action.
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
                TimeUnit.SECONDS.sleep(5l);
            }
            private void handleASC053DispatchToLift(
                    @NotNull final CheNaturalKey inCheNaturalKey,
                    @NotNull final IKeyHolder<WorkInstruction> inKeyHolder,
                    final long inToGkey,
                    @NotNull final IEcn4Context inContext) throws InterruptedException, Ecn4Exception {

                Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(cheAsc);

                // The machine is first put in AUTO and shown waiting for an instruction. Without
                // this the dispatch below would find no ready ASC to send work to.
                String[] q0 = new String[]
                {
                        "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'"
                };

                batchUpdate(q0, 5, LOGGER);

                Dispatcher dispatcher = new Dispatcher(inContext);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(inKeyHolder);

                // The dispatch names the yard origin and the landside lane as seven-character slot
                // strings, each padded with a trailing space.
                dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(),
                        false,
                        keyHolders,
                        null,
                        CheMovePurpose.Unknown,
                        "M25F05 ",
                        "L25A01 ");

                // The pause gives the dispatch time to write its asc_command_queue row before the
                // updates below target that row by cq_gkey. If the row is not there yet, the
                // updates match nothing.
                TimeUnit.SECONDS.sleep(5l);

                // The batches follow the same machine order as for ASC 51, only with the status
                // rows for ASC053.
                String[] q1 = new String[]
                {

                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set to_gkey = " + inToGkey + ", cq_gkey =" + inToGkey + ", work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'"

                };

                batchUpdate(q1, 5, LOGGER);

                String[] q2 = new String[]
                {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'"
                };

                batchUpdate(q2, 5, LOGGER);

                String[] q3 = new String[]
                {
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'"
                };

                batchUpdate(q3, 5, LOGGER);

                String[] q4 = new String[]
                {

                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'"

                };

                batchUpdate(q4, 5, LOGGER);

                // The work assignment created from a DB-interface command carries the identifier
                // "dbintf:" plus its command queue key, so passing 1 here selects the assignment
                // "dbintf:1".
                final String waIdentifier = "dbintf:" + inToGkey;
                //  get DBIntf based work assignment
                final WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class,
                        new IDomainObjectFilter<WorkAssignment>()
                        {
                            @Override
                            public boolean accept(WorkAssignment inCandidate)
                            {
                                return waIdentifier.equals(inCandidate.getIdentifier());
                            }
                        }, inContext);

                WorkExecution we = new AbstractReadAction<WorkExecution>(inContext)
                {
                    @Override
                    protected void run(ActionResult<WorkExecution> inResult) throws Throwable
                    {
                        assert wa != null;
                        WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
                        assert firstWorkInstruction != null;
                        inResult.setResultValue(firstWorkInstruction.getWorkExecution());
                    }
                }.execute().getResultValue();

                assert we != null;
                // Once the status reads travelling to destination, the move must show as carry
                // underway. Only after that check does q5 mark the command COMPLETE and set the
                // machine IDLE.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());
                // set the Final status 'complete'
                String[] q5 = new String[]
                {

                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey
                        , "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey
                };
                batchUpdate(q5, 5, LOGGER);
                // we comes from a read action that has already returned, yet it is expected to
                // read COMPLETE after q5 with no further lookup, so the move stage must be read
                // through to live state rather than a snapshot taken inside the action.
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
                TimeUnit.SECONDS.sleep(5l);

            }
        };
        // All of the work inside execute runs against the local DB-interface test configuration
        // once the cache is initialised here.
        cacheTemplate.initAndExecute();
    }
}
