package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Each test runs inside a CacheTemplate built from TestConfiguration.DEFAULT, so the container,
 * crane and work instruction fixtures are looked up by key from that cache, not created here.
 */
@Test(groups = "core")
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_3_NATURAL_KEY = ContainerNaturalKey.get("TEST0000003");

    private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WI_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testDetermineWorkAssignmentAsc() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "331A01.A", context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "332A01.A", context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "333A01.A", context);
                // Find an automated crane
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("53"), context);
                TestCase.assertNotNull(che);
                // The checks below expect dispatch to be rejected, which only holds for automated
                // equipment; crane 53 must therefore be automated.
                TestCase.assertTrue(CheKind.isAutomatedEquipment(che.getCheKind()));
                Dispatcher dispatcher = new Dispatcher(context);

                // The checks share one cache and mutate the same work instruction and crane, so
                // each one restores what it changed before the next check runs.
                assertDestinationIsBlocked(che, dispatcher, context);
                assertDestinationHanging(che, dispatcher, context);
            }

    private void assertLiftNotAvailable(
        @NotNull final Che inChe, @NotNull final Dispatcher inDispatcher, @NotNull final IEcn4Context inContext) {

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        // Each check resets WI 1 to PLANNED, assigns it to this crane and marks the crane WORKING,
        // so the result does not depend on the state left by an earlier check.
        workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
        workInstruction.getWorkExecution().setCarryCheId(inChe.getCheId());
        inChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);

        final Container wiContainer = workInstruction.getContainer();

        // The filter returns the first container whose key differs from the instruction's
        // container; the null check below catches a cache holding only that one container.
        @SuppressWarnings("ConstantConditions")
        final Container otherContainer = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(
            Container.class,
            new IDomainObjectFilter<Container>() {
                @Override
                public boolean accept(Container inCandidate) {
                    return !wiContainer.getKey().equals(inCandidate.getKey());
                }
            },
            inContext);
        TestCase.assertNotNull(otherContainer);

        // The covering setup puts the instruction's container on tier A and another container on
        // tier B of 331A04; the returned previous slots are kept so both can be moved back
        // afterwards.
        String wiSlot = DomainModelTestUtil.updateContainerPosition(wiContainer.getNaturalKey(), "331A04.A", inContext);
        String otherSlot = DomainModelTestUtil.updateContainerPosition(otherContainer.getNaturalKey(), "331A04.B", inContext);

        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
            @Override
            protected void execute() throws Exception {
                try {
                    // The trailing spaces in the two position strings are part of the arguments
                    // passed to the dispatcher; the helper is expected to throw
                    // IllegalStateException, and reaching the next line fails the test.
                    determineWorkAssignment(inDispatcher, inChe, workInstruction, "M27F05 ", "331A04 ", inContext);
                    TestCase.fail("Should not have passed dispatch validation");
                } catch (IllegalStateException ise) {
                    // The expected text names the instruction's container, its current slot and
                    // the covering container, so the positions set by the two updates above must
                    // hold when the dispatcher runs.
                    TestCase.assertEquals(
                        "java.lang.IllegalStateException: " + "WorkInstruction >" + workInstruction.toLogString() + "< " +
                            "cannot be dispatched to Che >53< (Container >" + wiContainer.getNaturalKey() +
                            "< at " + wiContainer.getLocSlot() + " covered by Container(s) >" +
                            otherContainer.getNaturalKey() + "<)", ise.getMessage());
                }
            }
        };
        // LoggingSuppressor scopes the check to Dispatcher logging, so the expected failure does
        // not flood the test log.
        loggingSuppressor.initAndExecute();

        // Restore both containers to their previous slots so later checks in the same cache see
        // the original yard layout.
        DomainModelTestUtil.updateContainerPosition(wiContainer.getNaturalKey(), wiSlot, inContext);
        DomainModelTestUtil.updateContainerPosition(otherContainer.getNaturalKey(), otherSlot, inContext);
    }

    private void assertDestinationIsBlocked(
        @NotNull final Che inChe, @NotNull final Dispatcher inDispatcher, @NotNull final IEcn4Context inContext) {

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
        workInstruction.getWorkExecution().setCarryCheId(inChe.getCheId());
        inChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);

        Container wiContainer = workInstruction.getContainer();
        Container otherContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            ContainerNaturalKey.get("TEST0000002"), inContext);
        TestCase.assertNotNull(otherContainer);
        // The blocking container must differ from the one being moved; otherwise the destination
        // would just be the container's own slot.
        assertNotEquals(wiContainer.getKey(), otherContainer.getKey());

        String wiSlot = workInstruction.getLocSlot();
        // Point the instruction's destination at the slot of container 2, which the test setup
        // placed at 332A01.A, so the destination is occupied.
        DomainModelTestUtil.update(
            workInstruction,
            Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, otherContainer.getLocSlot()),
            inContext);

        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
            @Override
            protected void execute() throws Exception {
                try {
                    determineWorkAssignment(inDispatcher, inChe, workInstruction, "332A01 ", "331A01 ", inContext);
                    TestCase.fail("Should not have passed dispatch validation");
                } catch (IllegalStateException ise) {
                    TestCase.assertEquals(
                        "java.lang.IllegalStateException: " + "WorkInstruction >" + workInstruction.toLogString() + "< " +
                            "cannot be dispatched to Che >53< (Destination " + workInstruction.getLocSlot() + " occupied " +
                            "by Container(s) >" + otherContainer.getNaturalKey() + "<)", ise.getMessage());
                }
            }
        };
        // The previous destination was saved above and is written back once the expected failure
        // has been checked.
        loggingSuppressor.initAndExecute();

        // Rollback
        DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, wiSlot), inContext);
    }

    private void assertDestinationIsBlockedInImminent(
        @NotNull final Che inChe, @NotNull final Dispatcher inDispatcher, @NotNull final IEcn4Context inContext)
        throws Ecn4Exception {

        WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(workInstruction1);
        workInstruction1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
        workInstruction1.getWorkExecution().setCarryCheId(inChe.getCheId());
        inChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);

        // The slot of WI 1 is read before dispatch; WI 2 is later aimed at this same slot so it
        // collides with the instruction already dispatched.
        String wiSlot1 = workInstruction1.getLocSlot();

        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
        keyHolders.add(workInstruction1.getKeyHolder());
        // Dispatching WI 1 first puts it into the imminent timeframe, which is what makes its
        // destination count as occupied for WI 2.
        inDispatcher.dispatchWorkInstructions(inChe.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "M27F05 ", "331A01 ");

        WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(workInstruction2);
        workInstruction2.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
        workInstruction2.getWorkExecution().setCarryCheId(inChe.getCheId());
        inChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);

        String wiSlot2 = workInstruction2.getLocSlot();

        // Give WI 2 the same destination slot as WI 1 to provoke the imminent-timeframe conflict.
        DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, wiSlot1), inContext);

        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
            @Override
            protected void execute() throws Exception {
                try {
                    determineWorkAssignment(inDispatcher, inChe, workInstruction2, "M27F05 ", "332A01 ", inContext);
                    TestCase.fail("Should not have passed dispatch validation");
                } catch (IllegalStateException ise) {
                    String message =
                        String.format("java.lang.IllegalStateException: WorkInstruction >%s< cannot be dispatched to Che >53< " +
                                "(Destination %s occupied by WorkInstruction(s) >%s< in imminent-timeframe)",
                            workInstruction2.toLogString(), workInstruction2.getLocSlot(), workInstruction1.toSummaryString());
                    TestCase.assertEquals(message, ise.getMessage());
                }
            }
        };
        loggingSuppressor.initAndExecute();

        // Rollback
        DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, wiSlot2), inContext);
    }

    private void assertDestinationHanging(
        @NotNull final Che inChe, @NotNull final Dispatcher inDispatcher, @NotNull final IEcn4Context inContext) {

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
        workInstruction.getWorkExecution().setCarryCheId(inChe.getCheId());
        inChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);

        String wiSlot = workInstruction.getLocSlot();
        // 331A02.B is a tier-B slot in a row where no container is placed on tier A, so the
        // destination counts as hanging.
        DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "331A02.B"), inContext);

        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
            @Override
            protected void execute() throws Exception {
                try {
                    determineWorkAssignment(inDispatcher, inChe, workInstruction, "331A02 ", "331A01 ", inContext);
                    TestCase.fail("Should not have passed dispatch validation");
                } catch (IllegalStateException ise) {
                    TestCase.assertEquals(
                        "java.lang.IllegalStateException: " + "WorkInstruction >" + workInstruction.toLogString() + "< " +
                            "cannot be dispatched to Che >53< (Destination 331A02.B is hanging)", ise.getMessage());
                }
            }
        };
        loggingSuppressor.initAndExecute();

        // Rollback
        DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, wiSlot), inContext);
    }
        };
        template.initAndExecute();
    }

    @Test
    public void testDetermineWorkAssignmentNonAsc() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "331A01.A", context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "332A01.A", context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "333A01.A", context);
                // Find a non-automated crane
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), context);
                TestCase.assertNotNull(che);
                // Crane 701 must not be automated; the checks below expect assignments where an
                // automated crane would be rejected.
                TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));
                Dispatcher dispatcher = new Dispatcher(context);

                assertLiftUnavailable(che, dispatcher, context);
                assertDestinationBlocked(che, dispatcher, context);
                assertDestinationHanging(che, dispatcher, context);
            }

            private void assertDestinationHanging(
                @NotNull final Che inChe, @NotNull final Dispatcher inDispatcher, @NotNull final IEcn4Context inContext) {

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
                workInstruction.getWorkExecution().setCarryCheId(inChe.getCheId());
                inChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                String wiSlot = workInstruction.getLocSlot();
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "331A02.B"), inContext);

                WorkAssignment[] assignments = determineWorkAssignment(inDispatcher, inChe, workInstruction, inContext);
                // Exactly one of the two assignment slots must be filled; the XOR fails both when
                // neither is set and when both are, so a non-automated crane still gets a single
                // assignment to a hanging destination.
                TestCase.assertTrue("it found one WA", assignments[0] != null ^ assignments[1] != null);

                // Rollback
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, wiSlot), inContext);
            }

            private void assertDestinationBlocked(
                @NotNull final Che inChe, @NotNull final Dispatcher inDispatcher, @NotNull final IEcn4Context inContext) {

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
                workInstruction.getWorkExecution().setCarryCheId(inChe.getCheId());
                inChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final Container wiContainer = workInstruction.getContainer();

                final Container otherContainer = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(
                    Container.class,
                    new IDomainObjectFilter<Container>() {
                        @Override
                        public boolean accept(Container inCandidate) {
                            return !wiContainer.getKey().equals(inCandidate.getKey());
                        }
                    }, inContext);
                TestCase.assertNotNull(otherContainer);

                String wiSlot = workInstruction.getLocSlot();
                DomainModelTestUtil.update(
                    workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, otherContainer.getLocSlot()), inContext);

                WorkAssignment[] assignments = determineWorkAssignment(inDispatcher, inChe, workInstruction, inContext);
                // For a non-automated crane, a destination already holding another container still
                // yields exactly one assignment instead of a dispatch failure, which is the
                // opposite of the automated case.
                TestCase.assertTrue("it found one WA", assignments[0] != null ^ assignments[1] != null);

                // Rollback
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, wiSlot), inContext);
            }

            private void assertLiftUnavailable(
                @NotNull final Che inChe, @NotNull final Dispatcher inDispatcher, @NotNull final IEcn4Context inContext) {

                // This prepares a move for container 1 from 331A01.A to 331A14.A under WI 1 before
                // the lift check, so the instruction has a container to lift.
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "331A01.A", WI_1_KEY_HOLDER, "331A14.A", inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
                workInstruction.getWorkExecution().setCarryCheId(inChe.getCheId());
                inChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final Container wiContainer = workInstruction.getContainer();

                final Container otherContainer = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(
                    Container.class,
                    new IDomainObjectFilter<Container>() {
                        @Override
                        public boolean accept(Container inCandidate) {
                            return !wiContainer.getKey().equals(inCandidate.getKey());
                        }
                    }, inContext);
                TestCase.assertNotNull(otherContainer);

                String wiSlot = DomainModelTestUtil.updateContainerPosition(wiContainer.getNaturalKey(), "331A04.A", inContext);
                String otherSlot = DomainModelTestUtil.updateContainerPosition(otherContainer.getNaturalKey(), "331A04.B", inContext);

                WorkAssignment[] assignments = determineWorkAssignment(inDispatcher, inChe, workInstruction, inContext);
                // Even with the instruction's container covered by another one in the same row, a
                // non-automated crane is still given exactly one assignment.
                TestCase.assertTrue("it found one WA", assignments[0] != null ^ assignments[1] != null);

                // Move both containers back to the slots returned by the earlier position updates.
                DomainModelTestUtil.updateContainerPosition(wiContainer.getNaturalKey(), wiSlot, inContext);
                DomainModelTestUtil.updateContainerPosition(otherContainer.getNaturalKey(), otherSlot, inContext);
            }
        };
        template.initAndExecute();
    }

}
