package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.EqUnitRoleEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Each test builds its own cache from the default configuration, sets up yard blocks, containers,
 * chassis and two trucks, and then drives truck 724 through a chassis pull using RDT XML messages,
 * asserting the form id returned at each step.
 */
@Test(groups = {"xmlrdt"})
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

  @Test
  public void testTruckPdsPullLadenContainer() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Zeroing both the gkey and pkey of work instruction 2 leaves it with no container, so it
        // cannot compete with work instruction 1 when truck 724 is dispatched.
        DomainModelTestUtil.update(_workInstructionKeyHolder2,
                                   Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder2,
                                   Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
        // set up yard blocks
        WorkFlowTestUtil.setYardBlockType("AD", 3, context);
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        AbstractAction<Void> action = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardBin citBin = Ecn4Util.getBinFromSlot("CIT", context);
            // Boolean.TRUE is compared by equals, so a missing CIT bin yields FALSE and fails the
            // assertion instead of throwing.
            Boolean isLogicalBlock = citBin != null && citBin.isLogicalBlock();
            TestCase.assertEquals(isLogicalBlock, Boolean.TRUE);
          }
        };
        action.execute();
        // create carriage
        prepareChassis("TEST0000002", context);
        // assume container TEST0000001 has been prepared
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "228A01", context);
        Container carriage = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), context);
        DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "228A01", context);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000002"), context);
        // The container and its carriage share the same _unitCombo value, which is what ties them
        // together as one laden unit; the carriage also gets the CARRIAGE role so the pull treats
        // it as the chassis under the container.
        Ecn4Util.setValue(container, "_unitCombo", 5L);
        Ecn4Util.setValue(carriage, "_unitCombo", 5L);
        Ecn4Util.setValue(carriage, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "228A01", _workInstructionKeyHolder1, "286A01", context);
        // PDS trucks
        prepareTrucksNoTrailer(context);
        assertDispatchTruck(context, _workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN");
        driveEmptyAt(context, "FORM_TRUCK_EMPTY_AT_ORIGIN", "724", "228A01");
        // Pull laden chassis
        assertNotEquals(XpsLogicalBlockPurpose.CITC.name(),carriage.getLocSlot());
        pullLadenChassis(context, "FORM_TRUCK_LADEN_TO_DEST", "TEST0000002", "228A01");
        TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(),carriage.getLocSlot());
        driveLadenAt(context, "FORM_TRUCK_LADEN_AT_DEST", "724", "286A01");
      }

      private void driveLadenAt(IEcn4Context inContext, String inToForm, String inChe, String inLocation)
              throws IOException, SAXException, XpathException {
        String driveToOrigMsg;
        {
          // drive at location
          driveToOrigMsg = "<message type='2635' MSID='9'>" +
                           "  <che CHID='" + inChe + "' action='B'>" +
                           "    <position PPOS='" + inLocation + "'/>" +
                           "  </che>" +
                           "</message>";
          assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='" + inToForm + "']", inContext);
        }
      }

      private void driveEmptyAt(IEcn4Context inContext, String inToForm, String inChe, String inLocation)
              throws IOException, SAXException, XpathException {
        String driveToOrigMsg;
        {
          // drive at location
          driveToOrigMsg = "<message type='2635' MSID='7'>" +
                           "  <che CHID='" + inChe + "' action='B'>" +
                           "    <position PPOS='" + inLocation + "'/>" +
                           "  </che>" +
                           "</message>";
          assertMessageRequestResponseXPath(driveToOrigMsg, "/message[@formId='" + inToForm + "']", inContext);
        }
      }

      private void pullLadenChassis(IEcn4Context inContext, String inToForm, String inChassis, String inLocation)
              throws IOException, SAXException, XpathException {
        String inputMsg;
        {
          inputMsg =
                  "<message type='2630' MSID='8'>" +
                  "  <che CHID='724' action='Pull'>" +
                  "    <container EQID=''>" +
                  "      <position PPOS='" + inLocation + "'/>" +
                  "    </container>" +
                  "  </che>" +
                  "</message>";
          assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inToForm + "']", inContext);
        }
        {
          // A 2609 request for truck 724 returns its current state; the XPath checks that the
          // pulled chassis is now reported as attached to the truck.
          inputMsg = "<message type='2609' MSID='8'>" +
                     "  <che CHID='724'/>" +
                     "</message>";
          // This matches any che element carrying the CHASSIS attribute, not only the root
          // message, because the chassis is reported on the che child.
          assertMessageRequestResponseXPath(inputMsg, "//che[@CHASSIS='" + inChassis + "']", inContext);
        }
      }

      private void assertDispatchTruck(IEcn4Context inContext,
                                       IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
                                       String inFormExpected)
              throws Exception {
        // The move kind is forced to YARD before dispatch; the expected form names in this test
        // assume a yard move.
        DomainModelTestUtil.update(inWorkInstructionIKeyHolder,
                                   Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                                                            WorkInstructionMoveKind.YARD.name()),
                                   inContext
        );
        assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder),
                                     "/message[@formId='" + inFormExpected + "']", inContext);
        String inputMsg = "<message type='2609' MSID='8'>" +
                          "  <che CHID='724'/>" +
                          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExpected + "']", inContext);
      }

      private void prepareTrucksNoTrailer(IEcn4Context inContext) throws Exception {
        // Both trucks are logged in and made available, although the flows only dispatch 724; 720
        // is a second idle truck the dispatcher could choose.
        String[] eqids = {"724", "720"};
        for (String eqid : eqids) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);
          // The CHE kind and operating mode are written as enum ordinals, so reordering CheKind or
          // CheOperatingMode changes what is stored here.
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          loginEquipment(eqid, inContext);
          assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
        }
      }

      private void assertBecomeAvailable(IEcn4Context inContext, final CheNaturalKey inCheNaturalKey)
              throws Exception {
        String cheID = inCheNaturalKey.value();
        // The message is sent from FORM_TRUCK_UNAVAILABLE with AVAL='A' and TRAL='N', meaning
        // available with no trailer; the reply must be FORM_TRUCK_IDLE before any dispatch
        // happens.
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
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
  public void testTruckPullOtherChassisAndNotAssigned() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CG", 3, context);
        AbstractAction<Void> citAction = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            // The CITC logical bin has to exist, because the pulled chassis is expected to be
            // placed in it and then found by heap slot lookup.
            IXpsYardBin citBin = Ecn4Util.getBinFromSlot(XpsLogicalBlockPurpose.CITC.name(), context);
            TestCase.assertNotNull(citBin);
          }
        };
        citAction.execute();
        // prepare chassis TEST0000002 and TEST0000003
        prepareChassis("TEST0000002", context);
        prepareChassis("TEST0000003", context);
        // set to undefined
        DomainModelTestUtil.update(_workInstructionKeyHolder3,
                                   Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L),
                                   context
        );
        DomainModelTestUtil.update(_workInstructionKeyHolder3,
                                   Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L),
                                   context
        );
        // Update chassis positions
        DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey2.toString()), "293A05", context);
        DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey3.toString()), "293A06", context);
        // Position the container to be moved.
        DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey1.toString()), "331A04.C", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
        // PDS trucks
        prepareTrucksNoTrailer(context);
        // TEST0000003 is nominated as the chassis for the move, while the driver later pulls
        // TEST0000002; the test checks that the pull is accepted anyway.
        DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                   Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000003"),
                                   context
        );
        DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                   Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                                                            WorkInstructionMoveKind.YARD.name()),
                                   context
        );
        // After dispatch with a nominated chassis and no trailer, the truck must first fetch a
        // trailer, so FORM_TRUCK_FETCH_TRAILER is expected.
        assertDispatchTruck(context, _workInstructionKeyHolder1, "TEST0000003", "FORM_TRUCK_FETCH_TRAILER");
        {
          Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
          TestCase.assertNotNull(chassis2);
          Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
          TestCase.assertNotNull(chassis3);
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), context);
          TestCase.assertNotNull(che);
          HasTrailer hasTrailer = che.getCheECState().getHasTrailerEnum();
          String chassis = che.getCheECState().getAttachedChassisId();
          // Dispatch alone records the nominated chassis on the truck state as
          // HAS_NOMINATED_TRAILER with id TEST0000003, before anything is pulled.
          TestCase.assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, hasTrailer);
          TestCase.assertEquals("TEST0000003", chassis);

          assertNotEquals(XpsLogicalBlockPurpose.CITC.name(),chassis2.getLocSlot());
          // pull a chassis other than the assigned one
          pullChassis(context, "FORM_TRUCK_FETCH_TRAILER", "FORM_TRUCK_EMPTY_TO_ORIGIN", "TEST0000002", "293A05");
          ContainerHandler containerHandler = new ContainerHandler(context);
          List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(context,
                                                                                            XpsLogicalBlockPurpose.CITC.name());
          // The pulled chassis is now found through the CITC heap slot, and its own slot reads
          // CITC.
          TestCase.assertTrue(containerList.contains(chassis2));
          TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(),chassis2.getLocSlot());
          // The nominated chassis that was never pulled must stay at its yard position 293A06.
          TestCase.assertEquals("293A06",chassis3.getLocSlot());
        }
      }

      private void pullChassis(IEcn4Context inContext, String inFromForm, String inToForm,
                               String inChassis, String inLocation)
              throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
                "  <che CHID='724' action='Pull'>" +
                "    <position PPOS='" + inLocation + "' CHASSIS='" + inChassis + "' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inToForm + "']", inContext);
        inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        assertMessageRequestResponseXPath(inputMsg, "//che[@CHASSIS='" + inChassis + "']", inContext);
      }

      private void assertDispatchTruck(IEcn4Context inContext,
                                       IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
                                       String inAssignedChassis,
                                       String inFormExpected) throws Exception {
        // Here dispatch is called directly with the chassis to assign, instead of going through
        // assertFormAfterDispatchXpath as the first test does.
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"),
                                          Arrays.asList(inWorkInstructionIKeyHolder),
                                          ContainerNaturalKey.get(inAssignedChassis));
        String inputMsg = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExpected + "']", inContext);
      }


      private void prepareTrucksNoTrailer(IEcn4Context inContext) throws Exception {
        String[] eqids = {"724", "720"};
        for (String eqid : eqids) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          loginEquipment(eqid, inContext);
          assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
        }
      }

      private void assertBecomeAvailable(IEcn4Context inContext, final CheNaturalKey inCheNaturalKey)
              throws Exception {
        String cheID = inCheNaturalKey.value();
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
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
}
