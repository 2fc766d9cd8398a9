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
import com.talbero.xpscache.ContainerArgoBizMetafield;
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
 * ASC-Gate workflow test suite
 */

@Test(groups = "dbintf_functional_flows")
public class GateASCWorkflowSaTestSuite extends BaseAscTestCase {



    private final CheNaturalKey _cheASCNaturalKey51 = CheNaturalKey.get("51");

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final static Logger LOGGER = Logger.getLogger(GateASCWorkflowSaTestSuite.class);




    /**
     * ASC to Gate input/output workflow
     */
    @Test
    public void testASCtoGateWorkflow() throws IOException {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();

                setTransferZoneAssociation("M27", "L27", context);
                // The tranGkey in the profile must equal the TRAN_GKEY set on the work instruction
                // and the gkey passed to handleExchangeLaneEntry. If these three values differ,
                // the transfer point row will not carry the chassis values asserted below.
                addChassisDetails("182403423345", null, null,"<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);
                Map<MetafieldId, Object> updateFields = new HashMap<MetafieldId, Object>();
                // The container's chassis is cleared so that the truck chassis fields come only
                // from the profile added above.
                updateFields.put(ContainerArgoBizMetafield.CHASSIS,null);
                DomainModelTestUtil.update(_containerNaturalKey1, updateFields, context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                // The move goes from yard slot M27F35.A to lane slot L27A01.A. The M27 and L27
                // blocks were linked as a transfer zone on line 77, so these two positions must
                // stay in blocks that belong to that pair.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "L27A01.A", context);

                // The fetch state is set before lane entry so that the lane event finds the
                // instruction ready to be fetched.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
                handleExchangeLaneEntry(182403423345L, -1599022048L, "L27A01", null, context);

                handleASCDispatchToSet(context);
                // TIP is set only after dispatch, so the container's position change is part of
                // what the later transfer point checks observe.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "TIP", context);
                TimeUnit.SECONDS.sleep(5);
                // This check runs after the whole ASC move has finished, so the row must be back
                // to STATUS 0 with the container present. CHE_ID is still the truck licence here,
                // while the in-handler check at completion expects ASC051, so the two checks see
                // different writers of that column.
                String result = _db.queryForList("SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // The chassis columns come from the first two chassis entries in the profile on
                // line 78, each with teu 2 and crane true. TRK_CHASSIS_LENGTH_OA_CM is the
                // profile's overallLength of 18.3 MTR given in centimetres, 18.3 × 100 = 1830. The
                // later entries with crane false are not reflected in these columns.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000001, STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);

            }

            // Drives the ASC side of the move by writing rows straight into the ASC tables, then
            // checks how the transport order, the transfer point row and the work execution react
            // after each stage. Each batchUpdate takes a wait in seconds, so the assertions depend
            // on the polling interface having caught up within those waits.
            private void handleASCDispatchToSet(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {

                Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, inContext);
                TestCase.assertNotNull(cheAsc);

                // The ASC must report AUTO, WORKING and WAITING FOR INSTRUCTION before dispatch
                // can produce a transport order for ASC051.
                batchUpdate(new String[]{"update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);
                Dispatcher dispatcher = new Dispatcher(inContext);

                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(_workInstructionKeyHolder1);
                // The lane and slot strings carry a trailing space; they are passed here exactly
                // as given.
                dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");
                TimeUnit.SECONDS.sleep(10);
                // TO_GKEY 0, cq_gkey 0 and the work assignment id "dbintf:0" all refer to the
                // first order this database run creates. They only line up when the run starts
                // from fresh ASC tables.
                String result = _db.queryForList("SELECT CONTAINER_ID,TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
                TestCase.assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]", result);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO:\n" + result);
                }
                result = _db.queryForList("SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Once the order is entered, the transfer point reports STATUS 4 with no
                // container, while the truck details stay unchanged.
                TestCase.assertEquals("[{CONTAINER1_ID=null, STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + result);
                }

                //ASC steps: Start lowering to source
                batchUpdate(new String[]{"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0", "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);
                //ASC steps: Start to land at source/grasp container
                batchUpdate(new String[]{"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0", "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);
                //ASC steps: Start lifting
                batchUpdate(new String[]{"update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0", "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);
                //ASC steps: Lifting done before destination
                batchUpdate(new String[]{"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0", "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 10, LOGGER);

                TimeUnit.SECONDS.sleep(5);
                result = _db.queryForList("SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Mid-carry, the transfer point must still show STATUS 4, since the move has not
                // reached the lane.
                TestCase.assertEquals("[{CONTAINER1_ID=null, STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);

                final String waIdentifier = "dbintf:0";
                // Looks up the work assignment by the identifier built from the ASC command queue
                // key.
                final WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
                    @Override
                    public boolean accept(WorkAssignment inCandidate) {
                        return waIdentifier.equals(inCandidate.getIdentifier());
                    }
                }, inContext);
                // The work execution is fetched inside a read action because reading the domain
                // model needs one. The result keeps the same object, and line 163 reads its stage
                // again after completion.
                WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {
                    @Override
                    protected void run(ActionResult<WorkExecution> _result) throws Throwable {
                        assert wa != null;
                        WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
                        assert firstWorkInstruction != null;
                        _result.setResultValue(firstWorkInstruction.getWorkExecution());
                    }
                }.execute().getResultValue();
                assert we != null;
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

                //Complete move on the ASC side
                batchUpdate(new String[]{"update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0", "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"}, 10, LOGGER);
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
                TimeUnit.SECONDS.sleep(5);
                result = _db.queryForList("SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000001, STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);
                result = _db.queryForList("SELECT CONTAINER_ID,TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
                TestCase.assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=COMPLETE}]", result);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO:\n" + result);
                }
            }
        };
        // Sets up the cache against the DPWA local dbintf configuration and runs execute inside
        // it.
        cacheTemplate.initAndExecute();
    }
}
