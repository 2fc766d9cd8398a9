/*
 * Drives the XmlRdt request handling end to end inside a CacheTemplate, sending XML request
 * strings as che 151 or che 720 and checking each reply with XPath. Each test builds an anonymous
 * CacheTemplate whose execute method runs its steps in a fixed order: log in, become available,
 * then get a job list or a dispatch, then change domain objects inside write actions and check
 * what reaches the che. The shared helper assertFormAfterPush wraps one update action with a
 * memorizing push sender, so a test can wait for exactly one push and then re-check the form.
 * setUp sets the push-delay system properties that the timing checks depend on. One disabled
 * method loads a large data set only to observe push timing through logging.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.cache.impl.QueuingDataSourceListener;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICarFilter;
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
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.LogUtils;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.CacheHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertFalse;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.XMLAssert;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * All tests here are in the TestNG group "xmlrdt" and reuse request helpers inherited from
 * AbstractXmlRdtCommandFormIdTest, such as sendRequest, processRequest and
 * assertMessageRequestResponseXPath. The key constants at the end of the class tie the XML CHID
 * and EQID values to the domain objects the tests look up.
 */
@Test(groups = "xmlrdt")
public class PushWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    /**
     * Runs before every test method. The base setup runs first, and the push delays are then set
     * as JVM-wide system properties, so they stay in force for any later test in the same JVM.
     */
    @Override
    @BeforeMethod
    protected void setUp() throws Exception {
        super.setUp();
        // The 3000 ms job-list push delay is shorter than the 4000 ms pause that
        // testPushJobListChanges passes to assertFormAfterPush before it makes its change.
        System.setProperty("com.talbero.ecn4.xmlrdt.JOBLIST_PUSH_DELAY", "3000");
        // JOB_PUSH_DELAY is also used in the expected-time arithmetic of testScheduledUpdates, so
        // changing this constant moves the property and that expectation together.
        System.setProperty("com.talbero.ecn4.xmlrdt.JOB_UPDATE_PUSH_DELAY", Integer.toString(JOB_PUSH_DELAY));
    }

    
    /**
     * Walks che 151 through a whole cycle: login, availability, job list, a pushed job-list
     * change, a pushed dispatch of two moves, completion of both, and a final job list. Each step
     * depends on the state the one before it leaves behind.
     */
    @Test
    public void testPushJobListChangesAndJobDispatch() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The che is switched to CheKind.FORK before any message is sent, so every form
                // that follows is produced for that kind.
                DomainModelTestUtil.convertCheKind(_cheNaturalKey, CheKind.FORK, context);
                // Prepare move WIs: TEST0000001 (331A04.C->303A16.A), TEST0000002 (331A01.C->303A12.A).
                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "331A04.C", _workInstructionKeyHolder, "303A16.A", context);
                // The key holders used here are the same instance fields that
                // assertPushJobDispatch looks up again by their raw keys, so the two moves have to
                // exist before that step runs.
                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000002"), "331A01.C", _workInstructionKeyHolder2, "303A12.A", context);

                // The message order matters. Login comes before availability, and the che has to
                // be available before a job-list request from FORM_IDLE returns FORM_JOB_LIST.
                assertLogin(context);
                assertBecomeAvailable(context);

                assertJobList(context);

                assertPushJobListChanges(context);

                assertPushJobDispatch(context);

                assertCompleteJob(context);

                assertJobListAfterJobCompletion(context);

            }


            // Sends a FORM_LOGIN message for CHID 151 with AVAL 'L'. The only check is that some
            // reply document comes back; its form is not checked here.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg= "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // The same user element as the login, but with AVAL 'A' and sent from
            // FORM_UNAVAILABLE. Only a non-null reply is checked.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg= "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Requests the job list from FORM_IDLE and expects FORM_JOB_LIST. The second message
            // of type 2609 for the same che is re-sent to confirm that the displayed message
            // contains 'No Error'.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
            }


            // Within one write action, the container is updated through its mapper with
            // Updater.ECN4 and one work instruction is removed by key. assertFormAfterPush then
            // expects one push, after which the che still shows FORM_JOB_LIST.
            private void assertPushJobListChanges(IEcn4Context inContext) throws Exception {
                AbstractAction<Void> updateAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey, inContext);
                        assertNotNull(container);
                        // The container is passed back unchanged, so this only triggers an update
                        // notification for TEST0000001 rather than changing any field.
                        inContext.getContainerMapper().update(container, Updater.ECN4);
                        WorkInstruction workInstruction =
                                DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WorkInstructionKeyHolder.get(-1126586080l).getKey(), inContext);

                        assertNotNull(workInstruction);
                        // The removed work instruction is found by a fixed key holder that is not
                        // one of the two prepared in execute, so the later dispatch of those two
                        // is not affected by this removal.
                        inContext.getWorkInstructionMapper().removeByKey(workInstruction.getKey(), Updater.ECN4);
                    }
                };

                // The 4000 ms is slept before the push sender is registered, so pushes caused by
                // the earlier steps are not counted towards the single push this check waits for.
                assertFormAfterPush(4000, updateAction,
                        "/message[@formId='FORM_JOB_LIST']",
                        "<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        inContext);
            }


            // Dispatches both prepared moves to che 151 and expects FORM_DISPATCH. Two follow-up
            // requests then check that each container appears in the che's reply.
            private void assertPushJobDispatch(IEcn4Context inContext) throws Exception {
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("151");

                // These raw keys are the same ones held by _workInstructionKeyHolder and
                // _workInstructionKeyHolder2, so this dispatches exactly the two moves prepared at
                // the start of execute.
                IKeyHolder<WorkInstruction> wi1NaturalKey= WorkInstructionKeyHolder.get(-1599022048l);
                IKeyHolder<WorkInstruction> wi2NaturalKey= WorkInstructionKeyHolder.get(-203975136l);

                assertFormAfterDispatchXpath(
                        cheNaturalKey,
                        Arrays.asList(wi1NaturalKey, wi2NaturalKey),
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

                // Each container is checked with a separate request because each XPath must match
                // on its own; one check for TEST0000001 would say nothing about TEST0000002.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
            }


            // Sends action 'C' from FORM_DISPATCH, naming both dispatched containers in one
            // message. With both completed, the reply is expected to be back at FORM_JOB_LIST with
            // 'No Error' shown.
            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                    "  <che CHID='151' action='C'>" +
                    "    <container EQID='TEST0000001'/>" +
                    "    <container EQID='TEST0000002'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // Repeats the job-list request, now sent from FORM_JOB_LIST instead of FORM_IDLE, to
            // check that the list can still be fetched after the completion.
            private void assertJobListAfterJobCompletion(IEcn4Context inContext) throws IOException, SAXException, XpathException {
                String inputMsg1 = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
            }
        };

        // Builds the cache from TestConfiguration.DEFAULT and calls the execute method above; any
        // exception thrown in execute fails the test.
        template.initAndExecute();
    }


    /**
     * Disabled by TestNG. It loads thousands of rail cars, stack statuses, work instructions and
     * ches, then times one push through log markers. It asserts only that the setup steps succeed,
     * not how long the push takes.
     */
    @Test(enabled = false)//This is not a test. This is a performance tuning tool
    public void notAtestPush100JobListChanges() {
        // Sizes of the load. Of the 11133 jobs, only the first 46 are queued, and only ches test-1
        // to test-98 of the 889 ask for a job list.
        final int totalJobs = 11133;
        final int totalRailCars = 3815;
        final int totalChes = 889;
        final int totalChesOnJoblist = 98;
        final int totalJobsOnEachJoblist = 46;
        final int totalStackStatus = 20000;
        final String chePrefix = "test-";
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();


                // Limits every job list to totalJobsOnEachJoblist (46) entries, which matches the
                // 46 work instructions that prepareWIs puts on the queue.
                System.setProperty("com.talbero.ecn4.xmlrdt.JOBLIST_COUNT", Integer.toString(totalJobsOnEachJoblist));

                // Logging is switched off before the bulk load so that the many creates do not
                // write log output. enableSomeLogging later turns selected loggers back on just
                // before the measured step.
                disableLogging();
                createRailCars(context);
                createStackStatus2(context);

                // Work instructions are created after the rail cars because each one is placed in
                // slot RC01907.AB1 on train MYTRAIN1, which the rail-car loop creates.
                prepareWIs(context);

                createChes(context);
                prepareChes(context);

                // Runs last, so that every work instruction, che and job list already exists when
                // the timed push happens.
                assertPushJobListChanges(inBootstrap);

            }

            // Builds 3815 Car objects inside a single write action. For each car, a field map is
            // turned into an XpsObject, then into a domain object, and the result is added to the
            // car mapper with Updater.CACHE.
            private void createRailCars(IEcn4Context inContext) {
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                        assertNotNull(carIBundle);
                        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                        for (int carIndex = 0; carIndex < totalRailCars; carIndex++) {
                            Map<MetafieldId, Object> values = new HashMap<>();
                            // G_KEY and P_KEY both count down from -5001, so carIndex 0 gets -5001
                            // and the last car, index 3814, gets -8815. Every car therefore has
                            // its own key.
                            values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L - carIndex);
                            values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L - carIndex);
                            values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                            // CAR_PATTERN pads the one-based index to five digits. For example,
                            // carIndex 1906 gives 1907, formatted as "RC01907", the car that
                            // prepareWIs refers to.
                            String railCarName = String.format(CAR_PATTERN, carIndex+1);

                            values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, railCarName);
                            values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                            values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
                            values.put(CarBizMetafield.CAR_ID, railCarName);
                            values.put(CarBizMetafield.SLOT, "2");
                            values.put(CarBizMetafield.TRACK, "4");
                            values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
                            XpsObject xpsCar = carFactory.createXpsObject(values);
                            // Each car gets its own TaskQueue, and process() is called before the
                            // car is added. Any tasks queued while the domain object is created
                            // are therefore run before the mapper sees the car.
                            ITaskQueue taskQueue = new TaskQueue(inContext);
                            Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                            taskQueue.process();
                            carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                        }
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
            }


            // Creates 20000 stack statuses in one write action through the inherited
            // createStackStatus, with keys -500 down to -20499 and names "AW00" up to "AW019999".
            private void createStackStatus2(IEcn4Context inContext) {
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        for (int stackStatusIndex = 0; stackStatusIndex < totalStackStatus; stackStatusIndex++) {
                            createStackStatus(-500l-stackStatusIndex, "AW0" + stackStatusIndex, inContext);
                        }
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
            }

            // log4j's getCurrentLoggers lists only loggers that already exist, so the root logger
            // is added by hand. Loggers created after this call are not covered by the loop.
            private void disableLogging() {
                List<Logger> loggers = Collections.list(LogManager.getCurrentLoggers());
                loggers.add(LogManager.getRootLogger());
                for ( Logger logger : loggers ) {
                    logger.setLevel(Level.OFF);
                }
            }

            // Turns on selected framework loggers at INFO or WARN after disableLogging has set
            // everything to OFF. The level for this class is set to WARN so that the "*** ... of
            // test" markers written by assertPushJobListChanges are visible.
            private void enableSomeLogging() {
                System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
                LogUtils.setLogLevel("com.talbero.ecn4", Level.WARN);
                LogUtils.setLogLevel("com.talbero.ecn4.cache.impl.DomainModelDataSourceListener", Level.INFO);
                LogUtils.setLogLevel("com.talbero.ecn4.cache.impl.QueuingDataSourceListener", Level.WARN);

                LogUtils.setLogLevel("com.talbero.ecn4.memory.impl.ManualJobCompletionListener", Level.INFO);
                LogUtils.setLogLevel("com.talbero.ecn4.xmlrdt.forms.JobListXmlRdtFormHandler", Level.INFO);
                LogUtils.setLogLevel("com.talbero.ecn4.xmlrdt.forms.AbstractXmlRdtFormHandler", Level.INFO);
                LogUtils.setLogLevel("com.talbero.ecn4.xmlrdt.forms.PositionOnEquipmentHelper", Level.INFO);
                LogUtils.setLogLevel("com.talbero.ecn4.xmlrdt.impl.XmlRdtPushDomainModelListener", Level.INFO);
                LogUtils.setLogLevel("com.talbero.ecn4.xmlrdt.filters.GeodeticOutboundMessageFilter", Level.WARN);
                LogUtils.setLogLevel("com.talbero.ecn4.xmlrdt.filters.DefaultPdsSerialMessageFilter", Level.INFO);
                LogUtils.setLogLevel("com.talbero.ecn4.xmlrdt.impl.XmlRdtPushDomainModelListener", Level.INFO);
                LogUtils.setLogLevel("com.talbero.ecn4.xmlrdt.states.conditions.AbstractStateTransitionCondition", Level.INFO);
                LogUtils.setLogLevel("com.talbero.ecn4.model.impl.WorkInstructionHandler", Level.INFO);
                LogUtils.setLogLevel("com.talbero.ecn4.model.impl.PositionableHandler", Level.WARN);
                LogUtils.setLogLevel("com.talbero.ecn4.model.impl.CheDSTA", Level.WARN);

                LogUtils.setLogLevel("com.talbero.ecn4.model.impl.CheHandler", Level.WARN);

                LogUtils.setLogLevel("com.talbero.ecn4.memory.impl.ManualJobCompletionListener", Level.INFO);
                LogUtils.setLogLevel("com.talbero.ecn4.memory.impl.ObjectsCacheDomainModelListener", Level.INFO);
                LogUtils.setLogLevel("com.talbero.ecn4.geodetic.impl.LocalGeodeticMessenger", Level.WARN);


                // The LOGGER markers are logged at WARN, so this line is what makes them appear
                // while other loggers stay off.
                LogUtils.setLogLevel(PushWorkFlowXmlRdtCommandFormIdSaTestSuite.class.getCanonicalName(), Level.WARN);

                LogUtils.setLogLevel("com.talbero.ecn4.core.impl.LockProvider", Level.WARN);
            }


            // Creates one container and one work instruction per job at 331A01.C. Each one is then
            // turned into an RLOD move to the same rail-car slot, and only the first
            // totalJobsOnEachJoblist jobs are attached to the "yard-Admin" work queue.
            private void prepareWIs(IEcn4Context inContext) {
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
                // This resolves to "RC01907.AB1". Car 1907 exists because totalRailCars (3815) is
                // larger than 1907.
                String railCarSlot = String.format(CAR_PATTERN, 1907)+".AB1";
                for(int jobIndex = 1; jobIndex<=totalJobs;jobIndex++) {
                    // The parts are joined as strings, not added as numbers. jobIndex 1 gives
                    // "TEST" + "10000" + "1" = "TEST100001", and jobIndex 11133 gives
                    // "TEST1000011133".
                    ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST" + 1_0000 + jobIndex);
                    // Keys run from -99999 for job 1 up to -88867 for job 11133.
                    // assertPushJobListChanges rebuilds the same keys with the same formula.
                    long gkey = -100_000 + jobIndex;

                    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, gkey, jobIndex, jobIndex, containerNaturalKey, "331A01.C");
                    WorkInstruction workInstruction =
                            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WorkInstructionKeyHolder.get(gkey).getKey(), inContext);
                    assertNotNull(workInstruction);


                    Map<MetafieldId, Object> wiValues = new HashMap<>();
                    // LOC_ID "MYTRAIN1" matches the IN_TRAIN value set on every car in
                    // createRailCars, and LOC_TYPE 'R' goes with that rail location.
                    wiValues.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.toString());
                    wiValues.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');

                    wiValues.put(WorkInstructionBizMetafield.LOC_ID, "MYTRAIN1");
                    wiValues.put(WorkInstructionBizMetafield.LOC_SLOT, railCarSlot);
                    // For jobIndex 1 to 46 the queue key is set; from 47 onwards it is null, which
                    // leaves those jobs off the queue.
                    wiValues.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, jobIndex<=totalJobsOnEachJoblist ? workQueue.getKey() : null);

                    DomainModelTestUtil.update(WorkInstructionKeyHolder.get(gkey), wiValues, inContext);
                }
            }


            // Converts che 151 to CheKind.FORK first, so the ches that WorkFlowTestUtil.createChes
            // builds from it start from that kind.
            private void createChes(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                assertNotNull(che);

                DomainModelTestUtil.convertCheKind(che.getNaturalKey(), CheKind.FORK, inContext);
                WorkFlowTestUtil.createChes(totalChes, che, inContext);

            }


            // prepareChes addresses the created ches as "test-1" to "test-889", so it relies on
            // createChes having made ches with those ids. Each che is logged in and made
            // available, and only the first 98 request a job list.
            private void prepareChes(IEcn4Context inContext) throws Exception {
                for(int i=1; i<=totalChes; i++) {
                    String cheId = chePrefix+i;
                    assertLogin(cheId, inContext);
                    assertBecomeAvailable(cheId, inContext);
                    if(i<=totalChesOnJoblist) assertJobList(cheId, inContext);
                }

            }

            // Unlike the other login helpers in this class, this one asserts the reply form: a
            // fresh login is expected to land in FORM_UNAVAILABLE.
            private void assertLogin(String inCheId, IEcn4Context inContext) throws Exception {
                String inputMsg= "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='"+inCheId+"'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            // After the availability message, the reply must be FORM_IDLE and the che's status
            // must read CheStatus.WORKING.
            private void assertBecomeAvailable(String inCheId, IEcn4Context inContext) throws Exception {
                String inputMsg= "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='"+inCheId+"'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                CheECState cheECState = che.getCheECState();
                assertEquals(CheStatus.WORKING, cheECState.getCheStatusEnum());
            }

            // Sends size='0', which with JOBLIST_COUNT set to 46 is expected to give the
            // configured count. It then checks that the che remains WORKING once it has a list.
            private void assertJobList(String inCheId, IEcn4Context inContext) throws Exception {
                String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='"+inCheId+"'>" +
                        "    <joblist size='0'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                CheECState cheECState = che.getCheECState();
                assertEquals(CheStatus.WORKING, cheECState.getCheStatusEnum());
            }


            // The first write action re-sends all 11133 work instructions through the object
            // data-source listener to load the push machinery. After a pause with logging on, a
            // second action changes one queued job, and the log markers bracket the time the
            // resulting pushes take.
            private void assertPushJobListChanges(Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The listener comes from the bootstrap, not the context, and is passed into each
                // DomainModelTestUtil.update call so that updates go through that listener.
                QueuingDataSourceListener objectDataSourceListener = inBootstrap.getObjectDataSourceListener();
                AbstractAction<Void> updateAction = new AbstractWriteAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        for(int jobIndex = 1; jobIndex<=totalJobs;jobIndex++) {
                            long gkey = -100_000 + jobIndex;
                            WorkInstruction workInstruction =
                                    DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WorkInstructionKeyHolder.get(gkey).getKey(), context);
                            assertNotNull(workInstruction);
                            // Each work instruction is converted back to an XpsObject and fed
                            // through the listener, so the change arrives as if from the data
                            // source rather than as a direct mapper update.
                            DomainModelTestUtil.update(DomainModelTestUtil.toXpsObject(workInstruction, context), objectDataSourceListener, context);
                        }
                    }
                };

                ActionResult<Void> actionResult = updateAction.execute();
                actionResult.throwExceptionIfExists();


                // Logging is re-enabled only after the bulk update and before the 4000 ms pause,
                // so output from the bulk load stays silent and output from the timed change is
                // kept.
                enableSomeLogging();
                Thread.sleep(4000);
                LOGGER.warn("*** Start of test");
                AbstractAction<Void> updateAction2 = new AbstractWriteAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                            long gkey = -100_000 + 1;
                            WorkInstruction workInstruction =
                                    DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WorkInstructionKeyHolder.get(gkey).getKey(), context);
                            assertNotNull(workInstruction);
                            // Key -99999 is job 1, one of the 46 queued jobs. Setting
                            // QUEUE_REFERENCE to null takes it off the queue, which changes the
                            // job lists of the ches that requested one.
                            DomainModelTestUtil.update(WorkInstructionKeyHolder.get(gkey), Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, null), context);
                    }
                };

                ActionResult<Void> actionResult2 = updateAction2.execute();
                actionResult2.throwExceptionIfExists();

                // Two 4000 ms waits, with a marker between them, leave time for the delayed
                // pushes, which start only after JOBLIST_PUSH_DELAY (3000 ms), to show up in the
                // log before the end marker.
                Thread.sleep(4000);

                LOGGER.warn("*** middle of test");

                Thread.sleep(4000);
                LOGGER.warn("*** end of test");
            }

        };


        template.initAndExecute();
    }



    /**
     * Creates twelve work instructions for che 151 and then checks how many job elements the list
     * holds for different size attributes and JOBLIST_COUNT values. totalCnt stays at 15
     * throughout, so the total includes jobs beyond the twelve created here.
     */
    @Test
    public void testJobListSize() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                String cheId = _cheNaturalKey.value();

                prepareValidWIs(context);
                prepareChe(context);

                // The order matters: the first three checks run with whatever JOBLIST_COUNT is
                // already set, and the last three set it to 5, 5 and 0. The property is not
                // restored afterwards.
                assertJobListWithCount0(cheId, context);
                assertJobListWithCountNegative0(cheId, context);
                assertJobListWithCount10(cheId, context);
                assertJobListWithSettings(cheId, context);
                assertJobListWithSettingsAndCount(cheId, context);
                assertJobListWithSettings0AndCount0(cheId, context);
            }

            // For i from 1 to 12, container ids are "TEST00000" + i (TEST000001 to TEST0000012)
            // and work-instruction keys are -100 + i (-99 to -88).
            private void prepareValidWIs(IEcn4Context inContext) {
                for(int i=1; i<=12; i++) {
                    ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST00000" + i);
                    long gkey = -100 + i;

                    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, gkey, i, i, containerNaturalKey, "331A01.C");
                    WorkInstruction workInstruction =
                            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WorkInstructionKeyHolder.get(gkey).getKey(), inContext);
                    assertNotNull(workInstruction);
                }
            }

            // Same login, availability and job-list steps as the other tests, but addressed
            // through _cheNaturalKey. Its value "151" also matches the CHID hardcoded in the
            // follow-up requests.
            private void prepareChe(IEcn4Context inContext) throws Exception {
                String cheId = _cheNaturalKey.value();
                assertLogin(cheId, inContext);
                assertBecomeAvailable(cheId, inContext);
                assertJobList(cheId, inContext);
            }

            private void assertLogin(String inCheId, IEcn4Context inContext) throws Exception {
                String inputMsg= "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='"+inCheId+"'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }


            private void assertBecomeAvailable(String inCheId, IEcn4Context inContext) throws Exception {
                String inputMsg= "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='"+inCheId+"'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // With no size attribute and the settings in force at the start, the list shows 6 of
            // the 15 jobs. That count of 6 is the baseline that the following checks are compared
            // against.
            private void assertJobList(String inCheId, IEcn4Context inContext) throws Exception {
                String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='"+inCheId+"'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//joblist[@totalCnt='15']", inContext);

                XmlTree outputMessage = processRequest("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", inContext);
                assertNotNull(outputMessage);
                XMLAssert.assertXpathEvaluatesTo("6", "count(//joblist/job)", outputMessage.getTreeString());
            }



            // A requested size of 0 gives the same 6 jobs as no size attribute, so 0 does not mean
            // an empty list here.
            private void assertJobListWithCount0(String inCheId, IEcn4Context inContext) throws Exception {
                String inputMsg1 = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='"+inCheId+"'>" +
                        "    <joblist size='0'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//joblist[@totalCnt='15']", inContext);

                XmlTree outputMessage = processRequest("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", inContext);
                assertNotNull(outputMessage);
                XMLAssert.assertXpathEvaluatesTo("6", "count(//joblist/job)", outputMessage.getTreeString());
            }

            // A size of '-0' is treated like 0 and gives 6 jobs. The extra check finds
            // TEST0000012, the last container created by prepareValidWIs, among the listed jobs.
            private void assertJobListWithCountNegative0(String inCheId, IEcn4Context inContext) throws Exception {
                String inputMsg1 = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='"+inCheId+"'>" +
                        "    <joblist size='-0'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//joblist[@totalCnt='15']", inContext);

                XmlTree outputMessage = processRequest("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", inContext);
                assertNotNull(outputMessage);
                XMLAssert.assertXpathEvaluatesTo("6", "count(//joblist/job)", outputMessage.getTreeString());

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//container[@EQID='TEST0000012']", inContext);
            }

            // An explicit size of 10 overrides the default of 6, so 10 of the 15 jobs are listed.
            private void assertJobListWithCount10(String inCheId, IEcn4Context inContext) throws Exception {
                String inputMsg1 = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='"+inCheId+"'>" +
                        "    <joblist size='10'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//joblist[@totalCnt='15']", inContext);

                XmlTree outputMessage = processRequest("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", inContext);
                assertNotNull(outputMessage);
                XMLAssert.assertXpathEvaluatesTo("10", "count(//joblist/job)", outputMessage.getTreeString());
            }

            // Sets JOBLIST_COUNT to 5 with no size attribute, so the configured count takes effect
            // and 5 jobs are listed.
            private void assertJobListWithSettings(String inCheId, IEcn4Context inContext) throws Exception {
                System.setProperty("com.talbero.ecn4.xmlrdt.JOBLIST_COUNT", "5");
                String inputMsg1 = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='"+inCheId+"'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//joblist[@totalCnt='15']", inContext);

                XmlTree outputMessage = processRequest("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", inContext);
                assertNotNull(outputMessage);
                XMLAssert.assertXpathEvaluatesTo("5", "count(//joblist/job)", outputMessage.getTreeString());
            }

            // The requested size of 1 wins over the configured count of 5, so 1 job is listed.
            private void assertJobListWithSettingsAndCount(String inCheId, IEcn4Context inContext) throws Exception {
                System.setProperty("com.talbero.ecn4.xmlrdt.JOBLIST_COUNT", "5");
                String inputMsg1 = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='"+inCheId+"'>" +
                        "    <joblist size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//joblist[@totalCnt='15']", inContext);

                XmlTree outputMessage = processRequest("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", inContext);
                assertNotNull(outputMessage);
                XMLAssert.assertXpathEvaluatesTo("1", "count(//joblist/job)", outputMessage.getTreeString());
            }

            // With a configured count of 0 and a requested size of 0 the whole job list is returned.
            private void assertJobListWithSettings0AndCount0(String inCheId, IEcn4Context inContext) throws Exception {
                System.setProperty("com.talbero.ecn4.xmlrdt.JOBLIST_COUNT", "0");
                String inputMsg1 = "<message type='2724' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='"+inCheId+"'>" +
                        "    <joblist size='0'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='151'/></message>",
                        "//joblist[@totalCnt='15']", inContext);

                XmlTree outputMessage = processRequest("<message type='2609'  MSID='8'>  <che CHID='151'/></message>", inContext);
                assertNotNull(outputMessage);
                // 15 is the same value as totalCnt, so here the job list and the total agree.
                XMLAssert.assertXpathEvaluatesTo("15", "count(//joblist/job)", outputMessage.getTreeString());
            }

        };


        template.initAndExecute();
    }



    /**
     * Dispatches one move to che 720 and then makes two separate domain changes, one to the work
     * instruction and one to its container. Each change is expected to produce one push, while the
     * che's form stays FORM_EMPTY_TO_ORIGIN.
     */
    @Test
    public void testPushJobChanges() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                assertLogin(context);

                assertBecomeAvailable(context);

                assertReceiveJob(context);

                assertWorkInstructionModelUpdates(context);

                assertContainerModelUpdates(context);

            }


            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg= "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }


            // This availability message has no pool element, unlike the che 151 version; only a
            // non-null reply is checked.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg= "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }


            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");

                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();

                // The move is prepared inside this step and uses the shared
                // _workInstructionKeyHolder, which the later update steps look up again.
                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "331A04.C", _workInstructionKeyHolder, "303A14.A", inContext);
                keyHolders.add(_workInstructionKeyHolder);

                // Dispatch goes straight through DispatchRequestProcessor with a null last
                // argument instead of a che message. The follow-up request then shows whether the
                // che received the job.
                dispatchRequestProcessor.dispatch(cheNaturalKey, keyHolders, null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
            }


            // Writes LOC_SLOT "303A14.A" to the dispatched work instruction. A single push is
            // expected, and the che is expected to remain in FORM_EMPTY_TO_ORIGIN.
            private void assertWorkInstructionModelUpdates(IEcn4Context inContext) throws Exception {
                final String positionUpdate = "303A14.A";
                AbstractAction<Void> updateAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        WorkInstruction workInstruction =
                                DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder.getKey(), inContext);

                        assertNotNull(workInstruction);
                        DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, positionUpdate), inContext);
                    }
                };

                assertFormAfterPush(2000, updateAction,
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        inContext);
            }


            // Changes only the container's LINE_OPERATOR field. Even this non-position change to
            // the container of the dispatched job is expected to cause one push to che 720.
            private void assertContainerModelUpdates(IEcn4Context inContext) throws Exception {
                AbstractWriteAction<Void> updateAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey, inContext);
                        assertNotNull(container);
                        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "APL"), inContext);
                    }
                };

                assertFormAfterPush(2000, updateAction,
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        inContext);
            }
        };

        template.initAndExecute();
    }

    
    
    /**
     * Schedules alternating client pings and cache-level work-instruction updates for che 720
     * through pushDelayedTask. It then checks that LAST_RESPONSE_TIME falls within 200 ms of the
     * expected push time.
     */
    @Test
    public void testScheduledUpdates() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                doLogin(context);

                doBecomeAvailable(context);

                doReceiveJob(context);

                assertWorkInstructionModelUpdates(context);

            }

            private void doLogin(IEcn4Context inContext) throws Exception {
                String inputMsg= "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }


            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg= "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }


            private void doReceiveJob(IEcn4Context inContext) throws Exception {
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");

                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();

                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "331A04.C", _workInstructionKeyHolder, "303A14.A", inContext);
                keyHolders.add(_workInstructionKeyHolder);

                dispatchRequestProcessor.dispatch(cheNaturalKey, keyHolders, null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertWorkInstructionModelUpdates(IEcn4Context inContext) throws Exception {
                // An empty anonymous subclass is enough here, because the test only needs the
                // inherited pushDelayedTask scheduler, not any listener behaviour.
                final AbstractXmlRdtPushListener pushListener = new AbstractXmlRdtPushListener(inContext) {};

                int nextEventTime = 0;

                // Traced: nextEventTime becomes 300, then UserPing1 gets 600, DomainUpdate1 900,
                // UserPing2 1200 (also stored in diffToUserPing2) and DomainUpdate2 1500. Every
                // step adds 300.
                int diffToUserPing1 = 300;
                nextEventTime += diffToUserPing1;

                Runnable userPingRunnable = getUserPingRunnable(inContext);
                pushListener.pushDelayedTask(userPingRunnable, CHE_720_NATURAL_KEY, nextEventTime += diffToUserPing1, "UserPing1", "UserPing1");

                Runnable domainUpdateTask1 = getDomainUpdateTask(POSITION_UDDATE_1, inContext);
                pushListener.pushDelayedTask(domainUpdateTask1, CHE_720_NATURAL_KEY, nextEventTime += diffToUserPing1, "DomainUpdate1", "DomainUpdate1");

                // The compound assignment both advances nextEventTime to 1200 and stores 1200, so
                // diffToUserPing2 holds an absolute offset, not a difference.
                int diffToUserPing2 = nextEventTime += 300;
                Runnable userPingRunnable2 = getUserPingRunnable(inContext);
                pushListener.pushDelayedTask(userPingRunnable2, CHE_720_NATURAL_KEY, diffToUserPing2, "UserPing2", "UserPing2");

                Runnable domainUpdateTask2 = getDomainUpdateTask(POSITION_UDDATE_2, inContext);
                pushListener.pushDelayedTask(domainUpdateTask2, CHE_720_NATURAL_KEY, nextEventTime += diffToUserPing1, "DomainUpdate2", "DomainUpdate2");


                // Traced: 1200 + 1000 + now, i.e. 2200 ms after this line runs. It is measured
                // from UserPing2, not from the later DomainUpdate2 at 1500.
                long expectedLastJobPush = diffToUserPing2 + JOB_PUSH_DELAY + System.currentTimeMillis();

                // 1200 + 1000 + 300 = 2500 ms, which is 300 ms after the expected push time, so
                // the push should be recorded before the state is read.
                int waitTime = diffToUserPing2 + JOB_PUSH_DELAY + 300;
                CacheHelper.sleepMillis(waitTime);


                // The read happens after the sleep, so it returns whatever response time was last
                // written by then. With the 200 ms tolerance, the value must lie strictly between
                // 2000 and 2400 ms after the base time.
                long lastResponseTime = (long) XmlRdtHelper.getStateAttribute(CHE_720_NATURAL_KEY, StateAttributeKey.LAST_RESPONSE_TIME, inContext);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
                long toleranceInMs = 200;
                assertTrue(String.format("Expected update at %s but was %s", simpleDateFormat.format(expectedLastJobPush), simpleDateFormat.format(lastResponseTime)),
                        lastResponseTime < expectedLastJobPush+toleranceInMs && lastResponseTime > expectedLastJobPush-toleranceInMs);

            }


            // The ping re-sends the current-state request and checks FORM_EMPTY_TO_ORIGIN at the
            // moment the scheduled task runs.
            private Runnable getUserPingRunnable(IEcn4Context inContext) {
                return new Runnable() {
                    @Override
                    public void run() {
                        try {
                            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                                    "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                        } catch (IOException | SAXException | XpathException e) {
                            // Runnable.run cannot declare checked exceptions, so the three checked
                            // exceptions are printed instead of thrown; assertion errors are not
                            // caught here.
                            e.printStackTrace();
                        }
                    }
                };
            }


            // Each call returns a task that, when run, opens its own write action and sets the
            // shared work instruction's LOC_SLOT to the given position.
            private Runnable getDomainUpdateTask(String inPosition, IEcn4Context inContext) {
                return new Runnable() {
                    @Override
                    public void run() {
                        AbstractAction<Void> updateAction = new AbstractWriteAction<Void>(inContext) {
                            @Override
                            protected void run(ActionResult<Void> inResult) {
                                WorkInstruction workInstruction =
                                        DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder.getKey(), inContext);

                                assertNotNull(workInstruction);
                                // This overload passes Updater.CACHE, unlike the tests that update
                                // LOC_SLOT without naming an updater.
                                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, inPosition), Updater.CACHE, inContext);
                            }
                        };
                        updateAction.execute();
                    }
                };
            }
        };


        template.initAndExecute();
    }





    /**
     * Dispatches a job to che 720, changes its LOC_SLOT, and then compares the che's state before
     * and after. The saved LAST_RESPONSE is expected to be the comparable form, with no age
     * attribute in it.
     */
    @Test
    public void testAbortJobPushUpdatesWhenOnlyAgeAttributeChanges() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                assertLogin(context);

                assertBecomeAvailable(context);

                assertReceiveJob(context);

                assertAbortingJobPushUpdatesWhenOnlyAgeAttributeChanges(context);

            }


            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg= "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }


            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg= "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }


            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");

                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();

                WorkFlowTestUtil.prepareMove(ContainerNaturalKey.get("TEST0000001"), "331A04.C", _workInstructionKeyHolder, "303A14.A", inContext);
                keyHolders.add(_workInstructionKeyHolder);

                dispatchRequestProcessor.dispatch(cheNaturalKey, keyHolders, null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
            }



            private void assertAbortingJobPushUpdatesWhenOnlyAgeAttributeChanges(IEcn4Context inContext) throws Exception {
                final String positionUpdate = "303A14.A";
                final CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
                AbstractAction<Void> updateAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        WorkInstruction workInstruction =
                                DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder.getKey(), inContext);

                        assertNotNull(workInstruction);
                        DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, positionUpdate), inContext);
                    }
                };

                // The state is captured before assertFormAfterPush runs the update, so it can be
                // compared with the state after the push.
                XmlTree beforePushUpdatesXmlTree = XmlRdtHelper.getCurrentState(cheNaturalKey, inContext);
                String messageBeforeModelChanges = beforePushUpdatesXmlTree.getTreeString();


                assertFormAfterPush(4000, updateAction,
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        inContext);

                XmlTree responseXmlTree = XmlRdtHelper.getCurrentState(cheNaturalKey, inContext);
                String messageAfterModelChanges = responseXmlTree.getTreeString();
                // The full tree strings must differ, which shows that the update did reach the
                // che's state.
                assertFalse(messageAfterModelChanges.equals(messageBeforeModelChanges));

                // getComparableTreeString is the form that has no " age=" in it, and LAST_RESPONSE
                // is expected to equal it exactly. So what gets stored for comparison leaves the
                // job age out.
                String comparableResponseMessage = responseXmlTree.getComparableTreeString();
                String lastResponseMessage = XmlRdtHelper.getStateAttribute(cheNaturalKey, StateAttributeKey.LAST_RESPONSE, "", inContext);

                assertFalse(comparableResponseMessage.contains(JOB_AGE_ATTRIBUTE));
                assertEquals(lastResponseMessage, comparableResponseMessage);

            }
        };

        template.initAndExecute();
    }



    /**
     * Creates 12000 rail cars and then times two lookups of "RC01907": one by a filter over all
     * cars, and one through PositionableHandler.getCarByID. The indexed lookup must take fewer
     * milliseconds than the filter.
     */
    @Test(enabled = true)
    public void testGetRailCarIndexer() {
        final int totalRailCars = 12_000;
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                createRailCars(context);
                // The two-second pause comes after the cars are added and before they are looked
                // up.
                TimeUnit.SECONDS.sleep(2);




                AbstractReadAction<Void> readAction = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        long filterStartingTimeInMillis = System.currentTimeMillis();
                        // The filter compares car ids one by one until it finds a match, so the
                        // time depends on where "RC01907" is in the scan.
                        Car railCarByFilter = context.getCarMapper()
                                .getFirstByFilter((ICarFilter) inCandidate -> "RC01907".equals(inCandidate.getCarId()));
                        long filterFoundInMillis = System.currentTimeMillis() - filterStartingTimeInMillis;

                        assertNotNull(railCarByFilter);
                        LOGGER.info(String.format("Filter found Railcar %s in millis %s", railCarByFilter.toLogString(), filterFoundInMillis));

                        long indexerStartingTimeInMillis = System.currentTimeMillis();
                        Car railCarByIndexer = new PositionableHandler(context).getCarByID("RC01907");
                        long indexerFoundInMillis = System.currentTimeMillis() - indexerStartingTimeInMillis;

                        assertNotNull(railCarByIndexer);
                        LOGGER.info(String.format("Indexer found Railcar %s in millis %s", railCarByIndexer.toLogString(), indexerFoundInMillis));

                        // Both timings are whole milliseconds from System.currentTimeMillis, and
                        // the indexer's time must be strictly below the filter's.
                        assertLessThan("Indexer is not faster than Filter!", indexerFoundInMillis, filterFoundInMillis);
                    }
                };
                ActionResult actionResult= readAction.execute();
                actionResult.throwExceptionIfExists();

            }

            // Same car construction as in the disabled load test, with the same field values and
            // TaskQueue handling, but for this test's 12000 cars.
            private void createRailCars(IEcn4Context inContext) {
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                        assertNotNull(carIBundle);
                        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                        for (int carIndex = 0; carIndex < totalRailCars; carIndex++) {
                            Map<MetafieldId, Object> values = new HashMap<>();
                            // Here the keys count up from -5001, so the 12000 cars get -5001 up to
                            // 6998, while RC00001 to RC12000 give the names.
                            values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L + carIndex);
                            values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L + carIndex);
                            values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                            String railCarName = String.format(CAR_PATTERN, carIndex+1);
                            values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, railCarName);
                            values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                            values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
                            values.put(CarBizMetafield.CAR_ID, railCarName);
                            values.put(CarBizMetafield.SLOT, "2");
                            values.put(CarBizMetafield.TRACK, "4");
                            values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
                            XpsObject xpsCar = carFactory.createXpsObject(values);
                            ITaskQueue taskQueue = new TaskQueue(inContext);
                            Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                            taskQueue.process();
                            carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                        }
                    }
                };
                ActionResult<Void> actionResult= testAction.execute();
                actionResult.throwExceptionIfExists();
            }

        };
        template.initAndExecute();
    }


    /**
     * Used by every push check. It waits inDelay ms, registers a
     * MemorizingXmlRdtPushMessageSender, runs the update action, waits for exactly one recorded
     * push message, and then sends inClientMsgPing and checks inXpathString against the reply.
     */
    private void assertFormAfterPush(long inDelay, @NotNull AbstractAction<Void> inUpdateAction, @NotNull String inXpathString, @NotNull String inClientMsgPing, @NotNull IEcn4Context inContext) throws IOException, SAXException, InterruptedException, XpathException {
        // The sleep happens before the sender is registered, so pushes still pending from earlier
        // steps can go out first and are not recorded.
        Thread.sleep(inDelay);
        IXmlRdtManager xmlRdtManager =  inContext.getXmlRdtManager();
        MemorizingXmlRdtPushMessageSender xmlrdtListener = new MemorizingXmlRdtPushMessageSender();
        try {
            xmlRdtManager.addXmlRdtPushMessageSender(xmlrdtListener);

            ActionResult<Void> actionResult = inUpdateAction.execute();
            // A failure inside the update action is rethrown here, before any waiting. The finally
            // block still removes the sender.
            actionResult.throwExceptionIfExists();

            // The check is for exactly one recorded message, so zero messages and two messages
            // both read as not yet occurred.
            Ecn4Util.waitForEvent(new IEventCheck() {
                @Override
                public boolean eventOccured() {
                    //there should be 1 push message:
                    boolean result = xmlrdtListener.getMessages().size() == 1;
                    return result;
                }
            }, 100, 500);

            assertMessageRequestResponseXPath(inClientMsgPing, inXpathString, inContext);
        } finally {
            // The sender is removed even on failure, so it does not stay registered on the
            // context's XmlRdt manager and keep recording pushes from later steps.
            xmlRdtManager.removeXmlRdtPushMessageSender(xmlrdtListener);
        }
    }


    /**
     * "151" is the CHID used in the messages of testPushJobListChangesAndJobDispatch and
     * testJobListSize.
     */
    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("151");
    /**
     * "720" is the CHID used in the messages of the dispatch, scheduled-update and age tests.
     */
    private static final CheNaturalKey CHE_720_NATURAL_KEY = CheNaturalKey.get("720");
    private static final String POSITION_UDDATE_1 = "303A12.A";
    private static final String POSITION_UDDATE_2 = "303A10.A";
    /**
     * Shared by setUp, where it becomes JOB_UPDATE_PUSH_DELAY, and by the expected-time arithmetic
     * in testScheduledUpdates.
     */
    private static final int JOB_PUSH_DELAY = 1000;
    private final ContainerNaturalKey _containerNaturalKey = ContainerNaturalKey.get("TEST0000001");
    /**
     * The same raw key that assertPushJobDispatch passes as wi1NaturalKey.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder= WorkInstructionKeyHolder.get(-1599022048l);
    /**
     * The leading space makes this match only an attribute named exactly age. For example, "
     * stage=" would not contain it.
     */
    private static final String JOB_AGE_ATTRIBUTE = " age=";
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2= WorkInstructionKeyHolder.get(-203975136l);
    /**
     * Five-digit, zero-padded car ids: index 7 formats as "RC00007" and 12000 as "RC12000".
     */
    private static final String CAR_PATTERN = "RC%05d";
    private static final Logger LOGGER = Logger.getLogger(PushWorkFlowXmlRdtCommandFormIdSaTestSuite.class);
}
