/*
 * Tests a job-list filter loaded as an extension, and the RMG job-list request path for a rail car
 * move. The first test boots with an extension bootstrap pointed at a sample RailJobListFilter
 * source path. It turns a prepared move into a rail load, creates a CHE zone, fetches the "Rail
 * Moves" filter from the registry and asserts that it accepts the move through testAccept. The
 * second test, in its own template run, adds rail car TIPCAR1 to the cache and prepares a
 * rail-load move onto it. It then turns CHE 720 into a logged-in, available RMG and sends XML
 * requests asserting that the job list holds TEST0000001. Its helper order matters: the move names
 * the car created first, and the job list is asked for only after the login.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.extensions.impl.JobListFilterManager;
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
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * sendRequest and assertMessageRequestResponseXPath are called unqualified but not declared here,
 * so they come from this superclass chain.
 */
public class RailJobListFilterSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Container moved in both tests.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private static final Long WORK_SHIFT_KEY = -822820071L;
    /**
     * One key holder is used for the work instruction in both tests.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");

    @Test
    public void testRailJobListListFilterAccept() {
        // Each test builds its own template, so the cache state from one test is not carried into
        // the other.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // Replaces the default bootstrap for this test only, passing the sample filter's
            // source directory as a path that starts with "/../". The second test keeps the
            // default.
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new ExtensionXmlRdtTestBootstrap(getTestConfiguration(), "/../ecn4-extensions/sample/RailJobListFilter/src/com/talbero/ecn4/xmlrdt/impl/filters");
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Same prepareMove call as in the Pow suite; wi is fetched by key holder 1 right
                // after.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "331A04.C", context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                TestCase.assertNotNull(che);
                List<PointOfWork> pointOfWorkList = new ArrayList<>();

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(wi);

                //First change move kind to Rail Load
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'D'), context);
                // The move kind is written by enum name in a second update, after the fetch state
                // char 'D' has been set on the same instruction.
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.RLOD.name()), context);

                //1 create che zone so we can test
                Map<MetafieldId,Object> values = new HashMap<>();
                // Same zone as in the Pow test: rows 301 to 304 and columns 15 to 18 for both the
                // SEL and ORD ranges, on CHE_ID 50.
                values.put(CheZoneBizMetafield.CHE_ID, 50L);
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);

                DomainModelTestUtil.createNewCheZone(values, context);

                //2 create the filter
                IExtensionManager<IJobListFilter> jobListFilterManager = context.getExtensionManagerRegistry().getJobListFilterManager();
                // Looks the filter up by the name "Rail Moves" in the extension manager, with an
                // initializer built from the string "Yes". The result is checked for null before
                // use.
                IJobListFilter joblistFilter = jobListFilterManager.get("Rail Moves",
                        JobListFilterManager.createInitializer("Yes", context), context);
                TestCase.assertNotNull(joblistFilter);

                // The rail load move is accepted
                TestCase.assertTrue(testAccept(che, wi, pointOfWorkList, joblistFilter, context));
            }
        };
        // Runs the first template; its asserts fire during this call.
        template.initAndExecute();
    }

    /**
     * Sets K32's dispatch mode to MANUAL as a long ordinal, then sets the yard-Admin queue's first
     * related shift to WORK_SHIFT_KEY, in that order.
     */
    private void changePow(@NotNull Che inChe, @NotNull IEcn4Context inContext) {
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY,
                inContext);
        assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork,
                Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
        assert workQueue != null;
        DomainModelTestUtil.update(workQueue,
                Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, WORK_SHIFT_KEY), inContext);
    }

    /**
     * Takes the IJobListFilter interface because the filter comes from the extension manager. It
     * runs accept in a read action and asserts a non-null value before unboxing.
     */
    private boolean testAccept(@NotNull final Che inChe,
                               @NotNull final WorkInstruction inWorkInstruction,
                               @NotNull final List<PointOfWork> inPointOfWorkList,
                               @NotNull final IJobListFilter inTestFilter,
                               @NotNull IEcn4Context inContext) {
        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                inResult.setResultValue(inTestFilter.accept(inChe, inWorkInstruction, inPointOfWorkList));
            }
        };
        ActionResult<Boolean> actionResult = readAction.execute();
        assertNotNull(actionResult);
        assertNotNull(actionResult.getResultValue());
        return actionResult.getResultValue();
    }

    @Test
    public void testTIPRailCarJobList() {
        // Uses the default bootstrap, so no extension path is configured for this test.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {

                IEcn4Context context = inBootstrap.getContext();

                // The car must exist before prepareRailMoves, whose target position string starts
                // with its id TIPCAR1.
                createRailCar(context);

                prepareRailMoves(context);

                // The CHE is converted and logged in before the job list is requested; the
                // requests in rmgJoblist are sent from that logged-in state.
                prepareRMGs(context);

                rmgJoblist(context, "720");
            }

            private void prepareRailMoves(IEcn4Context inContext) {
                // Uses the overload that takes a move kind, here RLOD, plus the given chars and
                // strings. "TIPCAR1.AB1" names the car added in createRailCar.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _workInstructionKeyHolder1,
                        WorkInstructionMoveKind.RLOD, 'Y', "R0172", 'R', "TIPCAR1.AB1", inContext);
             }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws IOException, SAXException, XpathException {
                // The first request, message type 2724 with a joblist element, must answer with
                // formId FORM_JOB_LIST. The second, type 2609 for CHE 720, must contain a job
                // holding container TEST0000001.
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                //
                // Send the request
                //
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job//container[@EQID='TEST0000001']", inContext);
            }

            private void prepareRMGs(IEcn4Context inContext) {

                // A one-element array, so the loop converts and logs in only CHE 720.
                String[] eqids = {"720"};
                for (String eqid: eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    Assert.assertNotNull(liftChe);

                    // These four fields are written directly by name through Ecn4Util.setValue,
                    // not through DomainModelTestUtil.update. The kind and operating mode are
                    // stored as enum ordinals widened to long, _powRef is cleared and _pow is set
                    // to 0.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    // Login runs only after the fields are changed, so it happens with the CHE
                    // already set up as an RMG.
                    loginRMG(inContext, liftChe.getShortName());
                }
            }

            private void createRailCar(IEcn4Context inContext) {
                // The Car bundle supplies both the factory used to build the car and the mapper
                // used to add it.
                IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                Assert.assertNotNull(carIBundle);

                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

                Map<MetafieldId, Object> values = new HashMap<>();
                // G_KEY and P_KEY share -5001L, and ENTITY_NAME and CAR_ID share "TIPCAR1", the id
                // that the move's position string refers to.
                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "TIPCAR1");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.OUT_TRAIN, "MYTRAIN2");
                values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
                values.put(CarBizMetafield.CAR_ID, "TIPCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                values.put(CarBizMetafield.DIRECTION_FLIPPED, true);

                XpsObject xpsCar = carFactory.createXpsObject(values);

                ITaskQueue taskQueue = new TaskQueue(inContext);
                // The domain object is built against a fresh task queue. The queued tasks are
                // processed before the write action adds the object.
                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                taskQueue.process();

                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        // Adds the car to the mapper with Updater.CACHE inside a write action, so
                        // the change goes through the action framework.
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                // A failure raised inside run is reported through the result and rethrown here,
                // which fails the test.
                actionResult.throwExceptionIfExists();

                Assert.assertNotNull(xpsCar);
            }

            // Logs the CHE in first, then sends a second type 2632 message with AVAL='A' in the
            // UNASSIGNED pool. Only a non-null response is checked.
            private void loginRMG(IEcn4Context inContext, String inCheId) {

                // Login RMG equipment
                loginEquipment(inCheId, inContext);

                // Make RMG available for assignment
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='" + inCheId + "'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                // Send the request
                org.jdom.Document outputMessage = sendRequest(inputMsg, inContext);
                Assert.assertNotNull(outputMessage);

            }

            // Sends a type 2632 FORM_LOGIN message with AVAL='L' in the UNASSIGNED pool. The CHE
            // id is spliced straight into the XML string, and only a non-null response is checked.
            private void loginEquipment(final @NotNull String inEqid, IEcn4Context inContext) {

                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='" + inEqid + "'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                // Send the request
                org.jdom.Document outputMessage = sendRequest(inputMsg, inContext);
                Assert.assertNotNull(outputMessage);
            }
        };
        // Runs the second template; the helpers and XPath asserts run during this call.
        template.initAndExecute();
    }
}
