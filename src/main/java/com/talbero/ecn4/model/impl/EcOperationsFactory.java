/*
 * Builds EcOperations instances adjusted to the kind of crane or ITV move, by returning either the
 * base class or an anonymous subclass that overrides some of its hooks. The choice depends on
 * whether the move is NotToOrFromCARMGBlock and, in one method, on whether a laden chassis parks
 * and waits. Every call creates a new instance bound to the given context. The only shared state
 * is the static LOGGER, which the subclasses reach through the factory class name. The private
 * constructor keeps the class from being instantiated.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.impl.WorkInstructionByUnitIndexer;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EcOperationsFactory implements Serializable {

    private EcOperationsFactory() {
    }

    /**
     * Provides Enhanced Crane Operations that will or will not update the CHE location. For
     * {@link CarmgDirectionKind#NotToOrFromCARMGBlock} the standard operations are returned, otherwise operations
     * that do not update CHE positions.
     *
     * @param inCarmgDirectionKind the CARMG direction kind.
     * @param inContext            - {@link IEcn4Context} context.
     * @return the {@link EcOperations} to use.
     */
    @NotNull
    public static EcOperations getECOperations(CarmgDirectionKind inCarmgDirectionKind, IEcn4Context inContext) {
        // The constant is on the left of equals, so a null direction kind does not throw; it is
        // treated like any other CARMG kind and gets the operations that leave CHE positions
        // alone.
        return CarmgDirectionKind.NotToOrFromCARMGBlock.equals(inCarmgDirectionKind) ?
                new EcOperations(inContext) : getECOperationsWhichDoesNotUpdateChePositions(inContext);
    }

    /**
     * Provides Enhanced Crane Operations which update neither the CHE location, the ITV location nor the ITV last
     * position.
     *
     * @param inContext - {@link IEcn4Context} context.
     * @return {@link EcOperations} which do not update CHE positions.
     */
    @NotNull
    public static EcOperations getECOperationsWhichDoesNotUpdateChePositions(@NotNull final IEcn4Context inContext) {
        // Three hooks are replaced: updateCheLocation reports false, and updateITVLocation and
        // setITVLastPosition do nothing. The returned operations therefore update none of these
        // three positions, while the rest of EcOperations runs unchanged.
        return new EcOperations(inContext) {
            @Override
            protected boolean updateCheLocation() {
                return false;
            }

            @Override
            protected void updateITVLocation(@NotNull Che inITV, @NotNull WorkInstruction inSourceWorkInstruction, @Nullable String inSlot, @NotNull XmlRdtPositionFormatType inPosition) {
                // Override to do nothing.
            }

            @Override
            protected void setITVLastPosition(@NotNull Che inWorkChe, @NotNull Container inContainer, @NotNull List<WorkInstruction> inCurrentWorkInstructions) {
                // Override to do nothing
            }
        };
    }

    /**
     * When the flag is false the plain EcOperations is returned. When it is true, only
     * completeITVWorkAssignmentWithoutPositionRefiner is overridden, without calling the base
     * method, so that completing the assignment parks the CHE and finishes the first work
     * instruction's carry.
     */
    @NotNull
    public static EcOperations getECOperationsForTruckParkAndWaitAtTZ(boolean inIsLadenChassisParkAndWait, @NotNull final IEcn4Context inContext) {
        return !inIsLadenChassisParkAndWait ? new EcOperations(inContext) :
                new EcOperations(inContext) {
                    /**
                     * Marks the che as parked and waiting and completes the carry of the first work instruction if it
                     * is still underway.
                     *
                     * @param inWorkAssignment   the work assignment to complete.
                     * @param inUnitAndPositions the units and their positions.
                     * @throws Ecn4Exception if the write action fails.
                     */
                    @Override
                    public void completeITVWorkAssignmentWithoutPositionRefiner(@NotNull final WorkAssignment inWorkAssignment, @NotNull final List<UnitAndPosition> inUnitAndPositions)
                            throws Ecn4Exception {
                        if (EcOperationsFactory.LOGGER.isDebugEnabled()) {
                            EcOperationsFactory.LOGGER.debug(String.format("Completing %s...", inWorkAssignment.toLogString()));
                        }
                        // The handler is created outside the action so the run body can reload the
                        // assignment. All reads and writes below happen inside one write action,
                        // and its errors surface only through the ActionResult checked after
                        // execute.
                        final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
                        final AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                            @Override
                            protected void run(@SuppressWarnings({"UnusedParameters"}) final ActionResult<Void> inResult) {
                                // Works on the current stored version of the assignment rather
                                // than on the instance passed in, so changes made after the caller
                                // obtained that instance are taken into account.
                                final WorkAssignment currentWorkAssignment = workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                                final Che workChe = currentWorkAssignment.getChe();
                                final CheECState ecState = workChe != null ? workChe.getECState() : null;
                                // A missing CHE is only logged and processing continues. ecState
                                // stays null, so the parking and timestamp steps below are
                                // skipped, but the assignment is still written at the end.
                                if (workChe == null) {
                                    EcOperationsFactory.LOGGER.warn(String.format("Handle Exception Case: No che associated with %s", currentWorkAssignment.toLogString()));
                                }
                                final List<WorkInstruction> currentWorkInstructions = currentWorkAssignment.getWorkInstructions(inContext);
                                // An empty instruction list is likewise only logged; the carry
                                // completion below is skipped, but the CHE is still marked parked
                                // and its times are updated.
                                if (currentWorkInstructions.isEmpty()) {
                                    EcOperationsFactory.LOGGER.warn(String.format("Handle Exception Case: No work instruction(s) associated with %s", currentWorkAssignment.toLogString()));
                                }
                                if (workChe != null) {
                                    // The CHE records this assignment's natural key before the
                                    // non-finalized check runs.
                                    workChe.setCurrentEcEventWANaturalKey(currentWorkAssignment.getNaturalKey());
                                }
                                EcOperations.validateWorkAssignmentInNonFinalizedState(currentWorkAssignment);
                                if (ecState != null) {
                                    ecState.setParkedAndWaiting(true);
                                    final ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
                                    // Only the first work instruction is touched; any later ones
                                    // in the list keep their state.
                                    if (!currentWorkInstructions.isEmpty()) {
                                        final WorkInstruction firstWI = currentWorkInstructions.get(0);
                                        // The auto fetch state is set on the first instruction
                                        // whatever its move stage, before the stage check.
                                        firstWI.setEcStateAutoCheFetch(inContext);
                                        final WorkExecution workExecution = firstWI.getWorkExecution();
                                        final IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                                        // The carry is completed only if it is still
                                        // CARRY_UNDERWAY. The dispatch flag is cleared first, then
                                        // the new stage is persisted through the execution mapper,
                                        // and then the assignment is marked COMPLETED and saved.
                                        // In any other stage the assignment status is left as it
                                        // is.
                                        if (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecution.getMoveStageEnum())) {
                                            if (EcOperationsFactory.LOGGER.isDebugEnabled()) {
                                                EcOperationsFactory.LOGGER.debug(String.format("Setting %s move stage to CARRY_COMPLETE", firstWI.toLogString()));
                                            }
                                            if (EcOperationsFactory.LOGGER.isDebugEnabled()) {
                                                EcOperationsFactory.LOGGER.debug(String.format("Completing > %s <  ....", firstWI.toLogString()));
                                            }
                                            workExecution.setEcStateDispatch(false);
                                            workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_COMPLETE, true);
                                            workExecutionMapper.update(workExecution);
                                            currentWorkAssignment.setStatusEnum(WorkAssignmentStatus.COMPLETED);
                                            final IWorkAssignmentMapper workAssignmentMapper = inContext.getWorkAssignmentMapper();
                                            workAssignmentMapper.update(currentWorkAssignment);
                                        }
                                    }
                                    // One Date instance is used for both fields, so the last event
                                    // time and the last job completion time are identical.
                                    final Date now = new Date();
                                    ecState.setLastTime(now);
                                    ecState.setTimeCompleteLastJob(now);
                                    cheECStateMapper.update(ecState);
                                }
                                // The assignment is saved on every path through run, whether or
                                // not the parking branch above was taken.
                                final IWorkAssignmentMapper workAssignmentMapper = inContext.getWorkAssignmentMapper();
                                workAssignmentMapper.update(currentWorkAssignment);
                            }
                        };
                        final ActionResult<Void> actionResult = action.execute();
                        // Failures inside run are captured in the result instead of propagating.
                        // They are logged with their cause and rethrown as an Ecn4Exception
                        // wrapping it, so the closing debug line is reached only on success.
                        if (actionResult.hasException()) {
                            final String message = "Error completing " + inWorkAssignment.toErrorString();
                            final Throwable actionException = actionResult.getException();
                            EcOperationsFactory.LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
                            throw new Ecn4Exception(message, actionException);
                        }
                        if (EcOperationsFactory.LOGGER.isDebugEnabled()) {
                            EcOperationsFactory.LOGGER.debug(String.format("...completed %s", inWorkAssignment.toLogString()));
                        }
                    }
                };
    }

    /**
     * Provides Enhanced Crane Operations depending on the CARMG direction kind.
     * <p/>
     * For {@link CarmgDirectionKind#NotToOrFromCARMGBlock} the ITV location is applied through its che handler and
     * work instructions of the ITV's units still in CARRY_UNDERWAY are set to CARRY_COMPLETE before the ITV set data
     * is updated. Otherwise neither the CHE location nor the ITV location is updated.
     *
     * @param inCarmgDirectionKind the CARMG direction kind.
     * @param inContext            - {@link IEcn4Context} context.
     * @return {@link com.talbero.ecn4.model.impl.EcOperations}
     */
    public static EcOperations getECOperationsWhichUpdatesITVDSTAAndUnDispatchesITV(CarmgDirectionKind inCarmgDirectionKind, final IEcn4Context inContext) {

        // Only the exact NotToOrFromCARMGBlock kind takes this branch; any other kind, including
        // null, falls through to the operations built at the end.
        if (CarmgDirectionKind.NotToOrFromCARMGBlock.equals(inCarmgDirectionKind)) {
            return new EcOperations(inContext) {
                @Override
                protected void applyLocationUpdate(@NotNull Che inITV, @NotNull WorkAssignment inSourceWorkAssignment,
                                                   @NotNull final String inTZPosition) {
                    // The location update is delegated to the handler chosen for this ITV, with
                    // the transfer zone position passed unchanged; the debug line then reports
                    // that position as the ITV's last position.
                    final CheHandler cheHandler = CheHandler.getCheHandler(inITV, inContext);
                    cheHandler.applyLocationUpdate(inITV, inSourceWorkAssignment, inTZPosition);
                    if (EcOperationsFactory.LOGGER.isDebugEnabled()) {
                        EcOperationsFactory.LOGGER.debug(String.format("%s last position set to be %s", inITV.toLogString(), inTZPosition));
                    }
                }

                @Override
                protected void updateITVSetData(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final List<IUnit> inUnits) {
                    final IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                    // The indexer is looked up by name and cast, so it must be registered as
                    // WorkInstructionByUnit and be a WorkInstructionByUnitIndexer, or the cast
                    // throws ClassCastException.
                    final WorkInstructionByUnitIndexer workInstructionByUnitIndexer = (WorkInstructionByUnitIndexer) _context.getIndexer("WorkInstructionByUnit");
                    for (IUnit unit : inUnits) {
                        final List<WorkInstruction> workInstructions = workInstructionByUnitIndexer.getDomainObjects(unit.getKey());
                        // Every work instruction indexed for each unit is checked, not only those
                        // of a single assignment. Only those in CARRY_UNDERWAY are moved to
                        // CARRY_COMPLETE and persisted, each with a warning.
                        for (WorkInstruction workInstruction : workInstructions) {
                            final WorkExecution workExecution = workInstruction.getWorkExecution();
                            final WorkExecutionMoveStage currentMoveStage = workExecution.getMoveStageEnum();
                            if (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(currentMoveStage)) {
                                EcOperationsFactory.LOGGER.warn(String.format("Setting %s to be CARRY_COMPLETE from CARRY_UNDERWAY to make %s idle properly", workInstruction.toLogString(), inCheNaturalKey.toString()));
                                workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_COMPLETE, true);
                                workExecutionMapper.update(workExecution);
                            }
                        }
                    }
                    // The base update runs only after the move stages above have been saved, so it
                    // runs with those instructions already complete.
                    super.updateITVSetData(inCheNaturalKey, inUnits);
                }
            };
        }

        // Unlike getECOperationsWhichDoesNotUpdateChePositions, this variant keeps the base
        // setITVLastPosition, so only the CHE location and ITV location updates are suppressed.
        return new EcOperations(inContext) {
            @Override
            protected boolean updateCheLocation() {
                return false;
            }

            @Override
            protected void updateITVLocation(@NotNull Che inITV, @NotNull WorkInstruction inSourceWorkInstruction,
                                             @Nullable String inSlot, @NotNull XmlRdtPositionFormatType inPosition) {
                // Override to do nothing.
            }
        };
    }

    // -----------------CLASS MEMBERS------------------

    private static final Logger LOGGER = Logger.getLogger(EcOperationsFactory.class);
}
