package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.filters.DefaultJobListFilter;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerSparcsBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
	private static final ContainerNaturalKey CONTAINER_3_NATURAL_KEY = ContainerNaturalKey.get("TEST0000003");
    private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048L);
    private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("K32");
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
    private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

	
	/**
     * The test dispatch without rail cone compatibility check.
     */
    @Test
    public void testDispatchWithoutRailConeCompatibilityLoadCase() {
        // Everything runs inside the template so the cache built from TestConfiguration.DEFAULT is
        // available through the bootstrap context.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                createRailCar(context);

                Map<MetafieldId, Object> cntrValues = new HashMap<MetafieldId, Object>();
                cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                // 'R' marks a rail location, matching the car created by createRailCar whose id is
                // the "Indigo" prefix of this slot.
                cntrValues.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
                cntrValues.put(ContainerSparcsBizMetafield.LOC_ID, "Indigo.1B1");
                DomainModelTestUtil.update(CONTAINER_3_NATURAL_KEY, cntrValues, context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "Indigo.1B1", context);

                cntrValues = new HashMap<MetafieldId, Object>();
                cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
                cntrValues.put(ContainerSparcsBizMetafield.LOC_ID, "Indigo.1B2");
                DomainModelTestUtil.update(CONTAINER_2_NATURAL_KEY, cntrValues, context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "Indigo.1B2", context);

                // Container 1 is the 40-foot unit being loaded; its position must match the LOC_ID
                // given to the work instruction and to prepareMove.
                cntrValues = new HashMap<MetafieldId, Object>();
                cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
                DomainModelTestUtil.update(CONTAINER_1_NATURAL_KEY, cntrValues, context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "303A16.A", context);

                Map<MetafieldId, Object> wiValues = new HashMap<>();
                wiValues.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2d);
                wiValues.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                wiValues.put(WorkInstructionBizMetafield.LOC_ID, "303A16.A");
                wiValues.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
                wiValues.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");

                DomainModelTestUtil.update(WI_1_KEY_HOLDER, wiValues, context);
                // The instruction must be stored before prepareMove so the move is built on its
                // rail-load values.
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "303A16.A", WI_1_KEY_HOLDER, "Indigo.1T1", context);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), context);
                TestCase.assertNotNull(wi1);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                TestCase.assertNotNull(che);

                // Passed empty, so no point of work restricts the acceptance check.
                List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

                // Rows 301 to 304 and columns 15 to 18 in both the selection and ordering ranges
                // of the zone.
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(CheZoneBizMetafield.CHE_ID, 50L);
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);

                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);

                // The job-list filter is initialised after the zone exists so that init can see
                // it.
                DomainModelTestUtil.createNewCheZone(values, context);
                DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(context);
                filter.init();

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, context);
                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_3_NATURAL_KEY, context);

                // Each row is field name, rail-cones parameter value, incompatibility reason for
                // container 3, reason for container 2, and the expected accept result. Every row
                // expects acceptance, including rows where rail cones are needed on either or both
                // neighbours.
                Object[][] testValues = new Object[][]{
                        {"_carrierIncompatibilityReason", "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE},
                        {"_carrierIncompatibilityReason", "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), Boolean.TRUE},
                        {"_carrierIncompatibilityReason", "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), Boolean.TRUE,},
                        {"_carrierIncompatibilityReason", "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE,},

                        {"_carrierIncompatibilityReason", "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE},
                        {"_carrierIncompatibilityReason", "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), Boolean.TRUE}
                };

                // The container-load parameter is fixed at "0" once for every row below; only the
                // rail-cones parameter varies per row.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CNTZLOD.getLiteral(), "0");

                for (Object[] testValue : testValues) {
                    int index = 0;

                    // Fields are read positionally, so the column order in testValues must match
                    // these five reads exactly.
                    String fieldName = (String) testValue[index++];
                    String rlCones = (String) testValue[index++];
                    long carrierIncompatibilityReason1 = (Long) testValue[index++];
                    long carrierIncompatibilityReason2 = (Long) testValue[index++];
                    boolean shouldSucceed = (Boolean) testValue[index++];

                    DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CONES.getLiteral(), rlCones);

                    // Containers 3 and 2 sit in slots Indigo.1B1 and Indigo.1B2 of the rail car,
                    // so their reasons are what the dispatch check sees on that car; the field is
                    // set by name, so it must match the field in Container.
                    Ecn4Util.setValue(container3, fieldName, carrierIncompatibilityReason1);
                    Ecn4Util.setValue(container2, fieldName, carrierIncompatibilityReason2);

                    // The filter, CHE and work instruction are reused across rows, so each row
                    // depends only on the parameter and the two field values set just above.
                    TestCase.assertEquals(testAccept(che, wi1, pointOfWorkList, filter, context), shouldSucceed);
                }
            }

        };
        template.initAndExecute();
    }

    /**
     * Builds a rail car named "Indigo" on train MYTRAIN1 with two 20-foot slots per platform, two
     * tiers high, and adds it to the cache.
     */
    private void createRailCar(IEcn4Context inContext) {
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

        Map<MetafieldId, Object> values = new HashMap<>();
        // G_KEY and P_KEY are negative, so the car cannot collide with a real persisted key.
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "Indigo");
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
        values.put(CarBizMetafield.CAR_ID, "Indigo");
        values.put(CarBizMetafield.NUM_20S_PER_PLATFORM, 2L);
        values.put(CarBizMetafield.TIERS_HIGH, 2L);
        values.put(CarBizMetafield.SLOT, "2");
        values.put(CarBizMetafield.TRACK, "4");
        values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);

        XpsObject xpsCar = carFactory.createXpsObject(values);

        ITaskQueue taskQueue = new TaskQueue(inContext);
        // Queued tasks from creating the domain object must be processed before the car is added
        // to the mapper.
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        // Adding to the mapper happens inside a write action; the result is checked so a failed
        // add stops the test here rather than later.
        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull final ActionResult<Void> inResult) {
                carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
            }
        };

        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();

        assertNotNull(xpsCar);
    }

    /**
     * Links CHE 720, pool K32, point of work K32 and the two work queues, then starts the first
     * shift owned by that point of work now for one hour.
     */
    private void prepareData(IEcn4Context inContext) {

        Che railCrane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        assertNotNull(railCrane);

        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
        assertNotNull(pool);

        DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
        assertNotNull(railPOW);

        // The rail point of work is switched to manual dispatch and flagged as rail before its
        // owner pool is set.
        DomainModelTestUtil.update(railPOW, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
        DomainModelTestUtil.update(railPOW, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, Boolean.valueOf(true)), inContext);

        DomainModelTestUtil.update(railPOW, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);
        DomainModelTestUtil.update(railCrane, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);

        // The rail queue is looked up by key, unlike the transfer queue, which is looked up by
        // natural key.
        WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
        assertNotNull(railQueue);

        WorkQueue transQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
        assertNotNull(transQueue);

        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        // A read action is used because the mapper is only queried here.
        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
			@Override
			protected void run(ActionResult<List<WorkShift>> inResult) {
				inResult.setResultValue(workShiftMapper.getAll());
			}
        };

        ActionResult<List<WorkShift>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        List<WorkShift> workShifts = actionResult.getResultValue();
        // With no shifts, the queues keep their existing first related shift.
        if (workShifts != null) {
            // only the first shift owned by the rail point of work is prepared
            for (WorkShift shift : workShifts) {
                if (railPOW.equalsByKey(shift.getOwnerPow())) {
                    Date now = new Date();

                    DomainModelTestUtil.update(shift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                    // The duration of 3600 gives one hour if the unit is seconds.
                    DomainModelTestUtil.update(shift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.DURATION, Long.valueOf(3600)), inContext);
                    DomainModelTestUtil.update(railQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    DomainModelTestUtil.update(transQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    break;
                }
            }
        }
    }
}
