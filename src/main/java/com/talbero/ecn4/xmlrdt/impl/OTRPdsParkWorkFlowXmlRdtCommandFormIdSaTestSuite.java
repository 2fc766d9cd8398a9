/*
 * Runs the OTR park request through the XML message path end to end. Each test first stages a
 * chassis and receival work instructions for one truck licence and one wheeled slot inside a fresh
 * CacheTemplate. It then sends a formatted type 2709 Park message and compares the reply with an
 * expected type 1709 message: code 0 on success, or code 613 with a specific error text.
 * Afterwards assertCompletion reads the work instructions back to check which of them reached
 * COMPLETE at the slot. Setup has to finish before the message is sent, because the reply depends
 * on the moves already staged for the truck.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.Collections;

import org.intellij.lang.annotations.Language;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * TestNG test class in the xmlrdt group. The message exchange helper and
 * createContainerIfNotInDatabase are inherited, since this class calls them without defining them.
 */
@Test(groups = {"xmlrdt"})
public class OTRPdsParkWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  // Park request template: the first %s is the truck licence (TRKL) and the second is the park
  // position (PPOS).
  @Language("XML")
  static final String INPUT_MSG = "<message type='2709'  MSID='8'>" +
      "  <che CHID='' TRKL='%s' action='Park'> " +
      "    <position PPOS='%s'/>" +
      "   </che>" +
      "</message>";

  // Expected success reply, with a single %s for the truck licence and msgID 0 with the text No
  // Error.
  @Language("XML")
  static final String OUTPUT_SUCCESS = "<message type='1709'  ack='Y'  MSID='8'> " +
      " <che CHID='' TRKL='%s' > <displayMsg msgID='0'>No Error</displayMsg>  </che></message>";

  // Expected failure reply, with three placeholders: truck licence, message id and error text.
  // assertParkTKPSAndTruckLicense always supplies 613 as the id.
  @Language("XML")
  static final String OUTPUT_FAIL = "<message type='1709'   ack='Y'  MSID='8'> " +
      " <che CHID='' TRKL='%s'> <displayMsg msgID='%s'>%s</displayMsg>   </che></message>";

  //Test failure - Invalid Yard Position - XXXX.
  @Test
  public void testOTRPdsParkRecivalWithTruckLicenseFailInvalidYardPosition() {
    // The anonymous subclass holds the test body in execute, and initAndExecute below starts the
    // template.
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, JDOMException {
        IEcn4Context context = inBootstrap.getContext();
        prepareChassisAndMove(context);
        // XXXX is refused as a yard position, so WI1 must stay short of COMPLETE and must not end
        // up in the slot.
        assertParkTKPSAndTruckLicense(context, VALID_OTR, INVALID_YARD_POSITION, false, MSG_INVALID_YARD_POSITION);
        assertCompletion(context, WI_TEST0000001_NK, false);
      }
    };
    template.initAndExecute();
  }

  //Test failure - Invalid Wheeled Position - 303A16.A.
  @Test
  public void testOTRPdsParkRecivalWithTruckLicenseFailInvalidWheeledPosition() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, JDOMException {
        IEcn4Context context = inBootstrap.getContext();
        prepareChassisAndMove(context);
        // The request names 303A16.A instead of R0173, and the reply must carry the invalid
        // wheeled position text.
        assertParkTKPSAndTruckLicense(context, VALID_OTR, INVALID_WHEELED_POSITION, false, MSG_INVALID_WHEELED_POSITION);
        assertCompletion(context, WI_TEST0000001_NK, false);
      }
    };
    template.initAndExecute();
  }

  //Test failure - No RECV move for truck.
  @Test
  public void testOTRPdsParkRecivalWithTruckLicenseFailNoReceivalMoveForTruck() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, JDOMException {
        IEcn4Context context = inBootstrap.getContext();
        prepareChassisAndMove(context);
        // prepareMove stamps every staged work instruction with OTR123, so a request for OTR124
        // finds no receival move.
        assertParkTKPSAndTruckLicense(context, INVALID_OTR, VALID_WHEELED_POSITION, false, MSG_NO_RECV_AVAILABLE);
        assertCompletion(context, WI_TEST0000001_NK, false);
      }
    };
    template.initAndExecute();
  }

  //Test failure - Container already parked at position.
  @Test
  public void testOTRPdsParkRecivalWithTruckLicenseFailAlreadyParkedAtPosition() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, JDOMException {
        IEcn4Context context = inBootstrap.getContext();
        prepareChassisAndMove(context);
        // Moving CTR1 itself to R0173 before the request makes the reply report that CTR1 is
        // already parked there.
        DomainModelTestUtil.updateContainerPosition(CTR_TEST0000001_NK, VALID_WHEELED_POSITION, context);
        assertParkTKPSAndTruckLicense(context, VALID_OTR, VALID_WHEELED_POSITION, false, MSG_ALREADY_PARKED);
        assertCompletion(context, WI_TEST0000001_NK, false);
      }
    };
    template.initAndExecute();
  }

  //Test failure - Position already occupied at position.
  @Test
  public void testOTRPdsParkRecivalWithTruckLicenseFailOccupiedPosition() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, JDOMException {
        IEcn4Context context = inBootstrap.getContext();
        prepareChassisAndMove(context);
        // Placing the other container, CTR2, at R0173 makes the slot occupied while CTR1 still
        // waits on the truck.
        DomainModelTestUtil.updateContainerPosition(CTR_TEST0000002_NK, VALID_WHEELED_POSITION, context);
        assertParkTKPSAndTruckLicense(context, VALID_OTR, VALID_WHEELED_POSITION, false, MSG_POSITION_OCCUPIED);
        assertCompletion(context, WI_TEST0000001_NK, false);
      }
    };
    template.initAndExecute();
  }

  //Test success - Single park.
  @Test
  public void testOTRPdsSingleParkRecivalWithTruckLicenseSuccess() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, JDOMException {
        IEcn4Context context = inBootstrap.getContext();
        prepareChassisAndMove(context);
        // The error text is empty here because the success template has no placeholder for it.
        assertParkTKPSAndTruckLicense(context, VALID_OTR, VALID_WHEELED_POSITION, true, "");
        assertCompletion(context, WI_TEST0000001_NK, true);
      }
    };
    template.initAndExecute();
  }

  //Test success - Multiple park.
  @Test
  public void testOTRPdsMultipleParkRecivalWithTruckLicenseSuccess() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, JDOMException {
        IEcn4Context context = inBootstrap.getContext();
        prepareData(context);
        // prepareData stages seven moves for the same truck and slot against a limit of 6. The
        // reply is the maximum-count failure, yet WI1, WI3 and WI6 must still complete and WI7,
        // the seventh, must not.
        assertParkTKPSAndTruckLicense(context, VALID_OTR, VALID_WHEELED_POSITION, false, MSG_MAXIMUM_PARKED);

        assertCompletion(context, WI_TEST0000001_NK, true);
        assertCompletion(context, WI_TEST0000003_NK, true);
        assertCompletion(context, WI_TEST0000006_NK, true);
        assertCompletion(context, WI_TEST0000007_NK, false);
      }
    };
    template.initAndExecute();
  }

  //Test success - Multiple park 40ft.
  @Test
  public void testOTRPdsMultiplePark40FtRecivalWithTruckLicenseSuccess() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, JDOMException {
        IEcn4Context context = inBootstrap.getContext();
        prepareData40ft(context);
        // CTR2 is set to 40ST before staging. The reply must name it as the 40'/45' container at
        // R0173, and WI1 and WI2 complete while WI3 does not.
        assertParkTKPSAndTruckLicense(context, VALID_OTR, VALID_WHEELED_POSITION, false, MSG_40FT_PARKED);

        assertCompletion(context, WI_TEST0000001_NK, true);
        assertCompletion(context, WI_TEST0000002_NK, true);
        assertCompletion(context, WI_TEST0000003_NK, false);
      }
    };
    template.initAndExecute();
  }

  // Builds the request from the licence and position, then the expected reply. On success,
  // String.format ignores the surplus inPPOS argument, so only the licence appears in the reply.
  // Example: OTR123, XXXX and false give a request with TRKL='OTR123' PPOS='XXXX' and an expected
  // reply with msgID='613' carrying MSG_INVALID_YARD_POSITION.
  private void assertParkTKPSAndTruckLicense(@NotNull IEcn4Context inContext, @NotNull String inTruckLicence, @NotNull String inPPOS,
                                             @NotNull boolean inSucessOrFail, @NotNull String inErrorMessage) throws IOException, SAXException, JDOMException {
    String inputMsg = String.format(INPUT_MSG, inTruckLicence, inPPOS);
    // This XPath addresses the age attribute of job elements under che/work. It is passed to the
    // comparison together with the value anyValue.
    final String replacementXPath = "message/che/work/job/@age";
    String outputMsg;
    if (inSucessOrFail) {
      outputMsg = String.format(OUTPUT_SUCCESS, inTruckLicence, inPPOS);
    } else {
      outputMsg = String.format(OUTPUT_FAIL, inTruckLicence, "613", inErrorMessage);
    }
    assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
  }

  // Stages one receival move. After WorkFlowTestUtil.prepareMove, it sets the container position's
  // loc type to 'T', links the container to CHASSIS0000001, marks the work instruction RECV with
  // the given move number and prioritization 'D', stamps the gate truck licence, and sets slot on
  // carriage to 1. The container and the work instruction must both exist, otherwise the
  // assertions fail the test.
  private void prepareMove(IEcn4Context inContext, final ContainerNaturalKey inContainerNaturalKey,
                           final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inFromPosition, String inToPosition, double inMoveMumber) {
    WorkFlowTestUtil.prepareMove(inContainerNaturalKey, inFromPosition,inWorkInstructionIKeyHolder, inToPosition, inContext);
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
    Assert.assertNotNull(container);
    ContainerPosition position = container.getContainerPosition();
    Assert.assertNotNull(position);
    DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);
    DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, CHASSIS_NATURAL_KEY_1.toString()), inContext);


    WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
    Assert.assertNotNull(wi1);
    DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
    DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, inMoveMumber), inContext);
    WorkFlowTestUtil.setPrioritizationValue(inWorkInstructionIKeyHolder, 'D', inContext);
    // Read again by key after setPrioritizationValue, which works through the key holder rather
    // than through wi1.
    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
    Assert.assertNotNull(workInstruction);
    // The field is set by name and always receives OTR123, whatever the container, so every staged
    // move belongs to the same truck.
    Ecn4Util.setValue(workInstruction, "_gateTruckLicense", VALID_OTR);
    DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()), inContext);
    DomainModelTestUtil.update(workInstruction.getContainer().getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, 1L), inContext);
    Assert.assertNotNull("1", workInstruction.getContainer().getContainerPosition().getLocSlotOnCarriage().toString());
  }

  // Stages the single-move case: the chassis plus CTR1 moving from TIP to R0173 as move number 1.
  private void prepareChassisAndMove(IEcn4Context inContext) {
    // The chassis container has to be created before prepareChassis, which asserts that it exists.
    createContainerIfNotInDatabase(inContext, CHASSIS_NATURAL_KEY_1, "331A04.B", 9995L, 4L);
    prepareChassis("CHASSIS0000001", inContext);
    prepareMove(inContext, CTR_TEST0000001_NK,WI_TEST0000001_NK, "TIP", VALID_WHEELED_POSITION, 1.0);
  }

  // Creates containers and work instructions 4 to 7 here. Entries 1 to 3 are only looked up by
  // prepareMove, so they must already exist for its assertions to pass.
  private void prepareData(IEcn4Context inContext) {
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000004_NK.getKey(), 4, 1L, CTR_TEST0000004_NK, "TIP");
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000005_NK.getKey(), 5, 1L, CTR_TEST0000005_NK, "TIP");
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000006_NK.getKey(), 6, 1L, CTR_TEST0000006_NK, "TIP");
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000007_NK.getKey(), 7, 1L, CTR_TEST0000007_NK, "TIP");
    createContainerIfNotInDatabase(inContext, CHASSIS_NATURAL_KEY_1, "331A04.B", 9995L, 9L);
    prepareChassis("CHASSIS0000001", inContext);

    // Seven entries for one truck and one slot. The first six are marked as parks, and the seventh
    // is marked as going past MAX_PARK_COUNT.
    TestConfig[] testConfigs = {
        new TestConfig(CTR_TEST0000001_NK, WI_TEST0000001_NK, VALID_WHEELED_POSITION, "TIP", 1, 1, 1, 1, false), //park
        new TestConfig(CTR_TEST0000002_NK, WI_TEST0000002_NK, VALID_WHEELED_POSITION, "TIP", 2, 2, 2, 1, false), //park
        new TestConfig(CTR_TEST0000003_NK, WI_TEST0000003_NK, VALID_WHEELED_POSITION, "TIP", 3, 3, 1, 2, false), //park
        new TestConfig(CTR_TEST0000004_NK, WI_TEST0000004_NK, VALID_WHEELED_POSITION, "TIP", 4, 4, 2, 2, false), //park
        new TestConfig(CTR_TEST0000005_NK, WI_TEST0000005_NK, VALID_WHEELED_POSITION, "TIP", 5, 5, 1, 3, false), //park
        new TestConfig(CTR_TEST0000006_NK, WI_TEST0000006_NK, VALID_WHEELED_POSITION, "TIP", 6, 6, 2, 3, false), //park
        new TestConfig(CTR_TEST0000007_NK, WI_TEST0000007_NK, VALID_WHEELED_POSITION, "TIP", 7, 6, 2, 3, false), //exceeds maximum park count
    };

    // Stages the moves in array order, each using its entry's from position, planned position and
    // sequence as move number.
    for (TestConfig testConfig : testConfigs) {
      final ContainerNaturalKey containerNaturalKey = testConfig.getContainerNaturalKey();
      final IKeyHolder<WorkInstruction> workInstructionIKeyHolder = testConfig.getWorkInstructionKeyHolder();
      final String fromPosition = testConfig.getFromPos();
      final String toPosition = testConfig.getPlannedPos();
      final double moveNumber = testConfig.getSequence();
      prepareMove(inContext, containerNaturalKey, workInstructionIKeyHolder, fromPosition, toPosition, moveNumber);
    }
  }

  // Stages three moves after the chassis, with CTR2 made a 40ST first. The entry comments mark
  // CTR2 as the 40ft park and CTR3 as the one that fails to park.
  private void prepareData40ft(IEcn4Context inContext) {
    createContainerIfNotInDatabase(inContext, CHASSIS_NATURAL_KEY_1, "331A04.B", 9995L, 9L);
    prepareChassis("CHASSIS0000001", inContext);

    TestConfig[] testConfigs = {
        new TestConfig(CTR_TEST0000001_NK, WI_TEST0000001_NK, VALID_WHEELED_POSITION, "TIP", 1, 1, 1, 1, false),
        new TestConfig(CTR_TEST0000002_NK, WI_TEST0000002_NK, VALID_WHEELED_POSITION, "TIP", 2, 2, 2, 1, false), //40ft Park
        new TestConfig(CTR_TEST0000003_NK, WI_TEST0000003_NK, VALID_WHEELED_POSITION, "TIP", 3, 3, 1, 2, false), //failed to Park
    };

    // CTR2 is not created in this method, so it must already exist for the equipment type update.
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CTR_TEST0000002_NK, inContext);
    Assert.assertNotNull(container);
    DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST"), inContext);

    for (TestConfig testConfig : testConfigs) {
      final ContainerNaturalKey containerNaturalKey = testConfig.getContainerNaturalKey();
      final IKeyHolder<WorkInstruction> workInstructionIKeyHolder = testConfig.getWorkInstructionKeyHolder();
      final String fromPosition = testConfig.getFromPos();
      final String toPosition = testConfig.getPlannedPos();
      final double moveNumber = testConfig.getSequence();
      prepareMove(inContext, containerNaturalKey, workInstructionIKeyHolder, fromPosition, toPosition, moveNumber);
    }
  }

  // Turns an existing container into a chassis by setting equipment type 20CZ and Q equipment type
  // 'C'. The lookup assertion fails if the container was not created first.
  private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
    Assert.assertNotNull(container);
    DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20CZ"), inContext);
    DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
    Assert.assertNotNull(container.isChassis());
  }

  // Reads the work instruction back by key and requires a work execution to exist. It then checks
  // whether that execution reached COMPLETE and whether the container sits in R0173, matching
  // isCompleted.
  private void assertCompletion(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, boolean isCompleted) {
    WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
    Assert.assertNotNull(wi1);
    WorkExecution we = wi1.getWorkExecution();
    Assert.assertNotNull(we);
    if (isCompleted) {
      // An identity check works here because each enum constant is a single instance.
      Assert.assertSame(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
      Assert.assertEquals(VALID_WHEELED_POSITION, wi1.getContainer().getLocSlot());
    } else {
      // The move stage must be anything but COMPLETE.
      Assert.assertNotSame(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
      Assert.assertNotSame(VALID_WHEELED_POSITION, wi1.getContainer().getLocSlot());
    }
  }

  // Equipment id of the chassis, also written as the CHASSIS value on every staged container.
  private static final ContainerNaturalKey CHASSIS_NATURAL_KEY_1 = ContainerNaturalKey.get("CHASSIS0000001");

  private static final String TIP = "TIP";
  private static final String VALID_OTR = "OTR123";
  private static final String INVALID_OTR = "OTR124";
  private static final String ERROR_MESSAGE = "Error processing OTR Park";
  private static final String INVALID_YARD_POSITION = "XXXX";
  private static final String INVALID_WHEELED_POSITION = "303A16.A";
  // Destination of every staged move, and the slot that assertCompletion expects after a completed
  // park.
  private static final String VALID_WHEELED_POSITION = "R0173";
  // Limit written into the expected maximum-count text. prepareData stages one move beyond it.
  private static final int MAX_PARK_COUNT = 6;

  // Example: "Error processing OTR Park, Invalid Yard Position : XXXX".
  private static final String MSG_INVALID_YARD_POSITION = String.format("%s, Invalid Yard Position : %s", ERROR_MESSAGE, INVALID_YARD_POSITION);
  private static final String MSG_INVALID_WHEELED_POSITION = String.format("%s, Invalid Wheeled Position : %s", ERROR_MESSAGE, INVALID_WHEELED_POSITION);
  // The text names OTR124, the licence that no staged move carries.
  private static final String MSG_NO_RECV_AVAILABLE = String.format("%s, No Receival Move available for Truck %s", ERROR_MESSAGE, INVALID_OTR);
  // %s renders the CTR1 natural key through its toString, followed by R0173.
  private static final String MSG_ALREADY_PARKED = String.format("%s, Container %s already Parked at %s", ERROR_MESSAGE, CTR_TEST0000001_NK, VALID_WHEELED_POSITION);
  private static final String MSG_POSITION_OCCUPIED = String.format("%s, Position %s already occupied", ERROR_MESSAGE, VALID_WHEELED_POSITION);
  // Example: "Error processing OTR Park, Maxmium park count 6 reached at R0173". The spelling is
  // kept as it stands, because the reply comparison uses this exact text.
  private static final String MSG_MAXIMUM_PARKED = String.format("%s, Maxmium park count %s reached at %s", ERROR_MESSAGE, MAX_PARK_COUNT, VALID_WHEELED_POSITION);
  // Names CTR2, the container set to 40ST in prepareData40ft, together with R0173.
  private static final String MSG_40FT_PARKED = String.format("%s, a 40'/45' container %s is parked at %s", ERROR_MESSAGE, CTR_TEST0000002_NK, VALID_WHEELED_POSITION);

}
