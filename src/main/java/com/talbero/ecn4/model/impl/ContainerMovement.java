/*
 * Holds the history record of one container move, filled from a ContainerPosition and from a
 * WorkInstruction with its WorkExecution. setWorkInstruction copies move kind, clamped distances,
 * execution timestamps, rehandle count, twin flags, CHE ids and the POW name. The natural key is
 * the string form of the numeric key and also serves as the entity name. The one field added here
 * records whether automated equipment completed the move.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IContainerMovement;

import net.jcip.annotations.NotThreadSafe;

import org.jetbrains.annotations.NotNull;

@NotThreadSafe
public class ContainerMovement extends AbstractContainerMovement implements IContainerMovement {
    protected ContainerMovement() {
        super();
    }


    protected ContainerMovement(@NotNull final Long inKey) {
        super(inKey);
    }


    // ---------------------------------------
    //   Functions inherited from superclasses
    // ---------------------------------------
    @Override
    @NotNull
    String computeEntityName() {
        // The entity name is the key as a string, e.g. key 1234 gives "1234".
        return getNaturalKey().value();
    }


    /**
     * Copies the six location values into this movement's own fields.
     */
    public void setPosition(@NotNull final ContainerPosition inPosition) {
        setLocType(inPosition.getLocType());
        setLocId(inPosition.getLocId());
        setLocSlot(inPosition.getLocSlot());
        setLocOrientation(inPosition.getLocOrientation());
        setLocPdsCoordinates(inPosition.getLocPdsCoordinates());
        setLocSlotOnCarriage(inPosition.getLocSlotOnCarriage());
    }


    @Override
    public boolean isCompletedByAutomatedEquipment() {
        return _completedByAutomatedEquipment;
    }

    public void setCompletedByAutomatedEquipment(boolean inCompletedByAutomatedEquipment) {
        _completedByAutomatedEquipment = inCompletedByAutomatedEquipment;
    }

    public void setWorkInstruction(@NotNull final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) {
        // The work execution is dereferenced below without a null check, so the instruction must
        // have one.
        final WorkExecution workExecution = inWorkInstruction.getWorkExecution();

        final WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();
        // Stores the enum constant's name, or null when the move kind cannot be resolved.
        setMoveKind(moveKindEnum != null ? moveKindEnum.name() : null);

        final long historyStartDistance = inWorkInstruction.getHistoryStartDistance();
        // Distances at or below zero are stored as 0, e.g. -1 becomes 0 and 250 stays 250.
        setDistToStart(historyStartDistance > 0L ? historyStartDistance : 0L);

        final long historyCarryDistance = inWorkInstruction.getHistoryCarryDistance();
        setDistOfCarry(historyCarryDistance > 0L ? historyCarryDistance : 0L);

        setTimeCarryComplete(workExecution.getHistoryCarryCompleteTime());
        setTimeDispatch(workExecution.getHistoryDispatchTime());
        setTimeFetch(workExecution.getHistoryFetchTime());
        setTimeDischarge(workExecution.getHistoryDischargeTime());
        setTimePut(workExecution.getHistoryPutTime());
        setTimeCarryCheFetchReady(workExecution.getCarryCheFetchReadyTime());
        setTimeCarryChePutReady(workExecution.getCarryChePutReadyTime());
        setTimeCarryCheDispatch(workExecution.getCarryCheDispatchTime());
        setRehandleCount(workExecution.getHistoryRehandleCount());

        setTwinFetch(workExecution.getTwinExecutedFetch());
        setTwinCarry(workExecution.getTwinExecutedCarry());
        setTwinPut(workExecution.getTwinExecutedPut());

        setServiceOrder(inWorkInstruction.getServiceOrder());
        setCheIndexFetch(workExecution.getFetchCheId());
        setCheIndexCarry(workExecution.getCarryCheId());
        setCheIndexPut(workExecution.getPutCheId());

        // The POW name is the one value here that needs the context to resolve.
        setWiPow(inWorkInstruction.getPowName(inContext));
    }


    /**
     * Defaults to false and is changed only through its setter, not by setWorkInstruction.
     */
    private boolean _completedByAutomatedEquipment;


    @NotNull
    @Override
    public ContainerMovementNaturalKey getNaturalKey() {
        // getKey() must be non-null here, since toString is called on it directly.
        return ContainerMovementNaturalKey.get(getKey().toString());
    }
}
