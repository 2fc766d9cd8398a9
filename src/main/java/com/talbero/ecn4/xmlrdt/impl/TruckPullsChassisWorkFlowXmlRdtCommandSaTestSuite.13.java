package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.EqUnitRoleEnum;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

  private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);


  private static final Logger LOGGER = Logger.getLogger(TruckAbandonJobSaTestSuite.class);

  /**
   * Truck pulls a laden chassis from the yard; the che is then hard-reset and its job step must return to idle.
   */

  @Test
  public void testTruckPdsPullLadenContainerAbandonJobWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Set these yard blocks to type 3 before any unit is created in them.
        WorkFlowTestUtil.setYardBlockType("AG", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CG", 3, context);
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);

        ContainerNaturalKey cntrNatKey = ContainerNaturalKey.get("TEST0000004");
        createContainerDomainObject(cntrNatKey, context);

        TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite.this.prepareChassis("TEST0000004", context);
        Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
        TestCase.assertNotNull(container3);

        Container chassis4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
        TestCase.assertNotNull(chassis4);
        marryContainersToChassis(chassis4, context, container3);

        // Stage the move of container TEST0000003 from 293A05 to 303A14.A under work instruction
        // holder 3, which the dispatch below uses.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "293A05", _workInstructionKeyHolder3, "303A14.A", context);
        prepareTrucksNoTrailer(context);

        assertDispatchTruck(context, _workInstructionKeyHolder3, "FORM_TRUCK_EMPTY_TO_ORIGIN");
        driveEmptyAt(context, "FORM_TRUCK_EMPTY_TO_ORIGIN", "FORM_TRUCK_EMPTY_AT_ORIGIN", "724", "293A05");

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
        TestCase.assertNotNull(chassis);
        // Mark the chassis as part of unit combo 3 with the CARRIAGE role; the container below
        // gets the same combo value, so the pull handler sees the two as one laden unit.
        Ecn4Util.setValue(chassis, "_unitCombo", 3L);
        Ecn4Util.setValue(chassis, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
        TestCase.assertNotNull(container);
        TestCase.assertNotNull(container);
        // Must match the combo value set on the chassis above; with different values the container
        // and chassis no longer form one unit for the pull.
        Ecn4Util.setValue(container, "_unitCombo", 3L);

        // The pull message carries an empty EQID, so the unit is found from the position alone;
        // the 2609 status query that follows must report TEST0000004 as the chassis on truck 724.
        pullLadenChassis(context, "FORM_TRUCK_EMPTY_AT_ORIGIN", "FORM_TRUCK_LADEN_TO_DEST", _containerNaturalKey3.toString(), "TEST0000004", "293A05");
        assertCancelJob724(context);

        // Bring the truck back to available and idle after the reset, which checks that the reset
        // truck can log in again.
        prepareTrucksNoTrailer(context);

      }

      private void assertCancelJob724(IEcn4Context inContext) throws Exception {
        Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(cheBefore);
        // Send a hard-reset request for truck 724 through the reset processor; its job step must
        // then be IDLE even though it is holding a laden chassis.
        resetCheMessageInBento(inContext, cheBefore.getNaturalKey().value(), cheBefore.getCheId().shortValue());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      @NotNull
      private BentoNode resetCheMessageInBento(@NotNull IEcn4Context inContext, String inNaturalKey, short inShortId) {
        BentoNode bentoRequestNode = new BentoNode("CheMessageRequest");
        bentoRequestNode.addString("cheNaturalKey", inNaturalKey);
        bentoRequestNode.addShort("cheId", inShortId);
        bentoRequestNode.addString("cheMessageText", "Test Message");
        bentoRequestNode.addString("workInstructionPKey", "-1599022048,-203975136");
        // The reset style goes out as the enum ordinal in a short, so reordering CheResetStyle
        // changes which reset is requested.
        bentoRequestNode.addShort("cheResetStyle", (short)CheResetStyle.HARD_RESET.ordinal());

        logBento(bentoRequestNode, "Bento Request");
        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
        // Wrap the request node in an envelope; the processor reads it from there and returns the
        // response message.
        BentoNodeEnvelope bentoNodeEnvelope = BentoNodeEnvelope.fromMessage(bentoRequestNode, 2);
        BentoNode responseNode = bentoRequestProcessor.process(bentoNodeEnvelope).getMessage();
        logBento(responseNode, "Bento response");
        // Only the response node name is checked; the state change is checked by the caller.
        TestCase.assertEquals("CheResetResponse", responseNode.getName());
        return bentoRequestNode;
      }

      private void logBento(@NotNull BentoNode inBentoRequestNode, @NotNull String inMessage) {
        Element eleChe_Msg_Req = inBentoRequestNode.toXmlElement();
        String ele = Ecn4Util.buildString(eleChe_Msg_Req);
        LOGGER.info(inMessage + ": " + ele);
      }

      private void createContainerDomainObject(ContainerNaturalKey inCntrNatKey, IEcn4Context inContext) {
        // The position and the container share gkey 9995, and the container points to that
        // position through CONTAINER_POSITION_GKEY, so both must change together.
        DomainModelTestUtil.createNewContainerPosition(inContext, 9995L, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "293A05"));
        Map<MetafieldId, Object> values1 = new HashMap<>();
        values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
        values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9995L);
        DomainModelTestUtil.createNewContainer(inContext, 9995L, values1);
      }

      private void driveEmptyAt(IEcn4Context inContext, String inFromForm, String inToForm, String inChe, String inLocation) throws IOException, SAXException, XpathException {
        String driveToOrigMsg =
                "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
                        "  <che CHID='" + inChe + "' action='B'>" +
                        "    <position PPOS='" + inLocation + "'/>" +
                        "  </che>" +
                        "</message>";
        // The move is accepted when the reply message carries the expected next form id.
        assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='" + inToForm + "']", inContext);

      }

      private void pullLadenChassis(IEcn4Context inContext, String inFromForm, String inToForm, String inContainerid, String inChassis, String inLocation) throws IOException, SAXException, XpathException {

        final String inputMsg = "<message type='2630'  MSID='8'>" +
                "  <che CHID='724' action='Pull'><container EQID=''>" +
                "    <position PPOS='" + inLocation + "'  />" +
                "</container>  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='" + inToForm + "']", inContext);
        // Message type 2609 asks for the truck's current state; the XPath checks that the chassis
        // is recorded on it.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/></message>", "//che[@CHASSIS='" + inChassis + "']", inContext);
      }

      private void assertDispatchTruck(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inFormExpected) throws Exception {
        // Force the move kind to YARD before dispatch so the truck gets the empty-to-origin form
        // checked below.
        DomainModelTestUtil.update(inWorkInstructionIKeyHolder,
                Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
        assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), "/message[@formId='" + inFormExpected + "']", inContext);
        // Query the truck state again to confirm that the dispatched form holds after the dispatch
        // call returns.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/></message>", "/message[@formId='" + inFormExpected + "']", inContext);
      }

      private void prepareTrucksNoTrailer(IEcn4Context inContext) throws Exception {
        for (String eqid : new String[]{
                "724"}) {
          final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);
          // The kind and operating mode are stored as enum ordinals widened to long; both must be
          // TRUCK for the truck forms to be used.
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          // The truck must be logged in before the availability message is sent.
          loginEquipment(eqid, inContext);
          assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
        }
      }

      private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        final String cheID = inCheNaturalKey.value();
        // TRAL='N' reports the truck as having no trailer; AVAL='A' moves it from unavailable to
        // idle, which the XPath below checks.
        final String inputMsg =
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + cheID + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testTruckPullsLadenChassisFromIdle() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        mountContainerOntoChassis(context);
        prepareTrucks(context);

        // Zero out the work instruction's container references so the container has no pending
        // move; the null assertion below depends on this.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        // Cleared together with the gkey above; with only one of the two cleared, the work
        // instruction may still resolve to the container.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
        TestCase.assertNotNull(container);
        WorkInstruction workInstruction1 = getNextWorkInstruction(container, context);
        TestCase.assertNull(workInstruction1);

        pullSpecificChassis(context);
        parkChassisBack(context);

      }


      private void mountContainerOntoChassis(IEcn4Context inContext) {
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);

        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);

        final Map<MetafieldId, Object> mapC = new HashMap<>();
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "293A05");
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);
      }

      private void pullSpecificChassis(IEcn4Context inContext
      ) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
        "  <che CHID='724' action='Pull'>" +
        "    <container EQID='TEST0000003' />" +
        "    <position PPOS='293A05'/>" +
        "  </che>" +
        "</message>";
        // A laden chassis pulled from idle with no job must be refused; the expected display text
        // names the container sitting on the chassis.
        assertMessageRequestResponseXPath(inputMsg
        , "//displayMsg[contains(., 'Pull not allowed: attempting to pull chassis laden with TEST0000003')]", inContext);
        // After the refusal the truck must still be on the idle form, which shows the rejected
        // pull left its state unchanged.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/></message>",
                "/message[@formId='FORM_TRUCK_IDLE']"
                , inContext);

        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        TestCase.assertNotNull(che1);
        HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        // The refused pull must not have attached a trailer to the truck.
        TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);

        WorkInstruction workInstruction = getNextWorkInstruction(container, inContext);
        // The refusal must not have created a work instruction for the container.
        TestCase.assertNull(workInstruction);

      }

      private void parkChassisBack(IEcn4Context inContext
      ) throws IOException, SAXException, XpathException {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='724' action='Park'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='293A05'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
        // Parking the same container back at its slot must succeed with no error and keep the
        // truck idle.
        assertMessageRequestResponseXPath(inputMsg
                , "//displayMsg[contains(., 'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/></message>",
                        "/message[@formId='FORM_TRUCK_IDLE']"
                        , inContext);
      }

    };
    template.initAndExecute();

  }
}
