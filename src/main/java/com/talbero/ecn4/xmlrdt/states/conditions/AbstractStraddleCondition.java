/*
 * Decides whether the straddle named in the current message still has to travel before a state
 * transition can go ahead. isStraddleNotAtOrigin reads the MESSAGE and CONTEXT request attributes
 * of the state context. It collects the straddle's work instructions: those of its current work
 * assignment plus any the message names, deduplicated by key and kept only if before a move stage
 * chosen from the position type. It then checks the current version of each one inside a read
 * action to see whether the straddle already sits at the matching origin or destination. A missing
 * Che name, no remaining instructions or a null read result all count as no travel needed.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtWorkInstruction;
import com.talbero.ecn4.xmlrdt.states.IStateContext;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state of its own; every method reads what it needs from the IStateContext
 * passed in.
 */
public abstract class AbstractStraddleCondition extends AbstractStateTransitionCondition {
    /**
     * <p>
     * Returns <code>true</code> if there is a straddle that needs to travel.
     * </p>
     *
     * @param inCheckOriginCondition that will be checked against the workinstructions retrieved from the message
     * @param inStateContext has a valid MESSAGE request attribute
     * @return true if there is a straddle that needs to travel
     * @throws java.lang.IllegalArgumentException if there is no valid MESSAGE request attribute on the context
     */
    boolean isStraddleNotAtOrigin(@NotNull final XmlRdtPositionFormatType inCheckOriginCondition,
                                  @NotNull final IStateContext inStateContext) {
        // The MESSAGE attribute is required here, so its absence is an error rather than a false
        // result.
        final XmlRdtMessageWrapper message =
                (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        final CheNaturalKey straddleName = message.getCheName();
        // A message without a Che name is treated as no travel needed, unlike a missing MESSAGE
        // attribute, which throws.
        if (straddleName == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Message doesn't have Che name");
            }
            return false;
        }

        // FROM_POSITION keeps instructions before CARRY_UNDERWAY, and any other position type
        // keeps those before CARRY_COMPLETE.
        final List<WorkInstruction> workInstructions = getWorkInstructionsForMove(inCheckOriginCondition, inStateContext, straddleName);
        if (workInstructions.isEmpty()) { // no instructions, no need to track
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Straddle %s has no more containers to move for", straddleName));
            }
            return false;
        }

        // Only reached with at least one instruction, so the travel check always has something to
        // compare against the straddle's position.
        return doesStraddleNeedToTravel(inCheckOriginCondition, inStateContext, straddleName, workInstructions);
    }


    /**
     * <p>Return the work instructions before the move stage that matches the {@link XmlRdtPositionFormatType}
     * </p>
     * @param inCheckOriginCondition indicate if condition rechecks if straddle has not returned to the original position or the new position
     * @param inStateContext an instance of the current state contexty
     * @param inStraddleName a {@link CheNaturalKey} that matches a {@link com.talbero.ecn4.model.impl.Che} domain object
     * @return a list of {@link com.talbero.ecn4.model.impl.WorkInstruction}
     */
    private List<WorkInstruction> getWorkInstructionsForMove(@NotNull final XmlRdtPositionFormatType inCheckOriginCondition,
                                                             @NotNull final IStateContext inStateContext,
                                                             @NotNull final CheNaturalKey inStraddleName) {
        // Example: for FROM_POSITION, an instruction already at CARRY_UNDERWAY is dropped. For
        // TO_POSITION, the same instruction is kept because it is still before CARRY_COMPLETE.
        if (XmlRdtPositionFormatType.FROM_POSITION.equals(inCheckOriginCondition)) {
            return getAllWorkInstructionsBeforeMoveStage(WorkExecutionMoveStage.CARRY_UNDERWAY, inStraddleName, inStateContext);
        } else {
            return getAllWorkInstructionsBeforeMoveStage(WorkExecutionMoveStage.CARRY_COMPLETE, inStraddleName, inStateContext);
        }
    }

    /**
     * <p>
     * Returns the work instructions with a move stage before the specified stage for the Che matching the message that is retrieved from<br/>
     * the {@link com.talbero.ecn4.xmlrdt.states.StateMachine}'s {@link com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper}
     * </p>
     *
     * @param inStateContext an instance of the current state contexty
     * @return a list of {@link com.talbero.ecn4.model.impl.WorkInstruction} before the <code>inWorkExecutionMoveStage</code>
     */
    protected List<WorkInstruction> getAllWorkInstructionsBeforeMoveStage(
            @NotNull final WorkExecutionMoveStage inWorkExecutionMoveStage,
            @NotNull final CheNaturalKey inStraddleName,
            @NotNull final IStateContext inStateContext) {
        // Protected, so subclasses can ask for other stages for the same straddle; the result is
        // the merged, filtered list built by getAllWorkInstructionsForMessage.
        return getAllWorkInstructionsForMessage(inWorkExecutionMoveStage, FilterBy.FILTER_BY_BEFORE_MOVE_STAGE, inStraddleName, inStateContext);
    }

    /**
     * <p>
     * Enum for the filter move stage type
     * </p>
     *
     */
    private enum FilterBy {
        /**
         * Selects filterWIListByMoveStage on the merged list.
         */
        FILTER_BY_MOVE_STAGE,
        /**
         * Selects filterWIListBeforeMoveStage on the merged list.
         */
        FILTER_BY_BEFORE_MOVE_STAGE,
        /**
         * With this value, or with a null stage, the merged list is returned without any move
         * stage filter.
         */
        DO_NOT_FILTER_BY_MOVE_STAGE
    }

    /**
     * <p>
     * Returns the work instructions of the current work assignment of the straddle, merged with the work instructions
     * of the {@link com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper} of the state context and filtered
     * according to <code>inFilterByMoveStage</code>
     * </p>
     *
     * @param inWorkExecutionMoveStage the {@link com.talbero.ecn4.model.impl.WorkExecutionMoveStage} to filter the work instructions by
     * @param inFilterByMoveStage how to filter by the move stage
     * @param inStraddleName the natural key of the straddle
     * @param inStateContext an instance of the current state context
     * @return a list of {@link com.talbero.ecn4.model.impl.WorkInstruction}
     */
    private List<WorkInstruction> getAllWorkInstructionsForMessage(final @Nullable WorkExecutionMoveStage inWorkExecutionMoveStage,
                                                                   @NotNull final FilterBy inFilterByMoveStage,
                                                                   @NotNull final CheNaturalKey inStraddleName,
                                                                   @NotNull final IStateContext inStateContext) {
        // CONTEXT is read before the action is built because the action is constructed with it and
        // the handlers inside run need it too.
        final IEcn4Context context =
                (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message =
                (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // The lookups run inside a read action. run stores its value in the ActionResult returned
        // by execute, and throwExceptionIfExists is called before that value is read.
        final com.talbero.ecn4.core.impl.AbstractAction<List<WorkInstruction>>action =
                new AbstractReadAction<List<WorkInstruction>>(context) {
                    @Override
                    protected void run(final ActionResult<List<WorkInstruction>> inResult) {
                        final CheHandler cheHandler = new CheHandler(context);
                        Che che = cheHandler.getCheByNaturalKey(inStraddleName);
                        if (che == null) {
                            // An unknown straddle name throws, whereas a known straddle with no
                            // current work assignment just yields an empty list.
                            throw new IllegalArgumentException(String.format("Che %s in lift transition is invalid", inStraddleName));
                        }
                        final WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);
                        if (workAssignment == null) {
                            inResult.setResultValue(Collections.<WorkInstruction>emptyList());
                            return;
                        }

                        // The filter calls below return nothing, so their effect is on this same
                        // list, which processMessageWorkInstructions also appends to.
                        final List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(context);
                        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);

                        final List<XmlRdtWorkInstruction> xmlRdtWorkInstructions = message.getWorkInstructions();

                        // Message instructions are merged before filtering, so they pass through
                        // the same move stage filter as the assignment's own instructions.
                        processMessageWorkInstructions(workInstructions, context, xmlRdtWorkInstructions);

                        // A filter applies only when a stage is given; a null stage leaves the
                        // merged list as is whatever the FilterBy value.
                        if (FilterBy.FILTER_BY_MOVE_STAGE.equals(inFilterByMoveStage) && inWorkExecutionMoveStage != null) {
                            workInstructionHandler.filterWIListByMoveStage(workInstructions, inWorkExecutionMoveStage);
                        } else if (FilterBy.FILTER_BY_BEFORE_MOVE_STAGE.equals(inFilterByMoveStage) && inWorkExecutionMoveStage != null) {
                            workInstructionHandler.filterWIListBeforeMoveStage(workInstructions, inWorkExecutionMoveStage);
                        }
                        // The value handed out is DomainObjectHandler.replicate of the list, not
                        // the list built inside the action.
                        inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 0));
                    }
                };

        final com.talbero.ecn4.core.impl.ActionResult<List<WorkInstruction>> result = action.execute();
        result.throwExceptionIfExists();
        final List<WorkInstruction> retVal = result.getResultValue();
        // On a normal run the action always sets a value, either the empty list or the replicated
        // list, which this assertion relies on.
        assert retVal != null;
        return retVal;
    }

    // adds the work instructions of the message that are not yet in the list
    void processMessageWorkInstructions(@NotNull final List<WorkInstruction> inOutWorkInstructions,
                                        @NotNull final IEcn4Context inContext,
                                        @NotNull final List<XmlRdtWorkInstruction> inXmlRdtWorkInstructions) {
        // Callers must pass a list that accepts add. Each message instruction is looked up by its
        // id and compared by key with every entry, including entries appended earlier in this
        // loop, so repeats within the message are dropped too. Example: list [A, B] with message
        // [B, C, C] becomes [A, B, C].
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        for (XmlRdtWorkInstruction xmlRdtWorkInstruction : inXmlRdtWorkInstructions) {
            final IKeyHolder<WorkInstruction> workInstructionKeyHolder =
                    WorkInstructionKeyHolder.get(xmlRdtWorkInstruction.getWorkInstructionId());
            final WorkInstruction workInstruction = workInstructionHandler.get(workInstructionKeyHolder);
            boolean addToList = true;
            for (WorkInstruction existingWorkInstruction : inOutWorkInstructions) {
                if (existingWorkInstruction.equalsByKey(workInstruction)) { // ensure that we do not have duplicates
                    addToList = false;
                    break;
                }
            }
            if (addToList) {
                inOutWorkInstructions.add(workInstruction);
            }
        }
    }

    /**
     * Runs in its own read action and returns false as soon as one instruction shows the straddle
     * is already where it needs to be; true is returned only when none does. FROM_POSITION matches
     * an instruction at or before CARRY_READY whose origin is the straddle's position. TO_POSITION
     * matches a CARRY_UNDERWAY instruction whose destination is the straddle's position.
     */
    private boolean doesStraddleNeedToTravel(@NotNull final XmlRdtPositionFormatType inCheckOriginCondition,
                                             @NotNull final IStateContext inStateContext, @NotNull final CheNaturalKey inStraddleName,
                                             @NotNull final List<WorkInstruction> inWorkInstructions) {
        final IEcn4Context context =
                (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final com.talbero.ecn4.core.impl.AbstractAction<Boolean> action =
                new AbstractReadAction<Boolean>(context) {
                    @Override
                    protected void run(final ActionResult<Boolean> inResult) {
                        final CheHandler cheHandler = new CheHandler(context);
                        Che che = cheHandler.getCheByNaturalKey(inStraddleName);
                        if (che == null) {
                            throw new IllegalArgumentException(String.format("che %s in lift transition is invalid", inStraddleName));
                        }
                        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
                        for (WorkInstruction workInstruction : inWorkInstructions) {
                            // Each instruction is reread at its current version, so the move stage
                            // tested is the stored one rather than that of the copy passed in.
                            final WorkInstruction latestWorkInstruction = workInstructionHandler.getRequiredCurrentVersion(workInstruction);
                            final WorkExecutionMoveStage workExecutionMoveStage = latestWorkInstruction.getWorkExecution().getMoveStageEnum();
                            // An instruction without a move stage is logged and skipped, so on its
                            // own it can neither stop nor force travel.
                            if (workExecutionMoveStage == null) {
                                LOGGER.error(String.format("%s has null workexecutionMovestage", latestWorkInstruction));
                                continue;
                            }
                            // Example: with FROM_POSITION, an instruction at CARRY_READY and the
                            // straddle at its origin gives false. With the straddle elsewhere, the
                            // loop moves on, and if no other instruction matches it ends with
                            // true.
                            if (XmlRdtPositionFormatType.FROM_POSITION.equals(inCheckOriginCondition) &&
                                workExecutionMoveStage.isBeforeOrEqual(WorkExecutionMoveStage.CARRY_READY) &&
                                cheHandler.isCheAtOrigin(che, latestWorkInstruction)) {
                                inResult.setResultValue(false);
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format("che %s still has from of %s at the che's current position - che does not have to travel",
                                            che.toLogString(), latestWorkInstruction.toLogString()));
                                }
                                return;
                            } else if (XmlRdtPositionFormatType.TO_POSITION.equals(inCheckOriginCondition) &&
                                       WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecutionMoveStage) &&
                                       cheHandler.isCheAtDestination(che, latestWorkInstruction)) {
                                inResult.setResultValue(false);
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format("che %s still has to of %s at the che's current position - che does not have to travel",
                                            che.toLogString(), latestWorkInstruction.toLogString()));
                                }
                                return;
                            }
                        }
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("%s has one or more WIs not at its current position, but che not at any location - che has to travel", che.toLogString()));
                        }
                        // Reached when no instruction matched, including when every instruction
                        // was skipped for a null move stage.
                        inResult.setResultValue(true);
                    }

                };


        final com.talbero.ecn4.core.impl.ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        final Boolean retVal = result.getResultValue();
        // A null result is read as no travel needed.
        if (retVal == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("null value for isCheAtDestination - assuming che is at the correct position and does not have to travel.");
            }
            return false;
        }
        return retVal;
    }


    /**
     * Debug messages in this class are guarded by isDebugEnabled, so their strings are built only
     * when debug logging is on.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractStraddleCondition.class);
}
