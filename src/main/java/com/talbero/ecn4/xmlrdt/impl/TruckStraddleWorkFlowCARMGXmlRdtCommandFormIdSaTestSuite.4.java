package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertFalse;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

@Test(groups = {"xmlrdt"}, enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
  private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");

  private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
  private static final CheNaturalKey CHE_150_NK = CheNaturalKey.get("150");
  private static final CheNaturalKey CHE_151_NK = CheNaturalKey.get("151");


  @Test(enabled = true)
  public void testStraddleLiftCapicityWithJobListFilter() {
    final int numberTTs = 1;
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

        IEcn4Context context = inBootstrap.getContext();

        createChes(1, context, 4000, "T%03d", CheKind.TRUCK);

        //Prepare the two straddle carriers.
        final Che straddle1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
        assertNotNull(straddle1);
        // Straddle 150 gets maximum weight 400 and straddle 151 gets 500. The difference between
        // the two is what the job list filter is expected to act on.
        DomainModelTestUtil.update(straddle1, Collections.singletonMap((MetafieldId) CheBizMetafield.MAXIMUM_WEIGHT, 400L), context);
        straddle1.getECState().setCheStatusEnum(CheStatus.WORKING);
        // The kind is converted after status and weight are set on the object fetched above. Later
        // steps use the natural key, so they do not depend on that object reference.
        DomainModelTestUtil.convertCheKind(CHE_150_NK, CheKind.STRAD, context);
        // The operating mode is written as the enum ordinal cast to long, directly into the field
        // named _cheOperatingMode. Reordering CheOperatingMode would change the stored value.
        Ecn4Util.setValue(straddle1, "_cheOperatingMode", ((long) CheOperatingMode.REQUIRE_HANDLER.ordinal()));
        final Che straddle2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_151_NK, context);
        assertNotNull(straddle2);
        DomainModelTestUtil.update(straddle2, Collections.singletonMap((MetafieldId) CheBizMetafield.MAXIMUM_WEIGHT, 500L), context);
        straddle2.getECState().setCheStatusEnum(CheStatus.WORKING);
        DomainModelTestUtil.convertCheKind(CHE_151_NK, CheKind.STRAD, context);
        Ecn4Util.setValue(straddle2, "_cheOperatingMode", ((long) CheOperatingMode.REQUIRE_HANDLER.ordinal()));

        prepareData(context);
        prepareCrane(context, POW_K31_NK);

        final WorkInstruction instruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
        assertNotNull(instruction);
        Container container = instruction.getContainer();
        assertNotNull(container);
        // Sets the container weight to 40001, well above both straddle maximums (400 and 500). The
        // test then expects the job list filter to refuse straddle 150 and still dispatch to
        // straddle 151.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, 40001L), context);


        assertloginStraddle(context, CHE_150_NK);
        assertloginStraddle(context, CHE_151_NK);

        loginTrucks(1, context);

        //The first straddle's maximum weight is 400
        dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
        // The truck must reach row 5W before a straddle can pick up the container for it. 5W is
        // the row part of the container's yard slot, 5W03A1.A.
        assertDriveTTEmptyToRow(context, "T001", "5W");
        //Job list for the first straddle: the work instruction must not be dispatched to it
        jobListStraddle(context, "150");
        // Polls every 250 ms for up to 1000 ms. The check returns true both when the instruction
        // is dispatched and when the dispatch state cannot be read, so assertFalse below passes
        // only if every poll succeeds and reports the instruction as not dispatched.
        boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
            try {
              return instruction.isDispatched();
            } catch (Exception exp) {
            }
            return true;
          }
        }, 250, 1000);
        assertFalse(eventsSet);

        //Job list for the second straddle: the work instruction gets dispatched to it
        jobListStraddle(context, "151");
        // Unlike the first wait, an unreadable dispatch state counts as not dispatched here, and
        // the window is 3000 ms, so the assertion needs a positive read within that time.
        eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
            try {
              return instruction.isDispatched();
            } catch (Exception exp) {
            }
            return false;
          }
        }, 250, 3000);
        assertTrue(eventsSet);
        assertStraddleDispatched("151", context);
        // The lift position must match the slot used in prepareMove, 5W03A1.A.
        assertPDSLiftContainer(context, "TEST0000001", "151", "5W03A1.A");
        // The straddle drops onto truck T001 (NO_SLOT with a CHID). The truck should then receive
        // the laden-to-destination form as a broadcast.
        assertDropContainerToTruck(context, "151", "T001");
        // The truck arrives at crane K31 and should then be in the state for dropping the
        // container at the ship.
        assertDriveEmptyToRow(context, "T001");
      }

      private void assertDriveEmptyToRow(IEcn4Context inContext, String inTTId) throws SAXException, IOException, XpathException {
        //Truck arrives at the crane; it should then be at ship to drop the container
        String inputMsg = "<message type='2630' MSID='2'>" +
          "  <che CHID='" + inTTId + "' action='B'>" +
          "    <position PPOS='K31' JPOS='CTR'/>" +
          "  </che>" +
          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDropContainerToTruck(IEcn4Context inContext, String inStradleId, String inTTId) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='" + inStradleId + "' action='D'>" +
          "    <position PPOS='NO_SLOT' CHID='" + inTTId + "' JPOS='CTR' />" +
          "  </che>" +
          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'No Error')]", inContext);
        assertBroadcastMessageReceived(CheNaturalKey.get(inTTId), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
      }

      private void assertPDSLiftContainer(IEcn4Context inContext, String inContainerID, String inStradleId, String inPpos) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='" + inStradleId + "' action='L'>" +
          "   <container EQID='" + inContainerID + "'>" +
          "       <position PPOS='" + inPpos + "' JPOS='CTR'  />" +
          "   </container>" +
          "  </che>" +
          "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'Lifted TEST0000001')]", inContext);
      }

      private void assertDriveTTEmptyToRow(IEcn4Context inContext, String inTTId, String inPpos) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
          "  <che CHID='" + inTTId + "' action='B'>" +
          "    <position PPOS='" + inPpos + "'/>" +
          "  </che>" +
          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(getclientPingMessage(inTTId), "//displayMsg[contains(.,'No Error')]", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
        assertNotNull(che);
        CheECState cheECState = che.getCheECState();
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
        // The truck's last position is recorded with the Y: prefix followed by the row, for
        // example "Y:5W".
        assertEquals("Y:5W", cheECState.getLastPosition());
      }

      // Exceptions from the dispatch are discarded, so callers must verify the outcome through
      // later state checks.
      private void dispatchJobToTT(IEcn4Context inContext, String inTT, @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders) {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        try {
          dispatchRequestProcessor.dispatch(CheNaturalKey.get(inTT), inKeyHolders, null);
        } catch (Ecn4Exception e) {
        }
      }


      // Puts the point of work into OPTIMIZE dispatch mode, ties the vessel code to the one set on
      // the work instruction, and gives it an active shift. The dispatch mode is stored as the
      // enum ordinal cast to long.
      private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey) {

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
        assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.OPTIMIZE.ordinal()), inContext);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

        Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
        assertNotNull(crane);

        // This matches the LOC_ID of TESTVSL set on work instruction 1 in prepareData.
        DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);

        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();

        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
          @Override
          protected void run(ActionResult<List<WorkShift>> inResult) {
            inResult.setResultValue(workShiftMapper.getAll());
          }
        };

        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
        assertNotNull(workQueue);
        //Prepare work shift for the crane
        ActionResult<List<WorkShift>> actionResult = action.execute();
        // Rethrows any failure from the read action before its result is used.
        actionResult.throwExceptionIfExists();
        List<WorkShift> workShifts = actionResult.getResultValue();

        // If there are no shifts, or none owned by this point of work, the work queue gets no
        // related shift and the crane is left without one.
        if (workShifts != null) {
          for (WorkShift shift : workShifts) {

            // Only the first shift owned by this point of work is updated.
            if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
              Date now = new Date();
              DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
              // Starting the shift now with a duration of 3600 keeps it active for the length of
              // the test.
              DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
              DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
              break;
            }
          }
        }


      }

      private void prepareData(IEcn4Context inContext) {

        // Places container TEST0000001 at yard slot 5W03A1.A under work instruction 1. This is the
        // only move created with a container.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "5W03A1.A", _workInstructionKeyHolder1, "05083", inContext);
        //wi1 gets a different prioritization value than the other two moves
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'X', inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'X', inContext);
        Map<MetafieldId, Object> map = new HashMap<>();
        // Turns work instruction 1 into a load to vessel TESTVSL, so its destination is the crane
        // prepared in prepareCrane.
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
      }

    };
    template.initAndExecute();
  }

  @Test(enabled = true)
  public void testCustomFormHandler() {

    // Creates straddles S001 to S010 and trucks T001 to T010. The straddle and truck IDs start
    // from the base numbers 2000 and 4000.
    final int numberStraddles = 10;
    final int numberTTs = 10;
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

        IEcn4Context context = inBootstrap.getContext();
        createChes(numberStraddles, context, 2000, "S%03d", CheKind.STRAD);
        createChes(numberTTs, context, 4000, "T%03d", CheKind.TRUCK);
        prepareData(context);
        // Only checks that creation, data preparation and login complete without error; it makes
        // no assertions about forms.
        loginStraddles(1, numberStraddles, context);//Log in numberStraddles straddle carriers, starting with the first
        loginTrucks(numberTTs, context);//Log in numberTTs trucks
      }
    };
    template.initAndExecute();
  }

}
