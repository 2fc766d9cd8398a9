package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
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
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = { "xmlrdt" })
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey
            .get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey
            .get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder
            .get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder
            .get(-203975136L);

    private static final String YARD_QUEUE = "yard-Admin";

    @Test
    public void testFlipJoblistAttrib() {
        // Order matters: car, then moves referencing it, then RMG login, then the joblist request
        // that checks the result.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareRailMoves(context);
                prepareRMGs(context);
                // The CHE id must match the one logged in by prepareRMGs and the CHID hard-coded
                // in the 2609 requests.
                rmgJoblist(context, "720");
            }

            private void prepareRailMoves(IEcn4Context inContext) {
                // Load move: from yard slot R0172 to car slot MYCAR1.AB1. The car must already
                // exist, so createRailCar runs before this.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                        _workInstructionKeyHolder1,
                        WorkInstructionMoveKind.RLOD, 'Y', "R0172", 'R',
                        "MYCAR1.AB1", inContext);
                // Discharge move: from the same car slot MYCAR1.AB1 back to yard slot R0173,
                // giving the joblist one job in each direction.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2,
                        _workInstructionKeyHolder2,
                        WorkInstructionMoveKind.RDSC, 'R', "MYCAR1.AB1", 'Y',
                        "R0173", inContext);
            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID)
                    throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                        + "  <che CHID='"
                        + inCheID
                        + "'>    <joblist/>  "
                        + "</che></message>";
                // The joblist request must answer with the job list form before the per-job flip
                // attributes are checked.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']", inContext);
                // The discharge move (container 2) starts on the rail car, so the flip attribute
                // is expected on its 'from' position.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/></message>",
                        "//job//container[@EQID='TEST0000002']/../position["
                                + "@type='from'][@FLIP='Y']", inContext);

                // The load move (container 1) ends on the rail car, so the flip attribute is
                // expected on its 'to' position rather than 'from'.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='720'/></message>",
                        "//job//container[@EQID='TEST0000001']/../position["
                                + "@type='to'][@FLIP='Y']", inContext);
            }

            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                // Each listed CHE must already exist in the cache; the assertion fails the test
                // otherwise.
                final String[] eqids = { "720" };
                for (final String eqid : eqids) {
                    final Che liftChe = DomainObjectHandlerTestUtil
                            .getDomainObjectByNaturalKey(
                                    CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    // Enum fields are stored as long ordinals, so the kind and operating mode are
                    // written as ordinal values cast to long.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG
                            .ordinal());
                    Ecn4Util
                            .setValue(liftChe, "_cheOperatingMode",
                                    (long) CheOperatingMode.REQUIRE_HANDLER
                                            .ordinal());
                    // Clearing the point-of-work reference and key leaves the RMG unattached
                    // before login places it in the unassigned pool.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    loginRMG(inContext, liftChe.getShortName());
                }
            }

            private void createRailCar(IEcn4Context inContext) {
                final IBundle<Car> carIBundle = inContext.getBundleManager()
                        .getBundleByDomainObjectClass(Car.class);
                TestCase.assertNotNull(carIBundle);
                final IDomainObjectFactory<Car> carFactory = carIBundle
                        .getFactory();
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                // Global and primary keys are negative test values, kept equal here.
                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                // The entity name and car id both use MYCAR1, matching the car part of the
                // "MYCAR1.AB1" slot used by the moves.
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.OUT_TRAIN, "MYTRAIN2");
                values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
                values.put(CarBizMetafield.CAR_ID, "MYCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                // The car is flagged direction-flipped; the joblist assertions below expect
                // FLIP='Y' on the rail-side positions, which relies on this flag being set.
                values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
                XpsObject xpsCar = carFactory.createXpsObject(values);

                ITaskQueue taskQueue = new TaskQueue(inContext);
                final Car domainObject = carFactory.createDomainObject(xpsCar,
                        taskQueue);
                // The task queue must be processed before the car is added to the mapper, so that
                // the tasks queued during domain object creation have run first.
                taskQueue.process();

                // Add the car to the mapper
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(
                        inContext) {
                    @Override
                    protected void run(@NotNull
                    ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject,
                                Updater.CACHE);
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
                TestCase.assertNotNull(xpsCar);
            }

            // Logs the RMG in and makes it available in the unassigned pool.
            private void loginRMG(IEcn4Context inContext, String inCheId) {

                loginEquipment(inCheId, inContext);

                // Marks the CHE available (AVAL='A') and places it in the UNASSIGNED pool; only a
                // non-null reply is checked.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='"
                        + inCheId
                        + "'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      "
                        + "<pool name='UNASSIGNED'/>    </user>"
                        + "  </che></message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        template.initAndExecute();
    }

}
