/*
 * Tests the rail-car slot handling of CarHandler against cars built in an in-memory cache. The
 * regex and slot-splitting checks need no context. The other tests run inside a CacheTemplate:
 * they build rail cars with a createRailCar helper, which fills a metafield map, creates the Car
 * through the bundle factory and a processed TaskQueue, and adds it to the cache in a write
 * action. Each CarHandler query runs only after that helper returns, so the car is already cached
 * when it is looked up.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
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
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class CarHandlerSaTestSuite extends Ecn4TestCase {


  @Test
  public void testRailPatternRegex() {
    // These assertions fix what RAIL_CAR_PATTERN accepts: a car id, optionally followed by one dot
    // and at most three more characters. Four characters after the dot, an id without a digit, or
    // two dots in a row do not match.
    assertTrue( CarHandler.RAIL_CAR_PATTERN.matcher("car1.abc").matches());
    assertTrue( CarHandler.RAIL_CAR_PATTERN.matcher("car1.ab").matches());
    assertTrue( CarHandler.RAIL_CAR_PATTERN.matcher("car1.a").matches());
    assertTrue( CarHandler.RAIL_CAR_PATTERN.matcher("car1.").matches());
    assertTrue( CarHandler.RAIL_CAR_PATTERN.matcher("car1").matches());
    assertFalse( CarHandler.RAIL_CAR_PATTERN.matcher("car1.abcd").matches());
    assertFalse(CarHandler.RAIL_CAR_PATTERN.matcher("car.abc").matches());
    assertFalse(CarHandler.RAIL_CAR_PATTERN.matcher("car1..abc").matches());
  }
  @Test
  public void testCarPlatformAndSlot() throws InvocationTargetException, IllegalAccessException {
    // getCarAndPlatformFromSlot is looked up by reflection and made accessible before the calls.
    // It is invoked with a null receiver, so it has to be static.
    Method getCarAndPlatformSlotMethod = Ecn4Util.findMethod(CarHandler.class, "getCarAndPlatformFromSlot");
    getCarAndPlatformSlotMethod.setAccessible(true);
    // Index 0 of the returned array is the car part and index 1 is the platform part. "car1.abc"
    // splits into "car1" and "abc".
    assertEquals( "car1", ((String[])getCarAndPlatformSlotMethod.invoke(null, "car1.abc"))[0]);
    assertEquals( "abc", ((String[])getCarAndPlatformSlotMethod.invoke(null, "car1.abc"))[1]);
    assertEquals( "car1", ((String[])getCarAndPlatformSlotMethod.invoke(null, "car1"))[0]);
    assertEquals( "car1", ((String[])getCarAndPlatformSlotMethod.invoke(null, "car1."))[0]);
    assertEquals( "car1", ((String[])getCarAndPlatformSlotMethod.invoke(null, "car1.."))[0]);
    // The expected values here are exactly as asserted. "car1.a." gives "car1a" at index 0, and
    // "car1.a.b" gives "b" at index 1, so any change to the splitting must keep both.
    assertEquals( "car1a", ((String[])getCarAndPlatformSlotMethod.invoke(null, "car1.a."))[0]);
    assertEquals( "b", ((String[])getCarAndPlatformSlotMethod.invoke(null, "car1.a.b"))[1]);
    // When nothing usable follows the dot, as in "car1", "car1." or "car1..", the platform element
    // is null rather than an empty string.
    assertNull( ((String[])getCarAndPlatformSlotMethod.invoke(null, "car1"))[1]);
    assertNull( ((String[])getCarAndPlatformSlotMethod.invoke(null, "car1."))[1]);
    assertNull( ((String[])getCarAndPlatformSlotMethod.invoke(null, "car1.."))[1]);
  }

  @Test
  public void testGetLowerTierSlotsFromLocSlot() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        CarHandler carHandler = new CarHandler(context);

        // The arguments are gkey, pkey, car id, inbound train, outbound train, platforms (3), 20s
        // per platform (2) and tiers high (2). Slot names such as "1T1" read as platform 1, tier
        // letter T or B, then position.
        createRailCar(-100, -100, "RAILCAR1", "INTRAIN", "OUTTRAIN", 3, 2, 2, context);

        // A top-tier slot on platform 1 maps to every bottom-tier position of that platform. With
        // 2 per platform that is 1B1 and 1B2, whichever top position is asked for.
        List<String> testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR1.1T1");
        TestCase.assertEquals(2, testList.size());
        assert testList.contains("RAILCAR1.1B1");
        assert testList.contains("RAILCAR1.1B2");

        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR1.1T2");
        TestCase.assertEquals(2, testList.size());
        assert testList.contains("RAILCAR1.1B1");
        assert testList.contains("RAILCAR1.1B2");

        // A bottom-tier slot has nothing beneath it, so the result is an empty list, not null.
        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR1.1B1");
        TestCase.assertTrue(testList.isEmpty());
        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR1.1B2");
        TestCase.assertTrue(testList.isEmpty());

        //Test single tier car
        createRailCar(-101, -101, "RAILCAR2", "INTRAIN", "OUTTRAIN", 3, 2, 1, context);
        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR2.1B1");
        TestCase.assertTrue(testList.isEmpty());
        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR2.1B2");
        TestCase.assertTrue(testList.isEmpty());


        // With 3 per platform, each of 1T1, 1T2 and 1T3 must return all three bottom positions,
        // 1B1 to 1B3.
        createRailCar(-101, -101, "RAILCAR3", "INTRAIN", "OUTTRAIN", 3, 3, 2, context);

        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR3.1B1");
        TestCase.assertTrue(testList.isEmpty());
        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR3.1B2");
        TestCase.assertTrue(testList.isEmpty());
        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR3.1B3");
        TestCase.assertTrue(testList.isEmpty());

        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR3.1T1");
        TestCase.assertEquals(3, testList.size());
        assert testList.contains("RAILCAR3.1B1");
        assert testList.contains("RAILCAR3.1B2");
        assert testList.contains("RAILCAR3.1B3");
        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR3.1T2");
        TestCase.assertEquals(3, testList.size());
        assert testList.contains("RAILCAR3.1B1");
        assert testList.contains("RAILCAR3.1B2");
        assert testList.contains("RAILCAR3.1B3");
        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR3.1T3");
        TestCase.assertEquals(3, testList.size());
        assert testList.contains("RAILCAR3.1B1");
        assert testList.contains("RAILCAR3.1B2");
        assert testList.contains("RAILCAR3.1B3");

        //Test non exist car
        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCARX.1T2");
        TestCase.assertTrue(testList.isEmpty());
        //Test loc without Position eg.1T
        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR3.1T");
        TestCase.assertTrue(testList.isEmpty());
        //Test invalid tier letter eg. 1X1
        testList = carHandler.getLowerTierSlotsFromLocSlot("RAILCAR3.1X1");
        TestCase.assertTrue(testList.isEmpty());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testGetTopTierSlotsFromLocSlot() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        CarHandler carHandler = new CarHandler(context);

        createRailCar(-100, -100, "RAILCAR1", "INTRAIN", "OUTTRAIN", 3, 2, 2, context);

        // This mirrors the lower-tier test. A bottom slot on a two-tier car maps to every top
        // position on the same platform, here 1T1 and 1T2.
        List<String> testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR1.1B1");
        TestCase.assertEquals(2, testList.size());
        assert testList.contains("RAILCAR1.1T1");
        assert testList.contains("RAILCAR1.1T2");

        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR1.1B2");
        TestCase.assertEquals(2, testList.size());
        assert testList.contains("RAILCAR1.1T1");
        assert testList.contains("RAILCAR1.1T2");

        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR1.1T1");
        TestCase.assertTrue(testList.isEmpty());
        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR1.1T2");
        TestCase.assertTrue(testList.isEmpty());

        //Test single tier car
        createRailCar(-101, -101, "RAILCAR2", "INTRAIN", "OUTTRAIN", 3, 2, 1, context);
        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR2.1B1");
        TestCase.assertTrue(testList.isEmpty());
        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR2.1B2");
        TestCase.assertTrue(testList.isEmpty());


        createRailCar(-101, -101, "RAILCAR3", "INTRAIN", "OUTTRAIN", 3, 3, 2, context);

        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR3.1T1");
        TestCase.assertTrue(testList.isEmpty());
        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR3.1T2");
        TestCase.assertTrue(testList.isEmpty());
        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR3.1T3");
        TestCase.assertTrue(testList.isEmpty());

        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR3.1B1");
        TestCase.assertEquals(3, testList.size());
        assert testList.contains("RAILCAR3.1T1");
        assert testList.contains("RAILCAR3.1T2");
        assert testList.contains("RAILCAR3.1T3");
        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR3.1B2");
        TestCase.assertEquals(3, testList.size());
        assert testList.contains("RAILCAR3.1T1");
        assert testList.contains("RAILCAR3.1T2");
        assert testList.contains("RAILCAR3.1T3");
        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR3.1B3");
        TestCase.assertEquals(3, testList.size());
        assert testList.contains("RAILCAR3.1T1");
        assert testList.contains("RAILCAR3.1T2");
        assert testList.contains("RAILCAR3.1T3");

        //Test non exist car
        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCARX.1B2");
        TestCase.assertTrue(testList.isEmpty());
        //Test loc without Position eg.1B
        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR3.1B");
        TestCase.assertTrue(testList.isEmpty());
        //Test invalid tier letter eg. 1X1
        testList = carHandler.getTopTierSlotsFromLocSlot("RAILCAR3.1X1");
        TestCase.assertTrue(testList.isEmpty());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testisRailCarTopTierSlot() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        CarHandler carHandler = new CarHandler(context);

        createRailCar(-100, -100, "RAILCAR1", "INTRAIN", "OUTTRAIN", 3, 2, 2, context);
        // On a two-tier car only a T slot counts as top tier. A null slot, an unknown car, a bare
        // car id with no slot, and an unknown tier letter all give false.
        TestCase.assertTrue(carHandler.isRailCarTopTierSlot("RAILCAR1.1T1", context));
        TestCase.assertFalse(carHandler.isRailCarTopTierSlot("RAILCAR1.1B1", context));
        TestCase.assertFalse(carHandler.isRailCarTopTierSlot(null, context));
        TestCase.assertFalse(carHandler.isRailCarTopTierSlot("RAILCARXXX.1T1", context));
        TestCase.assertFalse(carHandler.isRailCarTopTierSlot("RAILCAR1", context));
        TestCase.assertFalse(carHandler.isRailCarTopTierSlot("RAILCAR1.1Z1", context));

        createRailCar(-100, -100, "RAILCAR2", "INTRAIN", "OUTTRAIN", 3, 2, 1, context);
        // Once the car has only one tier, even "1T1" is not a top-tier slot.
        TestCase.assertFalse(carHandler.isRailCarTopTierSlot("RAILCAR2.1T1", context));
        TestCase.assertFalse(carHandler.isRailCarTopTierSlot("RAILCAR2.1B1", context));
        TestCase.assertFalse(carHandler.isRailCarTopTierSlot(null, context));
        TestCase.assertFalse(carHandler.isRailCarTopTierSlot("RAILCARXXX.1B1", context));
        TestCase.assertFalse(carHandler.isRailCarTopTierSlot("RAILCAR2", context));
        TestCase.assertFalse(carHandler.isRailCarTopTierSlot("RAILCAR2.1Z1", context));
      }
    };
    template.initAndExecute();
  }

  /**
   * Test the get car details from WI
   */
  @Test
  public void testGetCarDetailsByWI() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        CarHandler carHandler = new CarHandler(context);

        // Two cars share the id RAILCAR1. The first is delivered and has an empty track, the
        // second is undelivered on track "4". The assertions below pass only if getCarDetails
        // resolves to the undelivered car with a track.
        createRailCar(-100, "RAILCAR1", "INTRAIN", "OUTTRAIN", "", true, context);
        createRailCar(-101, "RAILCAR1", "INTRAIN", "OUTTRAIN", "4", false, context);

        // This prepares a move for container 1 under work instruction key holder 1, with the slot
        // "RAILCAR1.AB1". The instruction is then fetched from the cache by that key, so the two
        // fields have to stay paired.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                _workInstructionKeyHolder1, WorkInstructionMoveKind.RLOD, 'Y', "R0172", 'R', "RAILCAR1.AB1", context);
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
        TestCase.assertNotNull(workInstruction);

        Car car = carHandler.getCarDetails(workInstruction);
        TestCase.assertNotNull(car);
        TestCase.assertFalse("Rail car get delivered", car.getDelivered());
        String track = car.getTrack();
        TestCase.assertNotNull(track);
        TestCase.assertFalse("InActive Rail Car: Track is empty", "".equals(track));
      }

      // This overload differs from the class-level helper: it fixes the layout at 3 platforms, 2
      // per platform and 2 tiers, uses the gkey as the pkey, and also sets the track and the
      // delivered flag.
      private void createRailCar(long inGkey, String inCarID, String inInTrain, String inOutTrain, String inTrack, boolean inDeliveried, IEcn4Context inContext) {
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        TestCase.assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, inGkey);
        values.put(XpsObjectSharedBizMetafield.P_KEY, inGkey);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inCarID);
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        values.put(CarBizMetafield.CAR_ID, inCarID);
        values.put(CarBizMetafield.IN_TRAIN, inInTrain);
        values.put(CarBizMetafield.OUT_TRAIN, inOutTrain);
        values.put(CarBizMetafield.NUM_PLATFORMS, 3l);
        values.put(CarBizMetafield.NUM_20S_PER_PLATFORM, 2l);
        values.put(CarBizMetafield.TIERS_HIGH, 2l);
        values.put(CarBizMetafield.SLOT, "2");
        values.put(CarBizMetafield.TRACK, inTrack);
        values.put(CarBizMetafield.DELIVERED, inDeliveried);

        // The factory builds the raw object from the map, and the domain object is created against
        // a new TaskQueue. That queue is processed before the car is added to the cache.
        XpsObject xpsCar = carFactory.createXpsObject(values);
        ITaskQueue taskQueue = new TaskQueue(inContext);
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        // The mapper add with Updater.CACHE runs inside a write action. throwExceptionIfExists
        // then rethrows any failure from the action, so a failed insert stops the test here.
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
    };
    template.initAndExecute();
  }
  /**
   * Container key 1 and _workInstructionKeyHolder1 are the pair that testGetCarDetailsByWI passes
   * to prepareMove.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

  private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

  private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");

  private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");

  /** WI key holder for {@link #_containerNaturalKey1}. */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

  /** WI key holder for {@link #_containerNaturalKey2}. */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

  /** WI key holder for {@link #_containerNaturalKey3}. */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

  /** WI key holder for {@link #_containerNaturalKey4}. */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9994L);

  /**
   * Create and Cache the rail car.
   * @param inGkey - car Gkey
   * @param inPkey - car Pkey
   * @param inCarID - car id
   * @param inInTrain - inbound train
   * @param inOutTrain - outbound train
   * @param inNumPlatforms - platform count
   * @param inNum20sPerPlatform - max 20's per platform
   * @param inTiersHigh - max tier
   * @param inContext - Ecn4 context
   */
  private void createRailCar(long inGkey, long inPkey, String inCarID, String inInTrain, String inOutTrain, long inNumPlatforms, long inNum20sPerPlatform, long inTiersHigh, IEcn4Context inContext) {
    // Every layout value comes from the arguments, while slot "2" and track "4" are fixed. A car
    // from this helper therefore always has a non-empty track.
    IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
    assertNotNull(carIBundle);
    IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
    values.put(XpsObjectSharedBizMetafield.G_KEY, inGkey);
    values.put(XpsObjectSharedBizMetafield.P_KEY, inPkey);
    values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
    values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inCarID);
    values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
    values.put(CarBizMetafield.CAR_ID, inCarID);
    values.put(CarBizMetafield.IN_TRAIN, inInTrain);
    values.put(CarBizMetafield.OUT_TRAIN, inOutTrain);
    values.put(CarBizMetafield.NUM_PLATFORMS, inNumPlatforms);
    values.put(CarBizMetafield.NUM_20S_PER_PLATFORM, inNum20sPerPlatform);
    values.put(CarBizMetafield.TIERS_HIGH, inTiersHigh);
    values.put(CarBizMetafield.SLOT, "2");
    values.put(CarBizMetafield.TRACK, "4");

    // The domain object is built through a TaskQueue, and the queue is processed before the cache
    // add that follows.
    XpsObject xpsCar = carFactory.createXpsObject(values);
    ITaskQueue taskQueue = new TaskQueue(inContext);
    final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
    taskQueue.process();

    // Adding the car through the mapper inside a write action puts it in the cache. Rethrowing the
    // action's exception makes a failed add fail the calling test.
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
}
