/*
 * Tests the Dispatcher's validation and assignment creation. Each test starts its own cache
 * through a CacheTemplate, and its execute override changes fixture CHEs, containers and work
 * instructions before dispatching them to a CHE. Results are checked on the returned or first
 * WorkAssignment, or on the text of the validation exception. Two static helpers reach
 * doDispatchChecks by reflection inside a write action and report a new or reused assignment as a
 * two-slot array. Job-list filter tests set ECPRM1 parameters and unit fields row by row from
 * Object[][] tables and evaluate filter.accept through testAccept in a read action. Several tests
 * drive CHEs through XML RDT form messages instead.
 */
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
import com.talbero.xpscache.WorkExecutionBizMetafield;
import java.util.Collections;
import java.util.concurrent.Callable;
import com.google.common.collect.Lists;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.xpscache.TbdUnitBizMetafield;
import java.io.IOException;
import com.google.common.collect.ImmutableList;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.ecn4.memory.impl.WorkAssignmentByCheIndexer;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.xmlrdt.impl.filters.AbstractJobListFilter;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.constants.CarrierIncompatibilityReason;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtRequestProcessor;
import com.talbero.ecn4.xmlrdt.impl.filters.DefaultJobListFilter;
import com.talbero.xpscache.ContainerSparcsBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.constants.RailConeStatus;
import org.intellij.lang.annotations.Language;
import org.jdom.Document;
import org.jetbrains.annotations.Nullable;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObject;
import java.util.Date;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.ecn4.esb.dbintf.AscDbTestHelper;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.xml.sax.SAXException;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;


@Test(groups = {"core"})
public class DispatcherSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    // Natural keys of the three fixture containers. Most tests reposition them with
    // updateContainerPosition or bind them to instructions through WorkFlowTestUtil.prepareMove,
    // and each test looks them up again inside its own template run.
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
    // Key holders named by instruction number. Keys 9904 to 9910 equal the first numeric argument
    // that the max-dispatch, lift-capacity and weight-difference tests pass to
    // WorkFlowTestUtil.createContainerAndWorkInstruction, so those tests make that call before
    // looking the keys up. _2 and _3 wrap the same keys as WI_1_KEY_HOLDER and WI_2_KEY_HOLDER.
    // For example, _2 and WI_1 both carry -1599022048, the key quoted in the vessel rejection
    // message of testDispatchContainerOnVessel.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-1599022048l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-203975136l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9905l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9906l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_7 = WorkInstructionKeyHolder.get(9907l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_8 = WorkInstructionKeyHolder.get(9908l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_9 = WorkInstructionKeyHolder.get(9909l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_10 = WorkInstructionKeyHolder.get(9910l);
    // Unlike its neighbours this key holder is an instance field. The rail cone load test reads it
    // from inside its anonymous template, which reaches it through the enclosing test instance. It
    // names the instruction prepared for container 3, the second bottom-tier move onto the rail
    // car.
    private final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_11 = WorkInstructionKeyHolder.get(-1126586080l);
    // Same keys as WORK_INSTRUCTION_KEY_HOLDER_2 and _3. Most single-instruction tests use these
    // names for the two fixture work instructions, so a test that mixes both names is addressing
    // the same two instructions.
    private static final IKeyHolder<WorkInstruction> WI_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-1599022048l);
    private static final IKeyHolder<WorkInstruction> WI_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-203975136l);
    // _cheASCNaturalKey is the CHE that handleASCDispatchToSet dispatches to. _tbdUnitNaturalKey1
    // is the TBD unit that prepareTBD updates and that mapWorkInstructionToTbdUnit attaches to a
    // work instruction in place of its container.
    private static final CheNaturalKey _cheASCNaturalKey = CheNaturalKey.get("51");
    private static final TbdUnitNaturalKey _tbdUnitNaturalKey1 = TbdUnitNaturalKey.get("TBD_000051");

    // Used by batchUpdate to log each executed SQL statement, and by the rail cone load test to
    // mark the start and pass of each table row.
    private static final Logger LOGGER = Logger.getLogger(DispatcherSaTestSuite.class);

    // K33 becomes the rail point of work of CHE 720 in the rail cone load test. That test marks it
    // IS_RAIL_POW, writes it to the CHE's POW field and passes it to the job-list filter.
    private static final PointOfWorkNaturalKey _pointOfWorkK33Key = PointOfWorkNaturalKey.get("K33");
    private static final PointOfWorkNaturalKey _pointOfWorkUnassignedKey = PointOfWorkNaturalKey.get("UNASSIGNED");


    // Fixture keys read by prepareData, which binds CHE 720 to pool K32 and makes POW K32 a
    // manual-dispatch rail POW owned by that pool. It also links the yard-Admin queue and a rail
    // queue to the first shift of that POW.
    private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("K32");
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
    private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

    // Reassigned from AscDbTestHelper.getDbHandler() on every batchUpdate call, so it holds the
    // handler returned by the most recent call.
    private static JdbcTemplate _db;

	// Selects the fixture that prepareMoves builds in testDispatchFailOfUnitWith2WorkInstructions.
	// SingleWI prepares only WI 1, and the second dispatch offers WI 1 again. TwoWISameUnit also
	// prepares WI 2 but repoints it at container 1, so one unit has two instructions.
	// TwoWIDifferentUnit leaves WI 2 on container 2.
	private enum plannedWorkInstructions
	{
		SingleWI,
		TwoWISameUnit,
		TwoWIDifferentUnit
	}


	// Job-list filter whose only criterion is the rail-pin check. accept returns true exactly when
	// doRailPinsPreventDispatch is false for the CHE, evaluated with the context given through
	// setContext; the point-of-work list is ignored. The rail pin tests call setContext and init
	// before the first accept and evaluate the filter through testAccept, so the check runs inside
	// a read action.
	private class RailPinFilter extends AbstractJobListFilter {

		@Override
		public void init() {
			super.init();
		}

		@NotNull
		@Override
		public String getName() {
			return "Rail Pin filter";
		}

		@NotNull
		@Override
		public String toLogString() {
			return "Rail ping filter";
		}

        /**
         * @return - true if rail pins do not prevent dispatch of the work instruction
         */
        @Override
        public boolean accept(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction,
                              @NotNull List<PointOfWork> inPointOfWorkList) {
            // The rail pin tables expect false here when, for example, RL_PINS is "1", the
            // container carries RAIL_PINS and the container sits at R0100102. They expect true in
            // every row where RL_PINS is "0" and in every TBD unit row.
            return !inWorkInstruction.doRailPinsPreventDispatch(inChe, getContext());
        }
	}

    // Runs the Dispatcher's doDispatchChecks and then determineWorkAssignmentAndOldCHE for one
    // work instruction inside a single write action, checking the explicit to and from positions
    // instead of the instruction's own slots. The result has two slots: index 0 holds an
    // assignment reported as new, index 1 one reported as already existing, and the other slot is
    // null. assertDoubleDispatch expects {wa, null} on the first call for a CHE and {null, wa} on
    // a repeat. Validation failures reach the caller as IllegalStateException.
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
                // Ecn4Util.findMethod looks doDispatchChecks up by name. setAccessible(true) lifts
                // Java access checks, so the reflective call works whatever access level the
                // Dispatcher declares for it.
                Method dispatchChecksMethod = Ecn4Util.findMethod(Dispatcher.class, "doDispatchChecks");
                dispatchChecksMethod.setAccessible(true);
                try {
                    // Arguments follow doDispatchChecks' parameter order: CHE, instruction list,
                    // destination position, source position. Arrays.asList wraps the single
                    // instruction as that list.
                    dispatchChecksMethod.invoke(inDispatcher, inChe, Arrays.asList(inWorkInstruction), inToPosition, inFromPosition);
                } catch (IllegalAccessException e) {
                    // An IllegalAccessException is not rethrown. After the assertion on its
                    // message, run continues to the assignment lookup below.
                    assert e.getMessage().contains("illegal access");
                } catch (InvocationTargetException e) {
                    // InvocationTargetException wraps whatever doDispatchChecks threw. Rewrapping
                    // the target with new IllegalStateException(Throwable) makes the new message
                    // the target's toString(). That is why assertDestinationHanging expects a text
                    // starting with "java.lang.IllegalStateException: WorkInstruction >".
                    throw new IllegalStateException(e.getTargetException());
                }

                // The triple carries the assignment first and whether it already existed second;
                // the third value, a CHE key, is not read here. Both assertions require the first
                // two values to be non-null before they are used.
                final TripleValue<WorkAssignment, Boolean, CheNaturalKey> retVal =
                        inDispatcher.determineWorkAssignmentAndOldCHE(inChe, false, Arrays.asList(inWorkInstruction));
                WorkAssignment workAssignment = retVal.getFirst();
                Boolean isExisting = retVal.getSecond();
                assert workAssignment != null;
                assert isExisting != null;
                // An existing assignment goes to slot 1 and a new one to slot 0. Callers test
                // assignments[0] != null ^ assignments[1] != null to confirm that exactly one was
                // found.
                if (isExisting) {
                    inResult.setResultValue(new WorkAssignment[]{null, workAssignment});
                } else {
                    inResult.setResultValue(new WorkAssignment[]{workAssignment, null});
                }
            }
        };
        // execute records any exception from run in the ActionResult. Runtime exceptions are
        // rethrown unchanged, so the IllegalStateException built above reaches the callers' catch
        // blocks with its message intact. Any other recorded exception is left to
        // throwExceptionIfExists.
        ActionResult<WorkAssignment[]> actionResult = action.execute();
        Throwable throwable = actionResult.getException();
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    // Same steps as the overload above, except that doDispatchChecks receives the instruction's
    // own getLocSlot() and getFromLocSlot() as positions. Tests that change LOC_SLOT before
    // calling therefore have the new destination checked.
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
                    // Both slots are read here, inside the action, so they reflect any LOC_SLOT
                    // update the caller made just before the call.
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


    // Writes an assignment whose status the caller changed in memory back through the
    // WorkAssignmentMapper with Updater.ECN4, inside a write action, and rethrows any recorded
    // failure. The double-dispatch checks call it after setting COMPLETED or REJECTED and before
    // dispatching the instruction again.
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


    // Dispatches WI 1 to automated CHE 53 with local AEMS on (DPWA_LOCAL_AEMS) and waits for the
    // work to finish. Success means one assignment for the CHE in COMPLETED status, referenced by
    // the instruction, and move stage COMPLETE. The CHE must be back in job step IDLE with changed
    // qualifiers and dispatch time, the history dispatch time must have changed, and
    // getEcStateDispatch must be false.
    @Test
    public void testDispatchToAsc() {
        final CheNaturalKey cheShortName = CheNaturalKey.get("53");
        final IKeyHolder<WorkInstruction> workInstructionKeyHolder = WorkInstructionKeyHolder.get(-1599022048l);
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @Override
                    protected void initDomainManagers() {
                        // Set before super.initDomainManagers() so the value is already in place
                        // while the managers initialise; it lists ASC053 with a parenthesised
                        // state. System properties are JVM-wide, and this one is not cleared when
                        // the test ends.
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
                // The replicate(1) results act as the before-state. Their EC state, CHE
                // qualifiers, dispatch time and history dispatch time are compared with the
                // objects read again after the dispatch.
                final Che cheOld = (Che) initialChe.replicate(1);
                final CheECState ecStateOld = cheOld.getECState();
                final WorkInstruction wiOld = (WorkInstruction) initialWorkInstruction.replicate(1);
                WorkExecution workExecutionOld = wiOld.getWorkExecution();

                TestCase.assertNotNull(ecStateOld.getCheQualifiers());

                //  Setup initial conditions of Che and WorkInstruction after import
                initialChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);
                // The live objects, not the replicas, are put into WORKING and PLANNED, because
                // the dispatch reads the cached CHE and instruction. The stage is set with false
                // as the second argument, as everywhere else in this class.
                initialWorkInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

                final Dispatcher dispatcher = new Dispatcher(context);

                final List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(wiOld.getKeyHolder());
                // A null slot becomes "" so StorageIndex.getBinNameForSlot always receives a
                // string. The bin names derived from the slots, not the full slots, are what
                // dispatchWorkInstructions receives as positions.
                final String toPosition = wiOld.getLocSlot() != null ? wiOld.getLocSlot() : "";
                final String fromPosition = wiOld.getFromLocSlot() != null ? wiOld.getFromLocSlot() : "";
                assert toPosition != null;
                assert fromPosition != null;

                // Uses the overload that takes a move purpose and explicit positions, here
                // CheMovePurpose.Unknown and the two bin names. The CHE is named by the replica's
                // natural key.
                dispatcher.dispatchWorkInstructions(cheOld.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, StorageIndex.getBinNameForSlot(toPosition), StorageIndex.getBinNameForSlot(fromPosition));
                Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(context);
                // Blocks for up to 20000 ms until the gate sees a ContainerPosition whose key
                // equals the instruction's container key and whose slot equals the instruction's
                // destination, that is, until the container has reached its destination. Only then
                // is any outcome read.
                gate.waitFor(20000l, TimeUnit.MILLISECONDS, ContainerPosition.class, new IDomainObjectFilter() {
                    @Override
                    public boolean accept(@NotNull IDomainObject inCandidate) {
                        ContainerPosition containerPosition = (ContainerPosition) inCandidate;
                        return containerPosition.getKey().equals(wiOld.getContainer().getKey()) && containerPosition.getLocSlot().equals(wiOld.getLocSlot());
                    }
                });

                // CHE and instruction are read again by key after the wait, so the assertions see
                // the post-dispatch state rather than the replicas taken earlier.
                final Che updatedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheOld.getNaturalKey(), context);
                TestCase.assertNotNull(updatedChe);
                final WorkInstruction updatedWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, wiOld.getKey(), context);
                TestCase.assertNotNull(updatedWorkInstruction);

                // The first WorkAssignment in the cache is taken as the one this dispatch created.
                // The next two checks tie it to CHE 53 and to the updated instruction's CHE work
                // assignment.
                final WorkAssignment createdWorkAssignment = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkAssignment.class, context);
                TestCase.assertNotNull(createdWorkAssignment);
                TestCase.assertEquals(cheOld.getNaturalKey(), createdWorkAssignment.getChe().getNaturalKey());
                // Matching natural keys prove the instruction's work execution points at the
                // assignment just found, not merely that some assignment exists.
                TestCase.assertEquals(createdWorkAssignment.getNaturalKey(), updatedWorkInstruction.getWorkExecution().getCheWorkAssignment().getNaturalKey());


                //  WorkAssignment should be COMPLETED
                TestCase.assertEquals("WA is expected to be completed by ECN4", WorkAssignmentStatus.COMPLETED, createdWorkAssignment.getStatusEnum());

                //  Move stage should be COMPLETE
                TestCase.assertEquals("WI is expected to be completed by ECN4 if run in standalone mode", WorkExecutionMoveStage.COMPLETE, updatedWorkInstruction.getWorkExecution().getMoveStageEnum());

                //  ECState and timeDispatch should have updated
                DispatcherSaTestSuite.assertNotEquals(ecStateOld.getCheQualifiers(), updatedChe.getECState().getCheQualifiers());
                DispatcherSaTestSuite.assertNotEquals(ecStateOld.getTimeDispatch(), updatedChe.getECState().getTimeDispatch());

                // Job step IDLE with a recorded last transition is expected after completion,
                // together with the changed EC state compared above.
                TestCase.assertEquals(JobStepStatus.IDLE, updatedChe.getECState().getJobStepStateEnum());
                TestCase.assertNotNull(updatedChe.getECState().getLastJobstepTransition());

                //  The timestamp of when the instruction was assigned should have changed
                DispatcherSaTestSuite.assertNotEquals(workExecutionOld.getHistoryDispatchTime(), updatedWorkInstruction.getWorkExecution().getHistoryDispatchTime());
                TestCase.assertFalse(updatedWorkInstruction.getWorkExecution().getEcStateDispatch());
            }
        };
        template.initAndExecute();
    }

    // Moves container 1 onto vessel TESTVSL (location type 'V'), marks WI 1 as DSCH with ECPRM1
    // VS_LOAD at "0", and expects the dispatch checks to reject the instruction with the vessel
    // message. Beforehand, CHE 701 is turned into a REQUIRE_HANDLER RMG and set WORKING.
    @Test
    public void testDispatchContainerOnVessel() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();

                // VS_LOAD is written before any dispatch in this template, so the check reads "0".
                DomainObjectHandlerTestUtil.setSharedParameterValue(
                        context, "ECPRM1", EcParameter.VS_LOAD.getLiteral(), "0");

                final Dispatcher dispatcher = new Dispatcher(context);

                // Binds container 1 and WI 1 into a planned move first. The later CHE, position
                // and move-kind updates edit the objects this call prepared.
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "050882", WI_1_KEY_HOLDER, "303A16.A", context);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), context);
                TestCase.assertNotNull(che);
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // Kind and operating mode are stored as the enum ordinal boxed as a long, the same
                // encoding the other CHE updates in this class use.
                map.put(CheBizMetafield.CHE_KIND, (long) CheKind.RMG.ordinal());
                map.put(CheBizMetafield.CHE_OPERATING_MODE, (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                DomainModelTestUtil.update(CheNaturalKey.get("701"), map, context);

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, context);
                TestCase.assertNotNull(container);
                Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                // Only the container's position object is updated. LOC_TYPE 'V' with LOC_ID
                // TESTVSL puts it on that vessel.
                mapC.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                mapC.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

                Map<MetafieldId, Object> map2 = new HashMap<MetafieldId, Object>();
                map2.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
                DomainModelTestUtil.update(WI_1_KEY_HOLDER, map2, context);

                //--Dispatch validation must reject a work instruction whose container is on a vessel.

                new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            // Uses the overload that checks the instruction's own slots. The
                            // expected message has no "java.lang.IllegalStateException: " prefix,
                            // unlike the destination checks in testDetermineWorkAssignmentAsc,
                            // which expect the rewrapped form.
                            determineWorkAssignment(dispatcher, che, workInstruction, context);
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            // -1599022048 is the key of WI_1_KEY_HOLDER, the instruction under
                            // test.
                            TestCase.assertEquals("WorkInstruction >-1599022048< is on vessel PLANNED", ise.getMessage());
                        }
                    }

                }.initAndExecute();
            }
        };
        template.initAndExecute();

    }

    // Dispatches WI 1 and WI 2 together to non-automated CHE 151, which the AEMS order processor
    // does not treat as an ASC. The test expects one assignment in INITIAL status holding both
    // instructions. The order of the returned instructions is not assumed; the keys are compared
    // by containment.
    @Test
    public void testDispatchToNonAsc() {
        final CheNaturalKey cheNaturalKey = CheNaturalKey.get("151");
        final IKeyHolder<WorkInstruction> keyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
        final IKeyHolder<WorkInstruction> keyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            /* This method should contain the actual test code to be run. */
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                final IEcn4Context context = inBootstrap.getContext();
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
                TestCase.assertNotNull(che);
                // Unlike testDispatchToAsc, which expects the assignment COMPLETED, this non-ASC
                // case expects it to stay INITIAL after the dispatch.
                TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));
                TestCase.assertFalse("Che should not be an ASC since we do no want to test interactions with local AEMS",
                        ((AemsManager)context.getAscService()).getOrderProcessor().isAsc(che));

                che.getECState().setCheStatusEnum(CheStatus.WORKING);

                // No assignment exists before the dispatch, so getFirstDomainObject afterwards can
                // only return the one this dispatch created.
                List<WorkAssignment> noWorkAssignments = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkAssignment.class, context);
                TestCase.assertEquals(0, noWorkAssignments.size());

                Dispatcher dispatcher = new Dispatcher(context);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(keyHolder1);
                keyHolders.add(keyHolder2);
                // The five-argument overload is used, without explicit positions; the last
                // argument is Boolean.valueOf(false).
                dispatcher.dispatchWorkInstructions(cheNaturalKey, false, keyHolders, null,
                        Boolean.valueOf(false));

                final WorkAssignment newWorkAssignment = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkAssignment.class, context);
                TestCase.assertNotNull(newWorkAssignment);
                TestCase.assertEquals(cheNaturalKey, newWorkAssignment.getChe().getNaturalKey());
                TestCase.assertEquals(WorkAssignmentStatus.INITIAL, newWorkAssignment.getStatusEnum());

                // The assignment's instructions are read inside runReadAction, like the other
                // reads of assignment contents after a dispatch in this class.
                List<WorkInstruction> workInstructions = context.runReadAction(new Callable<List<WorkInstruction>>() {
                    @Override
                    public List<WorkInstruction> call() {
                        return newWorkAssignment.getWorkInstructions(context);
                    }
                });

                // Elements 0 and 1 are read before the size assertion below. A list with fewer
                // than two entries therefore ends the test with IndexOutOfBoundsException rather
                // than the assertEquals message.
                IKeyHolder<WorkInstruction> foundWINaturalkey1 = workInstructions.get(0).getKeyHolder();
                IKeyHolder<WorkInstruction> foundWINaturalkey2 = workInstructions.get(1).getKeyHolder();
                List<IKeyHolder<WorkInstruction>> foundWINaturalKeys = Arrays.asList(foundWINaturalkey1, foundWINaturalkey2);

                TestCase.assertEquals(2, workInstructions.size());
                TestCase.assertTrue(foundWINaturalKeys.contains(keyHolder1));
                TestCase.assertTrue(foundWINaturalKeys.contains(keyHolder2));
            }
        };
        template.initAndExecute();
    }

    // Writes raw MOVE_STAGE 5 to WI 1's work execution through the metafield, then dispatches WI 1
    // alone to CHE 151. The single instruction of the new INITIAL assignment must report
    // FETCH_UNDERWAY.
    @Test
    public void testDispatchOnFetchUnderWay() {
        final CheNaturalKey cheNaturalKey = CheNaturalKey.get("151");
        final IKeyHolder<WorkInstruction> keyHolder = WorkInstructionKeyHolder.get(-1599022048L);

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            /* This method should contain the actual test code to be run. */
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                final IEcn4Context context = inBootstrap.getContext();
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
                TestCase.assertNotNull(che);
                che.getECState().setCheStatusEnum(CheStatus.WORKING);

                // The same no-assignment precondition as in testDispatchToNonAsc lets
                // getFirstDomainObject identify the new assignment afterwards.
                List<WorkAssignment> noWorkAssignments = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkAssignment.class, context);
                TestCase.assertEquals(0, noWorkAssignments.size());

                Dispatcher dispatcher = new Dispatcher(context);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), context);
                TestCase.assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // The stage is written as a raw long through the metafield rather than through
                // setMoveStageEnum. The assertion later reads it back as an enum through
                // getMoveStageEnum.
                DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE,
                        Long.valueOf(5L)), context);

                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(keyHolder);
                dispatcher.dispatchWorkInstructions(cheNaturalKey, false, keyHolders, null,
                        Boolean.valueOf(false));

                final WorkAssignment newWorkAssignment = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkAssignment.class, context);
                TestCase.assertNotNull(newWorkAssignment);
                TestCase.assertEquals(cheNaturalKey, newWorkAssignment.getChe().getNaturalKey());
                TestCase.assertEquals(WorkAssignmentStatus.INITIAL, newWorkAssignment.getStatusEnum());

                List<WorkInstruction> workInstructions = context.runReadAction(new Callable<List<WorkInstruction>>() {
                    @Override
                    public List<WorkInstruction> call() {
                        return newWorkAssignment.getWorkInstructions(context);
                    }
                });

                WorkInstruction workInstruction1 = workInstructions.get(0);

                TestCase.assertEquals("WorkExecution move stage should be fetch under way", workInstruction1.getWorkExecution().getMoveStageEnum(),
                        WorkExecutionMoveStage.FETCH_UNDERWAY);

                IKeyHolder<WorkInstruction> foundWINaturalKey1 = workInstruction1.getKeyHolder();
                List<IKeyHolder<WorkInstruction>> foundWINaturalKeys = Arrays.asList(foundWINaturalKey1);

                TestCase.assertEquals(1, workInstructions.size());
                TestCase.assertTrue(foundWINaturalKeys.contains(keyHolder));
            }
        };
        template.initAndExecute();
    }

    // Caps non-automated CHE 720 (raw CHE_KIND 3, MAXIMUM_WEIGHT 21000) at 8 dispatched jobs.
    // Eight instructions dispatch into one INITIAL assignment. Dispatching the same eight plus
    // WORK_INSTRUCTION_KEY_HOLDER_10 then fails with the "reached maximum of 8" text: an
    // assignment already holding 8 cannot grow to 9.
    @Test
    public void testDoMaxAllowedDispatchesCheckWithExistingWorkAssignment() {
        final CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            /* This method should contain the actual test code to be run. */
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                final IEcn4Context context = inBootstrap.getContext();
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
                TestCase.assertNotNull(che);

                // CHE_KIND is written as raw 3. The assertions confirm it reads back as 3 and is
                // not automated equipment, so the dispatch stays on the non-ASC path.
                Map<MetafieldId, Long> cheMetaFieldMap = new HashMap<MetafieldId, Long>();
                cheMetaFieldMap.put(CheBizMetafield.CHE_KIND, 3L);
                cheMetaFieldMap.put(CheBizMetafield.MAXIMUM_WEIGHT, 21000L);
                DomainModelTestUtil.update(che, cheMetaFieldMap, context);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(3L, che.getCheKind().longValue());
                TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));

                che.getECState().setCheStatusEnum(CheStatus.WORKING);

                List<WorkAssignment> noWorkAssignments = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkAssignment.class, context);
                TestCase.assertEquals(0, noWorkAssignments.size());

                Dispatcher dispatcher = new Dispatcher(context);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();

                // Create the additional containers and work instructions to dispatch
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904, 4, 1, ContainerNaturalKey.get("TEST0000004"), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905, 5, 1, ContainerNaturalKey.get("TEST0000005"), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906, 6, 1, ContainerNaturalKey.get("TEST0000006"), "338C13.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907, 7, 1, ContainerNaturalKey.get("TEST0000007"), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9908, 8, 1, ContainerNaturalKey.get("TEST0000008"), "338C11.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9909, 9, 1, ContainerNaturalKey.get("TEST0000009"), "338C10.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9910, 9, 1, ContainerNaturalKey.get("TEST0000010"), "338C09.A");

                // With the fixture pair _2 and _3 the list holds eight instructions, exactly the
                // limit the expected message names.
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_2);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_3);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_4);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_5);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_6);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_7);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_8);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_9);


               // First dispatch: eight instructions to a CHE without an assignment, expected to
               // pass.
               dispatcher.dispatchWorkInstructions(cheNaturalKey, false, keyHolders, null,
                        Boolean.valueOf(false));

                final WorkAssignment newWorkAssignment = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkAssignment.class, context);
                TestCase.assertNotNull(newWorkAssignment);
                TestCase.assertEquals(cheNaturalKey, newWorkAssignment.getChe().getNaturalKey());
                TestCase.assertEquals(WorkAssignmentStatus.INITIAL, newWorkAssignment.getStatusEnum());

                List<WorkInstruction> workInstructions = context.runReadAction(new Callable<List<WorkInstruction>>() {
                    @Override
                    public List<WorkInstruction> call() {
                        return newWorkAssignment.getWorkInstructions(context);
                    }
                });

                IKeyHolder<WorkInstruction> foundWINaturalkey1 = workInstructions.get(0).getKeyHolder();
                IKeyHolder<WorkInstruction> foundWINaturalkey2 = workInstructions.get(1).getKeyHolder();  
                IKeyHolder<WorkInstruction> foundWINaturalkey3 = workInstructions.get(2).getKeyHolder();
                IKeyHolder<WorkInstruction> foundWINaturalkey4 = workInstructions.get(3).getKeyHolder();
                IKeyHolder<WorkInstruction> foundWINaturalkey5 = workInstructions.get(4).getKeyHolder();
                IKeyHolder<WorkInstruction> foundWINaturalkey6 = workInstructions.get(5).getKeyHolder();  
                IKeyHolder<WorkInstruction> foundWINaturalkey7 = workInstructions.get(6).getKeyHolder();
                IKeyHolder<WorkInstruction> foundWINaturalkey8 = workInstructions.get(7).getKeyHolder();

                List<IKeyHolder<WorkInstruction>> foundWINaturalKeys
                        = Arrays.asList(foundWINaturalkey1, foundWINaturalkey2, foundWINaturalkey3,
                    foundWINaturalkey4, foundWINaturalkey5, foundWINaturalkey6, foundWINaturalkey7, foundWINaturalkey8);

                // Eight instructions in one assignment, and _10 absent, confirm the first dispatch
                // took exactly the list given.
                TestCase.assertEquals(8, workInstructions.size());

                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_2));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_3));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_4));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_5));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_6));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_7));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_8));
                TestCase.assertTrue(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_9));
                TestCase.assertFalse(foundWINaturalKeys.contains(WORK_INSTRUCTION_KEY_HOLDER_10));

                // One more WI exceeds the maximum, so the dispatch should be rejected.
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_10);

                String errMessage = null;
                try {
                    // Repeats the eight keys already assigned plus the new one, so the limit check
                    // sees nine jobs for CHE 720.
                    dispatcher.dispatchWorkInstructions(cheNaturalKey, false, keyHolders, null,
                            Boolean.valueOf(false));
                    TestCase.fail("Should not have passed dispatch validation");
                } catch (Throwable e) {
                    // The validation text is read from the cause of the thrown exception, so the
                    // dispatch error is expected to wrap the message rather than carry it itself.
                    errMessage = e.getCause().getMessage();
                }
                TestCase.assertNotNull(errMessage);
                // Both max-dispatch tests expect this same text, whether or not the CHE already
                // has an assignment.
                TestCase.assertTrue(errMessage.contains("reached maximum of 8 dispatched jobs at a time."));
            }
        };
        template.initAndExecute();
    }

    // Same CHE setup without the first dispatch. All nine instructions go in one call to a CHE
    // with no assignment, and the call must fail with the same "reached maximum of 8" text, so the
    // limit also applies to a single request.
    @Test
    public void testDoMaxAllowedDispatchesCheckWithOutExistingWorkAssignment() {
        final CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            /* This method should contain the actual test code to be run. */
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                final IEcn4Context context = inBootstrap.getContext();
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
                TestCase.assertNotNull(che);
                // Only CHE_KIND is set here; MAXIMUM_WEIGHT keeps its fixture value.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.CHE_KIND,
                        Long.valueOf(3L)), context);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(3L, che.getCheKind().longValue());
                TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));

                che.getECState().setCheStatusEnum(CheStatus.WORKING);

                List<WorkAssignment> noWorkAssignments = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkAssignment.class, context);
                TestCase.assertEquals(0, noWorkAssignments.size());

                Dispatcher dispatcher = new Dispatcher(context);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();

                // Create the additional containers and work instructions to dispatch
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904, 4, 1, ContainerNaturalKey.get("TEST0000004"), "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9905, 5, 1, ContainerNaturalKey.get("TEST0000005"), "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9906, 6, 1, ContainerNaturalKey.get("TEST0000006"), "338C13.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9907, 7, 1, ContainerNaturalKey.get("TEST0000007"), "338C12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9908, 8, 1, ContainerNaturalKey.get("TEST0000008"), "338C11.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9909, 9, 1, ContainerNaturalKey.get("TEST0000009"), "338C10.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9910, 9, 1, ContainerNaturalKey.get("TEST0000010"), "338C09.A");

                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_2);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_3);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_4);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_5);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_6);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_7);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_8);
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_9);

                // Nine WIs in a single dispatch exceed the maximum, so the dispatch should be rejected
                keyHolders.add(WORK_INSTRUCTION_KEY_HOLDER_10);

                String errMessage = null;
                try {
                    // Nine keys in one call: 9 is over the limit of 8, and no earlier assignment
                    // is involved.
                    dispatcher.dispatchWorkInstructions(cheNaturalKey, false, keyHolders, null,
                            Boolean.valueOf(false));
                    TestCase.fail("Should not have passed dispatch validation");
                } catch (Throwable e) {
                    errMessage = e.getCause().getMessage();
                }
                TestCase.assertNotNull(errMessage);
                TestCase.assertTrue(errMessage.contains("reached maximum of 8 dispatched jobs at a time."));
            }
        };
        template.initAndExecute();
    }



	// Checks the combined weight of containers dispatched together against the CHE capacity. Three
	// forks get MAXIMUM_WEIGHT 400, which the expected message reports as 40000 kg. Pairs
	// totalling 40001, 40000 and 39999 kg go to CHEs 150, 151 and 720, and only the first is
	// rejected, so a total equal to the capacity is allowed.
	@Test
	public void testCheLiftCapacityDispatch() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();
				prepareForks(context, CHE_150_NK, CHE_151_NK, CHE_720_NK);

				//Test assignment dispatch when weight of all wis in assignment is more than CHE's maximum weight by 1
				assertMoreThanWeightDiffAllowed(context);

				//Test assignment dispatch when weight of all wis in assignment equals to CHE's maximum weight
				assertEqualsToWeightDiffAllowed(context);

				//Test assignment dispatch when weight of all wis in assignment less than CHE's maximum weight
				assertLessThanWeightDiffAllowed(context);
			}

			// Prepares each CHE in turn. It must be neither automated nor an ASC; it is then set
			// WORKING, given MAXIMUM_WEIGHT 400 and converted to FORK, so the weight is written
			// before the kind changes.
			private void prepareForks(IEcn4Context inContext, CheNaturalKey... inCheNaturalKeys) {
				for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
					TestCase.assertNotNull(che);
					TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));
					TestCase.assertFalse("Che should not be an ASC since we do no want to test interactions with local AEMS", ((AemsManager)inContext.getAscService()).getOrderProcessor().isAsc(che));
					che.getECState().setCheStatusEnum(CheStatus.WORKING);
					DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.MAXIMUM_WEIGHT, 400L), inContext);
					DomainModelTestUtil.convertCheKind(cheNaturalKey, CheKind.FORK, inContext);
				}
			}

			// 20001 + 20000 = 40001 kg, one over the capacity. The dispatch to CHE 150 must throw
			// Ecn4Exception naming both containers, the total and the capacity.
			private void assertMoreThanWeightDiffAllowed(IEcn4Context inContext) {
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9904L, 4L, 1L, ContainerNaturalKey.get("TEST0000004"), "338C15.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9905L, 5L, 1L, ContainerNaturalKey.get("TEST0000005"), "338C14.A");

				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_4, 20001L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_5, 20000L);

				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				// The instruction list is built from the map's key set, an order HashMap does not
				// define.
				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);

				try {
					dispatcher.dispatchWorkInstructions(CHE_150_NK, false, wiKeys, null, false);
					TestCase.fail("CHE max capacity is failed");
				} catch (Ecn4Exception e) {
					// e.toString() puts the exception class name before the message.
					// assertContains checks a substring, so the prefix does not affect the match.
					DispatcherSaTestSuite.assertContains("Unable to lift Container(s) TEST0000004, TEST0000005 because weight 40001 kg exceeds CHE weight capacity 40000 kg", e.toString());
				}
			}

			// 20000 + 20000 = 40000 kg, exactly the capacity, dispatched to CHE 151. An
			// Ecn4Exception here fails the test.
			private void assertEqualsToWeightDiffAllowed(IEcn4Context inContext) {
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9906L, 6L, 1L, ContainerNaturalKey.get("TEST0000006"), "338C13.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9907L, 7L, 1L, ContainerNaturalKey.get("TEST0000007"), "338C12.A");

				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_6, 20000L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_7, 20000L);

				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);

				try {
					WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_151_NK, false, wiKeys, null, false);
					TestCase.assertNotNull(workAssignment);
				} catch (Ecn4Exception e) {
					TestCase.fail("CHE max capacity is failed");
				}
			}

			// 20000 + 19999 = 39999 kg, below the capacity, dispatched to CHE 720.
			private void assertLessThanWeightDiffAllowed(IEcn4Context inContext) {
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9908L, 8L, 1L, ContainerNaturalKey.get("TEST0000008"), "338C11.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9909L, 9L, 1L, ContainerNaturalKey.get("TEST0000009"), "338C10.A");

				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_8, 20000L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_9, 19999L);

				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);

				try {
					WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_720_NK, false, wiKeys, null, false);
					TestCase.assertNotNull(workAssignment);
				} catch (Ecn4Exception e) {
					TestCase.fail("CHE max capacity is failed");
				}
			}

			// Writes each weight onto the container of the instruction named by the key, so the
			// weight check reads container WEIGHT values. Each instruction and its container must
			// exist, which the non-null assertions guard.
			private void assertWIAndContainer(Map<IKeyHolder<WorkInstruction>, Long> inWorkInstructionIKeyAndUnitWeightMap, IEcn4Context inContext) {
				for (Map.Entry<IKeyHolder<WorkInstruction>, Long> keyWeightSet : inWorkInstructionIKeyAndUnitWeightMap.entrySet()) {
					IKeyHolder<WorkInstruction> workInstructionIKeyHolder = keyWeightSet.getKey();
					Long containerWeight = keyWeightSet.getValue();

					WorkInstruction instruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionIKeyHolder.getKey(),
							inContext);
					TestCase.assertNotNull(instruction);

					Container container = instruction.getContainer();
					TestCase.assertNotNull(container);
					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, containerWeight), inContext);
				}
			}
		};
		template.initAndExecute();
	}

	// Checks the capacity against a container that must first be moved off the one to be fetched.
	// Container 1 sits at 338C15.B over TEST0000004 at 338C15.A with 40001 kg, and the message
	// calls it the calculated rehandle. Rehandles of 40000 and 39999 kg over TEST0000006 and
	// TEST0000008 are accepted. The dispatched pairs weigh 40000 or 39999, so only the rehandle
	// can exceed the 40000 kg capacity.
	@Test
	public void testCheLiftCapacityOnDispatchAutoRehandle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();
				prepareForks(context, CHE_150_NK, CHE_151_NK, CHE_720_NK);

				//Test assignment dispatch when weight of the rehandle container is more than CHE's maximum weight by 1
				assertMoreThanWeightDiffAllowed(context);

				//Test assignment dispatch when weight of the rehandle container equals to CHE's maximum weight
				assertEqualsToWeightDiffAllowed(context);

				//Test assignment dispatch when weight of the rehandle container is less than CHE's maximum weight
				assertLessThanWeightDiffAllowed(context);
			}

			// Same preparation as the plain lift-capacity test: non-automated, non-ASC, WORKING,
			// MAXIMUM_WEIGHT 400, then FORK.
			private void prepareForks(IEcn4Context inContext, CheNaturalKey... inCheNaturalKeys) {
				for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
					TestCase.assertNotNull(che);
					TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));
					TestCase.assertFalse("Che should not be an ASC since we do no want to test interactions with local AEMS", ((AemsManager)inContext.getAscService()).getOrderProcessor().isAsc(che));
					che.getECState().setCheStatusEnum(CheStatus.WORKING);
					DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.MAXIMUM_WEIGHT, 400L), inContext);
					DomainModelTestUtil.convertCheKind(cheNaturalKey, CheKind.FORK, inContext);
				}
			}

			// First case: a rehandle one kilogram over capacity sits above the first dispatched
			// container, while the pair itself totals exactly the capacity.
			private void assertMoreThanWeightDiffAllowed(IEcn4Context inContext) {
				// The rehandle is positioned and weighed before the instructions are created, so
				// TEST0000004 is created at 338C15.A with container 1 already at 338C15.B.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "338C15.B", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, 40001L), inContext);

				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9904L, 4L, 1L, ContainerNaturalKey.get("TEST0000004"), "338C15.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9905L, 5L, 1L, ContainerNaturalKey.get("TEST0000005"), "338C14.A");

				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_4, 20000L);
				// 20000 + 20000 = 40000 kg for the pair, equal to capacity, which leaves the 40001
				// kg rehandle as the only excess.
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_5, 20000L);

				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);

				try {
					dispatcher.dispatchWorkInstructions(CHE_150_NK, false, wiKeys, null, false);
					TestCase.fail("CHE max capacity is failed");
				} catch (Ecn4Exception e) {
					// The expected message names TEST0000004 and rehandle TEST0000001 but not
					// TEST0000005, whose slot 338C14.A has nothing placed above it.
					DispatcherSaTestSuite.assertContains("Cannot lift Container TEST0000004, because its calculated rehandle Container TEST0000001 weight 40001 kg exceeds CHE weight capacity 40000 kg", e.toString());
				}
			}

			// A rehandle of exactly 40000 kg over TEST0000006; the dispatch to CHE 151 must
			// succeed.
			private void assertEqualsToWeightDiffAllowed(IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "338C13.B", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, 40000L), inContext);

				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9906L, 6L, 1L, ContainerNaturalKey.get("TEST0000006"), "338C13.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9907L, 7L, 1L, ContainerNaturalKey.get("TEST0000007"), "338C12.A");

				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_6, 20000L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_7, 20000L);

				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);

				try {
					WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_151_NK, false, wiKeys, null, false);
					TestCase.assertNotNull(workAssignment);
				} catch (Ecn4Exception e) {
					TestCase.fail("CHE max capacity is failed");
				}
			}

			// A rehandle of 39999 kg over TEST0000008; the dispatch to CHE 720 must succeed.
			private void assertLessThanWeightDiffAllowed(IEcn4Context inContext) {
				DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "338C11.B", inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_3_NATURAL_KEY, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, 39999L), inContext);

				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9908L, 8L, 1L, ContainerNaturalKey.get("TEST0000008"), "338C11.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9909L, 9L, 1L, ContainerNaturalKey.get("TEST0000009"), "338C10.A");

				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<IKeyHolder<WorkInstruction>, Long>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_8, 20000L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_9, 19999L);

				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);

				try {
					WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_720_NK, false, wiKeys, null, false);
					TestCase.assertNotNull(workAssignment);
				} catch (Ecn4Exception e) {
					TestCase.fail("CHE max capacity is failed");
				}
			}

			// Same helper as in the plain lift-capacity test: writes each container weight by
			// instruction key.
			private void assertWIAndContainer(Map<IKeyHolder<WorkInstruction>, Long> inWorkInstructionIKeyAndUnitWeightMap, IEcn4Context inContext) {
				for (Map.Entry<IKeyHolder<WorkInstruction>, Long> keyWeightSet : inWorkInstructionIKeyAndUnitWeightMap.entrySet()) {
					IKeyHolder<WorkInstruction> workInstructionIKeyHolder = keyWeightSet.getKey();
					Long containerWeight = keyWeightSet.getValue();

					WorkInstruction instruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionIKeyHolder.getKey(),
							inContext);
					TestCase.assertNotNull(instruction);

					Container container = instruction.getContainer();
					TestCase.assertNotNull(container);
					DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, containerWeight), inContext);
				}
			}
		};
		template.initAndExecute();
	}
	// Dispatches WI 1 to fork CHE 150 after turning it into a DLVR move for truck TRKLIC1 and
	// mapping it onto TBD unit TBD_000051. That unit's minimum safe weight is 20001.0 kg, while
	// the CHE's MAXIMUM_WEIGHT is 200. The dispatch must return an assignment; any Ecn4Exception
	// propagates out of execute.
	@Test
	public void testCheLiftCapacityTBDDispatchWithEDO() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {

				IEcn4Context context = inBootstrap.getContext();

				// 1. Prepare FORKs for test: set style to FORK, set status to WORKING
				prepareForks(context, CHE_150_NK);
				// The TBD unit is prepared before the instruction is changed and mapped onto it.
				prepareTBD(context);

				prepareDeliveryWI(context);

				// 2. Map the delivery work instruction's container onto the TBD unit
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), context);
				TestCase.assertNotNull(workInstruction);

				// No method of this name is declared in this anonymous template, so the call
				// reaches the enclosing class's private mapWorkInstructionToTbdUnit.
				mapWorkInstructionToTbdUnit(workInstruction, _tbdUnitNaturalKey1, context);

				// 3. Dispatch succeeds and yields a work assignment
				assertMoreThanWeightDiffAllowed(context);
			}

			// Unlike the other lift tests, MAXIMUM_WEIGHT is 200 here, written through a map typed
			// MetafieldId to Object.
			private void prepareForks(IEcn4Context inContext, CheNaturalKey... inCheNaturalKeys) {
				for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
					TestCase.assertNotNull(che);
					TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));
					TestCase.assertFalse("Che should not be an ASC since we do no want to test interactions with local AEMS", ((AemsManager)inContext.getAscService()).getOrderProcessor().isAsc(che));
					che.getECState().setCheStatusEnum(CheStatus.WORKING);
					DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.MAXIMUM_WEIGHT, 200L), inContext);
					DomainModelTestUtil.convertCheKind(cheNaturalKey, CheKind.FORK, inContext);
				}
			}

			// Dispatches only WI 1 and asserts that an assignment comes back; no weights are
			// compared in this method.
			private void assertMoreThanWeightDiffAllowed(IEcn4Context inContext) throws Ecn4Exception {
				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(WI_1_KEY_HOLDER);
				Dispatcher dispatcher = new Dispatcher(inContext);
				WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_150_NK, false, wiKeys, null, false);

				TestCase.assertNotNull(workAssignment);
			}

			// LOC_SLOT, move kind DLVR and gate truck license go through one update. The PLANNED
			// stage is then set directly on the live work execution.
			private void prepareDeliveryWI(IEcn4Context inContext) {
				Map<MetafieldId, Object> wiValues = new HashMap<>();
				wiValues.put(WorkInstructionBizMetafield.LOC_SLOT, "303A16.A");
				wiValues.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name());
				wiValues.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRKLIC1");
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DomainModelTestUtil.update(workInstruction, wiValues, inContext);
				workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
			}

			// TBDU_MIN_SAFE_WEIGHT_KG is written as a double (20001.0), unlike the long container
			// weights elsewhere. The line operator and serial ranges go in the same update.
			private void prepareTBD(IEcn4Context inContext) {
				Map<MetafieldId, Object> map = new HashMap<>();
				map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, "MSC");
				map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
				map.put(TbdUnitBizMetafield.TBDU_MIN_SAFE_WEIGHT_KG, 20001.0d);

				DomainModelTestUtil.update(_tbdUnitNaturalKey1, map, inContext);
			}
		};
		template.initAndExecute();
	}

	// Checks the weight-difference limit for two containers dispatched together. Each fork gets
	// TWIN_DIFF_WGT_ALLOWANCE 10, which the expected message shows as a threshold of about 1000
	// kg. Differences of 1001 (3001 - 2000), 1000 and 999 kg go to CHEs 150, 151 and 720, and only
	// 1001 is rejected.
	@Test
	public void testCheUnitWeightDifferenceAllowed() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();

				// 1. Prepare FORKs for test: set style to FORK, set status to WORKING
				prepareForks(context, CHE_150_NK, CHE_151_NK, CHE_720_NK);
				// 2. Create work instructions and containers
				// 3. Set WI and Container 4 to 3001 kg
				// 4. Set WI and Container 5 to 2000 kg
				// 5. Dispatch fails due to weight difference threshold exceeded
	        	assertMoreThanWeightDiffAllowed(context);

				// 6. Create work instructions and containers
				// 7. Set WI and Container 6 to 3000 kg
				// 8. Set WI and Container 7 to 2000 kg
				// 9. Succeed due to weight difference not exceeded
				assertEqualsToWeightDiffAllowed(context);

				// 10. Create work instructions and containers
				// 11. Set WI and Container 8 to 2999 kg
				// 12. Set WI and Container 9 to 2000 kg
				// 13. Succeed due to weight difference threshold not exceeded
				assertLessThanWeightDiffAllowed(context);
			}

			// Only TWIN_DIFF_WGT_ALLOWANCE is set here; MAXIMUM_WEIGHT keeps its fixture value
			// when the kind becomes FORK.
			private void prepareForks(IEcn4Context inContext, CheNaturalKey... inCheNaturalKeys) {
				for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
					TestCase.assertNotNull(che);
					TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));
					TestCase.assertFalse("Che should not be an ASC since we do no want to test interactions with local AEMS", ((AemsManager)inContext.getAscService()).getOrderProcessor().isAsc(che));
					che.getECState().setCheStatusEnum(CheStatus.WORKING);
					DomainModelTestUtil.update(che, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_DIFF_WGT_ALLOWANCE, 10L), inContext);
					DomainModelTestUtil.convertCheKind(cheNaturalKey, CheKind.FORK, inContext);
				}
			}

			// 3001 - 2000 = 1001 kg, above the threshold, so the dispatch to CHE 150 must throw
			// Ecn4Exception.
			private void assertMoreThanWeightDiffAllowed(IEcn4Context inContext) {
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
					9904L,
					4L,
					1L,
					ContainerNaturalKey.get("TEST0000004"),
					"338C15.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
					9905L,
					5L,
					1L,
					ContainerNaturalKey.get("TEST0000005"),
					"338C14.A");
				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_4, 3001L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_5, 2000L);
				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);
				try {
					dispatcher.dispatchWorkInstructions(CHE_150_NK, false, wiKeys, null, false);
					TestCase.fail("CHE max unit wait difference allowed is failed");
				}
				catch (Ecn4Exception e) {
					// The expected text pins the floating-point rendering of the threshold,
					// 999.99999999999977 with a 1.7E-13 tolerance, so any change in how the
					// threshold is computed or printed breaks the match. The message is read with
					// getMessage().
					assertContains("Unable to dispatch Containers TEST0000004, TEST0000005 because weight difference 1001 kg exceeds weight difference threshold (999.99999999999977 \u00b1 1.7E-13) kg", e.getMessage());
				}
			}

			// 3000 - 2000 = 1000 kg sits on the threshold and must still dispatch to CHE 151.
			private void assertEqualsToWeightDiffAllowed(IEcn4Context inContext) {
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
					9906L,
					6L,
					1L,
					ContainerNaturalKey.get("TEST0000006"),
					"338C13.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
					9907L,
					7L,
					1L,
					ContainerNaturalKey.get("TEST0000007"),
					"338C12.A");
				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_6, 3000L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_7, 2000L);
				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);
				try {
					WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_151_NK, false, wiKeys, null, false);
					TestCase.assertNotNull(workAssignment);
				} catch (Ecn4Exception e) {
					TestCase.fail("CHE max unit wait difference allowed is failed");
				}
			}

			// 2999 - 2000 = 999 kg, below the threshold, dispatched to CHE 720.
			private void assertLessThanWeightDiffAllowed(IEcn4Context inContext) {
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
					9908L,
					8L,
					1L,
					ContainerNaturalKey.get("TEST0000008"),
					"338C11.A");
				WorkFlowTestUtil.createContainerAndWorkInstruction(inContext,
					9909L,
					9L,
					1L,
					ContainerNaturalKey.get("TEST0000009"),
					"338C10.A");
				Map<IKeyHolder<WorkInstruction>, Long> wiKeyAndWeightMap = new HashMap<>(2);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_8, 2999L);
				wiKeyAndWeightMap.put(WORK_INSTRUCTION_KEY_HOLDER_9, 2000L);
				assertWIAndContainer(wiKeyAndWeightMap, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = Lists.newArrayList(wiKeyAndWeightMap.keySet());
				Dispatcher dispatcher = new Dispatcher(inContext);
				try {
					WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(CHE_720_NK, false, wiKeys, null, false);
					TestCase.assertNotNull(workAssignment);
				} catch (Ecn4Exception e) {
					TestCase.fail("CHE max unit wait difference allowed is failed");
				}
			}

			// Writes each map value as the WEIGHT of that instruction's container, the values the
			// difference is computed from.
			private void assertWIAndContainer(Map<IKeyHolder<WorkInstruction>, Long> inWorkInstructionIKeyAndUnitWeightMap, IEcn4Context inContext) {

				for (Map.Entry<IKeyHolder<WorkInstruction>, Long> keyWeightSet : inWorkInstructionIKeyAndUnitWeightMap.entrySet()) {
					IKeyHolder<WorkInstruction> workInstructionIKeyHolder = keyWeightSet.getKey();
					Long containerWeight = keyWeightSet.getValue();
					WorkInstruction instruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						workInstructionIKeyHolder.getKey(),
						inContext);
					TestCase.assertNotNull(instruction);
					Container container = instruction.getContainer();
					TestCase.assertNotNull(container);
					DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.WEIGHT, containerWeight), inContext);
				}
			}
		};
		template.initAndExecute();
	}

	/**
	 * Dispatching an ASC to a container pair on an external truck is expected to fail
	 * without creating any work assignment.
	 */
    @Test(enabled = false)
    public void xtestDispatchAscToPairOnExternalTruckFailure() throws IOException {
        // Uses the DPWA_LOCAL_DBINTF configuration and the database reached through
        // AscDbTestHelper, because handleASCDispatchToSet writes a status row there before
        // dispatching. TestNG skips this test since enabled is false.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
              throws Exception {
                // detach container 1 from the truck
                IEcn4Context context = inBootstrap.getContext();
                Map<MetafieldId, Object> containerValues1 = new HashMap<>();
                // Writing null into CHASSIS and POSITION_ON_TRUCK clears the container's truck
                // link before container 2 and the move are set up.
                containerValues1.put(ContainerArgoBizMetafield.CHASSIS, null);
                containerValues1.put(ContainerArgoBizMetafield.POSITION_ON_TRUCK, null);
                DomainModelTestUtil.update(CONTAINER_1_NATURAL_KEY, containerValues1, context);
                    
                // position container 2 in the yard
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "M27F35.A", context);

                // prepare the move of container 1 with work instruction 1
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "M27F35.A", WI_1_KEY_HOLDER, "L27A01.A", context);

                // The work instruction has gate truck info
                DomainModelTestUtil.update(WI_1_KEY_HOLDER,
                  Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                    WorkInstructionMoveKind.DLVR.toString()), context);
                // WI 1 gets gate truck data, position "0" on truck TRKLIC1. The container is then
                // given the same truck license and position, so instruction and container refer to
                // the same truck.
                DomainModelTestUtil.update(WI_1_KEY_HOLDER,
                  Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "0"), context);
                DomainModelTestUtil.update(WI_1_KEY_HOLDER,
                  Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRKLIC1"), context);

                // Associate container 1 with the truck
                Map<MetafieldId, Object> containerValues2 = new HashMap<>();
                containerValues2.put(ContainerArgoBizMetafield.CHASSIS, null);
                containerValues2.put(ContainerArgoBizMetafield.POSITION_ON_TRUCK, "0");
                containerValues2.put(ContainerArgoBizMetafield.TRUCK_LICENSE, "TRKLIC1");
                DomainModelTestUtil.update(CONTAINER_1_NATURAL_KEY, containerValues2, context);
                // The container's position becomes L27A01.A, the second slot given to prepareMove
                // for WI 1.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "L27A01.A", context);

                // set the fetch state of the work instruction
                DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);

                // dispatch the ASC and capture the error message
                String errMsg = null;
                // Any Throwable from the dispatch is captured. The assertions then require a
                // message containing "Error preparing work assignment to dispatch" and an empty
                // WorkAssignment mapper, so the failed dispatch must leave no assignment behind.
                try {
                    handleASCDispatchToSet(context);
                  } catch (Throwable t) {
                      errMsg = t.getMessage();
                  }

                // Assert that the error indicates the correct problem
                TestCase.assertNotNull(errMsg);
                TestCase.assertTrue(errMsg.contains("Error preparing work assignment to dispatch"));

                // assert no work assignment was created
                IDomainObjectMapper<WorkAssignment> mapper = DomainModelTestUtil.getMapper(context, WorkAssignment.class);
                TestCase.assertEquals(0, mapper.getSize());

            }
        };
        cacheTemplate.initAndExecute();
    }


    /**
     * Tests the dispatch validation done by determineWorkAssignment.
     */
    @Test(enabled = false)
    public void xtestDetermineWorkAssignment() {
        // Runs a chain of dispatch-validation checks against one cache, after relocating the three
        // containers to 331A01.A, 332A01.A and 333A01.A. Each check changes the first
        // WorkInstruction, CHE 43 or other CHEs, and some restore slots or the carry CHE
        // afterwards, so the call order matters. TestNG skips this test since enabled is false.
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

            // CHE 43 is made UNAVAILABLE while the instruction is PLANNED. The checks must reject
            // it with the WORKING-state message.
            private void assertNonWorkingASC(@NotNull final Dispatcher inDispatcher,
                                             @NotNull final IEcn4Context inContext) {
                // The first work instruction in cache order; most later checks in this chain use
                // the same instruction.
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("43"), inContext);
                TestCase.assertNotNull(che);
                che.getCheECState().setCheStatusEnum(CheStatus.UNAVAILABLE);

                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            TestCase.assertEquals("Che >43< must be in WORKING state but is UNAVAILABLE", ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();
            }

            // A CARRY_READY instruction offered to automated CHE 43, now WORKING again, must be
            // rejected for that stage. The expected message is built from the instruction's
            // natural key.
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

            // Puts the instruction in CARRY_UNDERWAY with CHE 53, switched to SELF_COMPLETE, as
            // its carry CHE, then offers it to CHE 43. The mismatch between the two CHEs must be
            // rejected. The carry CHE id is set back to 0 at the end, so later checks start
            // without one.
            private void assertBadCarryUnderway(@NotNull final Dispatcher inDispatcher,
                                                @NotNull final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, false);
                final Che carryChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("53"), inContext);
                TestCase.assertNotNull(carryChe);
                // Ecn4Util.setValue writes the private field _cheOperatingMode by name, with the
                // SELF_COMPLETE ordinal as a long, bypassing DomainModelTestUtil.update.
                Ecn4Util.setValue(carryChe, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
                workInstruction.getWorkExecution().setCarryCheId(carryChe.getCheId());

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("43"), inContext);
                TestCase.assertNotNull(che);
                // Guards the premise that CHE 43 is not the carry CHE.
                assertNotEquals(che.getCheId(), workInstruction.getWorkExecution().getCarryCheId());
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                            TestCase.fail("Should not have passed dispatch validation");
                        } catch (IllegalStateException ise) {
                            // The expected message spells out the first instruction's natural key
                            // literally.
                            TestCase.assertEquals("WorkInstruction >TEST0000001 yard-Admin 1 1< in move stage CARRY_UNDERWAY " +
                                    "cannot be dispatched to Che >43< (mismatch between Che >43< and work instruction's carry che Che >53<)", ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();
                // Reset to 0 so that assertDispatchCarryUnderway and the following checks do not
                // see CHE 53 as the carry CHE.
                workInstruction.getWorkExecution().setCarryCheId(0L);
            }

            // With CHE 43 as its own carry CHE, a FETCH_UNDERWAY instruction is still rejected as
            // being in an invalid stage.
            private void assertDispatchFetchUnderway(@NotNull final Dispatcher inDispatcher,
                                                     @NotNull final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.FETCH_UNDERWAY, false);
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
                            final String message =
                                String.format("WorkInstruction >%s< in invalid move stage FETCH_UNDERWAY",
                                    workInstruction.getNaturalKey());
                            TestCase.assertEquals(message, ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();
            }

            // Offers a CARRY_UNDERWAY instruction whose carry CHE differs from CHE 43. No
            // TestCase.fail follows the call, so the message is compared only when the checks
            // throw.
            private void assertDispatchCarryUnderway(@NotNull final Dispatcher inDispatcher,
                                                     @NotNull final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, false);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("43"), inContext);
                TestCase.assertNotNull(che);
                assertNotEquals(che.getCheId(), workInstruction.getWorkExecution().getCarryCheId());
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
                    @Override
                    protected void execute() throws Exception {
                        try {
                            determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                        } catch (IllegalStateException ise) {
                            // The expected text quotes the numbers 3 and 0 rather than natural
                            // keys; 0 is the value assertBadCarryUnderway reset the carry CHE id
                            // to.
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

            // Sets WI 1's destination to the slot its own container occupies, with CHE 43 as carry
            // CHE. The checks must report that destination as occupied by that container. The
            // original slot is restored afterwards.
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
                final String wiSlot = workInstruction.getLocSlot();
                // The destination change goes through the LOC_SLOT metafield, which is where
                // determineWorkAssignment reads the destination from.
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

                DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(
                    WorkInstructionBizMetafield.LOC_SLOT, wiSlot), inContext);
            }

            // Moves WI 1's container to L27A01 and expects the checks to pass with exactly one
            // assignment. The slot returned by updateContainerPosition is used to move the
            // container back.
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
                final String wiSlot = DomainModelTestUtil.updateContainerPosition(wiContainer.getNaturalKey(), "L27A01", inContext);

                // Succeeding here leaves an assignment for CHE 43; later checks that reset the CHE
                // start from that state.
                WorkAssignment[] assignments = determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                // The XOR is true only when exactly one slot is non-null, that is, exactly one of
                // a new or an existing assignment was found.
                TestCase.assertTrue("it found one WA", assignments[0] != null ^ assignments[1] != null);

                DomainModelTestUtil.updateContainerPosition(wiContainer.getNaturalKey(), wiSlot, inContext);
            }

            // Sets WI 1's destination to L27A01 and expects exactly one assignment, then restores
            // the saved slot.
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

            // Gives WI 2 the same container object as WI 1 by writing _containerRef, while WI 1 is
            // held by an ACCEPTED assignment on che1. Offering WI 2 to che2 must fail because the
            // container is already handled. Once that assignment is COMPLETED and stored, the same
            // dispatch must succeed.
            private void assertDoubleWorkAssignment(@NotNull final Dispatcher inDispatcher,
                                                    @NotNull final EcOperations inEcOperations,
                                                    @NotNull final IEcn4Context inContext)
                throws Ecn4Exception {

                // The first two instructions and the first two CHEs in cache order are used, so
                // the fixture must hold at least two of each.
                final List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkInstruction.class, inContext);
                final WorkInstruction workInstruction1 = workInstructions.get(0);
                final WorkInstruction workInstruction2 = workInstructions.get(1);

                final List<Che> ches = DomainObjectHandlerTestUtil.getAllDomainObjects(Che.class, inContext);
                final Che che1 = ches.get(0);
                final ResetOperations resetOperations = new ResetOperations(inContext);
                // Each CHE is reset with CheResetStyle.ABORT and an empty list, then set WORKING,
                // before the assignment is created.
                resetOperations.resetChe(che1, CheResetStyle.ABORT, ImmutableList.of());
                che1.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final Che che2 = ches.get(1);
                resetOperations.resetChe(che2, CheResetStyle.ABORT, ImmutableList.of());
                che2.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                // ACCEPTED is set in memory only. Unlike the later COMPLETED change, it is not
                // stored through updateWorkAssignment before the check.
                final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(che1.getNaturalKey(), workInstruction1.getKeyHolder(), inContext);
                workAssignment.setStatusEnum(WorkAssignmentStatus.ACCEPTED);
                // Writing the field by name shares WI 1's container object; assertSame confirms
                // the same reference, not just an equal key.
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

                TestCase.assertFalse("Che should not be an ASC since we have AEMS disabled in this test",
                    ((AemsManager) inContext.getAscService()).getOrderProcessor().isAsc(che2));

                // COMPLETED is stored through updateWorkAssignment before the retry. If the retry
                // is still rejected, its Ecn4Exception leaves the check.
                workAssignment.setStatusEnum(WorkAssignmentStatus.COMPLETED);
                updateWorkAssignment(workAssignment, inContext);
                final List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(workInstruction2.getKeyHolder());
                inDispatcher.dispatchWorkInstructions(che2.getNaturalKey(), false, keyHolders, null, false);
            }

            // WI 1's assignments are cleared and it is set PLANNED; an ACCEPTED assignment on che1
            // then blocks dispatching it to che2. After that assignment is REJECTED and stored,
            // che2 must get a new assignment in slot 0 that is not the rejected one.
            private void assertDoubleDispatchDifferentChe(@NotNull final Dispatcher inDispatcher,
                                                          @NotNull final EcOperations inEcOperations,
                                                          @NotNull final IEcn4Context inContext)
                throws Ecn4Exception {

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                // Both the CHE and the ITV assignment references are cleared, so assignments left
                // by earlier checks do not tie the instruction to a CHE.
                workInstruction.getWorkExecution().setCheWorkAssignment(null);
                workInstruction.getWorkExecution().setItvWorkAssignment(null);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

                final List<Che> ches = DomainObjectHandlerTestUtil.getAllDomainObjects(Che.class, inContext);
                final Che che1 = ches.get(0);
                final ResetOperations resetOperations = new ResetOperations(inContext);
                resetOperations.resetChe(che1, CheResetStyle.ABORT, ImmutableList.of());
                che1.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final Che che2 = ches.get(1);
                resetOperations.resetChe(che2, CheResetStyle.ABORT, ImmutableList.of());
                che2.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                // The blocking assignment belongs to che1 and holds the same instruction that is
                // then offered to che2.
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

                workAssignment.setStatusEnum(WorkAssignmentStatus.REJECTED);
                updateWorkAssignment(workAssignment, inContext);
                // Slot 0 is expected, so after the rejection the dispatcher makes a new assignment
                // instead of reusing the rejected one.
                final WorkAssignment[] workAssignments = determineWorkAssignment(inDispatcher, che2, workInstruction, inContext);
                TestCase.assertNotNull(workAssignments[0]);
                TestCase.assertNotSame(workAssignment, workAssignments[0]);
            }

            // Calls determineWorkAssignment twice for the same CHE and instruction. The first call
            // must create an assignment equal by key to the CHE's current one, reported in slot 0.
            // The second must report that same assignment as existing, in slot 1, and
            // getCurrentWorkAssignment must return the identical object both times.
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
                resetOperations.resetChe(che, CheResetStyle.ABORT, ImmutableList.of());
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                // The CHE's current assignment is read through runReadAction after each call, with
                // the same callable.
                final Callable<WorkAssignment> workAssignmentCallable = new Callable<WorkAssignment>() {
                    @Override
                    public WorkAssignment call() {
                        return che.getCurrentWorkAssignment(inContext);
                    }
                };

                // First call: nothing exists yet for this CHE after the reset, so a new assignment
                // is expected.
                final WorkAssignment[] firstAssignments = determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                final WorkAssignment firstWA = inContext.runReadAction(workAssignmentCallable);
                TestCase.assertTrue("1st array element is a new WA", firstWA.equalsByKey(firstAssignments[0]));
                TestCase.assertNull("other array element is null", firstAssignments[1]);

                // Second call with unchanged inputs: the assignment created by the first call is
                // expected back as existing.
                final WorkAssignment[] secondAssignments = determineWorkAssignment(inDispatcher, che, workInstruction, inContext);
                final WorkAssignment secondWA = inContext.runReadAction(workAssignmentCallable);
                TestCase.assertNull("other array element is null", secondAssignments[0]);
                TestCase.assertTrue("2nd array element is a reused WA", secondWA.equalsByKey(secondAssignments[1]));
                TestCase.assertSame(firstWA, secondWA);
            }

            // An ACCEPTED assignment of CHE 43 holding WI 1 must keep WI 2 from being dispatched
            // to that CHE. The message includes the assignment's key followed by its status.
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
                resetOperations.resetChe(che, CheResetStyle.ABORT, ImmutableList.of());
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                // The assignment is created for CHE 43 with WI 1 and marked ACCEPTED in memory
                // before WI 2 is offered.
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

            // Two assignments for CHE 54, one PENDING_REJECTION and one ACCEPTED, both created for
            // WI 1, must make any further dispatch to that CHE fail. The message reports the
            // count.
            private void assertMoreThanOneWI(@NotNull final Dispatcher inDispatcher, @NotNull final IEcn4Context inContext) {
                final List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.getAllDomainObjects(WorkInstruction.class, inContext);
                final WorkInstruction workInstruction1 = workInstructions.get(0);
                final WorkInstruction workInstruction2 = workInstructions.get(1);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("54"), inContext);
                TestCase.assertNotNull(che);
                che.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                // Both assignments come from createWorkAssignment for the same CHE and
                // instruction, giving the CHE two at once.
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
                            // The count "(2)" follows from the two assignments created above, so a
                            // PENDING_REJECTION assignment also counts as current here.
                            TestCase.assertEquals("Che >" + che.getNaturalKey() + "< has more than 1 (2) current work assignments and needs to be reset.",
                                ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();
            }

            // Turns the first instruction into a TBD-unit instruction by clearing its container
            // keys and copying TBD_000052's G_KEY and P_KEY into its TBD keys. Offering it to
            // automated CHE 43 must be rejected. Afterwards the container keys are restored and
            // the TBD keys cleared.
            private void assertDispatchWithoutWI(@NotNull final Dispatcher inDispatcher,
                                    @NotNull final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);

                // Change a CHE WI to TBD_WORK_INSTRUCTION
                final Container container = workInstruction.getContainer();
                // A different TBD unit from the _tbdUnitNaturalKey1 constant used by the rail and
                // lift tests.
                final TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD_000052"), inContext);
                TestCase.assertNotNull(tbdUnit);
                final Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
                // The TBD unit's own key values are copied into the instruction's TBD fields. The
                // following getContainer() null and getTbd() non-null checks confirm the switch
                // took effect.
                changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
                DomainModelTestUtil.update(workInstruction, changedValues, inContext);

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
                            // The expected message embeds che.toErrorString(), so the CHE is
                            // described the way the Dispatcher formats it.
                            final String message = String.format("Cannot dispatch a TBD unit >TBD_000052< to an automated %s", che.toErrorString());
                            TestCase.assertEquals(message, ise.getMessage());
                        }
                    }
                };
                loggingSuppressor.initAndExecute();

                // Change back to a CHE WI
                final Map<MetafieldId, Object> changedValues2 = new HashMap<MetafieldId, Object>();
                // The container's saved G_KEY and P_KEY are put back and the TBD keys nulled in
                // the same update.
                changedValues2.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues2.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getValue(XpsObjectSharedBizMetafield.P_KEY));
                changedValues2.put(WorkInstructionBizMetafield.TBD_PKEY, null);
                changedValues2.put(WorkInstructionBizMetafield.TBD_GKEY, null);
                DomainModelTestUtil.update(workInstruction, changedValues2, inContext);
                TestCase.assertNotNull(workInstruction.getContainer());
                TestCase.assertNull(workInstruction.getTbd());
            }
        };

        template.initAndExecute();
    }

    // Relocates the three fixture containers to 331A01.A, 332A01.A and 333A01.A, then checks two
    // destination rules against automated CHE 53. A destination already holding another container
    // and a destination above an empty slot must both be rejected.
    @Test
    public void testDetermineWorkAssignmentAsc() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                // The relocation places container 2 at 332A01.A, the slot
                // assertDestinationIsBlocked later uses as WI 1's destination.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "331A01.A", context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "332A01.A", context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "333A01.A", context);
                // Find an automated crane
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("53"), context);
                TestCase.assertNotNull(che);
                TestCase.assertTrue(CheKind.isAutomatedEquipment(che.getCheKind()));
                Dispatcher dispatcher = new Dispatcher(context);

                // Each check restores WI 1's LOC_SLOT at its end, so the second starts from the
                // original destination.
                assertDestinationIsBlocked(che, dispatcher, context);
                assertDestinationHanging(che, dispatcher, context);
            }

    private void assertLiftNotAvailable(
        @NotNull final Che inChe, @NotNull final Dispatcher inDispatcher, @NotNull final IEcn4Context inContext) {

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
        workInstruction.getWorkExecution().setCarryCheId(inChe.getCheId());
        inChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);

        final Container wiContainer = workInstruction.getContainer();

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

        String wiSlot = DomainModelTestUtil.updateContainerPosition(wiContainer.getNaturalKey(), "331A04.A", inContext);
        String otherSlot = DomainModelTestUtil.updateContainerPosition(otherContainer.getNaturalKey(), "331A04.B", inContext);

        LoggingSuppressor loggingSuppressor = new LoggingSuppressor(Dispatcher.class) {
            @Override
            protected void execute() throws Exception {
                try {
                    determineWorkAssignment(inDispatcher, inChe, workInstruction, "M27F05 ", "331A04 ", inContext);
                    TestCase.fail("Should not have passed dispatch validation");
                } catch (IllegalStateException ise) {
                    TestCase.assertEquals(
                        "java.lang.IllegalStateException: " + "WorkInstruction >" + workInstruction.toLogString() + "< " +
                            "cannot be dispatched to Che >53< (Container >" + wiContainer.getNaturalKey() +
                            "< at " + wiContainer.getLocSlot() + " covered by Container(s) >" +
                            otherContainer.getNaturalKey() + "<)", ise.getMessage());
                }
            }
        };
        loggingSuppressor.initAndExecute();

        DomainModelTestUtil.updateContainerPosition(wiContainer.getNaturalKey(), wiSlot, inContext);
        DomainModelTestUtil.updateContainerPosition(otherContainer.getNaturalKey(), otherSlot, inContext);
    }

    // Points WI 1's destination at TEST0000002's slot, 332A01.A after the relocation, and expects
    // the checks for CHE 53 to reject it as occupied by that container. The positions "332A01 "
    // and "331A01 " are passed unchanged to doDispatchChecks.
    private void assertDestinationIsBlocked(
        @NotNull final Che inChe, @NotNull final Dispatcher inDispatcher, @NotNull final IEcn4Context inContext) {

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        // PLANNED stage, CHE 53 as carry CHE and WORKING status are set so that only the
        // destination rule can reject the instruction.
        workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
        workInstruction.getWorkExecution().setCarryCheId(inChe.getCheId());
        inChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);

        Container wiContainer = workInstruction.getContainer();
        Container otherContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            ContainerNaturalKey.get("TEST0000002"), inContext);
        TestCase.assertNotNull(otherContainer);
        assertNotEquals(wiContainer.getKey(), otherContainer.getKey());

        String wiSlot = workInstruction.getLocSlot();
        // The destination is changed through the metafield; wiSlot keeps the original for the
        // rollback.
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
                    // The expected message starts with "java.lang.IllegalStateException: " because
                    // determineWorkAssignment rewraps the thrown exception and takes its
                    // toString() as the new message.
                    TestCase.assertEquals(
                        "java.lang.IllegalStateException: " + "WorkInstruction >" + workInstruction.toLogString() + "< " +
                            "cannot be dispatched to Che >53< (Destination " + workInstruction.getLocSlot() + " occupied " +
                            "by Container(s) >" + otherContainer.getNaturalKey() + "<)", ise.getMessage());
                }
            }
        };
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

        String wiSlot1 = workInstruction1.getLocSlot();

        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
        keyHolders.add(workInstruction1.getKeyHolder());
        inDispatcher.dispatchWorkInstructions(inChe.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "M27F05 ", "331A01 ");

        WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(workInstruction2);
        workInstruction2.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
        workInstruction2.getWorkExecution().setCarryCheId(inChe.getCheId());
        inChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);

        String wiSlot2 = workInstruction2.getLocSlot();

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

    // Sets WI 1's destination to 331A02.B. None of the relocated containers is in 331A02, and CHE
    // 53 must reject the destination as hanging.
    private void assertDestinationHanging(
        @NotNull final Che inChe, @NotNull final Dispatcher inDispatcher, @NotNull final IEcn4Context inContext) {

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        // Same preparation as in assertDestinationIsBlocked, so only the destination differs
        // between the two checks.
        workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
        workInstruction.getWorkExecution().setCarryCheId(inChe.getCheId());
        inChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);

        String wiSlot = workInstruction.getLocSlot();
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

    // Runs the same lift and destination situations with non-automated CHE 701, where each must
    // pass with exactly one assignment. In testDetermineWorkAssignmentAsc the occupied and hanging
    // destinations are rejected for automated CHE 53.
    @Test
    public void testDetermineWorkAssignmentNonAsc() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context context = inBootstrap.getContext();
                // The same relocation as the ASC test, so the slots compared in both tests hold
                // the same containers.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "331A01.A", context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "332A01.A", context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "333A01.A", context);
                // Find a non-automated crane
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), context);
                TestCase.assertNotNull(che);
                TestCase.assertFalse(CheKind.isAutomatedEquipment(che.getCheKind()));
                Dispatcher dispatcher = new Dispatcher(context);

                assertLiftUnavailable(che, dispatcher, context);
                assertDestinationBlocked(che, dispatcher, context);
                assertDestinationHanging(che, dispatcher, context);
            }

            // Destination 331A02.B, rejected as hanging for CHE 53, must pass for CHE 701.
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

                // Uses the overload that reads the instruction's slots, so the new LOC_SLOT is
                // what gets checked.
                WorkAssignment[] assignments = determineWorkAssignment(inDispatcher, inChe, workInstruction, inContext);
                TestCase.assertTrue("it found one WA", assignments[0] != null ^ assignments[1] != null);

                // Rollback
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, wiSlot), inContext);
            }

            // Sets the destination to the slot of another container, the first container whose key
            // differs from WI 1's. CHE 701 must still get exactly one assignment.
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
                TestCase.assertTrue("it found one WA", assignments[0] != null ^ assignments[1] != null);

                // Rollback
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, wiSlot), inContext);
            }

            // Prepares a new move for container 1 and WI 1, then puts that container at 331A04.A
            // with another container at 331A04.B. CHE 701 must still get one assignment. Both
            // containers are moved back to the slots updateContainerPosition returned.
            private void assertLiftUnavailable(
                @NotNull final Che inChe, @NotNull final Dispatcher inDispatcher, @NotNull final IEcn4Context inContext) {

                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "331A01.A", WI_1_KEY_HOLDER, "331A14.A", inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
                workInstruction.getWorkExecution().setCarryCheId(inChe.getCheId());
                inChe.getCheECState().setCheStatusEnum(CheStatus.WORKING);

                final Container wiContainer = workInstruction.getContainer();

                // Any container other than WI 1's will do; the filter compares keys only.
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
                TestCase.assertTrue("it found one WA", assignments[0] != null ^ assignments[1] != null);

                DomainModelTestUtil.updateContainerPosition(wiContainer.getNaturalKey(), wiSlot, inContext);
                DomainModelTestUtil.updateContainerPosition(otherContainer.getNaturalKey(), otherSlot, inContext);
            }
        };
        template.initAndExecute();
    }

	// A first instruction goes to one CHE and a second to another or the same CHE, each row of the
	// table running in its own HAS_OLD_WORK_ASSIGNMENTS template. For example, TwoWISameUnit with
	// truck 720 twice must fail, while TwoWISameUnit with truck 720 then straddle 724 must
	// succeed.
	@Test
	public void testDispatchFailOfUnitWith2WorkInstructions()
	{
		// 720 and 721 become trucks and 724 and 725 straddles in prepareEquipment.
		CheNaturalKey truck1 = CheNaturalKey.get("720");
		CheNaturalKey truck2 = CheNaturalKey.get("721");
		CheNaturalKey strad1 = CheNaturalKey.get("724");
		CheNaturalKey strad2 = CheNaturalKey.get("725");

		// Columns are: planned type, CHE for the first dispatch of WI 1, CHE for the second
		// dispatch, and whether the second must succeed. SingleWI rows succeed on any second CHE.
		// A second instruction on the same unit fails when the first truck is offered it again.
		// Different units fail only when both go to straddle 724.
		Object[][] testValues = {
				{plannedWorkInstructions.SingleWI, 			truck1, 	truck1, 	Boolean.TRUE},	
				{plannedWorkInstructions.SingleWI, 			truck1, 	strad2, 	Boolean.TRUE},
				{plannedWorkInstructions.SingleWI, 			truck1, 	truck2, 	Boolean.TRUE},
				
				{plannedWorkInstructions.TwoWISameUnit, 	truck1, 	truck1, 	Boolean.FALSE},
				{plannedWorkInstructions.TwoWISameUnit, 	truck1, 	strad1, 	Boolean.TRUE},
				
				{plannedWorkInstructions.TwoWIDifferentUnit,truck1, 	truck1, 	Boolean.TRUE},
				{plannedWorkInstructions.TwoWIDifferentUnit,strad1, 	strad1, 	Boolean.FALSE},
				{plannedWorkInstructions.TwoWIDifferentUnit,truck1, 	strad2, 	Boolean.TRUE},

		};
		
		// Row values are cast back to their types, and one template is built and run per row.
		for (Object[] testValue : testValues)
		{
			final plannedWorkInstructions plannedType = (plannedWorkInstructions)testValue[0];
			final CheNaturalKey dispatchedEqui1 = (CheNaturalKey)testValue[1];
			final CheNaturalKey dispatchedEqui2 = (CheNaturalKey)testValue[2];
			final Boolean shouldSucced = (Boolean)testValue[3];
			
			CacheTemplate template = new CacheTemplate(TestConfiguration.HAS_OLD_WORK_ASSIGNMENTS)
			{
				@Override
				protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception
				{
					IEcn4Context context = inBootstrap.getContext();
					// Moves are prepared before the equipment kinds are written, and the dispatch
					// runs last.
					prepareMoves(plannedType, context);
					prepareEquipment(context);

					dispatchWIs(plannedType, dispatchedEqui1, dispatchedEqui2, shouldSucced, context);
				}

				// The first dispatch always takes WI 1 and its result is not checked; only the
				// second dispatch is judged against the row's expectation.
				private void dispatchWIs(plannedWorkInstructions inPlannedType, 
										CheNaturalKey  inDispatchedEqui1,
										CheNaturalKey  inDispatchedEqui2, 
										Boolean inShouldSucced,
										IEcn4Context inContext)
				throws Ecn4Exception
				{
					WorkAssignment workAssignment;
					Dispatcher dispatcher = new Dispatcher(inContext);
					workAssignment = dispatcher.dispatchWorkInstructions(inDispatchedEqui1, true, 
							Arrays.asList(new IKeyHolder[]{WI_1_KEY_HOLDER}), null, Boolean.FALSE);

					// For SingleWI the second dispatch offers WI 1 again, to the row's second CHE.
					IKeyHolder<WorkInstruction> wi2Key = plannedWorkInstructions.SingleWI.equals(inPlannedType)? WI_1_KEY_HOLDER:WI_2_KEY_HOLDER;
					if (Boolean.TRUE.equals(inShouldSucced)) 
					{
						// Expected to succeed: the call must return an assignment, and any
						// Ecn4Exception fails the row.
						workAssignment = dispatcher.dispatchWorkInstructions(inDispatchedEqui2, true, 
								Arrays.asList(new IKeyHolder[]{wi2Key}), null, Boolean.FALSE);
						TestCase.assertNotNull(workAssignment);
					}
					else
					{
						// Cleared so the finally block sees null unless the second dispatch
						// returned an assignment. A thrown Ecn4Exception leaves it null and
						// passes; a returned assignment fails the finally assertion.
						workAssignment = null;
						try
						{
							workAssignment = dispatcher.dispatchWorkInstructions(inDispatchedEqui2, true, 
											Arrays.asList(new IKeyHolder[]{wi2Key}), null, Boolean.FALSE);
						}
						catch (Ecn4Exception exception)
						{
							TestCase.assertNotNull(exception);
						}
						finally
						{
							TestCase.assertNull(workAssignment);
						}
					}
				}

				// Binds container 1 and WI 1 with slots 331A04.C and R01-73 and move number 1.0.
				// For the two-instruction types, WI 2 is prepared for container 2 and then rebound
				// by key to container 1 or 2, with sequence 1 and move number 2.0.
				private void prepareMoves(plannedWorkInstructions inPlannedType, IEcn4Context inContext)
				{
					// MOVE_NUMBER 1.0 on WI 1 and 2.0 on WI 2 order the two instructions.
					WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "331A04.C", WI_1_KEY_HOLDER, "R01-73", inContext);
					DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

					if (plannedWorkInstructions.SingleWI.equals(inPlannedType)) return;
					
					WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), inContext);
					TestCase.assertNotNull(workInstruction);


					WorkFlowTestUtil.prepareMove (CONTAINER_2_NATURAL_KEY, "R01-73", WI_2_KEY_HOLDER, "331A04.A", inContext);

					// TwoWISameUnit rebinds WI 2 to container 1, so both instructions move the
					// same unit.
					ContainerNaturalKey containerKey = plannedWorkInstructions.TwoWISameUnit.equals(inPlannedType)? 
																				CONTAINER_1_NATURAL_KEY:CONTAINER_2_NATURAL_KEY; 
					Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerKey, inContext);
					assert container != null;
					Map<MetafieldId, Object> values = new HashMap<>();
					// Both CONTAINER_GKEY and CONTAINER_PKEY receive the container's key.
					values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
					values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
					values.put(WorkInstructionBizMetafield.SEQUENCE, 1l);
					values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
					DomainModelTestUtil.update(workInstruction, values, inContext);

				}

				// Writes kind and operating mode straight into the CHE fields: 720 and 721 become
				// TRUCK, 724 and 725 STRAD, all four with the TRUCK operating mode.
				private void prepareEquipment(IEcn4Context inContext)
				{
					CheNaturalKey[] truckIDs = {truck1, truck2};
					for (CheNaturalKey eqid : truckIDs)
					{
						Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
						TestCase.assertNotNull(che);
						Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
						Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					}
					CheNaturalKey[] straddleIDs = {strad1, strad2};
					for (CheNaturalKey eqid : straddleIDs)
					{
						Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
						TestCase.assertNotNull(che);
						Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
						Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					}
				}
			};
			template.initAndExecute();
		}
	}

	// Dispatches WI 1 to straddle 724, then moves container 2 into 303A01.A and marks WI 1's stage
	// COMPLETE directly, leaving that assignment out of step with the yard. WI 2, rebound to
	// container 1 by prepareMoves, must still dispatch to truck 720.
	@Test
	public void testBadWorkAssignmentFail()
	{
		CheNaturalKey truck1 = CheNaturalKey.get("720");
		CheNaturalKey strad1 = CheNaturalKey.get("724");
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception
			{
				IEcn4Context context = inBootstrap.getContext();
				prepareMoves(context);
				prepareEquipment(context);

				// The disturbing dispatch and updates run first; the successful dispatch is the
				// only asserted step.
				prepareBadDispatch(strad1, WI_1_KEY_HOLDER, context);
				testSuccessfulDispatch(truck1, WI_2_KEY_HOLDER, context);
			}

			private void testSuccessfulDispatch(CheNaturalKey inTruck1, IKeyHolder<WorkInstruction> inWi2NaturalKey, IEcn4Context inContext)
					throws Ecn4Exception
			{
				WorkAssignment workAssignment;
				Dispatcher dispatcher = new Dispatcher(inContext);
				// Any Ecn4Exception from this dispatch propagates out of execute and fails the
				// test.
				workAssignment = dispatcher.dispatchWorkInstructions(inTruck1, true, Arrays.asList(new IKeyHolder[]{inWi2NaturalKey}), null, false);
				TestCase.assertNotNull(workAssignment);

			}

			private void prepareBadDispatch(CheNaturalKey inStrad1, IKeyHolder<WorkInstruction> inWi1KeyHolder, IEcn4Context inContext)
					throws Ecn4Exception
			{
				WorkAssignment workAssignment;
				Dispatcher dispatcher = new Dispatcher(inContext);
				// The assignment returned here is not inspected; only the later dispatch is
				// asserted.
				workAssignment = dispatcher.dispatchWorkInstructions(inStrad1, true, Arrays.asList(new IKeyHolder[]{inWi1KeyHolder}), null, false);

				//bad update which would cause bad dispatch
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "303A01.A", inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWi1KeyHolder.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				// COMPLETE is written as its XPS ordinal through the MOVE_STAGE metafield, not
				// through setMoveStageEnum.
				DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, 
						Long.valueOf(WorkExecutionMoveStage.COMPLETE.getXpsOrdinal())), inContext);
			}

			// WI 1 binds container 1 with 331A04.C and 303A01.A, and WI 2 binds container 2 with
			// 331A02.C and 303A03.A. WI 2 is then rebound to container 1 with sequence 1 and move
			// number 2.0.
			private void prepareMoves(IEcn4Context inContext)
			{
				WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "331A04.C", WI_1_KEY_HOLDER, "303A01.A", inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "331A02.C", WI_2_KEY_HOLDER, "303A03.A", inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, inContext);
				assert container != null;
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.SEQUENCE, 1l);
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				DomainModelTestUtil.update(workInstruction, values, inContext);

			}

			// Only 720 becomes a truck and 724 a straddle.
			private void prepareEquipment(IEcn4Context inContext)
			{
				CheNaturalKey[] truckIDs = {truck1};
				for (CheNaturalKey eqid : truckIDs)
				{
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
				}
				CheNaturalKey[] straddleIDs = {strad1};
				for (CheNaturalKey eqid : straddleIDs)
				{
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
				}
			}
		};
		template.initAndExecute();
	}


	// Same sequence as testBadWorkAssignmentFail, but both dispatches go to truck 720. After the
	// first assignment is disturbed by moving container 2 and completing WI 1, the same CHE must
	// accept WI 2.
	@Test
	public void testBadWorkAssignment2Fail()
	{
		CheNaturalKey truck1 = CheNaturalKey.get("720");
		
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception
			{
				IEcn4Context context = inBootstrap.getContext();
				prepareMoves(context);
				prepareEquipment(context);

				// The first dispatch goes to the same truck that later has to accept WI 2.
				prepareBadDispatch(truck1, WI_1_KEY_HOLDER, context);
				testSuccessfulDispatch(truck1, WI_2_KEY_HOLDER, context);
			}

			private void testSuccessfulDispatch(CheNaturalKey inTruck1, IKeyHolder<WorkInstruction> inWi2NaturalKey, IEcn4Context inContext)
					throws Ecn4Exception
			{
				WorkAssignment workAssignment;
				Dispatcher dispatcher = new Dispatcher(inContext);
				workAssignment = dispatcher.dispatchWorkInstructions(inTruck1, true, Arrays.asList(new IKeyHolder[]{inWi2NaturalKey}), null, false);
				TestCase.assertNotNull(workAssignment);
			}

			private void prepareBadDispatch(CheNaturalKey inStrad1, IKeyHolder<WorkInstruction> inWi1KeyHolder, IEcn4Context inContext)
					throws Ecn4Exception
			{
				WorkAssignment workAssignment;
				Dispatcher dispatcher = new Dispatcher(inContext);
				workAssignment = dispatcher.dispatchWorkInstructions(inStrad1, true, Arrays.asList(new IKeyHolder[]{inWi1KeyHolder}), null, false);

				// The WorkAssignmentByCheIndexer is looked up by name before and after the
				// disturbing updates; only its presence is asserted.
				WorkAssignmentByCheIndexer waIndexer = (WorkAssignmentByCheIndexer) inContext.getIndexer("WorkAssignmentByCheIndexer");
				TestCase.assertNotNull(waIndexer);
				//bad update which would cause bad dispatch
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "303A01.A", inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWi1KeyHolder.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				waIndexer = (WorkAssignmentByCheIndexer) inContext.getIndexer("WorkAssignmentByCheIndexer");
				TestCase.assertNotNull(waIndexer);
				DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, 
						Long.valueOf(WorkExecutionMoveStage.COMPLETE.getXpsOrdinal())), inContext);
				inContext.getIndexer("WorkAssignmentByCheIndexer");
			}

			// Same moves and rebinding of WI 2 to container 1 as in testBadWorkAssignmentFail.
			private void prepareMoves(IEcn4Context inContext)
			{
				WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "331A04.C", WI_1_KEY_HOLDER, "303A01.A", inContext);
				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "331A02.C", WI_2_KEY_HOLDER, "303A03.A", inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, inContext);
				assert container != null;
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.SEQUENCE, 1l);
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				DomainModelTestUtil.update(workInstruction, values, inContext);

			}

			// Only truck 720 is prepared.
			private void prepareEquipment(IEcn4Context inContext)
			{
				CheNaturalKey[] truckIDs = {truck1};
				for (CheNaturalKey eqid : truckIDs)
				{
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
				}
			}
		};
		
		template.initAndExecute();
	}

	// Evaluates RailPinFilter for CHE 720 over a table of ECPRM1 RL_PINS values, carrier
	// incompatibility codes and container positions. It covers WI 1 with its container and WI 2
	// mapped to TBD_000051, then repeats the container rows with CHE 720 as a TRUCK under RL_PNTZ.
	// Each row asserts the filter result against the expected accept flag.
	@Test
	public void testDispatchWithRailPinCompatibility() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				//Update work instructions
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				// WI 1 becomes an RLOD move with location type 'R', LOC_ID 303A16.A, no
				// transaction key and an assigned chassis, before prepareMove binds it to
				// container 1.
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				values.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				values.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				values.put(WorkInstructionBizMetafield.LOC_ID, "303A16.A");
				values.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
				values.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
				DomainModelTestUtil.update(WI_1_KEY_HOLDER, values, context);
				WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY,
											 "303A16.A",
											 WI_1_KEY_HOLDER,
											 "Indigo.1",
											 context);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
																					   WI_1_KEY_HOLDER.getKey(),
																					   context);
				TestCase.assertNotNull(wi1);

				// values for the second work instruction
				values = new HashMap<MetafieldId, Object>();
				// WI 2 gets the same RLOD values except that 303A16.A goes into LOC_SLOT rather
				// than LOC_ID.
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				values.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				values.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				values.put(WorkInstructionBizMetafield.LOC_SLOT, "303A16.A");
				values.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
				values.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");

				//fetch the second work instruction and set its work execution to planned
				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
																					   WI_2_KEY_HOLDER.getKey(),
																					   context);
				TestCase.assertNotNull(wi2);
				// WI 2 is set PLANNED on the live execution, then updated with the RLOD values,
				// then mapped onto the TBD unit.
				wi2.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
				DomainModelTestUtil.update(wi2, values, context);

				//Assign wi to Unit
				mapWorkInstructionToTbdUnit(wi2, _tbdUnitNaturalKey1, context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);
				// The filter receives this empty point-of-work list in every row.
				List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

				//CreateCheZones
				values = new HashMap<MetafieldId, Object>();
				// Creates a CHE zone with CHE_ID 50 covering rows 301 to 304 and columns 15 to 18,
				// for both selection and ordering.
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

				// setContext is called before init and before any accept call, as
				// RailPinFilter.accept reads the context.
				RailPinFilter AcceptMoveFilter = new RailPinFilter();
				AcceptMoveFilter.setContext(context);
				AcceptMoveFilter.init();

				// Container 1 and the TBD unit are the two objects whose incompatibility fields
				// the rows write.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
					CONTAINER_1_NATURAL_KEY,
					context);
				TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_tbdUnitNaturalKey1,
																						  context);

				// Columns are: unit, field to write, instruction, RL_PINS value, incompatibility
				// code, expected accept, position for container 1. In container rows with RL_PINS
				// "1", RAIL_PINS at R0100102 is rejected. Every RL_PINS "0" row and every TBD row
				// is accepted.
				Object[][] testValues = {
					// obj, obj_field, wi, rl pins, unit incomp code, accept, container position
					{ container, "_carrierIncompatibilityReason", wi1, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE, "303A16.A" },
					{
						container,
						"_carrierIncompatibilityReason",
						wi1,
						"1",
						(long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(),
						Boolean.FALSE, "R0100102" },
					{ container, "_carrierIncompatibilityReason", wi1, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE, "R0100102" },
					{
						container,
						"_carrierIncompatibilityReason",
						wi1,
						"0",
						(long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(),
						Boolean.TRUE, "303A16.A" },
					{ tbdUnit, "_tbduCarrierIncompatReason", wi2, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE, "303A16.A" },
					{ tbdUnit, "_tbduCarrierIncompatReason", wi2, "1", (long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(), Boolean.TRUE, "R0100102" },
					{ tbdUnit, "_tbduCarrierIncompatReason", wi2, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE, "R0100102" },
					{ tbdUnit, "_tbduCarrierIncompatReason", wi2, "0", (long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(), Boolean.TRUE, "303A16.A" },

				};

				// Each row writes position, parameter and field in turn, then asserts; the values
				// stay in place for the next row unless that row overwrites them.
				for (Object[] testValue : testValues) {
					IUnit unit = (IUnit) testValue[0];
					String fieldName = (String) testValue[1];
					WorkInstruction workInstruction = (WorkInstruction) testValue[2];
					final String rlPins = (String) testValue[3];
					final long value = ((Long) testValue[4]).longValue();
					final boolean shouldSucceed = (Boolean) testValue[5];
					final String dest = (String) testValue[6];
					// Container 1 is moved in every row, including TBD rows, because the position
					// column always applies to it.
					DomainModelTestUtil.updateContainerPosition(
						CONTAINER_1_NATURAL_KEY, dest,
						inBootstrap.getContext());

					DomainObjectHandlerTestUtil.setSharedParameterValue(context,
																		"ECPRM1",
																		EcParameter.RL_PINS.getLiteral(),
																		rlPins);
					// The incompatibility code is written into the named private field of the
					// container or TBD unit, not through a metafield.
					Ecn4Util.setValue(unit, fieldName, value);
					TestCase.assertEquals(testAccept(che, workInstruction, pointOfWorkList, AcceptMoveFilter, context),
								 shouldSucceed);
				}

				// From here on CHE 720 is a TRUCK. Container 1 keeps the last position the first
				// table set, 303A16.A.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());

				// The same container rows without a position column, evaluated under RL_PNTZ
				// instead of RL_PINS. Only "1" with RAIL_PINS is rejected.
				Object[][] testValuesUTR = {
					// obj, obj_field, wi, rl pins, unit incomp code, accept
					{
						container,
						"_carrierIncompatibilityReason",
						wi1,
						"1",
						(long) CarrierIncompatibilityReason.NONE.toSerialValue(),
						Boolean.TRUE },
					{
						container,
						"_carrierIncompatibilityReason",
						wi1,
						"1",
						(long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(),
						Boolean.FALSE },
					{
						container,
						"_carrierIncompatibilityReason",
						wi1,
						"0",
						(long) CarrierIncompatibilityReason.NONE.toSerialValue(),
						Boolean.TRUE },
					{
						container,
						"_carrierIncompatibilityReason",
						wi1,
						"0",
						(long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(),
						Boolean.TRUE },
				};

				// RL_PINS keeps the value "0" from the last row of the first table while RL_PNTZ
				// varies here.
				for (Object[] testValue : testValuesUTR) {
					IUnit unit = (IUnit) testValue[0];
					String fieldName = (String) testValue[1];
					WorkInstruction workInstruction = (WorkInstruction) testValue[2];
					final String rlPnTz = (String) testValue[3];
					final long value = ((Long) testValue[4]).longValue();
					final boolean shouldSucceed = (Boolean) testValue[5];

					DomainObjectHandlerTestUtil.setSharedParameterValue(context,
																		"ECPRM1",
																		EcParameter.RL_PNTZ.getLiteral(),
																		rlPnTz);
					// The field write and the filter check use the TRUCK kind set above.
					Ecn4Util.setValue(unit, fieldName, value);
					TestCase.assertEquals(testAccept(che, workInstruction, pointOfWorkList, AcceptMoveFilter, context),
								 shouldSucceed);
				}

			}

			/**
			 * Maps the given work instruction onto the TBD unit with the given natural key and clears its container.
			 */
			private void mapWorkInstructionToTbdUnit(@NotNull final WorkInstruction inWorkInstruction,
													 @NotNull final TbdUnitNaturalKey inTbdUnitNaturalKey,
													 @NotNull final IEcn4Context inContext) {
				// Declared inside this template, so calls from its execute reach it rather than
				// the enclosing class's method. Its steps match that method: container keys
				// cleared, TBD keys copied, then the switch asserted.
				TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey,
																						  inContext);
				TestCase.assertNotNull(tbdUnit);

				Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
				changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
				changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
				changedValues.put(WorkInstructionBizMetafield.TBD_GKEY,
								  tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
				changedValues.put(WorkInstructionBizMetafield.TBD_PKEY,
								  tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));

				DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);

				TestCase.assertNull(inWorkInstruction.getContainer());
				TestCase.assertNotNull(inWorkInstruction.getTbd());
			}
		};
		template.initAndExecute();
	}

	// Runs the container rows of the rail pin test under the VIT configuration. RL_PINS "1" with
	// RAIL_PINS is the only rejected combination, and container 1 is not moved between rows.
	@Test
	public void testDispatchWithRailPinCompatibilityNoRailTZ() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.VIT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				//Update work instructions
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				values.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				values.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				values.put(WorkInstructionBizMetafield.LOC_ID, "303A16.A");
				values.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
				values.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
				DomainModelTestUtil.update(WI_1_KEY_HOLDER, values, context);
				WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY,
											 "303A16.A",
											 WI_1_KEY_HOLDER,
											 "Indigo.1",
											 context);

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
																					   WI_1_KEY_HOLDER.getKey(),
																					   context);
				TestCase.assertNotNull(wi1);

				// values for the second work instruction
				values = new HashMap<MetafieldId, Object>();
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				values.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				values.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				values.put(WorkInstructionBizMetafield.LOC_SLOT, "303A16.A");
				values.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
				values.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");

				//fetch the second work instruction and set its work execution to planned
				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
																					   WI_2_KEY_HOLDER.getKey(),
																					   context);
				TestCase.assertNotNull(wi2);
				wi2.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
				DomainModelTestUtil.update(wi2, values, context);

				//Assign wi to Unit
				DispatcherSaTestSuite.this.mapWorkInstructionToTbdUnit(wi2, _tbdUnitNaturalKey1, context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);
				List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

				//CreateCheZones
				values = new HashMap<MetafieldId, Object>();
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

				RailPinFilter AcceptMoveFilter = new RailPinFilter();
				AcceptMoveFilter.setContext(context);
				AcceptMoveFilter.init();

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
					CONTAINER_1_NATURAL_KEY,
					context);

				// Container rows only; the mapped WI 2 is not evaluated in this test.
				Object[][] testValues = {
					// obj, obj_field, wi, rl pins, unit incomp code, accept
					{ container, "_carrierIncompatibilityReason", wi1, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE },
					{ container, "_carrierIncompatibilityReason", wi1, "1", (long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(), Boolean.FALSE},
					{ container, "_carrierIncompatibilityReason", wi1, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE },
					{ container, "_carrierIncompatibilityReason", wi1, "0", (long) CarrierIncompatibilityReason.RAIL_PINS.toSerialValue(), Boolean.TRUE },
				};

				for (Object[] testValue : testValues) {
					IUnit unit = (IUnit) testValue[0];
					String fieldName = (String) testValue[1];
					WorkInstruction workInstruction = (WorkInstruction) testValue[2];
					final String rlPins = (String) testValue[3];
					final long value = ((Long) testValue[4]).longValue();
					final boolean shouldSucceed = (Boolean) testValue[5];

					DomainObjectHandlerTestUtil.setSharedParameterValue(context,
																		"ECPRM1",
																		EcParameter.RL_PINS.getLiteral(),
																		rlPins);
					Ecn4Util.setValue(unit, fieldName, value);
					TestCase.assertEquals(testAccept(che, workInstruction, pointOfWorkList, AcceptMoveFilter, context),
								 shouldSucceed);
				}
			}
		};
		template.initAndExecute();
	}

    /**
     * Test RLOD cones
     */
    @Test
    public void testDispatchWithRailConeCompatibilityLoadCase() {
        // Loads three yard containers onto a rail car built by createRailCar: container 1 (40ST)
        // to the top tier and containers 2 and 3 (20ST) to the two bottom slots. RMG 720 logs in
        // through XML RDT messages and gets a rail point of work. DefaultJobListFilter is then
        // evaluated per table row for all three instructions.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();

                // The car is created first, before any move refers to its slots; the moves come
                // before the RMG is prepared, and the filter data last.
                createRailCar(context);

                prepareMoves(context);

                prepareRMGs(context);

                prepareTestDataAndTestJobListFilter(context);

            }

            //INITIAL RMG PREPARATION
            private void prepareRMGs(final IEcn4Context inContext) throws Exception {
                // The RMG's kind and operating mode are set by field and its point of work cleared
                // (_powRef null, _pow 0). It then logs in and becomes available through the form
                // messages.
                final String[] eqids = new String[]{"720"};
                for (final String eqid : eqids) {
                    final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", Long.valueOf(CheKind.RMG.ordinal()));
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal()));
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", Long.valueOf(0));

                    // Logs the CHE in by its short name, the CHID the form messages expect.
                    loginRMG(inContext, liftChe.getShortName());
                }
            }


            // Sends FORM_LOGIN first and then FORM_UNAVAILABLE with AVAL='A', in that order; each
            // response must be non-null.
            private void loginRMG(final IEcn4Context inContext, final String inCheId) {

                loginEquipment(inCheId, inContext);

                // The second message carries AVAL='A' from FORM_UNAVAILABLE, following the login
                // that loginEquipment sent.
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                final Document outputMessage = sendRequest(inputMsg, inContext);

                TestCase.assertNotNull(outputMessage);
            }

            // The login message carries AVAL='L', the UNASSIGNED pool and the CHE id passed in.
            private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {


                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

            }

            // Returns the document of the response tree produced by processRequest.
            @Nullable
            private Document sendRequest(@NotNull final String inInputMsg, @NotNull final IEcn4Context inContext) {
                final XmlTree xmlTree = processRequest(inInputMsg, inContext);
                return xmlTree.getTreeDocument();
            }

            @NotNull
            private XmlTree processRequest(@NotNull @Language("XML") final String inInputMsg, @NotNull final IEcn4Context inContext) {
                // A new processor is built for each message, with true as its first argument and
                // the test context.
                final XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(true, inContext);

                // handleMessage must return a tree; a null response fails here before any caller
                // reads the document.
                final XmlTree outputXmlTree = xmlRdtRequestProcessor.handleMessage(inInputMsg);
                TestCase.assertNotNull(outputXmlTree);

                return outputXmlTree;
            }

            // Container 1 is 40ST at 303A16.A. Containers 2 and 3 are 20ST at 303A16.B and
            // 303A16.C with location type 'Y', their LOC_ID set to the same slot as their
            // position.
            private void prepareMoves(IEcn4Context inContext) {
                final Map<MetafieldId, Object> cntrValues1 = new HashMap<>();
                cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");

                DomainModelTestUtil.update(CONTAINER_1_NATURAL_KEY, cntrValues1, inContext);
                // The equipment type is written before the position changes.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "303A16.A", inContext);

                final Map<MetafieldId, Object> cntrValues2 = new HashMap<>();
                cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues2.put(ContainerSparcsBizMetafield.LOC_TYPE, Character.valueOf('Y'));
                cntrValues2.put(ContainerSparcsBizMetafield.LOC_ID, "303A16.B");

                DomainModelTestUtil.update(CONTAINER_2_NATURAL_KEY, cntrValues2, inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "303A16.B", inContext);

                final Map<MetafieldId, Object> cntrValues3 = new HashMap<>();
                cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_TYPE, Character.valueOf('Y'));
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_ID, "303A16.C");

                DomainModelTestUtil.update(CONTAINER_3_NATURAL_KEY, cntrValues3, inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "303A16.C", inContext);


                // Each move is RLOD from a 'Y' slot to an 'R' slot on the car: container 1 with
                // WORK_INSTRUCTION_KEY_HOLDER_2 to 1T1, container 2 with _3 to 1B1, container 3
                // with _11 to 1B2.
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, WORK_INSTRUCTION_KEY_HOLDER_2, WorkInstructionMoveKind.RLOD, 'Y', "303A16.A", 'R', "Indigo.1T1", inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, WORK_INSTRUCTION_KEY_HOLDER_3, WorkInstructionMoveKind.RLOD, 'Y', "303A16.B", 'R', "Indigo.1B1", inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_3_NATURAL_KEY, WORK_INSTRUCTION_KEY_HOLDER_11, WorkInstructionMoveKind.RLOD, 'Y', "303A16.C", 'R', "Indigo.1B2", inContext);
            }

            // Sets up the zone, makes K33 a rail POW assigned to CHE 720, builds the filter and
            // then walks the cone table. Each row sets RL_CONES and the cone status and
            // incompatibility code of all three containers. When the row's last column is true, it
            // completes both bottom moves before asserting top and bottom acceptance.
            private void prepareTestDataAndTestJobListFilter(final IEcn4Context inContext) throws Exception {
                // FETCH THE CHE (RMG) AND CREATE A ZONE FOR IT
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                List<PointOfWork> pointOfWorkList = new ArrayList<>();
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

                DomainModelTestUtil.createNewCheZone(values, inContext);
                // K33 is marked IS_RAIL_POW before it is written to the CHE's POW field and added
                // to the list the filter receives.
                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkK33Key, inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, Boolean.TRUE), inContext);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
                pointOfWorkList.add(pointOfWork);

                // setContext precedes init, as for the rail pin filter.
                final DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(inContext);
                filter.init();

                // field names, RL_CONES value, cone status and incompatibility reason for top tier, bottom tier 1
                // and bottom tier 2, expected top result, expected bottom result, bottom tier completed
                final Object[][] testValues = {
                        {"_carrierIncompatibilityReason", "_railConeStatus"             , "1", (long) RailConeStatus.NO_CONES.toSerialValue()              , (long) CarrierIncompatibilityReason.NONE.toSerialValue()              , (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE},
                        {"_carrierIncompatibilityReason", "_railConeStatus"             , "1", (long) RailConeStatus.NO_CONES.toSerialValue()              , (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue() , (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.FALSE, Boolean.TRUE, Boolean.FALSE},
                        {"_carrierIncompatibilityReason", "_railConeStatus"             , "1", (long) RailConeStatus.NO_CONES.toSerialValue()              , (long) CarrierIncompatibilityReason.NONE.toSerialValue()              , (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), Boolean.FALSE, Boolean.FALSE, Boolean.TRUE},
                        {"_carrierIncompatibilityReason", "_railConeStatus"             , "1", (long) RailConeStatus.NO_CONES.toSerialValue()              , (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue() , (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), Boolean.FALSE, Boolean.FALSE, Boolean.TRUE},
                        {"_carrierIncompatibilityReason", "_railConeStatus"             , "0", (long) RailConeStatus.NO_CONES.toSerialValue()              , (long) CarrierIncompatibilityReason.NONE.toSerialValue()              , (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE, Boolean.FALSE, Boolean.TRUE},
                        {"_carrierIncompatibilityReason", "_railConeStatus"             , "0", (long) RailConeStatus.NO_CONES.toSerialValue()              , (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue() , (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), (long) RailConeStatus.NO_CONES.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), Boolean.TRUE, Boolean.FALSE, Boolean.TRUE}
                };

                // RL_CNTZLOD is "1" for every row of this table.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_CNTZLOD.getLiteral(), "1");

                // The three containers and their instructions are looked up once and reused in
                // every row.
                final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, inContext);
                TestCase.assertNotNull(container1);

                final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, inContext);
                TestCase.assertNotNull(container2);

                final Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_3_NATURAL_KEY, inContext);
                TestCase.assertNotNull(container3);

                // _2, _3 and _11 are the top-tier, first bottom-tier and second bottom-tier moves
                // prepared above.
                final WorkInstruction wiTopTier1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(wiTopTier1);

                final WorkInstruction wiBottomTier1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);
                TestCase.assertNotNull(wiBottomTier1);

                final WorkInstruction wiBottomTier2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_11.getKey(), inContext);
                TestCase.assertNotNull(wiBottomTier2);

                // Counts rows for the log lines only.
                int testCount = 0;
                for (Object[] testValue : testValues) {
                    String carrierIncompatibilityFieldName = (String) testValue[0];
                    String railConeStatusFieldName = (String) testValue[1];
                    String rlCones = (String) testValue[2];
                    long conesStatusTopTier = (Long) testValue[3];
                    long carrierIncompatibilityReasonTopTier = (Long) testValue[4];
                    long conesStatusBottomTier1 = (Long) testValue[5];
                    long carrierIncompatibilityReasonBottomTier1 = (Long) testValue[6];
                    long conesStatusBottomTier2 = (Long) testValue[7];
                    long carrierIncompatibilityReasonBottomTier2 = (Long) testValue[8];
                    boolean shouldSucceedTop = (Boolean) testValue[9];
                    boolean shouldSucceedBottom = (Boolean) testValue[10];
                    boolean bottomTierCompleted = (Boolean) testValue[11];

                    // RL_CONES changes per row and is written before the container fields.
                    DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.RL_CONES.getLiteral(), rlCones);
                    // Cone statuses are written first, then incompatibility codes, each by private
                    // field name on the three containers.
                    Ecn4Util.setValue(container1, railConeStatusFieldName, conesStatusTopTier);
                    Ecn4Util.setValue(container2, railConeStatusFieldName, conesStatusBottomTier1);
                    Ecn4Util.setValue(container3, railConeStatusFieldName, conesStatusBottomTier2);

                    Ecn4Util.setValue(container1, carrierIncompatibilityFieldName, carrierIncompatibilityReasonTopTier);
                    Ecn4Util.setValue(container2, carrierIncompatibilityFieldName, carrierIncompatibilityReasonBottomTier1);
                    Ecn4Util.setValue(container3, carrierIncompatibilityFieldName, carrierIncompatibilityReasonBottomTier2);

                    final String topTierMessage = shouldSucceedTop ? "Expecting to Accept Top Tier" : "Expecting to Reject Top Tier";
                    final String bottomTier1Message = shouldSucceedBottom ? "Expecting to Accept Bottom tier 1" : "Expecting to Reject Bottom Tier 1";
                    // Both bottom-tier messages are chosen by the same column, because the table
                    // holds one expected result for both bottom instructions.
                    final String bottomTier2Message = shouldSucceedBottom ? "Expecting to Accept Bottom Tier 2" : "Expecting to Reject Bottom Tier 2";

                    // Rows 3 to 6 have this column true. Each of them sets the bottom containers
                    // to 1B1 and 1B2 again and asserts both bottom instructions complete again.
                    if (bottomTierCompleted) {
                        DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "Indigo.1B1", inContext);
                        DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "Indigo.1B2", inContext);

                        DomainModelTestUtil.assertCompleteWorkInstruction(WORK_INSTRUCTION_KEY_HOLDER_3, inContext);
                        DomainModelTestUtil.assertCompleteWorkInstruction(WORK_INSTRUCTION_KEY_HOLDER_11, inContext);
                    }

                    // Log lines bracket each row's three assertions, so a failure can be matched
                    // to its row number.
                    LOGGER.info(String.format("Test-Dispatch-RLOD-Cones (%d) Start", testCount));
                    // With RL_CONES "1" the top container is rejected in every row. With "0" and
                    // the bottoms completed it is accepted, while the completed bottom
                    // instructions are rejected.
                    TestCase.assertEquals(topTierMessage, shouldSucceedTop, testAccept(che, wiTopTier1, pointOfWorkList, filter, inContext));
                    TestCase.assertEquals(bottomTier1Message, shouldSucceedBottom, testAccept(che, wiBottomTier1, pointOfWorkList, filter, inContext));
                    TestCase.assertEquals(bottomTier2Message, shouldSucceedBottom, testAccept(che, wiBottomTier2, pointOfWorkList, filter, inContext));
                    LOGGER.info(String.format("Test-Dispatch-RLOD-Cones (%d) PASS", testCount++));
                }
            }
        };
        template.initAndExecute();
    }

	
	/**
     * The test dispatch without rail cone compatibility check.
     */
    @Test
    public void testDispatchWithoutRailConeCompatibilityLoadCase() {
        // Containers 2 and 3 already stand in the car's bottom slots 1B2 and 1B1, and only
        // container 1's RLOD to 1T1 is evaluated, with RL_CNTZLOD "0". Every row must be accepted,
        // whatever RL_CONES and the bottom incompatibility codes.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The car is created before the containers are placed in its slots.
                createRailCar(context);

                Map<MetafieldId, Object> cntrValues = new HashMap<MetafieldId, Object>();
                cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
                cntrValues.put(ContainerSparcsBizMetafield.LOC_ID, "Indigo.1B1");
                // LOC_TYPE 'R' and LOC_ID go through the container update, and the position
                // separately through updateContainerPosition.
                DomainModelTestUtil.update(CONTAINER_3_NATURAL_KEY, cntrValues, context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "Indigo.1B1", context);

                cntrValues = new HashMap<MetafieldId, Object>();
                cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
                cntrValues.put(ContainerSparcsBizMetafield.LOC_ID, "Indigo.1B2");
                DomainModelTestUtil.update(CONTAINER_2_NATURAL_KEY, cntrValues, context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "Indigo.1B2", context);

                cntrValues = new HashMap<MetafieldId, Object>();
                cntrValues.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
                DomainModelTestUtil.update(CONTAINER_1_NATURAL_KEY, cntrValues, context);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "303A16.A", context);

                // WI 1 becomes an RLOD move from 303A16.A before prepareMove binds container 1
                // with Indigo.1T1 as its target slot.
                Map<MetafieldId, Object> wiValues = new HashMap<>();
                wiValues.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2d);
                wiValues.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                wiValues.put(WorkInstructionBizMetafield.LOC_ID, "303A16.A");
                wiValues.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
                wiValues.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");

                DomainModelTestUtil.update(WI_1_KEY_HOLDER, wiValues, context);
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "303A16.A", WI_1_KEY_HOLDER, "Indigo.1T1", context);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), context);
                TestCase.assertNotNull(wi1);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                TestCase.assertNotNull(che);

                List<PointOfWork> pointOfWorkList = new ArrayList<PointOfWork>();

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

                // Same zone as in the rail pin tests: CHE_ID 50, rows 301 to 304, columns 15 to
                // 18.
                DomainModelTestUtil.createNewCheZone(values, context);
                DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(context);
                filter.init();

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, context);
                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_3_NATURAL_KEY, context);

                Object[][] testValues = new Object[][]{
                        {"_carrierIncompatibilityReason", "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE},
                        {"_carrierIncompatibilityReason", "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), Boolean.TRUE},
                        {"_carrierIncompatibilityReason", "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), Boolean.TRUE,},
                        {"_carrierIncompatibilityReason", "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE,},

                        {"_carrierIncompatibilityReason", "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), (long) CarrierIncompatibilityReason.NONE.toSerialValue(), Boolean.TRUE},
                        {"_carrierIncompatibilityReason", "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), (long) CarrierIncompatibilityReason.RAIL_CONES_NEEDED.toSerialValue(), Boolean.TRUE}
                };

                // Set once before the loop; only RL_CONES changes per row.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CNTZLOD.getLiteral(), "0");

                for (Object[] testValue : testValues) {
                    // index steps through the row's columns in order.
                    int index = 0;

                    String fieldName = (String) testValue[index++];
                    String rlCones = (String) testValue[index++];
                    long carrierIncompatibilityReason1 = (Long) testValue[index++];
                    long carrierIncompatibilityReason2 = (Long) testValue[index++];
                    boolean shouldSucceed = (Boolean) testValue[index++];

                    DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CONES.getLiteral(), rlCones);

                    // Codes go to the bottom containers only; container 1's own code is never
                    // changed here.
                    Ecn4Util.setValue(container3, fieldName, carrierIncompatibilityReason1);
                    Ecn4Util.setValue(container2, fieldName, carrierIncompatibilityReason2);

                    // Every expected value is TRUE, so any row the filter rejects fails the test.
                    TestCase.assertEquals(testAccept(che, wi1, pointOfWorkList, filter, context), shouldSucceed);
                }
            }

        };
        template.initAndExecute();
    }

    // Builds a rail car domain object from raw XpsObject values through the Car bundle's factory.
    // Both G_KEY and P_KEY are -5001, the train is MYTRAIN1, the car id and entity name equal the
    // prefix of the car slots the rail tests use, and the car carries two 20-foot units per
    // platform, two tiers high. The car is added to the mapper with Updater.CACHE inside a write
    // action, and any failure is rethrown.
    private void createRailCar(IEcn4Context inContext) {
        // The Car bundle supplies both the factory used here and the mapper the car is added to.
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
        IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

        Map<MetafieldId, Object> values = new HashMap<>();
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

        // The raw values become an XpsObject first; the domain object is created from it next.
        XpsObject xpsCar = carFactory.createXpsObject(values);

        ITaskQueue taskQueue = new TaskQueue(inContext);
        // createDomainObject receives the task queue, and process() runs whatever it holds before
        // the car is added to the mapper.
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();

        // The car is added inside a write action, as with the other mapper writes in this class.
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

    // Wires CHE 720 to pool K32 and POW K32, and makes that POW a MANUAL-dispatch rail POW owned
    // by the pool. The rail queue (raw key -1928189951) and the yard-Admin queue get the first
    // work shift owned by the POW, started now with duration 3600. If the mapper returns null or
    // no shift belongs to the POW, the queues are left unchanged.
    private void prepareData(IEcn4Context inContext) {

        Che railCrane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        assertNotNull(railCrane);

        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
        assertNotNull(pool);

        // The pool is written to the CHE before the POW is configured and then assigned to the
        // same CHE.
        DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
        assertNotNull(railPOW);

        // Dispatch mode is stored as the PowDispatchMode ordinal boxed as a long.
        DomainModelTestUtil.update(railPOW, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
        DomainModelTestUtil.update(railPOW, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, Boolean.valueOf(true)), inContext);

        DomainModelTestUtil.update(railPOW, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);
        DomainModelTestUtil.update(railCrane, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);

        // The rail queue is fetched by its raw key, and the discharge tests later reference it
        // through QUEUE_REFERENCE.
        WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
        assertNotNull(railQueue);

        WorkQueue transQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
        assertNotNull(transQueue);

        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        // The shift list is read inside a read action, and any failure is rethrown before the list
        // is used.
        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
			@Override
			protected void run(ActionResult<List<WorkShift>> inResult) {
				inResult.setResultValue(workShiftMapper.getAll());
			}
        };

        ActionResult<List<WorkShift>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

        List<WorkShift> workShifts = actionResult.getResultValue();
        if (workShifts != null) {
            // only the first shift owned by the rail point of work is prepared
            for (WorkShift shift : workShifts) {
                // equalsByKey compares the shift's owner POW to the rail POW by key. break stops
                // after the first match, so only one shift is changed.
                if (railPOW.equalsByKey(shift.getOwnerPow())) {
                    // The start time is the current time, so the shift covers the moment the test
                    // runs.
                    Date now = new Date();

                    DomainModelTestUtil.update(shift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                    DomainModelTestUtil.update(shift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.DURATION, Long.valueOf(3600)), inContext);
                    DomainModelTestUtil.update(railQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    DomainModelTestUtil.update(transQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    break;
                }
            }
        }
    }

    // Places containers 1 (40ST, 1T1), 2 (20ST, 1B2) and 3 (20ST, 1B1) on train MYTRAIN1 and gives
    // 1 and 2 RDSC moves to 303A16.A in the rail queue. DefaultJobListFilter is evaluated for CHE
    // 720 with RL_CNTZDCH "1". The 40-foot move is rejected only with RL_CONES "1" and
    // RAIL_CONES_NEED_UNLOCKING; the 20-foot move is rejected in every row.
    @Test
    public void testDispatchWithRailConeCompatibilityDischargeCase() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                createRailCar(context);
                // prepareData runs before any instruction refers to the rail queue, so the queue's
                // shift and the POW links are in place first.
                prepareData(context);

                WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, context);
                TestCase.assertNotNull(railQueue);

                //##############################################
                //	Container 3, positions are on rail car.
                //##############################################
                final Map<MetafieldId, Object> cntrValues3 = new HashMap<>();
                cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_ID, "MYTRAIN1");
                cntrValues3.put(ContainerSparcsBizMetafield.LOC_SLOT, "Indigo.1B1");
                // Container 3 only occupies 1B1; it has no instruction of its own.
                DomainModelTestUtil.update(CONTAINER_3_NATURAL_KEY, cntrValues3, context);

                final Map<MetafieldId, Object> cntrPosValues3 = new HashMap<>();
                cntrPosValues3.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrPosValues3.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrPosValues3.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B1");
                DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, cntrPosValues3, context);

                //##############################################
                //	Container 2 discharge, positions are on rail car.
                //##############################################
                final Map<MetafieldId, Object> cntrValues2 = new HashMap<>();
                cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
                // Container 2's update map uses ContainerPositionBizMetafield keys on the
                // container itself. The position object is then updated with the same values.
                cntrValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
                DomainModelTestUtil.update(CONTAINER_2_NATURAL_KEY, cntrValues2, context);

                final Map<MetafieldId, Object> cntrPosValues2 = new HashMap<>();
                cntrPosValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrPosValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrPosValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, cntrPosValues2, context);

                final Map<MetafieldId, Object> wiValues2 = new HashMap<>();
                wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 2);
                wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues2.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
                wiValues2.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
                wiValues2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
                wiValues2.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                // QUEUE_REFERENCE ties the instruction to the rail queue whose shift prepareData
                // set.
                wiValues2.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
                DomainModelTestUtil.update(WI_2_KEY_HOLDER, wiValues2, context);
                WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "Indigo.1B2", WI_2_KEY_HOLDER, "303A16.A", context);
                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), context);
                TestCase.assertNotNull(wi2);

                //##############################################
                //	Container 1 discharge, positions are on rail car.
                //##############################################
                final Map<MetafieldId, Object> cntrValues1 = new HashMap<>();
                cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
                cntrValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
                DomainModelTestUtil.update(CONTAINER_1_NATURAL_KEY, cntrValues1, context);

                final Map<MetafieldId, Object> cntrPosValues1 = new HashMap<>();
                cntrPosValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
                cntrPosValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
                cntrPosValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, cntrPosValues1, context);

                final Map<MetafieldId, Object> wiValues1 = new HashMap<>();
                wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 2);
                wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
                wiValues1.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
                wiValues1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
                wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                wiValues1.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
                DomainModelTestUtil.update(WI_1_KEY_HOLDER, wiValues1, context);
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "Indigo.1T1", WI_1_KEY_HOLDER, "303A16.A", context);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), context);
                TestCase.assertNotNull(wi1);

                //##############################################
                // Scenarios for testing
                //##############################################
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                TestCase.assertNotNull(che);

                List<PointOfWork> pointOfWorkList = new ArrayList<>();
                PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        POINT_OF_WORK_NATURAL_KEY, context);
                // Unlike the load tests, the filter receives rail POW K32 in its list.
                pointOfWorkList.add(railPOW);
                DefaultJobListFilter filter = new DefaultJobListFilter();
                filter.setContext(context);
                filter.init();
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, context);
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, context);

                // Columns are: field to write, container, instruction, RL_CONES, incompatibility
                // code, expected accept.
                Object[][] testValues = new Object[][]{
                        //{field name to set, container, work instruction to test, RL CONES value, carrier incompatibility value, accepts}

                        //40 discharge from rail car
                        {"_carrierIncompatibilityReason", container1, wi1, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true},
                        {"_carrierIncompatibilityReason", container1, wi1, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue(), false},
                        {"_carrierIncompatibilityReason", container1, wi1, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true},
                        {"_carrierIncompatibilityReason", container1, wi1, "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue(), true},

                        //20 discharge from rail car
                        {"_carrierIncompatibilityReason", container2, wi2, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), false},
                        {"_carrierIncompatibilityReason", container2, wi2, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(), false},
                        {"_carrierIncompatibilityReason", container2, wi2, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), false},
                        {"_carrierIncompatibilityReason", container2, wi2, "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(), false}
                };

                //MUST set RL_CNTZDCH to true
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CNTZDCH.getLiteral(), "1");

                // Each row writes one container's code and asserts its instruction.
                for (Object[] testValue : testValues) {
                    String fieldName = (String) testValue[0];
                    Container container = (Container) testValue[1];
                    WorkInstruction workInstruction = (WorkInstruction) testValue[2];
                    String rlCones = (String) testValue[3];
                    long bcval = (Long) testValue[4];
                    boolean shouldSucceed = (Boolean) testValue[5];

                    DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CONES.getLiteral(), rlCones);
                    // Only the row's container is written; the other container keeps the code set
                    // by its last row.
                    Ecn4Util.setValue(container, fieldName, bcval);

                    // assertEquals compares the filter result with the row's expected flag.
                    TestCase.assertEquals(testAccept(che, workInstruction, pointOfWorkList, filter, context), shouldSucceed);
                }
            }
        };
        template.initAndExecute();
    }

	// Same fixture as the discharge case, but with RL_CNTZDCH "0". The 40-foot move is accepted in
	// every row, including RL_CONES "1" with RAIL_CONES_NEED_UNLOCKING, which the discharge test
	// rejects. The 20-foot move is still rejected in every row.
	@Test
	public void testDispatchWithoutRailConeCompatibilityDischargeCase() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				// ARRANGE
				IEcn4Context context = inBootstrap.getContext();
				// The car is created and prepareData run before the queue is fetched, as in the
				// discharge test.
				createRailCar(context);
				prepareData(context);
				WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, context);
				TestCase.assertNotNull(railQueue);

				Map<MetafieldId, Object> cntrValues3 = new HashMap<>();
				cntrValues3.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
				cntrValues3.put(ContainerSparcsBizMetafield.LOC_TYPE, 'R');
				cntrValues3.put(ContainerSparcsBizMetafield.LOC_ID, "MYTRAIN1");
				cntrValues3.put(ContainerSparcsBizMetafield.LOC_SLOT, "Indigo.1B1");
				DomainModelTestUtil.update(CONTAINER_3_NATURAL_KEY, cntrValues3, context);

				Map<MetafieldId, Object> cntrPosValues3 = new HashMap<>();
				cntrPosValues3.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrPosValues3.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrPosValues3.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B1");
				DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, cntrPosValues3, context);

				Map<MetafieldId, Object> cntrValues2 = new HashMap<>();
				cntrValues2.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "20ST");
				cntrValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
				DomainModelTestUtil.update(CONTAINER_2_NATURAL_KEY, cntrValues2, context);

				Map<MetafieldId, Object> cntrPosValues2 = new HashMap<>();
				cntrPosValues2.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrPosValues2.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrPosValues2.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1B2");
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, cntrPosValues2, context);

				Map<MetafieldId, Object> wiValues2 = new HashMap<>();
				wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				wiValues2.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
				wiValues2.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
				wiValues2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
				wiValues2.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
				wiValues2.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
				DomainModelTestUtil.update(WI_2_KEY_HOLDER, wiValues2, context);

				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "Indigo.1B2", WI_2_KEY_HOLDER, "303A16.A", context);
				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), context);
				TestCase.assertNotNull(wi2);

				Map<MetafieldId, Object> cntrValues1 = new HashMap<>();
				cntrValues1.put(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST");
				cntrValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
				DomainModelTestUtil.update(CONTAINER_1_NATURAL_KEY, cntrValues1, context);

				Map<MetafieldId, Object> cntrPosValues1 = new HashMap<>();
				cntrPosValues1.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');
				cntrPosValues1.put(ContainerPositionBizMetafield.LOC_ID, "MYTRAIN1");
				cntrPosValues1.put(ContainerPositionBizMetafield.LOC_SLOT, "Indigo.1T1");
				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, cntrPosValues1, context);

				Map<MetafieldId, Object> wiValues1 = new HashMap<>();
				wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
				wiValues1.put(WorkInstructionBizMetafield.LOC_ID, "MAIN");
				wiValues1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
				wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
				wiValues1.put(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey());
				DomainModelTestUtil.update(WI_1_KEY_HOLDER, wiValues1, context);

				WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "Indigo.1T1", WI_1_KEY_HOLDER, "303A16.A", context);
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_1_KEY_HOLDER.getKey(), context);
				TestCase.assertNotNull(wi1);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);

				List<PointOfWork> pointOfWorkList = new ArrayList<>();
				// The rail POW K32 set up by prepareData is the single point of work passed to the
				// filter.
				PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, context);
				pointOfWorkList.add(railPOW);

				DefaultJobListFilter filter = new DefaultJobListFilter();
				filter.setContext(context);
				filter.init();

				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, context);
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, context);

				// Same column layout as the discharge table; only the expected values of the
				// container 1 rows differ.
				Object[][] testValues = {
						//fieldName       Cntr       WI    rlCones                            carrierIncompatibilityReason         shouldSucceed
						{"_carrierIncompatibilityReason",container1, wi1, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true},
						{"_carrierIncompatibilityReason",container1, wi1, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue(), true},
						{"_carrierIncompatibilityReason",container1, wi1, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), true},
						{"_carrierIncompatibilityReason",container1, wi1, "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_UNLOCKING.toSerialValue(), true},
						{"_carrierIncompatibilityReason",container2, wi2, "1", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), false},
						{"_carrierIncompatibilityReason",container2, wi2, "1", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(), false},
						{"_carrierIncompatibilityReason",container2, wi2, "0", (long) CarrierIncompatibilityReason.NONE.toSerialValue(), false},
						{"_carrierIncompatibilityReason",container2, wi2, "0", (long) CarrierIncompatibilityReason.RAIL_CONES_NEED_REMOVING.toSerialValue(), false},
				};

				// Set once before the loop.
				DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_CNTZDCH.getLiteral(), "0");
				for(Object[] testValue : testValues) {
					String fieldName = (String) testValue[0];
					Container container = (Container) testValue[1];
					WorkInstruction workInstruction = (WorkInstruction) testValue[2];
					String rlCones = (String) testValue[3];
					// (long) on an Object unboxes the Long stored in the table.
					long carrierIncompatibilityReason = (long) testValue[4];
					boolean shouldSucceed = (boolean) testValue[5];
					DomainObjectHandlerTestUtil.setSharedParameterValue(context,"ECPRM1", EcParameter.RL_CONES.getLiteral(), rlCones);
					Ecn4Util.setValue(container, fieldName, carrierIncompatibilityReason);
					TestCase.assertEquals(testAccept(che, workInstruction, pointOfWorkList, filter, context), shouldSucceed);
				}
			}
		};

		template.initAndExecute();
	}

	// Straddle 723 with MAXIMUM_HEIGHT 750 is given container 2, sitting in the middle of a
	// three-high stack at 328B08 (A, B, C), with a move to 328B12.A. The dispatch must fail with
	// the lift-over-height text.
	@Test
	public void testDispatchContainerMaxTierValidationScenario1() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context inContext = inBootstrap.getContext();
				Dispatcher dispatcher = new Dispatcher(inContext);
				// prepareChe writes kind and height by field and sets the CHE WORKING.
				Che che = prepareChe(inContext, "723", 750L, CheKind.STRAD);

				// Containers 1, 2 and 3 fill 328B08.A to .C, so container 2 has container 3 above
				// it.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B08.A", inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "328B08.B", inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_3_NATURAL_KEY, "328B08.C", inContext);

				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B08.B", WI_2_KEY_HOLDER, "328B12.A", inContext);
				// MOVE_NUMBER 1.0 is set after prepareMove, as in each max-tier scenario.
				DomainModelTestUtil.update(WI_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1.0)), inContext);

				// Array-wrapped single key and Boolean.FALSE, the same call shape as the other
				// max-tier scenarios.
				try {
					dispatcher.dispatchWorkInstructions(che.getNaturalKey(), false, Arrays.asList(new IKeyHolder[]{WI_2_KEY_HOLDER}), null, Boolean.FALSE);
					TestCase.fail("CHE Lift Over validation is failed");
				} catch (Ecn4Exception e) {
					// Both fragments are matched in the cause's message, so the text between them,
					// the height values, may vary.
					assertContains("CHE lift Over height", e.getCause().getMessage());
					assertContains("is too short to fetch this container", e.getCause().getMessage());
				}
			}
		};

		template.initAndExecute();
	}

	// Builds stacks along row 328B: three high at 328B02, two at 328B04, containers 1 and 2 at
	// 328B06, and three high at 328B08. Straddle 723 is given container 2 at 328B06.B with a move
	// to 328B12.A, and the dispatch must fail with the lift-over-height text.
	@Test
	public void testDispatchContainerMaxTierValidationScenario2() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context inContext = inBootstrap.getContext();
				Che che = prepareChe(inContext, "723", 750L, CheKind.STRAD);
				Dispatcher dispatcher = new Dispatcher(inContext);

				WorkFlowTestUtil.createNewContainer(inContext, 9951L, ContainerNaturalKey.get("CONTAINER00001"), "328B02.A");
				WorkFlowTestUtil.createNewContainer(inContext, 9952L, ContainerNaturalKey.get("CONTAINER00002"), "328B02.B");
				WorkFlowTestUtil.createNewContainer(inContext, 9953L, ContainerNaturalKey.get("CONTAINER00003"), "328B02.C");
				WorkFlowTestUtil.createNewContainer(inContext, 9954L, ContainerNaturalKey.get("CONTAINER00004"), "328B04.A");
				WorkFlowTestUtil.createNewContainer(inContext, 9955L, ContainerNaturalKey.get("CONTAINER00005"), "328B04.B");
				// Containers 1 and 2 are placed between the new containers, so the stack around
				// 328B06 is complete before the move is prepared.
				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B06.A", inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "328B06.B", inContext);
				WorkFlowTestUtil.createNewContainer(inContext, 9956L, ContainerNaturalKey.get("CONTAINER00006"), "328B08.A");
				WorkFlowTestUtil.createNewContainer(inContext, 9957L, ContainerNaturalKey.get("CONTAINER00007"), "328B08.B");
				WorkFlowTestUtil.createNewContainer(inContext, 9958L, ContainerNaturalKey.get("CONTAINER00008"), "328B08.C");

				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B06.B", WI_2_KEY_HOLDER, "328B12.A", inContext);
				DomainModelTestUtil.update(WI_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1.0)), inContext);

				try {
					// Must throw Ecn4Exception; a returned assignment reaches TestCase.fail.
					dispatcher.dispatchWorkInstructions(che.getNaturalKey(), false, Arrays.asList(new IKeyHolder[]{WI_2_KEY_HOLDER}), null, Boolean.FALSE);
					TestCase.fail("CHE Lift Over validation is failed");
				} catch (Ecn4Exception e) {
					assertContains("CHE lift Over height", e.getCause().getMessage());
					assertContains("is too short to fetch this container", e.getCause().getMessage());
				}
			}
		};

		template.initAndExecute();
	}

	// Containers 1 and 2 sit at 328B02 A and B, and new containers fill 328B04 and 328B06 two
	// high. Container 2's move goes from 328B02.B to 328B06.c. The dispatch must fail with the
	// lift-over-height text.
	@Test
	public void testDispatchContainerMaxTierValidationScenario3() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context inContext = inBootstrap.getContext();
				Che che = prepareChe(inContext, "723", 750L, CheKind.STRAD);
				Dispatcher dispatcher = new Dispatcher(inContext);

				DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B02.A", inContext);
				DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "328B02.B", inContext);
				WorkFlowTestUtil.createNewContainer(inContext, 9951L, ContainerNaturalKey.get("CONTAINER00001"), "328B04.A");
				WorkFlowTestUtil.createNewContainer(inContext, 9952L, ContainerNaturalKey.get("CONTAINER00002"), "328B04.B");
				WorkFlowTestUtil.createNewContainer(inContext, 9953L, ContainerNaturalKey.get("CONTAINER00003"), "328B06.A");
				WorkFlowTestUtil.createNewContainer(inContext, 9954L, ContainerNaturalKey.get("CONTAINER00004"), "328B06.B");

				// The move's second slot is written with a lower-case tier letter.
				WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B02.B", WI_2_KEY_HOLDER, "328B06.c", inContext);
				DomainModelTestUtil.update(WI_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1.0)), inContext);

				try {
					dispatcher.dispatchWorkInstructions(che.getNaturalKey(), false, Arrays.asList(new IKeyHolder[]{WI_2_KEY_HOLDER}), null, Boolean.FALSE);
					TestCase.fail("CHE Lift Over validation is failed");
				} catch (Ecn4Exception e) {
					assertContains("CHE lift Over height", e.getCause().getMessage());
					assertContains("is too short to fetch this container", e.getCause().getMessage());
				}
			}
		};

		template.initAndExecute();
	}


    // Stacks two high at 328B02, 328B04 and 328B06 (containers 1 and 2), with one container each
    // at 328B08 and 328B12. Container 1's move from 328B06.A to 321B12.A must dispatch to straddle
    // 723 and return an assignment.
    @Test
    public void testDispatchContainerMaxTierValidationScenario4() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                IEcn4Context inContext = inBootstrap.getContext();
                Che che = prepareChe(inContext, "723", 750, CheKind.STRAD);
                Dispatcher dispatcher = new Dispatcher(inContext);

                WorkFlowTestUtil.createNewContainer(inContext, 9951, ContainerNaturalKey.get("CONTAINER00001"), "328B02.A");
                WorkFlowTestUtil.createNewContainer(inContext, 9952, ContainerNaturalKey.get("CONTAINER00002"), "328B02.B");
                WorkFlowTestUtil.createNewContainer(inContext, 9953, ContainerNaturalKey.get("CONTAINER00003"), "328B04.A");
                WorkFlowTestUtil.createNewContainer(inContext, 9954, ContainerNaturalKey.get("CONTAINER00004"), "328B04.B");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B06.A", inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "328B06.B", inContext);

                WorkFlowTestUtil.createNewContainer(inContext, 9955, ContainerNaturalKey.get("CONTAINER00005"), "328B08.A");
                WorkFlowTestUtil.createNewContainer(inContext, 9956, ContainerNaturalKey.get("CONTAINER00004"), "328B12.A");

                // Container 1 sits at 328B06.A, the bottom of its stack, with container 2 at
                // 328B06.B.
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "328B06.A", WI_1_KEY_HOLDER, "321B12.A", inContext);
                DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

                // Here the dispatch is expected to pass; an Ecn4Exception propagates out of
                // execute.
                WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(che.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_1_KEY_HOLDER), null, Boolean.FALSE);

                TestCase.assertNotNull(workAssignment);
            }
        };
        template.initAndExecute();
    }

    // Two straddles with height 750. WI 1 (container 1, CFS and 328B08.A) goes to 723 with
    // explicit positions "CFS" and "328B08". WI 2 (container 2, Ground and 328B06.A) then goes to
    // 701 with "Ground" and "328B06 ", and that second dispatch must return an assignment.
    @Test
    public void testDispatchContainerMaxTierValidationScenario5() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                IEcn4Context inContext = inBootstrap.getContext();
                Che che1 = prepareChe(inContext, "723", 750, CheKind.STRAD);
                Che che2 = prepareChe(inContext, "701", 750, CheKind.STRAD);
                Dispatcher dispatcher = new Dispatcher(inContext);

                // Both moves are prepared before either dispatch, and MOVE_NUMBER 1.0 is set on
                // each just before it is dispatched.
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "CFS", WI_1_KEY_HOLDER, "328B08.A", inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "Ground", WI_2_KEY_HOLDER, "328B06.A", inContext);

                DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

                // The first dispatch uses the overload with purpose and explicit positions, and
                // its result is not asserted.
                dispatcher.dispatchWorkInstructions(che1.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_1_KEY_HOLDER), null,
                        CheMovePurpose.Unknown, "CFS", "328B08");

                DomainModelTestUtil.update(WI_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

                WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(che2.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_2_KEY_HOLDER), null,
                        CheMovePurpose.Unknown, "Ground", "328B06 ");

                TestCase.assertNotNull(workAssignment);
            }
        };
        template.initAndExecute();
    }

    // Two RTGs with height 200 and transfer-zone associations from block M27 to W27 and L27. WI 1
    // binds container 1 with L27A01.1 and M27A01.F, three containers fill L27A01.2 to .4, and five
    // more fill M27A01.A to .E. WI 2 binds container 2 with M27A01.F and M27A05.A. Neither
    // dispatch may fail, and a failure reports the cause's message.
    @Test
    public void testDispatchContainerMaxTierValidationScenario6() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context inContext = inBootstrap.getContext();
                Che che1 = prepareChe(inContext, "723", 200,  CheKind.RTG);
                Che che2 = prepareChe(inContext, "701", 200,  CheKind.RTG);
                // Associations are added to the yard model before the dispatches, so they are in
                // place for the checks.
                setTransferZoneAssociation("M27", "W27", inContext);
                setTransferZoneAssociation("M27", "L27", inContext);

                Dispatcher dispatcher = new Dispatcher(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "L27A01.1", WI_1_KEY_HOLDER, "M27A01.F", inContext);
                WorkFlowTestUtil.createNewContainer(inContext, 9907, ContainerNaturalKey.get("CONTAINER00001"), "L27A01.4");
                WorkFlowTestUtil.createNewContainer(inContext, 9908, ContainerNaturalKey.get("CONTAINER00002"), "L27A01.2");
                WorkFlowTestUtil.createNewContainer(inContext, 9909, ContainerNaturalKey.get("CONTAINER00003"), "L27A01.3");

                try {
                    dispatcher.dispatchWorkInstructions(che1.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_1_KEY_HOLDER), null, Boolean.FALSE);
                } catch (Ecn4Exception e) {
                    String errorMessage = e.getCause().getMessage();
                    TestCase.fail(String.format("Transfering from wheeled landside transfer zone, %s should not occurred", errorMessage));
                }


                // Five containers fill M27A01.A to .E before WI 2 is prepared at M27A01.F.
                WorkFlowTestUtil.createNewContainer(inContext, 9910, ContainerNaturalKey.get("CONTAINER00011"), "M27A01.A");
                WorkFlowTestUtil.createNewContainer(inContext, 9911, ContainerNaturalKey.get("CONTAINER00012"), "M27A01.B");
                WorkFlowTestUtil.createNewContainer(inContext, 9912, ContainerNaturalKey.get("CONTAINER00013"), "M27A01.C");
                WorkFlowTestUtil.createNewContainer(inContext, 9913, ContainerNaturalKey.get("CONTAINER00014"), "M27A01.D");
                WorkFlowTestUtil.createNewContainer(inContext, 9914, ContainerNaturalKey.get("CONTAINER00015"), "M27A01.E");

                WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "M27A01.F", WI_2_KEY_HOLDER, "M27A05.A", inContext);
                try {
                    dispatcher.dispatchWorkInstructions(che2.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_2_KEY_HOLDER), null, Boolean.FALSE);
                } catch (Ecn4Exception e) {
                    String errorMessage = e.getCause().getMessage();
                    TestCase.fail(String.format("Higher than 5 tier: %s should not occurred", errorMessage));
                }

            }
        };

        template.initAndExecute();
    }

    // Under the HPC configuration, straddle 723 with height 650 dispatches WI 1 and WI 2 as twins.
    // The containers sit at ZF-09-01.2 and ZF-09-02.2, each above a new container at .1, with
    // targets ZF-09-04.1 and ZF-09-05.1; any exception fails the test.
    @Test
    public void testDispatchContainerMaxHeightValidationForTwins() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
                IEcn4Context inContext = inBootstrap.getContext();
                Che che = prepareChe(inContext, "723", 650, CheKind.STRAD);
                Dispatcher dispatcher = new Dispatcher(inContext);

                // The fixture containers sit in tier .2 above the new containers created at .1.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "ZF-09-01.2", inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY, "ZF-09-02.2", inContext);

                WorkFlowTestUtil.createNewContainer(inContext, 9951, ContainerNaturalKey.get("CONTAINER00001"), "ZF-09-01.1");
                WorkFlowTestUtil.createNewContainer(inContext, 9952, ContainerNaturalKey.get("CONTAINER00002"), "ZF-09-02.1");

                // This prepareTwinWorkInstructions belongs to WorkFlowTestUtil, not the inner
                // method of the same name in testTwinWorkInstructionDispatch.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WI_1_KEY_HOLDER, "ZF-09-04.1", WI_2_KEY_HOLDER, "ZF-09-05.1", inContext);
                // Both keys go in one call, so the twin pair is checked as a single dispatch.
                dispatcher.dispatchWorkInstructions(che.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_1_KEY_HOLDER, WI_2_KEY_HOLDER), null, Boolean.FALSE);
            }
        };
        template.initAndExecute();
    }

    // Container 2 becomes a live reefer that is on power and should stay on power, placed at
    // 328B08.B above container 1 at 328B08.A. Fetching it, and then fetching container 1 beneath
    // it, must each fail with the matching "still connected" message.
    @Test
    public void testDispatchReeferConnected() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context inContext = inBootstrap.getContext();
                Dispatcher dispatcher = new Dispatcher(inContext);

                Che che = prepareChe(inContext, "723", 750, CheKind.STRAD);

                // Container 2 is the reefer; its flags are written before it is moved.
                Container reeferContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_2_NATURAL_KEY, inContext);
                TestCase.assertNotNull(reeferContainer);

                Map<MetafieldId, Object> updateValue = new HashMap<>();
                updateValue.put(ContainerArgoBizMetafield.LIVE_REEFER, Boolean.TRUE);
                updateValue.put(ContainerArgoBizMetafield.ON_POWER, Boolean.TRUE);
                updateValue.put(ContainerArgoBizMetafield.DESIRED_ON_POWER_STATE, Boolean.TRUE);

                DomainModelTestUtil.update(reeferContainer, updateValue, inContext);

                // Container 1 goes to 328B08.A below the reefer at 328B08.B.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY, "328B08.A", inContext);
                DomainModelTestUtil.updateContainerPosition(reeferContainer.getNaturalKey(), "328B08.B", inContext);

                // Scenario : Fetch reefer still connected
                WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B08.B", WI_2_KEY_HOLDER, "328B12.A", inContext);
                DomainModelTestUtil.update(WI_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
                try {
                    // A returned assignment reaches TestCase.fail; an Ecn4Exception must carry the
                    // fetch message in its cause.
                    dispatcher.dispatchWorkInstructions(che.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_2_KEY_HOLDER), null, Boolean.FALSE);
                    TestCase.fail("Fetch Reefer Connected validation failed");
                } catch (Ecn4Exception e) {
                    // assertMatches takes a regular expression; [\\w]+ accepts any container id.
                    assertMatches("Fetch reefer container [\\w]+ still connected", e.getCause().getMessage());
                }

                // Scenario : Rehandle reefer still connected
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "328B08.A", WI_1_KEY_HOLDER, "328B12.A", inContext);
                // Container 1 at 328B08.A lies under the reefer, and the expected message calls
                // the reefer a rehandle.
                DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
                try {
                    dispatcher.dispatchWorkInstructions(che.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_1_KEY_HOLDER), null, Boolean.FALSE);
                    TestCase.fail("Rehandle Reefer Connected validation failed");
                } catch (Ecn4Exception e) {
                    assertMatches("Rehandle reefer container [\\w]+ still connected", e.getCause().getMessage());
                }
            }
        };
        template.initAndExecute();
    }

    // Container 1 becomes an EXPORT container whose position type is truck. WI 1 becomes a LOAD
    // with prioritization 'L' and fetch CHE K31. Dispatching it to straddle 723 must fail with the
    // preadvised direct-vessel-load message.
    @Test
    public void testPreAdvisedDirectVesselLoad() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                IEcn4Context inContext = inBootstrap.getContext();
                Dispatcher dispatcher = new Dispatcher(inContext);
                Che che = prepareChe(inContext, "723", 750, CheKind.STRAD);
                // The container is read once; its position object is taken from it and changed by
                // field.
                Container preadvisedContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_1_NATURAL_KEY, inContext);
                TestCase.assertNotNull(preadvisedContainer);

                ContainerPosition preadvisedContainerPosition = preadvisedContainer.getContainerPosition();
                // Both fields are written by name. _locType on the position becomes the truck
                // location type.
                Ecn4Util.setValue(preadvisedContainer, "_qCategory", QCategoryType.EXPORT.getQCatType());
                Ecn4Util.setValue(preadvisedContainerPosition, "_locType", AbstractXpsYardBin.LOC_TYPE_TRUCK);

                // Scenario : ContainerPosition is truck
                WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "303A16.A", WI_1_KEY_HOLDER, "K31-1.1", inContext);
                // The prioritization value 'L' is set after prepareMove and before the load
                // preparation.
                WorkFlowTestUtil.setPrioritizationValue(WI_1_KEY_HOLDER, 'L', inContext);
                prepareLoadWorkInstruction(WI_1_KEY_HOLDER, 1, 1, "K31", inContext);
                try {
                    // A returned assignment reaches TestCase.fail; the rejection text is matched
                    // against the cause's message.
                    dispatcher.dispatchWorkInstructions(che.getNaturalKey(), Boolean.FALSE.booleanValue(), Arrays.asList(WI_1_KEY_HOLDER), null, Boolean.FALSE);
                    TestCase.fail("Preadvised export container, direct vessel load validation failed");
                } catch (Ecn4Exception e) {
                    assertMatches("Cannot dispatch the preadvised export container, planned for direct vessel load", e.getCause().getMessage());
                }
            }
        };
        template.initAndExecute();
    }

  // TestNG skips this test since enabled is false. WI 2 (container 1) is set to bypass, then CHE
  // 150 logs in, becomes available, asks for a job list from TEST0000002, selects that container,
  // has its deck position set to 321B12.A and completes. WI 3, prepared for 321B12.B, must end
  // with slot 321B12.A.
  @Test(enabled = false)
  public void notAtestPositionRefinedDispatchBottomContainerBypassed() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "328B01.A", WORK_INSTRUCTION_KEY_HOLDER_2, "321B12.A",
                                     context);
        WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B02.A", WORK_INSTRUCTION_KEY_HOLDER_3, "321B12.B",
                                     context);

        WorkInstruction workInstructionToBypass = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), context);

        WorkExecution workExecutionToBypass = workInstructionToBypass.getWorkExecution();

        // SET_BYPASS on WI 2's work execution is set before any message is sent.
        DomainModelTestUtil.update(workExecutionToBypass, Collections.singletonMap(
                WorkExecutionBizMetafield.SET_BYPASS, Boolean.TRUE), context);

        // Messages go in the order the helpers define: login, available, job list, dispatch,
        // complete.
        doLogin(context);
        doBecomeAvailable(context);
        doJobList(context);
        assertDispatchJob(context);
        assertCompleteJob(context);
      }

      private void doLogin(final IEcn4Context inContext) {
        // FORM_LOGIN with AVAL='L' for CHE 150 in the UNASSIGNED pool; the response is not
        // checked.
        final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='150'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void doBecomeAvailable(final IEcn4Context inContext) {
        // FORM_UNAVAILABLE with AVAL='A' for the same CHE, sent after the login.
        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='150'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void doJobList(final IEcn4Context inContext) {
        // Message type 2724 from FORM_IDLE asks for a job list of size 1 starting at TEST0000002.
        final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='150'>" +
                "    <joblist fromEQID='TEST0000002' size='1'/>" +
                "  </che>" +
                "</message>";

        sendRequest(inputMsg, inContext);
      }

      private void assertDispatchJob(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
        {
          // Selecting TEST0000002 with action A must answer with FORM_DISPATCH. Only then is the
          // deck position state attribute set and the ping checked for the container.
          final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                  "  <che CHID='150' action='A'>" +
                  "    <container EQID='TEST0000002'/>" +
                  "  </che>" +
                  "</message>";

          assertMessageRequestResponseXPath(
                  inputMsg,
                  "/message[@formId='FORM_DISPATCH']",
                  inContext);

          // DECK_ON_DISPATCH_POS_NAME is stored for CHE 150 as 321B12.A, the slot later asserted
          // on WI 3.
          XmlRdtHelper.setStateRequestAttribute(CHE_150_NK, StateRequestAttributeKey.DECK_ON_DISPATCH_POS_NAME,
                                                "321B12.A", inContext);

          assertMessageRequestResponseXPath(
                  "<message type='2609'  MSID='8'>" + "  <che CHID='150'/>" + "</message>",
                  "//container[@EQID='TEST0000002']",
                  inContext);
        }
      }

      private void assertCompleteJob(final IEcn4Context inContext) throws IOException, SAXException, XpathException {
        // Action C on FORM_DISPATCH must return FORM_JOB_LIST, and the following ping must show
        // "No Error".
        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='150' action='C'>" +
                "    <container EQID='TEST0000002'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" + "  <che CHID='150'/>" + "</message>",
                "//displayMsg[text()=\"No Error\"]",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);

        CheECState ecState = che.getECState();
        // After completion the CHE is expected in job step IDLE with status WORKING.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

        WorkInstruction workInstructionExecuted = DomainObjectHandlerTestUtil
                .getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);

        // WI 3 was prepared for 321B12.B, so this slot comes from the deck position set during
        // dispatch.
        TestCase.assertEquals(workInstructionExecuted.getLocSlot(), "321B12.A");
      }
    };

    template.initAndExecute();
  }

  // TestNG skips this test since enabled is false. CHEs 150 and 151 are switched to SELF_COMPLETE
  // and WI 2 and WI 3 marked as not definite moves. Both CHEs log in, become available, take job
  // lists, select, have deck positions set and complete, CHE 151 first. The final slots of both
  // instructions are then asserted.
  @Test(enabled = false)
  public void notAtestPositionRefinedDispatchBasedOnArrival() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      @SuppressWarnings("unchecked")
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "328B01.A", WORK_INSTRUCTION_KEY_HOLDER_2, "321B12.A",
                                     context);
        WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "328B02.A", WORK_INSTRUCTION_KEY_HOLDER_3, "321B12.B",
                                     context);

        CheNaturalKey[] cheNaturalKeys = new CheNaturalKey[]{CHE_150_NK, CHE_151_NK};

        for (CheNaturalKey cheNaturalKey : cheNaturalKeys) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);

          TestCase.assertNotNull(che);

          // The SELF_COMPLETE ordinal is written into the field directly.
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
        }

        List<IKeyHolder<WorkInstruction>> wiKeyHolders = Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_2, WORK_INSTRUCTION_KEY_HOLDER_3);

        for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : wiKeyHolders) {
          WorkInstruction wi = DomainObjectHandlerTestUtil
                  .getDomainObjectByKey(WorkInstruction.class, workInstructionIKeyHolder.getKey(), context);

          TestCase.assertNotNull(wi);

          // _isDefiniteMove false is written by field on each instruction.
          Ecn4Util.setValue(wi, "_isDefiniteMove", false);
        }

        doLogin(context);
        doBecomeAvailable(context);
        doJobList(context);
        assertDispatchJob(context);
        assertCompleteJob(context);
      }

      // Logs in CHE 150 and then CHE 151, ignoring both responses.
      private void doLogin(final IEcn4Context inContext) {
        // Login CHE 150
        final String inputMsg1 = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='150'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg1, inContext);

        // Login CHE 151
        final String inputMsg2 = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='151'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg2, inContext);
      }

      private void doBecomeAvailable(final IEcn4Context inContext) {
        // Make CHE 150 available
        final String inputMsg1 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='150'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg1, inContext);

        // Make CHE 151 available
        final String inputMsg2 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='151'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg2, inContext);
      }

      // CHE 150 asks for a job list from TEST0000001 and CHE 151 from TEST0000002.
      private void doJobList(final IEcn4Context inContext) {
        // Do job list CHE 150
        final String inputMsg1 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='150'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg1, inContext);

        // Do job list CHE 151
        final String inputMsg2 = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='151'>" +
                "    <joblist fromEQID='TEST0000002' size='1'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg2, inContext);
      }

      // CHE 151 goes first, with its deck position set to 321B12.A, then CHE 150 with 321B12.B.
      private void assertDispatchJob(final IEcn4Context inContext) throws IOException, SAXException, XpathException {

        // Dispatch CHE 151 first, then CHE 150
        {
          // Select the job from the job list on CHE 151
          final String inputMsg2 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                  "  <che CHID='151' action='A'>" +
                  "    <container EQID='TEST0000002'/>" +
                  "  </che>" +
                  "</message>";

          assertMessageRequestResponseXPath(
                  inputMsg2,
                  "/message[@formId='FORM_DISPATCH']",
                  inContext);

          XmlRdtHelper.setStateRequestAttribute(CHE_151_NK, StateRequestAttributeKey.DECK_ON_DISPATCH_POS_NAME,
                                                "321B12.A", inContext);

          assertMessageRequestResponseXPath(
                  "<message type='2609'  MSID='8'>" + "  <che CHID='151'/>" + "</message>",
                  "//container[@EQID='TEST0000002']",
                  inContext);
        }

        {
          final String inputMsg1 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                  "  <che CHID='150' action='A'>" +
                  "    <container EQID='TEST0000001'/>" +
                  "  </che>" +
                  "</message>";

          assertMessageRequestResponseXPath(
                  inputMsg1,
                  "/message[@formId='FORM_DISPATCH']",
                  inContext);

          XmlRdtHelper.setStateRequestAttribute(CHE_150_NK, StateRequestAttributeKey.DECK_ON_DISPATCH_POS_NAME,
                                                "321B12.B", inContext);

          assertMessageRequestResponseXPath(
                  "<message type='2609'  MSID='8'>" + "  <che CHID='150'/>" + "</message>",
                  "//container[@EQID='TEST0000001']",
                  inContext);
        }
      }


      // Completion runs in the same order, CHE 151 first, each followed by a ping that must show
      // "No Error".
      private void assertCompleteJob(final IEcn4Context inContext) throws IOException, SAXException, XpathException {

        // Complete the job on CHE 151
        final String inputMsg2 = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='151' action='C'>" +
                "    <container EQID='TEST0000002'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg2,
                "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" + "  <che CHID='151'/>" + "</message>",
                "//displayMsg[text()=\"No Error\"]",
                inContext);

        final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                "  <che CHID='150' action='C'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" + "  <che CHID='150'/>" + "</message>",
                "//displayMsg[text()=\"No Error\"]",
                inContext);

        WorkInstruction workExecutionCompleted1 = DomainObjectHandlerTestUtil
                .getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        WorkInstruction workExecutionCompleted2 = DomainObjectHandlerTestUtil
                .getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);

        TestCase.assertEquals(workExecutionCompleted1.getLocSlot(), "321B12.A");
        TestCase.assertEquals(workExecutionCompleted2.getLocSlot(), "321B12.B");
      }
    };

    template.initAndExecute();
  }

  /**
   * <p><b>Description:</b><br/>
   * Helper method to prepare a che for test usage.
   * </p>
   * @param inContext  IEcn4Context
   * @param inCheKey   String
   * @param inCheMaxHeight  long
   * @param inCheKind  CheKind
   * @return Che
   */
  @SuppressWarnings("unchecked")
  private Che prepareChe(IEcn4Context inContext, String inCheKey, long inCheMaxHeight, CheKind inCheKind) {
    // Writes the kind as its ordinal and inCheMaxHeight into _maximumHeight by field name,
    // bypassing the metafield update, then sets the CHE WORKING. The max-tier, twin and reefer
    // tests pass heights of 200, 650 or 750.
    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheKey),
                                                                            inContext);
    // Fails at once if the key names no CHE in this fixture.
    assertNotNull(che);
    Ecn4Util.setValue(che, "_cheKind", (long) inCheKind.ordinal());
    Ecn4Util.setValue(che, "_maximumHeight", inCheMaxHeight);
    che.getECState().setCheStatusEnum(CheStatus.WORKING);
    return che;
  }

  /**
   * <p><b>Description:</b><br/>
   * Helper method to prepare a load work instruction.  Sets the original from qualifier to community,
   * the location type to vessel and the move kind to load.
   * </p>
   * @param inWorkInstructionIKeyHolder  IKeyHolder
   * @param inLane  long
   * @param inTier  long
   * @param inFetchCheName  String
   * @param inContext  IEcn4Context
   */
  @SuppressWarnings("unchecked")
  private void prepareLoadWorkInstruction(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
                                          long inLane,
                                          long inTier,
                                          String inFetchCheName,
                                          @NotNull IEcn4Context inContext) {
    // Only the fetch CHE's existence is checked. _originalFromQual receives the community location
    // type as a string, _locType the vessel type itself, and MOVE_KIND LOAD goes through the
    // metafield update.
    final Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFetchCheName),
                                                                                 inContext);
    assertNotNull(fetchChe);

    WorkInstruction workInstruction = DomainObjectHandlerTestUtil
            .getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
    assertNotNull(workInstruction);
    // Both location fields are written by name, the first as a string and the second as the
    // constant itself.
    Ecn4Util.setValue(workInstruction, "_originalFromQual", AbstractXpsYardBin.LOC_TYPE_COMMUNITY.toString());
    Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);

    DomainModelTestUtil.update(workInstruction, Collections.singletonMap(
            WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.toString()), inContext);
  }


  private void handleASCDispatchToSet(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {

    AscDbTestHelper.getDbHandler();

    Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);

    assertNotNull(cheAsc);
    // Sets the status row of ASC051 to AUTO, WORKING and WAITING FOR INSTRUCTION through
    // batchUpdate, which waits 5 seconds before the dispatch starts.
    batchUpdate(new String[]
            {"update status " +
                    "set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', " +
                    "UPDATED = CURRENT_TIMESTAMP " +
                    "where che_id = 'ASC051'"
            },
            5, LOGGER);

    // The dispatch uses the overload with purpose and explicit positions.
    Dispatcher dispatcher = new Dispatcher(inContext);
    List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
    keyHolders.add(WI_1_KEY_HOLDER);

    // Both explicit positions are "L27A01 ". After the dispatch the method sleeps 10 seconds, so
    // the caller's checks run only after that pause.
    dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "L27A01 ");
    TimeUnit.SECONDS.sleep(10);
  }


  /**
   * Executes the statements as a batch.  If a logger is provided and info
   * logging is enabled, each statement is logged.
   * @param inSQLStatements statements to execute as a batch
   * @param inSleepTime is the time in seconds to sleep after executing
   * @param inLogger optional logger for the executed statements
   * @return number of rows impacted for each statement (same order as input array)
   */
  protected int[] batchUpdate(@NotNull String[] inSQLStatements, int inSleepTime, @Nullable Logger inLogger) throws InterruptedException {

    // Runs all statements as one JDBC batch and logs them after execution when info is enabled. It
    // then always sleeps inSleepTime seconds, not at all when that is 0. For example,
    // handleASCDispatchToSet sends one statement with 5 and gets a one-element count array back
    // after at least five seconds.
    _db =  AscDbTestHelper.getDbHandler();
    int[] retval = _db.batchUpdate(inSQLStatements);
    // Logging happens only after the batch ran, so a failing batch logs nothing.
    if (inLogger != null && inLogger.isInfoEnabled()) {
      for (String sql : inSQLStatements) {
        inLogger.info(sql);
      }
    }

    TimeUnit.SECONDS.sleep(inSleepTime);

    return retval;
  }

    /**
     * Runs the filter's accept check for the given CHE and work instruction inside a read action.
     *
     * @param inChe             The CHE who's requesting.
     * @param inWorkInstruction The work instruction to check.
     * @param inPointOfWorkList The points of work passed to the filter.
     * @param inTestFilter      A filter instance.
     * @param inContext         The behaviour context.
     * @return Whether the filter accepts the work instruction.
     */
    private boolean testAccept(@NotNull final Che inChe, @NotNull final WorkInstruction inWorkInstruction, @NotNull final List<PointOfWork> inPointOfWorkList,
                               @NotNull final IJobListFilter inTestFilter, @NotNull final IEcn4Context inContext) {
        // Wraps accept in a read action. Any exception the action records is not rethrown here;
        // the method relies on the assertions that a result value exists.
        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                // The filter is called with the CHE, the instruction and the list exactly as
                // passed; every filter test in this class goes through here.
                inResult.setResultValue(inTestFilter.accept(inChe, inWorkInstruction, inPointOfWorkList));
            }
        };
        ActionResult<Boolean> actionResult = readAction.execute();
        assertNotNull(actionResult);
        assertNotNull(actionResult.getResultValue());
        // The Boolean result is unboxed; the assertion above has already excluded null.
        return actionResult.getResultValue();
    }

    // For each row, a HAS_OLD_WORK_ASSIGNMENTS cache prepares WI 1 and WI 2 as a pair with twin
    // flags. The row's CHE logs in and becomes available through form messages, one or two
    // instructions are dispatched through DispatcherDelegate, and a ping response is checked for
    // the next form, the work count and the planning intent. For example, truck 720 with LOAD, 2
    // containers, both flags true and trailer "Y" must show count 2 and TWIN.
    @Test()
    public void testTwinWorkInstructionDispatch() {

        CheNaturalKey truck1 = CheNaturalKey.get("720");
        CheNaturalKey truck2 = CheNaturalKey.get("721");
        CheNaturalKey strad1 = CheNaturalKey.get("724");
        CheNaturalKey strad2 = CheNaturalKey.get("725");
        // Index 0 of each flag array is false and index 1 true; the table picks values by index.
        final Boolean[] isTwinCarryFlag = new Boolean[]{Boolean.FALSE, Boolean.TRUE};
        final Boolean[] isTwinLoadFlag = new Boolean[]{Boolean.FALSE, Boolean.TRUE};
        final Boolean[] isTwinDschFlag = new Boolean[]{Boolean.FALSE, Boolean.TRUE};
        final int[] dispatchContainers = new int[]{0,1,2};
        final String[] isTrailerAvailable = new String[]{"N","Y"};


        // Per CHE type: first the CHE whose kind identifies the type, then form ids. Index 2 is
        // expected after login, 3 after becoming available and 4 after dispatch; the other entries
        // are not read.
        final Object[][] cheWorkFlow = new Object[][]{
                {truck1, "FORM_LOGIN", "FORM_TRUCK_UNAVAILABLE", "FORM_TRUCK_IDLE", "FORM_TRUCK_EMPTY_TO_ORIGIN", "FORM_TRUCK_EMPTY_AT_ORIGIN",  "FORM_TRUCK_LADEN_TO_DEST"},
                {strad1, "FORM_LOGIN", "FORM_UNAVAILABLE", "FORM_IDLE", "FORM_EMPTY_TO_ORIGIN"}
        };

        final WorkInstructionMoveKind  loadMove=  WorkInstructionMoveKind.LOAD;
        final WorkElementPlanningIntentKind twin = WorkElementPlanningIntentKind.TWIN;
        final WorkElementPlanningIntentKind single = WorkElementPlanningIntentKind.SINGLE;
        // Columns are: CHE, move kind, number of instructions to dispatch, twin-carry flag,
        // twin-fetch flag, trailer flag, expected planning intent. An empty string in a flag
        // column means false. For example, the straddle YARD row dispatches one instruction with
        // twin carry false and twin fetch true, and expects SINGLE.
        final Object[][] testValues = {
        // truck Test Scenario
         {truck1,loadMove,dispatchContainers[2],isTwinCarryFlag[1],isTwinLoadFlag[1],isTrailerAvailable[1],twin},
         {truck1,loadMove,dispatchContainers[2],"",isTwinLoadFlag[1],isTrailerAvailable[1],twin},
         {truck1,loadMove,dispatchContainers[2],isTwinCarryFlag[1],"",isTrailerAvailable[1],single},
         {truck1,loadMove,dispatchContainers[1],isTwinCarryFlag[1],isTwinLoadFlag[1],isTrailerAvailable[1],single},
         {truck1,loadMove,dispatchContainers[1],"",isTwinLoadFlag[1],isTrailerAvailable[1],single},
         {truck1,loadMove,dispatchContainers[2],isTwinCarryFlag[1],"",isTrailerAvailable[1],single},
        // straddle Test Scenario
         {strad1,loadMove,dispatchContainers[2],isTwinCarryFlag[1],isTwinLoadFlag[1],"",twin},
         {strad1,loadMove,dispatchContainers[2],"",isTwinLoadFlag[1],"",single},
         {strad1, WorkInstructionMoveKind.YARD,dispatchContainers[1],isTwinCarryFlag[0],isTwinLoadFlag[1],"",single},
         {strad1,loadMove,dispatchContainers[2],isTwinCarryFlag[1],isTwinLoadFlag[1],"",twin},
         {strad1,loadMove,dispatchContainers[2],"",isTwinLoadFlag[1],"",single},
         {strad1, WorkInstructionMoveKind.DSCH,dispatchContainers[2],isTwinCarryFlag[1],isTwinLoadFlag[1],"",twin},
         {strad1, WorkInstructionMoveKind.DSCH,dispatchContainers[2],"",isTwinLoadFlag[1],"",single},
         {strad1, WorkInstructionMoveKind.LOAD,dispatchContainers[2],"",isTwinDschFlag[1],"",single}
        };

        // Each row builds and runs its own template.
        for (Object[] testValue : testValues) {
          if  (testValue.length != 0)
          {
              final CheNaturalKey cheNaturalKey = (CheNaturalKey) testValue[0];
              // valueOf(toString()) turns the enum held in the table back into the same
              // WorkInstructionMoveKind constant.
              final WorkInstructionMoveKind moveKindEnum = WorkInstructionMoveKind.valueOf(testValue[1].toString());
              // A null or empty entry becomes false; any other value must be a Boolean.
              final Boolean isTwinCarry = (testValue[3] != null && !testValue[3].toString().isEmpty()) ? (Boolean)testValue[3] : false;
              final Boolean isLoadFlag = (testValue[4] != null && !testValue[4].toString().isEmpty()) ? (Boolean)testValue[4] : false;
              final int dispatchNoContainers = (int) testValue[2];
              // The expected intent is the enum's string form, compared with the planningIntent
              // attribute of the ping response.
              final String planningIntent = testValue[6].toString();
              // Ping message for this row's CHE, sent after the dispatch to read the resulting
              // form.
              final String CLIENT_PING_MSG = "<message type='2609'  MSID='8'>  <che CHID='" + cheNaturalKey.toString() + "'/></message>";
              CacheTemplate template;
              // The anonymous template reads the row's values through the final locals captured
              // above.
              template = new CacheTemplate(TestConfiguration.HAS_OLD_WORK_ASSIGNMENTS) {
                @Override
                protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                    IEcn4Context context = inBootstrap.getContext();

                    //update container current position
                    DomainModelTestUtil.updateContainerPosition(CONTAINER_1_NATURAL_KEY,"331A04.C", context);
                    DomainModelTestUtil.updateContainerPosition(CONTAINER_2_NATURAL_KEY,"331A02.C", context);

                    WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY,"331A04.C",WI_1_KEY_HOLDER,"303A01.A", context);
                    WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY,"331A02.C",WI_2_KEY_HOLDER,"303A03.A", context);
                    // Overrides WI 1's and WI 2's LOC_SLOT with 331A04.C and 331A02.C, the slots
                    // the containers were just moved to.
                    prepareTwinWorkInstructions(WI_1_KEY_HOLDER,"331A04.C",WI_2_KEY_HOLDER,"331A02.C",context);
                    prepareEquipment(context);
                    // Logon
                    assertLogin(context, cheNaturalKey);
                    // becomes available only after the login, whose expected form it uses as its
                    // starting form.
                    assertBecomeAvailable(context, cheNaturalKey);
                    dispatchWIs(cheNaturalKey, context);
                }

                private void dispatchWIs(final CheNaturalKey inCheNaturalKey, final IEcn4Context inContext) throws Exception {
                  Che che = getChe(inCheNaturalKey, inContext);

                  // Without a matching workflow row, nothing is dispatched and nothing is
                  // asserted.
                  Object[] cheWorkFlow = getCheType(inContext, che);
                  if (cheWorkFlow != null) {
                      String toFormId = cheWorkFlow[4].toString();
                      DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);

                      // A container count above one dispatches both instructions; otherwise only
                      // WI 1.
                      WorkAssignment workAssignment = (dispatchNoContainers > 1)? dispatcherDelegate.dispatchWorkInstructions(che.getNaturalKey(), Arrays.asList(WI_1_KEY_HOLDER, WI_2_KEY_HOLDER), null)
                                                                                  : dispatcherDelegate.dispatchWorkInstructions(che.getNaturalKey(), Arrays.asList(WI_1_KEY_HOLDER), null);

                      TestCase.assertNotNull(workAssignment) ;

                      // Three pings check the form id, the work count and the planning intent
                      // separately.
                      assertMessageRequestResponseXPath(CLIENT_PING_MSG, "/message[@formId='" + toFormId + "']", inContext);
                      assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//work[@count='" + dispatchNoContainers +"']", inContext);
                      assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//work[@planningIntent='"+planningIntent+"']" , inContext);
                  }
                }

                // Fills one metafield map per instruction. TWIN_WITH is 'N' on WI 1 and 'P' on WI
                // 2 when either flag is set, and 'X' on both when neither is; each flag left unset
                // is written as FALSE. DSCH moves put each container on vessel TESTVSL at
                // 01.05.82, and WI 2's container then always ends at TESTVSL 01.03.82, whatever
                // the move kind.
                public void prepareTwinWorkInstructions(@NotNull final IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1,@NotNull final  String inWorkInstructionOnePosition,
                                                 @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder2,@NotNull final String inWorkInstructionTwoPosition, @NotNull final IEcn4Context inContext) {

                            Map<MetafieldId, Object> mapFwdWI = new HashMap();
                            mapFwdWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WorkInstruction");
                            mapFwdWI.put(WorkInstructionBizMetafield.LOC_SLOT, inWorkInstructionOnePosition); //current fwd position
                            mapFwdWI.put(WorkInstructionBizMetafield.MOVE_KIND, moveKindEnum.name()); //Move Kind

                            if(isLoadFlag)
                            {
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.TRUE);
                            }

                            if(isTwinCarry)
                            {
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'N');
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.TRUE);
                            }

                            if(!isTwinCarry && !isLoadFlag)
                            {
                                // Reached only when both flags are false.
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
                            }

                            if(!isTwinCarry)
                            {
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.FALSE);
                            }

                            if(!isLoadFlag)
                            {
                                mapFwdWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.FALSE);
                            }

                            // The update returns the instruction, which is then used to reach its
                            // container.
                            WorkInstruction fwdWorkInstruction = DomainModelTestUtil.update(inWorkInstructionKeyHolder1, mapFwdWI, inContext);

                            if(moveKindEnum.equals(WorkInstructionMoveKind.DSCH))
                            {
                                Map<MetafieldId, Object> values = new HashMap();
                                values.put(ContainerPositionBizMetafield.LOC_SLOT, "01.05.82");
                                values.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                                values.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
                                Container container = fwdWorkInstruction.getContainer() ;
                                TestCase.assertNotNull(container) ;
                                DomainModelTestUtil.update(container.getContainerPosition(),values, inContext);
                            }

                            Map<MetafieldId, Object> mapAftWI = new HashMap();

                            mapAftWI.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WorkInstruction");

                            if(isLoadFlag)
                            {
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.TRUE);
                            }

                            if(isTwinCarry)
                            {
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'P');
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.TRUE);
                            }

                            if(!isTwinCarry)
                            {
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.FALSE);
                            }

                            if(!isLoadFlag)
                            {
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.FALSE);
                            }

                            if(!isTwinCarry && !isLoadFlag)
                            {
                                mapAftWI.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
                            }

                            // Move kind and slot are added last, after the twin fields.
                            mapAftWI.put(WorkInstructionBizMetafield.MOVE_KIND, moveKindEnum.name());
                            mapAftWI.put(WorkInstructionBizMetafield.LOC_SLOT,inWorkInstructionTwoPosition);

                            WorkInstruction aftWorkInstruction = DomainModelTestUtil.update(inWorkInstructionKeyHolder2, mapAftWI, inContext);

                            if(moveKindEnum.equals(WorkInstructionMoveKind.DSCH))
                            {
                                Map<MetafieldId, Object> values = new HashMap();
                                values.put(ContainerPositionBizMetafield.LOC_SLOT, "01.05.82");
                                values.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                                values.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
                                Container container = aftWorkInstruction.getContainer() ;
                                TestCase.assertNotNull(container) ;
                                DomainModelTestUtil.update(container.getContainerPosition(),values, inContext);
                            }

                          //update container current position
                           Map<MetafieldId, Object> contaninervalues = new HashMap();
                           contaninervalues.put(ContainerPositionBizMetafield.LOC_SLOT, "01.03.82");
                           contaninervalues.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                           contaninervalues.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
                           Container container2 = aftWorkInstruction.getContainer() ;
                           TestCase.assertNotNull(container2) ;
                           // This final update runs for every move kind, so for DSCH it replaces
                           // the 01.05.82 slot just written for WI 2's container.
                           DomainModelTestUtil.update(container2.getContainerPosition(),contaninervalues, inContext);

                }

                private void prepareMoves(plannedWorkInstructions inPlannedType, IEcn4Context inContext) {
                    // prepare work instruction for CONTAINER_1_NATURAL_KEY
                    WorkFlowTestUtil.prepareMove(CONTAINER_1_NATURAL_KEY, "331A04.C", WI_1_KEY_HOLDER, "R01-73", inContext);
                    DomainModelTestUtil.update(WI_1_KEY_HOLDER, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1d), inContext);

                    if (plannedWorkInstructions.SingleWI.equals(inPlannedType)) {
                        return;
                    }

                    // select work instruction for CONTAINER_2_NATURAL_KEY
                    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_2_KEY_HOLDER.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);

                    // populate work instruction for CONTAINER_2_NATURAL_KEY
                    WorkFlowTestUtil.prepareMove(CONTAINER_2_NATURAL_KEY, "R01-73", WI_2_KEY_HOLDER, "331A04.A", inContext);

                    // get one of the two containers based on test use case
                    final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                            (plannedWorkInstructions.TwoWISameUnit.equals(inPlannedType) ? CONTAINER_1_NATURAL_KEY : CONTAINER_2_NATURAL_KEY), inContext);
                    assert container != null;

                    // link work instruction for CONTAINER_2_NATURAL_KEY to the selected container
                    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                    values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                    values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                    values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                    values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.d);
                    DomainModelTestUtil.update(workInstruction, values, inContext);
                }


                  @NotNull
                  private Che getChe(@NotNull final CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws IllegalArgumentException {
                      final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                      return che;
                  }

                  // Finds the workflow row whose reference CHE has the same kind name as inChe.
                  // The reference CHEs 720 and 724 get their kinds from prepareEquipment, so 721
                  // and 725 would match the same rows. Returns null when no row matches.
                  private Object[] getCheType(IEcn4Context inContext, Che inChe) {
                      for (Object[] eqid : cheWorkFlow) {
                          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey((CheNaturalKey) eqid[0], inContext);
                          TestCase.assertNotNull(che);
                          if (inChe.getCheKindEnum().toString().equals(che.getCheKindEnum().toString())) {
                              return eqid;
                          }
                      }
                      return null;
                  }

                  private void assertLogin(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                      Che che = getChe(inCheNaturalKey, inContext);
                      Object[] cheWorkFlow = getCheType(inContext, che);
                      if (cheWorkFlow != null) {
                          // Index 2 is the form expected in the response to FORM_LOGIN.
                          String toFormId = cheWorkFlow[2].toString();
                          String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"+
                                   "  <che CHID='"+inCheNaturalKey+"'>"+
                                   "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"+
                                   "      <pool name='UNASSIGNED'/>"+
                                   "    </user>"+
                                   "  </che>"+
                                   "</message>";
                         assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + toFormId + "']", inContext);
                      }
                   }

                  private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                      Che che = getChe(inCheNaturalKey, inContext);
                      Object[] cheWorkFlow = getCheType(inContext, che);
                      if (cheWorkFlow != null) {
                          String fromFormId = cheWorkFlow[2].toString();
                          String toFormId = cheWorkFlow[3].toString();
                          // The trailer column is used only for terminal tractor kinds; any other
                          // kind gets "N", and its message carries no TRAL attribute.
                          String isTrailerAvailable = (CheKind.isTT(che.getCheKind()) && testValue[5] != null) ? testValue[5].toString() : "N";

                          String inputMsg =  CheKind.isTT(che.getCheKind()) ? "<message type='2632' formId='" + fromFormId + "' MSID='8'><che CHID='" + inCheNaturalKey + "'  TRAL='"+isTrailerAvailable+"'><user AVAL='A'/></che></message>"
                                  : "<message type='2632' formId='" + fromFormId + "' MSID='8'><che CHID='" + inCheNaturalKey + "' ><user AVAL='A'/></che></message>";

                         // The available message must move the CHE from the form at index 2 to the
                         // form at index 3.
                         assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + toFormId + "']", inContext);
                      }
                  }

                // Same kinds as in testDispatchFailOfUnitWith2WorkInstructions: 720 and 721 TRUCK,
                // 724 and 725 STRAD, all with the TRUCK operating mode.
                private void prepareEquipment(IEcn4Context inContext) {
                  //prepare Truck
                  for (CheNaturalKey eqid : new CheNaturalKey[]{truck1, truck2}) {
                      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
                      TestCase.assertNotNull(che);
                      Ecn4Util.setValue(che,"_cheKind",(long)CheKind.TRUCK.ordinal());
                      Ecn4Util.setValue(che,"_cheOperatingMode",(long)CheOperatingMode.TRUCK.ordinal());
                  }

                  // prepare straddles
                  for (CheNaturalKey eqid : new CheNaturalKey[]{strad1, strad2}) {
                      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(eqid, inContext);
                      TestCase.assertNotNull(che);
                      Ecn4Util.setValue(che,"_cheKind",(long)CheKind.STRAD.ordinal());
                      Ecn4Util.setValue(che,"_cheOperatingMode",(long)CheOperatingMode.TRUCK.ordinal());
                   }
                  }
                };
              // Runs the row's template before the next row is read.
              template.initAndExecute();
          }
        }
      }

    /**
     * Adds a transfer zone association between the given stack block and transfer zone block
     */
    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {

        // The assert on the yard model runs only with Java assertions enabled. The association
        // record is added to the yard model's transfer zone manager, and nothing in this class
        // removes it.
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    /**
     * Unassigns the container of the given work instruction and sets the tbd unit instead
     */
    private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction, @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey,
                                             @NotNull IEcn4Context inContext) {

        // Clears both container keys and copies the TBD unit's G_KEY and P_KEY into the
        // instruction's TBD keys in one update, then checks that getContainer() is null and
        // getTbd() is not. testDispatchWithRailPinCompatibilityNoRailTZ and
        // testCheLiftCapacityTBDDispatchWithEDO reach this method.
        TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
        assertNotNull(tbdUnit);
        Map<MetafieldId, Object> changedValues = new HashMap<>();
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
        changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
        changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
        DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);
        // Checking both getters confirms that the in-memory instruction reflects the update, not
        // only the stored values.
        assertNull(inWorkInstruction.getContainer());
        assertNotNull(inWorkInstruction.getTbd());
    }
}
