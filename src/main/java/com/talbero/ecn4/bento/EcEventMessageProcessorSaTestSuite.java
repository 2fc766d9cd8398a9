/*
 * Drives EcEventMessageProcessor with hand-built Bento "EcEvent" requests and checks both its
 * reply and the terminal state it leaves behind. Each test wraps its body in an anonymous
 * CacheTemplate, then runs it with initAndExecute. The body prepares CHEs, containers and work
 * instructions through domain helpers and XML RDT messages, sends one or more events through
 * BentoNodeEnvelope.fromMessage, and asserts a reply named "response" that is a success or an
 * error. It then checks work assignments, crane lanes, carriage slots or broadcast forms. The
 * preparation must run before the event and the assertions after it. All tests share the fixed
 * container keys and work instruction key holders declared at the end of the class.
 */
package com.talbero.ecn4.bento;

import com.google.common.collect.ImmutableList;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.esb.api.IInventorySynchronizer;
import com.talbero.ecn4.esb.impl.AscContainer;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.ResetOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.util.BentoMessageAssert;
import com.talbero.xpscache.util.CacheHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class EcEventMessageProcessorSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  
  @Test
  public void testProcess() {
    // The test body lives in the execute override, which receives a bootstrap whose context and
    // data source every step uses. This method calls nothing but initAndExecute.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        // All three cases share one bootstrap, so state from the two rejected requests is still
        // present when messageOk runs. The first request lacks only the top-level eventChe. The
        // second carries nothing but eventType. The third is complete and must succeed.
        messageContentNotOk(inBootstrap);
        messageFormatNotOk(inBootstrap);
        messageOk(inBootstrap);
      }
    };

    template.initAndExecute();
  }

  @Test
  public void testLoadTbd() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        // CHE 720 is looked up by natural key on each test run and is expected to exist in the
        // DEFAULT configuration's data. The assertNotNull guards the setValue call below.
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
        assertNotNull(che);
        // Writes the enum's ordinal, widened to long, into the field named "_cheKind". The stored
        // number therefore depends on where TT sits in CheKind's declaration order, and reordering
        // those constants changes what the CHE holds.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TT.ordinal());
        WorkAssignment wa = che.getCurrentWorkAssignment(context);
        // Precondition: the truck starts without a current work assignment, so a non-null result
        // after the event can only come from the load event itself.
        assertNull(wa);
  
        // The request nests one "eventSubject" inside "eventSubjects" under the root "EcEvent".
        // The root carries the event type, time and reporting CHE "K31". The subject names the
        // equipment and its vessel location through eventLocId "V" and eventLocSlot "050682".
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselLoad");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");
  
        BentoNode subjectsNode = new BentoNode("eventSubjects");
  
        BentoNode subjectNode = new BentoNode("eventSubject");
        subjectNode.addString("eventEquipment", "TBD_000050");
        subjectNode.addString("eventLocId", "V");
        subjectNode.addString("eventLocSlot", "050682");
  
        subjectsNode.addChildNode(subjectNode);
  
        requestNode.addChildNode(subjectsNode);
  
        logNode(requestNode, "Bento request");
  
        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        // The node is wrapped with BentoNodeEnvelope.fromMessage together with the number 20010,
        // which every request in this class passes. The reply node is taken from the envelope that
        // process returns.
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
  
        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
        // The lookup runs inside an AbstractReadAction, and only the value set on the ActionResult
        // leaves it. When an assignment exists, the action hands back
        // DomainObjectHandler.replicate(waPostLoad, 0) rather than the object found.
        final AbstractAction<WorkAssignment> action = new AbstractReadAction<WorkAssignment>(context) {
          @Override
          protected void   run(ActionResult<com.talbero.ecn4.model.impl.WorkAssignment> inResult) {
            {
              WorkAssignment waPostLoad = che.getCurrentWorkAssignment(context);
              if (waPostLoad == null) {
                // A null assignment is passed through as a null result, and that null is what the
                // final assertion expects.
                inResult.setResultValue(null);
              } else {
                inResult.setResultValue(DomainObjectHandler.replicate(waPostLoad, 0));
              }
            }
          }
       };

        ActionResult<WorkAssignment> actionResult = action.execute();
        // The load event must leave CHE 720 without a current work assignment, just as it was
        // before the request.
        assertNull(actionResult.getResultValue());
      }
    };

    template.initAndExecute();

  }

  @Test
  public void testAGV() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
        assertNotNull(che);
        // Same check as testLoadTbd, but with the CHE kind set to AGV and a discharge event. The
        // stored value is again the enum ordinal as a long.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.AGV.ordinal());
        {
          WorkAssignment wa = che.getCurrentWorkAssignment(context);
          assertNull(wa);
        }
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode subjectNode = new BentoNode("eventSubject");
        // Unlike the load case, the subject names the receiving CHE "720" and a lane "1" instead
        // of a vessel slot.
        subjectNode.addString("eventEquipment", "TEST0000001");
        subjectNode.addString("eventLane", "1");
        subjectNode.addString("eventChe", "720");

        subjectsNode.addChildNode(subjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);

        // Forces the instruction's move kind to the DSCH constant's name before the event. The
        // processor then sees a discharge move for TEST0000001.
        Ecn4Util.setValue(workInstruction, "_moveKind", WorkInstructionMoveKind.DSCH.name());


        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
        final AbstractAction<WorkAssignment> action = new AbstractReadAction<WorkAssignment>(context) {
          @Override
          protected void   run(ActionResult<com.talbero.ecn4.model.impl.WorkAssignment> inResult) {
            {
              WorkAssignment waPostDischarge = che.getCurrentWorkAssignment(context);
              if(waPostDischarge == null) {
                inResult.setResultValue(null);
              } else {
                inResult.setResultValue(DomainObjectHandler.replicate(waPostDischarge, 0));
              }
            }
        }
        };
        ActionResult<WorkAssignment> actionResult = action.execute();
        // After the discharge, CHE 720 is still expected to have no current work assignment.
        assertNull(actionResult.getResultValue());
      }
    };

    template.initAndExecute();
  }

  @Test
  public void testDoubleVesselDischargeLaneCorrection() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // The order matters. The first discharge sets lane 1 and tier 1, assertLane reads them,
        // and the second discharge of the same container must overwrite them, which
        // assertLaneUpdate then checks.
        hatchClerkDischarge(inBootstrap);
        assertLane(context);
        doubleHatchClerkDischarge(inBootstrap);
        assertLaneUpdate(context);
      }

      private void hatchClerkDischarge(@NotNull Ecn4Bootstrap inBootstrap) {
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode subjectNode = new BentoNode("eventSubject");
        subjectNode.addString("eventEquipment", "TEST0000001");
        // Lane and tier are sent as strings ("1" and "1"). assertLane later reads them back as
        // integers from the work execution.
        subjectNode.addString("eventLane", "1");
        subjectNode.addString("eventTier", "1");

        subjectsNode.addChildNode(subjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);

        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
      }

      private void doubleHatchClerkDischarge(@NotNull Ecn4Bootstrap inBootstrap) {
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode subjectNode = new BentoNode("eventSubject");
        subjectNode.addString("eventEquipment", "TEST0000001");
        // The repeated discharge for the same equipment carries lane "129" and tier "2", so the
        // correction is visible as a change from 1/1 to 129/2.
        subjectNode.addString("eventLane", "129");
        subjectNode.addString("eventTier", "2");

        subjectsNode.addChildNode(subjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);

        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
      }

      private void assertLane(@NotNull IEcn4Context inContext) {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();

        // getCraneLane and getCraneLaneTier are unboxed with intValue(). If the processor left
        // either one unset, the test fails with a NullPointerException rather than an assertion
        // message.
        assertEquals(1, workExecution.getCraneLane().intValue());
        assertEquals(1, workExecution.getCraneLaneTier().intValue());
      }

      private void assertLaneUpdate(@NotNull IEcn4Context inContext) {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();

        // Worked case: after the first event the lane and tier are 1 and 1. After the second they
        // must be exactly 129 and 2, which shows the later event replaced the earlier values
        // instead of keeping them.
        assertEquals(129, workExecution.getCraneLane().intValue());
        assertEquals(2, workExecution.getCraneLaneTier().intValue());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testSimpleVesselLoadTruck() {
    // Uses the DEFAULT_MULE_TEST configuration. hatchClerkLoad casts the bootstrap's data source
    // to MuleTestDataSource, and that cast relies on this configuration.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Sequence: turn 720 into a logged-in, available truck, plan TEST0000001 as a load onto
        // the vessel, and have RMG 721 put it on the truck. Only then does the hatch clerk report
        // the load, after which the truck must return to its idle form.
        prepareTrucks(context, "720");
        prepareVesselLoad(context);
        assertLadenTruck(context);
        hatchClerkLoad(inBootstrap);
        assertTruckIdle(context);
      }

      private void assertTruckIdle(@NotNull IEcn4Context inContext) throws Exception {
        // The truck counts as idle when a broadcast for CHE 720 carrying the FORM_TRUCK_IDLE state
        // has been received.
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
      }

      private void assertLadenTruck(@NotNull IEcn4Context inContext) throws Exception {
        // Passes parallel arrays of from-positions, reference ids and transports, where "720"
        // pairs with the first entry and null with the second. The lift CHE is prepared before the
        // pick and place messages that follow.
        prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, new String[]{"Y.MAIN:AG.331.04.C", "Y.MAIN:AG.331.06.C"}, new String[]{"720", null}, inContext);
        pickLiftJobOnRmgChe721(inContext);
        placeLoadContainerOnTruck(inContext);
      }

      private void hatchClerkLoad(@NotNull Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();

        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselLoad");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");
        // Only the load events add eventVesselRef "TESTVSL", matching the LOC_ID that
        // prepareVesselLoad gives the work instruction.
        requestNode.addString("eventVesselRef", "TESTVSL");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode subjectNode = new BentoNode("eventSubject");
        subjectNode.addString("eventEquipment", "TEST0000001");
        // The subject's eventLocType "V" and eventLocSlot "05082" match the vessel slot that
        // prepareVesselLoad plans as the move's destination.
        subjectNode.addString("eventLocType", "V");
        subjectNode.addString("eventLocSlot", "05082");

        subjectsNode.addChildNode(subjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");


        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);


        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);

        // After the processor has answered, the test pushes simulated updates through the mock
        // data source. These make the container position and work execution look as if the load
        // had been completed.
        MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();

        Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), context);
        assertNotNull(containerBefore);

        final ContainerPosition position = containerBefore.getContainerPosition();
        assertNotNull(position.getValues());
        final Map<MetafieldId, Object> values = position.getValues();
        // The metafield map is copied into a new HashMap, and only the copy receives the new slot
        // and type. The copy then feeds createXpsObject.
        final Map<MetafieldId, Object> valuesCopy = new HashMap<>(values);
        // The char literal 'V' is stored in the map as a Character and the slot as a String, the
        // same value types the other position updates in this class use.
        valuesCopy.put(ContainerPositionBizMetafield.LOC_SLOT, "05082");
        valuesCopy.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');

        IBundle<ContainerPosition> bundle = context.getBundleManager().getBundleByDomainObjectClass(ContainerPosition.class);
        assert bundle != null;
        // The bundle for the domain class supplies a factory that builds an XpsObject from the
        // metafield map. The Java assert before it only checks when assertions are enabled;
        // otherwise a null bundle fails at getFactory().
        XpsObject xpsObject = bundle.getFactory().createXpsObject(valuesCopy);
        dataSource.mockUpdate(xpsObject);
        // A short CacheHelper.sleep(5) sits between the position update and the work execution
        // update, so the two mock updates are delivered one after the other.
        CacheHelper.sleep(5);

        final WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution.getValues());
        final Map<MetafieldId, Object> values1 = workExecution.getValues();
        final Map<MetafieldId, Object> valuesCopy1 = new HashMap<>(values1);
        // MOVE_STAGE and CONF_MOVE_STAGE are both set to the long value 4 on a copy of the work
        // execution's values before it is pushed as a second mock update.
        valuesCopy1.put(WorkExecutionBizMetafield.MOVE_STAGE, 4L);
        valuesCopy1.put(WorkExecutionBizMetafield.CONF_MOVE_STAGE, 4L);

        IBundle<WorkExecution> bundle1 = context.getBundleManager().getBundleByDomainObjectClass(WorkExecution.class);
        assert bundle1 != null;
        XpsObject xpsObject1 = bundle1.getFactory().createXpsObject(valuesCopy1);
        dataSource.mockUpdate(xpsObject1);

      }
    };

    template.initAndExecute();
  }

  @Test
  public void testDivertVesselLoadToApronTruck() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareTrucks(context, "720");
        prepareVesselLoad(context);
        assertLadenTruck(context);
        // The divert is reported first: the load goes to APRON with an empty eventChe, and the
        // truck must fall back to idle. A normal load event for the same container then follows.
        hatchClerkDivertLoadToApron(inBootstrap);
        assertTruckIdle(context);
        hatchClerkLoad(inBootstrap);
      }

      private void hatchClerkDivertLoadToApron(@NotNull Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselLoad");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode subjectNode = new BentoNode("eventSubject");
        subjectNode.addString("eventEquipment", "TEST0000001");
        subjectNode.addString("eventLocSlot", "APRON");
        // An empty eventChe string is sent rather than leaving the attribute out, so the subject
        // names no receiving CHE for the apron divert.
        subjectNode.addString("eventChe", "");

        subjectsNode.addChildNode(subjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);

        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);


        Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), context);
        assertNotNull(containerBefore);

        final ContainerPosition position = containerBefore.getContainerPosition();
        final Map<MetafieldId, Object> values = position.getValues();
        final Map<MetafieldId, Object> valuesCopy = new HashMap<>(values);
        // Simulates the container landing in the yard at APRON: LOC_TYPE becomes 'Y' and LOC_ID
        // "APRON" on a copy of the position values, and the copy is pushed through the mock data
        // source.
        valuesCopy.put(ContainerPositionBizMetafield.LOC_TYPE, 'Y');
        valuesCopy.put(ContainerPositionBizMetafield.LOC_ID, "APRON");

        IBundle<ContainerPosition> bundle = context.getBundleManager().getBundleByDomainObjectClass(ContainerPosition.class);
        assert bundle != null;
        XpsObject xpsObject = bundle.getFactory().createXpsObject(valuesCopy);
        MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();

        dataSource.mockUpdate(xpsObject);
      }

      private void assertTruckIdle(@NotNull IEcn4Context inContext) throws Exception {
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
      }

      private void assertLadenTruck(@NotNull IEcn4Context inContext) throws Exception {
        prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, new String[]{"Y.MAIN:AG.331.04.C", "Y.MAIN:AG.331.06.C"}, new String[]{"720", null}, inContext);
        pickLiftJobOnRmgChe721(inContext);
        placeLoadContainerOnTruck(inContext);
      }

      private void hatchClerkLoad(@NotNull Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();

        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselLoad");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");
        requestNode.addString("eventVesselRef", "TESTVSL");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode subjectNode = new BentoNode("eventSubject");
        subjectNode.addString("eventEquipment", "TEST0000001");
        subjectNode.addString("eventLocType", "V");
        subjectNode.addString("eventLocSlot", "05082");

        subjectsNode.addChildNode(subjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");


        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);


        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);


        Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), context);
        assertNotNull(containerBefore);

        final ContainerPosition position = containerBefore.getContainerPosition();
        final Map<MetafieldId, Object> values = position.getValues();
        final Map<MetafieldId, Object> valuesCopy = new HashMap<>(values);
        valuesCopy.put(ContainerPositionBizMetafield.LOC_SLOT, "05082");
        valuesCopy.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');

        IBundle<ContainerPosition> bundle = context.getBundleManager().getBundleByDomainObjectClass(ContainerPosition.class);
        assert bundle != null;
        XpsObject xpsObject = bundle.getFactory().createXpsObject(valuesCopy);
        MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();

        // Here the position update and the work execution update (both stages set to 4) are pushed
        // back to back. The single CacheHelper.sleep(5) comes after both of them.
        dataSource.mockUpdate(xpsObject);
        final WorkExecution workExecution = workInstruction.getWorkExecution();
        final Map<MetafieldId, Object> values2 = workExecution.getValues();
        final Map<MetafieldId, Object> values2Copy = new HashMap<>(values2);
        values2Copy.put(WorkExecutionBizMetafield.MOVE_STAGE, 4L);
        values2Copy.put(WorkExecutionBizMetafield.CONF_MOVE_STAGE, 4L);

        IBundle<WorkExecution> bundle2 = context.getBundleManager().getBundleByDomainObjectClass(WorkExecution.class);
        assert bundle2 != null;
        XpsObject xpsObject2 = bundle2.getFactory().createXpsObject(values2Copy);

        dataSource.mockUpdate(xpsObject2);
        CacheHelper.sleep(5);
      }
    };

    template.initAndExecute();
  }

  @Test
  public void testSimpleVesselDischargeTruck() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareTrucks(context, "720");
        prepareVesselDischarge(context);
        hatchClerkDischarge(inBootstrap);
        assertTruckDispatch(context);
      }

      private void assertTruckDispatch(@NotNull IEcn4Context inContext) throws Exception {
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        // Dispatch is confirmed in two ways: a FORM_TRUCK_LADEN_TO_DEST broadcast for 720, and a
        // container with EQID TEST0000001 in the reply to a type 2609 request for CHE 720.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void hatchClerkDischarge(@NotNull Ecn4Bootstrap inBootstrap) {
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode subjectNode = new BentoNode("eventSubject");
        subjectNode.addString("eventEquipment", "TEST0000001");
        // Lane "0" and receiving CHE "720" tie the discharge to the truck prepared above. The
        // truck must then show the laden-to-destination form.
        subjectNode.addString("eventLane", "0");
        subjectNode.addString("eventChe", "720");

        subjectsNode.addChildNode(subjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);

        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
      }
    };

    template.initAndExecute();
  }

  @Test
  public void testSimpleVesselDischargeTruckWithTkps() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareTrucks(context, "720");
        prepareVesselDischarge(context);
        hatchClerkDischarge(inBootstrap);
        assertTruckDispatch(context);
      }

      private void assertTruckDispatch(@NotNull IEcn4Context inContext) throws Exception {
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void hatchClerkDischarge(@NotNull Ecn4Bootstrap inBootstrap) {
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode subjectNode = new BentoNode("eventSubject");
        subjectNode.addString("eventEquipment", "TEST0000001");
        subjectNode.addString("eventLane", "0");
        subjectNode.addString("eventChe", "720");
        // Same as the simple truck discharge, except the subject also carries eventSlotOnCarriage
        // "1".
        subjectNode.addString("eventSlotOnCarriage", "1");

        subjectsNode.addChildNode(subjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);

        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
      }
    };

    template.initAndExecute();
  }

  @Test
  public void testTwinRailDischargeTruckWithTkps() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareTrucks(context, "720");
        preparepTwinRailDischarge(context);
        hatchClerkDischarge(inBootstrap);
        assertTruckDispatch(context);
      }

      private void assertTruckDispatch(@NotNull IEcn4Context inContext) throws Exception {
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void hatchClerkDischarge(@NotNull Ecn4Bootstrap inBootstrap) {
        BentoNode requestNode = new BentoNode("EcEvent");
        // The event type is "railDischarge" and there are two subjects, one per container. Both go
        // to CHE 720 on lane "0", with carriage slots "1" for TEST0000001 and "3" for TEST0000002.
        requestNode.addString("eventType", "railDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode fwdContainerSubjectNode = new BentoNode("eventSubject");
        fwdContainerSubjectNode.addString("eventEquipment", "TEST0000001");
        fwdContainerSubjectNode.addString("eventLane", "0");
        fwdContainerSubjectNode.addString("eventChe", "720");
        fwdContainerSubjectNode.addString("eventSlotOnCarriage", "1");
        subjectsNode.addChildNode(fwdContainerSubjectNode);
        BentoNode aftContaonerSubjectNode = new BentoNode("eventSubject");
        aftContaonerSubjectNode.addString("eventEquipment", "TEST0000002");
        aftContaonerSubjectNode.addString("eventLane", "0");
        aftContaonerSubjectNode.addString("eventChe", "720");
        aftContaonerSubjectNode.addString("eventSlotOnCarriage", "3");
        subjectsNode.addChildNode(aftContaonerSubjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");

        WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction1);
        WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction2);

        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);

        // Both instructions were fetched before the event, and their containers' positions are
        // read afterwards. The slot-on-carriage values must come back as "1" and "3", matching the
        // subject each container was sent with.
        assertEquals("1", workInstruction1.getContainer().getPosition().getLocSlotOnCarriage().toString());
        assertEquals("3", workInstruction2.getContainer().getPosition().getLocSlotOnCarriage().toString());
      }
    };

    template.initAndExecute();
  }

  @Test
  public void testTwinVesselDischargeTruckWithTkps() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareTrucks(context, "720");
        // Twin vessel discharge: two containers and two linked work instructions are prepared. The
        // event then reports both subjects onto truck 720 with carriage slots 1 and 3.
        preparepTwinVesselDischarge(context);
        hatchClerkDischarge(inBootstrap);
        assertTruckDispatch(context);
      }

      private void assertTruckDispatch(@NotNull IEcn4Context inContext) throws Exception {
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void hatchClerkDischarge(@NotNull Ecn4Bootstrap inBootstrap) {
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode fwdContainerSubjectNode = new BentoNode("eventSubject");
        fwdContainerSubjectNode.addString("eventEquipment", "TEST0000001");
        fwdContainerSubjectNode.addString("eventLane", "0");
        fwdContainerSubjectNode.addString("eventChe", "720");
        fwdContainerSubjectNode.addString("eventSlotOnCarriage", "1");
        subjectsNode.addChildNode(fwdContainerSubjectNode);
        BentoNode aftContaonerSubjectNode = new BentoNode("eventSubject");
        aftContaonerSubjectNode.addString("eventEquipment", "TEST0000002");
        aftContaonerSubjectNode.addString("eventLane", "0");
        aftContaonerSubjectNode.addString("eventChe", "720");
        aftContaonerSubjectNode.addString("eventSlotOnCarriage", "3");
        subjectsNode.addChildNode(aftContaonerSubjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");

        // Only the first instruction is looked up and checked for existence here. The dispatch
        // assertions likewise look only for TEST0000001.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);

        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
      }
    };

    template.initAndExecute();
  }

  @Test
  public void testVesselDischargeApronThenTruck() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // The discharge path runs twice. Between the runs the container and the work instruction
        // are removed and re-added, and the truck is logged out, so the second apron-then-truck
        // pass works on re-inserted objects.
        prepareTrucks(context, "720");
        prepareVesselDischarge(context);
        hatchClerkDischargeApron(inBootstrap);
        hatchClerkDischarge(inBootstrap);
        assertTruckDispatch(context);

        // Removes TEST0000001 through the container mapper, waits for the inventory synchronizer
        // to stop reporting a container at its old slot, and then adds the same object back.
        assertRemoveAndInsertNewContainer(context, _containerNaturalKey1.toString());

        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
        assertNotNull(wi);
        // The instruction is taken out with Updater.CACHE and must no longer be found by its key.
        // insertDomainValues then adds the same object back with Updater.ECN4.
        removeWorkInstruction(wi, context);
        assertNull(DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey().longValue(), context));
        insertDomainValues(context, wi);

        // The reset comes before prepareTrucks, which logs the truck in again and makes it
        // available. The discharge planning is also redone, because the instruction was
        // re-inserted.
        resetChe(context, "720");
        prepareTrucks(context, "720");
        prepareVesselDischarge(context);
        hatchClerkDischargeApron(inBootstrap);

        hatchClerkDischarge(inBootstrap);
        assertTruckDispatch(context);
      }

      private void resetChe(IEcn4Context inContext, String inChe) throws Exception {
        ResetOperations resetOperations = new ResetOperations(inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inChe), inContext);
        assertNotNull(che);
        // Resets CHE 720 in LOGOUT style and passes an empty ImmutableList as the last argument.
        resetOperations.resetChe(che, CheResetStyle.LOGOUT, ImmutableList.of());
      }

      private void removeWorkInstruction(@NotNull final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) {
        final AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {

          protected void run(ActionResult<Void> inResult) {
            final IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();
            // Runs inside an AbstractWriteAction. throwExceptionIfExists on the result re-raises
            // any failure from inside run, so a failed removal stops the test.
            workInstructionMapper.remove(inWorkInstruction, Updater.CACHE);
          }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }

      private void assertRemoveAndInsertNewContainer(@NotNull final IEcn4Context inContext, @NotNull String inContainer) {
        ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(inContainer);
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
        assertNotNull(container);

        ContainerPosition containerPosition = container.getContainerPosition();
        // The slot is read before the removal, because the wait that follows needs the position
        // the container occupied.
        String currentLocSlot = containerPosition.getLocSlot();
        AbstractAction<Void> removeAction = new AbstractWriteAction<Void>(inContext) {

          protected void run(ActionResult<Void> inResult) {
            IDomainObjectMapper<Container> containerMapper = inContext.getContainerMapper();
            containerMapper.removeByKey(container.getKey(), Updater.ECN4);
          }
        };
        ActionResult<Void> removeResult = removeAction.execute();
        removeResult.throwExceptionIfExists();

        // Each write action is followed by throwExceptionIfExists, so a failed remove or add
        // surfaces here instead of being lost in the ActionResult.
        AscContainer removedContainer = doNotFindContainerAtPosition(inContext, currentLocSlot);
        assertNull(removedContainer);

        AbstractAction<Void> insertAction = new AbstractWriteAction<Void>(inContext) {

          protected void run(ActionResult<Void> inResult) {
            IDomainObjectMapper<Container> containerMapper = inContext.getContainerMapper();
            containerMapper.add(container, Updater.ECN4);
          }
        };
        ActionResult<Void> writeResult = insertAction.execute();
        writeResult.throwExceptionIfExists();
      }

      // Hands Ecn4Util.waitForEvent a check, together with 500 and 2000 as its timing arguments.
      // The check reports true once the synchronizer returns no container at the given slot.
      // getAscService() is cast to AemsManager, so any other ASC service would fail with a
      // ClassCastException.
      @Nullable
      private AscContainer doNotFindContainerAtPosition(@NotNull final IEcn4Context inContext, @NotNull final String inLocationSlot) {
        Ecn4Util.waitForEvent(new IEventCheck() {

          public boolean eventOccured() {
            AscContainer ascContainer = null;
            try {
              IInventorySynchronizer inventorySynchronizer = ((AemsManager) inContext.getAscService()).getInventorySynchronizer();
              ascContainer = inventorySynchronizer.getContainerAtPosition(inLocationSlot);
            } catch (Ecn4Exception e) {
            }
            boolean containerFound = ascContainer == null;
            return containerFound;
          }
        }, 500l, 2000l);
        return null;
      }

      private void insertDomainValues(final @NotNull IEcn4Context inContext, @NotNull final IDomainObject inMapperObject) {
        AbstractAction<Void> insertAction = new AbstractWriteAction<Void>(inContext) {

          protected void run(ActionResult<Void> inResult) {
            // The two instanceof tests are independent. A Container goes to the container mapper
            // and a WorkInstruction to the work instruction mapper, while any other domain object
            // makes the action do nothing.
            if (inMapperObject instanceof Container) {
              IDomainObjectMapper<Container> containerMapper = inContext.getContainerMapper();
              containerMapper.add((Container) inMapperObject, Updater.ECN4);
            }
            if (inMapperObject instanceof WorkInstruction) {
              IDomainObjectMapper<WorkInstruction> workInstructionMapper = inContext.getWorkInstructionMapper();
              workInstructionMapper.add((WorkInstruction) inMapperObject, Updater.ECN4);
            }
          }
        };
        ActionResult<Void> writeResult = insertAction.execute();
        writeResult.throwExceptionIfExists();
      }

      private void assertTruckDispatch(@NotNull IEcn4Context inContext) throws Exception {
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void hatchClerkDischargeApron(@NotNull Ecn4Bootstrap inBootstrap) {
        final IEcn4Context context = inBootstrap.getContext();
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode subjectNode = new BentoNode("eventSubject");
        subjectNode.addString("eventEquipment", "TEST0000001");
        subjectNode.addString("eventLane", "APRON");
        subjectNode.addString("eventChe", "");

        subjectsNode.addChildNode(subjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);

        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        assertNotNull(container);
        ContainerPosition position = container.getContainerPosition();
        assertNotNull(position);
        // After the apron discharge is accepted, the container position is set directly to
        // LOC_TYPE 'Y' and LOC_ID "APRON". The following truck discharge then starts from the
        // apron rather than from the vessel.
        Map<MetafieldId, Object> map = new HashMap<>();
        map.put(ContainerPositionBizMetafield.LOC_TYPE, 'Y');
        map.put(ContainerPositionBizMetafield.LOC_ID, "APRON");
        DomainModelTestUtil.update(position, map, context);
      }

      private void hatchClerkDischarge(@NotNull Ecn4Bootstrap inBootstrap) {
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode subjectNode = new BentoNode("eventSubject");
        subjectNode.addString("eventEquipment", "TEST0000001");
        subjectNode.addString("eventLane", "0");
        subjectNode.addString("eventChe", "720");

        subjectsNode.addChildNode(subjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);

        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
      }
    };

    template.initAndExecute();
  }

  @Test
  public void testSimpleVesselMultipleDischargeTruck() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Two trucks, 720 and 721, are prepared. The returned map gives access to each truck's
        // natural key when dispatching.
        Map<String, Che> truckMap = prepareTrucks(context, "720", "721");
        // All three containers get equipment type "4000" before the discharge moves are planned.
        updateContainerEquipmentType(_containerNaturalKey1, "4000", context);
        updateContainerEquipmentType(_containerNaturalKey2, "4000", context);
        updateContainerEquipmentType(_containerNaturalKey3, "4000", context);

        // Three discharge moves go from vessel slots 05082, 05080 and 05078 to yard positions
        // 331A04.A, 330A04.A and 329A04.A, one per container and instruction key holder.
        prepareVesselDischarge(context, _containerNaturalKey1, "05082", _workInstructionKeyHolder1, "331A04.A");
        prepareVesselDischarge(context, _containerNaturalKey2, "05080", _workInstructionKeyHolder2, "330A04.A");
        prepareVesselDischarge(context, _containerNaturalKey3, "05078", _workInstructionKeyHolder3, "329A04.A");

        Dispatcher dispatcher = new Dispatcher(context);
        // Container 1 is dispatched to truck 720 and container 2 to truck 721. Container 3 is
        // given to no truck, so the hatch clerk's events decide where it goes.
        dispatcher.dispatchWorkInstructions(truckMap.get("720").getNaturalKey(), Boolean.FALSE, Arrays.asList(_workInstructionKeyHolder1), _containerNaturalKey1,Boolean.FALSE); // Ctr-1 TRKs-720
        dispatcher.dispatchWorkInstructions(truckMap.get("721").getNaturalKey(), Boolean.FALSE, Arrays.asList(_workInstructionKeyHolder2), _containerNaturalKey2,Boolean.FALSE); // Ctr-2 TRKs-721
        // This overload returns the reply without checking success, so every call is followed by
        // one of the assertTruckDispatch helpers, which does that check first.
        BentoNode responseNode = hatchClerkDischarge(inBootstrap, "TEST0000001", "720", _workInstructionKeyHolder1);
        assertTruckDispatchCtr1(context, responseNode);
        // Container 3 is reported onto truck 720, which already carries container 1. The
        // assignment that follows must then hold both instructions.
        responseNode = hatchClerkDischarge(inBootstrap, "TEST0000003", "720", _workInstructionKeyHolder3);
        assertTruckDispatchCtr3ToTrk720(context, responseNode);
        //Assert for duplicate dispatch where both ctr-1 & ctr-3 are on the truck
        WorkAssignment wAssignment1 = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), context);
        assertNotNull(wAssignment1);
        List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.getWorkAssignmentWorkInstructions(wAssignment1, context);
        assertNotNull(workInstructions);
        // Worked state after the second event: truck 720's current assignment has 2 instructions,
        // for TEST0000001 and TEST0000003.
        assertEquals(2, workInstructions.size());

        // Reporting container 3 onto truck 721 moves it off 720. Afterwards 720 holds 1
        // instruction (TEST0000001) and 721 holds 1 (TEST0000003), with container 2's earlier
        // dispatch to 721 no longer part of that assignment.
        responseNode = hatchClerkDischarge(inBootstrap, "TEST0000003", "721", _workInstructionKeyHolder3);
        assertTruckDispatchCtr3ToTrk721(context, responseNode);

        wAssignment1 = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), context);
        assertNotNull(wAssignment1);
        workInstructions = DomainObjectHandlerTestUtil.getWorkAssignmentWorkInstructions(wAssignment1, context);
        assertNotNull(workInstructions);
        assertEquals(1, workInstructions.size());
        assertEquals("TEST0000001" , workInstructions.get(0).getContainer().getEquipmentId());

        WorkAssignment wAssignment2 = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("721"), context);
        assertNotNull(wAssignment2);
        workInstructions = DomainObjectHandlerTestUtil.getWorkAssignmentWorkInstructions(wAssignment2, context);
        assertNotNull(workInstructions);
        assertEquals(1, workInstructions.size());
        assertEquals("TEST0000003" , workInstructions.get(0).getContainer().getEquipmentId());
      }

      private void assertTruckDispatchCtr1(@NotNull IEcn4Context inContext, BentoNode inResponseNode) throws Exception {
        BentoMessageAssert.assertSuccessResponse(inResponseNode);
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertTruckDispatchCtr3ToTrk720(@NotNull IEcn4Context inContext, BentoNode inResponseNode) throws Exception {
        BentoMessageAssert.assertSuccessResponse(inResponseNode);
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>", "//container[@EQID='TEST0000003']", inContext);
      }

      private void assertTruckDispatchCtr3ToTrk721(@NotNull IEcn4Context inContext, BentoNode inResponseNode) throws Exception {
        BentoMessageAssert.assertSuccessResponse(inResponseNode);
        assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>", "//container[@EQID='TEST0000003']", inContext);
      }
      // Parameterised form of the discharge event with lane "0". The container and receiving CHE
      // come from the caller, and the key holder is used only to check that the instruction exists
      // before sending.
      private BentoNode hatchClerkDischarge(@NotNull Ecn4Bootstrap inBootstrap, @NotNull String inCtrId, String inCheId, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder) {
        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");

        BentoNode subjectNode = new BentoNode("eventSubject");
        subjectNode.addString("eventEquipment", inCtrId);
        subjectNode.addString("eventLane", "0");
        subjectNode.addString("eventChe", inCheId);

        subjectsNode.addChildNode(subjectNode);

        requestNode.addChildNode(subjectsNode);

        logNode(requestNode, "Bento request");

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inBootstrap.getContext());
        assertNotNull(workInstruction);

        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        logNode(responseNode, "Bento response");
        assertEquals("response", responseNode.getName());
        return responseNode;
      }
    };

    template.initAndExecute();
  }

  /**
   * A container missing under the given key is skipped without error. Otherwise only
   * EQUIPMENT_TYPE is updated, through a single-entry map.
   */
  private void updateContainerEquipmentType(ContainerNaturalKey inCtrNaturalKey, String inEquipmentType, IEcn4Context inContext) {
    Container ctr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCtrNaturalKey, inContext);
    if (ctr != null) {
      DomainModelTestUtil.update(ctr, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, inEquipmentType), inContext);
    }
  }

  /**
   * The complete, valid case: event time, reporting CHE "K31" and one subject with equipment and
   * lane, with the instruction's move kind forced to DSCH beforehand. The reply must be a success.
   */
  private void messageOk(@NotNull Ecn4Bootstrap inBootstrap) {
    BentoNode requestNode = new BentoNode("EcEvent");
    requestNode.addString("eventType", "vesselDischarge");
    requestNode.addInstant("eventTime", new Date());
    requestNode.addString("eventChe", "K31");

    BentoNode subjectsNode = new BentoNode("eventSubjects");

    BentoNode subjectNode = new BentoNode("eventSubject");
    subjectNode.addString("eventEquipment", "TEST0000001");
    subjectNode.addString("eventLane", "1");

    subjectsNode.addChildNode(subjectNode);

    requestNode.addChildNode(subjectsNode);

    logNode(requestNode, "Bento request");

    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inBootstrap.getContext());
    assertNotNull(workInstruction);

    Ecn4Util.setValue(workInstruction, "_moveKind", WorkInstructionMoveKind.DSCH.name());

    IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
    BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

    logNode(responseNode, "Bento response");
    assertEquals("response", responseNode.getName());
    BentoMessageAssert.assertSuccessResponse(responseNode);
  }

  /**
   * Sends only eventType, with no time, reporting CHE or subjects. The processor must still answer
   * with a node named "response", marked as an error.
   */
  private void messageFormatNotOk(@NotNull Ecn4Bootstrap inBootstrap) {
    BentoNode requestNode = new BentoNode("EcEvent");
    requestNode.addString("eventType", "vesselDischarge");

    logNode(requestNode, "Bento request");

    IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
    BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

    logNode(responseNode, "Bento response");
    assertEquals("response", responseNode.getName());
    BentoMessageAssert.assertErrorResponse(responseNode);
  }

  /**
   * Identical to messageOk except that the root lacks eventChe and the move kind is not set. The
   * reply must be an error response.
   */
  private void messageContentNotOk(@NotNull Ecn4Bootstrap inBootstrap) {
    BentoNode requestNode = new BentoNode("EcEvent");
    requestNode.addString("eventType", "vesselDischarge");
    requestNode.addInstant("eventTime", new Date());

    BentoNode subjectsNode = new BentoNode("eventSubjects");

    BentoNode subjectNode = new BentoNode("eventSubject");
    subjectNode.addString("eventEquipment", "TEST0000001");
    subjectNode.addString("eventLane", "1");

    subjectsNode.addChildNode(subjectNode);

    requestNode.addChildNode(subjectsNode);

    logNode(requestNode, "Bento request");

    IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inBootstrap.getContext());
    BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

    logNode(responseNode, "Bento response");
    assertEquals("response", responseNode.getName());
    BentoMessageAssert.assertErrorResponse(responseNode);
  }

  /**
   * RMG 721 requests a job list for TEST0000001 with action 'A', and the reply must carry formId
   * FORM_DISPATCH. A follow-up type 2609 request for 721 must show "No Error".
   */
  private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
    // ACT
    // Request joblist <CHID> <container EQID="TEST0000001"
    String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" + "  <che CHID='721' action='A'>" + "    <container EQID='TEST0000001'/>" + "  </che>" + "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
  }

  /**
   * RMG 721 completes the job with action 'C', placing the container onto CHE 720 in the CTR
   * position. 721 must return to its job list, and 720 must be broadcast, and then polled, in
   * FORM_TRUCK_LADEN_TO_DEST with no error.
   */
  private void placeLoadContainerOnTruck(IEcn4Context inContext) throws Exception {
    // Lift CHE 721 places the container on truck 720
    String inputMsg = "<message type='2630' MSID='8'>" + "  <che CHID='721' action='C'>" + "    <container EQID='TEST0000001'>" + "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR'  />" + "    </container>" + "  </che>" + "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
    assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(che);
    // The truck's EC state must end at JobStepStatus.TO_SHIP_TO_DROP_CNTR, which is the laden
    // state the load tests start the hatch clerk event from.
    assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  /**
   * Turns CHE 721 into an RMG needing a handler by writing enum ordinals as longs. It then logs it
   * in, makes it available and requests its job list, always in that order. The three array
   * parameters are accepted here but not read.
   */
  private void prepareLiftRmgChe721(@NotNull String[] inFromPos, @NotNull String[] inFromRefId, @NotNull String[] inTransports, @NotNull IEcn4Context inContext) throws Exception {
    // CONSTRUCT
    final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
    assertNotNull(liftChe);
    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
    loginEquipment(liftChe.getShortName(), inContext);
    becomeAvailableRMG(inContext, liftChe.getShortName());
    joblistRMG(liftChe.getShortName(), inContext);
  }

  /**
   * Asks for the job list from FORM_IDLE using the given CHE id, and the reply must be
   * FORM_JOB_LIST. The follow-up type 2609 check is for CHE 721.
   */
  private void joblistRMG(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" + "  <che CHID='" + inCheID + "'>" + "    <joblist/>" + "  </che>" + "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
  }

  /**
   * Sends an availability message from FORM_UNAVAILABLE with AVAL 'A', and checks only that some
   * reply document came back.
   */
  private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" + "  <che CHID='" + inCheId + "'>" + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>" + "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Plans TEST0000001 from yard position 331A04.A to vessel slot 05082 with prioritization 'D'.
   * The instruction then becomes a LOAD to location type 'V' on "TESTVSL", the vessel the load
   * events name.
   */
  private void prepareVesselLoad(IEcn4Context inContext) {
    WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "05082", inContext);
    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
    Map<MetafieldId, Object> map = new HashMap<>();
    map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
    map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
    map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
    DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
  }

  /**
   * The mirror of prepareVesselLoad, with the same two positions swapped: from slot 05082 to
   * 331A04.A. The container itself is put on vessel "TESTVSL", and the instruction's move kind is
   * set to DSCH.
   */
  private void prepareVesselDischarge(IEcn4Context inContext) {
    WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "05082", _workInstructionKeyHolder1, "331A04.A", inContext);
    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
    Map<MetafieldId, Object> map = new HashMap<>();

    final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(container);
    final ContainerPosition position = container.getContainerPosition();
    assertNotNull(position);

    map.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
    map.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
    DomainModelTestUtil.update(position, map, inContext);

    Map<MetafieldId, Object> map2 = new HashMap<>();
    map2.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
    DomainModelTestUtil.update(_workInstructionKeyHolder1, map2, inContext);
  }
  /**
   * Same steps as the single-container version, but with the container, from-position, instruction
   * and to-position supplied. The multi-truck test uses it to plan three discharges.
   */
  private void prepareVesselDischarge(IEcn4Context inContext, ContainerNaturalKey inCtrNaturalKey, String inFromPos, IKeyHolder<WorkInstruction> inWiKeyHolder, String inToPos) {
    WorkFlowTestUtil.prepareMove(inCtrNaturalKey, inFromPos, inWiKeyHolder, inToPos, inContext);
    WorkFlowTestUtil.setPrioritizationValue(inWiKeyHolder, 'D', inContext);
    Map<MetafieldId, Object> map = new HashMap<>();

    final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCtrNaturalKey, inContext);
    assertNotNull(container);
    final ContainerPosition position = container.getContainerPosition();
    assertNotNull(position);

    map.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
    map.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
    DomainModelTestUtil.update(position, map, inContext);

    Map<MetafieldId, Object> map2 = new HashMap<>();
    map2.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
    DomainModelTestUtil.update(inWiKeyHolder, map2, inContext);
  }

  /**
   * Puts containers 1 and 2 in slots 05082 and 05083, each of which must have a plan. It links
   * their instructions as twins, with destinations 331A04.A and 330A04.A, before setting
   * priorities, vessel positions and DSCH move kinds.
   */
  private void preparepTwinVesselDischarge(IEcn4Context inContext) {
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "05082", inContext);
    assertContainerPlan(_containerNaturalKey1, true, inContext);

    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "05083", inContext);
    assertContainerPlan(_containerNaturalKey2, true, inContext);

    WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "331A04.A", _workInstructionKeyHolder2, "330A04.A", inContext);

    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
    Map<MetafieldId, Object> map = new HashMap<>();

    final Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(fwdContainer);
    final ContainerPosition fwdContainerPosition = fwdContainer.getContainerPosition();
    assertNotNull(fwdContainerPosition);
    map.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
    map.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
    DomainModelTestUtil.update(fwdContainerPosition, map, inContext);

    final Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
    assertNotNull(aftContainer);
    final ContainerPosition aftContainerPosition = aftContainer.getContainerPosition();
    assertNotNull(aftContainerPosition);
    // The same map object is reused for the second container. Both keys are overwritten with
    // identical values, so nothing from the first update is left over.
    map.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
    map.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
    DomainModelTestUtil.update(aftContainerPosition, map, inContext);

    Map<MetafieldId, Object> map2 = new HashMap<>();
    map2.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
    DomainModelTestUtil.update(_workInstructionKeyHolder1, map2, inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder2, map2, inContext);
  }

  /**
   * Same setup as the twin vessel case, but the containers are placed on a rail carriage, with
   * LOC_TYPE 'R' and LOC_IDs "MYCAR1.AB2" and "MYCAR1.AT1", to feed the railDischarge event.
   */
  private void preparepTwinRailDischarge(IEcn4Context inContext) {
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "05082", inContext);
    assertContainerPlan(_containerNaturalKey1, true, inContext);

    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "05083", inContext);
    assertContainerPlan(_containerNaturalKey2, true, inContext);

    WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "331A04.A", _workInstructionKeyHolder2, "330A04.A", inContext);

    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
    Map<MetafieldId, Object> map = new HashMap<>();

    final Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(fwdContainer);
    final ContainerPosition fwdContainerPosition = fwdContainer.getContainerPosition();
    assertNotNull(fwdContainerPosition);
    map.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    map.put(ContainerPositionBizMetafield.LOC_ID, "MYCAR1.AB2");
    DomainModelTestUtil.update(fwdContainerPosition, map, inContext);

    final Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
    assertNotNull(aftContainer);
    final ContainerPosition aftContainerPosition = aftContainer.getContainerPosition();
    assertNotNull(aftContainerPosition);
    // Reusing the map is safe here because both LOC_TYPE and LOC_ID are replaced before the second
    // update. The second container therefore gets "MYCAR1.AT1", not the first container's id.
    map.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    map.put(ContainerPositionBizMetafield.LOC_ID, "MYCAR1.AT1");
    DomainModelTestUtil.update(aftContainerPosition, map, inContext);

    Map<MetafieldId, Object> map2 = new HashMap<>();
    map2.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
    DomainModelTestUtil.update(_workInstructionKeyHolder1, map2, inContext);
    DomainModelTestUtil.update(_workInstructionKeyHolder2, map2, inContext);
  }

  /**
   * For each id, in order: find the CHE (it must exist), set its kind and operating mode to TRUCK
   * as ordinals, log it in and make it available. The result maps each id to its CHE, so a
   * repeated id is processed twice and keeps a single entry.
   */
  private Map<String, Che> prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
    Map<String, Che> cheMap = new HashMap<>();
    for (String eqid : inTruckIDs) {
      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
      assertNotNull(che);
      Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
      Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
      loginEquipment(eqid, inContext);
      becomeAvailableTruckEquipment(eqid, inContext);
      cheMap.put(eqid, che);
    }
    return cheMap;
  }

  /**
   * Logs the CHE in with AVAL 'L' from FORM_LOGIN. Only a non-null reply is checked, not its
   * content.
   */
  private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='" + inEqid + "'>" + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>" + "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Makes the truck available from FORM_TRUCK_UNAVAILABLE with AVAL 'A' and TRAL 'Y'. It must
   * follow loginEquipment, which is the order prepareTrucks uses.
   */
  private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
    String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" + "  <che CHID='" + inEqid + "' TRAL='Y'>" + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>" + "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Natural keys for the three test containers, TEST0000001 to TEST0000003. These are the same
   * equipment ids that the Bento subjects and XML messages spell out as literals.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  /**
   * Fixed instruction keys, paired by number with the container keys. Tests look each instruction
   * up again through these key holders instead of keeping references between steps.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048l);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136l);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080l);

}
