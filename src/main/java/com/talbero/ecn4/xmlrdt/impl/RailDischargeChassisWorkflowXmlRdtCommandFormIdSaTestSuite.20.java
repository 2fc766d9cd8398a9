package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertFalse;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

@Test(groups = "xmlrdt")
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048);


  @Test
  public void testRailDischargeToSpecifiedUnknownChassis() {
    new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
        listener.attach();

        Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        assertNotNull(rmg);
        CheECState ecState = rmg.getCheECState();
        DomainModelTestUtil.update(ecState,
            Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"),
            context);
        prepareMoves(context);
        prepareRMGs(context);
        rmgJoblist(context, "720");

        pickLiftJobOnRmgChe720("TEST0000001", context);

        assertPlaceContainerOnUnknownChassis(context);

        boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
            ArrayList<EcEvent> events = listener.getEcEvents();
            return events.size() == 4;
          }
        }, 100, 1000);
        assertTrue("EcEventsSize", eventsSet);

        listener.detach();

        ArrayList<EcEvent> events = listener.getEcEvents();
        EcEvent event1 = events.get(0);
        assertEquals("720", event1.getCheName());
        assertEquals("LGON", event1.getTypeDescription());

        EcEvent event2 = events.get(1);
        assertEquals("720", event2.getCheName());
        assertEquals("AVAL", event2.getTypeDescription());

        EcEvent event3 = events.get(2);
        assertEquals("720", event3.getCheName());
        assertEquals("DSPT", event3.getTypeDescription());
        assertEquals("203A", event3.getLocSlot());
        assertEquals("331A04.A", event3.getUnladenLocSlot());

        EcEvent event4 = events.get(3);
        assertEquals("720", event4.getCheName());
        assertEquals("CMPL", event4.getTypeDescription());
        assertEquals("331A15.A", event4.getLocSlot());
        assertEquals("331A04.A", event4.getLadenLocSlot());
      }

      private void prepareRMGs(IEcn4Context inContext) throws Exception {
        String[] eqids = {"720"};
        for (String eqid : eqids) {
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(liftChe);
          Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
          Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
          Ecn4Util.setValue(liftChe, "_powRef", null);
          Ecn4Util.setValue(liftChe, "_pow", 0L);
          loginRMG(inContext, liftChe.getShortName());
          becomeAvailableRMG(inContext, liftChe.getShortName());
        }
      }

      private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
      }

      private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        // language=XML
        String inputMsg =
            "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inCheId + "'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
        // language=XML
        String inputMsg =
            "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='" + inContainerID + "'/>" +
            "  </che>" +
            "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
        // language=XML
        String inputMsg =
            "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='" + inCheID + "'>" +
            "    <joblist/>" +
            "  </che>" +
            "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
        // todo: do assertions here
      }

      private void prepareMoves(IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
        assertNotNull(workQueue);
        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
            _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(wi1);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'Y'), inContext);
        DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
            WorkInstructionMoveKind.RDSC.name()), inContext);

        // we prepare chassis here
        prepareChassis(_containerNaturalKey3.toString(), inContext);

        // give container and chassis the same line operator
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(chassis);
        for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey3)) {
          DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR,
              "MSK"), inContext);
        }
      }

      private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        assertTrue(container.isChassis());
      }

      private void assertPlaceContainerOnUnknownChassis(IEcn4Context inContext) throws Exception {
        Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        assertNotNull(containerBefore);
        assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));
        // language=XML
        String inputMessage =
            "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='331A15.A' CHASSIS='TEST0000012' JPOS='FWD' />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMessage,
            "/message[@formId='FORM_JOB_LIST']", inContext);
        boolean chassisSet = Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
              Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
              if (container == null) {
                  // domain object under test is not (yet) available in the cache.
                  return false;
              }
              String chassisID = (String) container.getValue(ContainerArgoBizMetafield.CHASSIS);
              return _containerNaturalKey3.toString().equals(chassisID);
          }
        }, 100, 1000);
        assertFalse("Chassis ID set", chassisSet);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
        assertNotNull(container);
        ContainerPosition position = container.getContainerPosition();
        assertEquals("331A15.A", position.getLocSlot());
      }
    }.initAndExecute();
  }
}
