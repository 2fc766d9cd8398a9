/*
 * Tests DefaultJobListFilter.accept by running it against a Che, a WorkInstruction and a list of
 * PointOfWork inside a CacheTemplate built on TestConfiguration.DEFAULT. Each test first changes
 * the cached data: it moves containers with WorkFlowTestUtil.prepareMove, updates metafields
 * through DomainModelTestUtil, creates Che zones and writes shared parameters under "ECPRM1". It
 * then builds a filter, calls setContext before init, and checks the boolean that testAccept gets
 * by running accept inside a read action. The table-driven tests set private unit fields by name
 * with Ecn4Util.setValue, and each row gives its expected result. The helpers createRailCar,
 * prepareData and prepareChe add a rail car, link a pool, a rail point of work and a work shift
 * together, and set a Che's kind, maximum height and status.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.cache.impl.DomainModelDataSourceListener;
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
import com.talbero.ecn4.memory.impl.DomainModelGate;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.model.impl.WorkShiftFactory;
import com.talbero.ecn4.model.impl.XpsObjectTestUtil;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.ContainerSparcsBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import com.talbero.xpscache.constants.RailConeStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.setSharedParameterValue;

/**
 * Test cases for DefaultJobListFilter.
 */
public class DefaultJobListFilterSaTestSuite extends Ecn4TestCase {

    /**
     * Takes two work instructions through changes of move stage and point of work and checks how
     * accept answers. wi1 moves from "303A16.A" to "331A04.C" and is expected to be accepted. wi2
     * is relabelled DSCH, moves from "303A16" into "303A16.A", and is expected to be rejected
     * until its work execution reaches CARRY_UNDERWAY. Later steps reverse wi1's move, then put a
     * point of work both on the Che and in the list, and every one of those cases expects a
     * rejection.
     */
    @Test
    public void testDefaultJobListFilterAccept() {
        // The anonymous CacheTemplate only defines the steps; none of execute runs until
        // initAndExecute is called at the end of the test method.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Both moves are prepared before either instruction is looked up by key, so the
                // objects fetched below are read after prepareMove has linked each container to
                // its instruction with a from and a to position.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "331A04.C",
                        context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A16", _workInstructionKeyHolder2, "303A16.A",
                        context);
                // Che "720" is the equipment whose job list is filtered in every accept call here;
                // the assertion fails the test at once if the test data has no such Che.
                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);

                // The list starts empty and is changed in place further down (add, remove(0),
                // add). testAccept receives the same reference each time, so its contents at the
                // moment of each call decide what accept sees.
                List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();
                final WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                assertNotNull(wi1);
                WorkInstruction wi2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                assertNotNull(wi2);

                // Only wi2's move kind is overwritten, with the string form of DSCH. The first wi2
                // accept below is expected false with this value and the stage it has before the
                // CARRY_UNDERWAY update.
                DomainModelTestUtil.update(wi2, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        WorkInstructionMoveKind.DSCH.toString()), context);
                // Zone values: CHE_ID 50, with a selection range and an order range that are the
                // same, rows 301 to 304 and columns 15 to 18. All numbers are boxed as Long by the
                // L suffix, and the other tests repeat these values exactly.
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, 50L);
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                // The zone is created before the filter's init, so init runs on data that already
                // contains it.
                DomainModelTestUtil.createNewCheZone(values, context);

                // setContext must come before init. This one instance then serves every accept
                // call in the test, and init is never called again even though the data under it
                // keeps changing.
                DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(context);
                filter.init();
                // Same Che and same empty list for both calls. Only the instruction differs, so
                // the true/false split comes from wi1 and wi2 themselves: wi1 with its prepared
                // move, wi2 relabelled DSCH.
                assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));
                assertFalse(testAccept(che, wi2, pointOfWorkList, filter, context));
                // The stage is stored on the work execution, not on the instruction, so the
                // execution must exist; assertNotNull turns a missing one into a plain test
                // failure before update is called.
                WorkExecution workExecution2 = wi2.getWorkExecution();
                assertNotNull(workExecution2);
                // The stage is written as its XPS ordinal through the MOVE_STAGE metafield.
                // Setting it to CARRY_UNDERWAY changes the expected result for wi2 from false to
                // true with the Che, list and filter unchanged.
                DomainModelTestUtil.update(workExecution2, Collections.<MetafieldId, Object>singletonMap(
                        WorkExecutionBizMetafield.MOVE_STAGE, WorkExecutionMoveStage.CARRY_UNDERWAY.getXpsOrdinal()),
                        context);
                assertTrue(testAccept(che, wi2, pointOfWorkList, filter, context));

                // Reverses wi1's move so it now runs from "331A04.C" to "303A16.A". The next
                // accept for wi1 expects false.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
                        context);

                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));
                // Same pattern as for wi2: the work execution must exist before its stage can be
                // written.
                WorkExecution workExecution1 = wi1.getWorkExecution();
                assertNotNull(workExecution1);
                // CARRY_UNDERWAY makes wi1 accepted again, even though it is still on the reversed
                // move that was just rejected.
                DomainModelTestUtil.update(workExecution1, Collections.<MetafieldId, Object>singletonMap(
                        WorkExecutionBizMetafield.MOVE_STAGE, WorkExecutionMoveStage.CARRY_UNDERWAY.getXpsOrdinal()),
                        context);
                assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

                // Puts wi1 back to PLANNED, so the point-of-work checks below are made without the
                // carry-underway stage.
                DomainModelTestUtil.update(workExecution1, Collections.<MetafieldId, Object>singletonMap(
                        WorkExecutionBizMetafield.MOVE_STAGE, WorkExecutionMoveStage.PLANNED.getXpsOrdinal()),
                        context);


                // Point of work "K33" (POINT_OF_WORK_KEY_33) is set as the Che's POW by its key
                // and also added to the list passed to accept. With both set, wi1 is expected to
                // be rejected.
                PointOfWork pointOfWork = getDomainObjectByNaturalKey(POINT_OF_WORK_KEY_33, context);
                assertNotNull(pointOfWork);

                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(
                        CheBizMetafield.POW, pointOfWork.getKey()), context);
                pointOfWorkList.add(pointOfWork);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

                // Moves wi1 to "M27F05.A" → "M27F35.A". remove(0) drops "K33", the only entry, so
                // the list is empty again, but the Che keeps "K33" as its POW; accept still
                // expects false.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F05.A", _workInstructionKeyHolder1, "M27F35.A",
                        context);
                pointOfWorkList.remove(0);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));

                // Point of work "UNASSIGNED" (POINT_OF_WORK_NATURAL_KEY1) goes into both the list
                // and the Che's POW field. Unlike "K33", it is added to the list before the Che
                // update; the expected result is still false.
                pointOfWork = getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY1, context);
                assertNotNull(pointOfWork);
                pointOfWorkList.add(pointOfWork);
                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(
                        CheBizMetafield.POW, pointOfWork.getKey()), context);
                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));
            }
        };
        // Runs init and then execute above; any failed assertion inside execute ends the test
        // here.
        template.initAndExecute();
    }

    /**
     * Checks that adding an extra work shift with key 0, zero duration and the name "BAD_SHIFT"
     * does not change accept: wi1 is expected to be accepted both before and after the insert,
     * with the same Che, list and filter.
     */
    @Test
    public void testAcceptWithBadWorkShift() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "331A04.C",
                        context);
                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);

                // Collections.emptyList returns an immutable list. That works here only because
                // this test never adds to the list, unlike the other tests, which use a mutable
                // ArrayList.
                List<PointOfWork> pointOfWorkList = Collections.emptyList();
                WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                assertNotNull(wi1);

                // Creates zone 50 with the same row and column ranges that the other tests build
                // inline.
                createCheZone(context);

                DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(context);
                filter.init();
                assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

                // The shift is inserted between two accept calls with identical arguments, so a
                // different second result could only come from the inserted shift.
                createWorkShiftWithPkeyZERO(inBootstrap);

                assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));
            }

            // Copies the current shift of wi1's queue into a new XpsObject with key 0 and
            // overridden name, start time and duration. It inserts the copy inside a write action,
            // then asserts that the queue's shift at the same instant is still the original and
            // not the key-0 copy. Every check runs inside the action, and
            // result.throwExceptionIfExists brings any recorded failure back to the caller.
            private void createWorkShiftWithPkeyZERO(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                assertNotNull(wi1);
                // The queue comes from wi1, the same instruction the surrounding test passes to
                // accept, so the shift under test belongs to the queue that instruction uses.
                final WorkQueue workQueue = wi1.getQueue();
                assertNotNull(workQueue);

                // updateValue overrides SHIFT_NAME, START_TIME (a fixed millisecond timestamp) and
                // DURATION 0 on the copied shift. All other values come from the existing shift
                // given to createNewXpsObject.
                final WorkShiftFactory workShiftFactory = new WorkShiftFactory();
                final Map<MetafieldId, Object> updateValue = new HashMap<MetafieldId, Object>();
                updateValue.put(WorkShiftBizMetafield.SHIFT_NAME, "BAD_SHIFT");
                updateValue.put(WorkShiftBizMetafield.START_TIME, new Date(1847198705000L));
                updateValue.put(WorkShiftBizMetafield.DURATION, 0L);

                // One instant is taken outside the action and used for both getWorkShiftAtTime
                // lookups, so the before-and-after comparison is made at exactly the same time.
                final Date now = new Date();
                // A write action is used because insert changes cached data. run is executed by
                // action.execute below, not when the anonymous class is built.
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        IEcn4Context context = inBootstrap.getContext();
                        // The listener is built from the bootstrap's data source and a
                        // DomainModelGate over the context, and DomainModelTestUtil.insert takes
                        // it as its second argument.
                        DomainModelDataSourceListener listener =
                                new DomainModelDataSourceListener(inBootstrap.getDataSource(),
                                        new DomainModelGate(context), context);

                        // The shift found before the insert is both the template for the copy and
                        // the value expected afterwards; a null here would stop the test before
                        // anything is inserted.
                        WorkShift workShift = workQueue.getWorkShiftAtTime(now, context);
                        assertNotNull(workShift);
                        // createNewXpsObject receives the existing shift, the WorkShiftFactory,
                        // key 0 and the override map.
                        XpsObject newXpsBadWorkShift = XpsObjectTestUtil.createNewXpsObject(workShift,
                                workShiftFactory, 0L, updateValue);

                        DomainModelTestUtil.insert(newXpsBadWorkShift, listener, context);

                        // Looked up again at the same instant after the insert, so a shift that
                        // appeared only because of the insert would show here.
                        WorkShift currentWorkShift = workQueue.getWorkShiftAtTime(now, context);
                        assertNotNull(currentWorkShift);

                        // Two separate checks: the returned shift's key must not be 0, and it must
                        // equal the key found before the insert. The second alone would catch the
                        // key-0 case, but the first gives a clearer failure message.
                        assertFalse("Bad workshift returned with key 0",
                                0L == currentWorkShift.getKey().longValue());
                        assertEquals("WorkShift mismaching", workShift.getKey(), currentWorkShift.getKey());
                    }
                };
                // throwExceptionIfExists is called right after execute so that a failure recorded
                // in the result ends the test here.
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }

            // Builds the zone for CHE_ID 50 with selection and order ranges of rows 301 to 304 and
            // columns 15 to 18, the same values the other tests write inline.
            private void createCheZone(IEcn4Context inContext) {
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, 50L);
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                DomainModelTestUtil.createNewCheZone(values, inContext);
            }
        };
        template.initAndExecute();
    }


    /**
     * Checks rail-load (RLOD) instructions against the RL_PINS parameter and the
     * carrier-incompatibility reason of the unit. wi1 carries a container and wi2 carries a
     * TbdUnit, and eight table rows change the parameter, the reason and the container's position.
     */
    @Test
    public void testDefaultJobListFilterAcceptRailPins() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // wiValues1 sets move number 2.0, clears TRAN_GKEY, sets location type 'R',
                // location id "303A16.A", move kind RLOD and an assigned chassis id. It is applied
                // through the key holder before prepareMove and before wi1 is fetched.
                Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
                wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                wiValues1.put(WorkInstructionBizMetafield.LOC_ID, "303A16.A");
                wiValues1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
                wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);

                // wi1's container moves from "303A16.A" to "Indigo.1".
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "Indigo.1",
                        context);

                final WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                assertNotNull(wi1);

                // wiValues2 matches wiValues1 except that the location is written as LOC_SLOT, not
                // LOC_ID.
                Map<MetafieldId, Object> wiValues2 = new HashMap<MetafieldId, Object>();
                wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues2.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                wiValues2.put(WorkInstructionBizMetafield.LOC_SLOT, "303A16.A");
                wiValues2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
                wiValues2.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                WorkInstruction wi2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                assertNotNull(wi2);

                // wi2's execution is set to PLANNED, with false as the second argument, before the
                // metafield update and the change to a TbdUnit.
                wi2.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
                DomainModelTestUtil.update(wi2, wiValues2, context);
                // After this call wi2 refers to TbdUnit "TBD_000051" and not to a container, so
                // the tbdUnit rows test the _tbduCarrierIncompatReason field; the helper's own
                // assertions confirm the switch.
                mapWorkInstructionToTbdUnit(wi2, TBD_UNIT_NATURAL_KEY_1, context);

                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);

                List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

                // Zone 50 with the shared row and column ranges; it is created before init, as in
                // the other tests.
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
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

                DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(context);
                filter.init();

                // The container and the TbdUnit are the objects whose private reason fields the
                // loop rewrites by name.
                final Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                final TbdUnit tbdUnit = getDomainObjectByNaturalKey(TBD_UNIT_NATURAL_KEY_1, context);

                // Row layout: unit, field name, instruction, RL_PINS value, reason, expected
                // result, container position. For wi1: "1"+NONE true at "303A16.A"; "1"+RAIL_PINS
                // false at "R0100102"; "0"+NONE false at "R0100102"; "0"+RAIL_PINS true at
                // "303A16.A". All four tbdUnit rows expect true whatever the parameter, reason or
                // position.
                final Object[][] testValues = new Object[][] {
                        { container, "_carrierIncompatibilityReason", wi1, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true, "303A16.A" },
                        { container, "_carrierIncompatibilityReason", wi1, "1", (long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(), false, "R0100102" },
                        { container, "_carrierIncompatibilityReason", wi1, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), false, "R0100102" },
                        { container, "_carrierIncompatibilityReason", wi1, "0", (long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(), true, "303A16.A" },
                        { tbdUnit, "_tbduCarrierIncompatReason", wi2, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true, "303A16.A" },
                        { tbdUnit, "_tbduCarrierIncompatReason", wi2, "1", (long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(), true, "R0100102" },
                        { tbdUnit, "_tbduCarrierIncompatReason", wi2, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true, "R0100102" },
                        { tbdUnit, "_tbduCarrierIncompatReason", wi2, "0", (long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(), true, "303A16.A" },
                };
                // Each row resets the container position and RL_PINS, but writes only the named
                // unit's field. The tbdUnit rows therefore run with the container's reason still
                // set to RAIL_PINS from the fourth row.
                for (Object[] testValue : testValues) {
                    IUnit unit = (IUnit) testValue[0];
                    String fieldName = (String) testValue[1];
                    WorkInstruction workInstruction = (WorkInstruction) testValue[2];
                    String rlPins = (String) testValue[3];
                    // The cast works because every table value was cast to (long) and so boxed as
                    // Long; without that cast the value would box as Integer, and this cast to
                    // Long would throw ClassCastException.
                    long carrierIncompatibilityReason = (Long) testValue[4];
                    boolean shouldSucceed = (Boolean) testValue[5];

                    // Always moves _containerNaturalKey1, even in the rows for the TbdUnit and
                    // wi2.
                    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, (String) testValue[6], inBootstrap.getContext());
                    // Writes RL_PINS as a string ("1" or "0") under "ECPRM1" before each accept
                    // call.
                    setSharedParameterValue(context, "ECPRM1", EcParameter.RL_PINS.getLiteral(), rlPins);
                    // Sets the named private field on the unit directly, without going through
                    // DomainModelTestUtil.update.
                    Ecn4Util.setValue(unit, fieldName, carrierIncompatibilityReason);
                    assertEquals(testAccept(che, workInstruction, pointOfWorkList, filter, context), shouldSucceed);
                }
            }

            // Makes an instruction refer to a TbdUnit instead of a container. It clears
            // CONTAINER_GKEY and CONTAINER_PKEY, copies G_KEY and P_KEY from the TbdUnit into
            // TBD_GKEY and TBD_PKEY, and asserts that getContainer is null and getTbd is not null
            // afterwards.
            private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction,
                                                     @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey,
                                                     @NotNull IEcn4Context inContext) {
                TbdUnit tbdUnit = getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
                assertNotNull(tbdUnit);
                Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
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
     * Load case with neighbours on the rail car. The rail car "Indigo" is created, containers 3
     * and 2 are placed on the car at "Indigo.1B1" and "Indigo.1B2" as 20ST, and container 1 (40ST)
     * sits at "303A16.A" as wi1's unit on an RLOD to "Indigo.1T1". RL_CNTZLOD is "0", and all six
     * rows expect accept to return true.
     */
    @Test
    public void testDefaultJobListFilterAcceptAllRailConesLoadCase() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The car is created first, so it exists before any container is given an "Indigo"
                // position.
                createRailCar(context);

                // Each container gets an equipment type, location type 'R' and a location id,
                // followed by a position update to the same slot.
                Map<MetafieldId, Object> cntrValues1 = new HashMap<MetafieldId, Object>();
                cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues1.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
                cntrValues1.put(ContainerSparcsBizMetafield.LOC_ID, "Indigo.1B1");
                DomainModelTestUtil.update(_containerNaturalKey3, cntrValues1, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "Indigo.1B1", context);

                Map<MetafieldId, Object> cntrValues2 = new HashMap<MetafieldId, Object>();
                cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues2.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
                cntrValues2.put(ContainerSparcsBizMetafield.LOC_ID, "Indigo.1B2");
                DomainModelTestUtil.update(_containerNaturalKey2, cntrValues2, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "Indigo.1B2", context);

                // Container 1 only changes its equipment type to 40ST and its position to
                // "303A16.A"; it is the unit wi1 moves.
                Map<MetafieldId, Object> cntrValues3 = new HashMap<MetafieldId, Object>();
                cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
                DomainModelTestUtil.update(_containerNaturalKey1, cntrValues3, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "303A16.A", context);

                // Same RLOD instruction values as in the rail-pins test; they are applied before
                // prepareMove sends container 1 to "Indigo.1T1".
                Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
                wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                wiValues1.put(WorkInstructionBizMetafield.LOC_ID, "303A16.A");
                wiValues1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
                wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "Indigo.1T1", context);

                final WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                assertNotNull(wi1);

                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);

                List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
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

                DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(context);
                filter.init();

                // Containers 2 and 3 are the neighbours whose reasons the rows set; wi1's own
                // container is never given a reason in this test.
                final Container container2 = getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                final Container container3 = getDomainObjectByNaturalKey(_containerNaturalKey3, context);

                // Row layout: field name, instruction, RL_CONES value, reason for container 3,
                // reason for container 2, expected result. Under "1" the rows cover both NONE,
                // both RAIL_CONES_NEEDED and the two mixed pairs; under "0" they cover the two
                // equal pairs. Every row expects true.
                final Object[][] testValues = new Object[][] {
                        { "_carrierIncompatibilityReason", wi1, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                          (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true },
                        { "_carrierIncompatibilityReason", wi1, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
                          (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), true },
                        { "_carrierIncompatibilityReason", wi1, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                                (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), true },
                        { "_carrierIncompatibilityReason", wi1, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
                                (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true },
                        { "_carrierIncompatibilityReason", wi1, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                                (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true },
                        { "_carrierIncompatibilityReason", wi1, "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(),
                                (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), true },
                };
                // RL_CNTZLOD is set once to "0" before the loop; only RL_CONES changes from row to
                // row.
                setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CNTZLOD.getLiteral(), "0");
                for (Object[] testValue : testValues) {
                    String fieldName = (String) testValue[0];
                    WorkInstruction workInstruction = (WorkInstruction) testValue[1];
                    String rlCones = (String) testValue[2];
                    long carrierIncompatibilityReason3 = (Long) testValue[3];
                    long carrierIncompatibilityReason2 = (Long) testValue[4];
                    boolean shouldSucceed = (Boolean) testValue[5];

                    setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CONES.getLiteral(), rlCones);
                    // Both neighbours' reason fields are written in every row, so no row depends
                    // on values left by the row before.
                    Ecn4Util.setValue(container3, fieldName, carrierIncompatibilityReason3);
                    Ecn4Util.setValue(container2, fieldName, carrierIncompatibilityReason2);
                    assertEquals(testAccept(che, workInstruction, pointOfWorkList, filter, context), shouldSucceed);
                }
            }

        };

        template.initAndExecute();
    }

    /**
     * Builds a Car with the id and entity name "Indigo", in train "MYTRAIN1": keys -5001, two 20s
     * per platform, two tiers high, slot "2", track "4", direction flipped. The factory turns the
     * map into an XpsObject and then a domain object, the task queue is processed, and the car is
     * added to the mapper with Updater.CACHE inside a write action.
     */
    private void createRailCar(final IEcn4Context inContext) {
        // The bundle supplies both the factory and the mapper used below; the assertion stops the
        // test if no Car bundle is registered.
        final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);

        final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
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

        // The XpsObject is built straight from the map, so every value the car needs, including
        // keys, table id and version, has to be set above.
        XpsObject xpsCar = carFactory.createXpsObject(values);

        // createDomainObject takes the task queue, and process() runs it before the domain object
        // is added to the mapper.
        final ITaskQueue taskQueue = new TaskQueue(inContext);
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        // Adding the car to the mapper is a write, so it runs inside a write action;
        // throwExceptionIfExists then brings back any failure recorded during run.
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
     * Links Che "720" to pool "K32", makes point of work "K32" a manual-dispatch rail POW owned by
     * that pool, and sets it as the Che's POW. It then finds the first work shift owned by that
     * POW, sets its start to now and its duration to 3600, and makes it the first related shift of
     * both the rail queue and the "yard-Admin" queue.
     */
    private void prepareData(IEcn4Context inContext) {
        Che railCrane = getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        assertNotNull(railCrane);
        Pool pool = getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
        assertNotNull(pool);
        // The Che's pool is set before the POW's owner pool, and the Che's POW is set last, after
        // the POW is fully configured.
        DomainModelTestUtil.update(railCrane, Collections.<MetafieldId, Object>singletonMap(
                CheBizMetafield.POOL, pool.getKey()), inContext);
        PointOfWork railPOW = getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
        assertNotNull(railPOW);
        // Dispatch mode is stored as the enum ordinal cast to long, so reordering PowDispatchMode
        // constants would change the value written here.
        DomainModelTestUtil.update(railPOW, Collections.<MetafieldId, Object>singletonMap(
                PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
        DomainModelTestUtil.update(railPOW, Collections.<MetafieldId, Object>singletonMap(
                PointOfWorkBizMetafield.IS_RAIL_POW, true), inContext);
        DomainModelTestUtil.update(railPOW, Collections.<MetafieldId, Object>singletonMap(
                PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);
        DomainModelTestUtil.update(railCrane, Collections.<MetafieldId, Object>singletonMap(
                CheBizMetafield.POW, railPOW.getKey()), inContext);

        // The rail queue is found by a fixed key from the test data, while the second queue is
        // found by its natural key "yard-Admin".
        WorkQueue railQueue = getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
        assertNotNull(railQueue);

        WorkQueue transQueue = getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
        assertNotNull(transQueue);

        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        // All shifts are read inside a read action. The result value may be null, which the null
        // check below handles by leaving the queues unchanged.
        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkShift>> inResult) {
                inResult.setResultValue(workShiftMapper.getAll());
            }
        };
        ActionResult<List<WorkShift>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<WorkShift> workShifts = actionResult.getResultValue();

        if(workShifts != null) {
            for (WorkShift shift : workShifts) {
                // equalsByKey compares the shift's owner POW with railPOW by key. Only the first
                // match is changed, because break ends the loop; if no shift matches, neither
                // queue gets a related shift.
                if (railPOW.equalsByKey(shift.getOwnerPow())) {
                    Date now = new Date();
                    DomainModelTestUtil.update(shift, Collections.<MetafieldId, Object>singletonMap(
                            WorkShiftBizMetafield.START_TIME, now), inContext);
                    DomainModelTestUtil.update(shift, Collections.<MetafieldId, Object>singletonMap(
                            WorkShiftBizMetafield.DURATION, 3600L), inContext);

                    // Both the rail queue and the "yard-Admin" queue are pointed at the same shift
                    // through FIRST_RELATED_SHIFT.
                    DomainModelTestUtil.update(railQueue, Collections.<MetafieldId, Object>singletonMap(
                            WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    DomainModelTestUtil.update(transQueue, Collections.<MetafieldId, Object>singletonMap(
                            WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    break;
                }
            }
        }
    }

    /**
     * Discharge case: RDSC instructions move containers from rail car slots to "303A16.A" on the
     * rail queue, with the rail POW "K32" in the list. RL_CNTZDCH is fixed to "1", and each row
     * changes RL_CONES, the moving container's reason and its rail cone status.
     */
    @Test
    public void testDefaultJobListFilterAcceptRailConesDischargeCase() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The car is created first, then prepareData links the pool, rail POW and shift,
                // before any container or instruction is changed.
                createRailCar(context);
                prepareData(context);

                final WorkQueue railQueue = getDomainObjectByKey(WorkQueue.class, -1928189951L, context);
                assertNotNull(railQueue);

                // Container 3 gets location values and a matching container position at
                // "MYTRAIN1"/"Indigo.1B1". No instruction moves it, and no row changes its fields.
                Map<MetafieldId, Object> cntrValues3 = new HashMap<MetafieldId, Object>();
                cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_ID, "MYTRAIN1");
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_SLOT, "Indigo.1B1");
                DomainModelTestUtil.update(_containerNaturalKey3, cntrValues3, context);
                Map<MetafieldId, Object> cntrPosValues3 = new HashMap<MetafieldId, Object>();
                cntrPosValues3.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrPosValues3.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrPosValues3.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B1");
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, cntrPosValues3, context);

                // Container 2 at "Indigo.1B2" is given the same location values through both
                // update and updateContainerPosition; it is wi2's unit.
                Map<MetafieldId, Object> cntrValues2 = new HashMap<MetafieldId, Object>();
                cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
                DomainModelTestUtil.update(_containerNaturalKey2, cntrValues2, context);
                Map<MetafieldId, Object> cntrPosValues2 = new HashMap<MetafieldId, Object>();
                cntrPosValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrPosValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrPosValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, cntrPosValues2, context);

                // wi2 becomes an RDSC to yard location 'Y' "MAIN" on the rail queue. It is updated
                // before prepareMove moves its container from "Indigo.1B2" to "303A16.A".
                Map<MetafieldId, Object> wiValues2 = new HashMap<MetafieldId, Object>();
                wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues2.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
                wiValues2.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
                wiValues2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
                wiValues2.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                wiValues2.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
                DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues2, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "Indigo.1B2", _workInstructionKeyHolder2, "303A16.A", context);
                final WorkInstruction wi2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                assertNotNull(wi2);
                // Container 1, a 40ST at "Indigo.1T1", is wi1's unit and is moved to "303A16.A" by
                // the next prepareMove.
                Map<MetafieldId, Object> cntrValues1 = new HashMap<MetafieldId, Object>();
                cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
                cntrValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
                DomainModelTestUtil.update(_containerNaturalKey1, cntrValues1, context);
                Map<MetafieldId, Object> cntrPosValues1 = new HashMap<MetafieldId, Object>();
                cntrPosValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrPosValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrPosValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, cntrPosValues1, context);

                Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
                wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
                wiValues1.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
                wiValues1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
                wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                wiValues1.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
                DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "Indigo.1T1", _workInstructionKeyHolder1, "303A16.A", context);
                final WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                assertNotNull(wi1);

                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);
                // The list holds the rail POW "K32" in every row; the load tests pass an empty
                // list instead.
                List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();
                PointOfWork railPOW = getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, context);
                pointOfWorkList.add(railPOW);

                // The filter is set up only after all container, instruction and POW changes, so
                // init sees the finished state.
                DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(context);
                filter.init();

                final Container container1 = getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                final Container container2 = getDomainObjectByNaturalKey(_containerNaturalKey2, context);

                // Row layout: reason field, container, instruction, RL_CONES, reason, cone-status
                // field, status, expected result. wi1 rows: "1"+NONE+UNKNOWN true;
                // "1"+NEED_UNLOCKING+LOCKED false; "0"+NONE+NO_CONES true;
                // "0"+NEED_UNLOCKING+LOCKED true. All six wi2 rows expect false, whatever the
                // parameter, reason or status.
                final Object[][] testValues = new Object[][] {
                        { "_carrierIncompatibilityReason", container1, wi1, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                             "_railConeStatus", (long) RailConeStatus.UNKNOWN.toSerialValue(), true },
                        { "_carrierIncompatibilityReason", container1, wi1, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue(),
                             "_railConeStatus", (long) RailConeStatus.LOCKED_CONES.toSerialValue(), false },
                        { "_carrierIncompatibilityReason", container1, wi1, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                             "_railConeStatus", (long) RailConeStatus.NO_CONES.toSerialValue(), true },
                        { "_carrierIncompatibilityReason", container1, wi1, "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue(),
                             "_railConeStatus", (long) RailConeStatus.LOCKED_CONES.toSerialValue(), true },
                        { "_carrierIncompatibilityReason", container2, wi2, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                             "_railConeStatus", (long) RailConeStatus.UNKNOWN.toSerialValue(), false },
                        { "_carrierIncompatibilityReason", container2, wi2, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                             "_railConeStatus", (long) RailConeStatus.NO_CONES.toSerialValue(), false },
                        { "_carrierIncompatibilityReason", container2, wi2, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(),
                             "_railConeStatus", (long) RailConeStatus.UNKNOWN.toSerialValue(), false },
                        { "_carrierIncompatibilityReason", container2, wi2, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(),
                             "_railConeStatus", (long) RailConeStatus.UNLOCKED_CONES.toSerialValue(), false },
                        { "_carrierIncompatibilityReason", container2, wi2, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(),
                             "_railConeStatus", (long) RailConeStatus.NO_CONES.toSerialValue(), false },
                        { "_carrierIncompatibilityReason", container2, wi2, "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(),
                             "_railConeStatus", (long) RailConeStatus.LOCKED_CONES.toSerialValue(), false },
                };
                // RL_CNTZDCH stays "1" for every row; the companion discharge test sets it to "0"
                // and leaves out the cone status.
                setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CNTZDCH.getLiteral(), "1");
                for (Object[] testValue : testValues) {
                    String carrierIncompatibilityFieldName = (String) testValue[0];
                    Container container = (Container) testValue[1];
                    WorkInstruction workInstruction = (WorkInstruction) testValue[2];
                    String rlCones = (String) testValue[3];
                    long carrierIncompatibilityReason = (Long) testValue[4];
                    String railConeStatusFieldName = (String) testValue[5];
                    long railConeStatus = (Long) testValue[6];
                    boolean shouldSucceed = (Boolean) testValue[7];

                    setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CONES.getLiteral(), rlCones);
                    // Both fields are written on the row's own container each time. Container 1
                    // keeps the values from its last row while the container 2 rows run.
                    Ecn4Util.setValue(container, carrierIncompatibilityFieldName, carrierIncompatibilityReason);
                    Ecn4Util.setValue(container, railConeStatusFieldName, railConeStatus);
                    assertEquals(shouldSucceed, testAccept(che, workInstruction, pointOfWorkList, filter, context));
                }
            }
        };

        template.initAndExecute();
    }

    /**
     * Same discharge setup as the test before, but RL_CNTZDCH is "0" and no rail cone status is
     * set. The four container 1 rows all expect true and the four container 2 rows all expect
     * false.
     */
    @Test
    public void testDefaultJobListFilterAcceptAllRailConesDischargeCase() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Same order as the other discharge test: the car first, then the pool, POW and
                // shift links from prepareData.
                createRailCar(context);
                prepareData(context);

                final WorkQueue railQueue = getDomainObjectByKey(WorkQueue.class, -1928189951L, context);
                assertNotNull(railQueue);

                Map<MetafieldId, Object> cntrValues3 = new HashMap<MetafieldId, Object>();
                cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_ID, "MYTRAIN1");
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_SLOT, "Indigo.1B1");
                DomainModelTestUtil.update(_containerNaturalKey3, cntrValues3, context);
                Map<MetafieldId, Object> cntrPosValues3 = new HashMap<MetafieldId, Object>();
                cntrPosValues3.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrPosValues3.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrPosValues3.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B1");
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, cntrPosValues3, context);

                Map<MetafieldId, Object> cntrValues2 = new HashMap<MetafieldId, Object>();
                cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
                DomainModelTestUtil.update(_containerNaturalKey2, cntrValues2, context);
                Map<MetafieldId, Object> cntrPosValues2 = new HashMap<MetafieldId, Object>();
                cntrPosValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrPosValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrPosValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, cntrPosValues2, context);

                Map<MetafieldId, Object> wiValues2 = new HashMap<MetafieldId, Object>();
                wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues2.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
                wiValues2.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
                wiValues2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
                wiValues2.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                wiValues2.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
                DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues2, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "Indigo.1B2", _workInstructionKeyHolder2, "303A16.A", context);
                final WorkInstruction wi2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                assertNotNull(wi2);
                Map<MetafieldId, Object> cntrValues1 = new HashMap<MetafieldId, Object>();
                cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
                cntrValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
                DomainModelTestUtil.update(_containerNaturalKey1, cntrValues1, context);
                Map<MetafieldId, Object> cntrPosValues1 = new HashMap<MetafieldId, Object>();
                cntrPosValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrPosValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrPosValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, cntrPosValues1, context);

                Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
                wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
                wiValues1.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
                wiValues1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
                wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                wiValues1.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
                DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "Indigo.1T1", _workInstructionKeyHolder1, "303A16.A", context);
                final WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                assertNotNull(wi1);

                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);
                List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();
                PointOfWork railPOW = getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, context);
                pointOfWorkList.add(railPOW);

                DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(context);
                filter.init();

                final Container container1 = getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                final Container container2 = getDomainObjectByNaturalKey(_containerNaturalKey2, context);

                // Row layout: field name, container, instruction, RL_CONES value, reason, expected
                // result. With RL_CNTZDCH "0", wi1 is expected true even for RL_CONES "1" with
                // RAIL_CONES_NEED_UNLOCKING, a pairing the other test expects false when
                // RL_CNTZDCH is "1" and the cones are LOCKED.
                final Object[][] testValues = new Object[][] {
                        { "_carrierIncompatibilityReason", container1, wi1, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true },
                        { "_carrierIncompatibilityReason", container1, wi1, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue(), true },
                        { "_carrierIncompatibilityReason", container1, wi1, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true },
                        { "_carrierIncompatibilityReason", container1, wi1, "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue(), true },
                        { "_carrierIncompatibilityReason", container2, wi2, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), false },
                        { "_carrierIncompatibilityReason", container2, wi2, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(), false },
                        { "_carrierIncompatibilityReason", container2, wi2, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), false },
                        { "_carrierIncompatibilityReason", container2, wi2, "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(), false },
                };
                // Set once before the loop; only RL_CONES changes per row.
                setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CNTZDCH.getLiteral(), "0");
                for (Object[] testValue : testValues) {
                    String fieldName = (String) testValue[0];
                    Container container = (Container) testValue[1];
                    WorkInstruction workInstruction = (WorkInstruction) testValue[2];
                    String rlCones = (String) testValue[3];
                    long carrierIncompatibilityReason = (Long) testValue[4];
                    boolean shouldSucceed = (Boolean) testValue[5];

                    setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CONES.getLiteral(), rlCones);
                    // Only the reason field is written here, so each container's rail cone status
                    // stays as it was after setup.
                    Ecn4Util.setValue(container, fieldName, carrierIncompatibilityReason);
                    assertEquals(shouldSucceed, testAccept(che, workInstruction, pointOfWorkList, filter, context));
                }
            }
        };

        template.initAndExecute();
    }

    /**
     * Rail-load case with a rail point of work. wi1 is an RLOD from "303A16.A" to "Indigo.1", the
     * Che gets the "UNASSIGNED" POW marked as a rail POW, and wi1 at CARRY_UNDERWAY is expected to
     * be accepted. After a yard move and an emptied list it is expected to be rejected.
     */
    @Test
    public void testDefaultJobListFilterAcceptRailLod() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
                wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                wiValues1.put(WorkInstructionBizMetafield.LOC_ID, "303A16.A");
                wiValues1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
                wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "Indigo.1", context);

                final WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                assertNotNull(wi1);

                // wi1's stage is set to PLANNED with true as the second argument, while the
                // rail-pins test passes false; it is raised to CARRY_UNDERWAY just before the
                // first accept.
                wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(che);

                List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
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

                DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(context);
                filter.init();

                // The "UNASSIGNED" POW is set as the Che's POW, flagged IS_RAIL_POW and then added
                // to the list, all before the first accept call.
                PointOfWork pointOfWork = getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY1, context);
                assertNotNull(pointOfWork);

                DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(
                        CheBizMetafield.POW, pointOfWork.getKey()), context);

                DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(
                        PointOfWorkBizMetafield.IS_RAIL_POW, true), context);
                pointOfWorkList.add(pointOfWork);

                // The stage is raised to CARRY_UNDERWAY immediately before the accept that expects
                // true.
                wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, true);
                assertTrue(testAccept(che, wi1, pointOfWorkList, filter, context));

                // Moves wi1 to "M27F05.A" → "M27F35.A" and empties the list. The Che keeps
                // "UNASSIGNED" as its POW, and the result is expected false.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F05.A", _workInstructionKeyHolder1, "M27F35.A", context);
                pointOfWorkList.remove(0);

                assertFalse(testAccept(che, wi1, pointOfWorkList, filter, context));
            }

            // Same change as the helper in the rail-pins test: it clears the container keys,
            // copies the TbdUnit's G_KEY and P_KEY into TBD_GKEY and TBD_PKEY, and asserts the
            // instruction now refers to a TbdUnit instead of a container.
            private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction,
                                                     @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey,
                                                     @NotNull IEcn4Context inContext) {
                TbdUnit tbdUnit = getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
                assertNotNull(tbdUnit);
                Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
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
     * Zones by block versus zones by rows and columns. Ches "720" and "701" are made RTG-kind,
     * height 750 and WORKING, and wi1 moves from "MT" to "303A16.A". With a zone for CHE_ID 50
     * selecting block "MT", che1 is accepted. After a zone for CHE_ID 200 with row and column
     * ranges, che2 is rejected until wi1's execution reaches CARRY_UNDERWAY.
     */
    @Test
    public void testJobListFilterForNonStackBlocks() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                IEcn4Context inContext = inBootstrap.getContext();
                // Both Ches get the same kind, height and status, so only their ids and zones
                // differ between the two accept checks.
                Che che1 = prepareChe(inContext, "720", 750, CheKind.RTG);
                Che che2 = prepareChe(inContext, "701", 750, CheKind.RTG);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MT", _workInstructionKeyHolder1, "303A16.A", context);
                List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();
                final WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                assertNotNull(wi1);
                WorkInstruction wi2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                assertNotNull(wi2);

                DomainModelTestUtil.update(wi2, Collections.<MetafieldId, Object>singletonMap(
                        WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.toString()), context);
                Map<MetafieldId, Object> values1 = new HashMap<MetafieldId, Object>();
                values1.put(CheZoneBizMetafield.CHE_ID, 50L);
                // This zone has only a block selection, "MT", and no row or column ranges.
                values1.put(CheZoneBizMetafield.SEL_BLOCK, "MT");
                DomainModelTestUtil.createNewCheZone(values1, context);

                DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(context);
                filter.init();
                // init runs after the first zone and before the second, so the che2 checks below
                // use a zone created after init.
                assertTrue(testAccept(che1, wi1, pointOfWorkList, filter, context));

                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, 200L);
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                // Zone for CHE_ID 200 with the usual row and column ranges; it is created after
                // the filter's init.
                DomainModelTestUtil.createNewCheZone(values, context);

                assertFalse(testAccept(che2, wi1, pointOfWorkList, filter, context));

                // The instruction is looked up again by the same key as wi1, and its stage is set
                // through setMoveStageEnum. The accept call that follows still receives wi1.
                WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, true);
                assertTrue(testAccept(che2, wi1, pointOfWorkList, filter, context));
            }

        };
        template.initAndExecute();
    }

    /**
     * Sets the Che's _cheKind field to the kind's ordinal as a long and its _maximumHeight field
     * by name, then sets WORKING on its EC state, and returns the Che. Because the kind is stored
     * as an ordinal, reordering CheKind constants would change what is written.
     */
    private Che prepareChe(IEcn4Context inContext, String inCheKey, long inCheMaxHeight, CheKind inCheKind) {
        Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(inCheKey), inContext);
        assertNotNull(che);
        Ecn4Util.setValue(che, "_cheKind", (long) inCheKind.ordinal());
        Ecn4Util.setValue(che, "_maximumHeight", inCheMaxHeight);
        che.getECState().setCheStatusEnum(CheStatus.WORKING);
        return che;
    }

    /**
     * Runs accept inside an AbstractReadAction and returns its value. Both the ActionResult and
     * its value are asserted non-null before the Boolean is unboxed, so a missing result fails the
     * assertion instead of throwing NullPointerException. Every accept call in these tests goes
     * through here.
     */
    private boolean testAccept(@NotNull final Che inChe,
                               @NotNull final WorkInstruction inWorkInstruction,
                               @NotNull final List<PointOfWork> inPointOfWorkList,
                               @NotNull final DefaultJobListFilter inTestFilter,
                               @NotNull IEcn4Context inContext) {
        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                inResult.setResultValue(inTestFilter.accept(inChe, inWorkInstruction, inPointOfWorkList));
            }
        };
        final ActionResult<Boolean> actionResult = readAction.execute();
        assertNotNull(actionResult);
        assertNotNull(actionResult.getResultValue());
        return actionResult.getResultValue();
    }

    /**
     * Natural keys of the three test containers; every test refers to them, and the table rows
     * move and update them.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    /**
     * Key holders for the two work instructions, built from fixed keys in the test data and read
     * through getKey in each test.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    /**
     * "K33" is used only in the first test; "UNASSIGNED" is used there and in the rail-load test,
     * and TBD_000051 is the TbdUnit that wi2 is switched to in the rail-pins test.
     */
    private static final PointOfWorkNaturalKey POINT_OF_WORK_KEY_33 = PointOfWorkNaturalKey.get("K33");
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY1 = PointOfWorkNaturalKey.get("UNASSIGNED");
    private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_1 = TbdUnitNaturalKey.get("TBD_000051");

    /**
     * The pool and the rail POW share the natural key "K32". CHE_NATURAL_KEY names "720", the same
     * Che the tests fetch with CheNaturalKey.get("720"), so prepareData changes the pool and POW
     * of that Che.
     */
    private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("K32");
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
    private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

}
