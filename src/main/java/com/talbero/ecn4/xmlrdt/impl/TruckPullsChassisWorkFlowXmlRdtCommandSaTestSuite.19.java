package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups={"xmlrdt"})
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


  // Three fixture containers looked up by natural key; the tests place them by slot, and
  // TEST0000002 and TEST0000003 are passed to prepareNominatedChassis, whose sets both of them up.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

  // Work instruction keys are fixed gkeys from the test fixture data; each test updates these same
  // records, so changing a value points the updates at a different or missing work instruction.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

  @Test
  public void testTruckPullsBareChassisInLSTZDifferentToNominated() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        // Zeroing both CONTAINER_GKEY and CONTAINER_PKEY detaches the work instruction from its
        // container; each field is written by its own update call, one single-entry map at a time.
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

        // Work instruction 3 is detached in every test in this class, unlike work instruction 1,
        // which is detached only here.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);


        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        TestCase.assertNotNull(container);

        final Map<MetafieldId, Object> mapC = new HashMap<>();

        // Slot L21A01 is used because the pull from it must be refused as interfering with the
        // ASC; the other tests use 331A04.A, which is allowed after the AG block type is set.
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "L21A01");
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

        // Order matters: the specific chassis, the nominated chassis and the trucks are prepared
        // before any message is sent, and the nominated job must be received before the truck can
        // try a pull.
        prepareChassis("TEST0000001", context);

        prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

        prepareTrucks(context);

        assertReceiveNominatedChassisJob(context);
        pullSpecificChassis(context);
      }

      private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        //Truck attempts to get specific chassis
        String inputMsg = "" +
                          "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                          "  <che CHID='724' action='Pull'>" +
                          "    <position PPOS='L21A01' CHASSIS='TEST0000001' />" +
                          "  </che>" +
                          "</message>";
        // The refusal text names the chassis id and must match the CHASSIS attribute in the
        // request above.
        String xpathCondition = "//displayMsg[contains(., 'Pull not allowed for trailer: TEST0000001 interferes with ASC')]";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        // The 2609 poll shows where the truck ends up after the refused pull: it stays on the
        // fetch-trailer form.
        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        xpathCondition = "/message[@formId='FORM_TRUCK_FETCH_TRAILER']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che1);

        final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        final String trail1 = che1.getCheECState().getAttachedChassisId();

        // Because the specific pull was refused, the truck still carries the nominated trailer,
        // TEST0000003, not TEST0000001.
        TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
        TestCase.assertEquals("TEST0000003", trail1);
      }

    }.initAndExecute();
  }

  /**
   * The nominated chassis is available for pulling
   */
  @Test
  public void testTruckPullsNominatedChassisForASCMove() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
        // Setting block AG to type 3 is what lets the pull from slot 331A04.A pass; the L21A01
        // test leaves the block type alone and is refused.
        WorkFlowTestUtil.setYardBlockType("AG", 3, context);
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        TestCase.assertNotNull(container);

        final Map<MetafieldId, Object> mapC = new HashMap<>();
        // The container is moved to the slot named in the pull request, so the chassis is found at
        // PPOS.
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04.A");
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

        prepareChassis("TEST0000001", context);

        prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

        prepareTrucks(context);

        assertReceiveNominatedChassisJob(context);

        pullSpecificChassis(context);
      }

      private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        //Truck attempts to get specific chassis
        String inputMsg = "" +
                          "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                          "  <che CHID='724' action='Pull'>" +
                          "    <position PPOS='331A04.A' CHASSIS='TEST0000001' />" +
                          "  </che>" +
                          "</message>";
        // A successful pull answers with the text 'No Error'; the check uses contains, so other
        // text around it still matches.
        String xpathCondition = "//displayMsg[contains(., 'No Error')]";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        // After a successful pull the truck moves on to the empty-to-origin form rather than
        // staying on fetch-trailer.
        xpathCondition = "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che1);

        final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        final String trail1 = che1.getCheECState().getAttachedChassisId();

        // A successful specific pull replaces the nominated trailer: the state becomes
        // HAS_SPECIFIC_TRAILER and the attached id is the pulled chassis.
        TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
        TestCase.assertEquals("TEST0000001", trail1);
      }

    }.initAndExecute();
  }

  /**
   * The nominated chassis is available for pulling
   */
  @Test
  public void testTruckDoublePullsNominatedChassisForASCMove() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
        WorkFlowTestUtil.setYardBlockType("AG", 3, context);
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        TestCase.assertNotNull(container);

        final Map<MetafieldId, Object> mapC = new HashMap<>();
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04.A");
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

        prepareChassis("TEST0000001", context);

        prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

        prepareTrucks(context);

        assertReceiveNominatedChassisJob(context);

        pullSpecificChassis(context);
        // A second pull is sent after the first succeeds, with no formId and no CHASSIS attribute,
        // from the same slot.
        pullPDSFromSlot(context);
      }

      private void pullSpecificChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        //Truck attempts to get specific chassis
        String inputMsg = "" +
                          "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                          "  <che CHID='724' action='Pull'>" +
                          "    <position PPOS='331A04.A' CHASSIS='TEST0000001' />" +
                          "  </che>" +
                          "</message>";
        String xpathCondition = "//displayMsg[contains(., 'No Error')]";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        xpathCondition = "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che1);

        final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        final String trail1 = che1.getCheECState().getAttachedChassisId();

        TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
        TestCase.assertEquals("TEST0000001", trail1);
      }

      private void pullPDSFromSlot(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        String inputMsg = "" +
                          "<message type='2630' MSID='8'>" +
                          "  <che CHID='724' action='Pull'>" +
                          "    <position PPOS='331A04.A' />" +
                          "  </che>" +
                          "</message>";
        // The second pull also answers 'No Error'.
        String xpathCondition = "//displayMsg[contains(., 'No Error')]";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        xpathCondition = "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che1);

        final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        final String trail1 = che1.getCheECState().getAttachedChassisId();

        // The truck state after the second pull is the same as after the first: still TEST0000001
        // as a specific trailer.
        TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
        TestCase.assertEquals("TEST0000001", trail1);
      }
    }.initAndExecute();
  }

  /**
   * A pull from a slot other than the nominated chassis's slot finds no equipment there;
   * the nominated chassis pull then has to be confirmed.
   */
  @Test
  public void testTruckPullsNominatedChassisFromDifferentSlotForASCMove() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception, IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        WorkFlowTestUtil.setYardBlockType("AG", 3, context);
        // Here container 2, not container 1, is placed, at slot AF211, and the nominated chassis
        // TEST0000003 is placed at 331A01.A, so the pull slot 331A03.A below holds no equipment.
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
        TestCase.assertNotNull(container);

        final Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "AF211");
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

        // Only work instruction 3 is detached in this test; work instruction 1 keeps its
        // container.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

        final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
        TestCase.assertNotNull(chassis);

        final Map<MetafieldId, Object> mapChassis = new HashMap<MetafieldId, Object>();
        mapChassis.put(ContainerPositionBizMetafield.LOC_SLOT, "331A01.A");
        DomainModelTestUtil.update(chassis.getContainerPosition(), mapChassis, context);

        // Nothing calls prepareChassis here; the only chassis involved is the nominated one.
        prepareNominatedChassis(_containerNaturalKey3, _containerNaturalKey2, _workInstructionKeyHolder2, CheNaturalKey.get("724"), context);

        prepareTrucks(context);

        assertReceiveNominatedChassisJob(context);

        pullDifferentChassisSlot(context);

        // The failed pull must come first: it is what moves the truck to the confirm form that
        // confirmChassisPull answers.
        confirmChassisPull(context);
      }

      private void pullDifferentChassisSlot(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        //Truck attempts to get specific chassis from different slot
        String inputMsg = "" +
                          "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                          "  <che CHID='724' action='Pull'>" +
                          "    <position PPOS='331A03.A' />" +
                          "  </che>" +
                          "</message>";
        // An exact text() match is used, so the whole message including the quoted slot must be
        // identical.
        String xpathCondition = "//displayMsg[text()=\"Equipment not found in the location '331A03.A'\"]";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        // Instead of an error form, the truck is sent to confirm which container it actually
        // pulled.
        xpathCondition = "/message[@formId='FORM_CONFIRM_CONTAINER_PULLED']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);
      }

      private void confirmChassisPull(IEcn4Context inContext) throws IOException, SAXException, XpathException {
        // The confirm request leaves PPOS empty and names the chassis only; the expected result is
        // that TEST0000003 is attached.
        String inputMsg = "" +
                          "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
                          "  <che CHID='724' action='Pull'>" +
                          "    <position PPOS='' CHASSIS='TEST0000003' />" +
                          "  </che>" +
                          "</message>";
        String xpathCondition = "//displayMsg[contains(., 'No Error')]";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        // Each 2609 poll is checked against one condition, so the chassis attribute and the next
        // form are asserted by two separate polls.
        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        xpathCondition = "//che[@CHASSIS='TEST0000003']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        xpathCondition = "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, xpathCondition, inContext);

        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che1);

        final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        final String trail1 = che1.getCheECState().getAttachedChassisId();

        // A confirmed pull of the nominated chassis is recorded as HAS_SPECIFIC_TRAILER, not
        // HAS_NOMINATED_TRAILER.
        TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
        TestCase.assertEquals("TEST0000003", trail1);
      }

    }.initAndExecute();
  }
}
