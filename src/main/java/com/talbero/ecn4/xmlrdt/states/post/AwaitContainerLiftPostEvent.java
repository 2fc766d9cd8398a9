/*
 * Reacts to a state transition by watching work execution updates for one che until its carry is
 * done. postProcess takes the context and message from the request attributes and looks up the che
 * in a read action. It then builds a listener, stores it in the state context under
 * STATE_SCOPE_LISTENER and attaches it to the work execution mapper. Each qualifying update pushes
 * that work execution's unit to the che through EcOperations.pushITVSet. Once no other active work
 * instructions remain, the listener asks ResetOperations to remove the await listener.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.WorkInstructionByWorkExecutionIndexer;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.ResetOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AwaitContainerLiftPostEvent extends AbstractPostEvent
{
    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
    {
        // CONTEXT and MESSAGE must already be request attributes when the post event runs; the
        // asserts only state that precondition.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        assert context != null;

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        assert message != null;

        final CheNaturalKey cheNaturalKey = message.getCheName();
        assert cheNaturalKey != null;

        // The EcOperations instance is built once for the FromCARMGBlock direction and handed to
        // the listener, so each later push uses it.
        final EcOperations ecOperations = EcOperations.getECOperations(CarmgDirectionKind.FromCARMGBlock, context);
        // The che lookup runs inside a read action; the String result type is never filled,
        // because only the side effects on the state context and mapper matter.
        new AbstractReadAction<String>(context) {
            @Override
            protected void run(ActionResult<String> inResult) {
                Che che = new CheHandler(context).getCheByNaturalKey(cheNaturalKey);
                assert che != null;
                IWorkExecutionMapper workExecutionMapper = context.getWorkExecutionMapper();
                WorkExecutionCarryMoveStageEventListener workExecutionCarryMoveStageEventListener =
                        new WorkExecutionCarryMoveStageEventListener(che, workExecutionMapper, context, ecOperations);
                // The listener is stored in the state context before it is attached, so it stays
                // reachable from the che's state context once this method has returned.
                inStateContext.setAttribute(StateAttributeKey.STATE_SCOPE_LISTENER, workExecutionCarryMoveStageEventListener);
                workExecutionCarryMoveStageEventListener.attach();
            }
        }.execute();
    }

    /**
     * Listens to domain model events from the work execution mapper and keeps the che, mapper,
     * context and EcOperations it was built with for its whole life.
     */
    private static class WorkExecutionCarryMoveStageEventListener implements IDomainModelEventListener
    {

        /**
         * Looks up the work instructions of a work execution by its key; getDomainModelData
         * expects exactly one per work execution.
         */
        private final WorkInstructionByWorkExecutionIndexer _workInstructionByWorkExecutionIndexer;


        private WorkExecutionCarryMoveStageEventListener(Che inChe, IWorkExecutionMapper inInWorkExecutionMapper,
                                                         IEcn4Context inContext, EcOperations inEcOperations)
        {
            _che = inChe;
            _workExecutionMapper = inInWorkExecutionMapper;
            _context = inContext;
            _ecOperations = inEcOperations;
            // The indexer registered in the context for WorkExecution to WorkInstruction is cast
            // to the concrete indexer type, so that registration must be of that class.
            _workInstructionByWorkExecutionIndexer = (WorkInstructionByWorkExecutionIndexer) _context.getIndexer(WorkExecution.class,
                    WorkInstruction.class);
        }

        private final Che _che;
        private final IWorkExecutionMapper _workExecutionMapper;
        private final IEcn4Context _context;
        private final EcOperations _ecOperations;

        @Override
        public void domainModelChanged(@NotNull DomainModelEvent inEvent)
        {
            // Only UPDATE events pass, and only when their updater is not in INVALID_UPDATERS;
            // inserts, deletes and excluded updaters return at once.
            if (DomainModelEvent.DomainModelEventType.UPDATE == inEvent.getType() && !INVALID_UPDATERS.contains(inEvent.getUpdater())) {
                // The cast relies on attach registering this listener with the work execution
                // mapper only, so every source is a WorkExecution.
                WorkExecution eventWorkExecution = (WorkExecution) inEvent.getSource();
                WorkAssignment workAssignment = eventWorkExecution.getItvWorkAssignment();
                if (workAssignment == null) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Skipping update event as the che %s has no work assignment",
                                _che.toLogString()));
                    }
                    return;
                }
                // Matching is by key, so a different object instance of the same che still counts
                // as this che.
                if (!workAssignment.getChe().equalsByKey(_che)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Skipping event update as the work execution update is not for the" +
                                        " current che %s", _che.toLogString()));
                    }
                    return;
                }

                WorkExecutionMoveStage eventWorkExecutionMoveStage = eventWorkExecution.getMoveStageEnum();
                if (eventWorkExecutionMoveStage == null) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Skipping update event as the che %s current move stage is null",
                                _che.toLogString()));
                    }
                    return;
                }
                // Stages before carry underway are ignored, so only stages from carry underway
                // onward lead to a push.
                if (WorkExecutionMoveStage.isBeforeCarryUnderway(eventWorkExecutionMoveStage)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("No acting on %s because move stage is %s", eventWorkExecution.toLogString(), eventWorkExecutionMoveStage));
                    }
                    return;
                }
                // A null result or a null unit both end here with an error log, and in that case
                // nothing is pushed and the listener stays.
                DoubleValue<IUnit, Long> domainModelData = getDomainModelData(inEvent);
                IUnit unit = domainModelData != null ? domainModelData.getFirst() : null;
                if (unit == null) {
                    LOGGER.error(String.format("Could not find unit from event therefor not idling %s", _che
                            .toLogString()));
                    return;
                }
                Long newCarryCount = domainModelData.getSecond();
                // The unit is wrapped in a one-element list and passed together with an empty list
                // of strings.
                _ecOperations.pushITVSet(_che.getNaturalKey(), ImmutableList.of(domainModelData.getFirst()), ImmutableList
                        .<String>of());
                // The push always happens before the removal check, so the last carry is still
                // pushed before the listener goes.
                removeListnerIfRequired(newCarryCount);
            }
        }

        /**
         * A null or non-positive count removes the await listener through the che's state context;
         * any positive count only logs. For example, a count of 2 keeps the listener and a count
         * of 0 removes it.
         */
        private void removeListnerIfRequired(@Nullable Long inNewCarryCount)
        {
            if (inNewCarryCount == null || inNewCarryCount <= 0) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Removing drop Await listener from %s", _che.toLogString()));
                }
                ResetOperations resetOperations = new ResetOperations(_context);
                IStateContext stateContext = XmlRdtHelper.getStateContext(_che.getNaturalKey(), _context);
                resetOperations.removeAwaitListener(stateContext);
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("No removing Await listener because the new carry count of %s is %d", _che.toLogString(), inNewCarryCount));
                }
            }
        }

        /**
         * Reads the unit of the work execution's instruction and the number of the che's other
         * active instructions in one read action, returning both as a pair.
         */
        @SuppressWarnings({"ThrowableResultOfMethodCallIgnored"})
        @Nullable
        private DoubleValue<IUnit, Long> getDomainModelData(@NotNull final DomainModelEvent inEvent)
        {
            final CheHandler cheHandler = new CheHandler(_context);
            return new AbstractReadAction<DoubleValue<IUnit, Long>>(_context) {
                @Override
                protected void run(ActionResult<DoubleValue<IUnit, Long>> inResult)
                {
                    // Iterables.getOnlyElement fails when the work execution has no instruction or
                    // more than one.
                    WorkInstruction workInstruction = Iterables.getOnlyElement(_workInstructionByWorkExecutionIndexer
                            .getDomainObjects(inEvent.getSource().getKey()));
                    // The che is re-read at its current version so the active instruction list
                    // reflects the latest state rather than the copy captured at construction.
                    Che currentChe = cheHandler.getRequiredCurrentVersion(_che);
                    List<WorkInstruction> cheWorkInstructions = cheHandler.getCheWorkInstructions(currentChe);
                    List<WorkInstruction> active = cheHandler.getCheActiveWorkInstructions(cheWorkInstructions);
                    // active work instructions minus the current one, never below 0
                    Long remainingCount = active.size() - 1 >= 0 ? (long) active.size() - 1 : 0;
                    // With three active instructions the count is 2; with one or none it is 0,
                    // which makes removeListnerIfRequired remove the await listener.
                    inResult.setResultValue(new DoubleValue<IUnit, Long>(DomainObjectHandler.replicate(
                            workInstruction.getUnit(), 0), remainingCount));
                }
            }.execute().getResultValue();
        }

        @Override
        public void attach()
        {
            // Each attach must be balanced by detach on the same mapper, or the listener keeps
            // receiving every work execution update.
            _workExecutionMapper.addDomainModelListener(this);
        }

        @Override
        public void detach()
        {
            _workExecutionMapper.removeDomainModelListener(this);
        }

        @NotNull
        @Override
        public String describe()
        {
            return "Confirm lane, and await container drop onto UTR, signaled by A4 domain model update";
        }

        // updates from these sources are ignored
        private static final Collection<Updater> INVALID_UPDATERS = EnumSet.of(Updater.ECN4, Updater
                .XPS_CHECK_TOOL, Updater.XPS_MANUAL_MOVE_COMPLETION);
    }

    private static final Logger LOGGER = Logger.getLogger(AwaitContainerLiftPostEvent.class);
}
