package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.AscDbTestHelper;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

@Test(groups = {"xmlrdt"})
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final CheNaturalKey _cheASCNaturalKey = CheNaturalKey.get("51");

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 =
      WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 =
      WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 =
      WorkInstructionKeyHolder.get(-1126586080L);

  protected JdbcTemplate _db;


  private static final Logger LOGGER = Logger.getLogger(RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite.class);

  /**
   * RMG 720 discharges two containers from a rail car onto one unattached chassis at AF211.
   * Truck 150 then pulls the laden chassis to the transfer zone of block L28, where the ASC
   * completes the move of the second container, and afterwards on to block L27 for the first one.
   */
  @Test
  public void testRailDischargeContainersPlannedToDifferentBlocksWithDecoupledChassis()
  {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF)
    {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
      {
        IEcn4Context context = inBootstrap.getContext();
        _db = AscDbTestHelper.getDbHandler();

        //1.0 Set appropriate POW of the 720 CHE to be UNASSIGNED.
        Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        assertNotNull(rmg);
        PointOfWork newPointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
        assertNotNull(newPointOfWork);
        Ecn4Util.setValue(rmg, "_powRef", newPointOfWork);
        Ecn4Util.setValue(rmg, "_pow", newPointOfWork.getKey());
        createRailCar(context );
        WorkFlowTestUtil.setYardBlockType("AG", 8, context);
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        setTransferZoneAssociation("M27", "L27", context);
        setTransferZoneAssociation("M28", "L28", context);

        //3.0 Prepare WIs' and work queue
        prepareMoves(inBootstrap, context);

        //3.1 Loads Chassis.
        prepareChassis("TEST0000003", context);
       
        //4.0 Prepare RMG and Truck CHEs
        prepareRMGs( context);
        prepareTrucks(context);

        rmgJoblist(context, "720");
        //Discharge Container 1 from railcar and put on an unattached
        // empty chassis (aka Jeep) in the transfer zone parking slot.
        pickLiftJobOnRmgChe720(_containerNaturalKey1.toString(), context);
        // Put on the jeep
        assertPlaceContainerOnUnattachedChassis(context, _containerNaturalKey1.toString(), "1");
        mountContainerOntoChassis(_containerNaturalKey1, _containerNaturalKey3.toString(), "AF211", 1l, 5l, context);


        pickLiftJobOnRmgChe720(_containerNaturalKey2.toString(), context);
        // Put the second container on the same chassis
        assertPlaceContainerOnUnattachedChassis(context, _containerNaturalKey2.toString(), "3");
        mountContainerOntoChassis(_containerNaturalKey2, _containerNaturalKey3.toString(), "AF211", 3l, 5l, context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "AF211", context);
        // chassis earlier ladened at rail deck, dispatch  to truck.
        dispatchTruckToPull(Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), "FORM_TRUCK_EMPTY_TO_ORIGIN", context);
        truckPullLadenChassis("FORM_TRUCK_EMPTY_TO_ORIGIN", "FORM_TRUCK_LADEN_TO_DEST", "AF211", context);
        assertDriveLadenAtRow("FORM_TRUCK_LADEN_TO_DEST", "FORM_TRUCK_LADEN_AT_DEST", context);
        assertParkLadenChassisAtSpot("L28A01", Arrays.asList(_workInstructionKeyHolder2, _workInstructionKeyHolder1), "FORM_TRUCK_IDLE", context);

        //ASC prepare to handle the 1st leg and status to set
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
        assertNotNull(truck);
        handleASCDispatchToSet(_workInstructionKeyHolder2, context);

        // Verify that
        //   1. The job1 is still PLANNED.
        //   2. The job2 is COMPLETE.

        final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
        assertEquals(WorkExecutionMoveStage.PLANNED, wi.getWorkExecution().getMoveStageEnum());

        final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
        assertEquals(WorkExecutionMoveStage.COMPLETE, wi2.getWorkExecution().getMoveStageEnum());

        // 5. Dispatch 2nd leg of job 1 to same truck
        dispatchTruckToPull(Arrays.asList(_workInstructionKeyHolder1), "FORM_TRUCK_EMPTY_AT_ORIGIN", context);
        truckPullLadenChassis("FORM_TRUCK_EMPTY_AT_ORIGIN", "FORM_TRUCK_LADEN_TO_DEST", "L28A01", context);
        assertDriveLadenATRow("150", "L27", "FORM_TRUCK_LADEN_AT_DEST", context);
        assertParkLadenChassisAtSpot("L27A01", Arrays.asList(_workInstructionKeyHolder1), "FORM_TRUCK_IDLE", context);
      }

      private void handleASCDispatchToSet(IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
        final Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
        assertNotNull(cheAsc);
        batchUpdate(new String[]{"update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);
        Dispatcher dispatcher = new Dispatcher(inContext);
        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
        keyHolders.add(inWorkInstructionIKeyHolder);
        final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
        assert wi != null;
        String toSlot = wi.getLocSlot() != null ? wi.getLocSlot() : "";
        String fromSlot = wi.getFromLocSlot() != null ? wi.getFromLocSlot() : "";
        assert toSlot != null;
        assert fromSlot != null;
        dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, StorageIndex.getBinNameForSlot(toSlot), StorageIndex.getBinNameForSlot(fromSlot));
        TimeUnit.SECONDS.sleep(10); // to let ASC dbintf to pick up the basic assignment.
        String result = _db.queryForList("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
        assertEquals("[{CONTAINER_ID=" + wi.getContainer().getEquipmentId() + ", TO_STATUS=ENTERED}]", result);
        if (LOGGER.isInfoEnabled())
          LOGGER.info("TO:\n" + result);

        batchUpdate(
                new String[]
                        {"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                                "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                        }, 5, LOGGER);

        batchUpdate(
                new String[]
                        {"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                                "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                        }, 5, LOGGER);
        batchUpdate(
                new String[]
                        {"update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                                "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                        }, 5, LOGGER);

        batchUpdate(
                new String[]
                        {"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                                "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                        }, 10, LOGGER);
        // Check if WA carry underway at this point of time
        final String waIdentifier = "dbintf:0";
        WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>()
        {
          public boolean accept(WorkAssignment inCandidate)
          {
            return waIdentifier.equals(inCandidate.getIdentifier());
          }
        },
                inContext);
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
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

        batchUpdate(
                new String[]
                        {"update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                                "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"
                        }, 10, LOGGER);

        assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
      }

      protected int[] batchUpdate(final @NotNull String[] inSQLStatements, final int inSleepTime, final @Nullable Logger inLogger)
      {
        _db = AscDbTestHelper.getDbHandler();
        int[] retval = _db.batchUpdate(inSQLStatements);
        if (inLogger != null && inLogger.isInfoEnabled())
        {
          for (String sql : inSQLStatements)
            inLogger.info(sql);
        }
        try
        {
          TimeUnit.SECONDS.sleep(inSleepTime);
        }
        catch (InterruptedException e)
        {
          // do nothing, it is just a time out
        }
        return retval;
      }

      private void assertParkLadenChassisAtSpot(String inPosition, List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys, String inExpectedToForm, IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "      <position PPOS='" + inPosition + "'/>" +
                        "  </che>" +
                        "</message>";

        // Override the move kinds so any move kind is valid at this slot.
        setMoveKindsAllowed(inPosition, "TTTTTTTTTT", inContext);
        // Wait for job lists to update
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedToForm + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
        for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWorkInstructionKeys) {
          WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionIKeyHolder.getKey(), inContext);
          assertEquals(WorkExecutionMoveStage.PLANNED, wi.getWorkExecution().getMoveStageEnum());
          assertEquals(inPosition, wi.getContainer().getLocSlot());
        }
      }

      private void mountContainerOntoChassis(ContainerNaturalKey inContainerKey, String inChassis, String inLocation, long inTkps, final long inUnitCombo, IEcn4Context inContext) {

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerKey, inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, (Object) inChassis), inContext);
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassis), inContext);
        assertNotNull(chassis);


        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, (Object) inUnitCombo), inContext);
        DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, (Object) inUnitCombo), inContext);


        Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, (Object) inLocation);
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, (Object) inTkps);
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

        DomainModelTestUtil.updateContainerPosition(chassis.getNaturalKey(), inLocation, inContext);

      }


      private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
        final IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
      }


      /**
       * Sets up RMG 720, logs it in and makes it available.
       */
      private void prepareRMGs(final IEcn4Context inContext) throws Exception {
        String[] eqids = new String[]{"720"};
        for (String eqid : eqids) {
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(liftChe);
          Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
          Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

          loginRMG(inContext, liftChe.getShortName());
          becomeAvailableRMG(inContext, liftChe.getShortName());
        }
      }

      /**
       * Log RMG in.
       *
       * @param inCheId RMG id
       */
      private void loginRMG(final IEcn4Context inContext, final String inCheId) {
        loginEquipment(inCheId, inContext);
      }

      private void loginEquipment(@NotNull String inEqid, final IEcn4Context inContext) {
        String inputMsg;
        Document outputMessage;
        inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }


      /**
       * Make RMG available for job assignment.
       *
       * @param inCheId RMG id
       */
      private void becomeAvailableRMG(final IEcn4Context inContext, final String inCheId) {
        String inputMsg;
        Document outputMessage;
        inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }


      private void pickLiftJobOnRmgChe720(String inContainerID, final IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void rmgJoblist(final IEcn4Context inContext, String inCheID) throws Exception {

        // Request the job list.
        String inputMsg =
                "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";


        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }


      /**
       * RMG 720 puts the container on chassis TEST0000003 at AF211 and waits until the container is attached to it.
       *
       * @param inJpOS position of the container on the chassis
       */
      private void assertPlaceContainerOnUnattachedChassis(final IEcn4Context inContext, final String inContainer, String inJpOS) throws Exception {

        {
          Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainer), inContext);
          assertNotNull(containerBefore);
          assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
        }


        String inputMsg =
                "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "      <position PPOS='AF211' CHASSIS='TEST0000003' TKPS='" + inJpOS + "'  />" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        boolean chassisSet = Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainer), inContext);

            if (container == null) {
              return false;
            }

            String containerLocSlot = container.getLocSlot();
            assertEquals("AF211", containerLocSlot);

            // Check to make sure the container is now attached to the chassis
            String chassisID = (String) container.getValue(ContainerArgoBizMetafield.CHASSIS);
            return _containerNaturalKey3.toString().equals(chassisID);

          }
        }, 100, 1000);
        assertTrue("Chassis ID set", chassisSet);

        Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(rmg);
        CheECState ecState = rmg.getCheECState();
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        // No Error message
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);


      }

      /**
       * Dispatch Truck to coupled chassis to pull.
       *
       * @param inWorkInstructionKeys work instructions to dispatch
       * @param inExpectedForm       expected form of the truck
       * @param inContext            context
       * @throws Exception
       */
      private void dispatchTruckToPull(@NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys,
                                       String inExpectedForm,
                                       @NotNull IEcn4Context inContext) throws Exception {

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWorkInstructionKeys) {

          dispatcherDelegate.dispatchWorkInstructions(CheNaturalKey.get("150"), Arrays.asList(workInstructionIKeyHolder), null);
        }
        // We expect the Truck's new state to be "Empty dispatch to fetch coupled chassis from xxx"

        assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get(inExpectedForm), inContext);
        // No Error message
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

      }

      private void truckPullLadenChassis(String inFromForm, String inExpectedToForm, String inPullLocation, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg =
                "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
                        "  <che CHID='150' action='Pull'>" +
                        "    <position PPOS='" + inPullLocation + "' CHASSIS='TEST0000003' />" +
                        "  </che>" +
                        "</message>";

        // Wait for job lists to update
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

        // Make sure there were no errors
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
      }

      private void assertDriveLadenAtRow(String inFromForm, String inExpectedToForm, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='L28'/>" +
                        "  </che>" +
                        "</message>";

        // Wait for job lists to update
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedToForm + "']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        assertNotNull(che);
      }

      private void assertDriveLadenATRow(String inTruckId, String inLocation, String inExpectedForm, IEcn4Context inContext) throws IOException, SAXException, XpathException {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST'  MSID='8'>" +
                        "  <che CHID='" + inTruckId + "' action='B'>" +
                        "    <position PPOS='" + inLocation + "' />" +
                        "  </che>" +
                        "</message>";

        // Wait for job lists to update
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
      }

      private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, (Object) "BC40"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, (Object) 'C'), inContext);
        assertTrue(container.isChassis());
      }

      private void prepareMoves(final Ecn4Bootstrap inBootstrap, final IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AF211", _workInstructionKeyHolder1, "M27F29.A", inContext);
        // Verify that there is WIs and plan
        assertContainerPlan(_containerNaturalKey1, true, inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "AF211", _workInstructionKeyHolder2, "M28F29.A", inContext);

        assertContainerPlan(_containerNaturalKey2, true, inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object) 0l), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Object) 0l), inContext);
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
        assertNotNull(workQueue);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, (Object) workQueue.getKey()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, (Object) 1d), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, (Object) 'D'), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, (Object) WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, (Object) workQueue.getKey()), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, (Object) 2d), inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, (Object) 'D'), inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assert container != null;
      }

      private void prepareTrucks(final IEcn4Context inContext) {
        String[] eqids = new String[]{"150"};

        for (String eqid : eqids) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(che);
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

          loginEquipment(eqid, inContext);
          becomeAvailableTruckEquipment(eqid, inContext);

        }
      }


      private void becomeAvailableTruckEquipment(@NotNull String inEqid, final IEcn4Context inContext) {
        String inputMsg;
        Document outputMessage;
        inputMsg =
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void createRailCar(IEcn4Context inContext) {
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);

        values.put(CarBizMetafield.CAR_ID, "MYCAR1");
        values.put(CarBizMetafield.SLOT, "3");
        values.put(CarBizMetafield.TRACK, "4");
        values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);

        final XpsObject xpsCar = carFactory.createXpsObject(values);
        ITaskQueue taskQueue = new TaskQueue(inContext);
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);

        taskQueue.process();
        AbstractAction<java.lang.Void> testAction = new AbstractWriteAction<java.lang.Void>(inContext)
        {
          @Override
          protected void run(@NotNull ActionResult<java.lang.Void> inResult)
          {
            carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
          }
        };
        ActionResult<java.lang.Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();
        assertNotNull(xpsCar);
      }


    };

    template.initAndExecute();
  }
}
