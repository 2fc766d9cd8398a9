/*
 * Drives one empty truck, CHE 724, through fetching a bare chassis from the yard using XML RDT
 * messages, and after each step checks which chassis are in the CITC slot. Each test builds its
 * own CacheTemplate and sets blocks AF, CF and CG. It then confirms that a CITC bin resolves and
 * runs the shared setup in a fixed order: chassis, the yard work instruction that carries assigned
 * chassis TEST0000003, an optional laden mount, the trucks, and a dispatch that must leave 724 on
 * FORM_TRUCK_FETCH_TRAILER with TEST0000003 nominated. The tests differ in the slot pulled from
 * and the chassis confirmed. The reply form separates an accepted chassis
 * (FORM_TRUCK_EMPTY_TO_ORIGIN) from one followed by FORM_TRUCK_PARK_TRAILER. Container keys,
 * work-instruction keys and chassis ids are fields shared by the outer setup helpers and by the
 * assertion helpers that each anonymous template defines with its own CITC expectations.
 */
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

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Every request goes through the inherited assertMessageRequestResponseXPath, which is called with
 * a request string and an XPath that the reply must match, or through sendRequest where only a
 * non-null reply is required.
 */
public class TruckParkThenFetchBareChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /**
   * TEST0000003 is assigned, but the truck pulls from 293A05, where setup placed TEST0000002, and
   * then confirms TEST0000003. The confirmed id, not the pulled slot, decides which chassis lands
   * in CITC.
   */
  @Test
  public void testTruckConfirmsPullAssignedBareChassis() {
    // The anonymous subclass holds the whole scenario, and nothing in execute runs until
    // initAndExecute is called at the end of the test method.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      // Every setup step and every assertion below uses the single context taken from this
      // bootstrap, so the state written by one step is what the next step reads.
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // All tests apply these same three block settings before touching any container. Keep them
        // identical across tests so the tests differ only in their pull and confirm steps.
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CG", 3, context);

        // Runs as a read action so the CITC bin lookup happens inside the action framework. Every
        // later check is membership of the CITC slot, so a missing bin would make those checks
        // meaningless.
        AbstractAction<Void> citAction = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            // The slot is looked up by the enum constant's name, the same string that later
            // resolveContainerFromHeapLocSlot calls pass.
            IXpsYardBin citBin = Ecn4Util.getBinFromSlot(XpsLogicalBlockPurpose.CITC.name(), context);
            assertNotNull(citBin);
          }
        };
        // The assertion runs only when the action executes, so a missing CITC bin fails the test
        // here, before any chassis is prepared.
        citAction.execute();

        // ---------------------------------------------
        // Setup 3 Containers:
        // (2) Unassigned Bare Chassis - TEST0000002, TEST0000004
        // (1) Assigned Bare Chassis - TEST0000003
        // (1) Truck nominated to the assigned bare chassis - 724 | TEST0000003
        // ---------------------------------------------

        prepareChassis(context);
        // Sets TEST0000003 as the assigned chassis of work instruction 1, the instruction that the
        // dispatch below hands to truck 724.
        prepareWorkInstructionWithAssignedChassis(context);

        // Runs before the dispatch so that 724 has been logged in and has answered FORM_TRUCK_IDLE
        // when work is dispatched to it.
        prepareTrucksNoTrailer(context);
        // Passes the same chassis id that was written as ASSIGNED_CHASS_ID. The assertion fails
        // unless 724 reports that chassis as its nominated trailer.
        assertDispatchTruck(context, _workInstructionKeyHolder1, CHASSIS_3, "FORM_TRUCK_FETCH_TRAILER");


        // ---------------------------------------------
        // Empty Truck to Pull Assigned Bare Chassis
        // ---------------------------------------------

        // Truck pull from 293A05
        assertPullFromLocation(context, "FORM_TRUCK_FETCH_TRAILER", "FORM_CONFIRM_CONTAINER_PULLED", "293A05");
        // TEST0000003 is confirmed even though the pull named 293A05. The expected reply is
        // FORM_TRUCK_EMPTY_TO_ORIGIN, meaning the assigned chassis is accepted.
        assertConfirmPull(context, CHASSIS_3, "FORM_TRUCK_EMPTY_TO_ORIGIN");

      }

      // Sends a Pull that carries only a slot (PPOS) and expects the confirm form. It then checks
      // that neither TEST0000002 nor TEST0000003 has reached CITC, so a pull by slot alone moves
      // no chassis.
      private void assertPullFromLocation(IEcn4Context inContext, String inFromForm, String inToForm, String inLocation) throws IOException, SAXException, XpathException {
        // The CHE id is fixed at 724, the truck dispatched in setup; only the source form and the
        // slot vary between calls.
        String inputMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
            "  <che CHID='724' action='Pull'>" +
            "    <position PPOS='" + inLocation + "' />" +
            "  </che>" +
            "</message>";
        // Anchored at the root element and tests only its formId attribute, so the rest of the
        // reply is not checked.
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Check which chassis are at the CITC slot
        final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        // The lookups must find both chassis before the list check, because a null entry would
        // make the contains checks below pass vacuously.
        assertNotNull(chassis);
        final Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(chassis3);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        // Rebuilds the CITC list after every step instead of caching it, because each request can
        // change slot membership.
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        // TEST0000002 sits at the pulled slot 293A05, yet it stays out of CITC until a chassis is
        // confirmed.
        assertFalse(containerList.contains(chassis));
        assertFalse(containerList.contains(chassis3));
      }

      // Sends the confirm with PPOS blank and the chosen chassis in the CHASSIS attribute, then
      // checks the CITC list. In this test the expectation is that TEST0000003 is in CITC and
      // TEST0000002 is not.
      private void assertConfirmPull(IEcn4Context inContext, String inChassisId, String inToForm) throws IOException, SAXException, XpathException {
        // The formId is fixed at FORM_CONFIRM_CONTAINER_PULLED, which must be the form the
        // preceding pull returned.
        String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
            "  <che CHID='724' action='Pull' >" +
            "    <position PPOS='' CHASSIS='" + inChassisId + "'/>" +
            "  </che>" +
            "</message>";
        // Callers pass the form that is expected after confirmation; here that is
        // FORM_TRUCK_EMPTY_TO_ORIGIN.
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Check which chassis are at the CITC slot
        final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        assertNotNull(chassis);
        final Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(chassis3);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        // TEST0000002, which sat at the slot the truck pulled from, was not moved into CITC by the
        // confirmation.
        assertFalse(containerList.contains(chassis));
        // The confirmed, assigned chassis is now in CITC.
        assertTrue(containerList.contains(chassis3));
      }
    };
    // Bootstraps the cache and then runs execute. Checked exceptions from the helpers propagate
    // through execute's throws clause and fail the test.
    template.initAndExecute();
  }

  /**
   * Same setup and pull at 293A05 as the first test, but the confirm names TEST0000002, the
   * chassis at that slot, instead of assigned TEST0000003. The reply is still
   * FORM_TRUCK_EMPTY_TO_ORIGIN.
   */
  @Test
  public void testTruckConfirmsPullDifferentBareChassisSwapAllowed() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        // The setup below repeats the first test step for step, so only the confirmed id changes
        // the outcome.
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CG", 3, context);

        AbstractAction<Void> citAction = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardBin citBin = Ecn4Util.getBinFromSlot(XpsLogicalBlockPurpose.CITC.name(), context);
            assertNotNull(citBin);
          }
        };
        citAction.execute();

        // ---------------------------------------------
        // Setup 3 Containers:
        // (2) Unassigned Bare Chassis - TEST0000002, TEST0000004
        // (1) Assigned Bare Chassis - TEST0000003
        // (1) Truck nominated to the assigned bare chassis - 724 | TEST0000003
        // ---------------------------------------------
        prepareChassis(context);
        prepareWorkInstructionWithAssignedChassis(context);

        prepareTrucksNoTrailer(context);
        // The dispatch still nominates TEST0000003, so the later confirmation of TEST0000002 is a
        // substitute for the nominated chassis.
        assertDispatchTruck(context, _workInstructionKeyHolder1, CHASSIS_3, "FORM_TRUCK_FETCH_TRAILER");


        // ---------------------------------------------
        // Empty Truck to Pull Assigned Bare Chassis
        // ---------------------------------------------

        // Truck pull from 293A05
        assertPullFromLocation(context, "FORM_TRUCK_FETCH_TRAILER", "FORM_CONFIRM_CONTAINER_PULLED", "293A05");
        // TEST0000002 shares equipment type CH53 with the assigned chassis. Confirming it yields
        // the same FORM_TRUCK_EMPTY_TO_ORIGIN reply as confirming TEST0000003.
        assertConfirmPull(context, CHASSIS_2, "FORM_TRUCK_EMPTY_TO_ORIGIN");

      }

      // Identical to the first test's pull helper: after the pull, neither chassis is in CITC.
      private void assertPullFromLocation(IEcn4Context inContext, String inFromForm, String inToForm, String inLocation) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
            "  <che CHID='724' action='Pull'>" +
            "    <position PPOS='" + inLocation + "' />" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Check which chassis are at the CITC slot
        final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        assertNotNull(chassis);
        final Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(chassis3);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        assertFalse(containerList.contains(chassis));
        assertFalse(containerList.contains(chassis3));
      }

      // Same request as the first test's confirm helper, but with the expectations reversed.
      private void assertConfirmPull(IEcn4Context inContext, String inChassisId, String inToForm) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
            "  <che CHID='724' action='Pull' >" +
            "    <position PPOS='' CHASSIS='" + inChassisId + "'/>" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Check which chassis are at the CITC slot
        final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        assertNotNull(chassis);
        final Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(chassis3);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        // The substitute TEST0000002 is now in CITC.
        assertTrue(containerList.contains(chassis));
        // The assigned TEST0000003 stays out of CITC, so only one of the two CH53 chassis moved.
        assertFalse(containerList.contains(chassis3));
      }
    };
    template.initAndExecute();
  }

  /**
   * The truck pulls from 293A04 and confirms TEST0000004. Setup gives that chassis type CH20,
   * while TEST0000002 and TEST0000003 are CH53. The reply is FORM_TRUCK_PARK_TRAILER instead of
   * FORM_TRUCK_EMPTY_TO_ORIGIN.
   */
  @Test
  public void testTruckConfirmsPullDifferentBareChassisSwapNotAllowed() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CG", 3, context);

        AbstractAction<Void> citAction = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardBin citBin = Ecn4Util.getBinFromSlot(XpsLogicalBlockPurpose.CITC.name(), context);
            assertNotNull(citBin);
          }
        };
        citAction.execute();

        // ---------------------------------------------
        // Setup 3 Containers:
        // (2) Unassigned Bare Chassis - TEST0000002, TEST0000004
        // (1) Assigned Bare Chassis - TEST0000003
        // (1) Truck nominated to the assigned bare chassis - 724 | TEST0000003
        // ---------------------------------------------
        prepareChassis(context);
        prepareWorkInstructionWithAssignedChassis(context);

        prepareTrucksNoTrailer(context);
        // Dispatch is identical to the other tests, so the assigned chassis is still TEST0000003
        // when TEST0000004 is confirmed.
        assertDispatchTruck(context, _workInstructionKeyHolder1, CHASSIS_3, "FORM_TRUCK_FETCH_TRAILER");


        // ---------------------------------------------
        // Empty Truck to Pull Assigned Bare Chassis
        // ---------------------------------------------

        // Truck pull from 293A04
        assertPullFromLocation(context, "FORM_TRUCK_FETCH_TRAILER", "FORM_CONFIRM_CONTAINER_PULLED", "293A04");
        // Expects FORM_TRUCK_PARK_TRAILER here, where the CH53 chassis tests expect
        // FORM_TRUCK_EMPTY_TO_ORIGIN.
        assertConfirmPull(context, CHASSIS_4, "FORM_TRUCK_PARK_TRAILER");

      }

      // Checks TEST0000002 and TEST0000003 rather than TEST0000004, the chassis at the pulled
      // slot. Both must still be outside CITC after the pull.
      private void assertPullFromLocation(IEcn4Context inContext, String inFromForm, String inToForm, String inLocation) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
            "  <che CHID='724' action='Pull'>" +
            "    <position PPOS='" + inLocation + "' />" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Check which chassis are at the CITC slot
        final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        assertNotNull(chassis);
        final Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(chassis3);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        assertFalse(containerList.contains(chassis));
        assertFalse(containerList.contains(chassis3));
      }

      // Checks only TEST0000004. Although the reply asks the truck to park, the chassis is already
      // counted in CITC at this point.
      private void assertConfirmPull(IEcn4Context inContext, String inChassisId, String inToForm) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
            "  <che CHID='724' action='Pull' >" +
            "    <position PPOS='' CHASSIS='" + inChassisId + "'/>" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Check which chassis are at the CITC slot
        final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);
        assertNotNull(chassis);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        // The confirmed CH20 chassis is in CITC even though the next form is a park form.
        assertTrue(containerList.contains(chassis));
      }
    };
    template.initAndExecute();
  }

  /**
   * The truck pulls from 293A03, where setup puts no chassis. The follow-up status request must
   * show NO_EQUIPMENT_FOUND, and confirming the assigned TEST0000003 afterwards must still
   * succeed.
   */
  @Test
  public void testTruckConfirmsPullEmptySlotAssignedBareChassis() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CG", 3, context);

        AbstractAction<Void> citAction = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardBin citBin = Ecn4Util.getBinFromSlot(XpsLogicalBlockPurpose.CITC.name(), context);
            assertNotNull(citBin);
          }
        };
        citAction.execute();

        // ---------------------------------------------
        // Setup 3 Containers:
        // (2) Unassigned Bare Chassis - TEST0000002, TEST0000004
        // (1) Assigned Bare Chassis - TEST0000003
        // (1) Truck nominated to the assigned bare chassis - 724 | TEST0000003
        // ---------------------------------------------
        prepareChassis(context);
        prepareWorkInstructionWithAssignedChassis(context);

        prepareTrucksNoTrailer(context);
        // The empty-slot tests share this dispatch, so the nominated chassis is TEST0000003 before
        // the failed pull.
        assertDispatchTruck(context, _workInstructionKeyHolder1, CHASSIS_3, "FORM_TRUCK_FETCH_TRAILER");


        // ---------------------------------------------
        // Empty Truck to Pull Assigned Bare Chassis
        // ---------------------------------------------

        // Truck pull from 293A03 (empty slot)
        assertPullFromEmptyLocation(context, "FORM_TRUCK_FETCH_TRAILER", "FORM_CONFIRM_CONTAINER_PULLED", "293A03");
        // After the empty-slot pull, confirming the assigned chassis still gives
        // FORM_TRUCK_EMPTY_TO_ORIGIN.
        assertConfirmPull(context, CHASSIS_3, "FORM_TRUCK_EMPTY_TO_ORIGIN");

      }

      // Assert that the truck cannot pull anything from a location with an empty slot
      private void assertPullFromEmptyLocation(IEcn4Context inContext, String inFromForm, String inToForm, String inLocation) throws IOException, SAXException, XpathException {
        // Even for an empty slot, the pull's immediate reply is FORM_CONFIRM_CONTAINER_PULLED; the
        // missing equipment shows only in the next reply.
        String inputMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
            "  <che CHID='724' action='Pull'>" +
            "    <position PPOS='" + inLocation + "' />" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

        // This status request carries no formId. It uses the same message type as the request in
        // assertDispatchTruck, which returns the truck's current form.
        String inputMsgBl = "<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>";
        // The leading // searches the whole reply for the displayMsg, unlike the root-anchored
        // form checks. The expected msgID comes from XmlRdtErrorCode.NO_EQUIPMENT_FOUND.
        String xPathBl = "//displayMsg[@msgID='" + XmlRdtErrorCode.NO_EQUIPMENT_FOUND.getId() + "']";
        assertMessageRequestResponseXPath(inputMsgBl, xPathBl, inContext);
        // Assert that container remain unmoved
        final Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(chassis3);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        // The failed pull has not moved the assigned chassis into CITC.
        assertFalse(containerList.contains(chassis3));
      }

      // Looks up TEST0000003 by its fixed key. The only call passes CHASSIS_3, so the check
      // matches the confirmed id.
      private void assertConfirmPull(IEcn4Context inContext, String inChassisId, String inToForm) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
            "  <che CHID='724' action='Pull' >" +
            "    <position PPOS='' CHASSIS='" + inChassisId + "'/>" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Check which chassis are at the CITC slot
        final Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(chassis3);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        // Once the truck confirms, the assigned chassis is in CITC even though the earlier pull
        // found nothing.
        assertTrue(containerList.contains(chassis3));
      }
    };
    template.initAndExecute();
  }

  /**
   * Empty-slot pull at 293A03, then confirmation of TEST0000002, a CH53 chassis at another slot.
   * The reply must be FORM_TRUCK_EMPTY_TO_ORIGIN, as in the swap-allowed test at 293A05.
   */
  @Test
  public void testTruckConfirmsPullEmptySlotBareChassisSwapAllowed() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CG", 3, context);

        AbstractAction<Void> citAction = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardBin citBin = Ecn4Util.getBinFromSlot(XpsLogicalBlockPurpose.CITC.name(), context);
            assertNotNull(citBin);
          }
        };
        citAction.execute();

        // ---------------------------------------------
        // Setup 3 Containers:
        // (2) Unassigned Bare Chassis - TEST0000002, TEST0000004
        // (1) Assigned Bare Chassis - TEST0000003
        // (1) Truck nominated to the assigned bare chassis - 724 | TEST0000003
        // ---------------------------------------------
        prepareChassis(context);
        prepareWorkInstructionWithAssignedChassis(context);

        prepareTrucksNoTrailer(context);
        assertDispatchTruck(context, _workInstructionKeyHolder1, CHASSIS_3, "FORM_TRUCK_FETCH_TRAILER");


        // ---------------------------------------------
        // Empty Truck to Pull Assigned Bare Chassis
        // ---------------------------------------------

        // Truck pull from 293A03 (empty slot)
        assertPullFromEmptyLocation(context, "FORM_TRUCK_FETCH_TRAILER", "FORM_CONFIRM_CONTAINER_PULLED", "293A03");
        // TEST0000002 sits at 293A05, not at the pulled slot 293A03, yet confirming it is
        // accepted.
        assertConfirmPull(context, CHASSIS_2, "FORM_TRUCK_EMPTY_TO_ORIGIN");

      }

      // Assert that the truck cannot pull anything from a location with an empty slot
      private void assertPullFromEmptyLocation(IEcn4Context inContext, String inFromForm, String inToForm, String inLocation) throws IOException, SAXException, XpathException {
        // Same empty-slot pull helper as the previous test: a confirm form first, then
        // NO_EQUIPMENT_FOUND on the status request.
        String inputMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
            "  <che CHID='724' action='Pull'>" +
            "    <position PPOS='" + inLocation + "' />" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

        String inputMsgBl = "<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>";
        String xPathBl = "//displayMsg[@msgID='" + XmlRdtErrorCode.NO_EQUIPMENT_FOUND.getId() + "']";
        assertMessageRequestResponseXPath(inputMsgBl, xPathBl, inContext);
        // Assert that container remain unmoved
        final Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(chassis3);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        assertFalse(containerList.contains(chassis3));
      }

      private void assertConfirmPull(IEcn4Context inContext, String inChassisId, String inToForm) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
            "  <che CHID='724' action='Pull' >" +
            "    <position PPOS='' CHASSIS='" + inChassisId + "'/>" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Check which chassis are at the CITC slot
        final Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassisId), inContext);
        assertNotNull(chassis3);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        // The confirmed substitute, not the assigned chassis, is now in CITC.
        assertTrue(containerList.contains(chassis3));
      }
    };
    template.initAndExecute();
  }

  /**
   * Empty-slot pull, then confirmation of CH20 chassis TEST0000004. That gives
   * FORM_TRUCK_PARK_TRAILER, and the test then parks the chassis at 293A03 and expects
   * FORM_TRUCK_FETCH_TRAILER again.
   */
  @Test
  public void testTruckConfirmsPullEmptySlotBareChassisSwapNotAllowed() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CG", 3, context);

        AbstractAction<Void> citAction = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardBin citBin = Ecn4Util.getBinFromSlot(XpsLogicalBlockPurpose.CITC.name(), context);
            assertNotNull(citBin);
          }
        };
        citAction.execute();

        // ---------------------------------------------
        // Setup 3 Containers:
        // (2) Unassigned Bare Chassis - TEST0000002, TEST0000004
        // (1) Assigned Bare Chassis - TEST0000003
        // (1) Truck nominated to the assigned bare chassis - 724 | TEST0000003
        // ---------------------------------------------
        prepareChassis(context);
        prepareWorkInstructionWithAssignedChassis(context);

        prepareTrucksNoTrailer(context);
        assertDispatchTruck(context, _workInstructionKeyHolder1, CHASSIS_3, "FORM_TRUCK_FETCH_TRAILER");


        // ---------------------------------------------
        // Empty Truck to Pull Assigned Bare Chassis
        // ---------------------------------------------

        // Truck pull from 293A03 (empty slot)
        assertPullFromEmptyLocation(context, "FORM_TRUCK_FETCH_TRAILER", "FORM_CONFIRM_CONTAINER_PULLED", "293A03");
        // The same CH20 chassis as the swap-not-allowed test at 293A04 gets the same park reply
        // after an empty-slot pull.
        assertConfirmPull(context, CHASSIS_4, "FORM_TRUCK_PARK_TRAILER");
        // Parks TEST0000004 at the empty slot 293A03, the slot named in the pull, rather than back
        // at 293A04, where setup put it.
        assertParkTrailer(context, "FORM_TRUCK_PARK_TRAILER", "FORM_TRUCK_FETCH_TRAILER", CHASSIS_4, "293A03");

      }

      // Assert that the truck cannot pull anything from a location with an empty slot
      private void assertPullFromEmptyLocation(IEcn4Context inContext, String inFromForm, String inToForm, String inLocation) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
            "  <che CHID='724' action='Pull'>" +
            "    <position PPOS='" + inLocation + "' />" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

        String inputMsgBl = "<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>";
        String xPathBl = "//displayMsg[@msgID='" + XmlRdtErrorCode.NO_EQUIPMENT_FOUND.getId() + "']";
        assertMessageRequestResponseXPath(inputMsgBl, xPathBl, inContext);
        // Assert that container remain unmoved
        final Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(chassis3);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        assertFalse(containerList.contains(chassis3));
      }

      private void assertConfirmPull(IEcn4Context inContext, String inChassisId, String inToForm) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
            "  <che CHID='724' action='Pull' >" +
            "    <position PPOS='' CHASSIS='" + inChassisId + "'/>" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Check which chassis are at the CITC slot
        final Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassisId), inContext);
        // The variable named chassis3 holds the chassis named by inChassisId, which is TEST0000004
        // in this test.
        assertNotNull(chassis3);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        // TEST0000004 is in CITC before it is parked.
        assertTrue(containerList.contains(chassis3));
      }

      // Sends a Park with both a slot and a chassis id and expects the truck back on the fetch
      // form. It then checks that the parked chassis has left CITC.
      private void assertParkTrailer(IEcn4Context inContext, String inFromForm, String inToForm, String inChassisId, String inLocation) throws IOException, SAXException, XpathException {
        // Unlike the confirm message, this one carries the action Park and fills PPOS with the
        // target slot.
        String inputMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
            "  <che CHID='724' action='Park' >" +
            "    <position PPOS='" + inLocation + "' CHASSIS='" + inChassisId + "'/>" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Check which chassis are at the CITC slot
        final Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassisId), inContext);
        assertNotNull(chassis3);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        // After parking, the chassis is no longer in CITC, reversing the confirm step.
        assertFalse(containerList.contains(chassis3));
      }
    };
    template.initAndExecute();
  }

  /**
   * TEST0000002 carries a mounted box TEST0000005 at 293A05. Confirming that chassis gives
   * FORM_TRUCK_PARK_TRAILER rather than the empty-to-origin reply seen with the bare TEST0000002.
   * The chassis is then parked back at 293A05.
   */
  @Test
  public void testTruckConfirmsPullLadenChassis() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CG", 3, context);

        AbstractAction<Void> citAction = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IXpsYardBin citBin = Ecn4Util.getBinFromSlot(XpsLogicalBlockPurpose.CITC.name(), context);
            assertNotNull(citBin);
          }
        };
        citAction.execute();

        // ---------------------------------------------
        // Setup 3 Containers:
        // (2) Unassigned Bare Chassis - TEST0000002, TEST0000004
        // (1) Assigned Bare Chassis - TEST0000003
        // (1) Truck nominated to the assigned bare chassis - 724 | TEST0000003
        // Setup laden container TEST0000005 mounted on chassis TEST0000002
        // ---------------------------------------------
        prepareChassis(context);
        prepareWorkInstructionWithAssignedChassis(context);
        // Runs after prepareChassis because it re-reads TEST0000002 and repositions it. It must
        // come before dispatch so the mount exists when the truck pulls.
        prepareMountedChassis(context);
        prepareTrucksNoTrailer(context);
        assertDispatchTruck(context, _workInstructionKeyHolder1, CHASSIS_3, "FORM_TRUCK_FETCH_TRAILER");


        // ---------------------------------------------
        // Empty Truck to Pull Assigned Bare Chassis
        // ---------------------------------------------

        // Truck pull from 293A05
        assertPullLadenFromLocation(context, "FORM_TRUCK_FETCH_TRAILER", "FORM_CONFIRM_CONTAINER_PULLED", "293A05");
        // Same chassis as the swap-allowed test, but with the box mounted the reply is
        // FORM_TRUCK_PARK_TRAILER.
        assertConfirmPull(context, CHASSIS_2, "FORM_TRUCK_PARK_TRAILER");
        // Returns the chassis to 293A05, the slot it was pulled from, where TEST0000005 was also
        // placed.
        assertParkTrailer(context, "FORM_TRUCK_PARK_TRAILER", "FORM_TRUCK_FETCH_TRAILER", CHASSIS_2, "293A05");

      }

      // Checks only that the assigned TEST0000003 stays out of CITC. TEST0000002 is not checked at
      // this step.
      private void assertPullLadenFromLocation(IEcn4Context inContext, String inFromForm, String inToForm, String inLocation) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
            "  <che CHID='724' action='Pull'>" +
            "    <position PPOS='" + inLocation + "' />" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Check which chassis are at the CITC slot
        final Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        assertNotNull(chassis3);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        assertFalse(containerList.contains(chassis3));
      }

      // Looks up the chassis by the confirmed id; it must be in CITC even though the reply is a
      // park form.
      private void assertConfirmPull(IEcn4Context inContext, String inChassisId, String inToForm) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" +
            "  <che CHID='724' action='Pull' >" +
            "    <position PPOS='' CHASSIS='" + inChassisId + "'/>" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Check which chassis are at the CITC slot
        Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassisId), inContext);
        // A null here means the confirmed id does not match any container.
        assertNotNull(chassis2);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        assertTrue(containerList.contains(chassis2));
      }

      // Same Park request and check as the empty-slot swap-not-allowed test: the fetch form
      // returns and the chassis leaves CITC.
      private void assertParkTrailer(IEcn4Context inContext, String inFromForm, String inToForm, String inChassisId, String inLocation) throws IOException, SAXException, XpathException {
        String inputMsg = "<message type='2630' formId='" + inFromForm + "' MSID='8'>" +
            "  <che CHID='724' action='Park' >" +
            "    <position PPOS='" + inLocation + "' CHASSIS='" + inChassisId + "'/>" +
            "  </che>" +
            "</message>";
        String xPath = "/message[@formId='" + inToForm + "']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Check which chassis are at the CITC slot
        Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassisId), inContext);
        assertNotNull(chassis2);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);
        final List<Container> containerList = containerHandler.resolveContainerFromHeapLocSlot(inContext, XpsLogicalBlockPurpose.CITC.name());
        // After the park, the chassis that held the mounted box is out of CITC.
        assertFalse(containerList.contains(chassis2));
      }
    };
    template.initAndExecute();
  }

  // Yard move with an assigned chassis
  private void prepareWorkInstructionWithAssignedChassis(IEcn4Context inContext) {
    // TEST0000001 is the box the yard move carries, not a chassis; it must already exist in the
    // cache.
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(container);
    // Type 4000 has no 'C' qualifier, unlike the chassis types set in prepareChassis.
    DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4000"), inContext);

    // Prepare Yard Crane Move
    DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey1.toString()), "331A04.C", inContext);    // position in yard crane
    // The move's source repeats the slot just written to the container, so the instruction and the
    // container agree on the box's position. The move targets 303A14.A and is keyed by holder 1.
    WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", inContext);
    // Written after prepareMove so the assigned chassis is set on the instruction that move set
    // up. assertDispatchTruck later expects this same id, TEST0000003.
    DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, CHASSIS_3), inContext);
    // The move kind is stored as the enum constant's name string.
    DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);

    // Prepare other available work instructions
    DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    // Work instructions 2 and 3 both get CONTAINER_GKEY and CONTAINER_PKEY set to 0. Only
    // instruction 1 is ever handed to dispatch.
    DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);
  }

  /**
   * Makes TEST0000002, TEST0000003 and TEST0000004 chassis at 293A05, 293A06 and 293A04. Each is
   * checked to be a chassis and to start outside CITC, so any later CITC membership can only come
   * from a truck step.
   */
  private void prepareChassis(IEcn4Context inContext) {
    // TEST0000002 and TEST0000003 must already exist; only TEST0000004 is created on demand.
    Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(CHASSIS_2), inContext);
    assertNotNull(chassis2);

    // Type and the 'C' qualifier are written before isChassis is asserted, so that check reflects
    // these updates.
    DomainModelTestUtil.update(chassis2, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "CH53"), inContext);
    DomainModelTestUtil.update(chassis2, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
    // 293A05 is the slot pulled from in the assigned, swap-allowed and laden tests.
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "293A05", inContext);
    assertTrue(chassis2.isChassis());
    // Compares against the CITC name, so the chassis must start somewhere other than the slot the
    // tests inspect.
    assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis2.getLocSlot());

    Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(CHASSIS_3), inContext);
    assertNotNull(chassis3);

    DomainModelTestUtil.update(chassis3, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "CH53"), inContext);
    DomainModelTestUtil.update(chassis3, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
    // 293A06 holds the assigned chassis, and no test pulls from it. The pulls at 293A05, 293A04
    // and 293A03 never reach it by slot.
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "293A06", inContext);
    assertTrue(chassis3.isChassis());
    assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());

    // Create the chassis if it does not exist yet
    WorkFlowTestUtil.createNewContainerIfNotExist(inContext, 9904L, ContainerNaturalKey.get(CHASSIS_4), "293A04");
    // The preceding create call with slot 293A04 lets this lookup succeed even when TEST0000004
    // was not already in the cache.
    Container chassis4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(CHASSIS_4), inContext);
    assertNotNull(chassis4);

    // CH20 is the one attribute that separates TEST0000004 from the two CH53 chassis, and
    // confirming it leads to FORM_TRUCK_PARK_TRAILER.
    DomainModelTestUtil.update(chassis4, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "CH20"), inContext);
    DomainModelTestUtil.update(chassis4, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
    // The position is written again after creation, so the slot is 293A04 whether or not the
    // container already existed.
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "293A04", inContext);
    assertTrue(chassis4.isChassis());
    assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis4.getLocSlot());
  }

  /**
   * Builds the laden case. TEST0000005 is created at 293A05 with type 4200 and role PRIMARY.
   * TEST0000002 is placed at the same slot with role CARRIAGE, and both get the same UNIT_COMBO
   * value. This is the combination the laden test's setup comment calls mounted.
   */
  private void prepareMountedChassis(IEcn4Context inContext) {
    // Uses createNewContainer, not the if-not-exist variant; only the laden test calls this
    // method, once per fresh template.
    WorkFlowTestUtil.createNewContainer(inContext, 9951L, _containerNaturalKey5, "293A05");
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey5, inContext);
    assertNotNull(container);

    // The slot is written again after creation and then read back through the container fetched
    // earlier; it must read 293A05.
    DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000005"), "293A05", inContext);
    String locSlot = container.getLocSlot();
    assertEquals("293A05", locSlot);
    // These updates are keyed by natural key, while the role update below goes through the
    // container object; both forms write the same record.
    DomainModelTestUtil.update(_containerNaturalKey5, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
    // A blank qualifier, unlike the 'C' given to every chassis in prepareChassis.
    DomainModelTestUtil.update(_containerNaturalKey5, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);
    // TEST0000002 gets the same UNIT_COMBO value of 3 below, which pairs the two records.
    DomainModelTestUtil.update(_containerNaturalKey5, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 3L), inContext);
    // The role is stored as a Long built from the enum's serial value.
    DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQ_UNIT_ROLE, Long.valueOf(EqUnitRoleEnum.PRIMARY.toSerialValue())), inContext);

    Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
    assertNotNull(chassis);

    // TEST0000002 is already at 293A05 from prepareChassis. It is written again so the chassis and
    // the box are confirmed to share the slot.
    DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "293A05", inContext);
    String chassisLocSlot = chassis.getLocSlot();
    assertEquals("293A05", chassisLocSlot);

    DomainModelTestUtil.update(_containerNaturalKey2, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 3L), inContext);
    // CARRIAGE on the chassis pairs with PRIMARY on the box under the shared UNIT_COMBO value.
    DomainModelTestUtil.update(_containerNaturalKey2, Collections.singletonMap(ContainerArgoBizMetafield.EQ_UNIT_ROLE, Long.valueOf(EqUnitRoleEnum.CARRIAGE.toSerialValue())), inContext);
  }

  /**
   * Turns CHEs 724 and 720 into trucks, logs each in, and brings each to FORM_TRUCK_IDLE. The loop
   * order is login, then availability, for each truck.
   */
  private void prepareTrucksNoTrailer(IEcn4Context inContext) throws Exception {


    // Both trucks are prepared, but only 724 is dispatched and messaged afterwards.
    final String[] eqids = {"724", "720"};
    for (String eqid : eqids) {
      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
      assertNotNull(che);
      // Stores the enum ordinal as a long, so reordering the CheKind constants would change the
      // value written.
      Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
      // Same ordinal-as-long encoding for the operating mode; the truck kind and truck mode are
      // set together.
      Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
      // Login runs before the availability request, which expects FORM_TRUCK_IDLE as its reply.
      loginEquipment(eqid, inContext);
      assertBecomeAvailable(inContext, CheNaturalKey.get(eqid));
    }

  }

  /**
   * Dispatches the given work instruction to 724 with a chassis and asks 724 for its current form.
   * It then checks that the CHE state says HAS_NOMINATED_TRAILER with that chassis attached.
   */
  private void assertDispatchTruck(IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, String inAssignedChassis, String inFormExpected) throws Exception {
    DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
    // Calls the dispatcher directly instead of through a message. The list holds the one
    // instruction, and the chassis id is turned into a natural key.
    dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), ContainerNaturalKey.get(inAssignedChassis));
    // This status request from 724 returns the form the dispatch left it on, which the XPath below
    // checks.
    String inputMsg = "<message type='2609' MSID='8'>" +
        "  <che CHID='724'/>" +
        "</message>";
    String xPath = "/message[@formId='" + inFormExpected + "']";
    assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
    assertNotNull(che);

    // Reads the trailer state from the CHE's state object after the dispatch has been processed.
    HasTrailer hasTrailer = che.getCheECState().getHasTrailerEnum();
    String assignedTrailer = che.getCheECState().getAttachedChassisId();
    // The truck has a nominated trailer, not an attached one, since nothing has been pulled yet.
    assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, hasTrailer);
    // The attached-chassis id must equal the id passed to dispatch, TEST0000003 in every test.
    assertEquals(inAssignedChassis, assignedTrailer);
  }

  /**
   * Sends an availability request for the given CHE and expects FORM_TRUCK_IDLE in reply.
   */
  private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String cheID = inCheNaturalKey.value();

    // Starts from FORM_TRUCK_UNAVAILABLE with AVAL='A' and TRAL='N' in the UNASSIGNED pool, using
    // the same LOGN as loginEquipment.
    String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
        "  <che CHID='" + cheID + "' TRAL='N'>" +
        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    String xPath = "/message[@formId='FORM_TRUCK_IDLE']";
    assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
  }

  /**
   * Logs a CHE in with AVAL='L'. Only a non-null reply is required; its form is not checked.
   */
  private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
        "  <che CHID='" + inEqid + "'>" +
        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    // Uses sendRequest, not the XPath assertion, so any reply document passes.
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Natural keys for the five test containers, built once per test instance. The anonymous
   * templates read them from the enclosing instance.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
  private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");

  /**
   * Work-instruction keys used by prepareMove, the metafield updates and dispatch; holder 1 is the
   * dispatched yard move.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9904L);

  /**
   * Chassis ids used as CHASSIS attribute values and as dispatch arguments. They match the natural
   * keys above with the same digits.
   */
  private static final String CHASSIS_1 = "TEST0000001";
  private static final String CHASSIS_2 = "TEST0000002";
  private static final String CHASSIS_3 = "TEST0000003";
  private static final String CHASSIS_4 = "TEST0000004";
}
