package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Test class for truck and RMG/straddle XML RDT command flows. This part holds helpers
 * that prepare equipment, log equipment in, create chassis and moves, and check responses.
 */
@Test(groups = {"xmlrdt"})
@SuppressWarnings("UnusedDeclaration")
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private void prepareUTR(Che inUtr, IEcn4Context inContext) {
    //Get UTR Name
    CheNaturalKey utrNK = inUtr.getNaturalKey();

    //Make UTR as Truck as well as add operating mode as Truck
    Ecn4Util.setValue(inUtr, "_cheKind", Long.valueOf(CheKind.TRUCK.ordinal()));
    Ecn4Util.setValue(inUtr, "_cheOperatingMode", Long.valueOf(CheOperatingMode.TRUCK.ordinal()));

    //Set the last position as Y:
    CheECState cheECState = inUtr.getCheECState();
    // The last position "Y:" places the truck in the yard before login, as opposed to TTX01 in
    // prepareUTRInTTX.
    Ecn4Util.setValue(cheECState, "_lastPosition", "Y:");
    
    // login the truck UTR and make it available
    loginEquipment(utrNK, inContext);
    // The order matters: login must come first, because the availability message is sent with the
    // unavailable-truck form.
    becomeAvailableTruckEquipment(utrNK, inContext);
  }

  private void prepareUTRInTTX(Che inUtr, IEcn4Context inContext) {
    //Get UTR Name
    CheNaturalKey utrNK = inUtr.getNaturalKey();

    //Make UTR as Truck as well as add operating mode as Truck
    Ecn4Util.setValue(inUtr, "_cheKind", Long.valueOf(CheKind.TRUCK.ordinal()));
    Ecn4Util.setValue(inUtr, "_cheOperatingMode", Long.valueOf(CheOperatingMode.TRUCK.ordinal()));

    //Set the last position as TTX01
    CheECState cheECState = inUtr.getCheECState();
    // The truck starts at TTX01. That is the slot assertTruckRegistersInTTX expects to either take
    // or find occupied.
    Ecn4Util.setValue(cheECState, "_lastPosition", "TTX01");
    
    // login the truck UTR and make it available
    loginEquipment(utrNK, inContext);
    becomeAvailableTruckEquipment(utrNK, inContext);
  }

  private void becomeAvailableTruckEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
    String inputMsg = "<message type=\'2632\' formId=\'FORM_TRUCK_UNAVAILABLE\' MSID=\'8\'>" +
        "  <che CHID=\'" + inEqid + "\' TRAL=\'Y\'>" +
        "    <user AVAL=\'A\' PGRM=\'CHE\' LOGN=\'1234\'>" +
        "      <pool name=\'UNASSIGNED\'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";

    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * @param inMoves List of "WorkInstructionKey",  "FromSlot", and "ToSlot".
   */
  private void prepareMoves(@NotNull List<TripleValue<IKeyHolder<WorkInstruction>, String, String>> inMoves, @NotNull IEcn4Context inContext) {
    //Create Cab and Tail Containers
    WorkFlowTestUtil.createNewContainerIfNotExist(inContext, CAB_1_KEY, CAB_CONTAINER_NATURAL_KEY, UN_USED_POSITION_1);
    WorkFlowTestUtil.createNewContainerIfNotExist(inContext, TAIL_2_KEY, _tailContainerNaturalKey, UN_USED_POSITION_2);

    ContainerNaturalKey[] containerNaturalKeys = new ContainerNaturalKey[]{CAB_CONTAINER_NATURAL_KEY, _tailContainerNaturalKey, _thirdContainerNaturalKey};
    // Starts at -1 because the index is advanced before it is used, so the first move gets element
    // 0.
    int index = -1;
    for (TripleValue<IKeyHolder<WorkInstruction>, String, String> move : inMoves) {
      index = index + 1;

      // Moves map by position onto the cab, tail and third container. More than three moves throws
      // ArrayIndexOutOfBoundsException. Only the cab and tail containers are created above, so a
      // third move needs TEST0000003 to exist already, or the assert on the next line fails.
      ContainerNaturalKey containerNaturalKey = containerNaturalKeys[index];
      Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
      assert container != null;
      IKeyHolder<WorkInstruction> workInstructionIKey = move.getFirst();
      assert workInstructionIKey != null;
      String fromSlot = move.getSecond();
      assert fromSlot != null;
      String toSlot = move.getThird();
      assert toSlot != null;
      DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, workInstructionIKey.getKey(), WorkExecution.class);
      DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, workInstructionIKey.getKey(), WorkInstruction.class);
      DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey()), inContext);
      DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey()), inContext);
      // Java's % keeps the sign of the dividend, so negating the key first gives a non-negative
      // remainder for the negative test keys, and +1 puts the sequence in 1..25. For example, key
      // -500 gives 500 % 25 = 0, so sequence 1, and key -501 gives 1, so sequence 2. A positive
      // key would give a sequence of zero or below.
      long sequence = (-workInstructionIKey.getKey() % 25) + 1;
      DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, sequence), inContext);
      DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1)), inContext);
      DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, toSlot), inContext);
      DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
      // Places the container at the move's from-slot in the yard before prepareMove, so the work
      // instruction starts from where the container actually sits.
      DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromSlot, AbstractXpsYardBin.LOC_TYPE_YARD, Updater.ECN4, inContext);
      WorkFlowTestUtil.prepareMove(containerNaturalKey, fromSlot, workInstructionIKey, toSlot, inContext);
      
    }
  }

  /**
   * @param inMove      One work-instruction "WorkInstructionKey",  "FromSlot", and "ToSlot".
   */
  private void prepareVesselMove(@NotNull TripleValue<IKeyHolder<WorkInstruction>, String, String> inMove, long inContainerGkey, @NotNull ContainerNaturalKey inContainerNaturalKey, boolean inIsVesselLoad, @NotNull IEcn4Context inContext) {
    //Create the Container
    WorkFlowTestUtil.createNewContainerIfNotExist(inContext, inContainerGkey, inContainerNaturalKey, UN_USED_POSITION_1);

    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
    assert container != null;
    IKeyHolder<WorkInstruction> workInstructionIKey = inMove.getFirst();
    assert workInstructionIKey != null;
    String fromSlot = inMove.getSecond();
    assert fromSlot != null;
    String toSlot = inMove.getThird();
    assert toSlot != null;
    DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, workInstructionIKey.getKey(), WorkExecution.class);
    DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, workInstructionIKey.getKey(), WorkInstruction.class);
    DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey()), inContext);
    DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey()), inContext);
    // Same derivation as in prepareMoves: for a negative key the sequence falls in 1..25, so -502
    // gives 3 and -503 gives 4.
    long sequence = (-workInstructionIKey.getKey() % 25) + 1;
    DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, sequence), inContext);
    DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1)), inContext);
    DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, toSlot), inContext);
    // Unlike prepareMoves, the container position is not set here, and the move kind is LOAD or
    // DSCH rather than YARD.
    DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inIsVesselLoad ? WorkInstructionMoveKind.LOAD.name() : WorkInstructionMoveKind.DSCH.name()), inContext);
    WorkFlowTestUtil.prepareMove(inContainerNaturalKey, fromSlot, workInstructionIKey, toSlot, inContext);
  }

  /**
   * Login the equipment
   */
  private void loginEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
    String inputMsg = "<message type=\'2632\' formId=\'FORM_LOGIN\' MSID=\'8\'>"
        + "  <che CHID=\'" + inEqid.toString() + "\'>"
        + "    <user AVAL=\'L\' PGRM=\'CHE\' LOGN=\'1234\'>"
        + "      <pool name=\'UNASSIGNED\'/>"
        + "    </user>"
        + "  </che>"
        + "</message>";

    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Prepare CHE 720 as an RMG, log it in and make it available.
   */
  private void prepareRMG(@NotNull IEcn4Context inContext) {
    //Get CHE720's handle
    Che che720 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(che720);
    Ecn4Util.setValue(che720, "_cheKind", Long.valueOf(CheKind.RMG.ordinal()));
    // The RMG is set to require a handler, and its POW reference and key are cleared before login.
    Ecn4Util.setValue(che720, "_cheOperatingMode", Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal()));
    Ecn4Util.setValue(che720, "_powRef", null);
    Ecn4Util.setValue(che720, "_pow", 0L);

    // login the CHE (RMG720) and make it available
    loginRMG(inContext, che720.getShortName());
    becomeAvailableRMG(inContext, che720.getShortName());
  }

  private void loginRMG(@NotNull IEcn4Context inContext, @NotNull String inCheId) {
    loginEquipment(CheNaturalKey.get(inCheId), inContext);
  }

  private void becomeAvailableRMG(@NotNull IEcn4Context inContext, String inCheId) {
    String inputMsg = "<message type=\'2632\' formId=\'FORM_UNAVAILABLE\' MSID=\'8\'>" +
        "  <che CHID=\'" + inCheId + "\'>" +
        "    <user AVAL=\'A\' PGRM=\'CHE\' LOGN=\'1234\'>" +
        "      <pool name=\'UNASSIGNED\'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";

    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /*
    Logs in the straddles numbered from inStartCheNum up to inNumberofChes.
  */
  private void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
    // The upper bound is inclusive and is compared against the CHE number itself, not a count.
    // Starting at 3 with inNumberofChes 5 logs in S003..S005. A start above the bound logs in
    // nothing.
    for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
      // With STRADDLE_PATTERN "S%03d", number 7 becomes "S007". Names must match the ones
      // createChes produced with the same pattern.
      CheNaturalKey cheId = CheNaturalKey.get(String.format(STRADDLE_PATTERN, cheNumber));
      assertloginStraddle(inContext, cheId);
    }
  }

  private void assertloginStraddle(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws SAXException, IOException, XpathException {
    String cheID = inCheNaturalKey.value();
    // first, login,
    String inputMsg = "<message type=\'2632\' MSID=\'2\' formId=\'FORM_LOGIN\'>" +
        "  <che CHID=\'" + cheID + "\'>" +
        "    <user AVAL=\'L\' PGRM=\'CHE\' LOGN=\'1234\'>" +
        "      <pool name=\'UNASSIGNED\'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";

    // A successful login is expected to answer with the unavailable form. The availability message
    // below depends on the CHE being in that state.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId=\'FORM_UNAVAILABLE\']", inContext);

    // second, become available,
    String inputMsg1 = "<message type=\'2632\' MSID=\'8\' formId=\'FORM_UNAVAILABLE\'>" +
        "  <che CHID=\'" + cheID + "\'>" +
        "    <user AVAL=\'A\'/>" +
        "  </che>" +
        "</message>";

    // Becoming available should lead to the job list, after which the CHE must be idle and
    // working.
    assertMessageRequestResponseXPath(inputMsg1, "/message[@formId=\'FORM_JOB_LIST\']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    assertNotNull(che);

    CheECState ecState = che.getECState();
    assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
    assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
  }

  protected void assertStraddleDispatched(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
    assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_DISPATCH"), inContext);
    // Pings the client twice. The first response is checked for no error and the second for
    // exactly one work item, so the dispatch must carry a single job.
    assertMessageRequestResponseXPath(getclientPingMessage(inCheID), "//displayMsg[contains(.,\'No Error\')]", inContext);
    assertMessageRequestResponseXPath(getclientPingMessage(inCheID), "/message/che/work[@count=\'1\']", inContext);
  }

  private String getclientPingMessage(@NotNull String inTTId) {
    return "<message type=\'2609\'  MSID=\'8\'>" +
        "  <che CHID=\'" + inTTId + "\'/>" +
        "</message>";
  }


  // Creates inNumberofChes copies of CHE 150 of the given kind; trucks also get a chassis.
  private void createChes(final int inNumberofChes, IEcn4Context inContext, final long inPKeyOffset, final String inNamePattern, final CheKind inCheKind) {
    // The CHEs are created inside a write action because they are added through the CHE mapper.
    // Any failure is only surfaced by throwExceptionIfExists after execute.
    AbstractAction<Void> creatChes = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(ActionResult<Void> inResult) {
        CheHandler cheHandler = new CheHandler(inContext);
        // CHE 150 serves as the template and is converted in place to the requested kind, so after
        // this call CHE 150 itself has that kind and operating mode.
        final Che che = cheHandler.getCheByNaturalKey(CheNaturalKey.get("150"));
        TestCase.assertNotNull("che does not exist", che);
        DomainModelTestUtil.convertCheKind(che.getNaturalKey(), inCheKind, inContext);
        if (CheKind.STRAD.equals(inCheKind)) {
          Ecn4Util.setValue(che, "_cheOperatingMode", Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal()));
        } else if (CheKind.TRUCK.equals(inCheKind)) {
          Ecn4Util.setValue(che, "_cheOperatingMode", Long.valueOf(CheOperatingMode.TRUCK.ordinal()));
        }

        ICheMapper cheMapper = inContext.getCheMapper();
        for (int cheNumber = 1; cheNumber <= inNumberofChes; cheNumber++) {
          // Each copy gets its own key and names below. _replicated is reset so the copy is added
          // as a normal CHE.
          IDomainObject newChe = che.replicate(0);
          // Keys run from inPKeyOffset+1 to inPKeyOffset+inNumberofChes. Offsets for separate
          // calls must not overlap, or keys collide.
          long pKey = inPKeyOffset + cheNumber;
          Ecn4Util.setValue(newChe, "_key", Long.valueOf(pKey));
          String cheName = String.format(inNamePattern, cheNumber);
          Ecn4Util.setValue(newChe, "_entityName", cheName);
          Ecn4Util.setValue(newChe, "_shortName", cheName);
          Ecn4Util.setValue(newChe, "_fullName", cheName);
          Ecn4Util.setValue(newChe, "_replicated", false);
          cheMapper.add((Che) newChe, Updater.ECN4);
          // Each new CHE gets its own EC state keyed by the same pKey. It is attached after the
          // mapper add.
          CheECState cheECState = DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, pKey, CheECState.class);
          Ecn4Util.setValue(newChe, "_cheECStateRef", cheECState);
          if (CheKind.TRUCK.equals(inCheKind)) {
            String chassisName = String.format(CHASSIS_PATTERN, cheNumber);
            ContainerNaturalKey chassisNaturalKey = ContainerNaturalKey.get(chassisName);
            // The chassis key is offset by 100 from the CHE key, so an offset of 1000 with CHE 1
            // gives chassis key 1101. Chassis keys can collide with CHE keys from another call
            // whose offset is 100 higher. Every chassis starts at TTX01.
            WorkFlowTestUtil.createNewContainer(inContext, pKey + 100, ContainerNaturalKey.get(chassisName), "TTX01");
            prepareChassis(chassisNaturalKey, inContext);
          }
        }
      }

      private void prepareChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext2) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext2);
        TestCase.assertNotNull(container);
        // The 40CZ type with qualifier 'C' is what makes isChassis() true, as the assertion below
        // checks.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext2);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext2);
        TestCase.assertTrue(container.isChassis());
      }
    };
    ActionResult<Void> result = creatChes.execute();
    result.throwExceptionIfExists();
  }

  private void assertTruckRegistersInTTX(@NotNull String inFormState, @NotNull String inLane, boolean inRegisterSuccess, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
    // The CHE ID is always CHE 701, whatever lane or form is passed.
    String inputMsg = "<message type=\'2630\' formId=\'" + inFormState + "\' MSID=\'8\'>" +
        "  <che CHID=\'" + CHE_701_NK + "\' action=\'B\'>" +
        "    <position PPOS=\'TTX\' lane=\'" + inLane + "\'/>" +
        "  </che>" +
        "</message>";
    XmlTree outputMessage = processRequest(inputMsg, inContext);
    assertNotNull(outputMessage);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
    assertNotNull(che);
    CheECState ecState = che.getCheECState();

    if (inRegisterSuccess) {
      assertXPath("//displayMsg[contains(.,'No Error')]", outputMessage.getTreeString());
      assertXPath("//che[@location=\'TTX01\']", outputMessage.getTreeString());
      assertEquals("TTX01", ecState.getLastYardPosition());
    } else {
      // The failure case expects TTX01 to be held by CHE 702 already, and 701 must not end up
      // there.
      assertXPath("//displayMsg[contains(.,'The slot TTX01 is already occupied by 702')]", outputMessage.getTreeString());
      assertNotEquals("TTX01", ecState.getLastYardPosition());
    }
  }

  private void assertDriveEmptyToQuay(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    assertNotNull(che);
    String cheID = inCheNaturalKey.value();
    // drive empty to the quay position
    String inputMsg = "<message type=\'2630\' formId=\'FORM_TRUCK_EMPTY_TO_ORIGIN\' MSID=\'8\'>" +
        "  <che CHID=\'" + cheID + "\' action=\'B\'>" +
        "    <position PPOS=\'K31\'/>" +
        "  </che>" +
        "</message>";
    // Sending the empty-to-origin form with the quay position should move the truck into the
    // empty-at-origin form.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId=\'FORM_TRUCK_EMPTY_AT_ORIGIN\']", inContext);
  }

  private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
  private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
  private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
  // Not final, unlike the other container keys, so a test can switch the tail container.
  // prepareMoves reads it at call time.
  private ContainerNaturalKey _tailContainerNaturalKey = ContainerNaturalKey.get("TAIL0000001");
  private final ContainerNaturalKey _thirdContainerNaturalKey = ContainerNaturalKey.get("TEST0000003");
  // The container keys equal the work instruction keys below, -500 and -501.
  private static final long CAB_1_KEY = -500L;
  private static final long TAIL_2_KEY = -501L;
  private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
  private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);
  private static final String UN_USED_POSITION_1 = "B20A.1";
  private static final String UN_USED_POSITION_2 = "B20B.1";
  private static final String UN_USED_POSITION_3 = "B20C.1";
  private static final String UN_USED_MANUAL_YARD_POSITION_1 = "5W03A.1";
  private static final String STRADDLE_PATTERN = "S%03d";
  private static final String TTX_PATTERN = "TTX%02d";
  private static final String CHASSIS_PATTERN = "C%03d";
  private static final String LANE_ONE = "01";
  private static final Logger LOGGER = Logger.getLogger(TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.class);
  private static final ContainerNaturalKey[] TAIL_CONTAINER_NATURAL_KEYS = {ContainerNaturalKey.get("TAIL0000001"),
      ContainerNaturalKey.get("DAIL0000001")};
  private static final long CASSETTE_KEY = -502L;
  private static final ContainerNaturalKey CASSETTE_NATURAL_KEY = ContainerNaturalKey.get("CASS000001");
  private static final long CASSETTE_KEY2 = -503L;
  private static final ContainerNaturalKey CASSETTE_NATURAL_KEY2 = ContainerNaturalKey.get("CASS000002");
}
