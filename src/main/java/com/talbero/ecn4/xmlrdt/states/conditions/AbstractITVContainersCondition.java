/*
 * These helpers let state-transition conditions decide things about the ITV named in the request
 * message: whether it must travel to another RMG or stay, whether it has exactly one usable work
 * assignment, and whether a pickup or drop-off position is a protected ASC or CARMG bin. Each
 * public-facing check reads the CONTEXT and MESSAGE request attributes from the IStateContext and
 * throws IllegalArgumentException when one is missing. Domain reads run inside anonymous
 * AbstractReadAction subclasses whose run method stores a value in an ActionResult. The caller
 * then calls execute, rethrows any stored exception through throwExceptionIfExists and maps a null
 * result to false. isCheDispatched cancels work assignments only after its read action has
 * finished, and isPositionASCorCARMGBlock may write the PROTECTED_BIN_TYPE request attribute as a
 * side effect.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.SharedParameterHandler;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.ChePositionKindType;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Subclasses build their transition conditions from these package-private and protected helpers,
 * so callers must pass a state context that already holds the request attributes each helper
 * reads.
 */
public abstract class AbstractITVContainersCondition extends AbstractStateTransitionCondition {

    /**
     * Returns the work instructions that still have to be moved: before CARRY_UNDERWAY for the from position,
     * before CARRY_COMPLETE otherwise.
     */
    protected List<WorkInstruction> getWorkInstructionsForMove(@NotNull final XmlRdtPositionFormatType inCheckPositionKind,
                                                               @NotNull final IStateContext inStateContext) {
        // Any position kind other than FROM_POSITION takes the else branch, so TO_POSITION and any
        // other value both use the CARRY_COMPLETE cut-off.
        if (XmlRdtPositionFormatType.FROM_POSITION.equals(inCheckPositionKind)) {
            return getAllWorkInstructionsBeforeMoveStage(WorkExecutionMoveStage.CARRY_UNDERWAY, inStateContext);
        } else {
            return getAllWorkInstructionsBeforeMoveStage(WorkExecutionMoveStage.CARRY_COMPLETE, inStateContext);
        }
    }


    /**
     * Returns false when the ITV has nothing left to move for the given position kind. Otherwise
     * it returns true only when none of the remaining work instructions puts the ITV's current
     * position at their origin (pickup) or destination (drop-off).
     */
    boolean hasITVToMoveToDifferentRMG(@NotNull final XmlRdtPositionFormatType inCheckPositionType, @NotNull final IStateContext inStateContext) {
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        CheNaturalKey itvName = message.getCheName();

        // Always checking if there more containers to move, either pickup or dropoff.
        List<WorkInstruction> workInstructions = getWorkInstructionsForMove(inCheckPositionType, inStateContext);
        // This method and hasITVToStayAtCurrentRMG both return false for an empty list, so they
        // are not complements: with no work left the ITV neither moves nor stays.
        if (workInstructions.isEmpty()) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("ITV %s has no more containers to move for", itvName));
            }
            return false;
        }
        return doesITVneedToTravel(inCheckPositionType, inStateContext, itvName, workInstructions);

    }

    /**
     * Same lookup as hasITVToMoveToDifferentRMG, but the travel answer is negated after the
     * empty-list check. An ITV whose position matches a pending work instruction therefore stays,
     * while an ITV with no pending work gets false here too.
     */
    boolean hasITVToStayAtCurrentRMG(@NotNull final XmlRdtPositionFormatType inCheckOriginCondition, @NotNull final IStateContext inStateContext) {
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        CheNaturalKey itvName = message.getCheName();

        // Always checking if there more containers to move, either pickup or dropoff.
        List<WorkInstruction> workInstructions = getWorkInstructionsForMove(inCheckOriginCondition, inStateContext);
        if (workInstructions.isEmpty()) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("ITV %s has no more containers to move for", itvName));
            }
            return false;
        }
        return !doesITVneedToTravel(inCheckOriginCondition, inStateContext, itvName, workInstructions);
    }

    /**
     * Returns false as soon as one pending work instruction places the ITV where it already is,
     * and true when none does. The list passed in was gathered before this read action, so each
     * instruction is refreshed inside the action before its stage and location are compared.
     */
    private boolean doesITVneedToTravel(@NotNull final XmlRdtPositionFormatType inCheckPositionKind,
                                        @NotNull final IStateContext inStateContext,
                                        @NotNull final CheNaturalKey inItvName,
                                        @NotNull final List<WorkInstruction> inWorkInstructions) {
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        // The handler is created outside the action and captured by the anonymous class, so it is
        // bound to the same context that the action runs in.
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                // Refreshing here means stages that advanced since getWorkInstructionsForMove
                // built the list are seen in the checks below.
                List<WorkInstruction> workInstructions = workInstructionHandler.getRequiredCurrentVersions(inWorkInstructions);
                // The CheHandler is obtained from the refreshed instruction list and then used
                // both to find the ITV and to compare its position with each instruction's origin
                // or destination.
                CheHandler cheHandler = CheHandler.getCheHandler(workInstructions, context);
                Che itv = cheHandler.getCheByNaturalKey(inItvName);
                // An ITV name that resolves to no Che is treated as an error rather than as a
                // travel decision.
                if (itv == null) {
                    throw new IllegalArgumentException(String.format("Itv %s in lift transition is invalid", inItvName));
                }
                for (WorkInstruction workInstruction : workInstructions) {
                    WorkInstruction latestWorkInstruction = workInstructionHandler.getRequiredCurrentVersion(workInstruction);
                    WorkExecutionMoveStage workExecutionMoveStage = latestWorkInstruction.getWorkExecution().getMoveStageEnum();
                    // An instruction with no move stage is logged and skipped, so it can never
                    // stop the ITV from travelling.
                    if (workExecutionMoveStage == null) {
                        LOGGER.error(String.format("%s has null workexecutionMovestage", latestWorkInstruction));
                        continue;
                    }
                    // The stage is filtered again on the refreshed version. For example, an
                    // instruction that was before CARRY_UNDERWAY when listed but is now at
                    // CARRY_UNDERWAY fails isBeforeOrEqual(CARRY_READY) and no longer keeps the
                    // ITV at the pickup spot.
                    if (XmlRdtPositionFormatType.FROM_POSITION.equals(inCheckPositionKind) &&
                            workExecutionMoveStage.isBeforeOrEqual(WorkExecutionMoveStage.CARRY_READY)) {
                        if (cheHandler.isCheAtOrigin(itv, latestWorkInstruction)) {
                            inResult.setResultValue(false);
                            if (LOGGER.isDebugEnabled()) {
                                CheECState cheECState = itv.getCheECState();
                                LOGGER.debug(String.format("itv %s still has from of %s at the itvs current position %s - itv does not have to travel",
                                        itv.toLogString(),
                                        latestWorkInstruction.toLogString(),
                                        cheECState.getLastPosition()));
                            }
                            // The first matching instruction ends the loop, so list order only
                            // decides which instruction is logged, not the result.
                            return;
                        }
                    } else if (XmlRdtPositionFormatType.TO_POSITION.equals(inCheckPositionKind) &&
                            WorkExecutionMoveStage.isBeforeCarryComplete(workExecutionMoveStage)) {
                        // For drop-off, any instruction still before CARRY_COMPLETE counts if the
                        // ITV is at its destination. Position kinds other than FROM_POSITION and
                        // TO_POSITION match neither branch and fall through to the true result.
                        if (cheHandler.isCheAtDestination(itv, latestWorkInstruction)) {
                            inResult.setResultValue(false);
                            if (LOGGER.isDebugEnabled()) {
                                CheECState cheECState = itv.getCheECState();
                                LOGGER.debug(String.format("%s last position %s matches to position %s of %s - ITV does not have to travel.",
                                        itv.toLogString(),
                                        cheECState.getLastPosition(),
                                        latestWorkInstruction.getLocSlot(),
                                        latestWorkInstruction.toLogString()));
                            }
                            return;
                        }
                    }
                }
                // No work instruction matches the itv's current position, so it has to travel.
                if (LOGGER.isDebugEnabled()) {
                    CheECState cheECState = itv.getCheECState();
                    LOGGER.debug(String.format("%s has one or more WIs not at its current position, but che not at any location %s - itv has to travel",
                            itv.toLogString(),
                            cheECState.getLastPosition()));
                }
                // This line is reached only after every instruction failed to match the ITV's
                // position, including when all of them had null stages.
                inResult.setResultValue(true);
            }
        };

        ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        Boolean retVal = result.getResultValue();
        // A null result means run returned without setting a value. It is read as "no travel", so
        // hasITVToStayAtCurrentRMG would then return true.
        if (retVal == null) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("null value for isCheAtDestination - assuming itv is at the correct position and does not have to travel.");
            }
            return false;
        } else {
            return retVal;
        }
    }

    /**
     * Returns whether the ITV has a good current work assignment (one with work instructions). Work assignments
     * without work instructions and any further good ones are cancelled.
     *
     * @param inStateContext State context holding the CONTEXT and MESSAGE attributes.
     * @return true if the ITV has a good work assignment.
     */
    @SuppressWarnings("Duplicates")
    boolean isCheDispatched(@NotNull final IStateContext inStateContext) {
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("Che Name in lift message is null");
        }
        // The handler is built outside the read action and captured for the Che lookup inside it.
        final CheHandler cheHandler = new CheHandler(context);
        //Replicate the list of work assignments
        //true means the work assignment is good
        AbstractAction<List<DoubleValue<Boolean, WorkAssignment>>> action = new AbstractReadAction<List<DoubleValue<Boolean, WorkAssignment>>>(context) {
            @Override
            protected void run(ActionResult<List<DoubleValue<Boolean, WorkAssignment>>> inResult) {
                Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null) {
                    throw new IllegalArgumentException(String.format("Itv %s in lift transition is invalid", cheName));
                }
                // The order of this list decides which assignment survives: only the first one
                // with work instructions is marked good. For example, [A with none, B with two, C
                // with one] yields (false, A), (true, B), (false, C), and later A and C are
                // cancelled while the method returns true.
                List<WorkAssignment> workAssignments = che.getCurrentWorkAssignments(context);
                List<DoubleValue<Boolean, WorkAssignment>> returnDoubleValueList = new ArrayList<>();
                boolean foundGood = false;
                int loopIndex = 0;
                for (WorkAssignment workAssignment : workAssignments) {
                    // The counter is incremented before the null check, so the logged position of
                    // a null entry is 1-based.
                    loopIndex++;
                    if (workAssignment == null) {
                        LOGGER.error(String.format("%s has collection of work assignments the %dth of which is null",
                                che.toLogString(),
                                loopIndex));
                        continue;
                    }
                    List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(context);
                    if (workInstructions.isEmpty()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Found a bad %s has no workinstructions- attempting to delete", workAssignment.toLogString()));
                        }
                        // The flagged list holds replicas from DomainObjectHandler.replicate.
                        // Cancellation happens after the read action ends and works from these
                        // entries rather than from the objects read inside it.
                        returnDoubleValueList.add(new DoubleValue(false, DomainObjectHandler.replicate(workAssignment, 0)));
                        continue;
                    }
                    if (foundGood) {
                        LOGGER.error(String.format("%s has been dispatched at least 2 WIs, and both are good try to cancel the 2nd - %s",
                                che.toLogString(),
                                workAssignment.toLogString()));
                        returnDoubleValueList.add(new DoubleValue(false, DomainObjectHandler.replicate(workAssignment, 0)));
                        continue;
                    }
                    returnDoubleValueList.add(new DoubleValue(true, DomainObjectHandler.replicate(workAssignment, 0)));
                    foundGood = true;
                }
                inResult.setResultValue(returnDoubleValueList);
            }
        };

        ActionResult<List<DoubleValue<Boolean, WorkAssignment>>> result = action.execute();
        result.throwExceptionIfExists();
        List<DoubleValue<Boolean, WorkAssignment>> doubleValueList = result.getResultValue();
        assert (doubleValueList != null);
        // Cancelling runs outside the read action and one assignment at a time, so earlier
        // cancellations stay in effect if a later one fails.
        EcOperations ecOperations = new EcOperations(context);
        boolean foundGood = false;
        for (DoubleValue<Boolean, WorkAssignment> doubleValue : doubleValueList) {
            // A null flag is treated like false, so such an entry is cancelled as well.
            if (doubleValue.getFirst() == null || !doubleValue.getFirst()) {
                WorkAssignment workAssignment = doubleValue.getSecond();
                assert (workAssignment != null);
                try {
                    ecOperations.cancelWorkAssignment(workAssignment, CheResetStyle.CANCEL_JOB);
                } catch (Ecn4Exception e) {
                    // A failed cancellation is only logged. The loop continues and the return
                    // value still depends only on whether a good entry was found.
                    LOGGER.error(String.format("Failed to cancel %s for %s %s", workAssignment, cheName, e.getMessage()));
                }
            } else {
                // The result is recomputed from the flags. At most one entry can be true, because
                // the read action sets foundGood after the first good assignment.
                foundGood = true;
            }
        }
        return foundGood;
    }

     /**
      * Returns true when the ITV's position of the given kind is a protected bin that the current
      * work stage makes relevant. In the non-CARMG branch it also stores that kind under
      * PROTECTED_BIN_TYPE before returning true, so callers can read which position triggered the
      * match.
      */
     protected boolean isPositionASCorCARMGBlock(XmlRdtPositionFormatType inPositionType, IStateContext inStateContext) {
         IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
         if (context == null) {
             throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
         }
         XmlRdtMessageWrapper messageWrapper = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
         if (messageWrapper == null) {
             throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
         }

         // The tuple carries the unit, the positionable, the yard model and the Che for this
         // position. A null tuple ends the check with false.
         QuadrupleValue<IUnit, IPositionable, IXpsYardModel, Che> upy = TruckOperations.getUnitPositionableYardAndChe(inPositionType, messageWrapper, context);
         if (upy == null) {
             if(LOGGER.isDebugEnabled()) {
                 LOGGER.debug("null ups - assuming non ASC or CARMG block");
             }
             return false;
         }
         // Every branch below requires a protected bin, so a non-protected bin returns false
         // before the Che or the yard model is examined.
         boolean protectedBin = TruckOperations.isProtectedBin(upy, context);

         /* distinguish coupled & decoupled operation by the GEN_CHS parameter */
         if(!protectedBin) {
             return false;
         }
         IPositionable positionable = upy.getSecond();
         if(positionable == null) {
             LOGGER.error(String.format("Positionable not found for %s", inPositionType.toString()));
             return false;
         }
         // A null slot is replaced so the position-kind lookup always receives a string.
         String positionableLocSlot = positionable.getLocSlot() != null ? positionable.getLocSlot() : "";
         IXpsYardModel xpsYardModel = upy.getThird();
         Che che = upy.getForth();
         assert(che != null);
         // Only truck-kind Ches go on; any other kind returns false with an error log.
         if(!CheKind.isTT(che.getCheKind())) {
             LOGGER.error(String.format("%s is not a truck don't clear the protected bin field", che.toErrorString()));
             return false;
         }
         ChePositionKindType chePositionKindType = ChePositionKindType.getChePositionType(che, positionableLocSlot, xpsYardModel);
         // In the UTR_CARMG case, a drop-off returns true at once and a pickup depends on the work
         // stage. In neither case is PROTECTED_BIN_TYPE written.
         if(ChePositionKindType.UTR_CARMG.equals(chePositionKindType)) {
             if (XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionType)) {
                 return isWorkInstructionBeforeCarryUnderWay(context, positionable);
             } else {
                 return true;
             }
         } else {
             // The GEN_CHS parameter splits the remaining position kinds into decoupled operation
             // (true) and coupled operation (false).
             SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(context);

             // if it is decouple operation (GEN_CHS is true)
             // only re-insert the pos-kind into request attribute
             boolean decoupledOperation = sharedParameterHandler.getEcParameterAsBoolean(EcParameter.GEN_CHS);

             // if it is couple operation (GEN_CHS is false)
             // the protected bin type (position-kind) is only cached into request attribute when
             // 1. for the from position (pickup) the work instruction is before Carry_Underway
             // 2. for the to position the work instruction is in Carry_Underway
             if(!decoupledOperation) {
                 // For coupled operation, a pickup needs the active instruction still before
                 // CARRY_UNDERWAY, and a drop-off needs it exactly at CARRY_UNDERWAY. Both helpers
                 // return a non-null Boolean, so the unboxing here cannot fail on null.
                 boolean validCoupledNonCarmgPosition = (XmlRdtPositionFormatType.FROM_POSITION.equals(inPositionType) ?
                     isWorkInstructionBeforeCarryUnderWay(context, positionable) : isWorkInstructionCarryUnderWay(context, positionable));
                 if(!validCoupledNonCarmgPosition) {
                     if(LOGGER.isDebugEnabled()) {
                         LOGGER.debug(String.format("%s protected bin (%s): isPositionASCorCARMGBlock = FALSE", inPositionType, positionableLocSlot));
                     }
                     return false;
                 }
             }

             // if the condition match (non carmg, decoupled or valid coupled position) -> cache the position-kind(type) into request attribute
             DoubleValue<XmlRdtPositionFormatType, String> positionFormatType = new DoubleValue<>(inPositionType, "");
             // The attribute is written only on this path, for decoupled operation or a valid
             // coupled position, and only just before returning true.
             inStateContext.setRequestAttribute(StateRequestAttributeKey.PROTECTED_BIN_TYPE, positionFormatType);
             return true;
         }
     }

    /**
     * The positionable must be a Container, because the cast below throws ClassCastException for
     * any other type. With no active work instruction the answer is false, and a null action
     * result also becomes false, so callers never get null.
     */
    private Boolean isWorkInstructionBeforeCarryUnderWay(@NotNull final IEcn4Context inContext,
                                                  @NotNull final  IPositionable inPositionable) {
        AbstractAction abstractAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) throws Throwable {
                Container container = (Container)inPositionable;
                WorkInstruction activeWorkInstruction = container.getActiveWorkInstruction(inContext);
                if(activeWorkInstruction == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("No work instruction found associated with container %s",
                                container.toLogString()));
                    }
                    inResult.setResultValue(Boolean.FALSE);
                } else {
                    WorkExecution workExecution = activeWorkInstruction.getWorkExecution();
                    inResult.setResultValue(workExecution.isMoveStateBeforeCarryUnderWay());
                }
            }
        };
        ActionResult<Boolean> actionResult = (ActionResult<Boolean>) abstractAction.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue()!=null?actionResult.getResultValue():Boolean.FALSE;
    }

    /**
     * Unlike the pickup helper, this one expects the positionable itself to be a WorkInstruction
     * and returns false for any other type. It is true only when the stage equals CARRY_UNDERWAY,
     * not when it is before or after.
     */
    private Boolean isWorkInstructionCarryUnderWay(@NotNull final IEcn4Context inContext,
                                                         @NotNull final  IPositionable inPositionable) {
        AbstractAction abstractAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) throws Throwable {
                WorkInstruction activeWorkInstruction = (inPositionable instanceof WorkInstruction ? (WorkInstruction) inPositionable : null);
                if(activeWorkInstruction == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Positionable (%s) is not a work instruction",
                                inPositionable.toLogString()));
                    }
                    inResult.setResultValue(Boolean.FALSE);
                } else {
                    final WorkExecution workExecution = activeWorkInstruction.getWorkExecution();
                    inResult.setResultValue(WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecution.getMoveStageEnum()));
                }
            }
        };
        ActionResult<Boolean> actionResult = (ActionResult<Boolean>) abstractAction.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue()!=null?actionResult.getResultValue():Boolean.FALSE;
    }


    /**
     * Retrieve a replica of the Che with the given natural key
     * @param inCheNaturalKey Che Natural Key
     * @param inContext Ecn4 Context
     * @return a replicated Che reference, never null
     */
    @NotNull
    Che getChe(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) {
        AbstractAction<Che> action = new AbstractReadAction<Che>(inContext) {
            @Override
            protected void run(ActionResult<Che> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    // A natural key with no matching Che fails the read instead of yielding null.
                    // This is what lets the method promise a non-null result.
                    throw new IllegalArgumentException("No che found with natural key >" + inCheNaturalKey + "<");
                }
                inResult.setResultValue((Che)che.replicate(0));
            }
        };

        ActionResult<Che> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        Che che =  actionResult.getResultValue();
        // This assert is checked only when JVM assertions are enabled. The non-null guarantee
        // otherwise rests on run either throwing or setting a value.
        assert (che != null);
        return che;
    }


    /**
     * One static logger serves all subclasses. Debug messages are wrapped in isDebugEnabled checks
     * so String.format and toLogString run only when debug logging is on.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractITVContainersCondition.class);

}
