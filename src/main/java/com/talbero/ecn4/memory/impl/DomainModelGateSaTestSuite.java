package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.cache.impl.DomainModelDataSourceListener;
import com.talbero.ecn4.cache.impl.QueuingDataSourceListener;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.api.EventKind;
import com.talbero.ecn4.datasource.impl.DataSourceEvent;
import com.talbero.ecn4.gc.WIGarbageCollectorTask;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerFactory;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionFactory;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.model.impl.WorkShiftFactory;
import com.talbero.ecn4.model.impl.XpsObjectTestUtil;
import com.talbero.ecn4.util.ECN4UtilSaTestHelper;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.StopWatch;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.IXpsObjectMetadata;
import com.talbero.xpscache.Originator;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"core"})
public class DomainModelGateSaTestSuite extends BaseAscTestCase {

  // Keys chosen for objects created by these tests. Each test builds a new gate, so queued objects
  // never carry over between tests.
  private static final long NEW_KEY = 99999L;
  // A second key used when a test needs two independent sets of objects, or when it repoints a
  // link away from NEW_KEY.
  private static final long NEW_KEY_SECOND_ELEMENT = 88888L;

  @Test
  public void testInsertRetiredContainer() {
    // The gate is used directly here, without a write action, because the test only expects
    // nothing to be released.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        DomainModelGate domainModelGate = new DomainModelGate(context);
        // The plain container is built only as the base for the retired copy below. It is never
        // inserted.
        XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
        // Copy of the container with VISIT_STATE set to 4, the state these tests treat as retired.
        XpsObject newRetiredXpsContainer = XpsObjectTestUtil.createModifiedXpsObject(context,
                                                                                     newXpsContainer,
                                                                                     Collections.singletonMap(
                                                                                             ContainerArgoBizMetafield.VISIT_STATE,
                                                                                             4L));
        XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
        // The position is queued waiting for its container. The retired container that follows
        // must not complete the pair.
        assertTrue("position not inserted until container available", domainModelGate.insert(newXpsContainerPosition).isEmpty());
        // A retired container is dropped rather than released with its queued position, so this
        // insert also returns empty.
        assertTrue("container not inserted because retired", domainModelGate.insert(newRetiredXpsContainer).isEmpty());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testUpdateRetiredContainer() {
    // Same setup as the insert case, but inside a write action so that update can be called on the
    // gate.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);
            XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
            XpsObject newRetiredXpsContainer = XpsObjectTestUtil.createModifiedXpsObject(context,
                                                                                         newXpsContainer,
                                                                                         Collections.singletonMap(
                                                                                                 ContainerArgoBizMetafield.VISIT_STATE,
                                                                                                 4L));
            XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
            assertTrue("position not inserted until container available", domainModelGate.insert(newXpsContainerPosition).isEmpty());
            assertTrue("container not inserted because retired", domainModelGate.insert(newRetiredXpsContainer).isEmpty());
            // Updating a container the gate never let in yields null rather than an update result.
            assertNull(domainModelGate.update(newRetiredXpsContainer));
          }
        };
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testUpdateContainerToRetired() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);
            // An existing container linked to a work instruction, so the update applies to an
            // object already in the model.
            Container container = getUsedContainer(context);
            Map<MetafieldId, ?> updateVisitRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, 4L);
            // Changes the model object to retired first, then sends its XPS form through the gate.
            // The gate must still accept an update that moves a known container into the retired
            // state.
            DomainModelTestUtil.update(container, updateVisitRetired, context);
            assertNotNull(domainModelGate.update(DomainModelTestUtil.toXpsObject(container, context)));
          }
        };
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testDeleteRetiredContainer() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);
            // A fresh container and position with no work instruction, so only the
            // container-position pairing controls the delete.
            Container container = getUnusedContainer(context);
            ContainerPosition containerPosition = container.getPosition();

            // Make container retired = true
            Map<MetafieldId, ?> updateVisitRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, 4L);
            // The container is retired before the delete to show that being retired does not
            // bypass the pairing rule.
            DomainModelTestUtil.update(container, updateVisitRetired, inBootstrap.getContext());
            assertNotNull(domainModelGate.update(DomainModelTestUtil.toXpsObject(container, context)));
            // The container position alone is not deleted; it waits for its container
            assertTrue(domainModelGate.delete(DomainModelTestUtil.toXpsObject(containerPosition, context).meta()).isEmpty());

            // Deleting the container now releases both deletes: its own and the position queued
            // above. Expected ids are listed in the order the gate returns them.
            deleteAndAssert(container, domainModelGate, context, 34, 100);
          }
        };
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testDeleteNonExistentContainer() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);
            // Objects unknown to the gate must not end up in the delete queue
            final XpsObject fakeXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
            final XpsObject fakeXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);

            assertTrue(domainModelGate.getDeleteQueue().isEmpty());
            // Deleting an unknown container must leave the delete queue empty, not park it waiting
            // for a partner.
            domainModelGate.delete(fakeXpsContainer.meta());

            assertTrue(domainModelGate.getDeleteQueue().isEmpty());
            // The same holds for an unknown position. The queue is checked after each call so one
            // case cannot hide the other.
            domainModelGate.delete(fakeXpsContainerPosition.meta());
            assertTrue(domainModelGate.getDeleteQueue().isEmpty());
          }
        };
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  // Inserts a position and a container with a new key through a data source listener. The
  // container is copied from the first one in the model with only the equipment id changed. The
  // test passes if neither insert throws.
  public void testDuplicateContainerCreation() {
    CacheTemplate template =new CacheTemplate(TestConfiguration.DEFAULT){

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelDataSourceListener listener = new DomainModelDataSourceListener(inBootstrap.getDataSource(),
                                                                                       new DomainModelGate(context),
                                                                                       context);
            // Template for the new container. All fields except the key and EQUIPMENT_ID come from
            // this object.
            Container initialContainer = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, context);
            ContainerFactory containerFactory = new ContainerFactory();
            Map<MetafieldId, ?> updateValue = Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_ID,"TEST0000001");
            XpsObject newXpsContainer = XpsObjectTestUtil.createNewXpsObject(initialContainer,containerFactory,
                                                                             1685310687L , updateValue);
            XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, 1685310687L);
            // The position is inserted first and waits. The container insert then completes the
            // pair.
            DomainModelTestUtil.insert(newXpsContainerPosition, listener, context);
            DomainModelTestUtil.insert(newXpsContainer, listener, context);
          }
        };
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };
    template.initAndExecute();

  }

  @Test
  public void testInsertCheWithCheECState() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        DomainModelGate domainModelGate = new DomainModelGate(context);


        // A CHE and its EC state use the same key, NEW_KEY, and the gate pairs them by it.
        final XpsObject newChe = XpsObjectTestUtil.createNewChe(context, NEW_KEY);
        // Attempt to insert a new Che will be in the insert queue as it can't get to DM until the CHE ECState comes
        assertTrue("che should not be inserted until its state is inserted",
                domainModelGate.insert(newChe).isEmpty());

        final XpsObject newCheECState = XpsObjectTestUtil.createNewCheECState(context, NEW_KEY);
        // Both objects come to the Mangers - insert works!
        insertAndAssert(newCheECState, domainModelGate, context, 107, 11);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testInsertCheEcStateWithChe() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        DomainModelGate domainModelGate = new DomainModelGate(context);

        // Reverse order of the previous test. The gate waits for the partner whichever side
        // arrives first.
        final XpsObject newCheECState = XpsObjectTestUtil.createNewCheECState(context, NEW_KEY);
        // Attempt to insert a new CheECState will be put in the insert queue as it can't get to DM until the CHE comes
        assertTrue("che ec state should not be inserted until its che is inserted",
                domainModelGate.insert(newCheECState).isEmpty());

        final XpsObject newChe = XpsObjectTestUtil.createNewChe(context, NEW_KEY);
        // Both objects come to the Mangers - insert works!
        insertAndAssert(newChe, domainModelGate, context, 107, 11);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testInsertContainerWithContainerPosition() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        DomainModelGate domainModelGate = new DomainModelGate(context);

        // A container without its position is held in the insert queue.
        final XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
        // Attempt to insert a new Container will be put in the insert queue as it can't get to DM until the container position comes
        assertTrue("container should not be inserted until its container position is inserted",
                domainModelGate.insert(newXpsContainer).isEmpty());

        final XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
        // Both objects come to the Mangers - insert works!
        insertAndAssert(newXpsContainerPosition, domainModelGate, context, 100, 34);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testInsertContainerPositionWithContainer() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        DomainModelGate domainModelGate = new DomainModelGate(context);

        // Reverse arrival of the same pair. The position waits for its container.
        final XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
        // Attempt to insert a new container position will be put in the insert queue as it can't get to DM until the container comes
        assertTrue("container position should not be inserted until its container will be inserted",
                domainModelGate.insert(newXpsContainerPosition).isEmpty());

        final XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
        // Both objects come to the Mangers - insert works!
        insertAndAssert(newXpsContainer, domainModelGate, context, 100, 34);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testInsertWorkInstructionWithWorkExecution() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        DomainModelGate domainModelGate = new DomainModelGate(context);

        // A work instruction waits for its work execution under the same key.
        final XpsObject newWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY);
        // Attempt to insert a new work instruction will be put in the insert queue as it can't get to DM until the work execution comes
        assertTrue("work instruction should not be inserted until its work execution is inserted",
                domainModelGate.insert(newWorkInstruction).isEmpty());

        final XpsObject newWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
        // Both objects come to the Mangers - insert works!
        insertAndAssert(newWorkExecution, domainModelGate, context, 108, 32);
      }
    };
    template.initAndExecute();
  }


  /**
   * An update from N4 that carries an outdated object version must not overwrite the newer object version of the
   * work instruction.
   */
  @Test
  public void testUpdateWorkInstructionWithInvalidObjectVersionByN4() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // The version the model object is forced to. The incoming update carries 0, which is
        // older.
        final Long objectVersion = 5L;
        final IEcn4Context context = inBootstrap.getContext();
        // Reads the name of a hidden system property from DispatchRequestProcessor instead of
        // hardcoding it. The property is set globally and is not restored after the test.
        String allowSimpleDispatchChecks = ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class,
                                                "COM_NAVIS_ECN4_ALLOW_SIMPLE_DISPATCH_CHECKS");
        // disable the simple dispatch checks for this test
        System.setProperty(allowSimpleDispatchChecks, "false");

        DomainModelGate domainModelGate = new DomainModelGate(context);
        DomainModelDataSourceListener listener = new DomainModelDataSourceListener(inBootstrap.getDataSource(),
                                                                                   domainModelGate,
                                                                                   context);
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class,
                                                                                           context);
        // Sets the private version field by reflection so the stored work instruction is newer
        // than the update.
        Ecn4Util.setValue(workInstruction, "_objectVersion", objectVersion);
        IDomainObjectFactory<WorkInstruction> workInstructionFactory = new WorkInstructionFactory();
        XpsObject xpsWIObject = workInstructionFactory.asXpsObject(workInstruction);
        // Simulate an update from N4 carrying a stale object version
        XpsObject objectVersionUpdatedWIObject = XpsObjectTestUtil.createModifiedXpsObject(context,
                                                                                           xpsWIObject,
                                                                                           Collections.singletonMap(XpsObjectSharedBizMetafield.OBJECT_VERSION,0L));
        // Marks the update as coming from ARGO. The version check under test applies to updates
        // from that originator.
        objectVersionUpdatedWIObject.setOriginator(Originator.ARGO);
        AbstractAction<Void> writeAction = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            // An update event goes through handleInsert with no old value. The listener must still
            // compare versions and keep the stored object unchanged.
            listener.handleInsert(new DataSourceEvent(EventKind.update, objectVersionUpdatedWIObject.getCacheKey(),null,objectVersionUpdatedWIObject));
            // Version 5 must survive, which shows the stale update with version 0 was ignored.
            assertEquals(objectVersion, workInstruction.getObjectVersion());

          } };
        ActionResult<Void> actionResult = writeAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testInsertWorkExecutionWithWorkInstruction() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        DomainModelGate domainModelGate = new DomainModelGate(context);

        // A work execution arriving first waits for its work instruction.
        final XpsObject newWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
        // Attempt to insert a new work execution will be put in the insert queue as it can't get to DM until the work instruction comes
        assertTrue("work execution should not be inserted until its work instruction will be inserted",
                domainModelGate.insert(newWorkExecution).isEmpty());

        final XpsObject newWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context, NEW_KEY);
        // Both objects come to the Mangers - insert works!
        insertAndAssert(newWorkInstruction, domainModelGate, context, 108, 32);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testInsertWorkInstructionBeforeContainer() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // A read action is enough here because the gate's queue handling is what is tested.
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);

            // CONTAINER_GKEY links this work instruction to the container with NEW_KEY. That link
            // makes the chain longer: WI waits for WE, WE waits for the container, and the
            // container waits for its position.
            final XpsObject newWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context,
                                                                                            NEW_KEY,
                                                                                            Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, NEW_KEY));
            // Attempt to insert a new work instruction will be put in the insert queue as it can't get to DM until the work execution comes
            assertTrue("work instruction should not be inserted until its work execution is inserted",
                       domainModelGate.insert(newWorkInstruction).isEmpty());

            // Even with the work instruction present, the work execution stays queued because the
            // linked container is missing.
            final XpsObject newWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
            // WE can't be inserted until the container comes
            assertTrue("work execution should not be inserted until its container is inserted",
                       domainModelGate.insert(newWorkExecution).isEmpty());

            // The container is also held, waiting for its position.
            final XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
            assertTrue("container should not be inserted until its container position is inserted",
                     domainModelGate.insert(newXpsContainer).isEmpty());

            // The container position comes and all objects come to the Mangers - insert works!
            // The order is not important in this case - WI, WE, Container, or Container Position this is why "tableIds" must include "verify all objects in queue"
            // this parameter is array of integers of all expected inserts and corresponding table ids of all events in the queue insert list.
            final XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
            // The position unblocks the whole chain in one call: position and container first,
            // then work instruction and work execution, giving four ids.
            insertAndAssert(newXpsContainerPosition, domainModelGate, context, 100, 34, 108, 32);
          } };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testInsertWorkInstructionMixedWithContainer() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);

            // Same chain as the previous test, but the container arrives before the work
            // execution.
            final XpsObject newWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context,
                                                                                            NEW_KEY,
                                                                                            Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY,
                                                                                                                                          NEW_KEY));
            // Attempt to insert a new work instruction will be put in the insert queue as it can't get to DM until the work execution comes
            assertTrue("work instruction should not be inserted until its work execution is inserted",
                       domainModelGate.insert(newWorkInstruction).isEmpty());

            // The container is queued before the work execution exists. This must not change the
            // final release.
            final XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
            assertTrue("container should not be inserted until its container position is inserted",
                     domainModelGate.insert(newXpsContainer).isEmpty());

            final XpsObject newWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
            // WE can't be inserted until the container comes
            assertTrue("work execution should not be inserted until its container is inserted",
                        domainModelGate.insert(newWorkExecution).isEmpty());

            // The container position comes and all objects come to the Mangers - insert works!
            // The order is not important in this case - WI, WE, Container, or Container Position this is why "tableIds" must include "verify all objects in queue"
            // this parameter is array of integers of all expected inserts and corresponding table ids of all events in the queue insert list.
            final XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
            // The result matches the other arrival order: all four objects are released by the
            // position.
            insertAndAssert(newXpsContainerPosition, domainModelGate, context, 100, 34, 108, 32);
          } };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testInsertMultipleWorkInstructionMixedWithContainer() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            final IEcn4Context context = inBootstrap.getContext();

            // Sizes to run. Each size uses keys NEW_KEY to NEW_KEY + size - 1, so sizes must not
            // overlap with other keys in the same gate.
            int[] testSizes = {10};
            for (int testSize : testSizes) {
              insertsJobs(testSize, context);
            }
          }
        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }

      // Queues size work instructions, containers and work executions, then releases each chain
      // with its position. The stopwatch records how long each phase takes.
      private void insertsJobs(final int inTestSize, @NotNull IEcn4Context inContext) {
        DomainModelGate domainModelGate = new DomainModelGate(inContext);

        StopWatch stopWatch = new StopWatch("insert " + inTestSize + " job/unit");
        stopWatch.start("createData");
        List<XpsObject> allWI = new ArrayList<XpsObject>();
        List<XpsObject> allWE = new ArrayList<XpsObject>();
        List<XpsObject> allContainers = new ArrayList<XpsObject>();
        List<XpsObject> allContainerPos = new ArrayList<XpsObject>();

        // One full chain per key. Each WI links to the container with the same key.
        for (long newKey = NEW_KEY; newKey < (NEW_KEY + inTestSize); newKey++) {
          final Map<MetafieldId, Object> weGkeyLink = Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY,
                                                                          newKey);
          allWI.add(XpsObjectTestUtil.createNewWorkInstruction(inContext, newKey, weGkeyLink));
          allWE.add(XpsObjectTestUtil.createNewWorkExecution(inContext, newKey));
          allContainers.add(XpsObjectTestUtil.createNewContainer(inContext, newKey));
          allContainerPos.add(XpsObjectTestUtil.createNewContainerPosition(inContext, newKey));
        }
        stopWatch.stop();

        stopWatch.start("insertWI");
        for (XpsObject newWorkInstruction : allWI) {
          // Attempt to insert a new work instruction will be put in the insert queue as it can't get to DM until the work execution comes
          assertTrue("work instruction should not be inserted until its work execution is inserted",
                     domainModelGate.insert(newWorkInstruction).isEmpty());
        }
        // Each work instruction adds one entry to the insert queue.
        assertEquals(inTestSize, domainModelGate.getInsertQueue().size());
        stopWatch.stop();

        stopWatch.start("insertCo");
        for (XpsObject newXpsContainer : allContainers) {
          assertTrue("container should not be inserted until its container position is inserted",
                   domainModelGate.insert(newXpsContainer).isEmpty());
        }
        // The containers add one more per key, so the queue holds two per key. For size 10 that is
        // 20.
        assertEquals(2 * inTestSize, domainModelGate.getInsertQueue().size());
        stopWatch.stop();

        stopWatch.start("insertWE");
        for (XpsObject newWorkExecution : allWE) {
          // WE can't be inserted until the container comes
          assertTrue("work execution should not be inserted until its container is inserted",
                  domainModelGate.insert(newWorkExecution).isEmpty());
        }
        // The insert queue drops back to one per key. This shows work executions linked to a
        // waiting WI are tracked in the separate work instruction queue.
        assertEquals(inTestSize, domainModelGate.getInsertQueue().size());
        // That queue holds one entry per key, for example 10 for size 10.
        assertEquals(inTestSize, domainModelGate.getWorkInstructionQueue().size());
        stopWatch.stop();

        stopWatch.start("insertCP");
        for (XpsObject newXpsContainerPosition : allContainerPos) {
          // The container position comes and all objects come to the Mangers - insert works!
          // The order is not important in this case - WI, WE, Container, or Container Position this is why "tableIds" must include "verify all objects in queue"
          // this parameter is array of integers of all expected inserts and corresponding table ids of all events in the queue insert list.
          insertAndAssert(newXpsContainerPosition, domainModelGate, inContext, 100, 34, 108, 32);
        }
        // Once every position has arrived, both queues must be empty.
        assertTrue(domainModelGate.getInsertQueue().isEmpty());
        assertTrue(domainModelGate.getWorkInstructionQueue().isEmpty());
        stopWatch.stop();

        LOGGER.info(stopWatch.toString());
      }
    };
    template.initAndExecute();
  }


  @Test
  public void testInsertWorkInstructionBeforeTbdUnit() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);
            // TBD unit and not container
            final XpsObject newWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context,
                                                                                            NEW_KEY,
                                                                                            Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.TBD_GKEY, NEW_KEY));
            // Attempt to insert a new work instruction will be put in the insert queue as it can't get to DM until the work execution comes
            assertTrue("work instruction should not be inserted until its work execution is inserted",
                       domainModelGate.insert(newWorkInstruction).isEmpty());

            // The work execution waits for the TBD unit linked by its work instruction.
            final XpsObject newWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
            // WE can't be inserted until the container comes
            assertTrue("work execution should not be inserted until its container is inserted",
                       domainModelGate.insert(newWorkExecution).isEmpty());

            final XpsObject newXpsContainer = XpsObjectTestUtil.createNewTbdUnit(context, NEW_KEY);
            // The container comes and all objects come to the Mangers - insert works!
            // The order is not important in this case - WI, WE, Container, or Container Position this is why "tableIds" must include "verify all objects in queue"
            // this parameter is array of integers of all expected inserts and corresponding table ids of all events in the queue insert list.
            insertAndAssert(newXpsContainer, domainModelGate, context, 103, 108, 32);
          }
        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testInsertMultipleWorkInstructionBeforeTbdUnit() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);
            // TBD unit and not container
            final XpsObject newWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context,
                                                                                            NEW_KEY,
                                                                                            Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.TBD_GKEY, NEW_KEY));
            // Attempt to insert a new work instruction will be put in the insert queue as it can't get to DM until the work execution comes
            assertTrue("work instruction should not be inserted until its work execution is inserted",
                       domainModelGate.insert(newWorkInstruction).isEmpty());

            final XpsObject newWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
            // WE can't be inserted until the container comes
            assertTrue("work execution should not be inserted until its container is inserted",
                       domainModelGate.insert(newWorkExecution).isEmpty());

            // A second work instruction with a different key linked to the same TBD unit.
            final XpsObject newWorkInstruction1 = XpsObjectTestUtil.createNewWorkInstruction(context,
                                                                                             NEW_KEY_SECOND_ELEMENT,
                                                                                             Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.TBD_GKEY,
                                                                                                                                           NEW_KEY));
            // Attempt to insert a new work instruction will be put in the insert queue as it can't get to DM until the work execution comes
            assertTrue("work instruction should not be inserted until its work execution is inserted",
                       domainModelGate.insert(newWorkInstruction1).isEmpty());

            final XpsObject newWorkExecution1 = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY_SECOND_ELEMENT);
            // WE can't be inserted until the container comes
            assertTrue("work execution should not be inserted until its container is inserted",
                       domainModelGate.insert(newWorkExecution1).isEmpty());

            final XpsObject newXpsContainer = XpsObjectTestUtil.createNewTbdUnit(context, NEW_KEY);
            // The container comes and all objects come to the Mangers - insert works!
            // The order is not important in this case - WI, WE, Container, or Container Position this is why "tableIds" must include "verify all objects in queue"
            // this parameter is array of integers of all expected inserts and corresponding table ids of all events in the queue insert list.
            insertAndAssert(newXpsContainer, domainModelGate, context, 103, 108, 32, 108, 32);
          }
        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRemoveQueuedEntity() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);

            // Only the container is queued, so the delete below finds it in the insert queue.
            final XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
            assertTrue("container should not be inserted until its container position is inserted",
                     domainModelGate.insert(newXpsContainer).isEmpty());
            assertEquals(1, domainModelGate.getInsertQueue().size());

            // deleting the queued object removes its insert event from the queue
            final XpsObject updatedXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
            assertTrue("container should not be available for deletion",
                       domainModelGate.delete(updatedXpsContainer.meta()).isEmpty());
            // The queued insert is cancelled, so the insert queue empties.
            assertTrue(domainModelGate.getInsertQueue().isEmpty());
            // The cancelled object does not become a pending delete either.
            assertTrue(domainModelGate.getDeleteQueue().isEmpty());
          }
        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testUpdateQueuedEntity() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);

            final XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
            assertTrue("container should not be inserted until its container position is inserted",
                     domainModelGate.insert(newXpsContainer).isEmpty());

            // the update replaces the queued insert of the same object
            final XpsObject updatedXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
            // The gate returns null and swaps this instance into the waiting insert.
            assertNull("container should not be updated until its container position is inserted",
                    domainModelGate.update(updatedXpsContainer));

            // The container position comes and all objects come to the Mangers - insert works!
            // The order is not important in this case - WI, WE, Container, or Container Position this is why "tableIds" must include "verify all objects in queue"
            // this parameter is array of integers of all expected inserts and corresponding table ids of all events in the queue insert list.
            final XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
            final List<XpsObject> xpsObjects = insertAndAssert(newXpsContainerPosition, domainModelGate, context, 100, 34);
            // Index 1 is the container, after the position. The updated instance must be the one
            // released.
            assertSame(updatedXpsContainer, xpsObjects.get(1));
          }
        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testUpdateWorkInstructionWithWorkExecutionBeforeContainer() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);

            final XpsObject newWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context,
                                                                                            NEW_KEY,
                                                                                            Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY,
                                                                                                                                          NEW_KEY));
            // Attempt to insert a new work instruction will be put in the insert queue as it can't get to DM until the work execution comes
            assertTrue("work instruction should not be inserted until its work execution is inserted",
                       domainModelGate.insert(newWorkInstruction).isEmpty());

            final XpsObject newWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
            // WE can't be inserted until the container comes
            assertTrue("work execution should not be inserted until its container is inserted",
                       domainModelGate.insert(newWorkExecution).isEmpty());

            // update event will not be removed according to current logic
            final XpsObject newWorkInstruction1 = XpsObjectTestUtil.createNewWorkInstruction(context,
                                                                                             NEW_KEY,
                                                                                             Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY,
                                                                                                                                           NEW_KEY_SECOND_ELEMENT));
            assertNull("work instruction should not be inserted until its container is inserted",
                       domainModelGate.update(newWorkInstruction1));

            // The container position comes and all objects come to the Mangers - insert works!
            // The order is not important in this case - WI, WE, Container, or Container Position this is why "tableIds" must include "verify all objects in queue"
            // this parameter is array of integers of all expected inserts and corresponding table ids of all events in the queue insert list.
            final XpsObject newXpsContainer = XpsObjectTestUtil.createNewContainer(context, NEW_KEY);
            assertTrue("container should not be inserted until its container position is inserted",
                       domainModelGate.insert(newXpsContainer).isEmpty());
            final XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY);
            // The NEW_KEY container pair is released on its own. The work instruction and work
            // execution no longer wait on it after the update.
            insertAndAssert(newXpsContainerPosition, domainModelGate, context, 100, 34);

            // add new container and container position to trigger the transaction state change
            final XpsObject newXpsContainer1 = XpsObjectTestUtil.createNewContainer(context, NEW_KEY_SECOND_ELEMENT);
            assertTrue("container should not be inserted until its container position is inserted",
                    domainModelGate.insert(newXpsContainer1).isEmpty());
            final XpsObject newXpsContainerPosition1 = XpsObjectTestUtil.createNewContainerPosition(context, NEW_KEY_SECOND_ELEMENT);
            // This pair releases the repointed work instruction and work execution, giving four
            // ids.
            insertAndAssert(newXpsContainerPosition1, domainModelGate, context, 100, 34, 108, 32);
          }
        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testUpdateWorkInstructionWithWorkExecutionBeforeTbdUnit() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);

            final XpsObject newWorkInstruction = XpsObjectTestUtil.createNewWorkInstruction(context,
                                                                                            NEW_KEY,
                                                                                            Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.TBD_GKEY,
                                                                                                                                          NEW_KEY));
            // Attempt to insert a new work instruction will be put in the insert queue as it can't get to DM until the work execution comes
            assertTrue("work instruction should not be inserted until its work execution is inserted",
                       domainModelGate.insert(newWorkInstruction).isEmpty());

            final XpsObject newWorkExecution = XpsObjectTestUtil.createNewWorkExecution(context, NEW_KEY);
            // WE can't be inserted until the container comes
            assertTrue("work execution should not be inserted until its container is inserted",
                       domainModelGate.insert(newWorkExecution).isEmpty());

            // update event will not be removed according to current logic
            final XpsObject newWorkInstruction1 = XpsObjectTestUtil.createNewWorkInstruction(context,
                                                                                             NEW_KEY,
                                                                                             Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.TBD_GKEY, NEW_KEY_SECOND_ELEMENT));
            assertNull("work instruction should not be inserted until its container is inserted",
                       domainModelGate.update(newWorkInstruction1));

            final XpsObject newXpsContainer = XpsObjectTestUtil.createNewTbdUnit(context, NEW_KEY);
            // The container comes and all objects come to the Mangers - insert works!
            // The order is not important in this case - WI, WE, Container, or Container Position this is why "tableIds" must include "verify all objects in queue"
            // this parameter is array of integers of all expected inserts and corresponding table ids of all events in the queue insert list.
            insertAndAssert(newXpsContainer, domainModelGate, context, 103);

            final XpsObject newXpsContainer1 = XpsObjectTestUtil.createNewTbdUnit(context, NEW_KEY_SECOND_ELEMENT);
            // The container comes and all objects come to the Mangers - insert works!
            // The order is not important in this case - WI, WE, Container, or Container Position this is why "tableIds" must include "verify all objects in queue"
            // this parameter is array of integers of all expected inserts and corresponding table ids of all events in the queue insert list.
            insertAndAssert(newXpsContainer1, domainModelGate, context, 103, 108, 32);
          }
        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testInsertTBDWithBadGkey() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);

            // TBD unit with key 0. The gate refuses it rather than queuing it, so nothing is
            // released.
            final XpsObject newTBDUnitWithBlankGKey = XpsObjectTestUtil.createNewTbdUnit(context, 0L,
                                                                                         Collections.<MetafieldId,Object>singletonMap(TbdUnitBizMetafield.TBDU_EQUIP_ID, "TBD01"));
            assertTrue("tbd unit can not be inserted becuase its Gkey is 0",
                       domainModelGate.insert(newTBDUnitWithBlankGKey).isEmpty());
          }
        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }
  @Test
  public void testRemoveCheEcStateWithChe() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);

            // Existing CHE whose EC state is already in the model.
            final Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);
            // Check that Ch Ec state cannot be removed while Che still exists
            assertTrue("Che ec state should only be removed when che is removed",
                       domainModelGate.delete(DomainModelTestUtil.toXpsObject(che.getCheECState(), context).meta()).isEmpty());
            // Now delete the Che and verify both deletes are processed
            deleteAndAssert(che, domainModelGate, context, 11, 107);
          }
        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRemoveCheWithCheEcState() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);

            final Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);
            // Check that Che cannot be removed while Che Ec State still exists
            assertTrue("che should only be removed when che ec state is removed",
              domainModelGate.delete(DomainModelTestUtil.toXpsObject(che, context).meta()).isEmpty());
            // Now delete the CheEcState and verify both deletes are processed
            deleteAndAssert(che.getECState(), domainModelGate, context, 11, 107);
          }
        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRemoveUsedContainerPositionWithContainer() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);

            final Container container = getUsedContainer(context);
            // try do without events can't be removed
            assertTrue("container position should only be removed when container is removed",
              domainModelGate.delete(DomainModelTestUtil.toXpsObject(container.getPosition(), context).meta()).isEmpty());
            // No ids are expected. Because a work instruction still uses the container, the delete
            // releases nothing.
            deleteAndAssert(container, domainModelGate, context);
          }

        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRemoveUsedContainerWithContainerPosition() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);

            final Container container = getUsedContainer(context);
            // try to delete used container
            assertTrue("container should only be removed when container position is removed",
              domainModelGate.delete(DomainModelTestUtil.toXpsObject(container, context).meta()).isEmpty());
            // now deleted pair container position
            deleteAndAssert(container.getPosition(), domainModelGate, context);
          }

        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRemoveContainerPositionWithContainer() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);

            // Unlike the used case, this pair has no work instruction, so a complete pair is
            // actually deleted.
            final Container container = getUnusedContainer(context);
            // try do without events can't be removed
            assertTrue("container position should only be removed when container is removed",
              domainModelGate.delete(DomainModelTestUtil.toXpsObject(container.getPosition(), context).meta()).isEmpty());
            // The container delete releases the queued position delete and itself.
            deleteAndAssert(container, domainModelGate, context, 34, 100);
          }

        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testRemoveContainerWithContainerPosition() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        AbstractAction<Void> readAction = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);

            final Container container = getUnusedContainer(context);
            // try to delete container
            assertTrue("container should only be removed when container position is removed",
              domainModelGate.delete(DomainModelTestUtil.toXpsObject(container, context).meta()).isEmpty());
            // now deleted pair container position
            deleteAndAssert(container.getPosition(), domainModelGate, context, 34, 100);
          }

        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  /**
   * Deletes a dispatched work instruction together with its work execution and checks that both remain until the
   * garbage collector removes them.
   */
  @Test
  public void testRemoveWorkExecutionWithWorkInstruction() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Uses the bootstrap's own gate and listener so that deletes go through the running
        // pipeline and its collector.
        DomainModelGate domainModelGate = inBootstrap.getDomainModelGate();
        QueuingDataSourceListener objectDataSourceListener = inBootstrap.getObjectDataSourceListener();

        IWorkInstructionMapper workInstructionMapper = context.getWorkInstructionMapper();

        CheNaturalKey cheASCNaturalKey51 = CheNaturalKey.get("51");
        Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheASCNaturalKey51, context);

        // Set ASC51 into dispatcher mode.
        batchUpdate(new String[]{"update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"} ,5, LOGGER);

        ContainerNaturalKey containerNaturalKey4 = ContainerNaturalKey.get("TEST0000001");
        long wiGkey = 9997L;
        final IKeyHolder<WorkInstruction> workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(wiGkey);
        ActionResult<WorkInstruction> actionResult = (new AbstractWriteAction<WorkInstruction>(context) {
          @Override
          protected void run(ActionResult<WorkInstruction> inResult) {
            // Creates the container and a work instruction with key 9997 inside a write action,
            // then returns a copy made with replicate so it can be used outside the action.
            WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 1L, 1L, containerNaturalKey4, "M27F11.A");
            WorkInstruction workInstruction = workInstructionMapper.getByKey(9997L);
            inResult.setResultValue(DomainObjectHandler.replicate(workInstruction, 0));
          }
        }).execute();

        WorkInstruction workInstruction = actionResult.getResultValue();

        // The rest only runs if the work instruction was created.
        if (workInstruction != null) {
          Dispatcher dispatcher = new Dispatcher(context);
          List<IKeyHolder<WorkInstruction>> keyHolders = new  ArrayList<IKeyHolder<WorkInstruction>>();
          keyHolders.add(workInstructionKeyHolder1);
          WorkExecution workExecution = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, workInstructionKeyHolder1.getKey(), context);
          assert workExecution != null;
          assert cheAsc != null;
          String binNameToSlot = StorageIndex.getBinNameForSlot(workInstruction.getLocSlot());
          String binNameForSlot = StorageIndex.getBinNameForSlot(workInstruction.getFromLocSlot());
          // Dispatches the work instruction to the CHE, using the bins of its source and target
          // slots.
          dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, binNameToSlot, binNameForSlot);
          testSleep(1);

          // Deletes the work instruction and work execution through the listener while the work
          // instruction is dispatched.
          DomainModelTestUtil.delete(DomainModelTestUtil.toXpsObject(workInstruction, context), objectDataSourceListener, context);
          DomainModelTestUtil.delete(DomainModelTestUtil.toXpsObject(workExecution, context), objectDataSourceListener, context);

          testSleep(1);
          WorkInstruction wiAfterDelete = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionKeyHolder1.getKey(), context);
          // The dispatched work instruction must still be there after both deletes.
          assertNotNull(wiAfterDelete);
          // Move the work status to idle and the command queue status to complete
          batchUpdate(new String[]{
              "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
              "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"}, 10, LOGGER);


          WorkInstruction wiAfterComplete = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionKeyHolder1.getKey(), context);
          assertNotNull(wiAfterComplete);
          WorkExecution weAfterComplete = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, workInstructionKeyHolder1.getKey(), context);
          assertNotNull(weAfterComplete);

          // A first collector pass with batch size 0 must leave the objects in place.
          runGarbageCollector(domainModelGate, 0, context);

          testSleep(2);

          WorkInstruction wiAfterDelete2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionKeyHolder1.getKey(), context);
          assert wiAfterDelete2 != null;
          WorkInstruction weAfterDelete2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionKeyHolder1.getKey(), context);
          assertNotNull(weAfterDelete2);

          // A pass with batch size 1 removes them. The lookups below expect null.
          runGarbageCollector(domainModelGate, 1, context);
          testSleep(2);

          WorkInstruction wiAfterDelete3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionKeyHolder1.getKey(), context);

          assertNull(wiAfterDelete3);

          WorkInstruction weAfterDelete3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionKeyHolder1.getKey(), context);

          assertNull(weAfterDelete3);
        }
      }
    };
    template.initAndExecute();
  }

  /**
   * A work instruction dispatched to a CHE that ECN4 ignores (CHE_KIND 11) is only deleted together with its
   * work execution.
   */
  @Test
  public void testRemoveWorkInstructionDispatchedToECN4IgnoredCHE() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
        IEcn4Context context = inBootstrap.getContext();
        DomainModelGate domainModelGate = new DomainModelGate(context);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, context);
        IKeyHolder<WorkInstruction> workInstructionKeyHolder = workInstruction.getKeyHolder();
        // Prepares a move for the first work instruction between the two given slots.
        WorkFlowTestUtil.prepareMove((ContainerNaturalKey) workInstruction.getUnit().getNaturalKey(), "303A14.A", workInstructionKeyHolder, "303A16.A", context);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);

        //Mark it as ECState Che
        DomainModelTestUtil.update(che.getECState(), Collections.singletonMap(CheECStateBizMetafield.CHE_STATUS, 1L),
                                   context);


        //Immitate what Dispatch will do
        Dispatcher dispatcher = new Dispatcher(context);
        // Dispatches the work instruction to CHE 720.
        dispatcher.dispatchWorkInstructions(che.getNaturalKey(),
                                            false,
                                            Arrays.asList(workInstructionKeyHolder),
                                            null,
                                            Boolean.FALSE);

        // Mark the CHE as ignored by ECN4 (CHE_KIND 11)
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.CHE_KIND, 11L), context);

        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        AbstractAction<Void> readAction = new AbstractWriteAction<Void>(context) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            // Loads the current version, because the dispatch replaced the object read above.
            WorkInstruction currentWorkInstruction = workInstructionHandler.getRequiredCurrentVersion(workInstruction);

            assertTrue("container position should only be removed when container is removed",
                       domainModelGate.delete(DomainModelTestUtil.toXpsObject(currentWorkInstruction, context).meta()).isEmpty());

            WorkExecution workExecution = currentWorkInstruction.getWorkExecution();
            // Deleting its work execution releases both deletes.
            deleteAndAssert(workExecution, domainModelGate, context, 32, 108);
          }
        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testInsertWorkShiftWithBadGkey() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        // The work instruction behind this key holder must exist and have a queue, because the
        // work shift is taken from that queue.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
        assertNotNull(workInstruction);
        final WorkQueue workQueue = workInstruction.getQueue();
        assertNotNull(workQueue);

        final Date now = new Date();
        final WorkShiftFactory workShiftFactory = new WorkShiftFactory();

        Map<MetafieldId, Object> updateValue = new HashMap<MetafieldId, Object>();

        updateValue.put(WorkShiftBizMetafield.SHIFT_NAME,"BAD_SHIFT");
        // A fixed start time in seconds, multiplied by 1000L in long arithmetic to give
        // milliseconds without int overflow.
        updateValue.put(WorkShiftBizMetafield.START_TIME,new Date(1847198705 * 1000L));
        updateValue.put(WorkShiftBizMetafield.DURATION,0L );




        AbstractAction<Void> readAction = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelGate domainModelGate = new DomainModelGate(context);
            // The listener is created but not used. Inserts go straight to the gate.
            new DomainModelDataSourceListener(inBootstrap.getDataSource(),
                                              new DomainModelGate(context), context);
            final WorkShift workShift = workQueue.getWorkShiftAtTime(now,context);
            assertNotNull(workShift);

            // bad xps object with key of value zero
            XpsObject newXpsBadWorkShift = XpsObjectTestUtil.createNewXpsObject(workShift, workShiftFactory,0L,updateValue);
            // A key of 0 is refused, so nothing is released.
            assertTrue("WorkShift can not be inserted becuase its Pkey is 0",
                       domainModelGate.insert(newXpsBadWorkShift).isEmpty());
          }
        };
        ActionResult<Void> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  // Builds a one-minute collector task on the given gate and runs one collection pass. inBatchSize
  // goes to collectObjects unchanged. The removal test runs passes with 0 and with 1 and expects
  // the objects to survive the first pass and disappear after the second.
  private int runGarbageCollector(@NotNull DomainModelGate inDomainModelGate, int inBatchSize, @NotNull IEcn4Context inContext) {
    WIGarbageCollectorTask wiGarbageCollectorTask = new WIGarbageCollectorTask(inDomainModelGate, "Unique name", TimeUnit.MINUTES.toMillis(1), inContext);
    int removedObjectCount = wiGarbageCollectorTask.collectObjects(inBatchSize, 0);
    return removedObjectCount;
  }

  @NotNull
  private static Container getUsedContainer(@NotNull IEcn4Context inContext) {
    WorkInstruction workinstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
    assertNotNull(workinstruction);
    Container container = workinstruction.getContainer();
    assertNotNull(container);
    return container;
  }

  @NotNull
  private static Container getUnusedContainer(@NotNull IEcn4Context inContext) {
    DomainModelTestUtil.createNewContainerPosition(inContext, NEW_KEY, Collections.<MetafieldId, Object>emptyMap());
    Container container = DomainModelTestUtil.createNewContainer(inContext, NEW_KEY, Collections.<MetafieldId, Object>emptyMap());
    // The container and its position share NEW_KEY. The gate pairs them by this key.
    assertEquals(NEW_KEY, container.getPosition().getKey().longValue());
    return container;
  }

  // Deletes the object's metadata through the gate and checks the metadata list it returns. The
  // list must have exactly as many entries as inTableIds, and entry i must carry table id
  // inTableIds[i], so order matters. For example, ids 34 then 100 expect two deletes released
  // together in that order. Passing no ids asserts that nothing was released. Runs inside its own
  // read action, and any failure is rethrown on the calling thread.
  private static void deleteAndAssert(@NotNull final IDomainObject inDomainObject,
                                      @NotNull final DomainModelGate inDomainModelGate,
                                      @NotNull final IEcn4Context inContext,
                                      int... inTableIds) {
    AbstractAction<Void> abstractReadAction = new AbstractReadAction<Void>(inContext) {
      @Override
      protected void run(@NotNull ActionResult<Void> inResult) {
        List<IXpsObjectMetadata> list = inDomainModelGate.delete(DomainModelTestUtil.toXpsObject(inDomainObject, inContext).meta());
        assertEquals(inTableIds.length, list.size());
        for (int i = 0; i < inTableIds.length; i++) {
          assertEquals(inTableIds[i], list.get(i).getTableId());
        }
      }
    };
    ActionResult<Void> actionResult = abstractReadAction.execute();
    actionResult.throwExceptionIfExists();
  }

  // Inserts one object through the gate and checks the released objects the same way
  // deleteAndAssert checks deletes: same count as inTableIds, and table ids in that order. The
  // released list is returned so callers can check which instance went through. If the assertion
  // fails, throwExceptionIfExists rethrows before any value is returned.
  private static List<XpsObject> insertAndAssert(@NotNull final XpsObject inXpsObject,
                                        @NotNull final DomainModelGate inDomainModelGate,
                                        @NotNull final IEcn4Context inContext,
                                        int... inTableIds) {
    AbstractAction<List<XpsObject>> readAction = new AbstractReadAction<List<XpsObject>>(inContext) {
      @Override
      protected void run(@NotNull ActionResult<List<XpsObject>> inResult) {
        List<XpsObject> list = inDomainModelGate.insert(inXpsObject);
        assertEquals(inTableIds.length, list.size());
        for (int i = 0; i < inTableIds.length; i++) {
          assertEquals(inTableIds[i], list.get(i).getTableId());
        }
        inResult.setResultValue(list);
      }
    };
    ActionResult<List<XpsObject>> actionResult = readAction.execute();
    actionResult.throwExceptionIfExists();
    // Holds the list set in run. After throwExceptionIfExists has passed, the list has already met
    // the expected length.
    return actionResult.getResultValue();
  }

  private static final Logger LOGGER = Logger.getLogger(DomainModelGateSaTestSuite.class);
  // Key holder for the work instruction looked up by the work shift test.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
}
