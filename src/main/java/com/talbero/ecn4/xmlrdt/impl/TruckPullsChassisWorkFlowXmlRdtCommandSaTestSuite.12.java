package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.WorkInstructionBizMetafield;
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
 * This class tests xml rdt command for truck pulls chassis work flow.
 */

@Test(groups = "xmlrdt")
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 =
      WorkInstructionKeyHolder.get(-1599022048L);

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 =
      WorkInstructionKeyHolder.get(-203975136L);

  @Test
  public void testTruckConfirmPullLadenChassisSwap() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @SuppressWarnings({"unchecked"})
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Both yard blocks are given type 3 before any positions are set, so that containers and
        // chassis placed in them are handled as wheeled stacks.
        WorkFlowTestUtil.setYardBlockType("AD", 3, context);
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);

        //Prepare chassis.
        prepareChassis("TEST0000003", context);
        // The second chassis is created only if absent and placed at 228A02, matching where
        // container 2 is put below; the first chassis is expected to exist already.
        WorkFlowTestUtil.createNewContainerIfNotExist( context, 9904L, ContainerNaturalKey.get("TEST0000004"),
                "228A02");

        prepareChassis("TEST0000004", context);
        
        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            _containerNaturalKey1, context);
        TestCase.assertNotNull(container1);

        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            _containerNaturalKey2, context);
        TestCase.assertNotNull(container2);

        Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            ContainerNaturalKey.get("TEST0000003"), context);
        TestCase.assertNotNull(chassis3);

        Container chassis4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            ContainerNaturalKey.get("TEST0000004"), context);
        TestCase.assertNotNull(chassis4);
        
        DomainModelTestUtil.updateContainerPosition(container1.getNaturalKey(), 
            "228A01", context);
        DomainModelTestUtil.updateContainerPosition(container2.getNaturalKey(),
                "228A02", context);
        DomainModelTestUtil.updateContainerPosition(chassis3.getNaturalKey(),
                "228A01", context);
        DomainModelTestUtil.updateContainerPosition(chassis4.getNaturalKey(),
                "228A02", context);

        // Each container is married to the chassis sharing its yard slot, so a later pull moves
        // both as one laden unit.
        marryContainersToChassis(chassis3, context, container1);
        marryContainersToChassis(chassis4, context, container2);

        prepareTrucks(context);

        // Each move runs from the shared slot of container and chassis to a distinct destination,
        // giving two work instructions that can be swapped for each other.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "228A01",
            _workInstructionKeyHolder1, "286A01", context);

        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "228A02",
            _workInstructionKeyHolder2, "286A02", context);

        // Only the first work instruction is dispatched to truck 724; an empty truck heading to
        // the pickup is expected to get the empty-to-origin form.
        assertDispatchTruckJob(_workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN", context);

        // The pull names the second container although the dispatched job is for the first, so the
        // expected reply reports a swap of TEST0000001 with TEST0000002 and still moves the truck
        // to the laden-to-destination form.
        assertPullContainer("TEST0000002",
            "Container TEST0000001 is swapped with TEST0000002 yard-Admin 2 1", "FORM_TRUCK_LADEN_TO_DEST", context);
      }

      private void assertDispatchTruckJob(final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, final String inFormExpected,
                                          final IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // The null third argument leaves any extra dispatch option unset; the job list holds
        // exactly one work instruction.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), null);

        // Message 2609 asks for the truck's current form, whose formId attribute is then matched.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "/message[@formId='" + inFormExpected + "']", inContext);
      }

      private void assertPullResponse(final String inLocation, final String inExpectedMessage,
                                      final String inExpectedForm, final IEcn4Context inContext) throws IOException, SAXException, XpathException {
        // Message 2630 with action Pull identifies the unit by its yard position rather than by
        // container ID.
        final String inputMsg = "<message type='2630' MSID='1'>" +
            "  <che CHID='724' action='Pull'>" +
            "    <position PPOS='" + inLocation + "'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" +  inExpectedMessage + "')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>",
            "/message[@formId='" + inExpectedForm + "']", inContext);
      }

      private void assertPullContainer(final String inContainerID, final String inExpectedMessage,
                                      final String inExpectedForm, final IEcn4Context inContext) throws IOException, SAXException, XpathException {
        // This variant identifies the pulled unit by container ID, so a container other than the
        // dispatched one can be named.
        final String inputMsg = "<message type='2630' MSID='2'>" +
            "  <che CHID='724' action='Pull'>" +
            "    <container EQID='" + inContainerID + "'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., '" +  inExpectedMessage + "')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>",
            "/message[@formId='" + inExpectedForm + "']", inContext);
      }
    };
    // initAndExecute sets up a fresh cache from the default configuration and then runs execute(),
    // so each test builds its own yard state.
    template.initAndExecute();
  }

  @Test
  public void testTruckPullsLadenChassis() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @SuppressWarnings({"unchecked"})
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        //Clear the container keys of the second work instruction.
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

        WorkFlowTestUtil.setYardBlockType("AD", 3, context);
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
            
        AbstractAction<Void> citAction = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(final ActionResult<Void> inResult) {
            // The bin lookup runs inside a read action so it sees the cache in a consistent state;
            // any failure surfaces as an exception on the action result and is checked below.
            IXpsYardBin citBin = Ecn4Util.getBinFromSlot(XpsLogicalBlockPurpose.CITC.name(), context);
            TestCase.assertNotNull(citBin);
          }
        };
        ActionResult<Void> actionResult = citAction.execute();
        
        // The assertion inside run() does not throw out of execute(), so the result's exception
        // flag is the only place a missing CITC bin shows up.
        TestCase.assertFalse(actionResult.hasException());

        // The CITC position must start with no chassis; the pull-by-position check later expects
        // it to be non-empty, which proves the pull itself put the chassis there.
        List<Container> citContents = ChassisOperations.getChassisListFromPosition(XpsLogicalBlockPurpose.CITC.name(), context);
        TestCase.assertTrue(citContents.isEmpty());

        prepareChassis("TEST0000002", context);
        
        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            ContainerNaturalKey.get("TEST0000001"), context);
        TestCase.assertNotNull(container1);

        Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            ContainerNaturalKey.get("TEST0000002"), context);
        TestCase.assertNotNull(chassis2);
                
        DomainModelTestUtil.updateContainerPosition(container1.getNaturalKey(), "228A01", context);
        DomainModelTestUtil.updateContainerPosition(chassis2.getNaturalKey(), "228A01", context);
        
        marryContainersToChassis(chassis2, context, container1);

        prepareTrucks(context);

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "228A01", 
            _workInstructionKeyHolder1, "286A01", context);
        
        assertDispatchTruckJob(_workInstructionKeyHolder1, "FORM_TRUCK_EMPTY_TO_ORIGIN", context);
        assertPullResponse("228A01", 
            "FORM_TRUCK_LADEN_TO_DEST", context);
      }

      private void assertDispatchTruckJob(final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, final String inFormExpected,
                                          final IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionIKeyHolder), null);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "/message[@formId='" + inFormExpected + "']", inContext);
      }
      
      private void assertPullResponse(final String inLocation,
                                      final String inExpectedForm, final IEcn4Context inContext) throws IOException, SAXException, XpathException {
        final String inputMsg = "<message type='2630' MSID='1'>" +
            "  <che CHID='724' action='Pull'>" +
            "    <position PPOS='" + inLocation + "'/>" +
            "  </che>" +
            "</message>";

        // A pull by position is answered directly with the next form, unlike the swap case, which
        // first checks a display message.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inExpectedForm + "']", inContext);
        
        List<Container> containerList = ChassisOperations.getChassisListFromPosition(XpsLogicalBlockPurpose.CITC.name(), inContext);
        // After a laden chassis pull the chassis is expected to be listed at the CITC position,
        // the transit slot whose bin the read action above checked exists.
        TestCase.assertFalse(containerList.isEmpty());
      }
    };
    template.initAndExecute();
  }
}
