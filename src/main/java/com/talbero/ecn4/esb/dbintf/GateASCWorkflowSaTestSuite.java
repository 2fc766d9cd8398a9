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

/**
 * Covers the gate-to-ASC workflow scenario: it sets up a chassis and transfer zone,
 * runs the exchange lane entry and dispatch steps, and checks the resulting database state.
 */
@Test(groups = {"dbintf_functional_flows"})
public class GateASCWorkflowSaTestSuite extends BaseAscTestCase
{

  private final CheNaturalKey _cheASCNaturalKey51 = CheNaturalKey.get("51");

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(
      -1599022048L);

  private static final Logger LOGGER = Logger.getLogger(GateASCWorkflowSaTestSuite.class);

  @Test
  public void testGatetoASCWorkflow() throws IOException
  {
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF)
    {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
      {
        IEcn4Context context = inBootstrap.getContext();
        _db = AscDbTestHelper.getDbHandler();

        Che asc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, context);
        TestCase.assertNotNull(asc);
        CheECState ecState = asc.getCheECState();
        // The crane's last position is placed in block M27, which is the side associated with
        // landside block L27 below. This keeps the lift within a single transfer zone.
        DomainModelTestUtil.update(ecState,
                                   Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION,
                                                            "M27C22.A"), context);

        setTransferZoneAssociation("M27", "L27", context);
        // The chassis profile's tranGkey must match the truck transaction key passed to
        // handleExchangeLaneEntry later on. The fourth chassis, with an empty teu, is included to
        // check that the later assertions are unaffected by it.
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

        // The move kind, truck visit and licence are set one field at a time. The licence
        // "JLRWLS3" is what later appears as CHE_ID at the transfer point.
        DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                   Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                                                            WorkInstructionMoveKind.RECV.toString()),
                                   context);
        DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                   Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY,
                                                            100L),
                                   context);
        DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                   Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE,
                                                            "JLRWLS3"),
                                   context);
        // The container is staged at the truck lane L27A01.A while its move goes to M27F05.A. That
        // matches the from and to positions given to the dispatcher.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "TIP", _workInstructionKeyHolder1, "M27F05.A", context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "L27A01.A", context);
        DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                   Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH,
                                                            'A'), context);

        // These arguments must match the chassis tranGkey and the work instruction key held above,
        // or the lane entry cannot be tied to this move.
        handleExchangeLaneEntry(182403423345L, -1599022048L, "L27A01", null, context);
        handleASCDispatchToLift(context);
      }


      private void handleASCDispatchToLift(IEcn4Context inContext) throws InterruptedException, Ecn4Exception
      {
        Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, inContext);
        TestCase.assertNotNull(cheAsc);

        // The crane has to be AUTO and waiting for an instruction before dispatch, or the
        // transport order is not expected to be entered.
        batchUpdate(new String[]{
                        "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                    }, 5, LOGGER);

        Dispatcher dispatcher = new Dispatcher(inContext);
        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
        keyHolders.add(_workInstructionKeyHolder1);
        // The trailing spaces in the position strings are passed exactly as given.
        dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(),
                                            false,
                                            keyHolders,
                                            null,
                                            CheMovePurpose.Unknown,
                                            "M27F05 ",
                                            "L27A01 ");


        TimeUnit.SECONDS.sleep(10);

        // The dispatch is picked up asynchronously, so this fixed wait is what gives the interface
        // time to write the transport order; a shorter wait can make the row absent and fail the
        // assertion.
        String result = _db.queryForList(
            "SELECT CONTAINER_ID,TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
        TestCase.assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]", result);
        if (LOGGER.isInfoEnabled())
        {
          LOGGER.info("TO:\n" + result);
        }

        String result1 = _db.queryForList(
            "SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU," +
                "TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM" +
                " FROM transfer_point_status WHERE " +
                "(BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
        // The overall length of 18.3 MTR in the chassis profile becomes 1830 centimetres here.
        // Only the first two chassis entries, both crane='true' with teu='2', are expected in the
        // two TRK_CHASSIS columns.
        TestCase.assertEquals(
            "[{CONTAINER1_ID=TEST0000001, STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
            result1);

        if (LOGGER.isInfoEnabled())
        {
          LOGGER.info("TPS:\n" + result1);
        }

        // Each batch moves ASC051 one step further through its lift sequence: lowering, landed,
        // hoisting, travelling. They must run in this order because each status row is read as the
        // next state of the same crane.
        batchUpdate(new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                    }, 5, LOGGER);

        batchUpdate(new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                    }, 5, LOGGER);

        batchUpdate(new String[]{
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                    }, 5, LOGGER);

        batchUpdate(new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                    }, 10, LOGGER);

        // This wait lets the travelling status be processed before the transfer point is read.
        // After that the container is expected off the truck, with CHE_ID switched from the truck
        // licence to ASC051 and STATUS back to 0.
        TimeUnit.SECONDS.sleep(5);

        String result2 = _db.queryForList(
            "SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU," +
                "TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM" +
                " FROM transfer_point_status WHERE " +
                "(BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
        TestCase.assertEquals(
            "[{CONTAINER1_ID=null, STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
            result2);

        // The work assignment is looked up by an identifier built from the "dbintf" prefix and
        // command queue key 0, the same cq_gkey the status updates above refer to.
        final String waIdentifier = "dbintf:0";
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

        final WorkAssignment workAssignment = wa;
        // The work execution is read inside a read action so that the domain objects are reached
        // through the context rather than outside it. The asserts inside only take effect when the
        // JVM runs with assertions enabled.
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
        // Once the crane reports it is travelling to the destination, the move stage is expected
        // to be CARRY_UNDERWAY.
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

        // Marking the command queue complete and the crane idle is expected to drive the same work
        // execution object to COMPLETE. That is why it is checked again without being read anew.
        batchUpdate(new String[]{
                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"
                    }, 10, LOGGER);
        TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());

        TimeUnit.SECONDS.sleep(5);

        // The transfer point is expected to stay empty after completion, with the same vehicle and
        // chassis columns as before.
        String result3 = _db.queryForList(
            "SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, CHE_ID, TRK_CHASSIS_1_TEU," +
                "TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM" +
                " FROM transfer_point_status WHERE " +
                "(BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
        TestCase.assertEquals(
            "[{CONTAINER1_ID=null, STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
            result3);
      }
    };
    cacheTemplate.initAndExecute();
  }

}
