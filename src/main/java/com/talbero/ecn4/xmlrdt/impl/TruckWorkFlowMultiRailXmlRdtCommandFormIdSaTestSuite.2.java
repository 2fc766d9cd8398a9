package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");
  private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136L);

  @Test
  public void testRailDischargeWithTrackDetails() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // The block types must be set before the moves and trucks are prepared, because the later
        // lookups of rail and yard positions resolve against them.
        WorkFlowTestUtil.setYardBlockType("AF", 3, inBootstrap.getContext());
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("AG", 8, context);
        createRailCar(context);

        // The steps below run in a fixed order. The chassis and truck must exist and be available
        // before the dispatch, and the driver can only fetch the trailer once the fetch form has
        // been issued.
        prepareDischargeMoves(inBootstrap, context);

        prepareChassis(context);
        prepareTrucks(context, "724");
        assertReceiveTruckJob(context);
        truckPullChassis(context);
        doDriveEmptyToRow(context);
      }

      private void truckPullChassis(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
            "  <che CHID='724' action='U'>" +
            "    <position PPOS='YARD' CHASSIS='TEST0000002'/>" +
            "  </che>" +
            "</message>";
        // Picking up the chassis in the yard should move the truck on to the empty-to-origin form,
        // with the named chassis attached to it.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        String trail1 = che1.getCheECState().getAttachedChassisId();
        assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
        assertEquals("TEST0000002", trail1);
      }

      private void doDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='269A01'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        inputMsg = "<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>";

        // A 2609 poll after arriving at the origin must return a job that carries a from position
        // with a TPOS attribute.
        assertMessageRequestResponseXPath(inputMsg, "/message/che/work/job/position[@type='from']/@TPOS", inContext);
      }

      private void assertReceiveTruckJob(IEcn4Context inContext) throws SAXException, IOException, XpathException,
          Ecn4Exception {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // The truck is dispatched directly with _wi and the prepared chassis. The poll that
        // follows should send the driver to fetch that trailer first.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_wi),  _chassisId);
        final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);

        assertNotNull(che1);

        String inputMsg = "<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);
      }

      private void prepareDischargeMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R0173", inContext);
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
        assertNotNull(container);
        ContainerPosition containerPos = container.getContainerPosition();
        assertNotNull(containerPos);
        // The location type is written straight into the private field so the container reads as
        // sitting on a rail car at MYCAR1.AB1. The car itself comes from createRailCar, which has
        // to run before this.
        Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

        final WorkQueue workQueue
            = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"),
                                                                      inBootstrap.getContext());
        assertNotNull(workQueue);
        DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
        DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
        DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1.0)), inContext);
        // The fetch state is set to a single blank character; the dispatch and form checks below
        // depend on whatever this state means to the workflow, so keep it as it is.
        DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

        WorkInstruction workInstruction
            = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
        assertNotNull(workInstruction);
        // _wi2 is tied to the same container as _wi, using the container key for both the G and P
        // references. With move number 2.0 against _wi's 1.0, _wi2 is ordered as the follow-on
        // move for that container.
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
        values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
        values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
        values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);

        DomainModelTestUtil.update(workInstruction, values, inContext);
        WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "331A04.C", inContext);
        final WorkQueue workQueue2
            = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"),
                                                                      inBootstrap.getContext());
        assertNotNull(workQueue2);
        DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
        DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
        // This points _wi at the yard queue, replacing the rail queue set a few lines earlier.
        // Because it runs after _wi2 is prepared, _wi ends up on "yard-Admin" and the rail queue
        // reference no longer applies.
        DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
      }

      // Each truck is forced to the TRUCK kind and operating mode through its private fields,
      // logged in, and then made available. All three happen before any dispatch.
      private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
          final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(che);
          // The enums are stored as long ordinals, so changing the order of CheKind or
          // CheOperatingMode would change the stored values.
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          loginEquipment(eqid, inContext);
          becomeAvailableTruckEquipment(eqid, inContext);
        }
      }

      private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        // Here TRAL='N' reports no trailer, so the driver has to fetch the chassis. The second
        // test sends 'Y' instead.
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inEqid + "' TRAL='N'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void prepareChassis(IEcn4Context inContext) {
        final IPositionable chassis
            = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
        assertNotNull(chassis);
        // The equipment type and its qualifier 'C' mark this unit as a chassis, so it can be given
        // as the trailer in the dispatch.
        DomainModelTestUtil.update(chassis,
                                   Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(chassis,
                                   Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        DomainModelTestUtil.updateContainerPosition(_chassisId, "R01", inContext);
        DomainModelTestUtil.update(_chassisId, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
      }
    };

    template.initAndExecute();
  }

  /**
   * This builds rail car MYCAR1 with fixed keys of -5001, then adds it to the cache inside a write
   * action. Position "MYCAR1.AB1" in prepareDischargeMoves relies on this car id.
   */
  private void createRailCar(IEcn4Context inContext) {
    final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
    assertNotNull(carIBundle);
    final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
    values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
    values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);

    values.put(CarBizMetafield.CAR_ID, "MYCAR1");
    values.put(CarBizMetafield.SLOT, "3");
    values.put(CarBizMetafield.TRACK, "4");

    final XpsObject xpsCar = carFactory.createXpsObject(values);
    final ITaskQueue taskQueue = new TaskQueue(inContext);
    final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
    // The queued tasks are processed before the car is added, so the tasks raised during creation
    // are finished first.
    taskQueue.process();


    final AbstractAction<Void> testAction =
        new AbstractWriteAction<Void>(inContext) {
          @Override
          protected void run(@NotNull final ActionResult<Void> inResult) {
            carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
          }
        };
    final ActionResult<Void> actionResult = testAction.execute();
    // Any failure inside the write action is rethrown here; without this the test would go on with
    // no car in the cache.
    actionResult.throwExceptionIfExists();
    assertNotNull(xpsCar);
  }

  @Test
  public void testRailLoad2WorkInstructionsRMGComplete() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        createRailCar(context);
        // prepareMoves, prepareRMG and the steps after them are inherited helpers. They run in
        // this order: the lift is picked on 720, the box is placed on 724, and then the rail move
        // is completed.
        prepareMoves(inBootstrap, context);
        prepareTrucks(context, "724");
        prepareRMG(context);
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context);
        pickTruckJobOn720(context);
        completeRailMoveToRailCar(context);
      }

      // This duplicates the truck setup from the first test. The difference is that becoming
      // available here reports a trailer already attached.
      private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
          final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          assertNotNull(che);
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
          loginEquipment(eqid, inContext);
          becomeAvailableTruckEquipment(eqid, inContext);
        }
      }

      private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inEqid + "' TRAL='Y'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }
    };

    template.initAndExecute();
  }
}
