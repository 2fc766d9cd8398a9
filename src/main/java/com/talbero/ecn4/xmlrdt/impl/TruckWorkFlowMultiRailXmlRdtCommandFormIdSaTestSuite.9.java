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
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

import static com.talbero.xpscache.ContainerArgoBizMetafield.EQUIPMENT_TYPE;
import static com.talbero.xpscache.ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE;
import static com.talbero.xpscache.ContainerArgoBizMetafield.UNIT_COMBO;
import static com.talbero.xpscache.WorkInstructionBizMetafield.CONTAINER_GKEY;
import static com.talbero.xpscache.WorkInstructionBizMetafield.CONTAINER_PKEY;
import static com.talbero.xpscache.WorkInstructionBizMetafield.LOC_TYPE;
import static com.talbero.xpscache.WorkInstructionBizMetafield.MOVE_KIND;
import static com.talbero.xpscache.WorkInstructionBizMetafield.MOVE_NUMBER;
import static com.talbero.xpscache.WorkInstructionBizMetafield.QUEUE_REFERENCE;
import static com.talbero.xpscache.WorkInstructionBizMetafield.SEQUENCE;
import static com.talbero.xpscache.XpsObjectSharedBizMetafield.OBJECT_VERSION;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

@Test(groups = {"xmlrdt"})
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _container2Id = ContainerNaturalKey.get("TEST0000003");
  private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");
  // Each container has two work instructions: _wi/_wi3 are the rail discharge legs and _wi2/_wi4
  // the yard legs that the truck carries out.
  private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _wi3 = WorkInstructionKeyHolder.get(-1126586080L);
  // Key 50000 is not preloaded; prepareMoves creates a work execution and a work instruction with
  // this key before anything reads it.
  private final IKeyHolder<WorkInstruction> _wi4 = WorkInstructionKeyHolder.get(50000L);

  @Test
  public void testRailDischarge2WorkInstructionsPlace2ContainersOntoSameChassis() {
    CacheTemplate t = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareMoves(inBootstrap, context);
        // Set unitCombo
        DomainModelTestUtil.update(_containerId, Collections.singletonMap(UNIT_COMBO, (Object) 3L), context);
        DomainModelTestUtil.update(_container2Id, Collections.singletonMap(UNIT_COMBO, (Object) 3L), context);
        DomainModelTestUtil.update(_chassisId, Collections.singletonMap(UNIT_COMBO, (Object) 3L), context);

        // Set the chassis details, including location
        prepareChassis(context);

        // Log in the trucks
        prepareTrucks(context, "724");

        prepareRMG(context);
        // The order matters: each yard leg reaches CARRY_READY only after its rail leg completes,
        // and dispatchJobToTruck hands both yard legs to the truck at once.
        pickLiftJobOnRmgChe720(context);
        placeContainerOnChassis(context);
        pick2ndLiftJobOnRmgChe720(context);
        place2ndContainerOnChassis(context);

        dispatchJobToTruck(context);
        doPullLadenChassis(context);
        // The chassis is read before the park step so that its slot can be checked after the park
        // alongside both containers.
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, context);
        assertNotNull(chassis);
        doParkLadenChassis(context);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, context);
        assertNotNull(container);
        Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, context);
        assertNotNull(container2);
        // After the park, the chassis and both containers must share slot R0170, the destination
        // of the yard legs.
        assertEquals("R0170", container.getLocSlot());
        assertEquals("R0170", container2.getLocSlot());
        assertEquals("R0170", chassis.getLocSlot());
      }

      // Sets up both moves for one container. The first WI is a rail discharge from R0173 on the
      // "Rail Queue" with move number 1. The second WI is a yard move to R0170 on "yard-Admin"
      // with move number 2. Both get the same sequence, so the two legs are linked as the first
      // and second stage of one unit.
      private void prepareSingleContainer(@NotNull ContainerNaturalKey inContainerNaturalKey,
                                          @NotNull IKeyHolder<WorkInstruction> inWI1,
                                          @NotNull IKeyHolder<WorkInstruction> inWI2, long inSequence, IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(inContainerNaturalKey, "MYCAR1.AB1", inWI1, "R0173", inContext);
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                WorkQueueNaturalKey.get("Rail Queue"), inContext);
        assertNotNull(workQueue);
        DomainModelTestUtil.update(inWI1, Collections.singletonMap(MOVE_KIND, (Object) WorkInstructionMoveKind.RDSC
                .name()), inContext);
        DomainModelTestUtil.update(inWI1, Collections.singletonMap(QUEUE_REFERENCE, (Object) workQueue.getKey()), inContext);
        DomainModelTestUtil.update(inWI1, Collections.singletonMap(MOVE_NUMBER, (Object) 1.0D), inContext);
        DomainModelTestUtil.update(inWI1, Collections.singletonMap(SEQUENCE, (Object) inSequence), inContext);

        //Prepare the second WI
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.
                getDomainObjectByKey(WorkInstruction.class,inWI2.getKey(), inContext);
        assertNotNull(workInstruction);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        // This is a Java assert, so it only runs when assertions are enabled; otherwise a missing
        // container fails later with a NullPointerException.
        assert container != null;
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // The yard leg must point at the same container through both GKEY and PKEY, or it would
        // not be tied to the unit that the rail leg moves.
        values.put(CONTAINER_GKEY, container.getKey());
        values.put(CONTAINER_PKEY, container.getKey());
        values.put(SEQUENCE, inSequence);
        values.put(MOVE_NUMBER, 2.0);
        DomainModelTestUtil.update(workInstruction, values, inContext);

        WorkFlowTestUtil.prepareSingleWorkInstruction(inWI2, "R0170", inContext);
        WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                WorkQueueNaturalKey.get("yard-Admin"), inContext);
        assertNotNull(workQueue2);
        DomainModelTestUtil.update(inWI2, Collections.singletonMap(MOVE_KIND, (Object) WorkInstructionMoveKind.YARD.name()), inContext);
        DomainModelTestUtil.update(inWI2, Collections.singletonMap(LOC_TYPE, (Object) AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
        DomainModelTestUtil.update(inWI2, Collections.singletonMap(QUEUE_REFERENCE, (Object) workQueue2.getKey()), inContext);
      }

      // _wi4 (key 50000) is created here for the second container and then completed by
      // prepareSingleContainer. It needs the work execution with the same key to exist first, so
      // createNewWorkExecution must come before createNewWorkInstruction.
      private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
        assert container != null;
        DomainModelTestUtil.createNewWorkExecution(inContext, 50000L);
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                WorkQueueNaturalKey.get("yard-Admin"), inContext);
        assertNotNull(workQueue);
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(CONTAINER_GKEY, container.getKey());
        values.put(CONTAINER_PKEY, container.getKey());
        values.put(SEQUENCE, 1L);
        values.put(MOVE_NUMBER, 2.0);
        values.put(QUEUE_REFERENCE, workQueue.getKey());
        values.put(OBJECT_VERSION, 1L);
        DomainModelTestUtil.createNewWorkInstruction(inContext, 50000L, values);

        // The sequences 1 and 2 order the first container ahead of the second, matching the order
        // in which the RMG picks them.
        prepareSingleContainer(_containerId, _wi, _wi2, 1, inContext);
        prepareSingleContainer(_container2Id, _wi3, _wi4, 2, inContext);
      }

      private void prepareChassis(IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
        assertNotNull(container);
        // The equipment type and the qualifier 'C' are what make isChassis() true, and the test
        // asserts this below. Its position R01-73 puts the chassis at the rail discharge slot
        // where both containers are set down.
        DomainModelTestUtil.update(container, Collections.singletonMap(EQUIPMENT_TYPE, (Object) "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(Q_EQUIPMENT_TYPE, (Object) 'C'), inContext);
        DomainModelTestUtil.updateContainerPosition(_chassisId, "R01-73", inContext);
        assertTrue(container.isChassis());
      }

      // Sends the truck-unavailable form with AVAL='A' so the truck becomes available in the
      // UNASSIGNED pool and can take a dispatch.
      private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String CHE_AVAILABLE = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='N'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(CHE_AVAILABLE, inContext);
        assertNotNull(outputMessage);
      }

      // The kind and operating mode are written reflectively as ordinals in long form to match the
      // stored field type. They must be set before login so that the CHE logs in as a truck.
      private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(che);
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

          loginEquipment(eqid, inContext);
          becomeAvailableTruckEquipment(eqid, inContext);
        }
      }

      private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
        String IDLE_TO_LIFTING_REQUEST = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        // Selecting TEST0000001 while idle must move the RMG to the dispatch form.
        assertMessageRequestResponseXPath(IDLE_TO_LIFTING_REQUEST, "/message[@formId='FORM_DISPATCH']", inContext);

        AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
          @Override
          protected void run(ActionResult<Void> inResult) throws Throwable {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                    inContext);
            assertNotNull(che);

            WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
            assertNotNull(workAssignment);

            List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
            // Only the rail leg _wi may be assigned to the RMG; the yard leg belongs to the truck.
            assertEquals(1, workInstructions.size());

            WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
            Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(),_wi.getKey());
          }
        };
        ActionResult<Void> actionResult = action.execute();
        // Failures inside the read action are collected in the result, so they have to be rethrown
        // here or the assertions in it would be lost.
        actionResult.throwExceptionIfExists();
      }

      private void placeContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String LIFTING_TO_IDLE_REQUEST = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='FWD'  />" +
                "    </container>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(LIFTING_TO_IDLE_REQUEST, "/message[@formId='FORM_IDLE']", inContext);


        // first work instruction completed
        WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.
                getDomainObjectByKey(WorkInstruction.class,_wi.getKey(), inContext);
        assertNotNull(firstWorkInstruction);
        WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.COMPLETE, moveStage);

        // container is on slot
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
        assertNotNull(container);
        ContainerPosition containerPosition = container.getContainerPosition();
        String position = containerPosition.getLocSlot();
        assertEquals("container position should have been updated", "R0173", position);

        WorkInstruction firstWorkInstruction1 = DomainObjectHandlerTestUtil.
                getDomainObjectByKey(WorkInstruction.class,_wi2.getKey(), inContext);
        assertNotNull(firstWorkInstruction1);
        WorkExecution workExecution1 = firstWorkInstruction1.getWorkExecution();
        WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
        // When the rail leg completes, the linked yard leg becomes CARRY_READY, which is the state
        // the truck dispatch needs.
        assertEquals(WorkExecutionMoveStage.CARRY_READY, moveStage1);
      }

      private void pick2ndLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
        String IDLE_TO_LIFTING_REQUEST = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000003'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(IDLE_TO_LIFTING_REQUEST, "/message[@formId='FORM_DISPATCH']", inContext);

        AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
          @Override
          protected void run(ActionResult<Void> inResult) throws Throwable {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                    inContext);
            assertNotNull(che);

            WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
            assertNotNull(workAssignment);

            List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
            // After the first rail leg completes, the RMG's assignment holds only the second
            // container's rail leg _wi3.
            assertEquals(1, workInstructions.size());

            WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
            Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(),_wi3.getKey());
          }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
      }

      private void place2ndContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String LIFTING_TO_IDLE_REQUEST = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000003'>" +
                "      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='FWD'  />" +
                "    </container>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(LIFTING_TO_IDLE_REQUEST, "/message[@formId='FORM_IDLE']", inContext);


        // first work instruction completed
        WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.
                getDomainObjectByKey(WorkInstruction.class,_wi3.getKey(), inContext);
        assertNotNull(firstWorkInstruction);
        WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.COMPLETE, moveStage);

        // container is on slot
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
        assertNotNull(container);
        ContainerPosition containerPosition = container.getContainerPosition();
        String position = containerPosition.getLocSlot();
        assertEquals("container position should have been updated", "R0173", position);

        WorkInstruction firstWorkInstruction1 = DomainObjectHandlerTestUtil.
                getDomainObjectByKey(WorkInstruction.class,_wi4.getKey(), inContext);
        assertNotNull(firstWorkInstruction1);
        WorkExecution workExecution1 = firstWorkInstruction1.getWorkExecution();
        WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
        assertEquals(WorkExecutionMoveStage.CARRY_READY, moveStage1);
      }

      private void dispatchJobToTruck(IEcn4Context inContext) throws Ecn4Exception, SAXException, IOException,
              XpathException {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Both yard legs go to truck 724 together, so a single trip carries the two containers on
        // one chassis. The last argument is passed as null.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_wi2, _wi4), null);
        assertBroadcastMessageReceived(CheNaturalKey.get("724"),
                StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"),
                inContext);

        // The same 2609 request is sent twice. The first reply must contain the pick position
        // R0173 and the second the destination R0170.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/></message>",
                "//position[@PPOS='R0173']",
                inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/></message>",
                "//position[@PPOS='R0170']",
                inContext);
      }

      private void doPullLadenChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        // Pulling the chassis carries both containers at once, FWD and AFT, so the truck moves to
        // the laden-to-destination form.
        final String PULL_CONTAINER = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='724' action='Pull' >" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='FWD'  />" +
                "    </container>" +
                "    <container EQID='TEST0000003'>" +
                "      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='AFT'  />" +
                "    </container>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(PULL_CONTAINER, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
      }

      private void doParkLadenChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
        // The unit combo is changed from 3 to 8 on all three units before the park, and all three
        // must carry the same value.
        DomainModelTestUtil.update(_container2Id, Collections.singletonMap(UNIT_COMBO, (Object) 8L), inContext);
        DomainModelTestUtil.update(_containerId, Collections.singletonMap(UNIT_COMBO, (Object) 8L), inContext);
        DomainModelTestUtil.update(_chassisId, Collections.singletonMap(UNIT_COMBO, (Object) 8L), inContext);

        // The park message names only the position; the truck's laden chassis and both containers
        // must all end up at R0170.
        final String PARK_CHASSIS = "<message type='2630'  MSID='8'>" +
                "  <che CHID='724' action='Park' >" +
                "      <position PPOS='R0170'   />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(PARK_CHASSIS, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
      }
    };
    // The whole scenario runs inside the cache template built with TestConfiguration.DEFAULT.
    t.initAndExecute();
  }

}
