/*
 * Drives end-to-end moves between gate trucks and ASC cranes through the database interface, and
 * checks the rows that appear in transfer_point_status and asc_transport_orders. Each test builds
 * a CacheTemplate whose execute method first prepares yard data: a transfer-zone association,
 * chassis profiles, container positions and work-instruction fields. It then reports a truck at an
 * exchange lane through handleExchangeLaneEntry, dispatches work instructions with a Dispatcher,
 * and plays the crane by writing status and asc_command_queue rows with batchUpdate in a fixed
 * sequence. Between steps it compares query results, rendered with toString, against exact
 * expected strings, and checks the WorkExecution move stage. The helpers share the _db handle set
 * at the start of each execute and the key fields of the class, and the gkey given to a helper
 * must be the one its dispatch is expected to create.
 */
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
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import junit.framework.TestCase;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import java.util.HashMap;
import java.util.Map;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.ecn4.cache.impl.QueuingDataSourceListener;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.datasource.api.IDataSourceEventListener;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.ExchLaneUpdateProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;
import org.jetbrains.annotations.Nullable;


/**
 * Covers the gate-to-ASC workflow scenario: it sets up a chassis and transfer zone,
 * runs the exchange lane entry and dispatch steps, and checks the resulting database state.
 */
@Test(groups = {"dbintf_functional_flows"})
public class GateASCWorkflowSaTestSuite extends BaseAscTestCase
{

  // Crane key used by most tests. Once this crane is dispatched, the transfer_point_status
  // assertions expect CHE_ID=ASC051, and the SQL that plays the crane addresses the status row
  // with che_id 'ASC051'. This key and that literal have to stay paired, or the simulated crane
  // steps land on a row the dispatched crane does not use.
  private final CheNaturalKey _cheASCNaturalKey51 = CheNaturalKey.get("51");

  // Container moved by the first work instruction in every test. The assertions expect TEST0000001
  // in CONTAINER_ID of asc_transport_orders or in a CONTAINERn_ID column of transfer_point_status.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  // Key of the work instruction for TEST0000001. The same number is passed as the work-instruction
  // key to handleExchangeLaneEntry. A change here must be repeated in those calls, or the lane
  // entry refers to a different instruction than the one prepared and dispatched.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(
      -1599022048L);

  // Passed into batchUpdate and used for the query dumps. Each dump is wrapped in isInfoEnabled,
  // so the result string is only concatenated when INFO logging is on.
  private static final Logger LOGGER = Logger.getLogger(GateASCWorkflowSaTestSuite.class);
    // Containers for the second to fourth work instructions in the multi-container tests.
    // TEST0000004 is created inside the tests that use it, through
    // createContainerAndWorkInstruction. The other two are only updated in this class, never
    // created.
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    // Keys for the second and third work instructions. As with the first, each literal reappears
    // as the work-instruction key in the matching handleExchangeLaneEntry call: -203975136 goes
    // with tranGkey 201, and -1126586080 with tranGkey 202.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    // Key of the fourth work instruction. 9997 is also the first number given to
    // createContainerAndWorkInstruction, and the key passed with tranGkey 203 at lane entry, so
    // all three places must agree.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);
	// Second crane, used only by the two multi-module tests. Its SQL steps address che_id
	// 'ASC053', and after its dispatch the L25 lane row is expected with CHE_ID=ASC053.
	private final CheNaturalKey _cheASCNaturalKey53 = CheNaturalKey.get("53");

  @Test
  public void testGatetoASCWorkflow() throws IOException
  {
    // Single receive move: TEST0000001 arrives on truck JLRWLS3, enters lane L27A01 and is lifted
    // by crane 51 towards M27F05. The body of execute runs only when initAndExecute is called at
    // the end of the method. The DPWA_LOCAL_DBINTF configuration is the one every test in the
    // class uses.
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF)
    {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
      {
        // Each test takes a fresh context from the bootstrap handed to execute; the helpers
        // receive it as a parameter instead of keeping it in a field.
        IEcn4Context context = inBootstrap.getContext();
        // _db is assigned inside execute rather than once per class, and the nested helpers read
        // it. Any helper that queries or writes tables may therefore only run after this line.
        _db = AscDbTestHelper.getDbHandler();

        // The crane must exist under key 51 in the loaded data. The assertion stops the test here
        // if it does not, rather than letting the dispatcher fail later.
        Che asc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, context);
        TestCase.assertNotNull(asc);
        CheECState ecState = asc.getCheECState();
        // Places the crane in block M27, the stack block that is tied to lane block L27 by the
        // association set next.
        DomainModelTestUtil.update(ecState,
                                   Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION,
                                                            "M27C22.A"), context);

        // Ties stack block M27 to lane block L27. The transfer_point_status row checked later is
        // the one with BLOCK='L27', BAY_TYPE='LANDSIDE', BAY='01', TIER='A' and CELL='A'.
        setTransferZoneAssociation("M27", "L27", context);
        // Registers the chassis profile under tranGkey 182403423345. Only the first two chassis
        // elements appear in the checks: TRK_CHASSIS_1 and TRK_CHASSIS_2 are both expected as TEU
        // 2 with crane true. The overall length of 18.3 in MTR corresponds to the expected
        // TRK_CHASSIS_LENGTH_OA_CM=1830, that is 18.3 × 100 centimetres.
        addChassisDetails("182403423345",
                          null,
                          null,
                          "<chassisDetails>\n" +
                          "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                          "        <chassis crane='true' teu='2'/>\n" +
                          "        <chassis crane='true' teu='2'/>\n" +
                          "        <chassis crane='false' teu='3'/>\n" +
                          "        <chassis crane='false' teu=''/>\n" +
                          "    </chassisProfile>\n" +
                          "</chassisDetails>",
                          context);

        // Each field goes through its own update call with a one-entry map. RECV is the move kind
        // used by the gate-to-crane tests; the crane-to-gate tests write DLVR instead.
        DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                   Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                                                            WorkInstructionMoveKind.RECV.toString()),
                                   context);
        // Every GATE_TRUCK_VISIT_GKEY written in this class is 100, so all instructions belong to
        // one truck visit.
        DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                   Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY,
                                                            100L),
                                   context);
        // The licence JLRWLS3 is what the lane row is expected to show as CHE_ID while the truck,
        // rather than the crane, holds the transfer point.
        DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                   Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE,
                                                            "JLRWLS3"),
                                   context);
        // Prepares the move for TEST0000001 with "TIP" and slot M27F05.A. The dispatch later names
        // bin "M27F05 " first, the bin of this slot.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "TIP", _workInstructionKeyHolder1, "M27F05.A", context);
        // Puts the container in the lane slot L27A01.A. The dispatch names "L27A01 " as its second
        // bin, the slot where the container now sits.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "L27A01.A", context);
        // EC_STATE_FETCH is set to 'A' on the instruction just before its lane entry. Most lane
        // entries in this class are preceded by the same update on their own instruction.
        DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                   Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH,
                                                            'A'), context);

        // Reports the truck at lane L27A01. 182403423345 is the tranGkey under which the chassis
        // profile was registered, and -1599022048 is the key of _workInstructionKeyHolder1.
        handleExchangeLaneEntry(182403423345L, -1599022048L, "L27A01", null, context);
        // Runs only after the lane entry, so the lane row already holds the truck when the crane
        // is dispatched.
        handleASCDispatchToLift(context);
      }


      // Dispatches the first work instruction to crane 51, then acts as the crane by writing SQL
      // step by step: waiting for instruction, lowering to origin, landed, hoisting with
      // pickup_time, travelling, and complete. The checks between the steps fix this order. Every
      // statement names cq_gkey 0 or to_gkey 0, because this single dispatch is expected to create
      // gkey 0.
      private void handleASCDispatchToLift(IEcn4Context inContext) throws InterruptedException, Ecn4Exception
      {
        Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, inContext);
        TestCase.assertNotNull(cheAsc);

        // Brings the ASC051 status row to AUTO, WORKING and WAITING FOR INSTRUCTION before the
        // dispatch, so the crane is shown ready when its order is written.
        batchUpdate(new String[]{
                        "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                    }, 5, LOGGER);

        // A new Dispatcher is built for this call. Only this one instruction is in the list, so
        // one transport order is expected.
        Dispatcher dispatcher = new Dispatcher(inContext);
        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
        keyHolders.add(_workInstructionKeyHolder1);
        // The bins are literals with a trailing space: first the stack bin of the prepared slot
        // M27F05.A, then the lane bin L27A01 where the container stands. The arguments false, null
        // and CheMovePurpose.Unknown are passed in every dispatch in this class.
        dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(),
                                            false,
                                            keyHolders,
                                            null,
                                            CheMovePurpose.Unknown,
                                            "M27F05 ",
                                            "L27A01 ");


        // Ten seconds pass before the first query; nothing else in the method waits for the
        // dispatch to reach the tables.
        TimeUnit.SECONDS.sleep(10);

        // Queries by TO_GKEY=0. The row must exist and be the only one with that key, or the
        // rendered list differs from the expected string.
        String result = _db.queryForList(
            "SELECT CONTAINER_ID,TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
        // The order is expected in state ENTERED right after dispatch, before any crane step is
        // written.
        TestCase.assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]", result);
        if (LOGGER.isInfoEnabled())
        {
          LOGGER.info("TO:\n" + result);
        }

        // Reads the L27 lane row while the truck is still waiting.
        String result1 = _db.queryForList(
            "SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU," +
                "TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM" +
                " FROM transfer_point_status WHERE " +
                "(BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
        // Expected while waiting: STATUS 4, container TEST0000001, VEHICLE_TYPE OTR and CHE_ID
        // equal to the truck licence. The chassis columns come from the first two chassis
        // elements, and 18.3 m is shown as 1830 cm.
        TestCase.assertEquals(
            "[{CONTAINER1_ID=TEST0000001, STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
            result1);

        if (LOGGER.isInfoEnabled())
        {
          LOGGER.info("TPS:\n" + result1);
        }

        // Besides the command-queue row, this step writes to_gkey and cq_gkey 0 into the ASC051
        // status row. The final completion step finds the status row by cq_gkey, so it would
        // update nothing if this step were dropped or moved after it.
        batchUpdate(new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                    }, 5, LOGGER);

        // The crane has landed at the origin; only sequence_status changes on the status row.
        batchUpdate(new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                    }, 5, LOGGER);

        // Setting pickup_time on the command-queue row, together with HOISTING CONTAINER, precedes
        // the point where the lane row is expected without the container.
        batchUpdate(new String[]{
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                    }, 5, LOGGER);

        // This travel step is the last one before the stage check. Its third argument is 10 here,
        // 5 in the earlier steps.
        batchUpdate(new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                    }, 10, LOGGER);

        // Five more seconds before the lane row is read again.
        TimeUnit.SECONDS.sleep(5);

        String result2 = _db.queryForList(
            "SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU," +
                "TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM" +
                " FROM transfer_point_status WHERE " +
                "(BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
        // After hoisting and travel the container is gone from the lane (CONTAINER1_ID null,
        // STATUS 0), and CHE_ID shows ASC051 instead of the truck licence. The chassis columns
        // stay as they were.
        TestCase.assertEquals(
            "[{CONTAINER1_ID=null, STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
            result2);

        // The work-assignment identifier is "dbintf:" followed by the transport-order gkey; for
        // gkey 0 this gives "dbintf:0".
        final String waIdentifier = "dbintf:0";
        // Returns the first work assignment whose identifier equals that string. A null result is
        // caught only by the assertion inside the read action below.
        WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class,
                                                                                     new IDomainObjectFilter<WorkAssignment>()
                                                                                     {
                                                                                       @Override
                                                                                       public boolean accept(
                                                                                           WorkAssignment inCandidate)
                                                                                       {
                                                                                         return waIdentifier.equals(
                                                                                             inCandidate.getIdentifier());
                                                                                       }
                                                                                     }, inContext);

        // Final copy, so the anonymous read action can capture the assignment.
        final WorkAssignment workAssignment = wa;
        // The work execution is reached inside a read action: the first instruction of the
        // assignment, then its work execution. execute().getResultValue() hands back what run
        // stored. The assert statements inside run only fire with assertions enabled.
        WorkExecution we = new AbstractReadAction<WorkExecution>(inContext)
        {
          @Override
          protected void run(ActionResult<WorkExecution> inResult) throws Throwable
          {
            assert workAssignment != null;
            WorkInstruction firstWorkInstruction = workAssignment.getFirstWorkInstruction(inContext);
            assert firstWorkInstruction != null;
            inResult.setResultValue(firstWorkInstruction.getWorkExecution());
          }
        }.execute().getResultValue();
        assert we != null;
        // The TRAVELING TO DESTINATION step must have moved the execution to CARRY_UNDERWAY.
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

        // Completion: the command-queue row becomes COMPLETE, and the status row found by cq_gkey
        // 0 goes IDLE.
        batchUpdate(new String[]{
                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"
                    }, 10, LOGGER);
        // Queries the same WorkExecution object that was fetched before the completion rows were
        // written. No new lookup happens, so the assertion depends on that object showing the new
        // stage.
        TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());

        // Waits again, then checks that completion left the lane row as it was after travel.
        TimeUnit.SECONDS.sleep(5);

        String result3 = _db.queryForList(
            "SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU," +
                "TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM" +
                " FROM transfer_point_status WHERE " +
                "(BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
        // Same expectation as after travel: completion does not change the lane row.
        TestCase.assertEquals(
            "[{CONTAINER1_ID=null, STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
            result3);
      }
    };
    // Starts the template; the execute body above runs from here.
    cacheTemplate.initAndExecute();
  }

    @Test
    public void testTwoChassisGatetoASCWorkflow() throws IOException {
        // Four receive moves on one truck visit. Each instruction gets its own tranGkey
        // (182403423345, 201, 202, 203) and truck position (1, 3, 5, 7). After all four lane
        // entries the L27 row holds four containers. Each dispatch to crane 51 empties one slot,
        // STATUS stays 4 until the fourth, and asc_transport_orders ends with gkeys 0 to 3
        // COMPLETE in dispatch order.
        CacheTemplate cacheTemplate = new CacheTemplate(
                TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // _db is set here, before any helper that queries or writes the tables.
                _db = AscDbTestHelper.getDbHandler();

                // Create the fourth container and its work instruction
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 4L, _containerNaturalKey4, "TIP");


                Che asc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, context);
                TestCase.assertNotNull(asc);

                CheECState ecState = asc.getCheECState();
                // Crane 51 is placed in block M27, as in the single-move test.
                DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "M27C22.A"), context);

                // Same association as in the single-move test; all four containers go through lane
                // L27A01.
                setTransferZoneAssociation("M27", "L27", context);

                // Registers the same chassis profile under four tranGkeys, one per work
                // instruction. The inner tranGkey attribute is left as 182403423345 in all four
                // documents. The expected chassis columns are identical for every row, so the
                // checks do not tell the four profiles apart.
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

                // Slot L27A01.A with orientation 6. In the assertions below, the containers placed
                // with this map, TEST0000001 and TEST0000003, show door direction FWD.
                Map<MetafieldId, Object> fwdValues = new HashMap<MetafieldId, Object>();
                fwdValues.put(ContainerPositionBizMetafield.LOC_SLOT, "L27A01.A");
                fwdValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 6L);

                // Same slot with orientation 7. TEST0000002 and TEST0000004, placed with this map,
                // show AFT.
                Map<MetafieldId, Object> aftValues = new HashMap<MetafieldId, Object>();
                aftValues.put(ContainerPositionBizMetafield.LOC_SLOT, "L27A01.A");
                aftValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 7L);

                // WI #1
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                // TRAN_GKEY 182403423345 links this instruction to the first chassis profile.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L), context);
                // GATE_POSITION_ON_TRUCK "1" is expected back as CONTAINER1_TRK_POS=1. The other
                // instructions use 3, 5 and 7 and land in slots 2, 3 and 4.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "1"), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                // Prepares the move from TIP to M27F05.A. The dispatch helper later derives its
                // bin names from this instruction's slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "TIP", _workInstructionKeyHolder1, "M27F05.A", context);
                // Puts TEST0000001 in the lane slot, facing FWD.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, fwdValues, context);
                // This first lane entry passes 100, the truck-visit gkey written above, as
                // tranGkey. The entry for the same instruction further down passes 182403423345,
                // its TRAN_GKEY.
                handleExchangeLaneEntry(100L, -1599022048L, "L27A01", null, context);
                // Pause between setting up one instruction and the next.
                TimeUnit.SECONDS.sleep(5L);

                // WI #2
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                // Second instruction: tranGkey 201, truck position 3, move to M27F05.B, container
                // facing AFT. No lane entry happens for it yet.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 201L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "3"), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "TIP", _workInstructionKeyHolder2, "M27F05.B", context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, aftValues, context);
                TimeUnit.SECONDS.sleep(5L);

                // WI #3
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                // Third instruction: tranGkey 202, position 5, move to M27F07.A, facing FWD.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 202L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "5"), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "TIP", _workInstructionKeyHolder3, "M27F07.A", context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, fwdValues, context);
                TimeUnit.SECONDS.sleep(5L);

                // WI #4
                DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                // Fourth instruction: tranGkey 203, position 7, move to M27F07.B, facing AFT. This
                // instruction and its container were created at the start of execute.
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

                // Two five-second pauses, ten seconds in all, come before the first check of the
                // lane row.
                TimeUnit.SECONDS.sleep(5L);
                TimeUnit.SECONDS.sleep(5L);

                // Reads all four container slots and the chassis columns of the L27 lane row.
                String result = _db.queryForList("SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
                        "CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
                        "CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
                        "CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
                        "CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
                        "TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // All four containers sit in slots 1 to 4, with truck positions 1, 3, 5, 7 and
                // door directions FWD, AFT, FWD, AFT. ISO 2000, 610 cm, 244 cm and 30000 kg are
                // not written anywhere in this class and are the same for each container.
                TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, " +
                              "CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, CONTAINER1_WEIGHT_KG=30000, " +
                              "CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, " +
                              "CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, " +
                              "CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, " +
                              "TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + result);
                }

                // The first dispatch, for instruction 1, is expected to create transport-order and
                // command-queue gkey 0; the later dispatches use 1, 2 and 3.
                handleASCDispatchToLift(_cheASCNaturalKey51, _workInstructionKeyHolder1, 0L, context);
                String result1 = _db.queryForList("SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
                        "CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
                        "CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
                        "CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
                        "CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
                        "TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // After TEST0000001 is lifted its slot is emptied: ID, ISO, sizes and weight are
                // null, TRK_POS is 0 and the door is NA. STATUS stays 4 while containers remain,
                // and CHE_ID now shows ASC051.
                TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
                               "CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, " +
                               "CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, " +
                               "CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, " +
                               "CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, " +
                               "TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result1);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + result1);
                }

                // Instruction 2 with gkey 1; slot 2 is expected empty afterwards.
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

                // Instruction 3 with gkey 2; only slot 4 remains filled afterwards.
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

                // Instruction 4 with gkey 3 lifts the last container.
                handleASCDispatchToLift(_cheASCNaturalKey51, _workInstructionKeyHolder4, 3L, context);
                String result4 = _db.queryForList("SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
                        "CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
                        "CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
                        "CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
                        "CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
                        "TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // With every slot empty STATUS drops to 0, while the chassis columns stay set.
                TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
                              "CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, " +
                              "CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, " +
                              "CONTAINER3_ID=null, CONTAINER3_ISO=null, CONTAINER3_TRK_POS=0, CONTAINER3_LENGTH_CM=null, CONTAINER3_HEIGHT_CM=null, CONTAINER3_DOOR_DIRECTION=NA, CONTAINER3_WEIGHT_KG=null, " +
                              "CONTAINER4_ID=null, CONTAINER4_ISO=null, CONTAINER4_TRK_POS=0, CONTAINER4_LENGTH_CM=null, CONTAINER4_HEIGHT_CM=null, CONTAINER4_DOOR_DIRECTION=NA, CONTAINER4_WEIGHT_KG=null, " +
                              "TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result4);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + result4);
                }

                // Looks the work execution up with the first instruction's key; the same key
                // serves for both objects here.
                WorkExecution workExecution = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, _workInstructionKeyHolder1.getKey(), context);
                assert workExecution != null;
                // Writes HISTORY_REHANDLE_COUNT 0 through Updater.CACHE; no assertion on this
                // field follows.
                DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.HISTORY_REHANDLE_COUNT, 0L), Updater.CACHE, context);

                // Orders the transport orders by their UPDATED column. The expected list has gkeys
                // 0 to 3 in order, so their UPDATED values must rise in dispatch order.
                String resultTO = _db.queryForList("SELECT TO_GKEY, CQ_GKEY, CONTAINER_ID, TO_STATUS FROM asc_transport_orders order by UPDATED").toString();
                // Each gkey pairs with the container of the instruction dispatched in that turn,
                // from gkey 0 with TEST0000001 to gkey 3 with TEST0000004. TO_GKEY equals CQ_GKEY
                // for each order.
                TestCase.assertEquals("[{TO_GKEY=0, CQ_GKEY=0, CONTAINER_ID=TEST0000001, TO_STATUS=COMPLETE}, " +
                              "{TO_GKEY=1, CQ_GKEY=1, CONTAINER_ID=TEST0000002, TO_STATUS=COMPLETE}, " +
                              "{TO_GKEY=2, CQ_GKEY=2, CONTAINER_ID=TEST0000003, TO_STATUS=COMPLETE}, " +
                              "{TO_GKEY=3, CQ_GKEY=3, CONTAINER_ID=TEST0000004, TO_STATUS=COMPLETE}]", resultTO);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO:\n" + resultTO);
                }
            }

            // Parameterised version of the lift sequence. The crane key and the instruction come
            // from the caller, the bins are derived from the instruction's slots, and inToGkey
            // names the transport-order and command-queue rows the dispatch is expected to create.
            // The status rows are always written for ASC051, so callers pass _cheASCNaturalKey51.
            private void handleASCDispatchToLift(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IKeyHolder<WorkInstruction> inKeyHolder,
                                                 final long inToGkey, final @NotNull IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
                Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(cheAsc);

                // Same ready state as in the single-move helper, written before each dispatch.
                batchUpdate(new String[] {
                        "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                Dispatcher dispatcher = new Dispatcher(inContext);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(inKeyHolder);

                // The instruction is read before dispatch only to get its slots for the bin names.
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inKeyHolder.getKey(), inContext);
                assert wi != null;
                // Bins come from getLocSlot first, then from getFromLocSlot, in the same order as
                // the literals in the single-move helper.
                dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null,
                        CheMovePurpose.Unknown, StorageIndex.getBinNameForSlot(wi.getLocSlot()), StorageIndex.getBinNameForSlot(wi.getFromLocSlot()));

                // Five seconds here instead of ten, and no query follows before the crane steps.
                TimeUnit.SECONDS.sleep(5);

                // inToGkey is concatenated into both statements. The status row gets to_gkey and
                // cq_gkey equal to it, which the completion step relies on later.
                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set to_gkey = " + inToGkey + ", cq_gkey =" + inToGkey + ", work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                // Landed at the origin for this order.
                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                // pickup_time for the order plus HOISTING CONTAINER. After this sequence the
                // caller expects this instruction's slot to be emptied.
                batchUpdate(new String[] {
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                // Travel step. Unlike the single-move helper it passes 5 as the third argument,
                // and no pause follows.
                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                // "dbintf:" plus the gkey; for example, gkey 2 gives "dbintf:2", the assignment
                // made for the third dispatch.
                final String waIdentifier = "dbintf:" + inToGkey;
                final WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {

                    @Override
                    public boolean accept(WorkAssignment inCandidate) {
                        return waIdentifier.equals(inCandidate.getIdentifier());
                    }

                }, inContext);

                // Same read action as in the single-move test: the first instruction of the
                // assignment, then its work execution.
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
                // The execution must reach CARRY_UNDERWAY after the travel step for this order.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

                // Completes order inToGkey. The status row is located by the cq_gkey written in
                // the lowering step.
                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey,
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey
                }, 5, LOGGER);

                // The same object as before the completion rows is queried again.
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());

                // Pause before returning, so the caller's query follows the completion.
                TimeUnit.SECONDS.sleep(5);
            }
        };
        cacheTemplate.initAndExecute();
    }




    /**
     * ASC to Gate input/output workflow
     */
    @Test
    public void testASCtoGateWorkflow() throws IOException {

        // Single delivery move: TEST0000001 goes from stack slot M27F35.A to lane L27A01, onto
        // truck JLRWLS3. The order is checked as ENTERED, and the lane row has the truck but no
        // container until the crane completes. After completion the container is in slot 1, and
        // once its position becomes TIP the row shows the truck licence again.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();

                // Unlike the receive test, no LAST_POSITION is written for the crane here.
                setTransferZoneAssociation("M27", "L27", context);
                addChassisDetails("182403423345", null, null,"<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);
                // A HashMap carries the null CHASSIS value for the container update.
                Map<MetafieldId, Object> updateFields = new HashMap<MetafieldId, Object>();
                updateFields.put(ContainerArgoBizMetafield.CHASSIS,null);
                DomainModelTestUtil.update(_containerNaturalKey1, updateFields, context);
                // DLVR marks this as a crane-to-gate move. The other fields match the receive
                // test, with TRAN_GKEY added.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                // Move from M27F35.A to L27A01.A. The dispatch names "L27A01 " first and "M27F35 "
                // second.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "L27A01.A", context);

                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
                // Lane entry happens before dispatch, so the truck is at the lane when the crane
                // starts.
                handleExchangeLaneEntry(182403423345L, -1599022048L, "L27A01", null, context);

                // Runs the crane sequence, which also checks the lane row and the order state
                // along the way.
                handleASCDispatchToSet(context);
                // After completion the container position is set to TIP.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "TIP", context);
                // Waits before the final read.
                TimeUnit.SECONDS.sleep(5);
                String result = _db.queryForList("SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // After the TIP update the lane row still holds TEST0000001 with STATUS 0, and
                // CHE_ID shows the truck licence again rather than ASC051.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000001, STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);

            }

            // Delivery counterpart of the lift helper, for gkey 0. It dispatches instruction 1 to
            // crane 51, checks the order and the lane row, and plays the crane steps. It then
            // checks that the lane row gains the container only on completion.
            private void handleASCDispatchToSet(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {

                Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, inContext);
                TestCase.assertNotNull(cheAsc);

                batchUpdate(new String[]{"update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);
                Dispatcher dispatcher = new Dispatcher(inContext);

                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(_workInstructionKeyHolder1);
                // The lane bin comes first, then the stack bin the container leaves.
                dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");
                // Ten seconds pass before the order is read.
                TimeUnit.SECONDS.sleep(10);
                String result = _db.queryForList("SELECT CONTAINER_ID,TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
                // ENTERED right after dispatch, as in the receive test.
                TestCase.assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]", result);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO:\n" + result);
                }
                result = _db.queryForList("SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // For a delivery the lane row starts without a container: STATUS 4 and the truck
                // licence, with CONTAINER1_ID null.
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

                // After the travel step, the lane row is read again.
                TimeUnit.SECONDS.sleep(5);
                result = _db.queryForList("SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Still no container while the crane carries it; the row is unchanged from before
                // the crane steps.
                TestCase.assertEquals("[{CONTAINER1_ID=null, STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);

                // Identifier of the assignment for gkey 0.
                final String waIdentifier = "dbintf:0";
                final WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
                    @Override
                    public boolean accept(WorkAssignment inCandidate) {
                        return waIdentifier.equals(inCandidate.getIdentifier());
                    }
                }, inContext);
                // Fetches the work execution of the assignment's first instruction, as in the
                // receive test.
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
                // Travel must have moved the execution to CARRY_UNDERWAY.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

                //Complete move on the ASC side
                batchUpdate(new String[]{"update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0", "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"}, 10, LOGGER);
                // Queries the same object after the completion rows, as in the receive test.
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
                TimeUnit.SECONDS.sleep(5);
                result = _db.queryForList("SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // On completion the container appears in slot 1, with STATUS 0 and CHE_ID ASC051.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000001, STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);
                result = _db.queryForList("SELECT CONTAINER_ID,TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
                // The order for gkey 0 is now COMPLETE.
                TestCase.assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=COMPLETE}]", result);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO:\n" + result);
                }
            }
        };
        // Runs the execute body defined above.
        cacheTemplate.initAndExecute();
    }

	@Test
	public void testTwoChassisASCtoGateWorkflow() throws IOException {

		// Four delivery moves from M27F05.A, M27F07.A, M27F09.A and M27F11.A to lane slot
		// L27A01.A, all on one truck visit. They are dispatched in reverse order, instruction 4
		// first, so gkeys 0 to 3 go to instructions 4, 3, 2 and 1. The lane row fills from slot 4
		// down to slot 1 and reaches STATUS 0 after the last dispatch.
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				_db = AscDbTestHelper.getDbHandler();

				// Creates the fourth container and instruction with key 9997 at place "M27F11.A",
				// where the receive test used "TIP".
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 4L, _containerNaturalKey4, "M27F11.A");

				Che asc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, context);
				TestCase.assertNotNull(asc);
				CheECState ecState = asc.getCheECState();
				DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "M27C22.A"), context);

				// Ties stack block M27 to lane block L27 before any lane entry.
				setTransferZoneAssociation("M27", "L27", context);

				// Same four chassis profiles as in the receive tests, one per tranGkey.
				addChassisDetails("182403423345", null, null,
						"<chassisDetails>\n" +
								"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='false' teu='3'/>\n" +
								"        <chassis crane='false' teu=''/>\n" +
								"    </chassisProfile>\n" +
								"</chassisDetails>", context);
				addChassisDetails("201", null, null,
						"<chassisDetails>\n" +
								"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='false' teu='3'/>\n" +
								"        <chassis crane='false' teu=''/>\n" +
								"    </chassisProfile>\n" +
								"</chassisDetails>", context);

				addChassisDetails("202", null, null,
						"<chassisDetails>\n" +
								"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='false' teu='3'/>\n" +
								"        <chassis crane='false' teu=''/>\n" +
								"    </chassisProfile>\n" +
								"</chassisDetails>", context);

				addChassisDetails("203", null, null,
						"<chassisDetails>\n" +
								"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='false' teu='3'/>\n" +
								"        <chassis crane='false' teu=''/>\n" +
								"    </chassisProfile>\n" +
								"</chassisDetails>", context);

				// re-use ContainerPosition updates, clear chassis
				Map<MetafieldId, Object> fwdValues = new HashMap<MetafieldId, Object>();
				{
					// The braces around these puts are plain statement blocks that only group the
					// call. These maps carry orientation alone, without a slot; the slot comes
					// from prepareMove.
					fwdValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 6L);
				}
				Map<MetafieldId, Object> aftValues = new HashMap<MetafieldId, Object>();
				{
					aftValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 7L);
				}
				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				{
					// CHASSIS null, applied to all four containers before their moves are
					// prepared.
					containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);
				}
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);
				DomainModelTestUtil.update(_containerNaturalKey2, containerValues, context);
				DomainModelTestUtil.update(_containerNaturalKey3, containerValues, context);
				DomainModelTestUtil.update(_containerNaturalKey4, containerValues, context);

				// Instruction 1: tranGkey 182403423345, position 1, FWD, moving from M27F05.A.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "1"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				// Here the position update runs before prepareMove, the reverse of the order in
				// the receive tests.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, fwdValues, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F05.A", _workInstructionKeyHolder1, "L27A01.A", context);

				// Pause after each instruction's set-up.
				TimeUnit.SECONDS.sleep(5L);

				// Instruction 2: tranGkey 201, position 3, AFT, moving from M27F07.A.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 201L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "3"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, aftValues, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "M27F07.A", _workInstructionKeyHolder2, "L27A01.A", context);

				TimeUnit.SECONDS.sleep(5L);

				// Instruction 3: tranGkey 202, position 5, FWD, moving from M27F09.A.
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 202L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "5"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, fwdValues, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "M27F09.A", _workInstructionKeyHolder3, "L27A01.A", context);

				TimeUnit.SECONDS.sleep(5L);

				// Instruction 4: tranGkey 203, position 7, AFT, moving from M27F11.A, the place it
				// was created at.
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 203L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "7"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, aftValues, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "M27F11.A", _workInstructionKeyHolder4, "L27A01.A", context);

				TimeUnit.SECONDS.sleep(5L);

				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				// -1599022048 is written as an int literal and widened to long. It lies within the
				// int range (above -2147483648), so the key is the same as that of
				// _workInstructionKeyHolder1.
				handleExchangeLaneEntry(182403423345L, -1599022048, "L27A01", null, context);

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				handleExchangeLaneEntry(201L, -203975136L, "L27A01", null, context);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				// Int literals again, widened to long; -1126586080 and 9997 match the third and
				// fourth key holders.
				handleExchangeLaneEntry(202L, -1126586080, "L27A01", null, context);

				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				handleExchangeLaneEntry(203L, 9997, "L27A01", null, context);

				// Wait after the four lane entries.
				TimeUnit.SECONDS.sleep(5L);
				String result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (" +
								"BLOCK='L27' AND " +
								"BAY_TYPE='LANDSIDE' AND " +
								"BAY='01' AND " +
								"TIER='A' AND " +
								"CELL='A'" +
								")")
						.toString();
				// For a delivery every slot starts empty: STATUS 4 and the truck licence, with
				// only the chassis values set.
				TestCase.assertEquals(
						"[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, CONTAINER3_ID=null, CONTAINER3_ISO=null, CONTAINER3_TRK_POS=0, CONTAINER3_LENGTH_CM=null, CONTAINER3_HEIGHT_CM=null, CONTAINER3_DOOR_DIRECTION=NA, CONTAINER3_WEIGHT_KG=null, CONTAINER4_ID=null, CONTAINER4_ISO=null, CONTAINER4_TRK_POS=0, CONTAINER4_LENGTH_CM=null, CONTAINER4_HEIGHT_CM=null, CONTAINER4_DOOR_DIRECTION=NA, CONTAINER4_WEIGHT_KG=null, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result);
				if (LOGGER.isInfoEnabled())
					LOGGER.info("TPS:\n" + result);

				// Instruction 4 is dispatched first, so it receives gkey 0; the gkey follows
				// dispatch order, not the instruction number.
				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder4, 0, context);
				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (" +
								"BLOCK='L27' AND " +
								"BAY_TYPE='LANDSIDE' AND " +
								"BAY='01' AND " +
								"TIER='A' AND " +
								"CELL='A'" +
								")")
						.toString();
				// Only slot 4 is filled: TEST0000004, position 7, AFT. STATUS stays 4 and CHE_ID
				// is ASC051.
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, CONTAINER3_ID=null, CONTAINER3_ISO=null, CONTAINER3_TRK_POS=0, CONTAINER3_LENGTH_CM=null, CONTAINER3_HEIGHT_CM=null, CONTAINER3_DOOR_DIRECTION=NA, CONTAINER3_WEIGHT_KG=null, CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result);
				if (LOGGER.isInfoEnabled())
					LOGGER.info("TPS:\n" + result);

				// Instruction 3 with gkey 1 fills slot 3.
				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder3, 1, context);
				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (" +
								"BLOCK='L27' AND " +
								"BAY_TYPE='LANDSIDE' AND " +
								"BAY='01' AND " +
								"TIER='A' AND " +
								"CELL='A'" +
								")")
						.toString();
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result);
				if (LOGGER.isInfoEnabled())
					LOGGER.info("TPS:\n" + result);

				// Instruction 2 with gkey 2 fills slot 2.
				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder2, 2, context);
				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (" +
								"BLOCK='L27' AND " +
								"BAY_TYPE='LANDSIDE' AND " +
								"BAY='01' AND " +
								"TIER='A' AND " +
								"CELL='A'" +
								")")
						.toString();
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result);
				if (LOGGER.isInfoEnabled())
					LOGGER.info("TPS:\n" + result);

				// Instruction 1 with gkey 3 fills the last slot.
				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder1, 3, context);
				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (" +
								"BLOCK='L27' AND " +
								"BAY_TYPE='LANDSIDE' AND " +
								"BAY='01' AND " +
								"TIER='A' AND " +
								"CELL='A'" +
								")")
						.toString();
				// All four slots filled and STATUS 0.
				TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, CONTAINER1_WEIGHT_KG=30000, CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result);
				if (LOGGER.isInfoEnabled())
					LOGGER.info("TPS:\n" + result);
			}

			// Delivery version of the parameterised helper. The bins come from the instruction's
			// slots, inToGkey is an int concatenated into the SQL, and the status rows are always
			// those of ASC051. It waits ten seconds after dispatch, plays the crane steps and
			// checks CARRY_UNDERWAY. It then completes the order and checks COMPLETE on the same
			// object.
			private void handleASCDispatchToSet(@NotNull final CheNaturalKey inCheNaturalKey,
												@NotNull final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
												int inToGkey, @NotNull final IEcn4Context inContext)
					throws InterruptedException, Ecn4Exception {

				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(cheAsc);

				// Ready state for ASC051, written before each dispatch.
				batchUpdate(new String[]{
						"update status set " +
								"online_status = 'AUTO', " +
								"work_status = 'WORKING', " +
								"sequence_status = 'WAITING FOR INSTRUCTION', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where che_id = 'ASC051'"
								},
						5, LOGGER);

				Dispatcher dispatcher = new Dispatcher(inContext);
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
				keyHolders.add(inWorkInstructionIKeyHolder);

				// Read only for its current and its from slots.
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
				assert wi != null;
				// Bins in getLocSlot then getFromLocSlot order, the same as in the parameterised
				// lift helper.
				dispatcher.dispatchWorkInstructions(
						cheAsc.getNaturalKey(),
						false,
						keyHolders,
						null,
						CheMovePurpose.Unknown,
						StorageIndex.getBinNameForSlot(wi.getLocSlot()),
						StorageIndex.getBinNameForSlot(wi.getFromLocSlot())
				);

				// Ten seconds pass before the crane steps.
				TimeUnit.SECONDS.sleep(10L);
				// Lowering to the origin also writes to_gkey and cq_gkey into the ASC051 status
				// row; the completion step needs them.
				batchUpdate(new String[]{
						"update asc_command_queue set " +
								"CQ_STATUS = 'WORKING', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where cq_gkey = " + inToGkey,
						"update status set " +
								"to_gkey = " + inToGkey + ", " +
								"cq_gkey = " + inToGkey + ", " +
								"work_status = 'WORKING', " +
								"sequence_status = 'LOWERING TO ORIGIN', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where che_id = 'ASC051'"
				}, 5, LOGGER);

				batchUpdate(new String[]{
						"update asc_command_queue set " +
								"CQ_STATUS = 'WORKING', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where cq_gkey = " + inToGkey,
						"update status set " +
								"sequence_status = 'LANDED', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where che_id = 'ASC051'"
				}, 5, LOGGER);

				// pickup_time is set on the order while the crane is hoisting.
				batchUpdate(new String[]{
						"update asc_command_queue set " +
								"pickup_time = CURRENT_TIMESTAMP, " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where cq_gkey = " + inToGkey,
						"update status set " +
								"work_status = 'WORKING', " +
								"sequence_status = 'HOISTING CONTAINER', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where che_id = 'ASC051'"
				}, 5, LOGGER);

				// Travel step, followed by a five-second pause before the stage check.
				batchUpdate(new String[]{
						"update asc_command_queue set " +
								"CQ_STATUS = 'WORKING', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where cq_gkey = " + inToGkey,
						"update status set " +
								"sequence_status = 'TRAVELING TO DESTINATION', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where che_id = 'ASC051'"
				}, 10, LOGGER);

				TimeUnit.SECONDS.sleep(5L);

				// For example, gkey 0 gives "dbintf:0" for the first dispatch, which here is
				// instruction 4.
				final String waIdentifier = "dbintf:" + inToGkey;

				// Never reassigned. The anonymous action below captures it, which Java allows only
				// for effectively final locals, so assigning it again would stop the class from
				// compiling.
				WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(
						WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(final WorkAssignment inCandidate) {
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);

				// Fetches the execution of the assignment's first instruction inside a read
				// action.
				WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {
					@Override
					protected void run(final ActionResult<WorkExecution> inResult) throws Throwable {
						assert wa != null;
						WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
					}
				}.execute().getResultValue();

				assert we != null;
				// Travel must have brought the execution to CARRY_UNDERWAY.
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

				// Completes the order. The status row is found by the cq_gkey set while lowering.
				batchUpdate(new String[]{
						"update asc_command_queue set " +
								"CQ_STATUS = 'COMPLETE', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where cq_gkey = " + inToGkey,
						"update status set " +
								"WORK_STATUS = 'IDLE', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where cq_gkey = " + inToGkey
				}, 10, LOGGER);

				// The same object is queried after completion.
				TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());

				TimeUnit.SECONDS.sleep(5L);
			}

		};
		cacheTemplate.initAndExecute();
	}

	@Test
	public void testTwoChassisASCtoGateExceptionWorkflow() throws IOException
	{
		// Variant of the four-container delivery test, dispatched in order 1 to 4. Instruction 2
		// is deleted and its assignment abandoned after the crane lands and before pickup. The
		// lane row is still expected to fill slot by slot, including TEST0000002 in slot 2, and to
		// reach STATUS 0 after instruction 4.
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				// The object data source listener from the bootstrap is handed to the helper,
				// which passes it to the delete calls.
				final QueuingDataSourceListener objectDataSourceListener = inBootstrap.getObjectDataSourceListener();

				_db = AscDbTestHelper.getDbHandler();
				// Creates the fourth container and its instruction with key 9997 at M27F11.A.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 4L, _containerNaturalKey4, "M27F11.A");

				Che asc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, context);
				TestCase.assertNotNull(asc);
				CheECState ecState = asc.getCheECState();

				// The explicit type arguments make the map a Map<MetafieldId, Object>; the other
				// tests rely on inference.
				DomainModelTestUtil.update(ecState, Collections.<MetafieldId, Object>singletonMap(CheECStateBizMetafield.LAST_POSITION, "M27C22.A"), context);
				setTransferZoneAssociation("M27", "L27", context);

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

				// Orientation 6 for instructions 1 and 3 and 7 for instructions 2 and 4, as in the
				// other delivery test; FWD and AFT are expected respectively.
				final Map<MetafieldId, Object> fwdValues = new HashMap<>();
				fwdValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 6L);
				final Map<MetafieldId, Object> aftValues = new HashMap<>();
				aftValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 7L);

				final Map<MetafieldId, Object> containerValues = new HashMap<>();
				// CHASSIS null, applied to each container.
				containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);

				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);
				DomainModelTestUtil.update(_containerNaturalKey2, containerValues, context);
				DomainModelTestUtil.update(_containerNaturalKey3, containerValues, context);
				DomainModelTestUtil.update(_containerNaturalKey4, containerValues, context);

				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "1"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				// Instructions 1 to 3 get SEQUENCE and MOVE_NUMBER 1, 2 and 3; instruction 4 gets
				// neither.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, 1L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0d), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, fwdValues, context);

				// Move from M27F05.A to the lane slot.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F05.A", _workInstructionKeyHolder1, "L27A01.A", context);

				TimeUnit.SECONDS.sleep(5);

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 201L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "3"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, 2L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0d), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, aftValues, context);

				// Instruction 2, from M27F07.A, is the one deleted during its dispatch.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "M27F07.A", _workInstructionKeyHolder2, "L27A01.A", context);

				TimeUnit.SECONDS.sleep(5);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 202L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "5"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, 3L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 3.0d), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, fwdValues, context);

				// Instruction 3 moves from M27F09.A.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "M27F09.A", _workInstructionKeyHolder3, "L27A01.A", context);

				TimeUnit.SECONDS.sleep(5);

				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 203L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "7"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, aftValues, context);

				// Instruction 4 moves from M27F11.A.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "M27F11.A", _workInstructionKeyHolder4, "L27A01.A", context);

				TimeUnit.SECONDS.sleep(5);

				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				// Lane entries for instructions 1 to 4, each after its EC_STATE_FETCH update.
				handleExchangeLaneEntry(182403423345L, -1599022048L, "L27A01", null, context);

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				handleExchangeLaneEntry(201L, -203975136L, "L27A01", null, context);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				handleExchangeLaneEntry(202L, -1126586080L, "L27A01", null, context);

				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				handleExchangeLaneEntry(203L, 9997L, "L27A01", null, context);

				// Wait before the first read of the lane row.
				TimeUnit.SECONDS.sleep(5);

				String result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
								"FROM transfer_point_status " +
								"WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

				// Empty slots before any delivery, with STATUS 4 and the truck licence.
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, " +
						"CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, " +
						"CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, " +
						"CONTAINER3_ID=null, CONTAINER3_ISO=null, CONTAINER3_TRK_POS=0, CONTAINER3_LENGTH_CM=null, CONTAINER3_HEIGHT_CM=null, CONTAINER3_DOOR_DIRECTION=NA, CONTAINER3_WEIGHT_KG=null, " +
						"CONTAINER4_ID=null, CONTAINER4_ISO=null, CONTAINER4_TRK_POS=0, CONTAINER4_LENGTH_CM=null, CONTAINER4_HEIGHT_CM=null, CONTAINER4_DOOR_DIRECTION=NA, CONTAINER4_WEIGHT_KG=null, " +
						"TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);
				if (LOGGER.isInfoEnabled())
				{
					LOGGER.info("TPS:\n" + result);
				}

				// Instruction 1, gkey 0, without deletion; fills slot 1.
				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder1, 0, objectDataSourceListener, false, context);

				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
								"FROM transfer_point_status " +
								"WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

				// Slot 1 holds TEST0000001 at position 1, facing FWD; CHE_ID is now ASC051.
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
						"CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, CONTAINER1_WEIGHT_KG=30000, " +
						"CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, " +
						"CONTAINER3_ID=null, CONTAINER3_ISO=null, CONTAINER3_TRK_POS=0, CONTAINER3_LENGTH_CM=null, CONTAINER3_HEIGHT_CM=null, CONTAINER3_DOOR_DIRECTION=NA, CONTAINER3_WEIGHT_KG=null, " +
						"CONTAINER4_ID=null, CONTAINER4_ISO=null, CONTAINER4_TRK_POS=0, CONTAINER4_LENGTH_CM=null, CONTAINER4_HEIGHT_CM=null, CONTAINER4_DOOR_DIRECTION=NA, CONTAINER4_WEIGHT_KG=null, " +
						"TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);
				if (LOGGER.isInfoEnabled())
				{
					LOGGER.info("TPS:\n" + result);
				}

				// Instruction 2, gkey 1, with inDeleteWIBeforePickup true.
				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder2, 1, objectDataSourceListener, true, context);

				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
								"FROM transfer_point_status " +
								"WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

				// Even with its instruction and execution deleted and its assignment abandoned,
				// slot 2 is expected to hold TEST0000002 at position 3, facing AFT.
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
						"CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, CONTAINER1_WEIGHT_KG=30000, " +
						"CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, " +
						"CONTAINER3_ID=null, CONTAINER3_ISO=null, CONTAINER3_TRK_POS=0, CONTAINER3_LENGTH_CM=null, CONTAINER3_HEIGHT_CM=null, CONTAINER3_DOOR_DIRECTION=NA, CONTAINER3_WEIGHT_KG=null, " +
						"CONTAINER4_ID=null, CONTAINER4_ISO=null, CONTAINER4_TRK_POS=0, CONTAINER4_LENGTH_CM=null, CONTAINER4_HEIGHT_CM=null, CONTAINER4_DOOR_DIRECTION=NA, CONTAINER4_WEIGHT_KG=null, " +
						"TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);
				if (LOGGER.isInfoEnabled())
				{
					LOGGER.info("TPS:\n" + result);
				}

				// Instruction 3, gkey 2, runs the normal path.
				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder3, 2, objectDataSourceListener, false, context);

				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
								"FROM transfer_point_status " +
								"WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
						"CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, CONTAINER1_WEIGHT_KG=30000, " +
						"CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, " +
						"CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, " +
						"CONTAINER4_ID=null, CONTAINER4_ISO=null, CONTAINER4_TRK_POS=0, CONTAINER4_LENGTH_CM=null, CONTAINER4_HEIGHT_CM=null, CONTAINER4_DOOR_DIRECTION=NA, CONTAINER4_WEIGHT_KG=null, " +
						"TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);
				if (LOGGER.isInfoEnabled())
				{
					LOGGER.info("TPS:\n" + result);
				}

				// Instruction 4, gkey 3, is the last delivery.
				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder4, 3, objectDataSourceListener, false, context);

				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
								"FROM transfer_point_status " +
								"WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

				// All four slots filled and STATUS 0.
				TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
						"CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, CONTAINER1_WEIGHT_KG=30000, " +
						"CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, " +
						"CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, " +
						"CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, " +
						"TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);
				if (LOGGER.isInfoEnabled())
				{
					LOGGER.info("TPS:\n" + result);
				}

			}

			// Delivery helper with an optional failure path; without the flag it behaves like the
			// previous helper. With inDeleteWIBeforePickup it deletes the instruction and its
			// execution after the LANDED step, and cancels the crane's work assignment with
			// ABANDON_JOB. It then skips the CARRY_UNDERWAY and COMPLETE checks and instead forces
			// the execution to COMPLETE through the mapper, before the completion rows are
			// written.
			private void handleASCDispatchToSet(@NotNull final CheNaturalKey inCheNaturalKey,
			                                    @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
			                                    final int inToGkey,
			                                    @NotNull final IDataSourceEventListener inDataSourceEventListener,
			                                    final boolean inDeleteWIBeforePickup,
			                                    @NotNull final IEcn4Context inContext) throws InterruptedException, Ecn4Exception
			{
				final Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(cheAsc);

				batchUpdate(new String[]{"update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);

				final Dispatcher dispatcher = new Dispatcher(inContext);

				final List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
				keyHolders.add(inWorkInstructionIKeyHolder);

				// The instruction and the execution are both read before dispatch, so the delete
				// branch still holds them after they are removed. The execution is looked up with
				// the instruction's key.
				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
				assert (workInstruction != null);

				final WorkExecution workExecution = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, inWorkInstructionIKeyHolder.getKey(), inContext);
				assert (workExecution != null);

				// Bins come from the instruction's current and from slots, as in the other
				// parameterised helpers.
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown,
						StorageIndex.getBinNameForSlot(workInstruction.getLocSlot()),
						StorageIndex.getBinNameForSlot(workInstruction.getFromLocSlot()));

				// Ten seconds pass before the crane steps.
				TimeUnit.SECONDS.sleep(10L);

				// Lowering writes to_gkey and cq_gkey into the ASC051 status row; the completion
				// statement uses them.
				batchUpdate(new String[]{
						"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey,
						"update status set to_gkey = " + inToGkey + ", cq_gkey = " + inToGkey + ", work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
				}, 5, LOGGER);

				// Landed at the origin. When deletion is requested, it happens after this step and
				// before pickup_time is set.
				batchUpdate(new String[]{
						"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey,
						"update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
				}, 5, LOGGER);

				// Order inside the branch: delete the instruction, pause, delete the execution,
				// pause, read the assignment, cancel it, pause.
				if (inDeleteWIBeforePickup)
				{
					// The instruction is converted with toXpsObject and deleted through the
					// listener passed in by the test.
					DomainModelTestUtil.delete(DomainModelTestUtil.toXpsObject(workInstruction, inContext), inDataSourceEventListener, inContext);
					testSleep(1);
					// The execution is deleted the same way, after a short pause.
					DomainModelTestUtil.delete(DomainModelTestUtil.toXpsObject(workExecution, inContext), inDataSourceEventListener, inContext);
					testSleep(1);

					// Reads the crane's work assignment, inside a write action, from the
					// instruction object held since before the deletes.
					final AbstractAction<WorkAssignment> action = new AbstractWriteAction<WorkAssignment>(inContext)
					{
						@Override
						protected void run(ActionResult<WorkAssignment> inResult)
						{
							final WorkAssignment cheWorkAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
							inResult.setResultValue(cheWorkAssignment);
						}
					};

					ActionResult<WorkAssignment> actionResult = action.execute();
					// Rethrows any failure raised inside run, so an error surfaces here instead of
					// a null result.
					actionResult.throwExceptionIfExists();
					WorkAssignment workAssignment = actionResult.getResultValue();

					final EcOperations operations = new EcOperations(inContext);
					assert (workAssignment != null);
					// Cancels the assignment with ABANDON_JOB; the crane steps below continue
					// either way.
					operations.cancelWorkAssignment(workAssignment, CheResetStyle.ABANDON_JOB);
					testSleep(1);
				}

				// Pickup and hoisting are written in both branches.
				batchUpdate(new String[]{
						"update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey,
						"update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
				}, 5, LOGGER);

				batchUpdate(new String[]{
						"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey,
						"update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
				}, 10, LOGGER);

				TimeUnit.SECONDS.sleep(5L);

				// "dbintf:" plus the gkey, for example "dbintf:1" for the deleted instruction 2.
				final String waIdentifier = "dbintf:" + inToGkey;

				final WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>()
				{
					@Override
					public boolean accept(WorkAssignment inCandidate)
					{
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);

				// The assignment is looked up and its first instruction read in both branches, but
				// the result is checked only when nothing was deleted.
				final WorkExecution we = new AbstractReadAction<WorkExecution>(inContext)
				{
					@Override
					protected void run(ActionResult<WorkExecution> inResult) throws Throwable
					{
						assert (wa != null);
						final WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
						assert (firstWorkInstruction != null);

						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
					}
				}.execute().getResultValue();

				// CARRY_UNDERWAY is checked only on the normal path.
				if (!inDeleteWIBeforePickup)
				{
					assert (we != null);
					TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());
				}

				if (inDeleteWIBeforePickup)
				{
					// On the delete path the execution is fetched again from the mapper by key,
					// set to COMPLETE and written back with update. If the mapper no longer
					// returns it, run returns and nothing changes.
					final AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext)
					{
						@Override
						protected void run(ActionResult<Void> inResult)
						{
							final IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
							WorkExecution byKey = workExecutionMapper.getByKey(workExecution.getKey());
							if (byKey == null)
							{
								return;
							}

							byKey.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
							workExecutionMapper.update(byKey);
						}
					};

					action.execute();
				}

				// Completion rows for the order, written in both branches; the status row is found
				// by cq_gkey.
				batchUpdate(new String[]{
						"update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey,
						"update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey
				}, 10, LOGGER);

				// COMPLETE is asserted on the earlier object only on the normal path.
				if (!inDeleteWIBeforePickup)
				{
					TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
				}

				// Pause before returning to the caller's query.
				TimeUnit.SECONDS.sleep(5);

			}

		};

		// Runs the execute body defined above.
		cacheTemplate.initAndExecute();
	}

	/**
	 * This test checks the transfer point status table and which functionalities are updating/triggering the record.
	 * Trigger points: Job ASC functionality, Work Instruction update functionality, Exchange Area Entry functionality, Container Position update functionality, On truck details.
	 * <p/>
	 * Firstly, a work instruction is created as a gate to ASC transfer point move. Container 'TEST0000001' is added to this work instruction.
	 * Now for this work instruction, container 'TEST0000001' is associated with transfer point M27-F-1-A and TP block of this container position is mapped to L27-01-A accordingly.
	 * <p/>
	 * The logic here is to verify whether that transfer point status record has been created on the basis of information like
	 * 1.the container position particulars
	 * 2.work instruction details.
	 *
	 * @throws java.io.IOException
	 */
	@Test
	public void testASCMultiModuletoGateWorkflow() throws IOException {
		// Two delivery moves served by different cranes: TEST0000001 from M27F05.A to lane L27A01
		// by crane 51, and TEST0000002 from M25F07.A to lane L25A01 by crane 53. Each lane has its
		// own transfer_point_status row. Each row is checked after lane entry and after the
		// container's position is set to TIP.
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				_db = AscDbTestHelper.getDbHandler();

				// Assumption that asc cranes are created,ASC051 and ASC053
				Che asc51 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, context);
				TestCase.assertNotNull (asc51);
				CheECState ecState51 = asc51.getCheECState ();
				// Crane 51 is placed in block M27.
				DomainModelTestUtil.update(ecState51, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "M27C22.A") ,context);
				Che asc53 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey53, context);
				TestCase.assertNotNull (asc53);
				CheECState ecState53 = asc53.getCheECState ();
				// Crane 53 is placed in block M25, which is tied to lane block L25 below.
				DomainModelTestUtil.update(ecState53, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "M25C22.A") ,context);

				// create stack block transfer point and assign it to appropriate trolly track block
				setTransferZoneAssociation ("M27", "L27", context);
				// Second association, M25 to L25, for the second crane's lane.
				setTransferZoneAssociation ("M25", "L25", context);

				// associate chassis with truck
				//a) truck = JLRWLS3, TEU capacity 2 chassis 1=crane position true
				//                                    chassis 2=crane position true
				//                                    chassis 3=crane position false
				addChassisDetails ("182403423345", null, null, "<chassisDetails>\n" +
						"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
						"lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='false' teu='3'/>\n" +
						"        <chassis crane='false' teu=''/>\n" +
						"    </chassisProfile>\n" +
						"</chassisDetails>", context);
				// b) truck id 201
				addChassisDetails ("201", null, null, "<chassisDetails>\n" +
						"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
						"lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='false' teu='3'/>\n" +
						"        <chassis crane='false' teu=''/>\n" +
						"    </chassisProfile>\n" +
						"</chassisDetails>", context);
				// c) truck id 202
				addChassisDetails ("202", null, null, "<chassisDetails>\n" +
						"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
						"lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='false' teu='3'/>\n" +
						"        <chassis crane='false' teu=''/>\n" +
						"    </chassisProfile>\n" +
						"</chassisDetails>", context);
				// d) truck id 203
				addChassisDetails ("203", null, null, "<chassisDetails>\n" +
						"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
						"lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='false' teu='3'/>\n" +
						"        <chassis crane='false' teu=''/>\n" +
						"    </chassisProfile>\n" +
						"</chassisDetails>", context);

				Map<MetafieldId, Object> fwdValues = new HashMap<MetafieldId, Object>();
				fwdValues.put (ContainerPositionBizMetafield.LOC_ORIENTATION, 6L);
				Map<MetafieldId, Object> aftValues = new HashMap<MetafieldId, Object>();
				aftValues.put (ContainerPositionBizMetafield.LOC_ORIENTATION, 7L);

				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				// Both containers used here get CHASSIS null.
				containerValues.put (ContainerArgoBizMetafield.CHASSIS, null);

				// reset chassis details on containers.
				DomainModelTestUtil.update (_containerNaturalKey1, containerValues, context);
				DomainModelTestUtil.update (_containerNaturalKey2, containerValues, context);

				// Part-1: Step-1: Create and update work instructions as gate to ASC
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,WorkInstructionMoveKind.DLVR.toString()), context);
				// Long.valueOf(100) gives the same Long value as the 100L literal used in the
				// other tests.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, Long.valueOf(100)), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, Long.valueOf(182403423345L)), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK,"1"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				// Move from M27F05.A to L27A01.A, the slot pair that handleASC051DispatchToSet
				// names by hand.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1,"M27F05.A",_workInstructionKeyHolder1,"L27A01.A",context);
				// Container 1 faces FWD (orientation 6).
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, fwdValues, context);
				TimeUnit.SECONDS.sleep(5);

				// Step-1: Create and update work instruction as gate to ASC
				// Test container association
				DomainModelTestUtil.update(_workInstructionKeyHolder2,Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, Long.valueOf(100)), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, Long.valueOf(201)), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "3"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				// Move from M25F07.A to L25A01.A, the pair that handleASC053DispatchToSet names by
				// hand.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "M25F07.A", _workInstructionKeyHolder2, "L25A01.A", context);
				// Container 2 faces AFT (orientation 7).
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, aftValues, context);
				TimeUnit.SECONDS.sleep(5);

				// Step-2: Move state to Exchange Lane Entry
				DomainModelTestUtil.update(_workInstructionKeyHolder1,Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				// Int literal widened to long, equal to the first key holder's key.
				handleExchangeLaneEntry(182403423345L, -1599022048, "L27A01", null, context);
				TimeUnit.SECONDS.sleep(5);

				// assert exchange areas and truck details are pushed.
				String result = _db.queryForList("SELECT " +
						"STATUS,VEHICLE_TYPE,CHE_ID, " +
						"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG, " +
						"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG, " +
						"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
						"FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("TPS-0:\n" + result);
				}
				// Only two container slots are queried here. Before the crane sets the container,
				// the L27 row has both slots empty, STATUS 4 and the truck licence.
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, CONTAINER1_ID=null, CONTAINER1_ISO=null, " +
								"CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, " +
								"CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, " +
								"CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, TRK_CHASSIS_1_TEU=2, " +
								"TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result);
				// Step-3: Query ASC Queue - Gate to ASC Move ( + Assignments + ASC Job DB create)
				// Step-4: Dispatch and update ASC Queue.
				handleASC051DispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder1, 0, context);
				// Run handleASC051DispatchToSet method. Checks for the JOb DB & whether the Work assignment & instruction created

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "TIP", context);
				// Short pause after the TIP update before the row is read.
				TimeUnit.SECONDS.sleep(2);
				// assert transfer point status updated as per the request. Now its holding the container details corresponding to the position aft / fwd as orientation value.
				String result1 = _db.queryForList("SELECT " +
						"STATUS,VEHICLE_TYPE,CHE_ID, " +
						"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG, " +
						"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG, " +
						"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
						"FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("TPS-1:\n" + result1);
				}
				// After the crane has set the container and its position has become TIP:
				// TEST0000001 is in slot 1, position 1, facing FWD, with STATUS 0 and CHE_ID back
				// to the truck licence.
				TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, "
								+ "CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, "
								+ "CONTAINER1_WEIGHT_KG=30000, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, "
								+ "CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, "
								+ "TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result1);

				// Part-2: the same flow for the second container
				// Step-2: Move state to Exchange Lane Entry
				DomainModelTestUtil.update(_workInstructionKeyHolder2,Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				// Second truck entry: tranGkey 201 at lane L25A01, with the key of the second
				// instruction.
				handleExchangeLaneEntry(201L, -203975136, "L25A01", null, context);
				TimeUnit.SECONDS.sleep(2);
				// assert exchange areas and truck details are pushed.
				String result2 = _db.queryForList("SELECT " +
						"STATUS,VEHICLE_TYPE,CHE_ID," +
						"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG," +
						"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG," +
						"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
						"FROM transfer_point_status WHERE (BLOCK='L25' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("TPS-2:\n" + result2);
				}
				// The L25 row now shows the truck with no container and STATUS 4.
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, CONTAINER1_ID=null, CONTAINER1_ISO=null, "
								+ "CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, "
								+ "CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, "
								+ "CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, TRK_CHASSIS_1_TEU=2, "
								+ "TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result2);

				// Step-3: Query ASC Queue - Gate to ASC Move ( + Assignments + ASC Job DB create)
				// Step-4: Dispatch and update ASC Queue.
				handleASC053DispatchToSet(_cheASCNaturalKey53, _workInstructionKeyHolder2, 1, context);

				// Step-5: Container Position update to TIP.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "TIP", context);
				// Short pause after the second TIP update.
				TimeUnit.SECONDS.sleep(2);
				// assert transfer point status updated as per the request. Now its holding the container details corresponding to the position aft / fwd as orientation value.
				String result3 = _db.queryForList("SELECT " +
						"STATUS,VEHICLE_TYPE,CHE_ID, " +
						"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG, " +
						"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG, " +
						"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
						"FROM transfer_point_status WHERE (BLOCK='L25' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("TPS-3:\n" + result3);
				}
				// Slot number and TRK_POS differ here: slot 1 of the L25 row holds the container
				// whose truck position is 3, facing AFT, with STATUS 0 and the truck licence.
				TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, CONTAINER1_ID=TEST0000002, CONTAINER1_ISO=2000, "
								+ "CONTAINER1_TRK_POS=3, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=AFT, "
								+ "CONTAINER1_WEIGHT_KG=30000, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, "
								+ "CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, "
								+ "TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result3);
			}

			// Crane 51 delivery sequence with fixed bins "L27A01 " and "M27F05 " and status rows
			// for ASC051, so it fits only a move prepared between those slots. inToGkey names the
			// order the dispatch is expected to create.
			private void handleASC051DispatchToSet(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, int inToGkey, @NotNull IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(cheAsc);
				batchUpdate(new String[]{
						"update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
				}, 5, LOGGER);
				Dispatcher dispatcher = new Dispatcher(inContext);
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
				keyHolders.add(inWorkInstructionIKeyHolder);
				// Lane bin first, stack bin second, as in the other delivery dispatches.
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F05 ");

				// Ten seconds pass before the crane steps.
				TimeUnit.SECONDS.sleep(10);
				// The two statement strings are rebuilt before each batchUpdate and always sent as
				// a command-queue update followed by a status update.
				String jobAssociates = "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				// Lowering writes to_gkey and cq_gkey into the ASC051 status row; the IDLE update
				// at the end finds the row through this cq_gkey.
				String statusAssociates = "update status set to_gkey = " + inToGkey + ", cq_gkey = " + inToGkey + ", work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 5, LOGGER);

				jobAssociates = "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				statusAssociates = "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 5, LOGGER);

				// pickup_time is set on the order as the crane starts hoisting.
				jobAssociates = "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				statusAssociates = "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 5, LOGGER);

				jobAssociates = "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				statusAssociates = "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 10, LOGGER);

				TimeUnit.SECONDS.sleep(5);

				// WIs should now be in a carry-underway stage.
				final String waIdentifier = "dbintf:" + inToGkey;
				// First assignment whose identifier is "dbintf:" plus the gkey; this test's call
				// gives "dbintf:0".
				WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				// Final copies of the context and the assignment for the anonymous action.
				final IEcn4Context context = inContext;
				final WorkAssignment finalWa = wa;
				WorkExecution we = new AbstractReadAction<WorkExecution>(context) {
					@Override
					protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
						assert finalWa != null;
						WorkInstruction firstWorkInstruction = finalWa.getFirstWorkInstruction(context);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
					}
				}.execute().getResultValue();
				assert we != null;
				// Travel must have brought the execution to CARRY_UNDERWAY.
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

				// WIs should now be in a complete stage.
				jobAssociates = "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				// Completion: IDLE is written to the status row that carries this cq_gkey.
				statusAssociates = "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 10, LOGGER);

				// The same object is queried after the completion rows.
				TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
				TimeUnit.SECONDS.sleep(5);
			}

			// Same sequence as the ASC051 variant, but the status updates target ASC053 and
			// the positions are L25A01 and M25F07.
			private void handleASC053DispatchToSet(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, int inToGkey, @NotNull IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
				// Same ready check as in the crane 51 variant; the status statements address
				// che_id 'ASC053'.
				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(cheAsc);
				batchUpdate(new String[]{
						"update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'"
				}, 5, LOGGER);
				Dispatcher dispatcher = new Dispatcher(inContext);
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
				keyHolders.add(inWorkInstructionIKeyHolder);
				// Bins "L25A01 " then "M25F07 ", matching the second instruction's lane and stack
				// slots.
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L25A01 ", "M25F07 ");

				TimeUnit.SECONDS.sleep(10);
				String jobAssociates = "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				// Lowering writes the gkeys into the ASC053 row. The completion statement filters
				// only on cq_gkey, so it relies on this step.
				String statusAssociates = "update status set to_gkey = " + inToGkey + ", cq_gkey = " + inToGkey + ", work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 5, LOGGER);

				jobAssociates = "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				statusAssociates = "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 5, LOGGER);

				jobAssociates = "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				statusAssociates = "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 5, LOGGER);

				jobAssociates = "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				statusAssociates = "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 10, LOGGER);

				TimeUnit.SECONDS.sleep(5);

				// WIs should now be in a carry-underway stage.
				final String waIdentifier = "dbintf:" + inToGkey;
				// Gives assignment "dbintf:1" when called with gkey 1, as in this test.
				WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				final IEcn4Context context = inContext;
				final WorkAssignment finalWa = wa;
				WorkExecution we = new AbstractReadAction<WorkExecution>(context) {
					@Override
					protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
						assert finalWa != null;
						WorkInstruction firstWorkInstruction = finalWa.getFirstWorkInstruction(context);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
					}
				}.execute().getResultValue();
				assert we != null;
				// Travel must have brought the execution to CARRY_UNDERWAY.
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

				// WIs should now be in a complete stage.
				jobAssociates = "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				// IDLE is written to the status row found by cq_gkey.
				statusAssociates = "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 10, LOGGER);

				// The same object is queried after completion.
				TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
				TimeUnit.SECONDS.sleep(5);
			}
		};
		cacheTemplate.initAndExecute();
	}

    @Test
    public void testGatetoASCMultiModuleWorkflow() throws IOException
    {
        // Two receive moves to different cranes: TEST0000001 from lane L27A01 to M27F05.A by crane
        // 51, and TEST0000002 from lane L25A01 to M25F05.A by crane 53. Each lane row is checked
        // at entry and after the lift, and the second truck's entry is shown to leave the L27 row
        // unchanged.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();
                final Che asc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, context);
                TestCase.assertNotNull(asc);

                CheECState ecState = asc.getCheECState();
                DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION,
                        "M27C22.A"), context);

                final Che asc53 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey53, context);
                TestCase.assertNotNull(asc53);

                CheECState ecState53 = asc53.getCheECState();
                // Crane 53 is placed in block M25.
                DomainModelTestUtil.update(ecState53, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION,
                        "M25C22.A"), context);
                /*
                Set up TZ associations and chassis details before move
                 */
                setTransferZoneAssociation("M27", "L27", context);
                // Association for the second lane block.
                setTransferZoneAssociation("M25", "L25", context);
                addChassisDetails("182403423345", null, null, "<chassisDetails>\n" +
                        "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' " +
                        "overallLength='18.3' id='CHPF1'>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='true' teu='2'/>\n" +
                        "        <chassis crane='false' teu='3'/>\n" +
                        "        <chassis crane='false' teu=''/>\n" +
                        "    </chassisProfile>\n" +
                        "</chassisDetails>", context);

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
                // Here the map named fwdValues holds orientation 7 and aftValues holds 6. The
                // assertions follow the value: container 1, placed with 7, is expected AFT, and
                // container 2, placed with 6, FWD.
                fwdValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 7L);
                final Map<MetafieldId, Object> aftValues = new HashMap<MetafieldId, Object>();
                aftValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 6L);

                /**
                 * Setting up Workinstruction 1
                 */
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap
                        (WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()),context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap
                        (WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L),context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap
                        (WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L),context);
                // Truck position "3" for instruction 1, expected as CONTAINER1_TRK_POS=3;
                // instruction 2 uses "1".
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
                // Instruction 2 is on the same visit with tranGkey 201.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap
                        (WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap
                        (WorkInstructionBizMetafield.TRAN_GKEY, 201L), context);
                // Position "1", expected back as CONTAINER1_TRK_POS=1 in the L25 row.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap
                        (WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "1"), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap
                        (WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);

                /**
                 * Creating WorkInstruction 2
                 */
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "TIP", _workInstructionKeyHolder2, "M25F05.A",context);
                // Container 2 is placed with orientation 6 and expected FWD.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, aftValues, context);

                /**
                 * Wait for 2 seconds.
                 */
                TimeUnit.SECONDS.sleep(2l);

                // Container 1 moves into the lane slot L27A01.A only now, after both instructions
                // are prepared.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "L27A01.A", context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap
                        (WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'),context);
                // Lane entry for instruction 1 at L27A01, with the first chassis gkey.
                handleExchangeLaneEntry(182403423345L, -1599022048L, "L27A01", null, context);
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

                // Container 1 is in slot 1 with truck position 3, facing AFT, with STATUS 4 and
                // the truck licence.
                TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=3, " +
                        "CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=AFT, CONTAINER1_WEIGHT_KG=30000," +
                        " CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null," +
                        " CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null," +
                        " TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);

                /**
                 * Dispatching WorkInstruction1 to ASC 51
                 */
                handleASC051DispatchToLift(_cheASCNaturalKey51, _workInstructionKeyHolder1, 0, context);
                // Short pause after the lift before the row is read.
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

                // After crane 51 has lifted container 1, the L27 row is empty, with STATUS 0 and
                // CHE_ID ASC051.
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
                // Container 2 moves into L25A01.A, and its lane entry follows.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap
                        (WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'),context);
                // Second lane entry at L25A01, with "L27A01" given as the from-lane argument and
                // 201 as tranGkey.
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

                // The L27 row is the same as after the first lift; the second truck's entry does
                // not change it.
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

                // L25 row: TEST0000002 in slot 1, position 1, facing FWD, with STATUS 4 and the
                // truck licence.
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
                // Short pause after crane 53's lift.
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

                // After crane 53's lift the L25 row is empty, with STATUS 0 and CHE_ID ASC053.
                TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC053, CONTAINER1_ID=null, CONTAINER1_ISO=null," +
                        " CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null," +
                        " CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null," +
                        " CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null," +
                        " CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null," +
                        " TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true," +
                        " TRK_CHASSIS_LENGTH_OA_CM=1830}]", result3);

            }
            // Crane 51 receive sequence with fixed bins "M27F05 " then "L27A01 ", the same pair as
            // in the single receive test, and status rows for ASC051. Unlike that helper it runs
            // no table queries; the caller reads the lane row after it returns.
            private void handleASC051DispatchToLift(
                    @NotNull final CheNaturalKey inCheNaturalKey,
                    @NotNull final IKeyHolder<WorkInstruction> inKeyHolder,
                    final long inToGkey,
                    @NotNull final IEcn4Context inContext) throws InterruptedException, Ecn4Exception {

                Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(cheAsc);

                // q0 to q5 are the statement groups for each crane step, in the order they must
                // run.
                String[] q0 = new String[]
                {
                    "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                };

                // Ready state for ASC051 before the dispatch.
                batchUpdate(q0, 5, LOGGER);

                Dispatcher dispatcher = new Dispatcher(inContext);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(inKeyHolder);

                dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(),
                        false,
                        keyHolders,
                        null,
                        CheMovePurpose.Unknown,
                        "M27F05 ",
                        "L27A01 ");

                // Five seconds pass before the crane steps.
                TimeUnit.SECONDS.sleep(5l);

                // The gkey is written into the command queue and the status row. The space
                // appended after the gkey does not change the statement.
                String[] q1 = new String[]
                {

                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set to_gkey = " + inToGkey + ", cq_gkey =" + inToGkey + ", work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"

                };

                // Lowering to the origin, which stores the cq_gkey that q5 matches.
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

                // pickup_time is set as the crane hoists.
                batchUpdate(q3, 5, LOGGER);

                String[] q4 = new String[]
                {

                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"

                };

                // Travel, after which the execution should be CARRY_UNDERWAY.
                batchUpdate(q4, 5, LOGGER);

                // "dbintf:0" for this test's call with gkey 0.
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
                // Travel must have brought the execution to CARRY_UNDERWAY.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());
                // set the Final status 'complete'
                String[] q5 = new String[]
                {

                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey
                        , "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey
                };
                // Completion; the status row is matched by the cq_gkey set in q1.
                batchUpdate(q5, 5, LOGGER);
                // The same object is queried after completion.
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
                TimeUnit.SECONDS.sleep(5l);
            }
            // Crane 53 version: bins "M25F05 " then "L25A01 ", the slot pair of instruction 2,
            // with status rows for ASC053.
            private void handleASC053DispatchToLift(
                    @NotNull final CheNaturalKey inCheNaturalKey,
                    @NotNull final IKeyHolder<WorkInstruction> inKeyHolder,
                    final long inToGkey,
                    @NotNull final IEcn4Context inContext) throws InterruptedException, Ecn4Exception {

                Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(cheAsc);

                String[] q0 = new String[]
                {
                        "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'"
                };

                // Ready state for ASC053 before the dispatch.
                batchUpdate(q0, 5, LOGGER);

                Dispatcher dispatcher = new Dispatcher(inContext);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(inKeyHolder);

                dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(),
                        false,
                        keyHolders,
                        null,
                        CheMovePurpose.Unknown,
                        "M25F05 ",
                        "L25A01 ");

                TimeUnit.SECONDS.sleep(5l);

                String[] q1 = new String[]
                {

                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey + " ",
                        "update status set to_gkey = " + inToGkey + ", cq_gkey =" + inToGkey + ", work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'"

                };

                // q1 puts inToGkey into the ASC053 status row, which q5 matches later.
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

                // "dbintf:1" for this test's call with gkey 1.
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
                // Travel must have brought the execution to CARRY_UNDERWAY.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());
                // set the Final status 'complete'
                String[] q5 = new String[]
                {

                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey
                        , "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey
                };
                // Completion; the status row is matched by the cq_gkey set in q1.
                batchUpdate(q5, 5, LOGGER);
                // The same object is queried after completion.
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
                TimeUnit.SECONDS.sleep(5l);

            }
        };
        // Runs the execute body defined above.
        cacheTemplate.initAndExecute();
    }

    // Fetches the yard model from the context and adds one transfer-zone association record
    // pairing a stack block with a lane block, for example ("M27", "L27"). Each call adds a
    // record; nothing here looks for an existing pair or removes one. The tests call it before any
    // lane entry.
    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
        final IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        // A missing yard model fails here only with assertions enabled; otherwise the next line
        // throws a NullPointerException.
        assert yardModel != null;
        final IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        final XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }


    // Reports a truck at an exchange lane. It builds an "exch-lane-update-request" node holding
    // tranGkey, exchLaneWiPkey and exchangeLaneId, wraps it in an envelope and passes it to a new
    // ExchLaneUpdateProcessor. The effects are checked only through the later database queries.
    private void handleExchangeLaneEntry(long inTranGkey, long inWIPkey, @NotNull String inExchLane, @Nullable String inFromExchLane, IEcn4Context inContext) {
        final BentoNode requestNode = new BentoNode("exch-lane-update-request");
        requestNode.addLong("tranGkey", inTranGkey);
        requestNode.addLong("exchLaneWiPkey", inWIPkey);
        // Lane ids are passed as "L27A01" or "L25A01", without the ".A" that the container slots
        // carry.
        requestNode.addString("exchangeLaneId", inExchLane);

        // A fresh processor and envelope are built for each call, so no state is kept in this
        // class between lane entries.
        final IBentoRequestProcessor bentoRequestProcessor = new ExchLaneUpdateProcessor(inContext);
        final BentoNodeEnvelope requestEnvelope = BentoNodeEnvelope.fromMessage(requestNode, 21220);
        final BentoNodeEnvelope envelope = bentoRequestProcessor.process(requestEnvelope);
        final BentoNode responseMessage = envelope.getMessage();
    }
}
