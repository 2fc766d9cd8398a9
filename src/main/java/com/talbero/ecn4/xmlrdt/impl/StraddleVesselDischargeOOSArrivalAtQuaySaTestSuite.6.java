package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.bento.SwapCheckRequestProcessor;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Test suite for straddles carrying discharged containers from the vessel to the quay. It drives
 * the carriers through arrival at the quay and two swap checks, checking each carrier's work after
 * every step.
 */
@Test(groups = {"xmlrdt"})
public class StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
  private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
  private static final CheNaturalKey CHE_K31_NK = CheNaturalKey.get("K31");

  // Expected state right after the lift. 701 carries TEST0000004 and is underway. 702 holds two
  // jobs, ready to carry. 720 still has two planned jobs, TEST0000005 and TEST0000006.
  private void verifyCheAfterLift(final IEcn4Context inContext) throws SAXException, IOException, XpathException {
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_UNDERWAY']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "/message[che/work/@count='1']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000004']", inContext);

    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_READY']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message[che/work/@count='2']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000001']", inContext);

    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "//work[@moveStage='PLANNED']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message[che/work/@count='2']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000006']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000005']", inContext);
  }

  // After the first swap check, 702 drops to a single job, TEST0000003. 701 and 720 keep the state
  // they had after the lift.
  private void verifyCheAfterFirstSwapCheck(final IEcn4Context inContext) throws SAXException, IOException, XpathException {
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_UNDERWAY']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "/message[che/work/@count='1']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000004']", inContext);

    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_READY']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message[che/work/@count='1']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000003']", inContext);

    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "//work[@moveStage='PLANNED']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message[che/work/@count='2']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000006']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000005']", inContext);
  }

  // After the second swap check, 720 moves from PLANNED to CARRY_READY and now holds TEST0000001
  // and TEST0000002. 701 and 702 stay as they were after the first swap check.
  private void verifyCheAfterSecondSwapCheck(final IEcn4Context inContext) throws SAXException, IOException, XpathException {
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_UNDERWAY']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "/message[che/work/@count='1']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000004']", inContext);

    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_READY']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message[che/work/@count='1']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='702'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000003']", inContext);

    // This stage is the only expectation that differs for 720 from the earlier checks.
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "//work[@moveStage='CARRY_READY']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message[che/work/@count='2']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", // request
        "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
  }

  // Brings the three carriers to the quay one after another, in the order 701, 702, 720.
  private void arriveThreeStraddlesAtTheQuay(final IEcn4Context inContext) throws Exception {
    assertDriveEmptyToQuay(inContext, CHE_701_NK);
    // Half-second pauses keep the arrivals from happening at the same moment.
    TimeUnit.MILLISECONDS.sleep(500);

    assertDriveEmptyToQuay(inContext, CHE_702_NK);
    TimeUnit.MILLISECONDS.sleep(500);

    assertDriveEmptyToQuay(inContext, CHE_720_NK);
  }

  // Sends a SwapCheckRequest for one carrier straight to the request processor, without going
  // through the message layer. The test fails unless the reply is a successful SwapCheckResponse.
  private void performSwapCheck(final IEcn4Context inContext, final CheNaturalKey inCheNaturalKey) {
    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    // The carrier must already exist, because its numeric id is read from it in the next steps.
    assertNotNull(che);
    final BentoNode requestNode = new BentoNode("SwapCheckRequest");
    requestNode.addString("cheNaturalKey", inCheNaturalKey.value());
    // The request carries the id as a short, so it must fit in 16 bits.
    requestNode.addShort("cheId", che.getCheId().shortValue());
    logNode(requestNode, "Bento request");
    final IBentoRequestProcessor bentoRequestProcessor = new SwapCheckRequestProcessor(inContext);
    final BentoNodeEnvelope responseEnvelope = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 4));
    final BentoNode responseNode = responseEnvelope.getMessage();
    logNode(responseNode, "Bento response");
    assertEquals("SwapCheckResponse", responseNode.getName());
    BentoMessageAssert.assertSuccessResponse(responseNode);
  }

  // Assigns two work instructions to each carrier: 1 and 2 to 701, 3 and 4 to 702, 5 and 6 to 720.
  private void dispatchJobs(final IEcn4Context inContext) throws Ecn4Exception {
    final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
    dispatcherDelegate.dispatchWorkInstructions(
        CHE_701_NK, Arrays.asList(WI_TEST0000001_NK, WI_TEST0000002_NK), null);
    dispatcherDelegate.dispatchWorkInstructions(
        CHE_702_NK, Arrays.asList(WI_TEST0000003_NK, WI_TEST0000004_NK), null);
    dispatcherDelegate.dispatchWorkInstructions(
        CHE_720_NK, Arrays.asList(WI_TEST0000005_NK, WI_TEST0000006_NK), null);
  }

  // Each carrier must be logged in before it can become available.
  private void loginStraddles(final IEcn4Context inContext) throws Exception {
    assertLogin(inContext, CHE_701_NK);
    assertBecomeAvailable(inContext, CHE_701_NK);
    assertLogin(inContext, CHE_702_NK);
    assertBecomeAvailable(inContext, CHE_702_NK);
    assertLogin(inContext, CHE_720_NK);
    assertBecomeAvailable(inContext, CHE_720_NK);
  }

  // Builds six discharge moves. The first four containers are put into the K31 lanes, and the last
  // two stay on the vessel.
  private void prepareMoves(final IEcn4Context inContext) {
    // Only containers 4 to 6 are created here. The later update calls also apply to containers 1
    // to 3, so those are expected to exist before this runs.
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000004_NK.getKey(), 4L, 1L, CTR_TEST0000004_NK, "338C15.A"); // C15
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000005_NK.getKey(), 5L, 1L, CTR_TEST0000005_NK, "338C14.A"); // C14
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000006_NK.getKey(), 6L, 1L, CTR_TEST0000006_NK, "338C13.A"); // C13

    // the first four containers are already discharged, the last two are not
    final boolean isDischarged = true;
    final boolean notDischarge = false;
    final TestConfig[] testConfigs = new TestConfig[]{
        new TestConfig(CTR_TEST0000001_NK, WI_TEST0000001_NK, "303A01.A", "01.01.82", 1L, 1, 1, 1, isDischarged),
        new TestConfig(CTR_TEST0000002_NK, WI_TEST0000002_NK, "303A02.A", "01.03.82", 2L, 2, 2, 1, isDischarged),
        new TestConfig(CTR_TEST0000003_NK, WI_TEST0000003_NK, "303A03.A", "01.05.82", 3L, 3, 1, 2, isDischarged),
        new TestConfig(CTR_TEST0000004_NK, WI_TEST0000004_NK, "303A04.A", "01.07.82", 4L, 4, 2, 2, isDischarged),

        new TestConfig(CTR_TEST0000005_NK, WI_TEST0000005_NK, "303A05.A", "01.09.82", 5L, 5, 1, 3, notDischarge),
        new TestConfig(CTR_TEST0000006_NK, WI_TEST0000006_NK, "303A06.A", "01.11.82", 6L, 6, 2, 3, notDischarge),
    };

    boolean alternateLANES = true;
    for (final TestConfig testConfig : testConfigs) {
      final int laneInt = testConfig.getLaneInt();
      final int laneTier = testConfig.getTier();
      // Lane position in the form "K31-<lane>.<tier>". For example, lane 2 and tier 1 give
      // "K31-2.1".
      final String laneString = String.format("K31-%d.%d", laneInt, laneTier);
      WorkFlowTestUtil.prepareMove(testConfig.getContainerNaturalKey(), laneString, testConfig.getWorkInstructionKeyHolder(), testConfig.getPlannedPos(), inContext);
      WorkFlowTestUtil.setPrioritizationValue(testConfig.getWorkInstructionKeyHolder(), 'D', inContext);
      prepareDischargeOnVesselWorkInstruction(testConfig.getWorkInstructionKeyHolder(), testConfig.getFromPos(), inContext);
      //assign a sequence
      final long sequence = testConfig.getSequence();
      // SEQUENCE and ACTUAL_SEQUENCE are first both set to the same value. ACTUAL_SEQUENCE is
      // overwritten further down.
      final Map<MetafieldId, ?> updateValue = Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, sequence);
      DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue, inContext);
      final Map<MetafieldId, ?> updateValue1 = Collections.singletonMap(WorkInstructionBizMetafield.ACTUAL_SEQUENCE, sequence);
      DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue1, inContext);
      // Odd sequences get 'N' and even ones get 'P'. Sequence 1 gets 'N' and sequence 2 gets 'P',
      // which pairs the instructions 1-2, 3-4 and 5-6.
      final Map<MetafieldId, ?> updateValue2 = Collections.singletonMap(WorkInstructionBizMetafield.TWIN_WITH, (sequence % 2 == 1) ? 'N' : 'P');
      DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue2, inContext);

      alternateLANES = !alternateLANES;
      //make sequence
      final long actualSequence = testConfig.getActualSequence();
      final Map<MetafieldId, ?> updateValue1a = Collections.singletonMap(WorkInstructionBizMetafield.ACTUAL_SEQUENCE, actualSequence);
      DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue1a, inContext);
      // Every instruction is marked for a twin carry, whether or not it has been discharged yet.
      final Map<MetafieldId, ?> updateValue3a = Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, true);
      DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue3a, inContext);

      // Only containers flagged as discharged are moved by K31 into their lane and tier. The
      // others stay on the vessel and remain planned.
      if (testConfig.isDischarged()) {
        // now discharge the container
        dischargeSingleContainerToLaneTierViaBento(inContext,
            testConfig.getWorkInstructionKeyHolder(),
            CHE_K31_NK,
            testConfig.getLaneInt(),
            testConfig.getTier());
      }
    }
  }
}
