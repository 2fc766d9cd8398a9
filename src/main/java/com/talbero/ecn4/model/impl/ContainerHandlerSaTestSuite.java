/*
 * Exercises ContainerHandler lookups against a test cache: each test subclasses CacheTemplate and
 * takes its context from the Ecn4Bootstrap passed to execute. Most tests run their checks inside a
 * read or write action whose ActionResult is rethrown through throwExceptionIfExists. Most tests
 * first change container, car or work-instruction data through DomainModelTestUtil or
 * WorkFlowTestUtil, then query a new ContainerHandler on the same context, so setup comes before
 * each query. The queries cover natural-key and filter lookup, partial-key search, yard and rail
 * slot resolution, rail reference ids and work instructions by truck license.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerFilter;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.api.IStorage;
import com.talbero.ecn4.model.api.IStorageIndex;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.Assert;
import org.testng.annotations.Test;

/**
 * The class-level TestNG annotation puts every public test method in the "core" group; the
 * unqualified assert calls have no static import here, so they are inherited from the test base
 * class.
 */
@Test(groups = "core")
public class ContainerHandlerSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /**
   * Each container whose slot ends in ".A" and whose storage bin belongs to a block of type 7 must
   * have tier 1; every other container is skipped rather than checked.
   */
  @Test
  public void testGetTier() {
    // The execute override receives the bootstrap whose context supplies every mapper, index and
    // handler used below.
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        // A read action is enough because this test only queries the mapper and the storage index
        // and never updates a domain object.
        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            IContainerMapper containerMapper = context.getContainerMapper();
            IStorageIndex storageIndex = context.getStorageIndexManager().getStorageIndex();
            ContainerHandler containerHandler = new ContainerHandler(context);
            // Counts the containers that actually reached the tier check, so the final assert
            // fails if the fixture has no matching container instead of passing after zero checks.
            int assertionCount = 0;
            List<Container> containers = containerMapper.getAll();
            for (Container container : containers) {
              String slot = container.getLocSlot();
              // The null test must come first because not every container has a slot; the suffix
              // filter keeps only slots written with an ".A" tier.
              if (slot != null && slot.endsWith(".A")) {
                int tier = containerHandler.getTier(container);
                // A slot unknown to the index gives no storage, so the bin falls back to null
                // instead of dereferencing a null storage.
                IStorage storage = storageIndex.getStorage(slot);
                IXpsYardBin bin = storage != null ? storage.getBin() : null;
                // Short-circuit evaluation keeps getBlock from being called on a null bin.
                if (bin != null && bin.getBlock().getBlockType() == 7) {
                  assertEquals(1, tier);
                  assertionCount++;
                }
              }
            }
            // Guards against a vacuous pass: at least one ".A" container in a type-7 block must
            // have been checked.
            assertTrue(assertionCount > 0);
          }
        };

        // execute runs the overridden run method and hands back its ActionResult; the next line
        // rethrows any exception the result holds, which is how a failed assert inside run reaches
        // the test runner.
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }

    };
    template.initAndExecute();
  }

  /**
   * Marks the mapper's first container as retired by writing the VISIT_RETIRED ordinal into
   * VISIT_STATE, then expects a lookup by its natural key to return null; a write action is needed
   * because the container is updated.
   */
  @Test
  public void testRetiredContainers() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            IContainerMapper containerMapper = context.getContainerMapper();
            ContainerHandler containerHandler = new ContainerHandler(context);

            List<Container> containers = containerMapper.getAll();
            // get(0) throws on an empty list, so this test relies on the fixture holding at least
            // one container.
            Container container = containers.get(0);
            assertNotNull(container);
            // The ordinal is cast to long so the map value boxes to Long rather than Integer;
            // every VISIT_STATE write in this file uses the same cast.
            Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE,
                (long)VisitState.VISIT_RETIRED.ordinal());
            DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

            // Looks up the container by its own natural key, so the null expected below is tied to
            // the retired state rather than to an unknown key.
            Container returnedContainer = containerHandler.getContainerByNaturalKey(container.getNaturalKey());
            assertNull(returnedContainer);
          }
        };

        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }

    };
    template.initAndExecute();
  }

  /**
   * Covers both outcomes of getContainerByFilter, null when nothing matches and the mapper's own
   * instance for a single match, then checks that getContainerByNaturalKey returns that same
   * instance.
   */
  @Test
  public void testGetContainerByFilter() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            ContainerHandler containerHandler = new ContainerHandler(context);

            Container result = containerHandler.getContainerByFilter(new IContainerFilter() {
              @Override
              public boolean accept(Container inCandidate) {
                // Compares the literal with the key's string value; no fixture container is
                // expected to carry it, so the filter rejects every candidate.
                return "This key must not exist".equals(inCandidate.getNaturalKey().value());
              }
            });

            assertNull(result);

            IContainerMapper containerMapper = context.getContainerMapper();
            // Declared final so the anonymous filter below can capture it; it is simply the first
            // container the mapper returns.
            final Container expect = containerMapper.getAll().get(0);

            Container result1 = containerHandler.getContainerByFilter(new IContainerFilter() {
              @Override
              public boolean accept(Container inCandidate) {
                return expect.getNaturalKey().equals(inCandidate.getNaturalKey());
              }
            });
            // assertSame checks identity, so the handler must return the cached object itself, not
            // an equal copy.
            assertSame(expect, result1);

            assertSame(expect, containerHandler.getContainerByNaturalKey(expect.getNaturalKey()));
          }
        };

        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }

    };
    template.initAndExecute();
  }

  /**
   * The expectations describe partial, case-insensitive matching: lowercase "st0000001" matches
   * only TEST0000001, where "ST0000001" starts at the third character. An empty key, the key "11"
   * and a null key must each give an empty list, so none of them acts as match-all and a null key
   * must not throw.
   */
  @Test
  public void testGetContainersByPartialNaturalKey() {
    // Unlike the first three tests, this template is built with TestConfiguration.DEFAULT, the
    // configuration most of the later tests use.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        AbstractAction<Void> action = new AbstractReadAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();


            ContainerHandler containerHandler = new ContainerHandler(context);
            List<Container> containers = containerHandler.getContainersByPartialNaturalKey(ContainerNaturalKey.get("st0000001"));
            assertEquals(1, containers.size());
            assertEquals("TEST0000001", containers.get(0).getEquipmentId());

            containers = containerHandler.getContainersByPartialNaturalKey(ContainerNaturalKey.get(""));
            assertEquals(0, containers.size());

            containers = containerHandler.getContainersByPartialNaturalKey(ContainerNaturalKey.get("11"));
            assertEquals(0, containers.size());

            containers = containerHandler.getContainersByPartialNaturalKey(null);
            assertEquals(0, containers.size());
          }
        };
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }


  /**
   * Checks that delivered containers are hidden: a key lookup finds a container only while
   * WAS_DELIVERED is false, and when a delivered and a non-delivered container share one key the
   * non-delivered one is returned. The last part repeats the delivered check for
   * getContainersByPartialNaturalKey.
   */
  @Test
  public void testDeliveredContainers() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            ContainerHandler containerHandler = new ContainerHandler(context);

            ContainerNaturalKey containerId = ContainerNaturalKey.get("TEST0000001");
            ContainerNaturalKey replacedContainerId = ContainerNaturalKey.get("TEST0000002");

            // The container is fetched through DomainObjectHandlerTestUtil rather than through the
            // handler under test, so the setup does not depend on the lookup being checked.
            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerId, context);
            assertNotNull(container);
            Map<MetafieldId, ?> updateValueNotDelivered
                = Collections.singletonMap(ContainerArgoBizMetafield.WAS_DELIVERED, Boolean.FALSE);
            DomainModelTestUtil.update(container, updateValueNotDelivered, inBootstrap.getContext());
            // Setting WAS_DELIVERED from false to true on this same object is what turns this
            // non-null result into the null result expected a few lines later.
            assertNotNull("should find non-delivered container", containerHandler.getContainerByNaturalKey(containerId));

            Map<MetafieldId, ?> updateValueDelivered
                = Collections.singletonMap(ContainerArgoBizMetafield.WAS_DELIVERED, Boolean.TRUE);
            DomainModelTestUtil.update(container, updateValueDelivered, inBootstrap.getContext());
            assertNull("should not find delivered container", containerHandler.getContainerByNaturalKey(containerId));

            // TEST0000002 is made non-delivered and then given equipment id TEST0000001, so two
            // containers then carry that key: the delivered one and this one.
            Container activeContainer  = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(replacedContainerId, context);
            assertNotNull(activeContainer);
            updateValueNotDelivered
                = Collections.singletonMap(ContainerArgoBizMetafield.WAS_DELIVERED, Boolean.FALSE);
            DomainModelTestUtil.update(activeContainer, updateValueNotDelivered, inBootstrap.getContext());
            Map<MetafieldId, ?> updateValueActive
                = Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_ID, containerId.value());
            // After this update the assertion below expects containerId to resolve to this renamed
            // object.
            DomainModelTestUtil.update(activeContainer, updateValueActive, inBootstrap.getContext());
            // assertSame requires the very object updated above, not just one with the same key.
            assertSame("should find non-delivered container among the delivered and non-delivered ones",
                activeContainer, containerHandler.getContainerByNaturalKey(containerId));

            // Reuses the variable for TEST0000003, a key that no other container was renamed to,
            // for the partial-key checks.
            containerId = ContainerNaturalKey.get("TEST0000003");

            container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerId, context);
            assertNotNull(container);
            updateValueNotDelivered = Collections.singletonMap(ContainerArgoBizMetafield.WAS_DELIVERED, Boolean.FALSE);
            DomainModelTestUtil.update(container, updateValueNotDelivered, inBootstrap.getContext());
            // A full key passed to the partial search must find exactly one non-delivered
            // container; after the delivered flag is set, the same search must find none.
            assertEquals("should find non-delivered container", 1, containerHandler.getContainersByPartialNaturalKey(containerId).size());

            updateValueDelivered = Collections.singletonMap(ContainerArgoBizMetafield.WAS_DELIVERED, Boolean.TRUE);
            DomainModelTestUtil.update(container, updateValueDelivered, inBootstrap.getContext());
            assertEquals("should not find delivered container", 0, containerHandler.getContainersByPartialNaturalKey(containerId).size());

          }
        };
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }

  /**
   * Each block first places containers with updateContainerPosition and then resolves a slot
   * string. A slot with a tier suffix returns only the containers at that tier, while the bare
   * slot "303A05" returns only the .B containers whenever .B is occupied and the .A containers
   * otherwise. Example: TEST0000001 at .A and TEST0000002 at .B gives one result for "303A05",
   * TEST0000002.
   */
  @Test
  public void testResolveContainerUnitsFromLocSlot() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            ContainerHandler containerHandler = new ContainerHandler(context);

            // both at position
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000001"), "303A05.A", context);
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "303A05.B", context);

            List<Container> containers = containerHandler.getContainerListFromLocSlot("303A05.A", context);
            assertEquals(1, containers.size());
            assertEquals("TEST0000001", containers.get(0).getEquipmentId());

            containers = containerHandler.getContainerListFromLocSlot("303A05.B", context);
            assertEquals(1, containers.size());
            assertEquals("TEST0000002", containers.get(0).getEquipmentId());

            // The bare stack gives only the .B container, although TEST0000001 still sits at .A.
            containers = containerHandler.getContainerListFromLocSlot("303A05", context);
            assertEquals(1, containers.size());
            assertEquals("TEST0000002", containers.get(0).getEquipmentId());

            // both at .A
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000001"), "303A05.A", context);
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "303A05.A", context);

            containers = containerHandler.getContainerListFromLocSlot("303A05.A", context);
            assertEquals(2, containers.size());
            for (final String equipid : Arrays.asList("TEST0000001", "TEST0000002")) {
              // Iterables.any checks membership without depending on list order, which is not
              // asserted for yard slots; equipid is final so the anonymous predicate can capture
              // it.
              assertTrue(Iterables.any(containers, new Predicate<Container>() {
                @Override
                public boolean apply(Container inContainer) {
                  return inContainer.getEquipmentId().equals(equipid);
                }
              }));
            }

            containers = containerHandler.getContainerListFromLocSlot("303A05", context);
            assertEquals(2, containers.size());
            for (final String equipid : Arrays.asList("TEST0000001", "TEST0000002")) {
              assertTrue(Iterables.any(containers, new Predicate<Container>() {
                @Override
                public boolean apply(Container inContainer) {
                  return inContainer.getEquipmentId().equals(equipid);
                }
              }));
            }

            // both at .B
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000001"), "303A05.B", context);
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "303A05.B", context);
            // TEST0000003 is added at .A so the .A query and the bare-stack query differ: one
            // container at .A against the two at .B.
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000003"), "303A05.A", context);

            containers = containerHandler.getContainerListFromLocSlot("303A05.A", context);
            assertEquals(1, containers.size());
            assertEquals("TEST0000003", containers.get(0).getEquipmentId());

            containers = containerHandler.getContainerListFromLocSlot("303A05", context);
            assertEquals(2, containers.size());

            // both 2-stack
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000001"), "L21A01", context);
            // A single container at L21A01 is returned alone; once TEST0000002 is placed on the
            // same slot, both are returned.
            containers = containerHandler.getContainerListFromLocSlot("L21A01", context);
            assertEquals(1, containers.size());
            assertEquals("TEST0000001", containers.get(0).getEquipmentId());

            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "L21A01", context);
            containers = containerHandler.getContainerListFromLocSlot("L21A01", context);
            assertEquals(2, containers.size());

            // interference
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000001"), "L21C01.1", context);
            // A container written to L21C01.1 is not found through that same slot string, so this
            // query must return nothing.
            containers = containerHandler.getContainerListFromLocSlot("L21C01.1", context);
            assertEquals(0, containers.size());
            // The L21 block type is changed to 3 before TEST0000002 goes to L21C01, and the two
            // L21A01 checks that follow run under that type.
            WorkFlowTestUtil.setYardBlockType("L21", 3, inBootstrap.getContext());
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "L21C01", context);

            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000001"), "L21A01", context);
            containers = containerHandler.getContainerListFromLocSlot("L21A01", context);
            assertEquals(1, containers.size());
            assertEquals("TEST0000001", containers.get(0).getEquipmentId());

            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "L21A01", context);
            containers = containerHandler.getContainerListFromLocSlot("L21A01", context);
            assertEquals(2, containers.size());

            // A container placed at 303A07 is expected not to be returned for that slot.
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000001"), "303A07", context);
            containers = containerHandler.getContainerListFromLocSlot("303A07", context);
            assertEquals(0, containers.size());
          }
        };
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }
    };
    template.initAndExecute();
  }


  /**
   * Rail counterpart of the yard test: the car MYCAR1 must exist before containers are placed on
   * its slots, so createRailCar runs first. Slot strings begin with the car id, and an unknown car
   * id gives an empty list.
   */
  @Test
  public void testResolveContainersFromRailSlot() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

        AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            IEcn4Context context = inBootstrap.getContext();
            createRailCar(context);
            ContainerHandler containerHandler = new ContainerHandler(context);

            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000001"), "MYCAR1.AB1", context);
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "MYCAR1.AB2", context);

            List<Container> containers = containerHandler.getContainerListFromLocSlot("MYCAR1.AB1", context);
            assertEquals(1, containers.size());
            assertEquals("TEST0000001", containers.get(0).getEquipmentId());

            containers = containerHandler.getContainerListFromLocSlot("MYCAR1.AB2", context);
            assertEquals(1, containers.size());
            assertEquals("TEST0000002", containers.get(0).getEquipmentId());

            // both at AB1
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000001"), "MYCAR1.AB1", context);
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get("TEST0000002"), "MYCAR1.AB1", context);

            containers = containerHandler.getContainerListFromLocSlot("MYCAR1.AB1", context);
            // Unlike the yard checks, list order is asserted here: TEST0000001 first, then
            // TEST0000002, the order in which they were placed.
            assertEquals(2, containers.size());
            assertEquals("TEST0000001", containers.get(0).getEquipmentId());
            assertEquals("TEST0000002", containers.get(1).getEquipmentId());

            containers = containerHandler.getContainerListFromLocSlot("MYCAR1.AB2", context);
            assertEquals(0, containers.size());

            // MYCARx names no car created here, so the query yields nothing.
            containers = containerHandler.getContainerListFromLocSlot("MYCARx.AB1", context);
            assertEquals(0, containers.size());
          }

        };
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }

      // Builds the car from a metafield map that sets only IN_TRAIN, unlike the class-level
      // three-argument createRailCar that also sets OUT_TRAIN. The map becomes an XpsObject, the
      // factory turns it into a Car using a TaskQueue, and the car is then added to its bundle's
      // mapper with Updater.CACHE inside a separate write action.
      private void createRailCar(final IEcn4Context inContext) {
        final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
        // G_KEY and P_KEY hold the same value and ENTITY_NAME matches CAR_ID; the class-level
        // createRailCar uses the same values.
        Map<MetafieldId, Object> values = new HashMap<>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6l);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0l);
        values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
        values.put(CarBizMetafield.CAR_ID, "MYCAR1");
        values.put(CarBizMetafield.SLOT, "2");
        values.put(CarBizMetafield.TRACK, "4");
        values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
        XpsObject xpsCar = carFactory.createXpsObject(values);
        // The queue given to createDomainObject is processed right after creation, before the
        // write action adds the car to the mapper.
        ITaskQueue taskQueue = new TaskQueue(inContext);
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        // The add runs in its own write action, and its result is rethrown so a failed add stops
        // the test.
        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
          @Override
          protected void run(@NotNull ActionResult<Void> inResult) {
            carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
          }
        };

        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();

        assertNotNull(xpsCar);
      }

    };
    template.initAndExecute();
  }

  /**
   * Departs TEST0000001, creates a new container under the same key at 331A04.C, then drives CHE
   * 720 through login, availability and a job request sent as XML messages, expecting the job to
   * name TEST0000001. The steps build on each other and run in the order written in execute.
   */
  @Test
  public void testDepartedContainers() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        // prepareForTest runs its own CacheTemplate, so its setup receives the bootstrap of that
        // separate template instance.
        IEcn4Context context = inBootstrap.getContext();
        prepareForTest();
        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
      }

      // Uses the no-argument CacheTemplate constructor and a write action, because it updates
      // VISIT_STATE and creates a container.
      public void prepareForTest() {
        new CacheTemplate() {
          @Override
          protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

            AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
              @Override
              protected void run(ActionResult<Void> inResult) {
                IEcn4Context context = inBootstrap.getContext();
                ContainerHandler containerHandler = new ContainerHandler(context);
                ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000001");
                Container container = containerHandler.getContainerByNaturalKey(containerNaturalKey);
                assertNotNull(container);
                // Writes the VISIT_DEPARTED ordinal, after which the key lookup is expected to
                // return null.
                Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE,
                    (long)VisitState.VISIT_DEPARTED.ordinal());
                DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

                Container returnedContainer = containerHandler.getContainerByNaturalKey(container.getNaturalKey());
                assertNull(returnedContainer);
                // A new container with gkey 9999 takes the same natural key at 331A04.C, so later
                // steps can find a TEST0000001 container again.
                WorkFlowTestUtil.createNewContainer(context, 9999L, containerNaturalKey, ("331A04.C"));

                // CHE 720 must exist in the fixture, since every message below names it through
                // CHID='720'.
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
                assertNotNull(che);
              }
            };
            ActionResult<Void> result = action.execute();
            result.throwExceptionIfExists();
          }

        }.initAndExecute();
      }

      // Sends a login request for CHE 720 with AVAL='L' and expects a response whose root message
      // has formId FORM_UNAVAILABLE.
      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        String responseXPath = "/message[@formId='FORM_UNAVAILABLE']";

        assertMessageRequestResponseXPath(inputMsg, responseXPath, inContext);
      }

      // Sent after login; AVAL='A' is expected to bring the CHE to the FORM_IDLE form.
      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        String responseXPath = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg, responseXPath, inContext);
      }

      // Loads the work instruction, calls prepareMove with TEST0000001, 331A04.C, the first key
      // holder and 303A16.A, then has the dispatcher assign the instruction's container to CHE 720
      // before the job request is sent.
      private void assertReceiveJob(IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", inContext);
        assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchContainer(CheNaturalKey.get("720"), workInstruction.getContainer().getNaturalKey());

        String inputMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        // The same request is checked against two XPaths in turn: first the FORM_EMPTY_TO_ORIGIN
        // form, then a container element with EQID TEST0000001 anywhere in the response.
        String responseXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";

        assertMessageRequestResponseXPath(inputMsg, responseXPath, inContext);

        responseXPath = "//container[@EQID='TEST0000001']";

        assertMessageRequestResponseXPath(inputMsg, responseXPath, inContext);
      }
    };
    template.initAndExecute();
  }

  /**
   * [ ] Test 01: Valid TRAIN and OUT TRAIN ids, FROM position
   */
  @Test
  public void testGetContainerRailRefIDFrom01() {
    // FROM-position case: the container sits on rail with LOC_ID MYTRAIN1, and the expected id is
    // "R.", that train id, a colon and "MYCAR1.1.1.B". The slot argument is the yard slot 331A04,
    // not the rail slot. In every FROM test the expected train equals the LOC_ID given to
    // prepareFromData.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        createRailCar("MYTRAIN1", "MYTRAIN2", context);
        prepareFromData("MYTRAIN1", context);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        ContainerHandler containerHandler = new ContainerHandler(context);
        String refID = containerHandler.getContainerRailRefId(
            XmlRdtPositionFormatType.FROM_POSITION, container, "331A04", EquipBasicLengthEnum.BASIC20);
        assertEquals("R.MYTRAIN1:MYCAR1.1.1.B", refID);
      }
    };
    template.initAndExecute();
  }

  /**
   * [ ] Test 02: Valid TRAIN, NULL OUT TRAIN ids, FROM position
   */
  @Test
  public void testGetContainerRailRefIDFrom02() {
    // With OUT_TRAIN null and LOC_ID MYTRAIN1, the expected id still names MYTRAIN1.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        createRailCar("MYTRAIN1", null, context);
        prepareFromData("MYTRAIN1", context);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        ContainerHandler containerHandler = new ContainerHandler(context);
        String refID = containerHandler.getContainerRailRefId(
            XmlRdtPositionFormatType.FROM_POSITION, container, "331A04", EquipBasicLengthEnum.BASIC20);
        assertEquals("R.MYTRAIN1:MYCAR1.1.1.B", refID);
      }
    };
    template.initAndExecute();
  }

  /**
   * [ ] Test 03: NULL TRAIN, Valid OUT TRAIN ids, FROM position
   */
  @Test
  public void testGetContainerRailRefIDFrom03() {
    // IN_TRAIN is null while OUT_TRAIN and LOC_ID are MYTRAIN2, and the expected id names
    // MYTRAIN2.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        createRailCar(null, "MYTRAIN2", context);
        prepareFromData("MYTRAIN2", context);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        ContainerHandler containerHandler = new ContainerHandler(context);
        String refID = containerHandler.getContainerRailRefId(
            XmlRdtPositionFormatType.FROM_POSITION, container, "331A04", EquipBasicLengthEnum.BASIC20);
        assertEquals("R.MYTRAIN2:MYCAR1.1.1.B", refID);
      }
    };
    template.initAndExecute();
  }

  /**
   * [ ] Test 04: NULL TRAIN, NULL OUT TRAIN ids, FROM position
   */
  @Test
  public void testGetContainerRailRefIDFrom04() {
    // With no train id anywhere, the train part is empty, giving "R.:MYCAR1.1.1.B" rather than an
    // exception or the text "null".
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        createRailCar(null, null, context);
        prepareFromData(null, context);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        ContainerHandler containerHandler = new ContainerHandler(context);
        String refID = containerHandler.getContainerRailRefId(
            XmlRdtPositionFormatType.FROM_POSITION, container, "331A04", EquipBasicLengthEnum.BASIC20);
        assertEquals("R.:MYCAR1.1.1.B", refID);
      }
    };
    template.initAndExecute();
  }

  /**
   * [ ] Test 05: Valid TRAIN and OUT TRAIN ids, TO position
   */
  @Test
  public void testGetContainerRailRefIDTo01() {
    // TO-position case: the container is in the yard at 331A04 and the rail slot MYCAR1.1B1 is
    // passed instead. With both train ids set, the expected id names OUT_TRAIN, MYTRAIN2, not
    // IN_TRAIN.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        createRailCar("MYTRAIN1", "MYTRAIN2", context);
        prepareToData(context);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        ContainerHandler containerHandler = new ContainerHandler(context);
        String refID = containerHandler.getContainerRailRefId(
            XmlRdtPositionFormatType.TO_POSITION, container, "MYCAR1.1B1", EquipBasicLengthEnum.BASIC20);
        assertEquals("R.MYTRAIN2:MYCAR1.1.1.B", refID);
      }
    };
    template.initAndExecute();
  }

  /**
   * [ ] Test 06: Valid TRAIN, NULL OUT TRAIN ids, TO position
   */
  @Test
  public void testGetContainerRailRefIDTo02() {
    // With OUT_TRAIN null, the expected id falls back to IN_TRAIN, MYTRAIN1.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        createRailCar("MYTRAIN1", null, context);
        prepareToData(context);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        ContainerHandler containerHandler = new ContainerHandler(context);
        String refID = containerHandler.getContainerRailRefId(
            XmlRdtPositionFormatType.TO_POSITION, container, "MYCAR1.1B1", EquipBasicLengthEnum.BASIC20);
        assertEquals("R.MYTRAIN1:MYCAR1.1.1.B", refID);
      }
    };
    template.initAndExecute();
  }

  /**
   * [ ] Test 07: NULL TRAIN, Valid OUT TRAIN ids, TO position
   */
  @Test
  public void testGetContainerRailRefIDTo03() {
    // Only OUT_TRAIN is set, and it is the train expected.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        createRailCar(null, "MYTRAIN2", context);
        prepareToData(context);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        ContainerHandler containerHandler = new ContainerHandler(context);
        String refID = containerHandler.getContainerRailRefId(
            XmlRdtPositionFormatType.TO_POSITION, container, "MYCAR1.1B1", EquipBasicLengthEnum.BASIC20);
        assertEquals("R.MYTRAIN2:MYCAR1.1.1.B", refID);
      }
    };
    template.initAndExecute();
  }

  /**
   * [ ] Test 08: NULL TRAIN, NULL OUT TRAIN ids, TO position
   */
  @Test
  public void testGetContainerRailRefIDTo04() {
    // Neither train is set, so the train part is empty, as in the FROM case.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        createRailCar(null, null, context);
        prepareToData(context);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
        ContainerHandler containerHandler = new ContainerHandler(context);
        String refID = containerHandler.getContainerRailRefId(
            XmlRdtPositionFormatType.TO_POSITION, container, "MYCAR1.1B1", EquipBasicLengthEnum.BASIC20);
        assertEquals("R.:MYCAR1.1.1.B", refID);
      }
    };
    template.initAndExecute();
  }


  /**
   * Sets the shared parameter RL_LOAD to "1" under "ECPRM1", then moves TEST0000001 to yard slot
   * 331A04 with LOC_TYPE 'Y'.
   */
  private void prepareToData(final IEcn4Context inContext) {
    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
    final Map<MetafieldId, Object> map1 = new HashMap<>();
    map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'Y');
    map1.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04");

    final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(container);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, inContext);
    // The position is read from the container fetched before the update, so the assert also checks
    // that the update reached that same object.
    final ContainerPosition cntrPos1 = container.getPosition();
    assertNotNull(cntrPos1);
    final String cntrSlot1 = cntrPos1.getLocSlot();
    assertEquals("331A04", cntrSlot1);
  }

  /**
   * Like prepareToData but places the container on rail: LOC_TYPE 'R', LOC_SLOT MYCAR1.1B1 and
   * LOC_ID set to the given train id; a null id is stored as an explicit null entry, which HashMap
   * allows.
   */
  private void prepareFromData(@Nullable final String inLocID, final IEcn4Context inContext) {
    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");
    final Map<MetafieldId, Object> map1 = new HashMap<>();
    map1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
    map1.put(ContainerPositionBizMetafield.LOC_ID, inLocID);
    map1.put(ContainerPositionBizMetafield.LOC_SLOT, "MYCAR1.1B1");

    final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
    assertNotNull(container);
    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, map1, inContext);
    final ContainerPosition cntrPos1 = container.getPosition();
    assertNotNull(cntrPos1);
    final String cntrSlot1 = cntrPos1.getLocSlot();
    assertEquals("MYCAR1.1B1", cntrSlot1);
  }

  /**
   * Class-level car builder for the eight rail reference tests; either train id may be null and is
   * then put into the map as an explicit null. Creation follows the same steps as the
   * template-local createRailCar: map to XpsObject, factory to Car with a processed TaskQueue,
   * then an add to the mapper with Updater.CACHE in a write action.
   */
  private void createRailCar(@Nullable final String inInboundVisit,
                             @Nullable final String inOutboundVisit,
                             @NotNull final IEcn4Context inContext) {
    final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
    assertNotNull(carIBundle);
    IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
    Map<MetafieldId, Object> values = new HashMap<>();
    values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
    values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6l);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0l);
    values.put(CarBizMetafield.OUT_TRAIN, inOutboundVisit);
    values.put(CarBizMetafield.IN_TRAIN, inInboundVisit);
    values.put(CarBizMetafield.CAR_ID, "MYCAR1");
    values.put(CarBizMetafield.SLOT, "2");
    values.put(CarBizMetafield.TRACK, "4");
    values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
    XpsObject xpsCar = carFactory.createXpsObject(values);
    ITaskQueue taskQueue = new TaskQueue(inContext);
    final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
    taskQueue.process();

    AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(@NotNull ActionResult<Void> inResult) {
        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
      }
    };

    ActionResult<Void> actionResult = testAction.execute();
    actionResult.throwExceptionIfExists();

    assertNotNull(xpsCar);
  }

  /**
   * WI1 becomes a truck delivery (MOVE_KIND DLVR) with gate truck license JLRWLS2, and WI3 is
   * switched from a container to a TBD unit; the lookup by license must then return WI1 as its
   * first element. Only the first element is asserted, not the list size.
   */
  @Test
  public void testWorkInstructionsByTruckLicenseSkipTBD() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();
        // truckLic is effectively final, so the anonymous action below can capture it; the same
        // literal is written separately into GATE_TRUCK_LICENSE, so both must change together.
        String truckLic = "JLRWLS2";

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "PARK2.1", context);

        Map<MetafieldId, Object> values = new HashMap<>();
        values.put(WorkInstructionBizMetafield.LOC_ID, "@97934");
        values.put(WorkInstructionBizMetafield.LOC_TYPE, 'T');
        values.put(WorkInstructionBizMetafield.MOVE_KIND, "DLVR");
        values.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2");
        values.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
        DomainModelTestUtil.update(_workInstructionKeyHolder1, values, context);

        // The TBD plan is built after WI1's truck fields are written and before the handler is
        // created.
        prepareTBDPlan(context);

        final ContainerHandler containerHandler = new ContainerHandler(context);

        AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
          @Override
          protected void run(ActionResult<Void> inResult) {

            List<WorkInstruction> workInstructions = containerHandler.getWorkInstructionsByTruckLicense(truckLic);
            assertNotNull(workInstructions);
            assertNotNull(workInstructions.get(0));
            assertEquals(_workInstructionKeyHolder1.getKey(), workInstructions.get(0).getKey());
          }
        };

        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }

      // Moves TEST0000003 to 303A12.C under WI3, relocates it to 303A01.A and sets the move stage
      // to PLANNED. It then writes the twin fields (TWIN_WITH 'X', TWIN_INTENDED_CARRY false,
      // LOC_SLOT 331A01.A) and finally swaps WI3's container reference for TBD_000051.
      private void prepareTBDPlan(@NotNull IEcn4Context inContext) {

        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A05.A", _workInstructionKeyHolder3, "303A12.C", inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "303A01.A", inContext);

        // The instruction is read by key after prepareMove, and its stage is set on the work
        // execution directly rather than through a metafield update.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil
          .getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
        workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

        // Prepare to simulate a DLVR to twin from TBD unit
        Map<MetafieldId, Object> changedValues = new HashMap<>();
        changedValues.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
        changedValues.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
        changedValues.put(WorkInstructionBizMetafield.LOC_SLOT, "331A01.A");
        DomainModelTestUtil.update(workInstruction, changedValues, inContext);
        // Runs last, after the twin fields are written to the same work instruction.
        mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);
      }

      // Clears CONTAINER_GKEY and CONTAINER_PKEY and copies the TBD unit's G_KEY and P_KEY into
      // TBD_GKEY and TBD_PKEY, so the instruction points at the TBD unit instead of a container;
      // the two asserts check both sides of that switch.
      private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction,
                                               @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey,
                                               @NotNull IEcn4Context inContext) {

        TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
        assertNotNull(tbdUnit);

        Map<MetafieldId, Object> changedValues = new HashMap<>();
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
        changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
        changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
        DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);


        assertNull(inWorkInstruction.getContainer());
        assertNotNull(inWorkInstruction.getTbd());
      }

    };
    template.initAndExecute();

  }

  /**
   * Three containers share equipment id TEST0000007, created one at a time with gkeys 8, 9 and 10,
   * and the key lookup is checked after each step. It must give null while only the departed
   * vessel container exists, gkey 9 once the yard container without a work instruction is added,
   * and gkey 10 once the container with a work instruction exists.
   */
  @Test
  public void testRetriveContainerFromMultipleInstance() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      // A static final String is allowed in this anonymous class because it is a compile-time
      // constant; the creation helpers and the lookup key both use it.
      static final String EQUIPMENT_ID_7 = "TEST0000007";

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();
        long containerGKey8 = 8L;
        long containerGKey9 = 9l;
        long containerGKey10 = 10L;
        long moveNumber = 4L;

        /* 1. Create container with keys as 8, container id as TEST0000007
            and with loc type as vessel and visit state departed inorder to invalidate the
             instance in indexer
        */
        createDepartedContainer(context,
          containerGKey8);

        //Validate Container after creation
        validateContainer(context,
          false,
          -1L);

        /*
        2. create a container with keys as 9, container id as TEST0000007,
         and with work instruction does not exist
         */
        createContainerWithoutWorkInstrution(context,
          containerGKey9);

        //Validate Container
        validateContainer(context,
          true,
          containerGKey9);


        //3. Create container with keys as 10, container id as TEST0000007,
        // move number as 4, together with its work instruction
        WorkFlowTestUtil.createContainerAndWorkInstruction(context,
          containerGKey10,
          1L,
          moveNumber,
          this._containerNaturalKey,
          "303A16.A");

        //Validate Container
        validateContainer(context,
          true,
          containerGKey10);

      }

      //Create a departed vessel container, which the indexer must not return
      private void createDepartedContainer(IEcn4Context inContext,
                                           long inContainerGKey) {
        // The position is created first under the container's gkey and then referenced from the
        // container through CONTAINER_POSITION_GKEY, with VISIT_STATE set to the VISIT_DEPARTED
        // ordinal.
        Map<MetafieldId, Object> values = new HashMap<>();
        values.put(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_VESSEL);

        DomainModelTestUtil.createNewContainerPosition(inContext, inContainerGKey, values);

        Map<MetafieldId, Object> values1 = new HashMap<>();
        values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, EQUIPMENT_ID_7);
        values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inContainerGKey);
        values1.put(ContainerArgoBizMetafield.VISIT_STATE, (long)VisitState.VISIT_DEPARTED.ordinal());

        DomainModelTestUtil.createNewContainer(inContext, inContainerGKey, values1);

      }

      //Create a yard container without a work instruction
      private void createContainerWithoutWorkInstrution(IEcn4Context inContext,
                                                        long inContainerGKey
      ) {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.
          getDomainObjectByKey(WorkInstruction.class, inContainerGKey, inContext);

        // Creates a yard position at 303A12.A and a container linked to it through the same gkey;
        // no VISIT_STATE is written here, unlike for the departed container.
        Map<MetafieldId, Object> map = new HashMap<>();
        map.put(WorkInstructionBizMetafield.LOC_SLOT, "303A12.A");
        map.put(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD);

        DomainModelTestUtil.createNewContainerPosition(inContext, inContainerGKey, map);

        Map<MetafieldId, Object> value = new HashMap<>();
        value.put(ContainerArgoBizMetafield.EQUIPMENT_ID, EQUIPMENT_ID_7);
        value.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inContainerGKey);

        DomainModelTestUtil.createNewContainer(inContext, inContainerGKey, value);

      }

      // Looks up TEST0000007 in a write action. When inIsAvailable is false it expects null and
      // returns before the field checks; otherwise it compares the values read under
      // "_equipmentId" and "_gKey" with the expected id and gkey.
      private void validateContainer(
        IEcn4Context inContext,
        boolean inIsAvailable, long inContainerGKey) {


        final ContainerHandler containerHandler = new ContainerHandler(inContext);

        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
          @Override
          protected void run(ActionResult<Void> inResult) {
            Container container = containerHandler.getContainerByNaturalKey(_containerNaturalKey);
            if (!inIsAvailable) {
              Assert.assertNull(container);
              return;
            }
            Assert.assertEquals(EQUIPMENT_ID_7, Ecn4Util
              .getValue(container, "_equipmentId"));
            // The gkey is boxed to Long so assertEquals compares two objects of the same type.
            Assert.assertEquals(Long.valueOf(inContainerGKey), Ecn4Util
              .getValue(container, "_gKey"));

          }
        };

        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
      }

      // Although it is declared after the methods, this field is initialized while the anonymous
      // template is constructed, so it is set before initAndExecute is called on it.
      final ContainerNaturalKey _containerNaturalKey = ContainerNaturalKey.get(EQUIPMENT_ID_7);


    };
    template.initAndExecute();

  }

  /**
   * Disabled, so TestNG does not run it; it times a partial-key search against a natural-key
   * lookup over 1000 added containers, logs both durations and asserts only that the results are
   * non-null.
   */
  @Test(enabled = false)
  public void notAtestPerformanceOfIndexerAndFilter() {
    // System properties are JVM-wide, so this threshold is set before the template is even
    // created.
    System.setProperty("com.talbero.ecn4.PARALLEL_FILTER_THRESHOLD", "1");
    CacheTemplate template = new CacheTemplate(TestConfiguration.VALIDATE_TRUCK_LOGGED_IN) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        Logger.getLogger(ManualJobCompletionListener.class).setLevel(Level.INFO);
        createContainers(context);

        final ContainerHandler containerHandler = new ContainerHandler(context);
        ActionResult actionResult = new AbstractReadAction<Void>(context) {
          @Override
          protected void run(@NotNull final ActionResult<Void> inResult) {
            long filterStartMilli = System.currentTimeMillis();
            // "0999" occurs inside TEST10000999, the key created for jobIndex 999, which the
            // natural-key lookup below then fetches by its full key.
            List<Container> containers = containerHandler.getContainersByPartialNaturalKey(ContainerNaturalKey.get("0999"));
            long endMili = System.currentTimeMillis();
            // currentTimeMillis has millisecond granularity, so a faster search is logged as 0.
            long filterDuration = endMili - filterStartMilli;
            assertNotNull(containers);
            LOGGER.info("Filter found the container in milli :" + filterDuration + " " + filterStartMilli + " - " + endMili);

            long indexerStartMilli = System.currentTimeMillis();
            Container containers1 = containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get("TEST10000999"));
            long indexerDuration = System.currentTimeMillis() - indexerStartMilli;
            assertNotNull(containers1);
            LOGGER.info("Indexer found the same container in milli :" + indexerDuration);
          }
        }.execute();
        actionResult.throwExceptionIfExists();
      }

      // Creates 1000 position/container pairs, each container VISIT_ADVISED and positioned at
      // 331A01.C. Example: jobIndex 1 gives key TEST100001 and gkey -99999; jobIndex 1000 gives
      // TEST100001000 and gkey -99000.
      private void createContainers(IEcn4Context inContext) {
        ContainerNaturalKey containerNaturalKey = null;
        // Both starting values are overwritten on the first pass of the loop.
        long gkey = -100000;
        for (int jobIndex = 1; jobIndex <= 1000; jobIndex++) {
          containerNaturalKey = ContainerNaturalKey.get("TEST10000" + jobIndex);
          gkey = -100000 + jobIndex;

          DomainModelTestUtil.createNewContainerPosition(inContext, gkey,
            Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A01.C"));

          Map<MetafieldId, Object> values1 = new HashMap<>();
          values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, containerNaturalKey.value());
          values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, gkey);
          values1.put(ContainerArgoBizMetafield.VISIT_STATE, (long)VisitState.VISIT_ADVISED.ordinal());

          DomainModelTestUtil.createNewContainer(inContext, gkey, values1);
        }

      }
    };
    template.initAndExecute();

  }


  /**
   * TEST0000001 and key holder 1 are shared by the departed, rail reference and truck-license
   * tests.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

  /**
   * Key holder 3 and TEST0000003 are used only to build the TBD plan in the truck-license test.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  /**
   * TBD_000051 must exist in the fixture; mapWorkInstructionToTbdUnit asserts that it is found.
   */
  private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_1 = TbdUnitNaturalKey.get("TBD_000051");
  /**
   * Used only by the disabled timing test.
   */
  private static final Logger LOGGER = Logger.getLogger(ContainerHandlerSaTestSuite.class);

}
