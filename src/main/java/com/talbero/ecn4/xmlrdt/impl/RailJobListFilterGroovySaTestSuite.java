/*
 * Exercises rail job-list filtering end to end: a cache template boots a test environment with
 * extensions enabled and a job-list filter class named in a system property. It then seeds a rail
 * car, yard block types, a truck position and three containers with rail-load work instructions,
 * and turns CHE 720 into a logged-in, available RMG. Finally it asserts that an idle job-list
 * request answers with FORM_JOB_LIST and that a follow-up request returns a job holding container
 * TEST0000001. The anonymous template reads the suite's container and work-instruction key fields,
 * so those must be set before initAndExecute runs.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.LinkedListMultimap;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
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
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Every test in this suite belongs to the xmlrdt group.
 */
@Test(groups = {"xmlrdt"})
public class RailJobListFilterGroovySaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  @Test(enabled = true)
  public void testRailMovesFilter() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        // The test bootstrap is subclassed only to set system properties around the base context
        // initialization.
        return new Ecn4TestBootstrap(getTestConfiguration()) {
          @Override
          protected void initContext() {
            // Extensions are looked up under the build/extensions folder of the test home, and
            // both extension properties are set before super.initContext() runs.
            String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
            String extensionDirectoryPath = ecn4HomePath + "/build/extensions";
            System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
            System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
            super.initContext();
            // Unlike the extension properties, the default job-list filter property is set only
            // after the base initialization has finished.
            System.setProperty("com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER", "com.talbero.ecn4.xmlrdt.impl.filters.RailJobListFilter");
          }
        };
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Both shared parameters in parameter set ECPRM1 are set to "1" before any work
        // instructions are prepared.
        DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
        DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "1");
        // The car must exist before the work instructions are prepared, since containers 2 and 3
        // are planned to positions on MYCAR1.
        createRailCar(context);
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("L21", 8, context);
        WorkFlowTestUtil.setYardBlockType("AG", 8, context);
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
        TestCase.assertNotNull(truck);
        CheECState ecStateTruck = truck.getCheECState();
        // The truck's last position is written through its CheECState, not through the Che itself.
        DomainModelTestUtil.update(ecStateTruck, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "211A"), context);

        // per container: current location, planned location, work instruction key, move kind
        LinkedListMultimap<String, String> multiMap = LinkedListMultimap.create();
        multiMap.put(_containerNaturalKey1.toString(), "289A02.A");
        multiMap.put(_containerNaturalKey1.toString(), "R303.A1A");
        multiMap.put(_containerNaturalKey1.toString(), _workInstructionKeyHolder1.toString());
        multiMap.put(_containerNaturalKey1.toString(), WorkInstructionMoveKind.RLOD.name());

        multiMap.put(_containerNaturalKey2.toString(), "289A04.A");
        multiMap.put(_containerNaturalKey2.toString(), "MYCAR1.AB1");
        multiMap.put(_containerNaturalKey2.toString(), _workInstructionKeyHolder2.toString());
        multiMap.put(_containerNaturalKey2.toString(), WorkInstructionMoveKind.RLOD.name());

        multiMap.put(_containerNaturalKey3.toString(), "289A06.A");
        multiMap.put(_containerNaturalKey3.toString(), "MYCAR1.AB2");
        multiMap.put(_containerNaturalKey3.toString(), _workInstructionKeyHolder3.toString());
        multiMap.put(_containerNaturalKey3.toString(), WorkInstructionMoveKind.RLOD.name());

        // The first container's work instruction gets its _ecStateFetch field set to 'H' through
        // Ecn4Util.setValue before the move is prepared.
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
        Ecn4Util.setValue(wi, "_ecStateFetch", 'H');
        WorkInstruction w3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);

        for (String key : multiMap.keySet()) {
          String currentLocation = multiMap.get(key).get(0);
          String plannedLocation = multiMap.get(key).get(1);
          // The key is carried as the holder's string form, so parseLong throws
          // NumberFormatException if that form is not a plain number.
          long workInstructionKey = Long.parseLong(multiMap.get(key).get(2));
          String moveKind = multiMap.get(key).get(3);
          prepareWorkInstructions(ContainerNaturalKey.get(key), WorkInstructionKeyHolder.get(workInstructionKey), currentLocation, plannedLocation, moveKind, context);
        }

        // The RMG is set up and made available only after all moves are prepared, and the job-list
        // request comes last.
        prepareRMGs(context);
        rmgJoblist(context, "720");

      }

      // Builds the car from raw metafield values with negative keys -5001, an entity and car id of
      // MYCAR1, slot 3, track 4 and a flipped direction, then adds it to the cache.
      private void createRailCar(final IEcn4Context inContext) {
        final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        TestCase.assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001l);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001l);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6l);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        values.put(CarBizMetafield.CAR_ID, "MYCAR1");
        values.put(CarBizMetafield.SLOT, "3");
        values.put(CarBizMetafield.TRACK, "4");
        values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
        final XpsObject xpsCar = carFactory.createXpsObject(values);
        final ITaskQueue taskQueue = new TaskQueue(inContext);
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        // Tasks queued while the domain object was built are run before the car is handed to the
        // mapper.
        taskQueue.process();

        // The cache add runs inside a write action, and throwExceptionIfExists makes any failure
        // of that action fail the test.
        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
          }
        };
        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();
        TestCase.assertNotNull(xpsCar);
      }

      // Gives the container equipment type 4200, moves it to its current location, checks its
      // plan, then rewrites the work instruction and prepares the move to the planned location.
      private void prepareWorkInstructions(ContainerNaturalKey inContainerNaturalKey, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
                                           String inCurrentLocation, String inPlannedLocation, String inMoveKind, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        TestCase.assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
        DomainModelTestUtil.updateContainerPosition(inContainerNaturalKey, inCurrentLocation, inContext);
        assertContainerPlan(inContainerNaturalKey, true, inContext);
        Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
        wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
        // TRAN_GKEY is put in the map explicitly as null rather than left out.
        wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
        // RLOD gives location type 'R' and RDSC gives 'Y'; any other move kind leaves LOC_TYPE out
        // of the update. All three containers here use RLOD.
        if (WorkInstructionMoveKind.RLOD.name().equals(inMoveKind)) {
          wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
        }
        if (WorkInstructionMoveKind.RDSC.name().equals(inMoveKind)) {
          wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
        }
        // The work instruction's location id is the container's current location, for example
        // 289A02.A for TEST0000001.
        wiValues1.put(WorkInstructionBizMetafield.LOC_ID, inCurrentLocation);
        wiValues1.put(WorkInstructionBizMetafield.MOVE_KIND, inMoveKind);
        DomainModelTestUtil.update(inWorkInstructionIKeyHolder, wiValues1, inContext);
        WorkFlowTestUtil.prepareMove(inContainerNaturalKey, inCurrentLocation, inWorkInstructionIKeyHolder, inPlannedLocation, inContext);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
        TestCase.assertNotNull(wi);
      }

      // Sends a FORM_LOGIN message with AVAL='L' for the given CHE id and only checks that some
      // response document came back.
      private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      // Each listed CHE has its kind, operating mode and pow fields overwritten before it logs in.
      // The list holds only 720, which rmgJoblist also uses.
      private void prepareRMGs(IEcn4Context inContext) {
        final String[] eqids = {"720"};
        for (String eqid : eqids) {
          Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(liftChe);
          // The enum ordinals are stored as long values, the same type used for _pow.
          Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
          Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
          Ecn4Util.setValue(liftChe, "_powRef", null);
          Ecn4Util.setValue(liftChe, "_pow", 0L);
          // Login has to come before the availability message, which is sent under the CHE's short
          // name.
          loginRMG(inContext, liftChe.getShortName());
          becomeAvailableRMG(inContext, liftChe.getShortName());
        }
      }

      private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
      }

      // Although its formId is FORM_UNAVAILABLE, this message carries AVAL='A'.
      private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      // First sends a type 2724 FORM_IDLE message with an empty joblist element and expects a
      // FORM_JOB_LIST reply. Then it sends a type 2609 message and expects a job containing
      // TEST0000001.
      private void rmgJoblist(IEcn4Context inContext, String inCheID) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        // This second request names CHE 720 directly instead of using inCheID.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//job//container[@EQID='TEST0000001']", inContext);
      }

    };
    // Boots the environment through the overridden bootstrap and then runs execute with it.
    template.initAndExecute();
  }

  // These instance fields are set when the suite is constructed, before testRailMovesFilter runs.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  // Fixed work-instruction keys. prepareWorkInstructions asserts that each one resolves to a work
  // instruction in the loaded test data.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
}
