package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.aems.AemsManager;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;
import org.testng.annotations.Test;

@Test(groups = {"core"})
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final ContainerNaturalKey CONTAINER_1_NATURAL_KEY = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_2_NATURAL_KEY = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_3_NATURAL_KEY = ContainerNaturalKey.get("TEST0000003");

    private static final String WI_4_CONTAINER_ID = "TEST0000004";
    private static final String WI_5_CONTAINER_ID = "TEST0000005";
    private static final String WI_6_CONTAINER_ID = "TEST0000006";
    private static final String WI_7_CONTAINER_ID = "TEST0000007";
    private static final String WI_8_CONTAINER_ID = "TEST0000008";
    private static final String WI_9_CONTAINER_ID = "TEST0000009";
    private static final String WI_10_CONTAINER_ID = "TEST0000010";
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-1599022048l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-203975136l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9905l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9906l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_7 = WorkInstructionKeyHolder.get(9907l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_8 = WorkInstructionKeyHolder.get(9908l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_9 = WorkInstructionKeyHolder.get(9909l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_10 = WorkInstructionKeyHolder.get(9910l);
    // Unlike its neighbours this key holder is an instance field, created again for every test
    // instance.
    private final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_11 = WorkInstructionKeyHolder.get(-1126586080l);
    // Same key as WORK_INSTRUCTION_KEY_HOLDER_2; the vessel test expects this key in its error
    // message.
    private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048l);
    private static final IKeyHolder<WorkInstruction> WI_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-203975136l);
    private static final CheNaturalKey _cheASCNaturalKey = CheNaturalKey.get("51");
    private static final TbdUnitNaturalKey _tbdUnitNaturalKey1 = TbdUnitNaturalKey.get("TBD_000051");

    private static final Logger LOGGER = Logger.getLogger(DispatcherSaTestSuite.class);

    private static final PointOfWorkNaturalKey _pointOfWorkK33Key = PointOfWorkNaturalKey.get("K33");
    private static final PointOfWorkNaturalKey _pointOfWorkUnassignedKey = PointOfWorkNaturalKey.get("UNASSIGNED");


    private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("K32");
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
    private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

    private static JdbcTemplate _db;

    // Runs the dispatch checks and then work assignment lookup for one work instruction inside a
    // write action, using the given to and from positions instead of those on the instruction.
    @NotNull
    private static WorkAssignment[] determineWorkAssignment(@NotNull final Dispatcher inDispatcher,
                                                            @NotNull final Che inChe,
                                                            @NotNull final WorkInstruction inWorkInstruction,
                                                            @NotNull final String inToPosition,
                                                            @NotNull final String inFromPosition,
                                                            @NotNull final IEcn4Context inContext) {
        final AbstractAction<WorkAssignment[]> action = new AbstractWriteAction<WorkAssignment[]>(inContext) {
            @Override
            protected void run(final ActionResult<WorkAssignment[]> inResult) {
                // Dispatch checks run first through reflection because doDispatchChecks is not
                // public; an exception they throw reaches this code wrapped in
                // InvocationTargetException.
                Method dispatchChecksMethod = Ecn4Util.findMethod(Dispatcher.class, "doDispatchChecks");
                dispatchChecksMethod.setAccessible(true);
                try {
                    dispatchChecksMethod.invoke(inDispatcher, inChe, Arrays.asList(inWorkInstruction), inToPosition, inFromPosition);
                } catch (IllegalAccessException e) {
                    // An access failure is only asserted on and then ignored, so the work
                    // assignment is still computed even if the checks could not be invoked.
                    assert e.getMessage().contains("illegal access");
                } catch (InvocationTargetException e) {
                    // The check's own exception is rewrapped as IllegalStateException, so callers
                    // see the original cause and message instead of the reflection wrapper.
                    throw new IllegalStateException(e.getTargetException());
                }

                final TripleValue<WorkAssignment, Boolean, CheNaturalKey> retVal =
                        inDispatcher.determineWorkAssignmentAndOldCHE(inChe, false, Arrays.asList(inWorkInstruction));
                WorkAssignment workAssignment = retVal.getFirst();
                Boolean isExisting = retVal.getSecond();
                assert workAssignment != null;
                assert isExisting != null;
                // Slot 0 of the result holds a newly created assignment and slot 1 an existing
                // one; exactly one slot is ever non-null.
                if (isExisting) {
                    inResult.setResultValue(new WorkAssignment[]{null, workAssignment});
                } else {
                    inResult.setResultValue(new WorkAssignment[]{workAssignment, null});
                }
            }
        };
        ActionResult<WorkAssignment[]> actionResult = action.execute();
        Throwable throwable = actionResult.getException();
        // Runtime exceptions caught by the action are rethrown unchanged so a test can catch the
        // IllegalStateException raised by the checks; other failures go through
        // throwExceptionIfExists.
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    // Same as the overload above, but the to and from positions come from the work instruction's
    // own slots, which may be null.
    @NotNull
    private static WorkAssignment[] determineWorkAssignment(@NotNull final Dispatcher inDispatcher,
                                                            @NotNull final Che inChe,
                                                            @NotNull final WorkInstruction inWorkInstruction,
                                                            @NotNull final IEcn4Context inContext) {
        final AbstractAction<WorkAssignment[]> action = new AbstractWriteAction<WorkAssignment[]>(inContext) {
            @Override
            protected void run(final ActionResult<WorkAssignment[]> inResult) {


                Method dispatchChecksMethod = Ecn4Util.findMethod(Dispatcher.class, "doDispatchChecks");
                dispatchChecksMethod.setAccessible(true);
                try {
                    dispatchChecksMethod.invoke(inDispatcher, inChe, Arrays.asList(inWorkInstruction), inWorkInstruction.getLocSlot(), inWorkInstruction.getFromLocSlot());
                } catch (IllegalAccessException e) {
                    assert e.getMessage().contains("illegal access");
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getTargetException());
                }

                final TripleValue<WorkAssignment, Boolean, CheNaturalKey> retVal =
                        inDispatcher.determineWorkAssignmentAndOldCHE(inChe, false, Arrays.asList(inWorkInstruction));
                WorkAssignment workAssignment = retVal.getFirst();
                Boolean isExisting = retVal.getSecond();
                assert workAssignment != null;
                assert isExisting != null;
                if (isExisting) {
                    inResult.setResultValue(new WorkAssignment[]{null, workAssignment});
                } else {
                    inResult.setResultValue(new WorkAssignment[]{workAssignment, null});
                }
            }
        };
        ActionResult<WorkAssignment[]> actionResult = action.execute();
        Throwable throwable = actionResult.getException();
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }


    // Persists the given work assignment through the mapper inside a write action, attributed to
    // the ECN4 updater; any failure is rethrown.
    private static void updateWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
                                             @NotNull final IEcn4Context inContext) {
        final AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                inContext.getWorkAssignmentMapper().update(inWorkAssignment, Updater.ECN4);
            }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }


    @Test
    public void testDispatchToAsc() {
        final String cheFullName = "ASC053";
        final CheNaturalKey cheShortName = CheNaturalKey.get("53");
        final IKeyHolder<WorkInstruction> workInstructionKeyHolder = WorkInstructionKeyHolder.get(-1599022048l);
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void initDomainManagers() {
                        // The property must be set before the domain managers start, since they
                        // read the initial CHE list while initialising.
                        System.setProperty("com.talbero.ecn4.asc.local_aems.INITIAL_CHE_LIST", "ASC053(assignable-Undefined-Idle-Undefined)");
                        super.initDomainManagers();
                    }
                };
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                final IEcn4Context context = inBootstrap.getContext();
                final Che initialChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheShortName, context);
                TestCase.assertNotNull(initialChe);
                TestCase.assertTrue(CheKind.isAutomatedEquipment(initialChe.getCheKind()));
                TestCase.assertTrue("Che should be an ASC since we want to test interactions with local AEMS enabled", ((AemsManager) context.getAscService()).getOrderProcessor().isAsc(initialChe));

                final WorkInstruction initialWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionKeyHolder.getKey(), context);
                TestCase.assertNotNull(initialWorkInstruction);
                // Replicas keep the state before dispatch, so the later asserts can compare old
                // and new values after the cache objects change.
                final Che cheOld = (Che) initialChe.replicate(1);
                final CheECState ecStateOld = cheOld.getECState();
                final WorkInstruction wiOld = (WorkInstruction) initialWorkInstruction.replicate(1);
                WorkExecution workExecutionOld = wiOld.getWorkExecution();

                TestCase.assertNotNull(ecStateOld.getCheQualifiers());

                //  Setup initial conditions of Che and WorkInstruction after import
                initialChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);
                // The instruction must be PLANNED and the CHE WORKING before dispatch for the run
                // to start from known conditions.
                initialWorkInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

                final Dispatcher dispatcher = new Dispatcher(context);

                final List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(wiOld.getKeyHolder());
                // Null slots become empty strings so getBinNameForSlot always receives a non-null
                // value.
                final String toPosition = wiOld.getLocSlot() != null ? wiOld.getLocSlot() : "";
                final String fromPosition = wiOld.getFromLocSlot() != null ? wiOld.getFromLocSlot() : "";
                assert toPosition != null;
                assert fromPosition != null;

                dispatcher.dispatchWorkInstructions(cheOld.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, StorageIndex.getBinNameForSlot(toPosition), StorageIndex.getBinNameForSlot(fromPosition));
                Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(context);
                // Dispatch finishes asynchronously; waiting up to 20 seconds for the container
                // position to reach the instruction's slot shows the move has run.
                gate.waitFor(20000l, TimeUnit.MILLISECONDS, ContainerPosition.class, new IDomainObjectFilter() {
                    @Override
                    public boolean accept(@NotNull IDomainObject inCandidate) {
                        ContainerPosition containerPosition = (ContainerPosition) inCandidate;
                        return containerPosition.getKey().equals(wiOld.getContainer().getKey()) && containerPosition.getLocSlot().equals(wiOld.getLocSlot());
                    }
                });

                final Che updatedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheOld.getNaturalKey(), context);
                TestCase.assertNotNull(updatedChe);
                final WorkInstruction updatedWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, wiOld.getKey(), context);
                TestCase.assertNotNull(updatedWorkInstruction);

                // Only the first work assignment in the cache is read, so this expects dispatch to
                // have created exactly one.
                final WorkAssignment createdWorkAssignment = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkAssignment.class, context);
                TestCase.assertNotNull(createdWorkAssignment);
                TestCase.assertEquals(cheOld.getNaturalKey(), createdWorkAssignment.getChe().getNaturalKey());
                TestCase.assertEquals(createdWorkAssignment.getNaturalKey(), updatedWorkInstruction.getWorkExecution().getCheWorkAssignment().getNaturalKey());


                //  WorkAssignment should be COMPLETED
                TestCase.assertEquals("WA is expected to be completed by ECN4", WorkAssignmentStatus.COMPLETED, createdWorkAssignment.getStatusEnum());

                //  Move stage should be COMPLETE
                TestCase.assertEquals("WI is expected to be completed by ECN4 if run in standalone mode", WorkExecutionMoveStage.COMPLETE, updatedWorkInstruction.getWorkExecution().getMoveStageEnum());

                //  ECState and timeDispatch should have updated
                DispatcherSaTestSuite.assertNotEquals(ecStateOld.getCheQualifiers(), updatedChe.getECState().getCheQualifiers());
                // The dispatch time must change, which proves the CHE state was written by this
                // dispatch and not left over from setup.
                DispatcherSaTestSuite.assertNotEquals(ecStateOld.getTimeDispatch(), updatedChe.getECState().getTimeDispatch());

                TestCase.assertEquals(JobStepStatus.IDLE, updatedChe.getECState().getJobStepStateEnum());
                TestCase.assertNotNull(updatedChe.getECState().getLastJobstepTransition());

                //  The timestamp of when the instruction was assigned should have changed
                DispatcherSaTestSuite.assertNotEquals(workExecutionOld.getHistoryDispatchTime(), updatedWorkInstruction.getWorkExecution().getHistoryDispatchTime());
                // The dispatch flag on the work execution is expected to be cleared once the move
                // completes.
                TestCase.assertFalse(updatedWorkInstruction.getWorkExecution().getEcStateDispatch());
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testDispatchContainerOnVessel() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();

                // VS_LOAD is set to 0 before dispatch so the outcome depends only on the vessel
                // location set below.
                DomainObjectHandlerTestUtil.setSharedParameterValue(
                        context, "ECPRM1", EcParameter.VS_LOAD.getLiteral(), "0");

                final Dispatcher dispatcher = new Dispatcher(context);

                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "050882", WI_1_KEY_HOLDER, "303A16.A", context);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), context);
                TestCase.assertNotNull(che);
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // The ordinals are stored as long, which is the type these metafield updates are
                // given here.
                map.put(CheBizMetafield.CHE_KIND, (long) CheKind.RMG.ordinal());
                map.put(CheBizMetafield.CHE_OPERATING_MODE, (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                DomainModelTestUtil.update(CheNaturalKey.get("701"), map, context);

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, context);
                TestCase.assertNotNull(container);
                Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                // Location type 'V' with a vessel id places the container on a vessel, the
                // condition that dispatch validation has to reject.
                mapC.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                mapC.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

                Map<MetafieldId, Object> map2 = new HashMap<MetafieldId, Object>();
                // The move kind is set to discharge, so the instruction plans moving the container
                // off the vessel.
                map2.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
                DomainModelTestUtil.update(WI_1_KEY_HOLDER, map2, context);

                //--Dispatch validation must reject a work instruction whose container is on a vessel.

                new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(dispatcher, che, workInstruction, context);
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            // The message carries the work instruction key and its move stage, so
                            // it depends on WI_1_KEY_HOLDER and on prepareMove leaving the
                            // instruction PLANNED.
                            TestCase.assertEquals("WorkInstruction >-1599022048< is on vessel PLANNED", ise.getMessage());
                        }
                    }

                };
            }
        };
        template.initAndExecute();

    }

}
