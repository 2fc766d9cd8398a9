/*
 * Standalone integration tests that build Bento request nodes by hand, pass them to
 * CheResetTPStatusProcessor or CheResetRequestProcessor, and check the response name along with
 * its success or error content. Each test runs inside a CacheTemplate built from a
 * TestConfiguration, which supplies the Ecn4Bootstrap and its context. Configurations with and
 * without dbintf transfer point status support decide between success and the "usage is disabled"
 * error. The reset test seeds four containers, moves them onto waterside and landside transfer
 * points, checks the transfer_point_status rows, moves them again through the cache, sends an
 * ABORT reset for che 51, and expects the same rows afterwards.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.esb.dbintf.AscDbTestHelper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static com.talbero.ecn4.model.impl.DomainModelTestUtil.update;
import static com.talbero.ecn4.model.impl.DomainModelTestUtil.updateContainerPosition;
import static com.talbero.xpscache.util.BentoMessageAssert.assertErrorResponse;
import static com.talbero.xpscache.util.BentoMessageAssert.assertSuccessResponse;

/**
 * Stand alone integration test suite for {@link CheResetTPStatusProcessor}.
 */
@Test(groups = {"dbintf_functional_flows"})
public class CheResetTPStatusProcessorSaTestSuite extends BaseAscTestCase {

  // Chassis XML for CHZ00000001 with a length of 12192 MM and a height of 2591 MM; the landside
  // row check later expects 1219 and 259 in the centimetre columns, so 1219.2 and 259.1 lose their
  // fractions.
  private static final String CHZ00000001_DETAILS = "   <chassisDetails>\n" +
          "        <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHZ00000001'/>\n" +
          "    </chassisDetails>";

  @Test
  public void testBasicRequestOk() {
    new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // Che 51 must exist in this configuration, because the helper asserts the lookup succeeds
        // before it sends anything.
        BentoNode responseNode = basicCheResetTPStatusRequest(inBootstrap, "51");

        logNode(responseNode, "Bento response");

        assertEquals("CheResetTPStatusResponse", responseNode.getName());
        assertSuccessResponse(responseNode);
      }
    }.initAndExecute();
  }

  @Test
  public void testResetAscDb() {
    new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws InterruptedException {
        IEcn4Context context = inBootstrap.getContext();
        // Sets the inherited _db field before the first row check in assertTZStatus runs.
        _db = AscDbTestHelper.getDbHandler();
        //tz
        final ContainerNaturalKey wtz00000001 = ContainerNaturalKey.get("WTZ00000001");
        // Each container gets its own numeric id, from 9999 down to 9996; the receive container's
        // 9996 is reused below to fetch its work instruction key holder.
        WorkFlowTestUtil.createNewContainer(context, 9999L, wtz00000001, "K32-1.1");

        // route tz
        final ContainerNaturalKey chz00000001 = ContainerNaturalKey.get("CHZ00000001");
        WorkFlowTestUtil.createNewContainer(context, 9998L, chz00000001, "303A01.A");
        // Makes CHZ00000001 a chassis, so its landside row is expected with CHASSIS1_ID set,
        // CONTAINER1_ID null and VEHICLE_TYPE UTR.
        prepareChassis(chz00000001, context);
        // Attaches the details by chassis id with the first and third arguments null, whereas the
        // OTR call below passes a tran gkey string in the first slot and null for the id.
        addChassisDetails(null, chz00000001.value(), null, CHZ00000001_DETAILS, context);

        // route tz
        final ContainerNaturalKey ctr00000001 = ContainerNaturalKey.get("CTR00000001");
        WorkFlowTestUtil.createNewContainer(context, 9997L, ctr00000001, "303A05.A");
        //recv
        final ContainerNaturalKey recv00000001 = ContainerNaturalKey.get("RECV00000001");
        WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9996L, 1L, 1L, recv00000001, "TIP");
        WorkInstructionKeyHolder recvWIKeyHolder = WorkInstructionKeyHolder.get(9996L);
        Map<MetafieldId, Object> wiValues = new HashMap<>();
        wiValues.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString());
        wiValues.put(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L);
        // This tran gkey equals the first argument and the tranGkey attribute of the
        // chassisProfile added below, which ties that truck profile to the receive move.
        wiValues.put(WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L);
        wiValues.put(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "1");
        wiValues.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3");
        // Writes all five work instruction values in a single update call before the OTR chassis
        // profile is added.
        update(recvWIKeyHolder, wiValues, context);

        // OTR
        addChassisDetails("182403423345", null, null, "<chassisDetails>\n" +
                "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                "        <chassis crane='true' teu='2'/>\n" +
                "        <chassis crane='true' teu='2'/>\n" +
                "        <chassis crane='false' teu='3'/>\n" +
                "        <chassis crane='false' teu=''/>\n" +
                "    </chassisProfile>\n" +
                "</chassisDetails>", context);

        //write containerms to transfer_point_status table in dbintf
        updateContainerPosition(wtz00000001, "W27A01.A", Updater.XPS_CHECK_TOOL, context);
        // Each of the eight position updates in this method is followed by testSleep(2).
        testSleep(2);
        updateContainerPosition(chz00000001, "L27A01.A", Updater.XPS_CHECK_TOOL, context);
        testSleep(2);
        updateContainerPosition(ctr00000001, "L27B01.A", Updater.XPS_CHECK_TOOL, context);
        testSleep(2);
        updateContainerPosition(recv00000001, "L27C01.A", Updater.XPS_CHECK_TOOL, context);
        testSleep(2);
        assertTZStatus();
        //Asc Reset
        updateContainerPosition(wtz00000001, "W27A01.A", Updater.CACHE, context);
        testSleep(2);
        updateContainerPosition(chz00000001, "L27A01.A", Updater.CACHE, context);
        testSleep(2);
        updateContainerPosition(ctr00000001, "L27B01.A", Updater.CACHE, context);
        testSleep(2);
        updateContainerPosition(recv00000001, "L27C01.A", Updater.CACHE, context);
        testSleep(2);

        // The second assertTZStatus call uses the same expectations as the first, so the reset
        // must leave all four transfer point rows as they were.
        resetASC(inBootstrap);

        assertTZStatus();

      }

      // Runs one query per transfer point (W27 waterside cell A, then L27 landside cells A, B and
      // C) and waits until the query result, in map-list form, equals the expected string or the
      // given timeout passes.
      private void assertTZStatus() {

        //TIER 1
        waitForResult(
                "select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')",
                "[{CONTAINER1_ID=WTZ00000001, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", 10000L);
        // The chassis row is the only check given 100000 instead of 10000 as its wait limit.
        waitForResult(
                "select CONTAINER1_ID,STATUS, CHASSIS1_ID, CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')",
                "[{CONTAINER1_ID=null, STATUS=2, CHASSIS1_ID=CHZ00000001, CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259, VEHICLE_TYPE=UTR, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", 100000L);
        waitForResult(
                "select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='B')",
                "[{CONTAINER1_ID=CTR00000001, STATUS=1, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=B, TIER=A}]", 10000L);
        // Only the first two chassis of the four-entry profile are read, both TEU 2 with crane
        // true, and the overall length of 18.3 MTR is expected as 1830 centimetres.
        waitForResult(
                "SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='C')",
                "[{CONTAINER1_ID=RECV00000001, STATUS=4, VEHICLE_TYPE=OTR, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
                10000L);
      }

      // Builds a full CheResetRequest rather than a TP status request, with sub stack M27, and
      // wraps it with 2 where the TP status requests use 6.
      private void resetASC(Ecn4Bootstrap inBootstrap) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("51"), inBootstrap.getContext());
        TestCase.assertNotNull(che);

        BentoNode requestNode = new BentoNode("CheResetRequest");
        requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
        requestNode.addString("cheSubStack", "M27");
        requestNode.addShort("cheId", che.getCheId().shortValue());
        // The reset style goes on the wire as the enum ordinal cast to short, so reordering the
        // CheResetStyle constants would change the value sent.
        requestNode.addShort("cheResetStyle", (short)CheResetStyle.ABORT.ordinal());

        CheResetTPStatusProcessorSaTestSuite.logNode(requestNode, "Bento request");

        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();

        CheResetTPStatusProcessorSaTestSuite.logNode(responseNode, "Bento response");

        TestCase.assertEquals("CheResetResponse", responseNode.getName());
        assertSuccessResponse(responseNode);
      }
    }.initAndExecute();
  }

  // The AEMS configuration has no dbintf support, so the processor is expected to refuse with the
  // disabled-table error.
  @Test
  public void testErrorNoDbintf() {
    new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        BentoNode responseNode = basicCheResetTPStatusRequest(inBootstrap, "51");

        logNode(responseNode, "Bento response");

        assertEquals("CheResetTPStatusResponse", responseNode.getName());
        assertErrorResponse("dbintf Transfer Point Status table usage is disabled.", responseNode);
      }
    }.initAndExecute();
  }

  // The configuration has dbintf but lacks the transfer point status table, and the expected
  // message is the same one as in the AEMS case.
  @Test
  public void testErrorNoDbintfTransferPointStatusTable() {
    new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF_NO_TRANSFER_POINT_STATUS) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        BentoNode responseNode = basicCheResetTPStatusRequest(inBootstrap, "51");

        logNode(responseNode, "Bento response");

        assertEquals("CheResetTPStatusResponse", responseNode.getName());
        assertErrorResponse("dbintf Transfer Point Status table usage is disabled.", responseNode);
      }
    }.initAndExecute();
  }

  // Che 724 exists but is not automated; the expected error wraps its natural key between > and <.
  @Test
  public void testErrorNonAutomatedChe() {
    new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        BentoNode responseNode = basicCheResetTPStatusRequest(inBootstrap, "724");

        logNode(responseNode, "Bento response");

        assertEquals("CheResetTPStatusResponse", responseNode.getName());
        assertErrorResponse("Cannot reset TP status for Non-automated che >724<", responseNode);
      }
    }.initAndExecute();
  }

  // The shared helper cannot be used here because it asserts the che exists. The request instead
  // pairs che 51's real cheId with the unknown natural key "XXX", and the error quotes that key
  // inside >"…"<.
  @Test
  public void testErrorInvalidACheNaturalKey() {
    new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("51"), inBootstrap.getContext());
        TestCase.assertNotNull(che);

        BentoNode requestNode = new BentoNode("CheResetTPStatusRequest");
        requestNode.addString("cheNaturalKey", "XXX");
        requestNode.addShort("cheId", che.getCheId().shortValue());

        CheResetTPStatusProcessorSaTestSuite.logNode(requestNode, "Bento request");

        IBentoRequestProcessor bentoRequestProcessor = new CheResetTPStatusProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 6)).getMessage();

        CheResetTPStatusProcessorSaTestSuite.logNode(responseNode, "Bento response");

        TestCase.assertEquals("CheResetTPStatusResponse", responseNode.getName());
        assertErrorResponse("No che found with natural key >\"XXX\"<", responseNode);
      }
    }.initAndExecute();
  }

  // Looks up the che by natural key, asserts it was found, sends that key together with its cheId
  // narrowed to a short, and returns the message taken from the processor's response envelope.
  private BentoNode basicCheResetTPStatusRequest(@NotNull final Ecn4Bootstrap inBootstrap, @NotNull final String inCheNaturalKey) {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheNaturalKey), inBootstrap.getContext());
    assertNotNull(che);

    BentoNode requestNode = new BentoNode("CheResetTPStatusRequest");
    requestNode.addString("cheNaturalKey", inCheNaturalKey);
    requestNode.addShort("cheId", che.getCheId().shortValue());

    logNode(requestNode, "Bento request");

    IBentoRequestProcessor bentoRequestProcessor = new CheResetTPStatusProcessor(inBootstrap.getContext());
    BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 6)).getMessage();
    return responseNode;
  }

  // Sets the equipment type to 40CZ and the Q equipment type to 'C' in two separate updates, then
  // asserts the container now counts as a chassis; the Object casts make each singleton map fit
  // the Map<MetafieldId, Object> that update expects.
  private void prepareChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext) {
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
    assertNotNull(container);
    update(container,
            Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, (Object) "40CZ"),
            inContext);
    update(container,
            Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, (Object) 'C'),
            inContext);
    assertTrue(container.isChassis());
  }
}
