/*
 * Drives end-to-end TestNG scenarios in which a straddle carrier and a semi-automated ASC hand a
 * container over at a transfer point in block W27. The tests send XML messages as the carrier and
 * write SQL rows that play the ASC's side in the interface database. Each test builds an anonymous
 * CacheTemplate whose execute sets up domain objects, registers the M27-to-W27 transfer zone
 * association, then runs the carrier message chain and the ASC command-queue simulation in a fixed
 * order. The first two tests declare their own copies of the step helpers inside the template, and
 * those copies take precedence over the class-level helpers of the same names. The class-level
 * copies add a second carrier 721 and a second container and are called only by the two disabled
 * conflict tests. All tests share the key fields, so the same instruction keys are used on every
 * run.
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
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * This test class tests the integration workflow between ECN, ASC and Vessel for Semi Automated (SA) ASCs
 */
@SuppressWarnings({"OptionalProblem", "JavaDoc"})
@Test(groups = "dbintf_functional_flows")
public class VesselASCWorkflowSaTestSuite extends BaseAscTestCase
{
  // Carrier prepared by prepareStraddle; most inline XML messages hard-code the same id 720
  // instead of reading this field, so both must change together.
  private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
  // Second carrier, logged in and dispatched only by the class-level helpers that the disabled
  // conflict tests call.
  private final CheNaturalKey _cheStraddleNaturalKey = CheNaturalKey.get("721");
  // CHE looked up as the dispatch target in both ASC helpers; the SQL that simulates the machine
  // addresses its status row as che_id 'ASC051', not through this key.
  private final CheNaturalKey _cheASCNaturalKey = CheNaturalKey.get("51");
  // Container moved in every scenario; TEST0000001 also appears literally in the XML messages and
  // in the expected transfer_point_status rows, so changing this key means changing those strings
  // too.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  // Second container, given an instruction only by the class-level prepareStraddle and dispatched
  // to carrier 721 in the conflict tests.
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

  // Instruction created by prepareMove for container 1, then reshaped by prepareHCSingleWI and a
  // metafield update that sets move number 2.0 and clears its transaction and chassis references.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  // Second instruction for container 1; this is the one handed to the ASC by
  // handleASCDispatchToLift and handleASCDispatchToSet.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-999999L);
  // Receive instruction used only by the second test, which marks its execution COMPLETE before
  // any machine work starts.
  private final IKeyHolder<WorkInstruction> _roadWorkInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-999998L);
  // Instruction for container 2, created only by the class-level prepareStraddle.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-203975136L);

  // Passed to every batchUpdate call.
  private static final Logger LOGGER = Logger.getLogger(VesselASCWorkflowSaTestSuite.class);


  // Straddle 720 logs in and takes the DSCH job for TEST0000001 from NO_SLOT to W27A01.A; only
  // after its set is acknowledged and instruction 1 is COMPLETE does the ASC get dispatched to
  // lift the container from the transfer point.
  @Test
  /**
   * This test tests the workflow from Vessel to SA ASC, with the straddle carrier setting the container
   * at the transfer point before the ASC lifts it
   * @throws IOException
   */
  public void testVesseltoASCWorkflow() throws IOException
  {
    // Each test builds its own template on the same test configuration; execute receives the
    // bootstrap whose context every helper below is given.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
      {
        IEcn4Context context = inBootstrap.getContext();
        // Stores the database handler in the inherited _db field before any SQL step of this test
        // runs.
        _db = AscDbTestHelper.getDbHandler();
        // Registers M27 as stack block and W27 as its transfer zone block before any instruction
        // is prepared or dispatched; the carrier's drop slot W27A01.A and the ASC destination
        // M27F05.A start with these two block names.
        setTransferZoneAssociation("M27", "W27", context);

        // Order matters: each XML step sends back the formId the step before it got as a reply
        // (FORM_UNAVAILABLE, FORM_IDLE, FORM_JOB_LIST and so on), and the ASC is dispatched only
        // after the carrier has set the container down.
        prepareStraddle(context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        assertConfirmContainer(context);
        assertDropContainer(context);

        // Resolves to the class-level helper, because this anonymous class declares no method of
        // that name; it dispatches instruction 2 to the ASC and plays the lift from W27 through to
        // completion.
        handleASCDispatchToLift(context);
      }

      // Puts carrier 720 into pool UNASSIGNED, switches point of work UNASSIGNED to MANUAL
      // dispatch, creates a CHE zone, then builds the two instructions for container 1; unlike the
      // class-level version it creates nothing for container 2.
      private void prepareStraddle(final IEcn4Context inContext)
      {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),
          inContext);
        TestCase.assertNotNull(pool);
        // The metafield update stores the pool's key, not the pool object.
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
          PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // Dispatch mode is stored as the enum ordinal widened to long, so reordering the
        // PowDispatchMode constants would change the stored value.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
          (long) PowDispatchMode.MANUAL.ordinal()), inContext);
        DomainModelTestUtil.createNewCheZone(inContext);

        // Add all setup data
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
          "K32-1.1", _workInstructionKeyHolder1, "W27A01.A",
          inContext);
        // Prioritization value 'D' is set before prepareHCSingleWI rewrites the move kind and
        // execution stage.
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
        // Marks instruction 1 as a DSCH move at CARRY_READY with crane lane 1, lane tier 1 and CHE
        // K32 as fetcher; the prepareMove above names K32-1.1 as its origin.
        prepareHCSingleWI(_workInstructionKeyHolder1, 1, 1, "K32",
          WorkInstructionMoveKind.DSCH, inContext);

        // The three changes go through one update call; a HashMap is used because it accepts the
        // null values put for TRAN_GKEY and ASSIGNED_CHASS_ID.
        Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
        wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
        wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
        wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, null);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1,
          inContext);

        // Second instruction for the same container, ending at M27F05.A in the stack block; its
        // move-number argument 2.0 matches the value just given to instruction 1.
        WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder2, 1,
          2.0, "M27F05.A", inContext);
      }

      // Login with AVAL='L' for carrier 720 in pool UNASSIGNED; the reply must carry
      // FORM_UNAVAILABLE, which the next step sends back as its formId.
      private void assertLogin(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      // AVAL='A' sent from FORM_UNAVAILABLE makes the carrier available; the reply must be
      // FORM_IDLE.
      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      // Asks for up to six jobs with an empty fromEQID; once FORM_JOB_LIST comes back, the
      // carrier's EC state must be IDLE as job step and WORKING as CHE status.
      private void assertJobList(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='' size='6'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      // Accepts the job for TEST0000001 with action 'A' from the job list and expects
      // FORM_DISPATCH.
      private void assertDispatchJob(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che></message>";
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"),
          inContext);
        TestCase.assertNotNull(container);
        // Yard in and out times are written onto the container before the message is sent; the out
        // time is the in time plus two days through Calendar.add, so a calendar on day N gives day
        // N+2, rolling into the next month when needed.
        Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
        Date yardInTime = calendar.getTime();
        // Ecn4Util.setValue is given the field name as a string, so these names must stay in step
        // with the Container fields they write.
        Ecn4Util.setValue(container, "_yardInTime", yardInTime);
        calendar.add(Calendar.DATE, 2);
        Date yardOutTime = calendar.getTime();
        Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
      }

      // Lift with SPOS='2' from NO_SLOT at position CTR; the reply asks the driver to confirm the
      // container.
      private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='Lift' SPOS='2'>" +
                "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']",
          inContext);
      }

      // Confirms TEST0000001 at CTR; the reply must be FORM_DISPATCH_LIFTED.
      private void assertConfirmContainer(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <container EQID='TEST0000001' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
      }

      // Sets the container at W27A01.A, the transfer point the ASC later lifts from; the reply
      // returns to the job list and the carrier must be IDLE again.
      private void assertDropContainer(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='Set'>" +
                "    <position PPOS='W27A01.A' JPOS='CTR' />" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
        keyHolders.add(_workInstructionKeyHolder2);

        // Instruction 1's execution must be COMPLETE once the carrier has set the container,
        // before the ASC step begins.
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
          _workInstructionKeyHolder1.getKey(), inContext);
        // These Java assert checks run only when the JVM has assertions enabled.
        assert wi != null;
        WorkExecution we = wi.getWorkExecution();
        assert we != null;
        TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
      }
    };

    // Nothing in execute runs before this call.
    template.initAndExecute();
  }

  // Mirror scenario: a receive instruction at M27F35.A is already COMPLETE, the ASC is dispatched
  // to set TEST0000001 at W27A01.A, and only then does carrier 720 lift it there and set it at
  // NO_SLOT.
  @Test
  /**
   * This test tests the workflow from SA ASC to Vessel: the ASC sets the container at the transfer point
   * and the straddle carrier then carries it away.
   *
   */
  public void testASCtoVesselWorkflow() throws IOException
  {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
      {
        IEcn4Context context = inBootstrap.getContext();
        _db = AscDbTestHelper.getDbHandler();
        setTransferZoneAssociation("M27", "W27", context);

        // Instruction 1 runs from M27F35.A to the literal location VESSEL???, and
        // prepareHCSingleWI below turns it into a LOAD at CARRY_READY.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
          "M27F35.A", _workInstructionKeyHolder1, "VESSEL???",
          context);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
        prepareHCSingleWI(_workInstructionKeyHolder1, 1, 1, "K32",
          WorkInstructionMoveKind.LOAD, context);

        Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
        wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
        wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
        wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, null);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1,
          context);

        // Instruction 2 ends at W27A01.A with move-number argument 1.0; it is the one
        // handleASCDispatchToSet sends to the ASC.
        WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder2, 1,
          1.0, "W27A01.A", context);
        // Road instruction at M27F35.A, where instruction 1 starts; the three updates below make
        // it a RECV with a gate truck visit key and a truck licence.
        WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _roadWorkInstructionKeyHolder1, 1,
          1.0, "M27F35.A", context);
        DomainModelTestUtil.update(_roadWorkInstructionKeyHolder1, Collections
          .singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), context);
        DomainModelTestUtil.update(_roadWorkInstructionKeyHolder1, Collections
          .singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100l), context);
        DomainModelTestUtil.update(_roadWorkInstructionKeyHolder1, Collections
          .singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);

        // Both MOVE_STAGE and CONF_MOVE_STAGE of the road execution get the COMPLETE value from
        // getXpsOrdinal, so the receive is finished before the ASC is dispatched.
        WorkInstruction roadWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
          _roadWorkInstructionKeyHolder1.getKey(), context);
        TestCase.assertNotNull(roadWorkInstruction);
        WorkExecution roadWorkExecution = roadWorkInstruction.getWorkExecution();
        TestCase.assertNotNull(roadWorkExecution);
        long moveStage = WorkExecutionMoveStage.COMPLETE.getXpsOrdinal();
        DomainModelTestUtil.update(roadWorkExecution, Collections
          .singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, moveStage), context);
        DomainModelTestUtil.update(roadWorkExecution, Collections
          .singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage), context);

        // The ASC step runs before the carrier here, so the transfer point holds the container by
        // the time the carrier lifts from W27A01.A.
        handleASCDispatchToSet(context);
        prepareStraddle(context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        assertConfirmContainer(context);
        assertDropContainer(context);
      }

      // Brings the ASC status row online, dispatches instruction 2, waits for the W27 transfer
      // point row to show no container and STATUS=0, then writes the command-queue and status rows
      // through lowering, landed, hoisting, travelling and completion. The completion batch also
      // writes destination W27, WATERSIDE, 01, A, A, matching the row that the final wait expects
      // to hold TEST0000001 with STATUS=1 and CHE_ID ASC051.
      private void handleASCDispatchToSet(final IEcn4Context inContext) throws InterruptedException, Ecn4Exception
      {
        Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
        TestCase.assertNotNull(cheAsc);
        // Set ASC online
        //
        batchUpdate(new String[] {
          "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING " +
                  "FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
        }, 5, LOGGER);

        // The Dispatcher is bound to this context; the list handed to it holds only instruction 2.
        Dispatcher dispatcher = new Dispatcher(inContext);
        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
        keyHolders.add(_workInstructionKeyHolder2);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
          _workInstructionKeyHolder2.getKey(), inContext);
        assert wi != null;
        // Null slots become empty strings so getBinNameForSlot is never handed null.
        String toSlot = wi.getLocSlot() != null ? wi.getLocSlot() : "";
        String fromSlot = wi.getFromLocSlot() != null ? wi.getFromLocSlot() : "";
        // Bin names go last, to-slot before from-slot. After the call the method sleeps ten
        // seconds, then gives waitForResult 10000 as its limit for the transfer point row.
        dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null,
          CheMovePurpose.Unknown, StorageIndex.getBinNameForSlot(toSlot), StorageIndex.getBinNameForSlot(fromSlot));

        // Allow time for dispatch
        //
        TimeUnit.SECONDS.sleep(10);

        // TPS update is delayed for SA ASCs so do a wait to deal with it
        //
        waitForResult("SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, BLOCK, BAY_TYPE, BAY, CELL, TIER FROM " +
                "transfer_point_status WHERE (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND " +
                "CELL='A')",
          "[{CONTAINER1_ID=null, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", 10000);

        // Simulate ASC activities to handle dispatch
        // Lower ASC to dispatched work. Change status rows
        // work_status = WORKING and sequence_status to LOWERING TO ORIGIN
        //
        batchUpdate(new String[] {
          "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
          "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO " +
                  "ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
        }, 5, LOGGER);

        // Container is landed at lift site
        // Update sequence_status to LANDED
        //
        batchUpdate(new String[] {
          "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
          "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"},
          5, LOGGER);
        //
        // ASC hoisting container at origin
        // Set pickup_time to CURRENT_TIMESTAMP and sequence_status to HOISTING CONTAINER
        // 
        batchUpdate(new String[] {
          "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
          "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP " +
                  "where che_id = 'ASC051'"},
          5, LOGGER);

        // Last phase before the stage check; it gets 10 instead of 5 as batchUpdate's numeric
        // argument, like the completion batch. The batches before it touch only command-queue row
        // cq_gkey 0 and the ASC051 status row, and the first one links that status row to cq_gkey
        // 0 and to_gkey 0.
        batchUpdate(new String[] {
          "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
          "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"},
          10, LOGGER);

        // Check WE is at CARRY_UNDERWAY
        //
        final String waIdentifier = "dbintf:0";
        // The work assignment is the first one whose identifier equals dbintf:0; the trailing 0
        // matches the cq_gkey used by every simulated command-queue update.
        WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
          public boolean accept(WorkAssignment inCandidate) {
            return waIdentifier.equals(inCandidate.getIdentifier());
          }
        }, inContext);
        // The first instruction of that assignment is read inside an AbstractReadAction: run
        // stores its execution in the ActionResult, and execute().getResultValue() hands it back;
        // wa is never reassigned, which the anonymous class needs in order to use it.
        WorkExecution we = new AbstractReadAction<WorkExecution>(inContext){
          protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
            assert wa!=null;
            WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
            assert firstWorkInstruction != null;
            inResult.setResultValue(firstWorkInstruction.getWorkExecution());
          }
        }.execute().getResultValue();

        assert we != null;
        // After the travelling batch the execution must be CARRY_UNDERWAY; the later COMPLETE
        // check reuses this same we reference without a new lookup, so it relies on that object
        // showing the stage after the completion batch.
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

        // Complete the ASC command with its destination and set the ASC to idle
        //
        batchUpdate(new String[] {
          "update asc_command_queue set CQ_STATUS = 'COMPLETE', "+
          "DEST_BLOCK='W27', DEST_BAY_TYPE='WATERSIDE', DEST_BAY='01', "+
          "DEST_CELL='A', DEST_TIER='A', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
          "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"},
          10, LOGGER);

        // Confirm we is at COMPLETE
        //
        TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());

        // TPS update is delayed for SA ASCs so do a wait to deal with it
        //
        waitForResult("SELECT CONTAINER1_ID, STATUS, CHE_ID, VEHICLE_TYPE, BLOCK, BAY_TYPE, BAY, CELL, TIER FROM " +
                "transfer_point_status WHERE (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND " +
                "CELL='A')",
          "[{CONTAINER1_ID=TEST0000001, STATUS=1, CHE_ID=ASC051, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", 10000);
      }

      // Same pool, dispatch mode and CHE zone setup as the other copies, but builds no
      // instructions, since container 1's instructions were already created at the top of execute.
      private void prepareStraddle(final IEcn4Context inContext)
      {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),
          inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
          PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
          (long) PowDispatchMode.MANUAL.ordinal()), inContext);
        DomainModelTestUtil.createNewCheZone(inContext);
      }

      // Same login exchange for carrier 720 as in the first test.
      private void assertLogin(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      // Same job-list request and IDLE and WORKING checks as in the first test.
      private void assertJobList(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='' size='6'/>" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      // Accepts the job for TEST0000001 after writing the same yard in and out times as the first
      // test.
      private void assertDispatchJob(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che></message>";
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"),
          inContext);
        TestCase.assertNotNull(container);
        Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
        Date yardInTime = calendar.getTime();
        Ecn4Util.setValue(container, "_yardInTime", yardInTime);
        calendar.add(Calendar.DATE, 2);
        Date yardOutTime = calendar.getTime();
        Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
      }

      // Lift from W27A01.A, where handleASCDispatchToSet had the ASC set the container.
      private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='Lift' SPOS='2'>" +
                "    <position PPOS='W27A01.A' JPOS='CTR'  />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']",
          inContext);
      }

      // After FORM_DISPATCH_LIFTED, waits up to 10000 for the W27 row to show TEST0000001 with
      // STATUS=0 and CHE_ID SC720; handleASCDispatchToSet had waited for STATUS=1 and ASC051 on
      // the same row.
      private void assertConfirmContainer(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <container EQID='TEST0000001' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        // Update should complete in 10 seconds
        //
        waitForResult("SELECT CONTAINER1_ID, STATUS, CHE_ID, VEHICLE_TYPE, BLOCK, BAY_TYPE, BAY, CELL, TIER FROM " +
                "transfer_point_status WHERE (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND " +
                "CELL='A')", "[{CONTAINER1_ID=TEST0000001, STATUS=0, CHE_ID=SC720, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", 10000);
      }

      // Sets the container at NO_SLOT, the opposite direction from the first test, and expects the
      // job list and an IDLE carrier.
      private void assertDropContainer(final IEcn4Context inContext) throws Exception
      {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='Set'>" +
                "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
                "  </che></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };

    template.initAndExecute();
  }

  // Disabled through enabled = false. Carrier 721 accepts container 2 before carrier 720 runs the
  // normal discharge; after 721 lifts, dispatching instruction 2 to the ASC must raise an
  // Ecn4Exception whose cause message contains the conflict text.
  @Test(enabled = false)
  /**
   * This test tests the workflow where a host dispatches ASC Job, vessel triggers straddle job which raises
   * a conflict with the ASC host dispatch.
   *
   * @throws IOException
   */
  public void notAtestVesseltoASCWorkflowASCStraddleConflict1() throws IOException
  {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
      {
        IEcn4Context context = inBootstrap.getContext();
        _db = AscDbTestHelper.getDbHandler();
        setTransferZoneAssociation("M27", "W27", context);

        // These calls resolve to the class-level helpers, which set up instructions for both
        // containers and log in both carriers.
        prepareStraddle(context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJobConflict(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        assertConfirmContainer(context);
        assertDropContainer(context);
        // Carrier 721 lifts container 2 only after 720 has set container 1 at W27A01.A.
        assertLiftJobConflict(context);

        // fail sits inside the try, so it reports a missing exception only as long as fail does
        // not throw an Ecn4Exception itself; the catch fails the test too when the cause message
        // lacks the expected text.
        try {
          handleASCDispatchToLift(context);
          fail("potential conflict with WorkInstruction should have occurred");
        } catch (Ecn4Exception e) {
          if (!e.getCause().getMessage().contains("has potential conflict with WorkInstruction(s)")) {
            fail("potential conflict with WorkInstruction should have occurred");
          }
        }
      }
    };

    template.initAndExecute();
  }
  
  // Disabled. Same setup and carrier steps as the first conflict test, including 721's dispatch of
  // container 2, but 721 never lifts and the whole handleASCDispatchToLift sequence is expected to
  // go through.
  @Test(enabled = false)
  /**
   * This test tests the workflow where a host dispatches ASC Job while a second straddle also has a job
   * dispatched in the same transfer zone.
   *
   * @throws IOException
   */
  public void notAtestVesseltoASCWorkflowASCStraddleConflict2() throws IOException
  {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
      {
        IEcn4Context context = inBootstrap.getContext();
        _db = AscDbTestHelper.getDbHandler();
        setTransferZoneAssociation("M27", "W27", context);

        prepareStraddle(context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJobConflict(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        assertConfirmContainer(context);
        assertDropContainer(context);

        handleASCDispatchToLift(context);
      }
    };

    template.initAndExecute();
  }

  // Same setup as the first test's inline copy, plus a third instruction moving container 2 from
  // K32-1.1 to W27A01.B, which gives carrier 721 a job in the same transfer zone block.
  private void prepareStraddle(final IEcn4Context inContext)
  {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
    assertNotNull(che);
    Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),
      inContext);
    assertNotNull(pool);
    DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
    PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
      PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
    assertNotNull(pointOfWork);
    DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
      (long) PowDispatchMode.MANUAL.ordinal()), inContext);
    DomainModelTestUtil.createNewCheZone(inContext);

    // Add all setup data
    WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
      "K32-1.1", _workInstructionKeyHolder1, "W27A01.A",
      inContext);
    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
    prepareHCSingleWI(_workInstructionKeyHolder1, 1, 1, "K32",
      WorkInstructionMoveKind.DSCH, inContext);

    Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
    wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
    wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
    wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, null);
    DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1,
      inContext);

    WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder2, 1,
      2.0, "M27F05.A", inContext);
    // Container 2's instruction is not passed through prepareHCSingleWI and gets no move-number
    // update, unlike instruction 1.
    WorkFlowTestUtil.prepareMove(_containerNaturalKey2,
    "K32-1.1", _workInstructionKeyHolder3, "W27A01.B",
      inContext);
  }

  // Logs in both carriers in turn, 720 first; CHID is built by concatenating the natural key
  // objects into the XML text.
  private void assertLogin(final IEcn4Context inContext) throws Exception
  {
    String inputMsg1 = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='" + _cheNaturalKey + "'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_UNAVAILABLE']", inContext);

    String inputMsg2 = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='" + _cheStraddleNaturalKey + "'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_UNAVAILABLE']", inContext);
  }

  // Both carriers become available, each expecting FORM_IDLE.
  private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception
  {
    String inputMsg1 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + _cheNaturalKey + "'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che></message>";
    assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_IDLE']", inContext);

    String inputMsg2 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + _cheStraddleNaturalKey + "'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che></message>";
    assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_IDLE']", inContext);
  }

  // Sends the job-list request for 720 and then for 721, checking after each reply that the
  // carrier is IDLE as job step and WORKING as CHE status.
  private void assertJobList(final IEcn4Context inContext) throws Exception
  {
    String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='' size='6'/>" +
            "  </che></message>";
    assertMessageRequestResponseXPath("<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='' size='6'/>" +
            "  </che></message>", "/message[@formId='FORM_JOB_LIST']", inContext);

    Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
    assertNotNull(che1);
    CheECState ecState1 = che1.getECState();
    assertEquals(JobStepStatus.IDLE, ecState1.getJobStepStateEnum());
    assertEquals(CheStatus.WORKING, ecState1.getCheStatusEnum());

    String inputMsg2 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='721'>" +
            "    <joblist fromEQID='' size='6'/>" +
            "  </che></message>";
    assertMessageRequestResponseXPath("<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='721'>" +
            "    <joblist fromEQID='' size='6'/>" +
            "  </che></message>", "/message[@formId='FORM_JOB_LIST']", inContext);

    Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
    assertNotNull(che2);
    CheECState ecState2 = che2.getECState();
    assertEquals(JobStepStatus.IDLE, ecState2.getJobStepStateEnum());
    assertEquals(CheStatus.WORKING, ecState2.getCheStatusEnum());
  }

  // Carrier 721 accepts container 2 from its job list after the same yard-time preparation; both
  // disabled tests call this before 720 accepts container 1.
  private void assertDispatchJobConflict(final IEcn4Context inContext) throws Exception
  {
    String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='" + _cheStraddleNaturalKey + "' action='A'>" +
            "    <container EQID='TEST0000002'/>" +
            "  </che></message>";
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"),
      inContext);
    assertNotNull(container);
    Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
    Date yardInTime = calendar.getTime();
    Ecn4Util.setValue(container, "_yardInTime", yardInTime);
    calendar.add(Calendar.DATE, 2);
    Date yardOutTime = calendar.getTime();
    Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

    // Dispatch
    //
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
  }

  // Same message and yard-time setup as the inline copies in the enabled tests.
  private void assertDispatchJob(final IEcn4Context inContext) throws Exception
  {
    String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che></message>";
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"),
      inContext);
    assertNotNull(container);
    Calendar calendar = new GregorianCalendar(2008, Calendar.APRIL, 23);
    Date yardInTime = calendar.getTime();
    Ecn4Util.setValue(container, "_yardInTime", yardInTime);
    calendar.add(Calendar.DATE, 2);
    Date yardOutTime = calendar.getTime();
    Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

    // Dispatch
    //
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
  }

  // Carrier 721's lift names the container by EQID instead of sending a position element, unlike
  // carrier 720's lift requests.
  private void assertLiftJobConflict(final IEcn4Context inContext) throws SAXException, IOException, XpathException
  {
    String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='" + _cheStraddleNaturalKey + "' action='Lift' SPOS='2'>" +
            "    <container EQID='TEST0000002'/>" +
            "  </che></message>";

    // Conflict should be raised so the host should just dispatch the existing job
    //
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
  }

  // Carrier 720 lifts from NO_SLOT, as in the first test.
  private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception
  {
    String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='Lift' SPOS='2'>" +
            "    <position PPOS='NO_SLOT' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']",
      inContext);
  }

  // Confirms TEST0000001 for carrier 720 and expects FORM_DISPATCH_LIFTED.
  private void assertConfirmContainer(final IEcn4Context inContext) throws Exception
  {
    String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <container EQID='TEST0000001' JPOS='CTR' />" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
  }

  // Sets container 1 at W27A01.A and expects the job list and an IDLE carrier; unlike the first
  // test's copy it does not check instruction 1's execution stage.
  private void assertDropContainer(final IEcn4Context inContext) throws Exception
  {
    String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='Set'>" +
            "    <position PPOS='W27A01.A' JPOS='CTR' />" +
            "  </che></message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
  }

  // Same online, dispatch and simulation sequence as handleASCDispatchToSet, but it first waits
  // for the W27 row to hold TEST0000001 with CHE_ID SC720 and STATUS=1, and finally for an empty
  // row with STATUS=0 and CHE_ID ASC051. Its completion batch writes no destination fields.
  private void handleASCDispatchToLift(final IEcn4Context inContext) throws InterruptedException, Ecn4Exception
  {
    Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
    assertNotNull(cheAsc);
    // Set ASC online
    //
    batchUpdate(new String[] {
      "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING " +
              "FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
    }, 5, LOGGER);
    // Only instruction 2 goes to the ASC; null slots are replaced by empty strings before bin
    // names are looked up.
    Dispatcher dispatcher = new Dispatcher(inContext);
    List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
    keyHolders.add(_workInstructionKeyHolder2);
    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
      _workInstructionKeyHolder2.getKey(), inContext);
    assert wi != null;
    String toSlot = wi.getLocSlot() != null ? wi.getLocSlot() : "";
    String fromSlot = wi.getFromLocSlot() != null ? wi.getFromLocSlot() : "";
    dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null,
      CheMovePurpose.Unknown, StorageIndex.getBinNameForSlot(toSlot), StorageIndex.getBinNameForSlot(fromSlot));

    // Allow time for dispatch
    //
    TimeUnit.SECONDS.sleep(10);

    // Check TPS
    // TPS update is delayed for SA ASCs so do a wait to deal with it
    //
    waitForResult("SELECT CONTAINER1_ID, CHE_ID, STATUS, VEHICLE_TYPE, BLOCK, BAY_TYPE, BAY, CELL, TIER FROM " +
            "transfer_point_status WHERE (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND " +
            "CELL='A')",
      "[{CONTAINER1_ID=TEST0000001, CHE_ID=SC720, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", 10000);

    // Simulate ASC activities to handle dispatch
    // Lower ASC to dispatched work. Change status rows
    // work_status = WORKING and sequence_status to LOWERING TO ORIGIN
    //
    batchUpdate(new String[] {
      "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
      "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO " +
              "ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
    }, 5, LOGGER);

    // Container is landed at lift site
    // Update sequence_status to LANDED
    //
    batchUpdate(new String[] {
      "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
      "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);
    
    // ASC hoisting container at origin
    // Set pickup_time to CURRENT_TIMESTAMP and sequence_status to HOISTING CONTAINER
    // 
    batchUpdate(new String[] {
      "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
      "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP " +
              "where che_id = 'ASC051'"},
      5, LOGGER);

    // Must run before the CARRY_UNDERWAY check below, since this is the batch that sets
    // sequence_status to TRAVELING TO DESTINATION.
    batchUpdate(new String[] {
      "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
      "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"},
      10, LOGGER);

    // Check WE is at CARRY_UNDERWAY
    //
    final String waIdentifier = "dbintf:0";
    // Looks up the assignment by the identifier dbintf:0, whose trailing 0 matches the cq_gkey of
    // the simulated command.
    WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
      public boolean accept(WorkAssignment inCandidate) {
        return waIdentifier.equals(inCandidate.getIdentifier());
      }
    }, inContext);
    // Reads the first instruction's execution inside a read action and returns it through the
    // ActionResult.
    WorkExecution we = new AbstractReadAction<WorkExecution>(inContext){
      protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
        assert wa!=null;
        WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
        assert firstWorkInstruction != null;
        inResult.setResultValue(firstWorkInstruction.getWorkExecution());
      }
    }.execute().getResultValue();
    // The COMPLETE check after the next batch reuses this reference instead of reading the
    // execution again.
    assert we != null;
    assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

    // Complete the ASC command and set the ASC to idle
    //
    batchUpdate(new String[] {
      "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
      "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"}, 10, LOGGER);

    // Confirm we is at COMPLETE
    //
    assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
    
    // TPS update is delayed for SA ASCs so do a wait to deal with it
    //
    waitForResult("SELECT CONTAINER1_ID, STATUS, CHE_ID, VEHICLE_TYPE, BLOCK, BAY_TYPE, BAY, CELL, TIER FROM " +
            "transfer_point_status WHERE (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND " +
            "CELL='A')",
      "[{CONTAINER1_ID=null, STATUS=0, CHE_ID=ASC051, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", 10000);   
  }

  // Reshapes an existing instruction for a crane-side move: move kind from the enum's XML RDT
  // string, both execution stages at CARRY_READY, crane lane and lane tier, and the fetch CHE's
  // short name and id looked up by name. Each field goes through its own update call, and a null
  // CHE, instruction or execution fails an assertNotNull before any later update is made.
  private static void prepareHCSingleWI(@NotNull final IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder,
                                        final long inLane, final long inTier, @NotNull final String inFetchCheName,
                                        @NotNull final WorkInstructionMoveKind inMoveKind,
                                        @NotNull final IEcn4Context inContext)
  {
    Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFetchCheName), inContext);
    assertNotNull(fetchChe);
    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
      inWorkInstructionKeyHolder.getKey(), inContext);
    assertNotNull(workInstruction);
    DomainModelTestUtil.update(workInstruction,
      Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inMoveKind.getXmlRdtString()), inContext);
    WorkExecution workExecution = workInstruction.getWorkExecution();
    assertNotNull(workExecution);
    // MOVE_STAGE and CONF_MOVE_STAGE get the same XPS ordinal, so the stage and the confirmed
    // stage agree.
    long moveStage = WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal();
    DomainModelTestUtil.update(workExecution,
      Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, moveStage), inContext);
    DomainModelTestUtil.update(workExecution,
      Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage), inContext);
    DomainModelTestUtil.update(workExecution,
      Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, inLane), inContext);
    DomainModelTestUtil.update(workExecution,
      Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, inTier), inContext);
    DomainModelTestUtil.update(workExecution,
      Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
    DomainModelTestUtil.update(workExecution,
      Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);
  }

  // Adds one association record to the yard model's transfer zone manager; a null yard model is
  // caught only by a Java assert, which runs only when assertions are enabled.
  private void setTransferZoneAssociation(@NotNull final String inStackBlock, @NotNull final String inTZBlock,
                                          @NotNull final IEcn4Context inContext)
  {
    IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
    assert yardModel != null;
    IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
    XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
    tzAssocManager.addRecord(xpsTransferZoneAssociation);
  }
}
