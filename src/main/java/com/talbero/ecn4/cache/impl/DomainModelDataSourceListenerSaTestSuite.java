/*
 * Checks that the domain-model listener applies inserts, updates and removals from a test data
 * source to the in-memory domain model, holding an object back until the objects it depends on
 * arrive and refusing some updates while a work assignment is open. Some tests push XpsObjects
 * through the Mule test data source with the put, update and remove helpers, which attach a
 * latched listener for one gate object and block for up to five seconds until its domain-model
 * event arrives. Other tests build their own DomainModelDataSourceListener and pass events to it
 * synchronously inside write actions through insert and updateEvent, so no waiting is needed.
 * Every test body runs inside its own CacheTemplate started by initAndExecute, and all tests share
 * the constant keys. An EC user with KEY_SENTINEL often serves as gate when the objects under test
 * are expected to produce no domain-model event of their own.
 */
package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.api.EventKind;
import com.talbero.ecn4.datasource.api.IDataSourceEvent;
import com.talbero.ecn4.datasource.api.IDataSourceEventListener;
import com.talbero.ecn4.datasource.impl.DataSourceEvent;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.memory.impl.DomainModelEvent.DomainModelEventType;
import com.talbero.ecn4.memory.impl.DomainModelGate;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkFactory;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolFactory;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.VisitState;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.XpsObjectTestUtil;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.StopWatch;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdList;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkAssignmentBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsDbManagerId;
import com.talbero.xpscache.XpsKeyFactory;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.util.CacheHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static com.talbero.ecn4.model.impl.DomainModelTestUtil.addToMapper;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getFirstDomainObject;
import static com.talbero.ecn4.util.Ecn4Util.getValue;
import static com.talbero.ecn4.util.Ecn4Util.setValue;

/**
 * This {@code DomainModelDataSourceListenerSaTestSuite} executes various tests on the
 * {@link DomainModelDataSourceListener} class, using a {@code Mule} test data source.
 */

@Test(groups = {"core"}, enabled = true)
public class DomainModelDataSourceListenerSaTestSuite extends Ecn4TestCase {
    // Key for the first new object of each kind. The insert tests assert that nothing with this
    // key exists before they start, so the initial data must not use it. Work instructions, work
    // executions, containers, positions, ches and che states all share it, which is how a work
    // instruction with CONTAINER_GKEY or TBD_GKEY set to NEW_KEY finds its unit.
    private static final long NEW_KEY = 99999;
    // Key of the second object where a test needs two of a kind, such as two points of work or two
    // work instructions; it differs from NEW_KEY, so both objects can sit in the domain model at
    // the same time.
    private static final long NEW_KEY_SECOND_ELEMENT = 88888;
    // Key of the EC user used as sentinel; it differs from both other keys, so inserting, updating
    // or removing the sentinel never touches an object under test.
    private static final long KEY_SENTINEL = 777777;

    /**
     * Inserts containers and their positions into the data source and waits until the domain model receives them.
     */
    @Test
    public void testMultipleInserts() {

        // Each entry is one run with that many containers and positions. With the single entry 1,
        // the key loop below covers NEW_KEY up to NEW_KEY + 1 exclusive, which is only key 99999.
        int[] testSizes = { 1 };
        for (int testSize : testSizes) {
            // Each size gets its own template and its own initAndExecute call below, so the lists
            // and listener of one run are not reused by the next.
            CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
                @Override
                protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                    // One named lap per phase (createData, attachListener, insertCP, insertCo,
                    // receive); each start is followed by a stop before the next start, and the
                    // whole record is logged at the end.
                    StopWatch stopWatch = new StopWatch("insert " + testSize + " unit");
                    stopWatch.start("createData");
                    // Filled inside the read action and read afterwards by the listener and the
                    // insert loops, so they are final locals that the anonymous class can reach.
                    final List<XpsObject> allContainers = new ArrayList<XpsObject>();
                    final List<XpsObject> allContainerPos = new ArrayList<XpsObject>();

                    // Object creation runs inside a read action on the bootstrap context; any
                    // failure is kept in the ActionResult and only surfaces through
                    // throwExceptionIfExists after execute returns.
                    AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {

                        @Override
                        protected void run(@NotNull ActionResult<Void> inResult) {

                            // A container and its position are created with the same key, so each
                            // pair matches; with NEW_KEY 99999 and testSize 1 the loop body runs
                            // once.
                            for (long newKey = NEW_KEY; newKey < NEW_KEY + testSize; ++newKey) {
                                allContainers.add(XpsObjectTestUtil.createNewContainer(inBootstrap.getContext(), newKey));
                                allContainerPos.add(XpsObjectTestUtil.createNewContainerPosition(inBootstrap.getContext(), newKey));
                            }
                        }

                    };

                    // If creation failed, the rethrow here stops the test before any listener is
                    // attached or any object is sent.
                    ActionResult<Void> actionResult = readAction.execute();
                    actionResult.throwExceptionIfExists();
                    stopWatch.stop();

                    stopWatch.start("attachListener");

                    // Listens for INSERT events of all created containers; its latch is what the
                    // receive phase waits on. It is attached before any insert, so no event can be
                    // missed.
                    DomainModelTestUtil.LatchedEventListener listener =
                        new DomainModelTestUtil.LatchedEventListener(allContainers,
                            EnumSet.of(DomainModelEventType.INSERT), inBootstrap.getContext());

                    listener.attach();
                    stopWatch.stop();
                    try {

                        // The cast to the Mule test data source, needed for mockInsert, relies on
                        // the template being built with DEFAULT_MULE_TEST.
                        final MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();
                        stopWatch.start("insertCP");
                        // Positions are sent before containers: a container only enters the domain
                        // model once its position is present, as
                        // testInsertContainerWithContainerPosition shows. The short sleep between
                        // inserts spaces out the events.
                        for (XpsObject newXpsContainerPosition : allContainerPos) {
                            dataSource.mockInsert(newXpsContainerPosition);
                            CacheHelper.sleep(4);
                        }
                        stopWatch.stop();

                        stopWatch.start("insertCo");
                        for (XpsObject newXpsContainer : allContainers) {
                            dataSource.mockInsert(newXpsContainer);
                            CacheHelper.sleep(4);
                        }
                        stopWatch.stop();
                        stopWatch.start("receive");

                        // Fifteen minutes bounds large runs. If the thread is interrupted, the
                        // error is logged and the assertion is not evaluated, so the test goes on
                        // to the timing output.
                        try {
                            assertTrue("Expected insertions didn't happen", listener.getLatch()
                                .await(15, TimeUnit.MINUTES));
                        } catch (InterruptedException ie) {
                            LOGGER.error("Interrupted while sleeping: " + ie.toString(), ie);
                        }
                        stopWatch.stop();

                        // Logged at fatal level so the timing record appears at any logger
                        // threshold other than off.
                        LOGGER.fatal(stopWatch.toString());
                    } finally {
                        // Detached in finally, so a failed assertion or a thrown exception does
                        // not leave the listener attached for later work.
                        listener.detach();
                    }
                }
            };
            template.initAndExecute();

        }

    }

    /**
     * Checks that updates, removals and inserts in the object cache are propagated to the domain model.
     */
    @Test(groups = {"stable"}, enabled = true)
    public void testUpdatesToDomainModelUponChangesInObjCache() {
        // Four phases on one existing container and its position: sending the unchanged objects as
        // updates, removing both, reinserting them in two steps, and finally a real field change.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();
                // The bundles supply the factories that turn domain objects back into XpsObjects
                // and the table ids whose names label the metafield comparisons.
                IBundle<Container> containerBundle = context.getBundleManager().getBundleByDomainObjectClass(Container.class);
                IBundle<ContainerPosition> containerPositionBundle = context.getBundleManager().getBundleByDomainObjectClass(ContainerPosition.class);
                final IDomainObjectFactory<Container> containerFactory = containerBundle.getFactory();
                final IDomainObjectFactory<ContainerPosition> containerPositionFactory = containerPositionBundle.getFactory();
                final String containerTableName = XpsDbManagerId.getTableName(containerBundle.getTableId());
                final String containerPositionTableName = XpsDbManagerId.getTableName(containerPositionBundle.getTableId());
                // Every assertEqualMetafieldMaps call in this test skips the fields in this list.
                final MetafieldIdList ignoredFields = creatListOfIgnoredFields();

                // we get for the test the initial Container and its position
                final Container initialContainer = getFirstDomainObject(Container.class, context);
                // The position is looked up with its container's key, since a container and its
                // position share one key.
                final ContainerPosition initialContainerPosition =
                    getDomainObjectByKey(ContainerPosition.class, initialContainer.getKey(), context);

                // Work instructions pointing at this container are removed first. The delete tests
                // below show that a container still referenced by a work instruction stays in the
                // domain model after removal, which would break the assertNull checks of the
                // remove phase.
                removeAllWorkInstructionsForUnit(context, initialContainer);

                // test update
                final XpsObject newContainerXpsObject = containerFactory.asXpsObject(initialContainer);
                // Both XpsObjects are built from the current domain objects with no change, so the
                // update phase sends the same values back and expects the same instances to
                // survive.
                final XpsObject newContainerPositionXpsObject = containerPositionFactory.asXpsObject(initialContainerPosition);

                // The container is both gate and first object sent; both objects go out as
                // updates, and the wait ends on the container's INSERT or UPDATE event.
                updateAndWaitOnDomainModel(inBootstrap, newContainerXpsObject, newContainerXpsObject, newContainerPositionXpsObject);

                final Container updatedContainer =
                    getDomainObjectByKey(Container.class, initialContainer.getKey(), context);
                final ContainerPosition updatedContainerPosition =
                    getDomainObjectByKey(ContainerPosition.class, initialContainerPosition.getKey(), context);
                assertNotNull(updatedContainer);
                assertNotNull(updatedContainerPosition);
                // objects should be the same
                assertSame(initialContainer, updatedContainer);
                assertSame(initialContainerPosition, updatedContainerPosition);

                // Values are compared per table, skipping ignoredFields; together with assertSame
                // this shows the update was applied to the existing instances without altering
                // their values.
                assertEqualMetafieldMaps(containerTableName, initialContainer.getValues(), updatedContainer.getValues(), ignoredFields);
                assertEqualMetafieldMaps(containerPositionTableName, initialContainerPosition.getValues(), updatedContainerPosition.getValues(), ignoredFields);

                // test remove
                removeAndWaitOnDomainModel(inBootstrap, newContainerPositionXpsObject, newContainerXpsObject, newContainerPositionXpsObject);

                // The remove phase above sent the container before its position, with the position
                // as gate; after the position's REMOVE event both lookups by key must return null.
                final Container removedContainer =
                    getDomainObjectByKey(Container.class, initialContainer.getKey(), context);

                final ContainerPosition removedContainerPosition =
                    getDomainObjectByKey(ContainerPosition.class, initialContainerPosition.getKey(), context);
                assertNull(removedContainer);
                assertNull(removedContainerPosition);

                // test insert
                // first only insert into cache but not into domain model
                putAndWaitOnCache(inBootstrap, newContainerXpsObject);

                // putAndWaitOnCache above waits only for the data source's own event, not for the
                // domain model, so this lookup sees the state where the cache holds the container
                // but no position has arrived.
                Container addedContainer = getDomainObjectByKey(Container.class, initialContainer.getKey(), context);

                assertNull("the container is not available in the domain model before the container position is available",
                    addedContainer);

                // then insert the container position, which brings the container into the domain model
                putAndWaitOnDomainModel(inBootstrap, newContainerXpsObject, newContainerPositionXpsObject);

                // The reinsertion above used the container as gate although only the position was
                // sent: the position releases the waiting container, and the container's INSERT
                // event ends the wait.
                addedContainer = getDomainObjectByKey(Container.class, initialContainer.getKey(), context);

                assertNotNull("after insertion of the container position the container becomes available in the domain model",
                    addedContainer);
                // A new instance is expected because the removal dropped the old one; equal values
                // show it was rebuilt from the same XpsObject, and a non-null position shows the
                // link was restored.
                assertNotSame(initialContainer, addedContainer);
                assertEqualMetafieldMaps(containerTableName, initialContainer.getValues(), addedContainer.getValues(), ignoredFields);
                assertNotNull(addedContainer.getPosition());

                // test update after insert
                final String changedDestinationValue = "changedDestination";
                // setValue writes the field by name on the domain object; converting the object
                // afterwards carries the changed destination into the XpsObject sent as update.
                Ecn4Util.setValue(addedContainer, "_destination", changedDestinationValue);
                final XpsObject changedContainerXpsObject = containerFactory.asXpsObject(addedContainer);
                // The changed container is both gate and only object, so the wait ends on its own
                // UPDATE event.
                updateAndWaitOnDomainModel(inBootstrap, changedContainerXpsObject, changedContainerXpsObject);

                final Container updatedChangedContainer =
                    getDomainObjectByKey(Container.class, initialContainer.getKey(), context);
                assertNotNull(updatedChangedContainer);
                // objects should be the same
                assertSame(addedContainer, updatedChangedContainer);
                assertSame(addedContainer, updatedChangedContainer);

                // Reading the destination from the surviving instance shows the update changed a
                // field of the existing object instead of replacing it.
                assertEquals("the change should have been propagated",
                    changedDestinationValue, updatedChangedContainer.getDestination());
            }
        };

        template.initAndExecute();
    }

    // A container inserted alone must stay out of the domain model until its position is inserted,
    // and then both appear with the container linked to its position.
    @Test
    public void testInsertContainerWithContainerPosition() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();
                // This listener, with a new DomainModelGate, receives events only through insert,
                // which calls handleInsert inside a write action; each step is finished when
                // insert returns, so no latch or wait is needed.
                final DomainModelDataSourceListener listener = new DomainModelDataSourceListener(inBootstrap.getDataSource(),
                    new DomainModelGate(context), context);

                // first there is no such container or container position
                assertNull(getDomainObjectByKey(Container.class, NEW_KEY, context));
                assertNull(getDomainObjectByKey(ContainerPosition.class, NEW_KEY, context));

                // create container and insert it
                final XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
                // The container alone is held back; the next lookup must still return null.
                insert(newXpsContainer, listener, context);
                // no changes in Domain model
                Container newContainer = getDomainObjectByKey(Container.class, NEW_KEY, context);
                assertNull("container should not be inserted until its containerposition will be inserted", newContainer);

                // create container position and insert it
                final XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
                // Inserting the position releases the waiting container, so both lookups now
                // succeed and the container's position reference is filled.
                insert(newXpsContainerPosition, listener, context);
                // we expect insertion of a new container in the pending container flow
                newContainer = getDomainObjectByKey(Container.class, NEW_KEY, context);
                assertNotNull("container should now be available, as its containerposition has been inserted", newContainer);

                final ContainerPosition newContainerPos = getDomainObjectByKey(ContainerPosition.class, NEW_KEY, context);
                assertNotNull(newContainerPos);
                // new container has reference to container position
                TestCase.assertNotNull("container's reference to container position should have been refreshed", newContainer.getPosition());

            }
        };

        template.initAndExecute();
    }

    // Same pattern as the container test, with a che waiting for its CheECState of the same key.
    @Test
    public void testInsertCheWithCheECState() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();
                // A private listener fed synchronously through insert, as in the container test.
                final DomainModelDataSourceListener listener = new DomainModelDataSourceListener(inBootstrap.getDataSource(),
                    new DomainModelGate(context), context);

                // first there is no such che or cheecstate
                assertNull(getDomainObjectByKey(Che.class, NEW_KEY, context));
                assertNull(getDomainObjectByKey(CheECState.class, NEW_KEY, context));

                // create che and insert it
                final XpsObject newXpsChe = XpsObjectTestUtil.createNewChe(context, NEW_KEY);
                // The che alone is held back until its CheECState arrives.
                insert(newXpsChe, listener, context);
                // no changes in Domain model
                Che che = getDomainObjectByKey(Che.class, NEW_KEY, context);
                assertNull("che should not be inserted until its cheECState will be inserted", che);

                // create cheECState and insert it
                final XpsObject newXpsCheECState = XpsObjectTestUtil.createNewCheECState(context, NEW_KEY);
                // The CheECState releases the waiting che, which then refers to it.
                insert(newXpsCheECState, listener, context);
                // we expect insertion of a new che in the pending che flow
                che = getDomainObjectByKey(Che.class, NEW_KEY, context);
                assertNotNull("che should now be available, as its cheECState has been inserted", che);

                // new che has reference to cheECState
                TestCase.assertNotNull(che.getECState());

                final CheECState newCheECState = getDomainObjectByKey(CheECState.class, NEW_KEY, context);
                assertNotNull(newCheECState);

            }
        };

        template.initAndExecute();
    }

    // Same pattern with a work instruction waiting for the work execution that shares its key.
    @Test
    public void testInsertWorkInstructionWithWorkExecution() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();
                // A private listener fed synchronously through insert.
                final DomainModelDataSourceListener listener = new DomainModelDataSourceListener(inBootstrap.getDataSource(),
                    new DomainModelGate(context), context);

                // first there is no such workinstruction or workexecution
                assertNull(getDomainObjectByKey(WorkInstruction.class, NEW_KEY, context));
                assertNull(getDomainObjectByKey(WorkExecution.class, NEW_KEY, context));

                // create workinstruction and insert it
                final XpsObject newXpsWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY);
                insert(newXpsWorkInstruction, listener, context);
                // no changes in Domain model
                WorkInstruction instruction = getDomainObjectByKey(WorkInstruction.class, NEW_KEY, context);
                assertNull("workinstruction should not be inserted until its workexecution will be inserted", instruction);

                // create workexecution and insert it
                final XpsObject newXpsWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
                // The work execution releases the waiting instruction, which is then linked to it.
                insert(newXpsWorkExecution, listener, context);

                // we expect insertion of a new workinstruction in the pending workinstruction flow
                instruction = getDomainObjectByKey(WorkInstruction.class, NEW_KEY, context);
                assertNotNull("workinstruction should now be available, as its workexecution has been inserted", instruction);

                // new workinstruction has reference to its workexecution
                assertNotNull("workexecution should be properly linked", instruction.getWorkExecution());

                final WorkExecution workEx = getDomainObjectByKey(WorkExecution.class, NEW_KEY, context);
                assertNotNull("workexecution should now be available", workEx);
            }
        };

        template.initAndExecute();
    }

    // Validates that a work instruction with its work execution waits for its unit before entering the domain model
    @Test
    public void testInsertWorkInstructionWithWorkExecutionBeforeContainer() {

        // A work instruction naming container NEW_KEY depends on both its work execution and that
        // container; it must stay out until all three are present, and later insert events for it
        // must apply new values.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();
                // A private listener fed synchronously through insert; each step is finished when
                // insert returns.
                final DomainModelDataSourceListener listener = new DomainModelDataSourceListener(inBootstrap.getDataSource(),
                    new DomainModelGate(context), context);


                // first there is no such workinstruction or workexecution
                assertNull(getDomainObjectByKey(WorkInstruction.class, NEW_KEY, context));
                assertNull(getDomainObjectByKey(WorkExecution.class, NEW_KEY, context));
                assertNull(getDomainObjectByKey(Container.class, NEW_KEY, context));
                assertNull(getDomainObjectByKey(ContainerPosition.class, NEW_KEY, context));


                // create workinstruction and insert it
                final XpsObject newXpsWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object)NEW_KEY));
                // The instruction created above names container NEW_KEY in CONTAINER_GKEY, and no
                // such container exists yet.
                insert(newXpsWorkInstruction, listener, context);


                // create workexecution and insert it
                final XpsObject newXpsWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
                // With its work execution present, the instruction still lacks its unit and stays
                // out.
                insert(newXpsWorkExecution, listener, context);

                // we do not expect workinstruction in the pending workinstruction flow
                // since it does not yet have a unit
                WorkInstruction instruction = getDomainObjectByKey(WorkInstruction.class, NEW_KEY, context);
                assertNull("workinstruction should not be inserted until its unit has been inserted", instruction);

                // create container and position
                XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
                // The container is sent first and waits for its position; the position then
                // releases the container, which in turn releases the waiting instruction, all
                // within the two synchronous calls.
                insert(newXpsContainer, listener, context);
                XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
                insert(newXpsContainerPosition, listener, context);

                // workinstruction should now be available, as its unit pair has been inserted
                instruction = getDomainObjectByKey(WorkInstruction.class, NEW_KEY, context);
                assertNotNull("workinstruction should now be available, as its unit has been inserted", instruction);


                // new workinstruction has reference to its workexecution
                assertNotNull("workexecution should be properly linked", instruction.getWorkExecution());

                final WorkExecution workEx = getDomainObjectByKey(WorkExecution.class, NEW_KEY, context);
                assertNotNull("workexecution should now be available", workEx);

                Container container = getDomainObjectByKey(Container.class, NEW_KEY, context);
                assertNotNull(container);

                // The instruction's unit and container resolve to the very container instance held
                // by the domain model.
                assertSame(container, instruction.getUnit());
                assertSame(container, instruction.getContainer());

                // check updates from object cache

                String updatedGateBat = "1234";
                // A modified copy with a new gate bat number is fed as another insert event for a
                // key already present; the value read back shows such an insert is applied to the
                // existing instruction.
                XpsObject newModifiedXpsWorkInstruction = XpsObjectTestUtil.createModifiedXpsObject(context, newXpsWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.GATE_BAT_NUMBER, (Object)updatedGateBat));
                insert(newModifiedXpsWorkInstruction, listener, context);
                instruction = getDomainObjectByKey(WorkInstruction.class, NEW_KEY, context);
                assertNotNull("workinstruction should be in the domain model.", instruction);
                String gateBat = instruction.getGateBatNumber();
                assertEquals("Incorrect insert not correctly processed", "1234", gateBat);


            }
        };

        template.initAndExecute();
    }

    // Points of work enter the domain model without their pool; inserting the pool links them to
    // it and removing the pool clears the link while the points of work stay.
    @Test
    public void testInsertPointOfWorkWithPool() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                // Both keys are checked free before creation, so the objects found later are the
                // ones this test inserts.
                assertNull(getDomainObjectByKey(PointOfWork.class, NEW_KEY, context));
                assertNull(getDomainObjectByKey(PointOfWork.class, NEW_KEY_SECOND_ELEMENT, context));

                // An existing point of work and a factory serve as template for
                // createNewXpsObject, with key and OWNER_POOL_REFERENCE set from the arguments;
                // both new points of work name pool NEW_KEY, which does not exist yet.
                PointOfWork initialPointOfWork = getFirstDomainObject(PointOfWork.class, context);
                PointOfWorkFactory pointOfWorkFactory = new PointOfWorkFactory();

                // create pointofwork
                XpsObject newXpsPointOfWork1 =
                    XpsObjectTestUtil.createNewXpsObject(initialPointOfWork, pointOfWorkFactory, NEW_KEY, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, (Object)NEW_KEY));
                // The put below uses this second point of work as gate and sends it last, so the
                // wait covers both inserts.
                XpsObject newXpsPointOfWork2 =
                    XpsObjectTestUtil.createNewXpsObject(initialPointOfWork, pointOfWorkFactory, NEW_KEY_SECOND_ELEMENT, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, (Object)NEW_KEY));

                // put it into DS
                putAndWaitOnDomainModel(inBootstrap, newXpsPointOfWork2, newXpsPointOfWork1, newXpsPointOfWork2);

                // a new pointofwork with that key should now be available
                PointOfWork newPointOfWork1 = getDomainObjectByKey(PointOfWork.class, NEW_KEY, context);
                assertNotNull("first new point of work should now be available", newPointOfWork1);
                // Unlike a container without its position, a point of work without its pool is
                // inserted at once, with a null owner pool.
                assertNull(newPointOfWork1.getOwnerPool());

                PointOfWork newPointOfWork2 = getDomainObjectByKey(PointOfWork.class, NEW_KEY_SECOND_ELEMENT, context);
                assertNotNull("second new point of work should now be available", newPointOfWork2);
                assertNull(newPointOfWork2.getOwnerPool());

                // no pool with that key
                assertNull("No Pool available with such a key", getDomainObjectByKey(Pool.class, NEW_KEY, context));

                Pool initialPool = getFirstDomainObject(Pool.class, context);
                // The pool is built the same way from an existing pool with only the key replaced;
                // it is then sent as both gate and only object.
                PoolFactory poolFactory = new PoolFactory();

                // create pool
                XpsObject newXpsPool = XpsObjectTestUtil.createNewXpsObject(initialPool, poolFactory, NEW_KEY);
                // put it into DS
                putAndWaitOnDomainModel(inBootstrap, newXpsPool, newXpsPool);

                Pool insertedPool = getDomainObjectByKey(Pool.class, NEW_KEY, context);
                assertNotNull("Pool with such a key should now be available", insertedPool);

                // The points of work are read again by key; the pool insert linked both to the
                // same pool instance.
                PointOfWork newLoadedPointOfWork1 = getDomainObjectByKey(PointOfWork.class, NEW_KEY, context);
                assertNotNull(newLoadedPointOfWork1);
                assertNotNull("Connection PointOfWork1->Pool has been built", newLoadedPointOfWork1.getOwnerPool());
                assertSame(insertedPool, newLoadedPointOfWork1.getOwnerPool());


                PointOfWork newLoadedPointOfWork2 = getDomainObjectByKey(PointOfWork.class, NEW_KEY_SECOND_ELEMENT, context);
                assertNotNull(newLoadedPointOfWork2);
                assertNotNull("Connection PointOfWork2->Pool has been built", newLoadedPointOfWork2.getOwnerPool());
                assertSame(insertedPool, newLoadedPointOfWork2.getOwnerPool());


                // The pool is gate and only object removed; the checks below show the points of
                // work are kept and only their owner reference is cleared.
                removeAndWaitOnDomainModel(inBootstrap, newXpsPool, newXpsPool);

                PointOfWork newReloadedPointOfWork1 = getDomainObjectByKey(PointOfWork.class, NEW_KEY, context);
                assertNotNull(newReloadedPointOfWork1);
                assertNull("Connection PointOfWork1->Pool removed", newReloadedPointOfWork1.getOwnerPool());


                PointOfWork newReloadedPointOfWork2 = getDomainObjectByKey(PointOfWork.class, NEW_KEY_SECOND_ELEMENT, context);
                assertNotNull(newReloadedPointOfWork2);
                assertNull("Connection PointOfWork2->Pool removed", newReloadedPointOfWork2.getOwnerPool());


            }
        };

        template.initAndExecute();
    }


    /*
     * This test validates that updates to a CheECState are accepted or rejected
     * depending on the work assignment of its che.
     */
    @Test
    public void testUpdateCheEcState() {
        // Updates of a CheECState go through the data source while the che's work assignment is
        // absent, open or finalized, and an update marked as coming from ARGO is accepted even
        // while the assignment is open.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                // sentinel
                XpsObject sentinel = XpsObjectTestUtil.createNewEcUser(context, KEY_SENTINEL);

                // The three bundles must exist in the configuration; the asserts stop the test
                // early if one is missing.
                IBundleManager bundleManager = inBootstrap.getContext().getBundleManager();

                final IBundle<Che> cheBundle = bundleManager
                    .getBundleByDomainObjectClass(Che.class);
                assertNotNull(cheBundle);
                final IBundle<CheECState> cheECStateBundle = bundleManager
                    .getBundleByDomainObjectClass(CheECState.class);
                assertNotNull(cheECStateBundle);
                final IBundle<WorkAssignment> waBundle = bundleManager
                    .getBundleByDomainObjectClass(WorkAssignment.class);
                assertNotNull(waBundle);

                // che position
                XpsObject cheECStateXpsObject =
                    XpsObjectTestUtil.createNewCheECState(context, NEW_KEY);

                // che
                XpsObject cheXpsObject =
                    XpsObjectTestUtil.createNewChe(context, NEW_KEY);

                // The sentinel is gate and is sent first and last; the che state goes in before
                // the che, so the che can be released as soon as it arrives.
                putAndWaitOnDomainModel(inBootstrap, sentinel, cheECStateXpsObject, cheXpsObject, sentinel);

                // che should now be available in domain model
                final Che che = getDomainObjectByKey(Che.class, NEW_KEY, context);
                assertNotNull(che);
                // Che's wa should be null
                AbstractAction<WorkAssignment> readAction = new AbstractReadAction<WorkAssignment>(context) {
                    @Override
                    protected void run(@NotNull ActionResult<WorkAssignment> inResult) {
                        // getCurrentWorkAssignment takes the context and is called inside a read
                        // action whose result carries the value out; throwExceptionIfExists then
                        // surfaces any failure of the lookup.
                        inResult.setResultValue(che.getCurrentWorkAssignment(context));
                    }
                };

                ActionResult<WorkAssignment> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();

                WorkAssignment workAssignment = actionResult.getResultValue();
                assertNull("Che has no wa", workAssignment);

                // There is currently no WA for the che, so an update to the position should be accepted
                final CheECState cheECState = getDomainObjectByKey(CheECState.class, NEW_KEY, context);
                assertNotNull(cheECState);
                // A newly created CheECState starts with an empty last position, the baseline that
                // the updates change.
                assertEquals("", cheECState.getLastPosition());

                String p1 = "p1";
                // Built from the original XpsObject with only LAST_POSITION replaced; with no
                // assignment the update is expected to pass, so the che state itself can be gate.
                final XpsObject cheECStateUpdatedWithoutWAXpsObject =
                    XpsObjectTestUtil.createModifiedXpsObject(context, cheECStateXpsObject,
                                                              Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, (Object) p1));
                updateAndWaitOnDomainModel(inBootstrap, cheECStateUpdatedWithoutWAXpsObject, cheECStateUpdatedWithoutWAXpsObject);

                final CheECState cheECState1 = getDomainObjectByKey(CheECState.class, NEW_KEY, context);
                assertNotNull(cheECState1);
                assertEquals(p1, cheECState1.getLastPosition());

                // Now, we create a WA
                final WorkAssignment cheWA =
                    DomainModelTestUtil.createWorkAssignment(che.getNaturalKey(), Collections.emptyList(), context);

                // This position is not final, it should not update
                String p2 = "p2";
                // createWorkAssignment for the che's natural key with no work instructions gives
                // an open assignment; from here on a plain che state update is expected to be
                // refused.
                TestCase.assertFalse(cheWA.isFinalized());

                final XpsObject cheECStateUpdatedWithWAXpsObject =
                    XpsObjectTestUtil.createModifiedXpsObject(context, cheECStateXpsObject,
                                                              Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, (Object) p2));
                // A refused update yields no domain-model event for the che state, so the
                // sentinel, updated after it, is the gate and the wait returns on the sentinel's
                // update; the position must still read p1.
                updateAndWaitOnDomainModel(inBootstrap, sentinel, cheECStateUpdatedWithWAXpsObject, sentinel);

                final CheECState cheECState2 = getDomainObjectByKey(CheECState.class, NEW_KEY, context);
                assertNotNull(cheECState2);
                assertEquals(p1, cheECState2.getLastPosition());

                // This position is final, it should update
                TestCase.assertFalse(cheWA.isFinalized());
                final XpsObject cheECStateUpdatedWithWAXpsObject1 =
                    XpsObjectTestUtil.createModifiedXpsObject(context, cheECStateXpsObject,
                                                              Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, (Object) p2));
                // Same values as the refused update but marked as coming from ARGO; with the
                // assignment still open this one must be applied, giving p2.
                cheECStateUpdatedWithWAXpsObject1.setOriginator(Originator.ARGO);
                updateAndWaitOnDomainModel(inBootstrap, sentinel, cheECStateUpdatedWithWAXpsObject1, sentinel);

                final CheECState cheECState3 = getDomainObjectByKey(CheECState.class, NEW_KEY, context);
                assertNotNull(cheECState3);
                assertEquals(p2, cheECState3.getLastPosition());

                // Now, the WA is finalized
                DomainModelTestUtil.update(cheWA, Collections.singletonMap(WorkAssignmentBizMetafield.STATUS, (Object)(long)WorkAssignmentStatus.COMPLETED.ordinal()), context);
                // The update above set STATUS to the COMPLETED ordinal, widened to long, which
                // makes the assignment finalized.
                TestCase.assertTrue(cheWA.isFinalized());

                // This position is not final, it should update
                String p3 = "p3";
                // A plain update again, without ARGO; with the assignment finalized it is
                // accepted, so the che state can be its own gate and p3 is expected.
                final XpsObject cheECStateUpdatedWithWAXpsObject2 =
                    XpsObjectTestUtil.createModifiedXpsObject(context, cheECStateXpsObject,
                                                              Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, (Object) p3));
                updateAndWaitOnDomainModel(inBootstrap, cheECStateUpdatedWithWAXpsObject2, cheECStateUpdatedWithWAXpsObject2);

                final CheECState cheECState4 = getDomainObjectByKey(CheECState.class, NEW_KEY, context);
                assertNotNull(cheECState4);
                assertEquals(p3, cheECState4.getLastPosition());

            }
        };

        template.initAndExecute();
    }

    /*
    * This test validates that a WorkExecution gets refreshed properly, for both the CHE and the ITV
    * work assignment reference.
    */
    @Test
    public void testUpdateWorkExecution() {
        // The same scenario runs twice, once through the che reference field and once through the
        // ITV reference field.
        validateWorkAssignmentRef(true);
        validateWorkAssignmentRef(false);
    }

    // Builds a tbd unit, work execution and work instruction directly in the mappers and sends
    // work execution updates straight to a private listener, checking crane lane and assignment
    // reference after each. The flag picks the che kind and the reference field read back: true
    // gives RMG with _cheWorkAssignmentRef, false gives TT with _itvWorkAssignmentRef. The kind is
    // written on the first che, the one that later owns the work assignment.
    private void validateWorkAssignmentRef(final boolean inWorkAssignmentRefType) {
        // The enum ordinal is widened to long for setValue; for example true yields
        // CheKind.RMG.ordinal() as a long.
        final long cheTypeValue = inWorkAssignmentRefType ? CheKind.RMG.ordinal() : CheKind.TT.ordinal();
        final String workAssignmentRefField = inWorkAssignmentRefType ? "_cheWorkAssignmentRef" : "_itvWorkAssignmentRef";
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();
                // This listener is only fed through updateEvent, which runs handleUpdate in a
                // write action, so each update is settled when the call returns.
                final DomainModelDataSourceListener cacheListener = new DomainModelDataSourceListener(
                    inBootstrap.getDataSource(), new DomainModelGate(context), context);

                final Che che =
                    getFirstDomainObject(Che.class, context);
                // Writing the kind by field name changes the shared che object for the rest of
                // this template run.
                setValue(che, "_cheKind", cheTypeValue);

                IBundleManager bundleManager = inBootstrap.getContext()
                    .getBundleManager();

                final IBundle<WorkInstruction> wiBundle = bundleManager
                    .getBundleByDomainObjectClass(WorkInstruction.class);
                assertNotNull(wiBundle);

                final IBundle<WorkExecution> weBundle = bundleManager
                    .getBundleByDomainObjectClass(WorkExecution.class);
                assertNotNull(weBundle);

                final IBundle<WorkAssignment> waBundle = bundleManager
                    .getBundleByDomainObjectClass(WorkAssignment.class);
                assertNotNull(waBundle);

                final IBundle<TbdUnit> tbdBundle = bundleManager
                    .getBundleByDomainObjectClass(TbdUnit.class);
                assertNotNull(tbdBundle);

                XpsObject tbdUnitXpsObject =
                    XpsObjectTestUtil.createNewTbdUnit(context, NEW_KEY);
                // addToMapper with Updater.CACHE places each object in the domain model directly,
                // bypassing the data source; because the tbd unit and the execution go in first,
                // the instruction is present at once.
                addToMapper(tbdUnitXpsObject, tbdBundle, Updater.CACHE, context);

                // work execution
                XpsObject weXpsObject =
                    XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
                addToMapper(weXpsObject, weBundle, Updater.CACHE, context);

                // work instruction referencing the tbd unit
                XpsObject wiXpsObject =
                    XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY,
                                                               Collections.singletonMap(WorkInstructionBizMetafield.TBD_GKEY, (Object)NEW_KEY));
                addToMapper(wiXpsObject, wiBundle, Updater.CACHE, context);

                final WorkInstruction initialWI = getDomainObjectByKey(WorkInstruction.class, NEW_KEY, context);
                assertNotNull(initialWI);

                // Validate initial WE
                final WorkExecution initialWE = getDomainObjectByKey(WorkExecution.class, NEW_KEY, context);
                assertNotNull(initialWE);
                assertNull("Accept update to cheEcState if no WA",
                    initialWE.getCheWorkAssignment());
                assertNull("Accept update to cheEcState if no WA",
                    initialWE.getItvWorkAssignment());
                // A fresh work execution carries no assignment and crane lane 0, compared as a
                // Long.
                assertEquals(Long.valueOf(0), initialWE.getCraneLane());

                // Accept update to WE having lane 1
                Long p1 = 1L;
                // Two changes in one update: CHE_WORK_ASSIGNMENT_PKEY set to 99999, the same
                // number as NEW_KEY, and crane lane 1; no assignment exists yet, so the lane is
                // expected to change.
                Map<MetafieldId, Object> updateValue = new HashMap<>();
                updateValue.put(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, 99999L);
                updateValue.put(WorkExecutionBizMetafield.CRANE_LANE, p1);
                final XpsObject weUpdatedWithoutWAXpsObject =
                    XpsObjectTestUtil.createModifiedXpsObject(context, weXpsObject, updateValue);
                // We feed it 'manually', to bypass negotiation step
                updateEvent(cacheListener, weXpsObject, weUpdatedWithoutWAXpsObject, context);

                final WorkExecution we = getDomainObjectByKey(WorkExecution.class, NEW_KEY, context);
                assertNotNull(we);
                assertEquals(p1, we.getCraneLane());

                // Now, we create a WA
                final WorkAssignment cheWA =
                    DomainModelTestUtil.createWorkAssignment(che.getNaturalKey(), Collections.singletonList(initialWI.getKeyHolder()), context);

                // This lane is not final, it should not update
                Long p2 = 2L;
                // The new assignment belongs to the che and lists the instruction's key holder, so
                // it is open and tied to this work.
                TestCase.assertFalse(cheWA.isFinalized());

                // Only the crane lane changes, to 2; it is sent with the previous update as old
                // value.
                final XpsObject weUpdatedWithWAXpsObjectLane2 =
                    XpsObjectTestUtil.createModifiedXpsObject(context, weXpsObject,
                                                              Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, (Object) p2));

                // Since the WE is linked to a non-final WA it shall not get updated
                updateEvent(cacheListener, weUpdatedWithoutWAXpsObject, weUpdatedWithWAXpsObjectLane2, context);

                final WorkExecution we1 = getDomainObjectByKey(WorkExecution.class, NEW_KEY, context);
                assertNotNull(we1);
                assertEquals(p1, we1.getCraneLane());
                assertNotEquals(p2, we1.getCraneLane());

                final WorkExecution newWe = getDomainObjectByKey(WorkExecution.class, NEW_KEY, context);
                assertNotNull(newWe);

                // Set the WA on the WE
                DomainModelTestUtil.update(newWe, Collections.singletonMap(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, (Object)NEW_KEY), context);
                // Clearing the reference field by name leaves only the primary key, set to NEW_KEY
                // just before, pointing at the assignment.
                setValue(newWe, workAssignmentRefField, null);

                TestCase.assertFalse(cheWA.isFinalized());

                // This lane is final, it should update
                weUpdatedWithWAXpsObjectLane2.setOriginator(Originator.ARGO);
                // The lane 2 update, now marked ARGO, is sent again; content refused before is
                // applied this time, so the lane reads 2.
                updateEvent(cacheListener, weUpdatedWithoutWAXpsObject, weUpdatedWithWAXpsObjectLane2, context);

                final WorkExecution we2 = getDomainObjectByKey(WorkExecution.class, NEW_KEY, context);
                assertNotNull(we2);
                assertEquals(p2, we2.getCraneLane());

                final WorkExecution newWe1 = getDomainObjectByKey(WorkExecution.class, NEW_KEY, context);
                assertNotNull(newWe1);
                // The reference field is set to the assignment by hand, so the next step starts
                // from a resolved reference.
                setValue(newWe1, workAssignmentRefField, cheWA);

                // This WA is not final, but an update from ARGO should be accepted
                TestCase.assertFalse(cheWA.isFinalized());
                // Now neutralize the WA
                final XpsObject weUpdatedWithWAXpsObjectLane3 =
                    XpsObjectTestUtil.createModifiedXpsObject(context, weXpsObject,
                                                              Collections.singletonMap(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, (Object)0L));
                // An ARGO update setting the assignment key to 0; the check below expects the
                // reference field still to hold an assignment afterwards.
                weUpdatedWithWAXpsObjectLane3.setOriginator(Originator.ARGO);
                updateEvent(cacheListener, weUpdatedWithoutWAXpsObject, weUpdatedWithWAXpsObjectLane3, context);

                final WorkExecution we3 = getDomainObjectByKey(WorkExecution.class, NEW_KEY, context);
                assertNotNull(we3);
                WorkAssignment newWorkassignmentRef = (WorkAssignment)getValue(we3, workAssignmentRefField);
                assertNotNull(newWorkassignmentRef);

                // With a CHE kind that does not match the WA reference, the reference is no longer resolved
                setValue(che, "_cheKind", (long)CheKind.AGV.ordinal());
                // The first che is switched to AGV, a kind other than the RMG or TT chosen at the
                // start; after the next update the reference field reads null.
                final XpsObject weUpdatedWithWAXpsObjectLane3a =
                    XpsObjectTestUtil.createModifiedXpsObject(context, weXpsObject,
                                                              Collections.singletonMap(WorkExecutionBizMetafield.CHE_WORK_ASSIGNMENT_PKEY, (Object)0L));
                weUpdatedWithWAXpsObjectLane3.setOriginator(Originator.ARGO);
                updateEvent(cacheListener, weUpdatedWithoutWAXpsObject, weUpdatedWithWAXpsObjectLane3a, context);

                final WorkExecution we4 = getDomainObjectByKey(WorkExecution.class, NEW_KEY, context);
                assertNotNull(we4);
                WorkAssignment newWorkassignmentRef1 = (WorkAssignment)getValue(we4, workAssignmentRefField);
                assertNull(newWorkassignmentRef1);

                // Finalize the WA
                DomainModelTestUtil.update(cheWA, Collections.singletonMap(WorkAssignmentBizMetafield.STATUS, (Object)(long)WorkAssignmentStatus.COMPLETED.ordinal()), context);
                TestCase.assertTrue(cheWA.isFinalized());

                // The WA is finalized, so the lane update is accepted
                Long p3 = 3L;
                // With the assignment finalized, a plain lane update to 3 is expected to be
                // applied.
                final XpsObject weUpdatedWithWAXpsObjectLane4 =
                    XpsObjectTestUtil.createModifiedXpsObject(context, weXpsObject,
                                                              Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, (Object) p3));
                updateEvent(cacheListener, weUpdatedWithWAXpsObjectLane3, weUpdatedWithWAXpsObjectLane4, context);

                final WorkExecution we5 = getDomainObjectByKey(WorkExecution.class, NEW_KEY, context);
                assertNotNull(we5);
                assertEquals(p3, we5.getCraneLane());

            }


        };

        template.initAndExecute();
    }
    /**
     * A work instruction and work execution that only reached the object cache and were removed again,
     * with the work instruction put into the cache first, must not appear in the domain model once
     * their container is inserted.
     */
    @Test
    public void testDeleteWorkInstructionWithWorkExecutionBeforeContainer() {

        // Sentinel, work instruction and execution are sent as inserts; after the cache has them
        // the pair is removed again, then the container arrives.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                // sentinel
                XpsObject sentinel = XpsObjectTestUtil.createNewEcUser(context, KEY_SENTINEL);

                // create workinstruction and insert it
                final XpsObject newXpsWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object)NEW_KEY));
                // create workexecution and insert it
                final XpsObject newXpsWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);


                // putAndWaitOnCache counts one data source insert or update event per object,
                // three here including the sentinel; the domain model is not awaited because the
                // instruction cannot enter it without its container.
                putAndWaitOnCache(inBootstrap, newXpsWorkInstruction, newXpsWorkExecution, sentinel);
                assertWorkInstructionAbsent(NEW_KEY, context);

                // The sentinel is gate and is removed after the pair; the pair never entered the
                // domain model, so only the sentinel's REMOVE event can end the wait.
                removeAndWaitOnDomainModel(inBootstrap, sentinel, newXpsWorkInstruction, newXpsWorkExecution, sentinel);

                // create container and position
                XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
                XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
                // The container is gate and is sent before its position, so the wait ends when the
                // position releases it; the absence check below shows the removal discarded the
                // waiting pair, so the container does not bring it in.
                putAndWaitOnDomainModel(inBootstrap, newXpsContainer, newXpsContainer, newXpsContainerPosition);


                assertWorkInstructionAbsent(NEW_KEY, context);
                assertContainerPresent(NEW_KEY, context);

            }
        };

        template.initAndExecute();
    }

    /**
     * Same as {@link #testDeleteWorkInstructionWithWorkExecutionBeforeContainer()}, with the work execution
     * put into the object cache first.
     */
    @Test
    public void testDeleteWorkExecutionWithWorkInstructionBeforeContainer() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                // sentinel
                XpsObject sentinel = XpsObjectTestUtil.createNewEcUser(context, KEY_SENTINEL);

                final XpsObject newXpsWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
                final XpsObject newXpsWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object)NEW_KEY));

                // The work execution is sent first this time; the wait count is three as before.
                putAndWaitOnCache(inBootstrap, newXpsWorkExecution, newXpsWorkInstruction, sentinel);
                assertWorkInstructionAbsent(NEW_KEY, context);

                // The removal order matches the sibling test; only the cache insert order differs.
                removeAndWaitOnDomainModel(inBootstrap, sentinel, newXpsWorkInstruction, newXpsWorkExecution, sentinel);

                // create container and position
                XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
                XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
                putAndWaitOnDomainModel(inBootstrap, newXpsContainer, newXpsContainer, newXpsContainerPosition);


                assertWorkInstructionAbsent(NEW_KEY, context);
                assertContainerPresent(NEW_KEY, context);

            }
        };

        template.initAndExecute();
    }

    /**
     * A work instruction and work execution that only reached the object cache and were removed again,
     * with the work instruction put into the cache first, must not appear in the domain model once
     * their tbd unit is inserted.
     */
    @Test
    public void testDeleteWorkInstructionWithWorkExecutionBeforeTbdUnit() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                // sentinel
                XpsObject sentinel = XpsObjectTestUtil.createNewEcUser(context, KEY_SENTINEL);

                 // create workinstruction and insert it
                final XpsObject newXpsWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY, Collections.singletonMap(WorkInstructionBizMetafield.TBD_GKEY, (Object)NEW_KEY));
                // create workexecution and insert it
                final XpsObject newXpsWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);

                // Same as the container case, except the instruction names tbd unit NEW_KEY
                // through TBD_GKEY.
                putAndWaitOnCache(inBootstrap, newXpsWorkInstruction, newXpsWorkExecution, sentinel);
                assertWorkInstructionAbsent(NEW_KEY, context);

                removeAndWaitOnDomainModel(inBootstrap, sentinel, newXpsWorkInstruction, newXpsWorkExecution, sentinel);

                // create tbd unit
                XpsObject newXpsTbdUnit = XpsObjectTestUtil.createNewTbdUnit(context, NEW_KEY);

                // The tbd unit is both gate and only object; unlike a container it needs no
                // partner object to enter the domain model.
                putAndWaitOnDomainModel(inBootstrap, newXpsTbdUnit, newXpsTbdUnit);

                assertWorkInstructionAbsent(NEW_KEY, context);
                assertNotNull("tbdunit should have been inserted", getDomainObjectByKey(TbdUnit.class, NEW_KEY, context));

            }
        };

        template.initAndExecute();
    }

    /**
     * Same as {@link #testDeleteWorkInstructionWithWorkExecutionBeforeTbdUnit()}, with the work execution
     * put into the object cache first.
     */
    @Test
    public void testDeleteWorkExecutionWithWorkInstructionBeforeTbdUnit() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                // sentinel
                XpsObject sentinel = XpsObjectTestUtil.createNewEcUser(context, KEY_SENTINEL);

                final XpsObject newXpsWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
                final XpsObject newXpsWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY, Collections.singletonMap(WorkInstructionBizMetafield.TBD_GKEY, (Object)NEW_KEY));

                // Execution first, then instruction; the rest matches the sibling tbd test.
                putAndWaitOnCache(inBootstrap, newXpsWorkExecution, newXpsWorkInstruction, sentinel);
                assertWorkInstructionAbsent(NEW_KEY, context);

                removeAndWaitOnDomainModel(inBootstrap, sentinel, newXpsWorkInstruction, newXpsWorkExecution, sentinel);

                XpsObject newXpsTbdUnit = XpsObjectTestUtil.createNewTbdUnit(context, NEW_KEY);
                putAndWaitOnDomainModel(inBootstrap, newXpsTbdUnit, newXpsTbdUnit);

                assertWorkInstructionAbsent(NEW_KEY, context);
                assertNotNull("tbdunit should have been inserted", getDomainObjectByKey(TbdUnit.class, NEW_KEY, context));

            }
        };

        template.initAndExecute();
    }

    // A container removed from the cache stays in the domain model while a work instruction still references it
    @Test
    public void testDeleteContainerBeforeWorkInstructionWithWorkExecution() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                // sentinel
                XpsObject sentinel = XpsObjectTestUtil.createNewEcUser(context, KEY_SENTINEL);

                final XpsObject newXpsWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object)NEW_KEY));
                final XpsObject newXpsWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
                final XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
                final XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);

                // Sentinel first and last with the sentinel as gate; the work items wait for the
                // container, which waits for its position, so the position sent last releases all
                // of them.
                putAndWaitOnDomainModel(inBootstrap, sentinel, newXpsWorkInstruction, newXpsWorkExecution, newXpsContainer, newXpsContainerPosition, sentinel);
                assertWorkInstructionPresent(NEW_KEY, context);
                assertContainerPresent(NEW_KEY, context);

                // Position removed before container, with the sentinel removed last as gate; both
                // stay in the domain model because the instruction still references the container.
                removeAndWaitOnDomainModel(inBootstrap, sentinel, newXpsContainerPosition, newXpsContainer, sentinel);
                assertWorkInstructionPresent(NEW_KEY, context);
                assertContainerPresent(NEW_KEY, context);

                // The work execution is gate and appears both before and after the instruction;
                // removing the last referencing instruction also takes the retained container and
                // position out.
                removeAndWaitOnDomainModel(inBootstrap, newXpsWorkExecution, newXpsWorkInstruction, newXpsWorkExecution);

                assertWorkInstructionAbsent(NEW_KEY, context);
                assertContainerAbsent(NEW_KEY, context);
            }
        };

        template.initAndExecute();
    }

    // Same as the previous test, with the container removed before its position, and the same
    // outcome.
    @Test
    public void testDeleteContainerPositionBeforeWorkInstructionWithWorkExecution() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                // sentinel
                XpsObject sentinel = XpsObjectTestUtil.createNewEcUser(context, KEY_SENTINEL);

                final XpsObject newXpsWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object)NEW_KEY));
                final XpsObject newXpsWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
                final XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
                final XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);

                putAndWaitOnDomainModel(inBootstrap, sentinel, newXpsWorkInstruction, newXpsWorkExecution, newXpsContainer, newXpsContainerPosition, sentinel);
                assertWorkInstructionPresent(NEW_KEY, context);
                assertContainerPresent(NEW_KEY, context);

                // Container removed before its position; both remain while the instruction still
                // refers to the container.
                removeAndWaitOnDomainModel(inBootstrap, sentinel, newXpsContainer, newXpsContainerPosition, sentinel);
                assertWorkInstructionPresent(NEW_KEY, context);
                assertContainerPresent(NEW_KEY, context);

                removeAndWaitOnDomainModel(inBootstrap, newXpsWorkExecution, newXpsWorkInstruction, newXpsWorkExecution);

                assertWorkInstructionAbsent(NEW_KEY, context);
                assertContainerAbsent(NEW_KEY, context);
            }
        };

        template.initAndExecute();
    }

    //This test assumes that two work instructions are referencing the same container
    @Test
    public void testDeleteContainerReferencedByTwoWorkInstruction() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                // sentinel
                XpsObject sentinel = XpsObjectTestUtil.createNewEcUser(context, KEY_SENTINEL);

                final XpsObject newXpsWorkInstruction1 = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object)NEW_KEY));
                final XpsObject newXpsWorkExecution1 = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
                final XpsObject newXpsWorkInstruction2 = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY_SECOND_ELEMENT, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object)NEW_KEY));
                final XpsObject newXpsWorkExecution2 = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY_SECOND_ELEMENT);
                final XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
                final XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);

                // Both instructions name container NEW_KEY, so one container is referenced twice.
                putAndWaitOnDomainModel(inBootstrap,
                                        sentinel,
                                        newXpsWorkInstruction1,
                                        newXpsWorkExecution1,
                                        newXpsWorkInstruction2,
                                        newXpsWorkExecution2,
                                        newXpsContainer,
                                        newXpsContainerPosition,
                                        sentinel);
                assertWorkInstructionPresent(NEW_KEY, context);
                assertWorkInstructionPresent(NEW_KEY_SECOND_ELEMENT, context);
                assertContainerPresent(NEW_KEY, context);

                // Removing container and position leaves both in place, since two instructions
                // still refer to the container.
                removeAndWaitOnDomainModel(inBootstrap, sentinel, newXpsContainerPosition, newXpsContainer, sentinel);
                assertWorkInstructionPresent(NEW_KEY, context);
                assertWorkInstructionPresent(NEW_KEY_SECOND_ELEMENT, context);
                assertContainerPresent(NEW_KEY, context);

                // With one reference left, the container stays.
                removeAndWaitOnDomainModel(inBootstrap, newXpsWorkExecution1, newXpsWorkInstruction1, newXpsWorkExecution1);
                assertWorkInstructionAbsent(NEW_KEY, context);
                assertWorkInstructionPresent(NEW_KEY_SECOND_ELEMENT, context);
                assertContainerPresent(NEW_KEY, context);

                // Removing the second instruction drops the last reference, and container and
                // position go with it.
                removeAndWaitOnDomainModel(inBootstrap, newXpsWorkExecution2, newXpsWorkInstruction2, newXpsWorkExecution2);
                assertWorkInstructionAbsent(NEW_KEY, context);
                assertWorkInstructionAbsent(NEW_KEY_SECOND_ELEMENT, context);
                assertContainerAbsent(NEW_KEY, context);
            }
        };

        template.initAndExecute();
    }

    // Two independent pairs of instruction and container; each container's removal completes only
    // when its own instruction goes.
    @Test
    public void testDeleteMultipleContainersAndWorkInstructions() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                // sentinel
                XpsObject sentinel = XpsObjectTestUtil.createNewEcUser(context, KEY_SENTINEL);

                final XpsObject newXpsWorkInstruction1 = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object)NEW_KEY));
                final XpsObject newXpsWorkExecution1 = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
                // Each instruction points at the container with its own key, so each removal
                // affects only the matching container.
                final XpsObject newXpsWorkInstruction2 = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY_SECOND_ELEMENT, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object)NEW_KEY_SECOND_ELEMENT));
                final XpsObject newXpsWorkExecution2 = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY_SECOND_ELEMENT);
                final XpsObject newXpsContainer1 = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
                final XpsObject newXpsContainerPosition1 = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
                final XpsObject newXpsContainer2 = XpsObjectTestUtil.createNewContainer(context, NEW_KEY_SECOND_ELEMENT);
                final XpsObject newXpsContainerPosition2 = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY_SECOND_ELEMENT);

                putAndWaitOnDomainModel(inBootstrap,
                                        sentinel,
                                        newXpsWorkInstruction1,
                                        newXpsWorkExecution1,
                                        newXpsContainer1,
                                        newXpsContainerPosition1,
                                        newXpsWorkInstruction2,
                                        newXpsWorkExecution2,
                                        newXpsContainer2,
                                        newXpsContainerPosition2,
                                        sentinel);
                assertWorkInstructionPresent(NEW_KEY, context);
                assertWorkInstructionPresent(NEW_KEY_SECOND_ELEMENT, context);
                assertContainerPresent(NEW_KEY, context);
                assertContainerPresent(NEW_KEY_SECOND_ELEMENT, context);

                // All four removed in one call with the sentinel as gate; all stay because each
                // container is still referenced.
                removeAndWaitOnDomainModel(inBootstrap, sentinel, newXpsContainer1, newXpsContainerPosition1, newXpsContainer2, newXpsContainerPosition2, sentinel);
                assertWorkInstructionPresent(NEW_KEY, context);
                assertWorkInstructionPresent(NEW_KEY_SECOND_ELEMENT, context);
                assertContainerPresent(NEW_KEY, context);
                assertContainerPresent(NEW_KEY_SECOND_ELEMENT, context);

                // Removing the first instruction takes container NEW_KEY with it while the second
                // pair stays.
                removeAndWaitOnDomainModel(inBootstrap, newXpsWorkExecution1, newXpsWorkInstruction1, newXpsWorkExecution1);
                assertWorkInstructionAbsent(NEW_KEY, context);
                assertWorkInstructionPresent(NEW_KEY_SECOND_ELEMENT, context);
                assertContainerAbsent(NEW_KEY, context);
                assertContainerPresent(NEW_KEY_SECOND_ELEMENT, context);

                removeAndWaitOnDomainModel(inBootstrap, newXpsWorkExecution2, newXpsWorkInstruction2, newXpsWorkExecution2);
                assertWorkInstructionAbsent(NEW_KEY, context);
                assertWorkInstructionAbsent(NEW_KEY_SECOND_ELEMENT, context);
                assertContainerAbsent(NEW_KEY, context);
                assertContainerAbsent(NEW_KEY_SECOND_ELEMENT, context);
            }
        };

        template.initAndExecute();
    }

    // A tbd unit removed from the data source stays in the domain model while an instruction
    // refers to it and leaves with that instruction.
    @Test
    public void testDeleteTbdUnitBeforeWorkInstructionWithWorkExecution() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                IEcn4Context context = inBootstrap.getContext();

                final XpsObject newXpsWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY, Collections.singletonMap(WorkInstructionBizMetafield.TBD_GKEY, (Object)NEW_KEY));
                final XpsObject newXpsWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
                final XpsObject newXpsTbdUnit = XpsObjectTestUtil.createNewTbdUnit(context, NEW_KEY);

                // The instruction is gate and is sent first; it enters only once its execution and
                // tbd unit follow.
                putAndWaitOnDomainModel(inBootstrap, newXpsWorkInstruction, newXpsWorkInstruction, newXpsWorkExecution, newXpsTbdUnit);

                // Waits on the data source delete event only, since the tbd unit, still referenced
                // by the instruction, stays in the domain model and no REMOVE event comes.
                removeAndWaitOnCache(inBootstrap, newXpsTbdUnit);
                assertWorkInstructionPresent(NEW_KEY, context);
                assertNotNull("tbdunit should have been inserted", getDomainObjectByKey(TbdUnit.class, NEW_KEY, context));


                // Removing the instruction also removes the retained tbd unit.
                removeAndWaitOnDomainModel(inBootstrap, newXpsWorkExecution, newXpsWorkInstruction, newXpsWorkExecution);

                assertWorkInstructionAbsent(NEW_KEY, context);
                assertNull("tbdunit should have been deleted", getDomainObjectByKey(TbdUnit.class, NEW_KEY, context));
            }
        };

        template.initAndExecute();
    }

    // A container updated to the RETIRED visit state stays in the domain model.
    @Test
    public void testUpdateRetiredContainer() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // Container and position come in through the data source; the visit state change
                // is then fed straight to this private listener inside a write action.
                final IEcn4Context context = inBootstrap.getContext();
                // we register the dataSource listener
                final DomainModelDataSourceListener cacheListener = new DomainModelDataSourceListener(
                    inBootstrap.getDataSource(), new DomainModelGate(context), context);
                // create container and position
                XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
                XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
                // The container is gate, released when its position follows.
                putAndWaitOnDomainModel(inBootstrap, newXpsContainer, newXpsContainer, newXpsContainerPosition);
                assertContainerPresent(NEW_KEY, context);
                // the container state is updated by an event. The RETIRED state is used in the case.
                final XpsObject cntrUpdatedToRetired = XpsObjectTestUtil.createModifiedXpsObject(context, newXpsContainer,
                                                                                               Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (Object) 4L));
                // we expect that the domain object of the container will still be in the domain model
                updateEvent(cacheListener, newXpsContainer, cntrUpdatedToRetired, context);
                assertContainerPresent(NEW_KEY, context);


            }
        };
        template.initAndExecute();
    }


    /**
     * A container updated to the DEPARTED visit state, and then to another transit state,
     * stays in the domain model.
     */
    @Test
    public void testUpdateDepartedContainer() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // As in the retired test, objects arrive through the data source and updates go
                // straight to the private listener.
                final IEcn4Context context = inBootstrap.getContext();
                // we register the dataSource listener
                final DomainModelDataSourceListener cacheListener = new DomainModelDataSourceListener(
                    inBootstrap.getDataSource(), new DomainModelGate(context), context);
                // create container and position
                XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
                XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
                putAndWaitOnDomainModel(inBootstrap, newXpsContainer, newXpsContainer, newXpsContainerPosition);
                assertContainerPresent(NEW_KEY, context);
                // the container state is updated by an event. The DEPARTED state is used in the case.
                final XpsObject cntrUpdatedToDeparted = XpsObjectTestUtil.createModifiedXpsObject(context, newXpsContainer,
                                                                                                  Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (Object)(long)VisitState.VISIT_DEPARTED.ordinal()));
                // we expect that the domain object of the container will still be in the domain model
                updateEvent(cacheListener, newXpsContainer, cntrUpdatedToDeparted, context);
                // The transit state update is built again from the original container and sent
                // with that original as old value; the container must survive both updates.
                final XpsObject cntrUpdatedTransitStateToLoaded = XpsObjectTestUtil.createModifiedXpsObject(context, newXpsContainer,
                                                                                                            Collections.singletonMap(ContainerArgoBizMetafield.TRANSIT_STATE, (Object)5L));
                updateEvent(cacheListener, newXpsContainer, cntrUpdatedTransitStateToLoaded, context);
                assertContainerPresent(NEW_KEY, context);
            }
        };
        template.initAndExecute();
    }

    // Sends each object to the test data source as an insert and waits up to five seconds until
    // the data source has reported one insert or update event per object, without waiting on the
    // domain model; deletes do not count. An empty argument list returns at once. The listener is
    // added before the first insert and removed in finally.
    private void putAndWaitOnCache(@NotNull final Ecn4Bootstrap inBootstrap, final @NotNull XpsObject... inXpsObjects) {

        if (inXpsObjects.length == 0) {
            return;
        }

        // One count per object, for example three for instruction, execution and sentinel; the
        // listener does not filter, so an event for any object counts.
        final CountDownLatch latch = new CountDownLatch(inXpsObjects.length);

        IDataSourceEventListener listener = new IDataSourceEventListener() {

            @Override
            public void handleInsert(@NotNull final IDataSourceEvent inDataSourceEvent) {
                latch.countDown();
            }

            @Override
            public void handleUpdate(@NotNull final IDataSourceEvent inDataSourceEvent) {
                latch.countDown();
            }

            @Override
            public void handleDelete(@NotNull final IDataSourceEvent inDataSourceEvent) {
            }
        };

        MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();
        try {
            dataSource.addObjectListener(listener);
            for (XpsObject xpsObject : inXpsObjects) {
                dataSource.mockInsert(xpsObject);
                // Brief pause between inserts to space out the events.
                CacheHelper.sleep(4);
            }
            try {
                // If the thread is interrupted while waiting, the interrupt is logged and the
                // assertion is skipped.
                assertTrue("Expected insertion didn't happen", latch.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException ie) {
                LOGGER.error("Interrupted while sleeping: " + ie.toString(), ie);
            }
        } finally {
            dataSource.removeObjectListener(listener);
        }

    }

    // Checks both instruction and execution with the same key, since the tests create them in
    // pairs under one key.
    private static void assertWorkInstructionAbsent(final long inKey, final @NotNull IEcn4Context inContext) {
        assertNull(String.format("work instruction %d should have been deleted", inKey), getDomainObjectByKey(WorkInstruction.class, inKey, inContext));
        assertNull(String.format("work execution %d should have been deleted", inKey), getDomainObjectByKey(WorkExecution.class, inKey, inContext));
    }

    private static void assertWorkInstructionPresent(final long inKey, final @NotNull IEcn4Context inContext) {
        assertNotNull(String.format("work instruction %d should be in the domain model", inKey), getDomainObjectByKey(WorkInstruction.class, inKey, inContext));
        assertNotNull(String.format("work execution %d should be in the domain model", inKey), getDomainObjectByKey(WorkExecution.class, inKey, inContext));
    }

    // Container and position share the key, so both lookups use inKey.
    private static void assertContainerAbsent(final long inKey, final @NotNull IEcn4Context inContext) {
        assertNull(String.format("container %d should have been deleted", inKey), getDomainObjectByKey(Container.class, inKey, inContext));
        assertNull(String.format("container position %d should have been deleted", inKey), getDomainObjectByKey(ContainerPosition.class, inKey, inContext));
    }

    private static void assertContainerPresent(final long inKey, final @NotNull IEcn4Context inContext) {
        assertNotNull(String.format("container %d should be in the domain model", inKey), getDomainObjectByKey(Container.class, inKey, inContext));
        assertNotNull(String.format("container position %d should be in the domain model", inKey), getDomainObjectByKey(ContainerPosition.class, inKey, inContext));
    }

    // Wraps one update event for the given listener in a write action and runs it at once, so the
    // domain model reflects the update when this returns. The event key comes from the first, old
    // XpsObject, and the event carries both old and new values; failures inside the action are
    // rethrown by throwExceptionIfExists.
    private static void updateEvent(final DomainModelDataSourceListener inCacheListener, final XpsObject inWeXpsObject,
                                    final XpsObject inWeUpdatedWithoutWAXpsObject, final IEcn4Context inContext) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                inCacheListener.handleUpdate(new DataSourceEvent(EventKind.update, inWeXpsObject.getCacheKey(), inWeXpsObject,
                                                                 inWeUpdatedWithoutWAXpsObject));
            }
        };
        ActionResult<Void> actionResult  = action.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Puts the list of {@code inXpsObjects} to the data source and waits until {@code inGate} appears in the domain model.
     */
    @Test(enabled = false)
    public static void putAndWaitOnDomainModel(@NotNull final Ecn4Bootstrap inBootstrap,
                                               @NotNull final XpsObject inGate,
                                               @NotNull final XpsObject... inXpsObjects) {

        // An empty list fails the test rather than returning, since there would be nothing for the
        // wait to observe.
        if (inXpsObjects.length == 0) {
            fail("No object to put into the domain model");
        }

        // The latch is tied to the gate and accepts both INSERT and UPDATE events, so a gate that
        // is already in the domain model and is sent again also counts.
        DomainModelTestUtil.LatchedEventListener listener =
            new DomainModelTestUtil.LatchedEventListener(inGate, EnumSet.of(DomainModelEventType.INSERT, DomainModelEventType.UPDATE), inBootstrap.getContext());

        try {
            listener.attach();
            final MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();
            for (XpsObject xpsObject : inXpsObjects) {
                dataSource.mockInsert(xpsObject);
                // Brief pause between inserts to space out the events.
                CacheHelper.sleep(4);
            }
            try {
                // Five seconds per call; on timeout the assertion fails with this message, and on
                // interrupt it is skipped after logging.
                assertTrue("Expected insertion didn't happen", listener.getLatch().await(5, TimeUnit.SECONDS));
            } catch (InterruptedException ie) {
                LOGGER.error("Interrupted while sleeping: " + ie.toString(), ie);
            }
        } finally {
            listener.detach();
        }

    }

    /**
     * Updates the list of {@code inXpsObjects} in the data source and waits until the update of {@code inGate} is propagated to the domain model.
     * It is assumed that the elements in {@code inXpsObjects} are in the domain model already.
     */
    private static void updateAndWaitOnDomainModel(@NotNull final Ecn4Bootstrap inBootstrap,
                                                   final @NotNull XpsObject inGate,
                                                   @NotNull final XpsObject... inXpsObjects) {

        // An empty list fails the test, as in the put helper.
        if (inXpsObjects.length == 0) {
            fail("No object to put into the domain model");
        }

        DomainModelTestUtil.LatchedEventListener listener =
            new DomainModelTestUtil.LatchedEventListener(inGate, EnumSet.of(DomainModelEventType.INSERT, DomainModelEventType.UPDATE), inBootstrap.getContext());

        try {
            listener.attach();

            MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();
            for (XpsObject xpsObject : inXpsObjects) {
                // mockUpdate instead of mockInsert, with a shorter pause between objects.
                dataSource.mockUpdate(xpsObject);
                CacheHelper.sleep(2);
            }

            try {
                assertTrue("Expected update didn't happen", listener.getLatch().await(5, TimeUnit.SECONDS));
            } catch (InterruptedException ie) {
                LOGGER.error("Interrupted while sleeping: " + ie.toString(), ie);
            }

        } finally {
            listener.detach();
        }
    }

    /**
     * Removes the list of {@code inXpsObjects} from the data source and waits until the removal of {@code inGate} is propagated to the domain model.
     * It is assumed that the elements in {@code inXpsObjects} are in the domain model already.
     */
    static void removeAndWaitOnDomainModel(@NotNull final Ecn4Bootstrap inBootstrap,
                                           final @NotNull XpsObject inGate,
                                           @NotNull final XpsObject... inXpsObjects) {

        // Unlike the put helpers, an empty list returns silently without attaching a listener.
        if (inXpsObjects.length == 0) {
            return;
        }

        // Only REMOVE events for the gate count.
        DomainModelTestUtil.LatchedEventListener listener =
            new DomainModelTestUtil.LatchedEventListener(inGate, EnumSet.of(DomainModelEventType.REMOVE), inBootstrap.getContext());

        try {
            listener.attach();


            MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();
            for (XpsObject xpsObject : inXpsObjects) {
                // Removals are sent back to back, without the pauses the insert and update helpers
                // use.
                dataSource.mockRemove(xpsObject);
            }

            try {
                assertTrue("Expected deletion didn't happen", listener.getLatch().await(5, TimeUnit.SECONDS));
            } catch (InterruptedException ie) {
                LOGGER.error("Interrupted while sleeping: " + ie.toString(), ie);
            }

        } finally {
            listener.detach();
        }
    }

    // Removes each object from the test data source and waits up to five seconds until the data
    // source reports the delete of the last one, without waiting on the domain model. It suits
    // objects the domain model keeps, which produce no REMOVE event. An empty list returns at
    // once.
    private void removeAndWaitOnCache(@NotNull final Ecn4Bootstrap inBootstrap, @NotNull final XpsObject... inXpsObjects) {

        if (inXpsObjects.length == 0) {
            return;
        }

        // A single count, released only by the delete of the last object; deletes of earlier
        // objects pass through.
        final CountDownLatch latch = new CountDownLatch(1);

        IDataSourceEventListener listener = new IDataSourceEventListener() {

            // key of the last object to remove; its deletion releases the latch
            private final String _xpsObjectKey;
            {
                // The instance initializer runs when the listener is constructed and captures the
                // key of the last object; the early return above guarantees at least one element,
                // so the index is never -1.
                XpsObject lastXpsObject = inXpsObjects[inXpsObjects.length - 1];
                // The key is built from table id and cache key, to be compared with the cache map
                // key of the deleted value's metadata.
                _xpsObjectKey = XpsKeyFactory.createXpsObjectKey(lastXpsObject.getTableId(), lastXpsObject.getCacheKey());
            }

            @Override
            public void handleInsert(@NotNull final IDataSourceEvent inDataSourceEvent) {
            }

            @Override
            public void handleUpdate(@NotNull final IDataSourceEvent inDataSourceEvent) {
            }

            @Override
            public void handleDelete(@NotNull final IDataSourceEvent inDataSourceEvent) {
                // Delete events carry the removed object as old value, read here as
                // XpsObjectMetadata.
                if (_xpsObjectKey.equals(((XpsObjectMetadata)inDataSourceEvent.getOldValue()).getCacheMapKey())) {
                    latch.countDown();
                }
            }
        };

        MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();
        try {
            dataSource.addObjectListener(listener);
            for (XpsObject xpsObject : inXpsObjects) {
                dataSource.mockRemove(xpsObject);
            }

            try {
                assertTrue("Expected deletion didn't happen", latch.await(5, TimeUnit.SECONDS));
            } catch (InterruptedException ie) {
                LOGGER.error("Interrupted while sleeping: " + ie.toString(), ie);
            }

        } finally {
            dataSource.removeObjectListener(listener);
        }
    }

    // Passes a single insert event, with no old value, to the given listener inside a write action
    // and rethrows any failure, so the object's effect on the domain model, or its waiting for a
    // partner, is settled when the method returns.
    private static void insert(@NotNull final XpsObject inNewXpsObject,
                               @NotNull final DomainModelDataSourceListener inListener,
                               @NotNull final IEcn4Context inContext) {
        AbstractAction<Void> writeAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                inListener.handleInsert(new DataSourceEvent(EventKind.insert,
                        inNewXpsObject.getCacheKey(), null, inNewXpsObject));
            }
        };
        ActionResult<Void> actionResult = writeAction.execute();
        actionResult.throwExceptionIfExists();
    }

    // Removes from the domain model, with Updater.ECN4, every work instruction whose unit has the
    // given unit's key; it runs as a write action and rethrows any failure.
    private void removeAllWorkInstructionsForUnit(@NotNull final IEcn4Context inContext, @NotNull final IDomainObject inUnit) {
        final AbstractWriteAction<Void> cleanUpAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                final IBundleManager bundleManager = inContext.getBundleManager();
                final IBundle<WorkInstruction> wiBundle = bundleManager.getBundleByDomainObjectClass(WorkInstruction.class);
                // A Java assert, checked only when assertions are enabled.
                assert wiBundle != null;
                final IDomainObjectMapper<WorkInstruction> wiMapper = wiBundle.getMapper(inContext);

                List<WorkInstruction> workInstructions = wiMapper.getByFilter(new IDomainObjectFilter<WorkInstruction>() {
                    @Override
                    public boolean accept(WorkInstruction inCandidate) {
                        IUnit candidateUnit = inCandidate.getUnit();
                        // Instructions without a unit are kept.
                        if (candidateUnit == null) {
                            return false;
                        }
                        Long candidateUniteKey = candidateUnit.getKey();
                        // Keys are compared with equals on Long, so boxed values of equal number
                        // match.
                        return candidateUniteKey.equals(inUnit.getKey());
                    }
                });
                // The matching instructions are collected before removal, so the mapper is not
                // changed while it is being filtered.
                for (WorkInstruction workInstruction : workInstructions) {
                    wiMapper.remove(workInstruction, Updater.ECN4);
                }
            }
        };
        ActionResult<Void> actionResult = cleanUpAction.execute();
        actionResult.throwExceptionIfExists();
    }

    // Used by the wait helpers to log interrupted waits and by testMultipleInserts for its timing
    // output.
    private static final Logger LOGGER = Logger.getLogger(DomainModelDataSourceListenerSaTestSuite.class);

}
