package com.talbero.ecn4.model.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "core")
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_3_NATURAL_KEY = ContainerNaturalKey.get("TEST0000003");
    private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048L);


    /**
     * Tests the dispatch validation done by determineWorkAssignment.
     */
    @Test(enabled = false)
    public void xtestDetermineWorkAssignment() {
        // Every check runs inside a single CacheTemplate against the DEFAULT configuration. The
        // checks share one bootstrap and one context, so any state a check leaves behind is what
        // the next check starts from.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Relocate containers
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "331A01.A", context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "332A01.A", context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "333A01.A", context);

                EcOperations ecOperations = new EcOperations(context);
                Dispatcher dispatcher = new Dispatcher(context);

                // The first check leaves Che 43 UNAVAILABLE. Every later check that uses Che 43
                // sets it back to WORKING before dispatching.
                assertNonWorkingASC(dispatcher, context);
                assertCarryReadyASC(dispatcher, context);
                assertBadCarryUnderway(dispatcher, context);
                assertDispatchCarryUnderway(dispatcher, context);
                assertDispatchFetchUnderway(dispatcher, context);
                assertSelfDispatch(dispatcher, context);
                assertContainerLandside(dispatcher, context);
                assertDestinationLandSide(dispatcher, context);
                assertDispatchWithoutWI(dispatcher, context);
                assertMoreThanOneWI(dispatcher, context);
                assertDispatchToCheWithWA(dispatcher, ecOperations, context);
                assertDoubleDispatch(dispatcher, ecOperations, context);
                assertDoubleDispatchDifferentChe(dispatcher, ecOperations, context);
                assertDoubleWorkAssignment(dispatcher, ecOperations, context);
            }

            // Dispatch must be refused when the Che is not WORKING. The expected message names the
            // status it actually found, UNAVAILABLE in this case.
            private void assertNonWorkingASC(@NotNull final Dispatcher inDispatcher,
                                             @NotNull final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("43"), inContext);
                TestCase.assertNotNull(che);
                che.getCheECState().setCheStatusEnum(CheStatus.UNAVAILABLE);

                // The LoggingSuppressor on Dispatcher keeps the expected validation failure from
                // filling the log. The assertions inside still run, and a failure in them still
                // fails the check.
                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                            // This line is reached only if determineWorkAssignment returned
                            // normally. The check expects an IllegalStateException, so a normal
                            // return means validation was skipped.
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            TestCase.assertEquals("Che >43< must be in WORKING state but is UNAVAILABLE", ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();
            }

            // Automated equipment refuses a work instruction that is already CARRY_READY. The
            // check first asserts that Che 43 really is automated, so a data change there shows up
            // as a clear failure instead of a wrong message.
            private void assertCarryReadyASC(@NotNull final Dispatcher inDispatcher,
                                             @NotNull final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, false);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("43"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertTrue(CheKind.isAutomatedEquipment(che.getCheKind()));
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            final String message =
                                String.format("WorkInstruction >%s< in move stage CARRY_READY cannot be dispatched to ASC >43< (automated equipment)",
                                    workInstruction.getNaturalKey());
                            TestCase.assertEquals(message, ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();
            }

            // Che 53 is made the carry Che and Che 43 is then offered the CARRY_UNDERWAY
            // instruction. The mismatch between the two Ches must be rejected.
            private void assertBadCarryUnderway(@NotNull final Dispatcher inDispatcher,
                                                @NotNull final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, false);
                final Che carryChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("53"), inContext);
                TestCase.assertNotNull(carryChe);
                // _cheOperatingMode is written through reflection with the enum ordinal stored as
                // a long, because the check sets the field's raw value directly instead of going
                // through a setter.
                Ecn4Util.setValue(carryChe, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
                workInstruction.getWorkExecution().setCarryCheId(carryChe.getCheId());

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("43"), inContext);
                TestCase.assertNotNull(che);
                assertNotEquals(che.getCheId(), workInstruction.getWorkExecution().getCarryCheId());
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            // The expected text fixes the natural key of the first work
                            // instruction as "TEST0000001 yard-Admin 1 1". It holds only while the
                            // DEFAULT test data keeps that instruction first.
                            TestCase.assertEquals("WorkInstruction >TEST0000001 yard-Admin 1 1< in move stage CARRY_UNDERWAY " +
                                    "cannot be dispatched to Che >43< (mismatch between Che >43< and work instruction's carry che Che >53<)", ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();
                // The carry Che id is reset to 0 so that assertDispatchCarryUnderway, which runs
                // next, starts with no carry Che. That check's expected message relies on a carry
                // Che of 0.
                workInstruction.getWorkExecution().setCarryCheId(0L);
            }

            // FETCH_UNDERWAY is treated as an invalid move stage for dispatch, even when the carry
            // Che is the target Che itself.
            private void assertDispatchFetchUnderway(@NotNull final Dispatcher inDispatcher,
                                                     @NotNull final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.FETCH_UNDERWAY, false);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("43"), inContext);
                TestCase.assertNotNull(che);
                // This check leaves the carry Che id set to Che 43 afterwards. Later checks
                // overwrite it before they rely on it.
                workInstruction.getWorkExecution().setCarryCheId(che.getCheId());
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            final String message =
                                String.format("WorkInstruction >%s< in invalid move stage FETCH_UNDERWAY",
                                    workInstruction.getNaturalKey());
                            TestCase.assertEquals(message, ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();
            }

            // Unlike its sibling checks, this one has no fail() after the call. The message is
            // compared only if an exception is thrown, so a successful dispatch also passes here.
            private void assertDispatchCarryUnderway(@NotNull final Dispatcher inDispatcher,
                                                     @NotNull final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, false);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("43"), inContext);
                TestCase.assertNotNull(che);
                // This guards that the carry Che left by the previous check (0) differs from Che
                // 43. Without it the mismatch condition could not arise.
                assertNotEquals(che.getCheId(), workInstruction.getWorkExecution().getCarryCheId());
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                        } catch (IllegalStateException ise) {
                            TestCase.assertEquals("WorkInstruction >" +
                                    workInstruction.getNaturalKey() +
                                    "< in move stage CARRY_UNDERWAY cannot be dispatched to Che >43< " +
                                    "(mismatch between che >3< and work instruction's carry che >0<)",
                                ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();
            }

            // The work instruction's destination slot is pointed at the slot its own container
            // already occupies. Dispatch must then report the destination as occupied by that same
            // container.
            private void assertSelfDispatch(@NotNull final Dispatcher inDispatcher,
                                                     @NotNull final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("43"), inContext);
                TestCase.assertNotNull(che);
                workInstruction.getWorkExecution().setCarryCheId(che.getCheId());
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final Container wiContainer = workInstruction.getContainer();
                // The original slot is saved before the update so it can be restored after the
                // check. Later checks use the same work instruction, WI_1_KEY_HOLDER.
                final String wiSlot = workInstruction.getLocSlot();
                DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.LOC_SLOT, wiContainer.getLocSlot()), inContext);

                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            final String message =
                                String.format("WorkInstruction >%s< cannot be dispatched to Che >43< " +
                                    "(Destination %s occupied by Container(s) >%s<)",
                                    workInstruction.toLogString(), workInstruction.getLocSlot(),
                                    wiContainer.getNaturalKey());
                            TestCase.assertEquals(message, ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();

                // The destination slot is restored after the check so the changed destination does
                // not leak into later checks.
                DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.LOC_SLOT, wiSlot), inContext);
            }

            // A container sitting in a landside slot ("L27A01") must not block dispatch. Exactly
            // one work assignment is expected back.
            private void assertContainerLandside(@NotNull final Dispatcher inDispatcher,
                                                 @NotNull final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("43"), inContext);
                TestCase.assertNotNull(che);

                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
                workInstruction.getWorkExecution().setCarryCheId(che.getCheId());
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final Container wiContainer = workInstruction.getContainer();
                // updateContainerPosition returns the container's previous slot. That value is
                // used to move the container back at the end of the check.
                final String wiSlot = DomainModelTestUtil.updateContainerPosition(wiContainer.getNaturalKey(), "L27A01", inContext);

                WorkAssignment[] assignments = determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                // determineWorkAssignment returns a two-element array. The XOR requires exactly
                // one element to be non-null: either a new assignment in element 0 or a reused one
                // in element 1, never both and never neither.
                TestCase.assertTrue("it found one WA", assignments[0] != null ^ assignments[1] != null);

                DomainModelTestUtil.updateContainerPosition(wiContainer.getNaturalKey(), wiSlot, inContext);
            }

            // The landside case is applied to the destination instead of the container's position.
            // Dispatch must still produce exactly one assignment.
            private void assertDestinationLandSide(@NotNull final Dispatcher inDispatcher,
                                                 @NotNull final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("43"), inContext);
                TestCase.assertNotNull(che);

                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
                workInstruction.getWorkExecution().setCarryCheId(che.getCheId());
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final String wiSlot = workInstruction.getLocSlot();

                DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.LOC_SLOT, "L27A01"), inContext);


                WorkAssignment[] assignments = determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                TestCase.assertTrue("it found one WA", assignments[0] != null ^ assignments[1] != null);

                DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.LOC_SLOT, wiSlot), inContext);
            }

            // Two work instructions are forced to share one container while Che 1 already holds an
            // ACCEPTED assignment on the first. Dispatching the second instruction to Che 2 must
            // be refused because the container is already being handled.
            private void assertDoubleWorkAssignment(@NotNull final Dispatcher inDispatcher,
                                                    @NotNull final EcOperations inEcOperations,
                                                    @NotNull final IEcn4Context inContext)
                throws Ecn4Exception {

                final List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkInstruction.class, inContext);
                final WorkInstruction workInstruction1 = workInstructions.get(0);
                final WorkInstruction workInstruction2 = workInstructions.get(1);

                final List<Che> ches = DomainObjectHandlerTestUtil.getAllDomainObjects(Che.class, inContext);
                final Che che1 = ches.get(0);
                final ResetOperations resetOperations = new ResetOperations(inContext);
                // Both Ches are reset with ABORT and an empty sequence list so that no assignments
                // left over from earlier checks change the outcome.
                resetOperations.resetChe(che1, CheResetStyle.ABORT, ImmutableList.<WorkInstructionSequence>of());
                che1.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final Che che2 = ches.get(1);
                resetOperations.resetChe(che2, CheResetStyle.ABORT, ImmutableList.<WorkInstructionSequence>of());
                che2.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(che1.getNaturalKey(), workInstruction1.getKeyHolder(), inContext);
                workAssignment.setStatusEnum(WorkAssignmentStatus.ACCEPTED);
                // The container reference is written straight into the second work instruction
                // through reflection. The assertSame that follows confirms both instructions now
                // point to the same container object.
                Ecn4Util.setValue(workInstruction2, "_containerRef", workInstruction1.getContainer());
                TestCase.assertSame(workInstruction1.getContainer(), workInstruction2.getContainer());

                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che2, workInstruction2, inContext);
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            TestCase.assertEquals("Container >" + workInstruction1.getContainer().getNaturalKey() +
                                    "< of work instruction >" + workInstruction2.getNaturalKey() +
                                    "< is already handled by che >" + che1.getNaturalKey() +
                                    "< through work assignment >" + workAssignment.getNaturalKey() + "<", ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();

                // The check relies on AEMS being disabled, so Che 2 is not treated as an ASC and
                // the final dispatchWorkInstructions call follows the non-ASC path.
                TestCase.assertFalse("Che should not be an ASC since we have AEMS disabled in this test",
                    ((AemsManager) inContext.getAscService()).getOrderProcessor().isAsc(che2));

                // Marking the blocking assignment COMPLETED and persisting it clears the conflict,
                // so the follow-up dispatch of the second instruction to Che 2 is expected to go
                // through without throwing.
                workAssignment.setStatusEnum(WorkAssignmentStatus.COMPLETED);
                updateWorkAssignment(workAssignment, inContext);
                final List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(workInstruction2.getKeyHolder());
                inDispatcher.dispatchWorkInstructions(che2.getNaturalKey(), false, keyHolders, null, false);
            }

            // An ACCEPTED assignment held by Che 1 blocks dispatch of the same work instruction to
            // Che 2. Once that assignment is REJECTED, a fresh assignment, distinct from the
            // rejected one, is created for Che 2.
            private void assertDoubleDispatchDifferentChe(@NotNull final Dispatcher inDispatcher,
                                                          @NotNull final EcOperations inEcOperations,
                                                          @NotNull final IEcn4Context inContext)
                throws Ecn4Exception {

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                // Both the Che and ITV assignment links are cleared, and the stage is set to
                // PLANNED, so assignments from earlier checks cannot be picked up as current ones.
                workInstruction.getWorkExecution().setCheWorkAssignment(null);
                workInstruction.getWorkExecution().setItvWorkAssignment(null);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

                final List<Che> ches = DomainObjectHandlerTestUtil.getAllDomainObjects(Che.class, inContext);
                final Che che1 = ches.get(0);
                final ResetOperations resetOperations = new ResetOperations(inContext);
                resetOperations.resetChe(che1, CheResetStyle.ABORT, ImmutableList.<WorkInstructionSequence>of());
                che1.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final Che che2 = ches.get(1);
                resetOperations.resetChe(che2, CheResetStyle.ABORT, ImmutableList.<WorkInstructionSequence>of());
                che2.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(che1.getNaturalKey(), workInstruction.getKeyHolder(), inContext);
                workAssignment.setStatusEnum(WorkAssignmentStatus.ACCEPTED);

                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che2, workInstruction, inContext);
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            TestCase.assertEquals("WorkInstruction >" + workInstruction.getNaturalKey() +
                                    "< is already handled by che >" + che1.getNaturalKey() +
                                    "< through work assignment >" + workAssignment.getNaturalKey() + "<", ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();

                // The REJECTED status has to be persisted with updateWorkAssignment before the
                // second call. Otherwise the Dispatcher still sees the ACCEPTED assignment.
                workAssignment.setStatusEnum(WorkAssignmentStatus.REJECTED);
                updateWorkAssignment(workAssignment, inContext);
                final WorkAssignment[] workAssignments = determineWorkAssignment(inDispatcher, che2, workInstruction, inContext);
                TestCase.assertNotNull(workAssignments[0]);
                TestCase.assertNotSame(workAssignment, workAssignments[0]);
            }

            // Dispatching the same instruction twice to the same Che must reuse the assignment.
            // The first call returns it in element 0 (new), the second returns it in element 1
            // (reused), and both times it is the Che's current assignment.
            private void assertDoubleDispatch(@NotNull final Dispatcher inDispatcher,
                                              @NotNull final EcOperations inEcOperations,
                                              @NotNull final IEcn4Context inContext)
                throws Ecn4Exception {

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setCheWorkAssignment(null);
                workInstruction.getWorkExecution().setItvWorkAssignment(null);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

                final Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, inContext);
                TestCase.assertNotNull(che);
                final ResetOperations resetOperations = new ResetOperations(inContext);
                resetOperations.resetChe(che, CheResetStyle.ABORT, ImmutableList.<WorkInstructionSequence>of());
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                // The Che's current assignment is read inside runReadAction, which is why the
                // lookup is wrapped in a Callable.
                final Callable<WorkAssignment> workAssignmentCallable = new Callable<WorkAssignment>() {
                    @Override
                    public WorkAssignment call() {
                        return che.getCurrentWorkAssignment(inContext);
                    }
                };

                final WorkAssignment[] firstAssignments = determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                final WorkAssignment firstWA = inContext.runReadAction(workAssignmentCallable);
                TestCase.assertTrue("1st array element is a new WA", firstWA.equalsByKey(firstAssignments[0]));
                TestCase.assertNull("other array element is null", firstAssignments[1]);

                final WorkAssignment[] secondAssignments = determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                final WorkAssignment secondWA = inContext.runReadAction(workAssignmentCallable);
                TestCase.assertNull("other array element is null", secondAssignments[0]);
                TestCase.assertTrue("2nd array element is a reused WA", secondWA.equalsByKey(secondAssignments[1]));
                // assertSame, not just equality by key, confirms that the second dispatch did not
                // create another assignment object.
                TestCase.assertSame(firstWA, secondWA);
            }

            // A Che that holds an ACCEPTED assignment for one work instruction must refuse a
            // second one. The expected message ends with the blocking assignment's key followed by
            // its status.
            private void assertDispatchToCheWithWA(@NotNull final Dispatcher inDispatcher,
                                                   @NotNull final EcOperations inEcOperations,
                                                   @NotNull final IEcn4Context inContext)
                throws Ecn4Exception {

                final List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkInstruction.class, inContext);
                final WorkInstruction workInstruction1 = workInstructions.get(0);
                final WorkInstruction workInstruction2 = workInstructions.get(1);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("43"), inContext);
                TestCase.assertNotNull(che);
                final ResetOperations resetOperations = new ResetOperations(inContext);
                resetOperations.resetChe(che, CheResetStyle.ABORT, ImmutableList.<WorkInstructionSequence>of());
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(che.getNaturalKey(), workInstruction1.getKeyHolder(), inContext);
                workAssignment.setStatusEnum(WorkAssignmentStatus.ACCEPTED);

                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che, workInstruction2, inContext);
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            final String expectedString = "Che >" + che.getNaturalKey() +
                                "< is already handling work instruction >" + workInstruction1.getNaturalKey() +
                                "< through work assignment >" + workAssignment.getNaturalKey() +
                                " " + workAssignment.getStatusEnum() + "<";
                            TestCase.assertEquals(expectedString, ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();
            }

            // Che 54 is given two current assignments on the same work instruction, one
            // PENDING_REJECTION and one ACCEPTED. Both count as current, so any further dispatch
            // fails with a request to reset the Che, reporting the count (2).
            private void assertMoreThanOneWI(@NotNull final Dispatcher inDispatcher, @NotNull final IEcn4Context inContext) {
                final List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkInstruction.class, inContext);
                final WorkInstruction workInstruction1 = workInstructions.get(0);
                final WorkInstruction workInstruction2 = workInstructions.get(1);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("54"), inContext);
                TestCase.assertNotNull(che);
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final WorkAssignment workAssignment1 = DomainModelTestUtil.createWorkAssignment(che.getNaturalKey(), workInstruction1.getKeyHolder(), inContext);
                workAssignment1.setStatusEnum(WorkAssignmentStatus.PENDING_REJECTION);
                final WorkAssignment workAssignment2 = DomainModelTestUtil.createWorkAssignment(che.getNaturalKey(), workInstruction1.getKeyHolder(), inContext);
                workAssignment2.setStatusEnum(WorkAssignmentStatus.ACCEPTED);

                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che, workInstruction2, inContext);
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            TestCase.assertEquals("Che >" + che.getNaturalKey() + "< has more than 1 (2) current work assignments and needs to be reset.",
                                ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();
            }

            // The container keys on the first work instruction are swapped for those of TBD unit
            // TBD_000052. Automated equipment must refuse a work instruction that carries a TBD
            // unit instead of a container.
            private void assertDispatchWithoutWI(@NotNull final Dispatcher inDispatcher,
                                    @NotNull final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

                // Change a CHE WI to TBD_WORK_INSTRUCTION
                final Container container = workInstruction.getContainer();
                final TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000052"), inContext);
                TestCase.assertNotNull(tbdUnit);
                final Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
                changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
                DomainModelTestUtil.update(workInstruction, changedValues, inContext);

                // These asserts confirm the key swap really moved the instruction from a container
                // to a TBD unit before dispatch is attempted.
                TestCase.assertNull(workInstruction.getContainer());
                TestCase.assertNotNull(workInstruction.getTbd());

                // Try and dispatch to ASC
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("43"), inContext);
                TestCase.assertNotNull(che);
                workInstruction.getWorkExecution().setCarryCheId(che.getCheId());
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            final String message = String.format("Cannot dispatch a TBD unit >TBD_000052< to an automated %s", che.toErrorString());
                            TestCase.assertEquals(message, ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();

                // Change back to a CHE WI
                final Map<MetafieldId, Object> changedValues2 = new HashMap<MetafieldId, Object>();
                changedValues2.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues2.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getValue(XpsObjectSharedBizMetafield.P_KEY));
                changedValues2.put(WorkInstructionBizMetafield.TBD_PKEY, null);
                changedValues2.put(WorkInstructionBizMetafield.TBD_GKEY, null);
                DomainModelTestUtil.update(workInstruction, changedValues2, inContext);
                TestCase.assertNotNull(workInstruction.getContainer());
                TestCase.assertNull(workInstruction.getTbd());
            }
        };

        // initAndExecute sets up the bootstrap and runs execute() above with it. All the checks
        // run inside this one call.
        template.initAndExecute();
    }

}
