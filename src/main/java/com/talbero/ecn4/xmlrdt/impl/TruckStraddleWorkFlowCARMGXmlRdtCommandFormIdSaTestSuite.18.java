package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import junit.framework.TestCase;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jdom.output.Format;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt", enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

  private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
  private static final Logger LOGGER = Logger.getLogger(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.class);


  private void dispatchJobToTT(IEcn4Context inContext,String inTT, @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders) {
    DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

    try {
      // Ecn4Exception is swallowed here; the test relies on the later state and dispatch checks to
      // show a failed dispatch.
      dispatchRequestProcessor.dispatch(CheNaturalKey.get(inTT),inKeyHolders,null);
    }catch (Ecn4Exception e) {

    }
  }

  private void assertDriveTTEmptyToRow(IEcn4Context inContext, String inTTId, String inPpos, String inLane) throws SAXException, IOException, XpathException {
    String inputMsg ="<message type='2630'" +
            " formId='FORM_TRUCK_EMPTY_TO_ORIGIN'" +
            " MSID='8'>" +
            "  <che CHID='" + inTTId +
            "' action='B'>" +
            "    <position PPOS='" + inPpos +
            "' lane='" + inLane +
            "'/>" +
            "  </che>" +
            "</message>";

        // Sending the truck empty to origin must move the form to FORM_TRUCK_EMPTY_AT_ORIGIN, and
        // a follow-up ping must show no error.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
    assertMessageRequestResponseXPath(
            getclientPingMessage(inTTId),
            "//displayMsg[contains(.,'No Error')]",
            inContext
    );

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId),inContext);
    assertNotNull(che);
    CheECState cheECState = che.getCheECState();
    // After arrival the truck is waiting at the row for the straddle to bring the container.
    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
    // The lane must be a decimal integer; lane "3" is expected as last position "Y:TTX03".
    int lane = Integer.parseInt(inLane);
    assertEquals(
        String.format("Che last position was %s", cheECState.getLastPosition()),
        String.format("Y:TTX%02d", lane),
        cheECState.getLastPosition()
    );



  }

  @Test(enabled = false)
  public void notAtestAutoDispatchMultipleStraddlesCase4() {

    final int numberJobs = 15;
    // Sets the swap-check interval to zero before the cache starts, so the bootstrap reads it.
    System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();
        setupPeelFlow(15, context);
        // Polls every 500 ms, up to 5 s, for all fifteen instructions to be dispatched.
        boolean eventsSet = Ecn4Util.waitForEvent(
                new IEventCheck() {
                  @Override
                  public boolean eventOccured() {
                    try {
                      // Any exception while reading state counts as not yet dispatched, so polling
                      // continues until the timeout.
                      return isAllWorkInstructionsDispatched(15, context, 9000L);
                    } catch (Exception exp) {
                      return false;
                    }
                  }
                },
                500,
                5000
        );
        TestCase.assertTrue(eventsSet);
      }



      private boolean isAllWorkInstructionsDispatched(int inNumberofWIs, final IEcn4Context inContext, long inPKeyOffset) {
        for (int cheNumber = 1; cheNumber <= inNumberofWIs; cheNumber++) {
          // Checks keys offset+1 to offset+N, the same range activateWorkInstructions set to 'D',
          // not the range starting at the offset.
          long pKey = inPKeyOffset + cheNumber;
          WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                  WorkInstruction.class, WorkInstructionKeyHolder.get(pKey).getKey(), inContext
          );
          TestCase.assertNotNull(workInstruction);
          // Stops at the first undispatched instruction, logging how far the check got.
          if(!workInstruction.isDispatched()) {
            if (LOGGER.isInfoEnabled()) {
              LOGGER.info(String.format(
                      "# of Ches dispatched %d of %d %s is not dispatched",
                      cheNumber,
                      inNumberofWIs,
                      workInstruction.toLogString()
              ));
            }
            return false;
          }
        }
        return true;
      }
    };
    template.initAndExecute();
  }
  private void setupPeelFlow(int inNumberJobs, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException
  {
    final WorkInstructionMoveKind workInstructionMoveKind = WorkInstructionMoveKind.DSCH;
    createChes(inNumberJobs, inContext, 2000, "S%03d", CheKind.STRAD);
    createChes(inNumberJobs, inContext, 4000, "T%03d", CheKind.TRUCK);

    // Keys start at 9000, sequence keys at 4 and move numbers at 2, each plus the counter.
    createWorkInstructions(inNumberJobs, inContext, 9000, 4, 2,workInstructionMoveKind);
    prepareCrane(inContext, POW_K31_NK);

    loginStraddles(inNumberJobs, inContext);
    loginTrucks(inNumberJobs, inContext);
    // Trucks are dispatched and driven to destination before instructions are activated, so
    // straddle dispatch only starts once trucks are in their lanes.
    dispatchTrucks(inNumberJobs, 1, 9000, inContext);
    placeContainerOnTruckIfRequired(inNumberJobs, workInstructionMoveKind, inContext);
    // Expects each truck to have a container on board, which only placeContainerOnTruckIfRequired
    // provides for discharge moves.
    assertDriveTTToDest(inNumberJobs, inContext);

    activateWorkInstructions(inNumberJobs, inContext, 9000);
  }

  private void loginStraddles(int inNumberofChes, IEcn4Context inContext) throws
          SAXException, IOException, XpathException {
    for (int cheNumber = 1; cheNumber <= inNumberofChes; cheNumber++) {
      String straddleCheId = String.format("S%03d", cheNumber);
      CheNaturalKey cheId = CheNaturalKey.get(straddleCheId);
      assertloginStraddle(inContext, cheId);

      // A straddle just logged in must get a job list broadcast, and its job list must be empty.
      assertJobList(inContext, straddleCheId);
    }
  }
  private void placeContainerOnTruckIfRequired(int inNumberJobs, @NotNull WorkInstructionMoveKind inInstructionMoveKind, @NotNull IEcn4Context inContext) {
    // Only discharge moves start with the container on the truck; any other kind skips placement.
    if(!WorkInstructionMoveKind.DSCH.equals(inInstructionMoveKind)) {
      return;
    }
    for (int jobNumber = 1; jobNumber <= inNumberJobs; jobNumber++) {
      String truckID= String.format("T%03d", jobNumber);
      ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(String.format("TEST0001%03d", jobNumber));
      // Odd slot numbers 1, 3, 5 pair with the odd container suffixes, so job 3 places TEST0001005
      // in slot 5.
      int locSlotOnCarriage = jobNumber * 2 -1;
      assertBentoDischarge(inContext, null, truckID, locSlotOnCarriage, containerNaturalKey);
      assertBroadcastMessageReceived(CheNaturalKey.get(truckID), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
    }

  }

  private void assertDriveTTToDest(int inNumberJobs, IEcn4Context inContext) throws SAXException, IOException, XpathException {
    for (int jobNumber = 1; jobNumber <= inNumberJobs; jobNumber++) {
      String truckID= String.format("T%03d", jobNumber);
      Document outputMessage = sendRequest(getclientPingMessage(truckID), inContext);
      String message = Ecn4Util.buildString(outputMessage.getRootElement(), Format.getRawFormat());
      String []parsedOnArea =  message.split("AREA=\"");
      // The ping reply is expected to carry at least two AREA="..." attributes; index 2 is the
      // text after the second one, so its value up to the next quote becomes the destination PPOS.
      // Fewer than two AREA attributes throws ArrayIndexOutOfBoundsException.
      String secondPart = parsedOnArea[2];
      String []parsedOnQuote = secondPart.split("\"");
      String secondArea =parsedOnQuote[0];

      String ppos = String.format("TTX%02d", jobNumber);
      String inputMsg ="<message type='2630' " +
              "MSID='8' " +
              "formId=\"FORM_TRUCK_LADEN_TO_DEST\">" +
              "  <che CHID='"+truckID +
              "' action='B'>" +
              "    <position PPOS='" + secondArea +
              "' lane='" + String.format("%d", jobNumber) +
              "'/>" +
              "  </che>" +
              "</message>";
      assertMessageRequestResponseXPath(
              inputMsg,
              "/message[contains(@formId, 'AT_DEST')]",inContext);
      assertMessageRequestResponseXPath(
              getclientPingMessage(truckID),
              "//displayMsg[contains(.,'No Error')]",
              inContext
      );

      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(truckID),inContext);
      assertNotNull(che);
      CheECState ecState = che.getCheECState();
      // Records the TTX lane as the truck's last yard position, so later steps see it at its lane
      // slot.
      ecState.setLastYardPosition(ppos);
    }
  }

  private void assertJobList(IEcn4Context inContext,String inStraddleCheId) throws SAXException, IOException, XpathException {
    assertBroadcastMessageReceived(
            CheNaturalKey.get(inStraddleCheId), StateId.get("FORM_JOB_LIST"), inContext);
    assertMessageRequestResponseXPath(
            getclientPingMessage(inStraddleCheId),
            "/message/che/joblist[@totalCnt='0']",
            inContext
    );
  }
 // set PRD to make the WI active
  private void activateWorkInstructions(int inNumberofWIs, IEcn4Context inContext, long inPKeyOffset) {
    for (int cheNumber = 1; cheNumber <= inNumberofWIs; cheNumber++) {
      // Keys here are offset plus counter, so with offset 9000 this touches 9001 onward, one past
      // the first key createWorkInstructions used.
      long pKey = inPKeyOffset + cheNumber;
      WorkFlowTestUtil.setPrioritizationValue(WorkInstructionKeyHolder.get(pKey), 'D', inContext);
    }
  }

  private void createWorkInstructions(int inNumberofWIs, IEcn4Context inContext, long inPKeyOffset,
                                      long inSequenceKeyOffset, long inMoveNumberKeyOffset, WorkInstructionMoveKind inInstructionMoveKind)
  {
    // The three fixed instructions go to 'X' before the numbered ones are built, and the numbered
    // ones get 'X' too, so none of them is active until activateWorkInstructions sets 'D'.
    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'X', inContext);
    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'X', inContext);
    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'X', inContext);

    AbstractAction<Void> creatWis = new AbstractWriteAction<Void>(inContext){

      @Override
      protected void run(ActionResult<Void> inResult)  {
        // Twice as many instructions as jobs are built, so every truck's container number
        // (TEST0001 plus 1, 3, 5, ...) already has a container and instruction.
        for (int cheNumber = 1; cheNumber <= inNumberofWIs * 2; cheNumber++) {
          String containerName = String.format("TEST0001%03d", cheNumber);
          ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(containerName);
          String containerLoc = String.format("5W%02dA.1", cheNumber);
          // Keys run from the offset itself, one below the loop counter: with offset 9000 and 15
          // jobs, 30 instructions get keys 9000 to 9029.
          long pKey = inPKeyOffset + cheNumber - 1;
          long sequenceKey = inSequenceKeyOffset + cheNumber;
          long moveNumberKey = inMoveNumberKeyOffset + cheNumber;
          WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, pKey, sequenceKey, moveNumberKey, containerNaturalKey, containerLoc);
          WorkFlowTestUtil.setPrioritizationValue(WorkInstructionKeyHolder.get(pKey), 'X', inContext);
          WorkInstruction wi = DomainModelTestUtil.update(WorkInstructionKeyHolder.get(pKey), Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inInstructionMoveKind.name()), inContext);
          // Each instruction's execution starts at PLANNED, so dispatch starts from a known stage.
          DomainModelTestUtil.update(wi.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(WorkExecutionMoveStage.PLANNED.getXpsOrdinal())), inContext);
          // Discharge instructions get a yard slot in row 5V and location type 'Y', unlike the 5W
          // slots the containers sit in.
          if(inInstructionMoveKind.equals(WorkInstructionMoveKind.DSCH)) {
            String wiLoc = String.format("5V%02dA.1", cheNumber);
            DomainModelTestUtil.update(WorkInstructionKeyHolder.get(pKey), Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, wiLoc), inContext);
            DomainModelTestUtil.update(WorkInstructionKeyHolder.get(pKey), Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('Y')), inContext);
            updateContainer(containerNaturalKey, inContext);
          }
        }
      }
    };
    ActionResult<Void> result = creatWis.execute();
    // Errors inside the write action land in the result, not thrown; this rethrows them so setup
    // fails rather than running on partial data.
    result.throwExceptionIfExists();
  }


  @Test(enabled = true)
  public void testAutoDispatchMultipleStraddlesCase1() {


    final int numberStraddles = 3;

    System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        createChes(3, context, 2000, "S%03d", CheKind.STRAD);
        createChes(3, context, 4000, "T%03d", CheKind.TRUCK);
        prepareData(context);
        prepareCrane(context, POW_K31_NK);

        loginStraddles(1, 3, context);
        loginTrucks(3, context);

        dispatchJobToTT(context, "T001",
                Arrays.asList(_workInstructionKeyHolder1)
        );
        dispatchJobToTT(context, "T002",
                Arrays.asList(_workInstructionKeyHolder2)
        );
        dispatchJobToTT(context, "T003",
                Arrays.asList(_workInstructionKeyHolder3)
        );

        // Each truck waits in lane 1, 2 or 3 of row 5W, matching its dispatch order.
        assertDriveTTEmptyToRow(context, "T001", "5W", "1");
        assertDriveTTEmptyToRow(context, "T002", "5W", "2");
        assertDriveTTEmptyToRow(context, "T003", "5W", "3");

        jobListStraddles(2, context);
        assertStraddlesDispatched(2, context);


        // Polls every 250 ms, up to 20 s, until all three fixed instructions are dispatched;
        // exceptions while checking count as not yet.
        boolean eventsSet = Ecn4Util.waitForEvent(
                new IEventCheck() {
                  @Override
                  public boolean eventOccured() {
                    try {
                      return assertWorkInstructionIsDispatched(context, Arrays.asList(_workInstructionKeyHolder1,
                              _workInstructionKeyHolder2,
                              _workInstructionKeyHolder3));
                    } catch (Exception exp) {
                      return false;
                    }
                  }
                },
                250,
                20000
        );

        TestCase.assertTrue(eventsSet);

      }
    };
    template.initAndExecute();
  }

}
