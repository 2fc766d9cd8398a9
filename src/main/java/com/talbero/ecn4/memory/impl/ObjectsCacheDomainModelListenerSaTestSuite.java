/*
 * Tests that ObjectsCacheDomainModelListener turns domain model events into XpsObject calls on an
 * IDataSource, and that it attaches to and detaches from the context's mappers. Most tests record
 * the expected calls on strict EasyMock mocks, call replay, drive the listener and then call
 * verify. Any call that was not recorded fails at once, and any recorded call that never happens
 * fails at verify. The eqXpsObject matcher lets an expectation match an XpsObject by table id and
 * gkey alone. The dispatch test instead uses a real test data source and checks the group id of
 * each work assignment or work execution it is asked to update.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.impl.ECN4TestDataSource;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IEcEventMapper;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBentoPublisher;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.ContainerMovement;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.IXpsObjectMetadata;
import com.talbero.xpscache.XpsObject;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.easymock.IArgumentMatcher;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

import static com.talbero.ecn4.memory.impl.DomainModelEvent.DomainModelEventType.INSERT;
import static com.talbero.ecn4.memory.impl.DomainModelEvent.DomainModelEventType.REMOVE;
import static com.talbero.ecn4.memory.impl.DomainModelEvent.DomainModelEventType.UPDATE;
import static org.easymock.EasyMock.expectLastCall;

/**
 * Tests in both the core and stable groups; every test builds its own mocks and listener, so no
 * state is shared between them.
 */
@Test(groups = "core")
public class ObjectsCacheDomainModelListenerSaTestSuite extends Ecn4TestCase {
    /**
     * Only events whose updater is ECN4 may reach the data source; events with the CACHE,
     * XPS_CHECK_TOOL and XPS_MANUAL_MOVE_COMPLETION updaters must be dropped for every event type.
     */
    @SuppressWarnings({"ResultOfObjectAllocationIgnored"})
    @Test(groups = "stable")
    public void testForwardOnlyEcn4Update(){
        // The anonymous template supplies execute, which receives a bootstrap whose context
        // already holds domain objects; it starts when initAndExecute is called at the end of the
        // test.
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                final WorkExecution domainObject = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkExecution.class, context);

                // A strict mock, so forwarding any event that is not recorded below throws inside
                // the listener call.
                final IDataSource dataSource = EasyMock.createMock(IDataSource.class);
                
                // Each eqXpsObject call registers a matcher for the argument it stands in for; 108
                // is the table id this suite treats as WorkExecution, and the gkeys 1, 3 and 5 are
                // the keys given to the three ECN4 events.
                dataSource.insert(eqXpsObject(108, 1));
                dataSource.remove(eqXpsObject(108, 3));
                dataSource.update(eqXpsObject(108, 5));

                // Ends recording; from here, calls on the mock are checked against the three
                // expectations.
                EasyMock.replay(dataSource);

                // The listener runs inside a read action; a failure raised in run is kept in the
                // ActionResult and rethrown after execute returns.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
                        @Override
                        protected void run(ActionResult<Void> inResult) {
                            ObjectsCacheDomainModelListener domainModelListener = new ObjectsCacheDomainModelListener(dataSource, context);

                            // The gkey is set by reflection before each event so that a forwarded
                            // call shows which event caused it; ECN4 inserts use 1, and the other
                            // updaters use 2, which no expectation accepts.
                            Ecn4Util.setValue(domainObject, "_gKey", 1L);
                            domainModelListener.domainModelChanged(new DomainModelEvent(domainObject, INSERT, Updater.ECN4));

                            Ecn4Util.setValue(domainObject, "_gKey", 2L);
                            domainModelListener.domainModelChanged(new DomainModelEvent(domainObject, INSERT, Updater.CACHE));

                            Ecn4Util.setValue(domainObject, "_gKey", 2L);
                            domainModelListener.domainModelChanged(new DomainModelEvent(domainObject, INSERT, Updater.XPS_CHECK_TOOL));

                            Ecn4Util.setValue(domainObject, "_gKey", 2L);
                            domainModelListener.domainModelChanged(new DomainModelEvent(domainObject, INSERT, Updater.XPS_MANUAL_MOVE_COMPLETION));

                            Ecn4Util.setValue(domainObject, "_gKey", 3L);
                            // ECN4 removes use gkey 3 and the other updaters use 4, so a remove
                            // with the wrong updater cannot match the recorded remove.
                            domainModelListener.domainModelChanged(new DomainModelEvent(domainObject, REMOVE, Updater.ECN4));

                            Ecn4Util.setValue(domainObject, "_gKey", 4L);
                            domainModelListener.domainModelChanged(new DomainModelEvent(domainObject, REMOVE, Updater.CACHE));

                            Ecn4Util.setValue(domainObject, "_gKey", 4L);
                            domainModelListener.domainModelChanged(new DomainModelEvent(domainObject, REMOVE, Updater.XPS_CHECK_TOOL));

                            Ecn4Util.setValue(domainObject, "_gKey", 4L);
                            domainModelListener.domainModelChanged(new DomainModelEvent(domainObject, REMOVE, Updater.XPS_MANUAL_MOVE_COMPLETION));

                            Ecn4Util.setValue(domainObject, "_gKey", 5L);
                            // ECN4 updates use gkey 5 and the other updaters use 6.
                            domainModelListener.domainModelChanged(new DomainModelEvent(domainObject, UPDATE, Updater.ECN4));

                            Ecn4Util.setValue(domainObject, "_gKey", 6L);
                            domainModelListener.domainModelChanged(new DomainModelEvent(domainObject, UPDATE, Updater.CACHE));

                            // verify checks that all three recorded calls have happened; the two
                            // later verify calls repeat that check after the XPS_CHECK_TOOL and
                            // XPS_MANUAL_MOVE_COMPLETION updates.
                            EasyMock.verify(dataSource);
                            Ecn4Util.setValue(domainObject, "_gKey", 6L);
                            domainModelListener.domainModelChanged(new DomainModelEvent(domainObject, UPDATE, Updater.XPS_CHECK_TOOL));

                            EasyMock.verify(dataSource);
                            Ecn4Util.setValue(domainObject, "_gKey", 6L);
                            domainModelListener.domainModelChanged(new DomainModelEvent(domainObject, UPDATE, Updater.XPS_MANUAL_MOVE_COMPLETION));

                            EasyMock.verify(dataSource);
                        }
                    };
                ActionResult<Void> result = action.execute();
                // Without this call, a failed expectation inside run would be lost in the result
                // and the test would pass.
                result.throwExceptionIfExists();
            }
        };
        template.initAndExecute();
    }

    /**
     * When a position is updated with a correction-only movement attached, the listener must send
     * both the position and the movement to the data source and then clear the movement from the
     * position.
     */
    @SuppressWarnings({"ResultOfObjectAllocationIgnored"})
    @Test(groups = "stable")
    public void testContainerPositionUpdate() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                ContainerPosition containerPosition = DomainObjectHandlerTestUtil.getFirstDomainObject(ContainerPosition.class, context);
                // Builds the movement through its Long constructor by reflection, passing the
                // position's key, and then links the two objects both ways.
                ContainerMovement containerMovement = Ecn4Util.instanceForName(
                    ContainerMovement.class,
                    ContainerMovement.class,
                    new Class<?>[]{Long.class},
                    new Object[]{containerPosition.getKey()}
                );
                containerMovement.setPosition(containerPosition);
                containerMovement.setCorrectionOnly(true);
                containerPosition.setMovement(containerMovement);

                final IDataSource dataSource = EasyMock.createMock(IDataSource.class);

                // The two updates are matched by table id, 100 for the position and 1000 for the
                // movement, and by key; a plain mock does not check their order.
                dataSource.update(eqXpsObject(100, containerPosition.getKey()));
                dataSource.update(eqXpsObject(1000, containerMovement.getKey()));

                EasyMock.replay(dataSource);

                ObjectsCacheDomainModelListener domainModelListener = new ObjectsCacheDomainModelListener(dataSource, context);
                domainModelListener.domainModelChanged(new DomainModelEvent(containerPosition, UPDATE, Updater.ECN4));

                // After the event the position must no longer hold its movement.
                TestCase.assertNull(containerPosition.getMovement());
                EasyMock.verify(dataSource);
            }
        };
        template.initAndExecute();
    }

    /**
     * put must hand the BentoNode to the data source and make no call on the context; the context
     * mock has no expectations, so any call on it fails.
     */
    @SuppressWarnings({"ResultOfObjectAllocationIgnored"})
    @Test(groups = "stable")
    public void testBentoNode() {
        final IEcn4Context context = EasyMock.createMock(IEcn4Context.class);

        final IDataSource dataSource = EasyMock.createMock(IDataSource.class);
        
        dataSource.put((BentoNode) EasyMock.anyObject());

        EasyMock.replay(dataSource, context);

        ObjectsCacheDomainModelListener domainModelListener = new ObjectsCacheDomainModelListener(dataSource, context);
        domainModelListener.put(new BentoNode());

        EasyMock.verify(dataSource, context);
    }

    /**
     * attach and detach must each fetch the five mappers and the bento publisher from the context,
     * registering the listener with each one and then unregistering it.
     */
    @SuppressWarnings({"ResultOfObjectAllocationIgnored"})
    @Test(groups = "stable")
    public void testAttachDetach() {
        final IEcn4Context context = EasyMock.createMock(IEcn4Context.class);

        final IWorkAssignmentMapper workAssignmentMapper = EasyMock.createMock(IWorkAssignmentMapper.class);
        final IWorkExecutionMapper workExecutionMapper = EasyMock.createMock(IWorkExecutionMapper.class);
        final ICheECStateMapper cheECStateMapper = EasyMock.createMock(ICheECStateMapper.class);
        final IContainerPositionMapper containerPositionMapper = EasyMock.createMock(IContainerPositionMapper.class);
        final IEcEventMapper ecEventMapper = EasyMock.createMock(IEcEventMapper.class);
        final IBentoPublisher bentoPublisherMapper = EasyMock.createMock(IBentoPublisher.class);

        final IDataSource dataSource = EasyMock.createMock(IDataSource.class);
        

        // The listener is built before recording, so the expectations below can name this exact
        // instance as their argument.
        ObjectsCacheDomainModelListener domainModelListener = new ObjectsCacheDomainModelListener(dataSource, context);

        // The add and remove listener methods return a value, so each recorded call needs a
        // result; true is returned for each.
        workAssignmentMapper.addDomainModelListener(domainModelListener);
        expectLastCall().andReturn(true);
        workAssignmentMapper.removeDomainModelListener(domainModelListener);
        expectLastCall().andReturn(true);

        workExecutionMapper.addDomainModelListener(domainModelListener);
        expectLastCall().andReturn(true);
        workExecutionMapper.removeDomainModelListener(domainModelListener);
        expectLastCall().andReturn(true);

        cheECStateMapper.addDomainModelListener(domainModelListener);
        expectLastCall().andReturn(true);
        cheECStateMapper.removeDomainModelListener(domainModelListener);
        expectLastCall().andReturn(true);

        containerPositionMapper.addDomainModelListener(domainModelListener);
        expectLastCall().andReturn(true);
        containerPositionMapper.removeDomainModelListener(domainModelListener);
        expectLastCall().andReturn(true);

        ecEventMapper.addDomainModelListener(domainModelListener);
        expectLastCall().andReturn(true);
        ecEventMapper.removeDomainModelListener(domainModelListener);
        expectLastCall().andReturn(true);

        // The bento publisher methods are recorded without a result, so they take no andReturn.
        bentoPublisherMapper.addBentoEventListener(domainModelListener);
        bentoPublisherMapper.removeBentoEventListener(domainModelListener);

        // Each getter is recorded twice, once for attach and once for detach; a third call, or a
        // single one, fails.
        context.getWorkAssignmentMapper();
        expectLastCall().andReturn(workAssignmentMapper);
        context.getWorkExecutionMapper();
        expectLastCall().andReturn(workExecutionMapper);
        context.getCheECStateMapper();
        expectLastCall().andReturn(cheECStateMapper);
        context.getContainerPositionMapper();
        expectLastCall().andReturn(containerPositionMapper);
        context.getEcEventMapper();
        expectLastCall().andReturn(ecEventMapper);
        context.getBentoPublisher();
        expectLastCall().andReturn(bentoPublisherMapper);

        context.getWorkAssignmentMapper();
        expectLastCall().andReturn(workAssignmentMapper);
        context.getWorkExecutionMapper();
        expectLastCall().andReturn(workExecutionMapper);
        context.getCheECStateMapper();
        expectLastCall().andReturn(cheECStateMapper);
        context.getContainerPositionMapper();
        expectLastCall().andReturn(containerPositionMapper);
        context.getEcEventMapper();
        expectLastCall().andReturn(ecEventMapper);
        context.getBentoPublisher();
        expectLastCall().andReturn(bentoPublisherMapper);

        EasyMock.replay(dataSource, context, workAssignmentMapper, workExecutionMapper, cheECStateMapper, containerPositionMapper, ecEventMapper, bentoPublisherMapper);
        domainModelListener.attach();
        domainModelListener.detach();
        EasyMock.verify(dataSource, context, workAssignmentMapper, workExecutionMapper, cheECStateMapper, containerPositionMapper, ecEventMapper, bentoPublisherMapper);
    }

    /**
     * Dispatching a work instruction must produce work assignment and work execution updates whose
     * group id equals the key of the instruction's unit.
     */
    @Test(groups = "stable")
    public void testGroupIDOnDispatch() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class,
                        context);
                IKeyHolder<WorkInstruction> workInstructionKeyHolder = workInstruction.getKeyHolder();

                // Prepares a move of the instruction's unit between the two slots given, then sets
                // the che status field of the first che to 1 before dispatch.
                WorkFlowTestUtil.prepareMove((ContainerNaturalKey) workInstruction.getUnit().getNaturalKey(),
                        "303A14.A", workInstructionKeyHolder, "303A16.A", context);

                Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);
                DomainModelTestUtil.update(che.getECState(), Collections.singletonMap(CheECStateBizMetafield.CHE_STATUS,
                        (Object) 1L), context);

                // The test data source keeps its normal update and adds a check for rows whose
                // table id is 109 or 108, treated here as WorkAssignment and WorkExecution; other
                // tables return right after the normal update.
                IDataSource dataSource = new ECN4TestDataSource(context) {
                    @Override
                    public void update(@NotNull XpsObject inXpsObject) {
                        super.update(inXpsObject);
                        IXpsObjectMetadata meta = inXpsObject.meta();
                        boolean isWorkAssignment = meta.getTableId() == 109;
                        boolean isWorkExecution = meta.getTableId() == 108;

                        if (!isWorkAssignment && !isWorkExecution) {
                            return;
                        }

                        // Rebuilds the domain object from the XpsObject through its table's bundle
                        // factory; the task queue is processed before the group id is read.
                        IBundle<? extends IDomainObject> bundle = context.getBundleManager()
                                .getBundleByTableId(inXpsObject.getTableId());
                        Assert.assertNotNull("Bundle missing", bundle);

                        IDomainObjectFactory<? extends IDomainObject> domainObjectFactory = bundle.getFactory();

                        ITaskQueue taskQueue = new TaskQueue(context);
                        IDomainObject domainObject = domainObjectFactory.createDomainObject(inXpsObject, taskQueue);
                        taskQueue.process();

                        // Reads the group id through the concrete type chosen by table id; the
                        // cast fails if the factory builds a different type.
                        Long objectGroupID = isWorkExecution ? ((WorkExecution) domainObject).getGroupId(context)
                                : ((WorkAssignment) domainObject).getGroupId(context);

                        String errorMsg = String.format("%s groupId should be same as Unit %s groupId",
                                domainObject.toLogString(), workInstruction.getUnit().toLogString());
                        // The check runs inside update, so it fails the test during dispatch
                        // rather than after it.
                        TestCase.assertEquals(errorMsg, objectGroupID, workInstruction.getUnit().getKey());
                    }
                };

                ObjectsCacheDomainModelListener domainModelListener = new ObjectsCacheDomainModelListener(dataSource,
                        context);

                // The listener is added to the two mappers directly and then attached, so events
                // from dispatch reach the checking data source.
                IWorkExecutionMapper workExecutionMapper = context.getWorkExecutionMapper();
                workExecutionMapper.addDomainModelListener(domainModelListener);

                IWorkAssignmentMapper workAssignmentMapper = context.getWorkAssignmentMapper();
                workAssignmentMapper.addDomainModelListener(domainModelListener);

                domainModelListener.attach();
                Dispatcher dispatcher = new Dispatcher(context);
                dispatcher.dispatchWorkInstructions(che.getNaturalKey(), false,
                        Arrays.asList(workInstructionKeyHolder), null, CheMovePurpose.Housekeeping, "303A16", "303A14",
                        false, false);
            }
        };

        template.initAndExecute();
    }

    /**
     * Standard EasyMock matcher idiom: reportMatcher queues the matcher for the argument position,
     * and the null returned is only a placeholder passed into the recorded call.
     */
    private static XpsObject eqXpsObject(int inTableId, long inKey) {
        EasyMock.reportMatcher(new XpsObjectEquals(inTableId, inKey));
        return null;
    }

    /**
     * Matches on table id and gkey alone; other fields of the XpsObject are ignored.
     */
    private static class XpsObjectEquals implements IArgumentMatcher {
        private final long _key;
        private final int _tableId;

        XpsObjectEquals(int inTableId, long inKey) {
            _tableId = inTableId;
            _key= inKey;
        }

        @Override
        public boolean matches(@Nullable Object inActual) {
            // A null or non-XpsObject argument fails the instanceof test, so it never matches.
            return (inActual instanceof XpsObject)
                &&  (_key == ((XpsObject) inActual).getGkey())
                &&  (_tableId == ((XpsObject) inActual).getTableId());

        }

        @Override
        public void appendTo(StringBuffer inBuffer) {
            // The failure message shows only the gkey, so two expectations that differ only in
            // table id print the same text.
            inBuffer.append("XpsObject(...,").append(_key).append(", ...)");
        }
    }
}
