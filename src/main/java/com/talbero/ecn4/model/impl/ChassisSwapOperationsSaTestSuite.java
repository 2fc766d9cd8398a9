/*
 * Tests the chassis classification and swap-eligibility rules of ChassisSwapOperations against
 * five chassis fixtures. Each test builds an anonymous CacheTemplate whose execute override gets a
 * context from the bootstrap and calls prepareTestChassis first. It then looks containers up
 * through the shared natural-key fields and asserts the expected result for each fixture. The
 * fixtures are unplanned bare (1), unplanned married (2), planned bare (3), planned married (4)
 * and another bare chassis (5). The work-instruction key holders tie fixtures to plans, so the
 * preparation must finish before any lookup or assertion.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Every test here is in the core group and starts from TestConfiguration.DEFAULT, each with its
 * own CacheTemplate, so fixture changes made in one test are applied again by the next test's own
 * prepareTestChassis call.
 */
@Test(groups = "core")
public class ChassisSwapOperationsSaTestSuite extends Ecn4TestCase {

    /**
     * Bareness is expected to ignore planning: fixtures 1 and 3 must be bare and fixtures 2 and 4
     * must not, whether or not a work instruction points at them.
     */
    @Test
    public void testIsBareChassis() {
        // The assertions live in the execute override; initAndExecute is the only call made on the
        // template, so these checks depend on it reaching that override with a bootstrap.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();;

                // Prepare test chassis
                prepareTestChassis(context);

                // Unplanned bare chassis
                Container bareChassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(bareChassis);
                TestCase.assertTrue(ChassisSwapOperations.isBareChassis(bareChassis, context));

                // Unplanned married chassis
                Container marriedChassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(marriedChassis);
                TestCase.assertFalse(ChassisSwapOperations.isBareChassis(marriedChassis, context));

                // Planned bare chassis
                Container bareChassisWithPlan = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                TestCase.assertNotNull(bareChassisWithPlan);
                TestCase.assertTrue(ChassisSwapOperations.isBareChassis(bareChassisWithPlan, context));

                // Planned married chassis
                Container marriedChassisWithPlan = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
                TestCase.assertNotNull(marriedChassisWithPlan);
                TestCase.assertFalse(ChassisSwapOperations.isBareChassis(marriedChassisWithPlan, context));
            }

        };
        // Without this call nothing in the override above runs, and the test would pass with no
        // assertions made.
        template.initAndExecute();
    }

    /**
     * Expects exactly one match among the four fixtures: only fixture 1 is both bare and free of a
     * plan, so the planned bare fixture 3 must be rejected.
     */
    @Test
    public void testIsUnplannedBareChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();;

                // Prepare test chassis
                prepareTestChassis(context);

                // Unplanned bare chassis
                Container bareChassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(bareChassis);
                TestCase.assertTrue(ChassisSwapOperations.isUnplannedBareChassis(bareChassis, context));

                // Unplanned married chassis
                Container marriedChassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(marriedChassis);
                TestCase.assertFalse(ChassisSwapOperations.isUnplannedBareChassis(marriedChassis, context));

                // Planned bare chassis
                Container bareChassisWithPlan = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                TestCase.assertNotNull(bareChassisWithPlan);
                TestCase.assertFalse(ChassisSwapOperations.isUnplannedBareChassis(bareChassisWithPlan, context));

                // Planned married chassis
                Container marriedChassisWithPlan = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
                TestCase.assertNotNull(marriedChassisWithPlan);
                TestCase.assertFalse(ChassisSwapOperations.isUnplannedBareChassis(marriedChassisWithPlan, context));
            }

        };
        // Runs the template whose execute override holds the unplanned-bare assertions.
        template.initAndExecute();
    }

    /**
     * Mirror of the unplanned case: only fixture 3, which is bare and carries work instruction 3,
     * is expected to count as planned bare.
     */
    @Test
    public void testIsPlannedBareChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();;

                // Prepare test chassis
                prepareTestChassis(context);

                // Unplanned bare chassis
                Container bareChassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(bareChassis);
                TestCase.assertFalse(ChassisSwapOperations.isPlannedBareChassis(bareChassis, context));

                // Unplanned married chassis
                Container marriedChassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(marriedChassis);
                TestCase.assertFalse(ChassisSwapOperations.isPlannedBareChassis(marriedChassis, context));

                // Planned bare chassis
                Container bareChassisWithPlan = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                TestCase.assertNotNull(bareChassisWithPlan);
                TestCase.assertTrue(ChassisSwapOperations.isPlannedBareChassis(bareChassisWithPlan, context));

                // Planned married chassis
                Container marriedChassisWithPlan = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
                TestCase.assertNotNull(marriedChassisWithPlan);
                TestCase.assertFalse(ChassisSwapOperations.isPlannedBareChassis(marriedChassisWithPlan, context));
            }

        };
        // Runs the template whose execute override holds the planned-bare assertions.
        template.initAndExecute();
    }

    /**
     * Checks swap eligibility for truck 720 across a matrix of first and second chassis; only the
     * pair of unplanned bare fixture 1 followed by planned bare fixture 3 is expected to be
     * allowed.
     */
    @Test
    public void testCanSwapBareChassisWithDispatchedChassis() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Every later lookup and update in this run goes through this context.
                IEcn4Context context = inBootstrap.getContext();;

                // Prepare test chassis
                prepareTestChassis(context);

                // Prepare test truck
                prepareTestTruck("720", context);
                // The truck is fetched after prepareTestTruck has set its kind and operating mode,
                // and it is passed as the first argument of every swap check below.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                TestCase.assertNotNull(che);

                // Unplanned bare chassis
                Container bareChassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(bareChassis);

                // Unplanned married chassis
                Container marriedChassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                TestCase.assertNotNull(marriedChassis);

                // Planned bare chassis
                Container bareChassisWithPlan = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, context);
                TestCase.assertNotNull(bareChassisWithPlan);

                // Planned married chassis
                Container marriedChassisWithPlan = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, context);
                TestCase.assertNotNull(marriedChassisWithPlan);

                // Another bare chassis
                Container bareChassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey5, context);
                // Fixture 5 is a second bare chassis with no plan; pairing it with fixture 1 shows
                // that two bare chassis are not enough for a swap.
                TestCase.assertNotNull(bareChassis2);

                // Set assigned chassis in a WI
                Map<MetafieldId, Object> wiValues = new HashMap<>();
                // The assigned chassis id is the same string as CHASSIS_3, so work instruction 3
                // names fixture 3 as its own assigned chassis; changing either constant alone
                // would change the outcome of the one allowed pair.
                wiValues.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000003");
                // This update runs after prepareTestChassis, so it adds to work instruction 3 as
                // that method left it. The cases that follow swap the argument order as well:
                // married or planned-married first arguments are expected to fail even against
                // bare chassis.
                DomainModelTestUtil.update(_workInstructionKeyHolder3, wiValues, context);

                // bare chassis & Planned bare chassis -> can swap
                TestCase.assertTrue(ChassisSwapOperations.canSwapBareChassisWithDispatchedChassis(che, bareChassis, bareChassisWithPlan, context));

                // bare chassis & bare chassis -> cannot swap
                TestCase.assertFalse(ChassisSwapOperations.canSwapBareChassisWithDispatchedChassis(che, bareChassis, bareChassis, context));

                // bare chassis & married chassis -> cannot swap
                TestCase.assertFalse(ChassisSwapOperations.canSwapBareChassisWithDispatchedChassis(che, bareChassis, marriedChassis, context));

                // bare chassis & Planned married chassis -> cannot swap
                TestCase.assertFalse(ChassisSwapOperations.canSwapBareChassisWithDispatchedChassis(che, bareChassis, marriedChassisWithPlan, context));

                // bare chassis & another bare chassis -> cannot swap
                TestCase.assertFalse(ChassisSwapOperations.canSwapBareChassisWithDispatchedChassis(che, bareChassis, bareChassis2, context));

                // married chassis & bare chassis -> cannot swap
                TestCase.assertFalse(ChassisSwapOperations.canSwapBareChassisWithDispatchedChassis(che, marriedChassis, bareChassis, context));

                // married chassis & married chassis -> cannot swap
                TestCase.assertFalse(ChassisSwapOperations.canSwapBareChassisWithDispatchedChassis(che, marriedChassis, marriedChassis, context));

                // married chassis & Planned married chassis -> cannot swap
                TestCase.assertFalse(ChassisSwapOperations.canSwapBareChassisWithDispatchedChassis(che, marriedChassis, marriedChassisWithPlan, context));

                // Planned married chassis & bare chassis -> cannot swap
                TestCase.assertFalse(ChassisSwapOperations.canSwapBareChassisWithDispatchedChassis(che, marriedChassisWithPlan, bareChassis, context));

                // Planned married chassis & married chassis -> cannot swap
                TestCase.assertFalse(ChassisSwapOperations.canSwapBareChassisWithDispatchedChassis(che, marriedChassisWithPlan, marriedChassis, context));

                // Planned married chassis & Planned married chassis -> cannot swap
                TestCase.assertFalse(ChassisSwapOperations.canSwapBareChassisWithDispatchedChassis(che, marriedChassisWithPlan, marriedChassisWithPlan, context));
            }

        };
        // Runs the template whose execute override holds the swap matrix.
        template.initAndExecute();
    }

    /**
     * Turns five containers into chassis with known states. Each gets the same equipment type and
     * a Q equipment type of 'C', then moves to its own slot from 293A05 to 293A09. Fixtures 2, 4
     * and 5 also get a UNIT_COMBO value. Fixtures 1 and 2 are cut loose from their work
     * instructions, while 3 and 4 are tied to yard-move work instructions.
     */
    private void prepareTestChassis(@NotNull IEcn4Context inContext) {
        // Prepare first chassis
        Container chassis1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(CHASSIS_1), inContext);
        assertNotNull(chassis1);
        // Both equipment-type fields are set before the isChassis assertion below, which confirms
        // that these values make the container report itself as a chassis.
        DomainModelTestUtil.update(chassis1, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "CH53"), inContext);
        DomainModelTestUtil.update(chassis1, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
        // The position update goes through the natural-key field rather than the fetched object,
        // and the slot check two lines down then reads the fetched object.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "293A05", inContext);
        assertTrue(chassis1.isChassis());
        // The fixture must not sit in a slot whose name equals the CITC logical block purpose, so
        // each chassis is checked after being placed.
        assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis1.getLocSlot());

        // Work instruction 1 is fetched by a fixed key, so it must already exist in the loaded
        // DEFAULT data for the non-null check to pass.
        WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(wi1);
        Map<MetafieldId, Object> changedValues = new HashMap<>();
        // Both the gkey and pkey references are cleared together; the getContainer check
        // afterwards proves that the work instruction no longer resolves to any container.
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
        DomainModelTestUtil.update(wi1, changedValues, inContext);
        // With its work instruction detached, fixture 1 is the unplanned case the tests expect.
        assertNull(wi1.getContainer());

        // Prepare second chassis
        Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(CHASSIS_2), inContext);
        assertNotNull(chassis2);
        DomainModelTestUtil.update(chassis2, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "CH53"), inContext);
        DomainModelTestUtil.update(chassis2, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
        // Only fixture 2 gets UNIT_COMBO 3; fixtures 4 and 5 share the value 4 further down.
        DomainModelTestUtil.update(chassis2, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 3L), inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "293A06", inContext);
        assertTrue(chassis2.isChassis());
        assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis2.getLocSlot());

        // Same detaching as for work instruction 1, leaving fixture 2 without a plan.
        WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        assertNotNull(wi2);
        Map<MetafieldId, Object> changedValues2 = new HashMap<>();
        changedValues2.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
        changedValues2.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
        DomainModelTestUtil.update(wi2, changedValues2, inContext);
        // Confirms that fixture 2 is no longer referenced by work instruction 2.
        assertNull(wi2.getContainer());

        // Prepare third chassis
        Container chassis3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(CHASSIS_3), inContext);
        assertNotNull(chassis3);
        DomainModelTestUtil.update(chassis3, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "CH53"), inContext);
        DomainModelTestUtil.update(chassis3, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "293A07", inContext);
        assertTrue(chassis3.isChassis());
        assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis3.getLocSlot());
        // Plans fixture 3 through work instruction 3, moving from its current slot 293A07 to
        // 293A10; this makes it the planned bare fixture.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "293A07", _workInstructionKeyHolder3, "293A10", inContext);
        // The move kind is written as the enum constant's name string after the move is prepared,
        // so it overrides whatever kind prepareMove stored.
        DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);

        // Prepare fourth chassis
        WorkFlowTestUtil.createNewContainerIfNotExist(inContext, 9900L, ContainerNaturalKey.get(CHASSIS_4), "293A08");
        Container chassis4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(CHASSIS_4), inContext);
        assertNotNull(chassis4);
        DomainModelTestUtil.update(chassis4, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "CH53"), inContext);
        DomainModelTestUtil.update(chassis4, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
        DomainModelTestUtil.update(chassis4, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 4L), inContext);
        // The position is applied again even though creation already named 293A08, so the slot is
        // set through the same path used for the other fixtures.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "293A08", inContext);
        assertTrue(chassis4.isChassis());
        assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis4.getLocSlot());
        // Creates work instruction 4 for fixture 4 with destination 293A11, using the key holder
        // built from 9904L; this is what makes fixture 4 planned.
        WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey4, _workInstructionKeyHolder4, 1L, 1.0, "293A11", inContext);
        // As with work instruction 3, the move kind is set to YARD by name after creation.
        DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);

        // Prepare fifth chassis
        WorkFlowTestUtil.createNewContainerIfNotExist(inContext, 9905L, ContainerNaturalKey.get(CHASSIS_5), "293A09");
        Container chassis5 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(CHASSIS_5), inContext);
        assertNotNull(chassis5);
        DomainModelTestUtil.update(chassis5, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "CH53"), inContext);
        DomainModelTestUtil.update(chassis5, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
        // Fixture 5 shares UNIT_COMBO 4 with fixture 4 but is used in the swap test as another
        // bare chassis, so the planned and married expectations do not rest on this field alone.
        DomainModelTestUtil.update(chassis5, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 4L), inContext);
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "293A09", inContext);
        assertTrue(chassis5.isChassis());
        assertNotEquals(XpsLogicalBlockPurpose.CITC.name(), chassis5.getLocSlot());
    }

    /**
     * Turns an existing equipment record into a truck by writing its kind and operating-mode
     * fields by name. The record must be found first, or the assertion fails before any field is
     * written.
     */
    private void prepareTestTruck(@NotNull String inCheId, @NotNull IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        assertNotNull(che);
        // Both fields receive enum ordinals widened to long, so reordering the constants of
        // CheKind or CheOperatingMode would change the stored values.
        Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());
    }

    /**
     * These instance fields use the static CHASSIS constants declared below, which is valid
     * because static fields are initialized before any instance field initializer runs.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get(CHASSIS_1);
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get(CHASSIS_2);
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get(CHASSIS_3);
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get(CHASSIS_4);
    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get(CHASSIS_5);
    /**
     * Work instructions 1 to 3 use fixed keys that are looked up rather than created, so they must
     * already be present in the test data. Key 4 is the one createWorkInstruction builds for
     * fixture 4.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9904L);

    /**
     * These ids are both the natural keys of the fixtures and, for CHASSIS_3, the assigned chassis
     * value written in the swap test, so they must stay in step with that literal.
     */
    private static final String CHASSIS_1 = "TEST0000001";
    private static final String CHASSIS_2 = "TEST0000002";
    private static final String CHASSIS_3 = "TEST0000003";
    private static final String CHASSIS_4 = "TEST0000004";
    private static final String CHASSIS_5 = "TEST0000005";
}
