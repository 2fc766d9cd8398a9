/*
 * Exercises the bootstrap that brings an application context up and tears it down in a standalone
 * test setup. Most tests go through CacheTemplate: they supply an execute callback that receives
 * the bootstrap once initAndExecute has set it up. Some also override createBootStrap to return an
 * Ecn4TestBootstrap whose populateDataSource pushes extra XpsObjects into the test data source
 * before the domain model is populated. Other tests subclass Ecn4Bootstrap directly, stub out
 * steps with empty overrides and assert LifeCycleState around each context hook, which pins down
 * the order in which init and destroy move the context through INITIALIZING, RUNNING, TERMINATING
 * and UNKNOWN. Expected errors are run inside a LoggingSuppressor scoped to one class, and system
 * properties set by the tests steer the yard scope check and the illegal-reference setting.
 */
package com.talbero.ecn4;

import com.talbero.ecn4.cache.api.IStatusListener;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.impl.ECN4TestDataSource;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.impl.IncrementingPKeyGenerator;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;
import com.talbero.xpscache.util.CacheHelper;

import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 * Tests specific to standalone servers.
 */
@Test(groups = "core")
public class Ecn4BootstrapSaTestSuite extends Ecn4TestCase {

    /**
     * Expects the che found under natural key "54" in the login-validate configuration to exist
     * and to report WORKING through its EC state once the bootstrap has loaded the data.
     */
    public
    @Test
    void testSettingChesUnavailable() {
        // The configuration passed to the template selects the settings and data the bootstrap
        // loads; initAndExecute drives the bootstrap and then hands it to execute below.
        CacheTemplate template = new CacheTemplate(TestConfiguration.LOGIN_VALIDATE_UNIT_TEST) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                IEcn4Context ecn4Context = inBootstrap.getContext();
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
                // The lookup can return null when no che has that natural key, so the not-null
                // check must come before the status is read.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, ecn4Context);
                assertNotNull(che);
                // The status comes from the che's separate EC state object, not from the che
                // itself, so this also checks that the two were linked during loading.
                assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
            }
        };
        template.initAndExecute();
    }

    /**
     * Turns almost every init and destroy step into a no-op so that only the context lifecycle
     * runs. Each of the four context hooks asserts the state before and after delegating to super,
     * so the test fails if the bootstrap calls them out of order or if a super call stops changing
     * the state.
     */
    public
    @Test
    void testSetLifeCycleState() {
        // Tracing LifeCycleState transition within a successful bootstrap

        Ecn4Bootstrap bootstrap = new Ecn4Bootstrap(RunMode.TEST) {

            // Removing the property before returning its name makes sure no value left by an
            // earlier test is picked up, so the bootstrap has to fall back to
            // getSettingsFallbackFile.
            @Override
            protected String getSettingsSystemProperty() {
                System.getProperties().remove("unknown.property");
                return "unknown.property";
            }

            @Override
            @NotNull
            protected String getSettingsFallbackFile() {
                // The fallback points at the default test configuration's settings file, so init
                // can find settings here, unlike testSettingsAvailable, where the same lookup is
                // sent to a missing file.
                return TestConfiguration.DEFAULT.getSettingsFile();
            }

            // avoid MBeans being actually registered (incl complaints)

            @Override
            protected void registerMBeans() {
            }

            // These empty overrides keep init from running the messaging and geodetic service
            // setup, which this lifecycle-only test does not need.
            @Override
            protected void initializeMuleService() {
            }

            @Override
            protected void initializeStandardMessenger() {

            }

            @Override
            protected void initializeGeodeticManager() {

            }

            // invoked by the bootstrap when it has just created the context

            @Override
            protected void initContext() {
                // A null context before super.initContext shows that this hook is where the
                // context is created; if an earlier step created it, this assertion would fail.
                assertNull(getContext());
                super.initContext(); // performs the actual context creation and bi-directional wiring
                assertEquals("once the context is initialized by the bootstrap, the context must immediately be flaged as being in INIT state",
                        LifeCycleState.INITIALIZING, getContext().getLifeCycleState());
            }

            // do-nothing steps
            @Override
            protected void lookupCaches() {
            }

            @Override
            protected void populateNetworkNodes() {
            }

            @Override
            protected void verifyExistingEcn4Daemon() {
            }

            @Override
            protected void populateDataSource() {
            }

            @Override
            protected void populateDomainModel() {
            }

            @Override
            protected void populateYardModel() {
            }

            @Override
            protected void registerListeners() {
            }

            @Override
            protected void initDomainManagers() {
            }

            @Override
            protected void activateCaches() {
            }

            @Override
            protected void initializeDomainModelIndexers() {
            }


            // invoked by the bootstrap when all initialization has been performed and just before it exits

            @Override
            protected void completeContext() {
                // All steps between initContext and completeContext are stubbed, so the state must
                // still be the INITIALIZING value that initContext left.
                assertEquals(LifeCycleState.INITIALIZING, getContext().getLifeCycleState());

                super.completeContext(); // performs the actual completion
                assertEquals("once the context is completed and the bootstrap process is over, the context must be flaged as being RUNNING",
                        LifeCycleState.RUNNING, getContext().getLifeCycleState());
            }


            // do-nothing steps
            @Override
            protected void postInit() {
            }

            // invoked by the bootstrap when it starts destroying

            @Override
            protected void startDestruction() {
                // Destruction is only expected to begin on a context that completeContext moved to
                // RUNNING.
                assertEquals(LifeCycleState.RUNNING, getContext().getLifeCycleState());

                super.startDestruction();
                assertEquals("once the bootstrap destruction has begun, the context must be flaged as being TERMINATING",
                        LifeCycleState.TERMINATING, getContext().getLifeCycleState());
            }

            // do-nothing steps
            @Override
            protected void destroyDomainManagers() {
            }

            @Override
            protected void destroyCaches() {
            }

            @Override
            protected void unregisterListeners() {
            }

            // invoked by the bootstrap when all objects have been destroyed and just before it exits

            @Override
            protected void completeDestruction() {
                // completeDestruction must see the TERMINATING state set by startDestruction, with
                // the stubbed destroy steps in between changing nothing.
                assertEquals(LifeCycleState.TERMINATING, getContext().getLifeCycleState());

                super.completeDestruction(); // actually sets the context to the UNKNOWN state
                assertEquals("once the bootstrap destruction is over, the context must be flaged as being UNKNOWN",
                        LifeCycleState.UNKNOWN, getContext().getLifeCycleState());
            }
        };

        // init has to reach completeContext for the state to be RUNNING here; an exception from
        // any hook's assertion would propagate out of init and fail the test.
        bootstrap.init();
        // A reference to the context is kept so that its state can still be read after destroy;
        // the cast assumes the bootstrap creates the concrete Ecn4Context.
        Ecn4Context ecn4Context = (Ecn4Context) bootstrap.getContext();
        assertEquals(LifeCycleState.RUNNING, ecn4Context.getLifeCycleState());

        bootstrap.destroy();
        assertEquals(LifeCycleState.UNKNOWN, ecn4Context.getLifeCycleState());
    }

    /**
     * Sends the settings lookup to a fallback file that cannot be found and requires init to throw
     * IllegalStateException; an exception of any other type escapes the catch and fails the test.
     */
    public
    @Test
    void testSettingsAvailable() {
        Ecn4Bootstrap bootstrap = new Ecn4Bootstrap(RunMode.TEST) {

            @Override
            protected String getSettingsSystemProperty() {
                // The same removal as in testSetLifeCycleState forces the fallback path, which
                // here leads to the missing file.
                System.getProperties().remove("unknown.property");
                return "unknown.property";
            }

            @Override
            @NotNull
            protected String getSettingsFallbackFile() {
                return "/unknown_settings.xml";
            }

            // invoked by the bootstrap when it has just created the context

            @Override
            protected void initContext() {
                // The context hook still asserts INITIALIZING, so if init reaches it before the
                // settings failure, context creation is checked on the way.
                assertNull(getContext());
                super.initContext(); // performs the actual context creation and bi-directional wiring
                assertEquals("once the context is initialized by the bootstrap, the context must immediately be flaged as being in INIT state",
                        LifeCycleState.INITIALIZING, getContext().getLifeCycleState());
            }

            // avoid MBeans being actually registered (incl complaints)

            @Override
            protected void registerMBeans() {
            }

        };

        // fail only runs if init returns normally; an IllegalStateException thrown by init skips
        // it and is ignored, and that is the expected outcome.
        try {
            bootstrap.init();
            fail("init must fail if settings file cannot be found");
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Walks every bundle and calls its mapper's getByKey outside any read action, expecting each
     * call to be refused with an IllegalStateException carrying one exact message. The key value
     * plays no part in the assertion, and if there are no bundles the loop passes without checking
     * anything.
     */
    public
    @Test
    void testGetByKeyNeedReadAccess() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                IEcn4Context ecn4Context = inBootstrap.getContext();

                for (IBundle<? extends IDomainObject> bundle : ecn4Context.getBundleManager().getAllBundles()) {
                    IDomainObjectMapper<? extends IDomainObject> objectMapper = bundle.getMapper(ecn4Context);

                    try {
                        objectMapper.getByKey(0L);
                        // The failure message names the bundle's table through XpsDbManagerId, so
                        // a failing run shows which mapper skipped the permission check.
                        fail(String.format("Domain Object Mapper for %s must require read permission!",
                                XpsDbManagerId.getTableName(bundle.getTableId())));
                    } catch (IllegalStateException ise) {
                        // The message is compared exactly, so changing the wording of the mapper's
                        // permission error breaks this test.
                        assertEquals("Read permission must have been granted!", ise.getMessage());
                    }
                }
            }
        };

        template.initAndExecute();
    }

    /**
     * Stubs most init steps and makes registerListeners throw after it attaches a status listener.
     * The test expects the same NullPointerException to reach the caller of initAndExecute, and
     * expects the last node status seen by the listener to be SHUTDOWN.
     */
    public
    @Test
    void testErrorInInitSetsFailedStatus() {
        // Declared final so that both the anonymous bootstrap and the logging suppressor can
        // capture the same listener instance.
        final LastStatusListener lastStatusListener = new LastStatusListener();
        final Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap() {

            @Override
            protected void populateDataSource() {
            }

            @Override
            protected void populateDomainModel() {
            }

            @Override
            protected void initializeDomainModelIndexers() {
            }

            @Override
            protected void populateYardModel() {
            }

            @Override
            protected void registerMBeans() {
            }

            @Override
            protected void initializeMuleService() {
            }

            @Override
            protected void initializeGarbageCollector() {
            }

            @Override
            protected void initializeCheLogOutTask() {
            }

            @Override
            protected void initializeStandardMessenger() {
            }

            @Override
            protected void initializeGeodeticManager() {
            }

            @Override
            protected void registerListeners() {
                // The listener is added before the throw so that it sees the status updates the
                // bootstrap sends while handling the failed init; added afterwards, it would never
                // be reached.
                getContext().getStatusManager().addListener(lastStatusListener);
                // The exception carries NPE_MESSAGE so the catch below can tell this deliberate
                // failure from any other NullPointerException.
                throw new NullPointerException(NPE_MESSAGE);
            }

            @Override
            protected void initDomainManagers() {
            }

            @Override
            protected void activateCaches() {
            }

            @Override
            protected void completeContext() {
            }

            @Override
            protected void unregisterMBeans() {
            }

            @Override
            protected void destroyDomainManagers() {
            }

            @Override
            protected void completeDestruction() {
            }

        };

        // Runs the template inside a suppressor scoped to CacheTemplate, so the error that class
        // meets during the failed init is handled there.
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(CacheTemplate.class) {

            @Override
            protected void execute() {
                // execute is empty because the failure has to come from the bootstrap's init, not
                // from the test body.
                final CacheTemplate template = new CacheTemplate() {

                    @Override
                    protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                        // do nothing
                    }
                };

                try {
                    // The prebuilt bootstrap is passed in so that the template uses the overridden
                    // steps above instead of creating its own bootstrap.
                    template.initAndExecute(bootstrap);
                    fail("should have thrown exception");
                } catch (NullPointerException npe) {
                    assertEquals(NPE_MESSAGE, npe.getMessage());
                    // Only the last status update is kept, so this checks the final state the node
                    // reached after the failure was handled.
                    assertEquals(NodeStatus.SHUTDOWN, lastStatusListener.getLastState());
                }
            }
        };

        loggingSuppressor.initAndExecute();
    }

    /**
     * Sets the yard scope property to a name that cannot match and clears it in a finally block,
     * so later tests do not inherit the bad value even when the check fails.
     */
    public
    @Test
    void testPopulateYardModel() {
        // use a wrong yard name so that the bootstrap yard check fails
        System.setProperty("com.talbero.shared.cache.scope.YRD", "this is not a yard name");
        try {
            doTestPopulateYardModel();
        } finally {
            System.clearProperty("com.talbero.shared.cache.scope.YRD");
        }
    }

    /**
     * Stubs the domain model, indexers, MBeans, messaging, listeners, domain managers and cache
     * activation, but leaves the data source and yard model steps in place so the yard name check
     * still runs. init must fail with a message containing "Yard name mismatch", and destroy is
     * then called on the partly initialized bootstrap.
     */
    private void doTestPopulateYardModel() {
        Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap(TestConfiguration.DEFAULT) {
            @Override
            protected void populateDomainModel() {
            }

            @Override
            protected void initializeDomainModelIndexers() {
            }

            @Override
            protected void registerMBeans() {
            }

            @Override
            protected void initializeMuleService() {
            }

            @Override
            protected void registerListeners() {

            }

            @Override
            protected void initDomainManagers() {

            }

            @Override
            protected void activateCaches() {

            }
        };

        try {
            bootstrap.init();
            fail("init must fail if yard name and ECN4 cache scope are different");
        } catch (IllegalStateException ise) {
            // assertContains matches a substring, so extra detail in the message, such as the two
            // names compared, does not break the test.
            assertContains("Yard name mismatch", ise.getMessage());
        }
        // destroy runs after a failed init, so the teardown steps must cope with a bootstrap that
        // never completed its context.
        bootstrap.destroy();
    }

    /**
     * Uses the test configuration whose data source supports mockInsert, adds two ches and one EC
     * state after startup, then checks the lookups. Che two is inserted without a matching EC
     * state and must not be found, while che one, inserted together with an EC state under the
     * same key, must be found along with that EC state.
     */
    public
    @Test
    void testHandleMissingComponent() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void populateDataSource() {
                        super.populateDataSource();
                    }
                };
            }

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();

                // The inserts happen after init has finished, so they go through the running data
                // source instead of the initial population.
                addEntityToDomainModel(inBootstrap);

                // check we have the biz refs
                assertNull(DomainObjectHandlerTestUtil.getDomainObjectByKey(Che.class, CHE_TWO_NATURAL_KEY, context));
                assertNotNull(DomainObjectHandlerTestUtil.getDomainObjectByKey(Che.class, CHE_ONE_NATURAL_KEY, context));
                assertNotNull(DomainObjectHandlerTestUtil.getDomainObjectByKey(CheECState.class, CHE_ONE_NATURAL_KEY, context));

            }
        };

        // The suppressor is scoped to TaskQueue, the class that handles the queued work for the
        // inserted objects.
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(TaskQueue.class) {

            @Override
            protected void execute() {
                template.initAndExecute();
            }
        };
        loggingSuppressor.initAndExecute();
    }

    /**
     * Builds raw XpsObjects from metafield maps through each bundle's factory and inserts them
     * through the test data source. The cast requires the bootstrap's data source to be a
     * MuleTestDataSource; any other data source gives a ClassCastException.
     */
    private void addEntityToDomainModel(final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();

        IBundle<Che> cheBundle = context.getBundleManager().getBundleByDomainObjectClass(Che.class);
        assertNotNull(cheBundle);
        IDomainObjectFactory<Che> cheFactory = cheBundle.getFactory();

        Map<MetafieldId, Object> che1Values = new HashMap<MetafieldId, Object>();
        // Che one gets G_KEY 0 and che two gets G_KEY 1; the EC state below reuses G_KEY 0 and che
        // one's P_KEY.
        che1Values.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
        che1Values.put(XpsObjectSharedBizMetafield.TABLE_ID, 11L);
        che1Values.put(XpsObjectSharedBizMetafield.P_KEY, CHE_ONE_NATURAL_KEY);
        che1Values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "TEST_CHE_1");
        che1Values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        XpsObject testChe1 = cheFactory.createXpsObject(che1Values);

        Map<MetafieldId, Object> che2Values = new HashMap<MetafieldId, Object>();
        che2Values.put(XpsObjectSharedBizMetafield.G_KEY, 1L);
        che2Values.put(XpsObjectSharedBizMetafield.TABLE_ID, 11L);
        che2Values.put(XpsObjectSharedBizMetafield.P_KEY, CHE_TWO_NATURAL_KEY);
        che2Values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "TEST_CHE_2");
        che2Values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        XpsObject testChe2 = cheFactory.createXpsObject(che2Values);

        IBundle<CheECState> ecStateBundle = context.getBundleManager().getBundleByDomainObjectClass(CheECState.class);
        assertNotNull(ecStateBundle);
        IDomainObjectFactory<CheECState> cheECStateFactory = ecStateBundle.getFactory();

        Map<MetafieldId, Object> cheECStatevalues = new HashMap<MetafieldId, Object>();
        cheECStatevalues.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
        cheECStatevalues.put(XpsObjectSharedBizMetafield.TABLE_ID, 107L);
        // Giving the EC state che one's natural key as its P_KEY is what ties it to che one; no EC
        // state is built for che two.
        cheECStatevalues.put(XpsObjectSharedBizMetafield.P_KEY, CHE_ONE_NATURAL_KEY);
        cheECStatevalues.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "TEST_CHE_1_ECSTATE");
        cheECStatevalues.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        XpsObject testChe1ECState = cheECStateFactory.createXpsObject(cheECStatevalues);

        // Both ches are inserted before the EC state that refers to che one.
        dataSource.mockInsert(testChe1);
        dataSource.mockInsert(testChe2);
        dataSource.mockInsert(testChe1ECState);

        // Pauses through CacheHelper.sleep before returning, so the lookups in execute run after
        // the inserts have had time to be handled.
        CacheHelper.sleep(5);
    }

    /**
     * During the initial data load, adds one XpsObject built straight from XpsObjectMetadata
     * rather than through a bundle factory, then expects startup to finish and the che with
     * natural key "720" to still be found. The test therefore requires that this object does not
     * stop the other data from loading.
     */
    public
    @Test
    void testUnknownTableId() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void populateDataSource() {
                        super.populateDataSource();
                        // The metadata arguments are passed as given; no factory fills in or
                        // checks any of the metafields here.
                        XpsObject object = new XpsObject(new XpsObjectMetadata(
                                Originator.UNKNOWN,
                                "",
                                "",
                                1L,
                                1001,
                                -1L,
                                "",
                                0)
                            ,0);
                        ECN4TestDataSource dataSource = (ECN4TestDataSource) getDataSource();
                        assertNotNull(object);
                        assertNotNull(dataSource);

                        // mockInitialize is called inside populateDataSource after super has
                        // loaded the default data, so the extra object becomes part of the initial
                        // load that populateDomainModel later processes.
                        dataSource.mockInitialize(object);

                    }
                };
            }

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inBootstrap.getContext());
                assertNotNull(che);
            }
        };
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(TaskQueue.class) {

            @Override
            protected void execute() {
                template.initAndExecute();
            }
        };
        loggingSuppressor.initAndExecute();
    }

    /**
     * Sets the illegal-reference property to false before the template starts, so the application
     * settings pick it up; execute confirms that the setting read back is false. The injected
     * crane shift gives OWNER_POW the value 1, and the test expects populateDomainModel to reject
     * it.
     */
    public
    @Test
    void testForeignKeyRequiredInCraneShift() {
        System.setProperty("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP", "false");

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void populateDataSource() {
                        super.populateDataSource();

                        // The work shift bundle's factory builds the object so that its metafields
                        // match what the domain model expects for that class.
                        IBundle<WorkShift> bundle = getContext().getBundleManager().getBundleByDomainObjectClass(WorkShift.class);
                        assertNotNull(bundle);
                        IDomainObjectFactory<WorkShift> factory = bundle.getFactory();

                        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                        map.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
                        map.put(XpsObjectSharedBizMetafield.TABLE_ID, 25L);
                        map.put(XpsObjectSharedBizMetafield.P_KEY, 1L);
                        map.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "dummy crane shift for testing");
                        map.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                        map.put(WorkShiftBizMetafield.OWNER_POW, 1L);
                        map.put(WorkShiftBizMetafield.DURATION, 0L);

                        XpsObject object = factory.createXpsObject(map);
                        ECN4TestDataSource dataSource = (ECN4TestDataSource) getDataSource();
                        assertNotNull(object);
                        assertNotNull(dataSource);

                        dataSource.mockInitialize(object);
                    }

                    @Override
                    protected void populateDomainModel() {
                        // fail sits inside the try, so this relies on fail raising an assertion
                        // error rather than a RuntimeException, which the catch would swallow.
                        // Catching the expected exception here lets init carry on so that execute
                        // still runs.
                        try {
                            super.populateDomainModel();
                            fail("Foreign key violation should not be allowed");
                        } catch (RuntimeException rte) {
                            // The expected message is the one reported for a failure while
                            // processing all queued tasks, not a message naming the bad reference
                            // itself.
                            assertContains("Error while processing all queued tasks", rte.getMessage());
                        }
                    }
                };
            }

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // booleanValue unboxes the setting, so the check also requires the property to
                // have been turned into a Boolean setting by the time the context is running.
                assertFalse(inBootstrap.getContext().getAppSettings().getSetting("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP").booleanValue());
            }
        };
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(TaskQueue.class) {

            @Override
            protected void execute() {
                template.initAndExecute();
            }
        };
        loggingSuppressor.initAndExecute();
    }

    /**
     * The same check as the crane shift test, applied to a work queue whose FIRST_RELATED_SHIFT
     * points at a shift with key 1; with the property false, populateDomainModel must throw.
     */
    public
    @Test
    void testForeignKeyRequiredInWorkQueue() {
        System.setProperty("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP", "false");

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void populateDataSource() {
                        super.populateDataSource();

                        IBundle<WorkQueue> bundle = getContext().getBundleManager().getBundleByDomainObjectClass(WorkQueue.class);
                        assertNotNull(bundle);
                        IDomainObjectFactory<WorkQueue> factory = bundle.getFactory();

                        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                        map.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
                        map.put(XpsObjectSharedBizMetafield.TABLE_ID, 1L);
                        map.put(XpsObjectSharedBizMetafield.P_KEY, 1L);
                        map.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "dummy work queue for testing");
                        map.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                        map.put(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, 1L);

                        XpsObject object = factory.createXpsObject(map);
                        ECN4TestDataSource dataSource = (ECN4TestDataSource) getDataSource();
                        assertNotNull(object);
                        assertNotNull(dataSource);

                        dataSource.mockInitialize(object);
                    }

                    @Override
                    protected void populateDomainModel() {
                        try {
                            super.populateDomainModel();
                            fail("Foreign key violation should not be allowed");
                        } catch (RuntimeException rte) {
                            assertContains("Error while processing all queued tasks", rte.getMessage());
                        }
                    }
                };
            }

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                assertFalse(inBootstrap.getContext().getAppSettings().getSetting("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP").booleanValue());
            }
        };
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(TaskQueue.class) {

            @Override
            protected void execute() {
                template.initAndExecute();
            }
        };
        loggingSuppressor.initAndExecute();
    }

    public
    @Test
    void testForeignKeyNotRequiredInWorkQueue() {
        // With the property set to true, the same work queue data must load without an exception.
        System.setProperty("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP", "true");

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void populateDataSource() {
                        super.populateDataSource();

                        IBundle<WorkQueue> bundle = getContext().getBundleManager().getBundleByDomainObjectClass(WorkQueue.class);
                        assertNotNull(bundle);
                        IDomainObjectFactory<WorkQueue> factory = bundle.getFactory();

                        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                        map.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
                        map.put(XpsObjectSharedBizMetafield.TABLE_ID, 1L);
                        map.put(XpsObjectSharedBizMetafield.P_KEY, 1L);
                        map.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "dummy work queue for testing");
                        map.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                        map.put(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, 1L);

                        XpsObject object = factory.createXpsObject(map);
                        ECN4TestDataSource dataSource = (ECN4TestDataSource) getDataSource();
                        assertNotNull(object);
                        assertNotNull(dataSource);

                        dataSource.mockInitialize(object);
                    }

                    @Override
                    protected void populateDomainModel() {
                        try {
                            super.populateDomainModel();
                        } catch (RuntimeException ignored) {
                            fail("Foreign key violation not allowed");
                        }
                    }
                };
            }

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // The setting must read back true, which confirms that the system property set
                // above reached the application settings.
                assertTrue(inBootstrap.getContext().getAppSettings().getSetting("com.talbero.ecn4.ALLOW_ILLEGAL_ENTITY_REFERENCES_AT_STARTUP").booleanValue());

                // The queue is looked up by its P_KEY of 1 to show that the object was kept
                // despite its bad reference.
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, 1L, inBootstrap.getContext());
                assertNotNull("Should find WorkQueue by pKey", workQueue);
                // The unresolved shift reference comes back as null, so with the setting on, a
                // dangling reference is dropped rather than causing the whole object to be
                // rejected.
                assertNull(workQueue.getFirstRelatedShift());
            }
        };
        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(TaskQueue.class) {

            @Override
            protected void execute() {
                template.initAndExecute();
            }
        };
        loggingSuppressor.initAndExecute();
    }

    /**
     * Adds one work assignment with a known key during the initial load and checks that the key
     * generator continues above it. With WA_KEY 642, the first nextKey must decode to 643 and the
     * second to 644, so new objects cannot collide with the loaded one.
     */
    public
    @Test
    void testInitializesKeyGeneratorHigherThanExistingKey() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // A static final field is allowed inside this anonymous class because it is a
            // compile-time constant.
            private static final long WA_KEY = 642L;

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void populateDataSource() {
                        super.populateDataSource();

                        IBundle<WorkAssignment> workAssignmentBundle = getContext().getBundleManager().getBundleByDomainObjectClass(WorkAssignment.class);
                        assertNotNull(workAssignmentBundle);
                        IDomainObjectFactory<WorkAssignment> workAssignmentFactory = workAssignmentBundle.getFactory();

                        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                        map.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
                        map.put(XpsObjectSharedBizMetafield.TABLE_ID, 109L);
                        // encode combines the raw key 642 with the same value used as TABLE_ID;
                        // decode in execute reverses this, so the assertions compare raw numbers.
                        map.put(XpsObjectSharedBizMetafield.P_KEY, IncrementingPKeyGenerator.encode(WA_KEY, 109));
                        map.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "dummy wa for testing");
                        map.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);

                        XpsObject waXpsObject = workAssignmentFactory.createXpsObject(map);
                        ECN4TestDataSource dataSource = (ECN4TestDataSource) getDataSource();
                        assertNotNull(waXpsObject);
                        assertNotNull(dataSource);

                        dataSource.mockInitialize(waXpsObject);
                    }
                };
            }

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                IBundle<WorkAssignment> waBundle = inBootstrap.getContext().getBundleManager().getBundleByDomainObjectClass(WorkAssignment.class);
                assertNotNull(waBundle);

                IKeyGenerator keyGenerator = waBundle.getFactory().getKeyGenerator();
                assertNotNull(keyGenerator);

                // new keys continue after the existing work assignment key
                assertEquals(WA_KEY + 1, keyGenerator.decode(keyGenerator.nextKey()));
                // Each nextKey call advances by exactly one, so the second call must decode to
                // 644.
                assertEquals(WA_KEY + 2, keyGenerator.decode(keyGenerator.nextKey()));
            }
        };

        template.initAndExecute();

    }


    /**
     * Starts from data with no work assignments and expects the first generated key to decode to
     * 1, never 0, as the assertion message explains.
     */
    public
    @Test
    void testInitializesKeyGenerator() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IBundle<WorkAssignment> workAssignmentBundle = inBootstrap.getContext().getBundleManager().getBundleByDomainObjectClass(WorkAssignment.class);
                assertNotNull(workAssignmentBundle);

                IEcn4Context context = inBootstrap.getContext();

                // The mapper is read inside an AbstractReadAction, because
                // testGetByKeyNeedReadAccess shows that mapper reads outside one are refused.
                AbstractReadAction<Void> action = new AbstractReadAction<Void>(context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        IDomainObjectMapper<WorkAssignment> workAssignmentMapper = workAssignmentBundle.getMapper(context);
                        // Confirms that no work assignment exists in the default data, which makes
                        // 1 the correct starting key.
                        assertEquals(0, workAssignmentMapper.getSize());
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                // An assertion failing inside run is kept in the ActionResult, so
                // throwExceptionIfExists is what lets that failure reach the test.
                actionResult.throwExceptionIfExists();

                IKeyGenerator keyGenerator = workAssignmentBundle.getFactory().getKeyGenerator();
                assertNotNull(keyGenerator);

                // decode strips the encoding, so the assertion is on the raw sequence number.
                assertEquals("keys should start with 1, XPS thinks gkey == 0 means it's not set", 1L, keyGenerator.decode(keyGenerator.nextKey()));
            }
        };

        template.initAndExecute();

    }

    /**
     * Records the node status from each update call so a test can read the last status after the
     * bootstrap has failed; getLastState returns null until the first update arrives.
     */
    private static class LastStatusListener implements IStatusListener {

        private NodeStatus _lastState;

        @Override
        public void register(@NotNull final NetworkNode inNetworkNode) {

        }

        @Override
        public void update(@NotNull final NetworkNode inNetworkNode) {
            // Each update overwrites the field, so only the most recent status is kept and earlier
            // ones are lost.
            _lastState = inNetworkNode._state;
        }

        @Nullable
        public NodeStatus getLastState() {
            return _lastState;
        }
    }

    @NonNls
    private static final String COM_NAVIS_ECN4_CACHE_MANAGE = "com.talbero.ecn4.cache.MANAGE";
    /**
     * The same constant is used to throw the exception and to check the caught one, so a
     * NullPointerException from anywhere else fails the assertion.
     */
    @NonNls
    private static final String NPE_MESSAGE = "This exception is purposefully thrown to test that the application ends with the status FAILED.";
    /**
     * These values serve as the P_KEY of the inserted ches and as the keys for the lookups in
     * testHandleMissingComponent; keeping them as Long lets them go into the Object-valued
     * metafield maps without conversion.
     */
    private static final Long CHE_ONE_NATURAL_KEY = 12345L;
    private static final Long CHE_TWO_NATURAL_KEY = 54321L;

}
