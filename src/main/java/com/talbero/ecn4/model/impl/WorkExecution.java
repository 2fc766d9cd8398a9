/*
 * Wraps the stored work execution record with typed views: move stages kept as XPS integer codes
 * are turned into WorkExecutionMoveStage constants and back, and the CHE-dependent fields
 * (dispatch flag, work assignment) are routed to their ITV or CHE variant depending on whether the
 * given Che's kind is TT. Each stage change made through setMoveStage keeps the prior raw value in
 * memory, so getPreviousMoveStageEnum can report it. The guess and history methods fill the fetch,
 * carry and put CHE ids and names, with id 0 meaning none is recorded. The related work
 * instruction is found through the context's WorkInstructionByWorkExecution indexer, and
 * getGroupId prefers it over the work assignment keys.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.impl.WorkInstructionByWorkExecutionIndexer;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.IWorkExecution;

import java.util.Date;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@NotThreadSafe
public class WorkExecution extends AbstractWorkExecution implements IWorkExecution {

    /**
     * Raw XPS code that was held before the latest setMoveStage call. It is null until the first
     * such call on this object, and only setMoveStage writes it.
     */
    @Nullable
    private Long _previousMoveStage;
    
    protected WorkExecution() {
    }

    @NotNull
    @Override
    String computeEntityName() {
        // The entity name is the natural key text, which getNaturalKey builds from
        // getKey().toString().
        return getNaturalKey().value();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public WorkExecutionMoveStage getMoveStageEnum() {
        // A null stored stage makes intValue throw, and the catch logs it and returns null. A code
        // with no matching constant, such as 7, comes back from fromXpsOrdinal as null with no log
        // entry.
        Long moveStage = getMoveStage();
        try {
            WorkExecutionMoveStage moveStageEnum = WorkExecutionMoveStage.fromXpsOrdinal(moveStage.intValue());
            return moveStageEnum;
        } catch (Exception e) {
            LOGGER.error(String.format("Cannot convert WorkExecutionMoveStage integer >%s< to WorkExecutionMoveStage enumeration constant", moveStage), e);
            return null;
        }
    }

    public void setMoveStageEnum(@NotNull WorkExecutionMoveStage inMoveStage, @NotNull Boolean inConfirmed) {
        // The XPS code is stored, not the Java ordinal, so CARRY_READY is written as 1. Going
        // through setMoveStage also records the previous stage.
        setMoveStage((long) inMoveStage.getXpsOrdinal());
        // The confirmed stage is updated only when confirmed is true; otherwise it keeps its
        // earlier value.
        if (inConfirmed) {
            setConfMoveStageEnum(inMoveStage);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public WorkExecutionMoveStage getConfMoveStageEnum() {
        try {
            // Same conversion as getMoveStageEnum, but the log message leaves out the raw value.
            Long confMoveStage = getConfMoveStage();
            WorkExecutionMoveStage confMoveStageEnum = WorkExecutionMoveStage.fromXpsOrdinal(confMoveStage.intValue());
            return confMoveStageEnum;
        } catch (Exception e) {
            LOGGER.error("Cannot convert WorkExecutionMoveStage integer to WorkExecutionMoveStage enumeration constant", e);
            return null;
        }
    }


    public void setEcStateDispatchByCheKind(Che inChe, boolean inECStateDispatch) {
        // With no CHE, both the ITV and the CHE dispatch flags are set. A TT kind changes only the
        // ITV flag, and any other kind only the CHE flag.
        if (inChe == null) {
            setEcStateItvDispatch(inECStateDispatch);
            setEcStateDispatch(inECStateDispatch);
        }  else if (CheKind.isTT(inChe.getCheKind())) {
            setEcStateItvDispatch(inECStateDispatch);
        } else {
            setEcStateDispatch(inECStateDispatch);
        }
    }
    

    public WorkAssignment getWorkAssignmentByCheKind(@NotNull Che inChe) {
        // TT kinds read the ITV assignment and all others the CHE assignment. Unlike the setter,
        // this method has no branch for a null CHE.
        return CheKind.isTT(inChe.getCheKind()) ? getItvWorkAssignment() : getCheWorkAssignment();
    }

    public void setWorkAssignmentByCheKind(@Nullable Che inChe, @Nullable WorkAssignment inWorkAssignment) {
        // Same routing as setEcStateDispatchByCheKind: a null CHE writes both assignments.
        if (inChe == null) {
            setItvWorkAssignment(inWorkAssignment);
            setCheWorkAssignment(inWorkAssignment);
        } else if (CheKind.isTT(inChe.getCheKind())) {
            setItvWorkAssignment(inWorkAssignment);
        } else {
            setCheWorkAssignment(inWorkAssignment);
        }
    }
    
    /**
     *
     * @param inConfMoveStage the confirmed move stage
     */
    public void setConfMoveStageEnum(@NotNull WorkExecutionMoveStage inConfMoveStage) {
        setConfMoveStage((long) inConfMoveStage.getXpsOrdinal());
    }

    public boolean isMoveStateBeforeCarryUnderWay() {
        WorkExecutionMoveStage workExecutionMoveStage = getMoveStageEnum();
        // Uses declaration order, so PLANNED, FETCH_UNDERWAY and CARRY_READY qualify. A null or
        // unknown stage gives false.
        return workExecutionMoveStage != null && workExecutionMoveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isComplete() {
        WorkExecutionMoveStage currentMoveStage = getMoveStageEnum();
        // Calling equals on the constant handles a null stage, which counts as not complete.
        boolean isComplete = WorkExecutionMoveStage.COMPLETE.equals(currentMoveStage);
        return isComplete;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isPutComplete() {
        WorkExecutionMoveStage currentMoveStage = getMoveStageEnum();
        boolean isComplete = WorkExecutionMoveStage.PUT_COMPLETE.equals(currentMoveStage);
        return isComplete;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCheWorkAssignmentComplete() {
        WorkAssignment cheWorkAssignment = getCheWorkAssignment();
        // A missing CHE assignment yields a null status, and so false.
        WorkAssignmentStatus cheWorkAssignmentStatus = cheWorkAssignment != null ? cheWorkAssignment.getStatusEnum() : null;
        boolean isComplete = WorkAssignmentStatus.COMPLETED.equals(cheWorkAssignmentStatus);
        return isComplete;
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public void setMoveStage(Long inMoveStage) {
    	// The old value is read before super writes the new one. Setting stage 1, then 2, gives
    	// previous 1; setting 2 again gives previous 2.
    	_previousMoveStage = getMoveStage();
    	super.setMoveStage(inMoveStage);
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public WorkExecutionMoveStage getPreviousMoveStageEnum() {
        Long previousMoveStage = _previousMoveStage;
        // Null when setMoveStage has not yet run on this object, or when the stage it replaced was
        // null.
        if (previousMoveStage == null) {
            return null;
        }
		try {
	    	WorkExecutionMoveStage previousMoveStageEnum = WorkExecutionMoveStage.fromXpsOrdinal(previousMoveStage.intValue());
	    	return previousMoveStageEnum;
		} catch (Exception e) {
			LOGGER.error("Cannot convert WorkExecutionMoveStage integer to WorkExecutionMoveStage enumeration constant", e);
			return null;
		}
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public WorkExecutionNaturalKey getNaturalKey() {
        // Rebuilt from the key's string form on every call; WorkExecutionNaturalKey.get creates a
        // new key object each time.
        WorkExecutionNaturalKey workInstructionNaturalKey = WorkExecutionNaturalKey.get(getKey().toString());
        return workInstructionNaturalKey;
    }

    @Override
    @NotNull
    public String toLogString() {
        WorkExecutionMoveStage moveStage = getMoveStageEnum();
        // A stage with no matching constant is shown as null.
        String logString = String.format("%s %s", super.toLogString(), moveStage);
        return logString;
    }

    @Override
    public boolean inProgress(@Nullable WorkInstructionMoveKind inMoveKind) {
        WorkExecutionMoveStage workExecutionMoveStage = getMoveStageEnum();
        if (workExecutionMoveStage == null) return false;
        switch (workExecutionMoveStage) {
            // A ready carry counts as in progress except for a DSCH move, so a null move kind
            // counts as in progress. PLANNED, FETCH_UNDERWAY and the put stages reach the default
            // and return false.
            case CARRY_READY: return !(WorkInstructionMoveKind.DSCH.equals(inMoveKind));
            case CARRY_UNDERWAY:
            case CARRY_COMPLETE:
                return true;
            default:
                return false;
        }
    }

    public boolean isDispatched(@NotNull Che inChe) {
        // TT kinds report the ITV dispatch flag, and every other kind the CHE dispatch flag.
        return CheKind.isTT(inChe.getCheKind()) ? getEcStateItvDispatch() : getEcStateDispatch();
    }

    public void guessAnticipatedChes(@NotNull WorkInstruction inWorkInstrucion, @NotNull Che inChe, @NotNull IEcn4Context inContext) {
        // Nonzero ids are kept, except the self complete put case below; a zero id means no CHE is recorded yet.
        if (getFetchCheId() != 0 && getPutCheId() != 0
                && !(getPutCheId().equals(inChe.getCheId()) && CheOperatingMode.SELF_COMPLETE.equals(inChe.getCheOperatingModeEnum()))) return;
        // A new handler is built from the context on each call.
        CheHandler cheHandler = new CheHandler(inContext);
        boolean isSelfComplete = CheOperatingMode.SELF_COMPLETE.equals(inChe.getCheOperatingModeEnum());
        // Only an empty fetch id (0) is filled. An existing fetch CHE is not replaced here, even
        // in the self complete case.
        if (getFetchCheId() == 0) {
            Che fetchChe = cheHandler.getFetchCheForWorkInstruction(inWorkInstrucion);
            if (fetchChe != null) {
                if (LOGGER.isTraceEnabled()) LOGGER.trace(String.format("%s guessed fetchChe %s", toLogString(), fetchChe.toLogString()));
                setFetchCheId(fetchChe.getCheId());
                setFetchCheName(fetchChe.getShortName());
            } else if (LOGGER.isTraceEnabled()) LOGGER.trace(String.format("%s guessed NULL fetchChe", toLogString()));
        }
        // The put CHE is guessed again when it is empty, or when the given CHE is the recorded put
        // CHE and runs in self complete mode. In that case the handler's current answer replaces
        // the recorded one.
        if (getPutCheId() == 0 || (getPutCheId().equals(inChe.getCheId()) && isSelfComplete)) {
            guessAnticipatedPutChe(inWorkInstrucion, inContext);
        }

    }

    public void guessAnticipatedPutChe(@NotNull WorkInstruction inWorkInstrucion, @NotNull IEcn4Context inContext) {
        CheHandler cheHandler = new CheHandler(inContext);
        Che putChe = cheHandler.getPutCheForWorkInstruction(inWorkInstrucion);
        // When no put CHE is found, the recorded id and name stay as they were.
        if (putChe==null) {
            if (LOGGER.isTraceEnabled()) LOGGER.trace(String.format("%s guessed NULL putChe", toLogString()));
            return;
        }
        setPutCheId(putChe.getCheId());
        setPutCheName(putChe.getShortName());
        if (LOGGER.isTraceEnabled()) LOGGER.trace(String.format("%s guessed putChe %s", toLogString(), putChe.toLogString()));
    }

    public void setHistoryChe(@NotNull WorkExecutionHistoryCheKind inWorkExecutionHistoryCheKind, @Nullable Che inChe, @NotNull Date inCurrentTime, boolean inOverwrite) {
        // A null CHE, or one with id 0, records nothing, because 0 is the value for no CHE.
        if (inChe == null || inChe.getCheId() == 0) return;
        switch (inWorkExecutionHistoryCheKind) {
            case FETCH:
                // Without overwrite, an existing nonzero id is kept. FETCH and PUT also stamp the
                // time, while CARRY records only the id and name.
                if (!inOverwrite && getFetchCheId() != 0) break;
                setFetchCheId(inChe.getCheId());
                setFetchCheName(inChe.getShortName());
                setHistoryFetchTime(inCurrentTime);
                break;
            case CARRY:
                if (!inOverwrite && getCarryCheId() != 0) break;
                setCarryCheId(inChe.getCheId());
                setCarryCheName(inChe.getShortName());
                break;
            case PUT:
                if (!inOverwrite && getPutCheId() != 0) break;
                setPutCheId(inChe.getCheId());
                setPutCheName(inChe.getShortName());
                setHistoryPutTime(inCurrentTime);
                break;
            default:
                LOGGER.error("Invalid WorkExecutionHistoryCheKind " + inWorkExecutionHistoryCheKind);
                break;
        }
    }

    /**
     * Clears the five flags that the setSet* variants below set to TRUE.
     */
    public void resetSetBooleans() {
        setSetFetch(Boolean.FALSE);
        setSetBypass(Boolean.FALSE);
        setSetSystemBypass(Boolean.FALSE);
        setSetAutoCheFetch(Boolean.FALSE);
        setSetCompleteMove(Boolean.FALSE);
    }

    /**
     * Sets the flag first, then has the work instruction update its own EC state through the
     * context.
     */
    public void setSetAutoCheFetch(WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        if (LOGGER.isTraceEnabled()) LOGGER.trace("setSetAutoCheFetch to true " + toLogString());
        setSetAutoCheFetch(Boolean.TRUE);
        inWorkInstruction.setEcStateAutoCheFetch(inContext);
    }

    public void setSetFetch(WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext)  {
        if (LOGGER.isTraceEnabled()) LOGGER.trace("setSetFetch to true " + toLogString());
        setSetFetch(Boolean.TRUE);
        inWorkInstruction.setEcStateFetch('I', inContext);
    }

    public void setSetBypass(WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext)  {
        if (LOGGER.isTraceEnabled()) LOGGER.trace("setSetBypass to true " + toLogString());
        setSetBypass(Boolean.TRUE);
        inWorkInstruction.setSuspend('B', inContext);
    }

    public void setSetCompleteMove(WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        if (LOGGER.isTraceEnabled()) LOGGER.trace("setSetCompleteMove to true " + toLogString());
        setSetCompleteMove(Boolean.TRUE);
        // Also sets the flag on the work execution that the instruction returns. If that is this
        // object, the second write changes nothing.
        inWorkInstruction.getWorkExecution().setSetCompleteMove(Boolean.TRUE);
    }

    public void setSetSystemBypass(WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        if (LOGGER.isTraceEnabled()) LOGGER.trace("setSetSystemBypass to true " + toLogString());
        // A system bypass also counts as a bypass: both flags are set, and the suspend code passed
        // is 'U' rather than 'B'.
        setSetSystemBypass(Boolean.TRUE);
        if (LOGGER.isTraceEnabled()) LOGGER.trace("setSetBypass to true " + toLogString());
        setSetBypass(Boolean.TRUE);
        inWorkInstruction.setSuspend('U', inContext);
    }

    public long getGroupId(@NotNull IEcn4Context inContext) {
        WorkInstruction workInstruction = getWorkInstruction(inContext);
        // The unit key is used when the instruction and its unit exist. Otherwise the fallback key
        // is returned with a warning.
        if (workInstruction != null && workInstruction.getUnit() != null) {
            IUnit unit = workInstruction.getUnit();
            if (LOGGER.isTraceEnabled()) LOGGER.trace(String.format("returning Unit Pkey %s as a %s GroupId", unit.getKey(), toLogString()));
            return unit.getKey();
        }
        long workAssignmentPkey = getWorkAssignmentPkey();
        LOGGER.warn(String.format("returning WorkAssignment Pkey %s as a %s GroupId", workAssignmentPkey, toLogString()));
        return workAssignmentPkey;
    }

    private long getWorkAssignmentPkey() {
        Long itvWorkAssignmentPkey = getAllFields().getItvWorkAssignmentPkey();
        // The ITV assignment key is tried first, then the CHE key, skipping null and 0. For
        // example, ITV 0 and CHE 42 give 42, and both missing give 0.
        if (itvWorkAssignmentPkey != null && itvWorkAssignmentPkey != 0L) return itvWorkAssignmentPkey;
        Long cheWorkAssignmentPkey = getAllFields().getCheWorkAssignmentPkey();
        if (cheWorkAssignmentPkey != null && cheWorkAssignmentPkey != 0L) return cheWorkAssignmentPkey;
        return 0L;
    }

    public void increaseHistoryRehandleCount() {
        // Read, increment and write back as three separate steps, in line with the class being
        // marked not thread safe.
        Long historyrehandleCount = getHistoryRehandleCount();
        historyrehandleCount ++;
        setHistoryRehandleCount(historyrehandleCount);
    }

    @Nullable
    public WorkInstruction getWorkInstruction(@NotNull IEcn4Context inContext) {
        // The indexer is looked up by name and cast to the concrete type.
        @SuppressWarnings({"unchecked"}) WorkInstructionByWorkExecutionIndexer workExecutionIndexer = (WorkInstructionByWorkExecutionIndexer)inContext.getIndexer("WorkInstructionByWorkExecution");
        List<WorkInstruction> workInstructions = workExecutionIndexer.getDomainObjects(getKey());
        // An empty result or a null first entry gives a warning and null. When there are several
        // entries, only the first is returned.
        if (workInstructions.isEmpty() || workInstructions.get(0)==null) {
            LOGGER.warn(String.format("Unable to find WorkInstruction for %s", toLogString()) );
            return null;
        }
        return workInstructions.get(0);
    }

    /**
     * One logger shared by all instances; every trace call is guarded by isTraceEnabled.
     */
    private final static Logger LOGGER = Logger.getLogger(WorkExecution.class);
}
