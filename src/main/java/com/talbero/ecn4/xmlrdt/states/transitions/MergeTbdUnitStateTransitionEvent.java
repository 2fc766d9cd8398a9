/*
 * Runs the merge step of a CHE state transition, using the TBD unit keys stored in the state
 * context and the containers reported in the CHE message. perform reads the CHE, the containers,
 * the TBD units and each unit's dispatched next work instruction inside one read action. It then
 * takes the detwin path when two TBD units meet one container, and the plain merge path otherwise.
 * Both paths end in handleTbdUnitDispatch, which moves and substitutes each unit onto a container,
 * waits for the old work instructions to leave the TBD unit, dispatches the new ones together,
 * updates completion data and posts a user message. Non-transition exceptions from the merge and
 * dispatch steps are rethrown as XmlRdtStateTransitionException through
 * handleMergeTbdUnitExecutionException.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.AcceptContainerOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.tbdunit.api.ITbdUnitManager;
import com.talbero.ecn4.tbdunit.api.ITbdUnitMerger;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.ecn4.xmlrdt.states.conditions.AbstractPickTbdUnitStateTransitionCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Final transition event whose only public entry point is perform; every helper below is private
 * and reached from it, and the class keeps no per-instance state.
 */
public final class MergeTbdUnitStateTransitionEvent extends AbstractStateTransitionEvent {


    /**
     * Preconditions are checked in order: a missing CONTEXT or MESSAGE request attribute raises
     * IllegalArgumentException, a missing CHE name raises UNKNOWN_CHE, and a missing or empty
     * TBD_UNIT_KEYS attribute falls through to the CANNOT_MERGE_TBDUNIT throw at the end.
     */
    @Override
    public void perform(@NotNull StateId inFrom,
                        @NotNull StateId inTo,
                        @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {

        if (LOGGER.isDebugEnabled()) {
           LOGGER.debug(String.format("Performing Merge Tbdunit transition action from [%s] to [%s]...", inFrom, inTo));
        }

        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
           throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
           throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
           throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, "NULL CHENAME"), true);
        }
        // The payload view is built outside the read action, but its units are first read inside
        // the action by getContainersFromReported.
        final XmlRdtPayloadView reported = new XmlRdtPayloadView(message, context);
        // Raw cast: the attribute is trusted to hold TbdUnitNaturalKey elements, and a wrong
        // element type would only fail later, when the handler uses the keys.
        List<TbdUnitNaturalKey> tbdUnitIDs = (List) inStateContext.getAttribute(StateAttributeKey.TBD_UNIT_KEYS);
        if (tbdUnitIDs != null && !tbdUnitIDs.isEmpty()) {
            // Captured before any work so the dispatch step can choose its notification; it may be
            // null, which handleTbdUnitDispatch handles.
            XmlRdtActionType actionType = message.getActionEnum();
            // Gathers all four inputs in a single read action, so they are read together; each
            // getter throws XmlRdtStateTransitionException on unusable input, which ends the
            // action before a result is set.
            final AbstractAction<QuadrupleValue<Che, List<Container>, List<TbdUnit>, List<WorkInstruction>>> validateMergeTdbUnitAction = new AbstractReadAction<QuadrupleValue<Che, List<Container>, List<TbdUnit>, List<WorkInstruction>>>(context) {
               @Override
               protected void run(ActionResult<QuadrupleValue<Che, List<Container>, List<TbdUnit>, List<WorkInstruction>>> inResult) throws XmlRdtStateTransitionException {
                  Che che = getCheFromName(cheName, context);
                  List<Container> containers = getContainersFromReported(reported, context);
                  List<TbdUnit> tbdUnits = getTbdUnitsFromIDs(tbdUnitIDs, context);
                  List<WorkInstruction> tbdUnitWorkInstructions = getTbdUnitWorkInstructionsFromTbdUnits(tbdUnits, context);
                  // The values handed out of the read action are the replicate(..., 0) results,
                  // not the objects read inside it, so the rest of perform works only on what the
                  // action returns.
                  QuadrupleValue<Che, List<Container>, List<TbdUnit>, List<WorkInstruction>> result = new QuadrupleValue<>((Che) che.replicate(0), DomainObjectHandler.replicate(containers, 0), DomainObjectHandler.replicate(tbdUnits, 0), DomainObjectHandler.replicate(tbdUnitWorkInstructions, 0));
                  inResult.setResultValue(result);
               }
            };
            // execute runs the run method above and captures its value, or its failure, in the
            // ActionResult.
            ActionResult<QuadrupleValue<Che, List<Container>, List<TbdUnit>, List<WorkInstruction>>> actionResult = validateMergeTdbUnitAction.execute();
            // The result, a message and CANNOT_MERGE_TBDUNIT go to the inherited
            // handleInputException before the value is read below.
            handleInputException(actionResult, "Error processing merge tdbunit request", XmlRdtErrorCode.CANNOT_MERGE_TBDUNIT, LOGGER);
            QuadrupleValue<Che, List<Container>, List<TbdUnit>, List<WorkInstruction>> result = actionResult.getResultValue();
            Che che = result.getFirst();
            List<Container> containers = result.getSecond();
            List<TbdUnit> tbdUnits = result.getThird();
            List<WorkInstruction> tbdUnitWorkInstructions = result.getForth();
            // These asserts only run when assertions are enabled; otherwise a null would surface
            // as a NullPointerException in the dispatch code.
            assert che != null;
            assert containers != null;
            assert tbdUnits != null;
            assert tbdUnitWorkInstructions != null;
            // If the work instruction list came back empty, the detwin path raises a merge error,
            // and the plain path dispatches without waiting on any old work instruction.
            if (isDetwinNeeded(containers, tbdUnits)) {
                // The list is either empty or has one entry per TBD unit, so with two units a size
                // under two means at least one unit had no dispatched next work instruction.
                if (tbdUnitWorkInstructions.size() < 2) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_MERGE_TBDUNIT, null, "unknown", cheName), true);
                }
                // With two units and one container, the detwin path splits the pair and merges
                // only the lower-sequence unit.
                handleDetwinAndTbdUnitDispatch(che, containers, tbdUnitWorkInstructions, context, inStateContext, actionType);
            } else {
                handleTbdUnitDispatch(che, containers, tbdUnits, tbdUnitWorkInstructions, context, inStateContext, actionType);
            }

            // Runs only after either dispatch path has returned normally, keyed by the CHE's
            // natural key.
            markJobStepStateTransition(che.getNaturalKey(), context);

            // Need to clear these after all the merge dispatches
            inStateContext.clearAttribute(StateAttributeKey.TBD_UNIT_KEYS);
            // Clear the accepted container(s)
            AcceptContainerOperations.clearAcceptContainerAttributes(cheName, context);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...performed Merge Tbdunit transition action from [%s] to [%s]", inFrom, inTo));
            }
            return;
        }
        // Reached when TBD_UNIT_KEYS is absent or empty; there is nothing to merge, so the
        // transition fails with the CHE name in the error.
        throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_MERGE_TBDUNIT, null, "unknown", cheName), true);
    }

    /**
     * Resolves the CHE by natural key, raising UNKNOWN_CHE both for a null name and for a name
     * with no matching CHE, so callers always get a non-null CHE.
     */
    @NotNull
    private Che getCheFromName(@Nullable CheNaturalKey inCheName, @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {
        CheHandler cheHandler = new CheHandler(inContext);
        if (inCheName == null) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, "NULL CHE");
            throw new XmlRdtStateTransitionException(xmlRdtError, true);
        }
        Che che = cheHandler.getCheByNaturalKey(inCheName);
        if (che == null) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheName);
            throw new XmlRdtStateTransitionException(xmlRdtError, true);
        }
        return che;
    }

    /**
     * Returns the next work instruction of each TBD unit in the same order as the units, or an
     * empty list as soon as any unit lacks one or has one that is not dispatched. Example: two
     * units where the second's next instruction is undispatched give an empty list, and perform's
     * detwin check then rejects the merge.
     */
    @NotNull
    private List<WorkInstruction> getTbdUnitWorkInstructionsFromTbdUnits(@NotNull List<TbdUnit> inTbdUnits, @NotNull final IEcn4Context inContext) {
        if (inTbdUnits.isEmpty()) {
            return Collections.emptyList();
        }
        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        List<WorkInstruction> tbdUnitWorkInstructions = new ArrayList<>();
        for (TbdUnit tbdUnit : inTbdUnits) {
            WorkInstruction workInstruction = tbdUnit.getNextWorkInstruction(inContext);
            if (workInstruction == null) {
                return Collections.<WorkInstruction>emptyList();
            }
            if (!workInstructionHandler.isDispatched(workInstruction)) {
                return Collections.<WorkInstruction>emptyList();
            }
            tbdUnitWorkInstructions.add(workInstruction);
        }
        return tbdUnitWorkInstructions;
    }

    /**
     * Only fails when none of the keys resolve; partial matches pass through. Example: two keys
     * with one match return a one-element list, which changes how isDetwinNeeded and the dispatch
     * loop pair units with containers.
     */
    private List<TbdUnit> getTbdUnitsFromIDs(@NotNull List<TbdUnitNaturalKey> inTbdUnitIDs, IEcn4Context inContext) throws XmlRdtStateTransitionException {
        final TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(inContext);
        final List<TbdUnit> tbdUnits = tbdUnitHandler.getTbdUnitsByNaturalKeys(inTbdUnitIDs);
        if (tbdUnits.isEmpty() && !inTbdUnitIDs.isEmpty()) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_TBDUNIT, null, inTbdUnitIDs);
            throw new XmlRdtStateTransitionException(xmlRdtError, true);
        }
        return tbdUnits;
    }

    /**
     * Prefers the units carried in the payload; if there are none, it falls back to the container
     * lookup in AbstractPickTbdUnitStateTransitionCondition. Either way the result holds one or
     * two containers, or an error is raised.
     */
    @NotNull
    private List<Container> getContainersFromReported(@NotNull XmlRdtPayloadView inReported, @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {
        if (!inReported.asUnits().isEmpty()) {
            Map<XmlRdtJposType, IUnit> liftedContainerMap = inReported.asUnits();
            if (liftedContainerMap.isEmpty()) {
                XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CHE_HANDLE_ZERO_CONTAINERS, null);
                throw new XmlRdtStateTransitionException(xmlRdtError, true);
            } else if (liftedContainerMap.size() > 2) {
                XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CHE_HANDLE_TOO_MANY_CONTAINERS, null);
                throw new XmlRdtStateTransitionException(xmlRdtError, true);
            } else {
                List<Container> containers = new ArrayList<>();
                // Non-container units are skipped here and caught by the size check that follows.
                for (IUnit unit : liftedContainerMap.values()) {
                    if (unit.isAContainer()) {
                        containers.add((Container) unit);
                    }
                }
                // Any non-container unit makes the sizes differ. Example: two units, one of which
                // is not a container, give 1 != 2 and raise CHE_HANDLE_ZERO_CONTAINERS.
                if (containers.size() != liftedContainerMap.size()) {
                    XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CHE_HANDLE_ZERO_CONTAINERS, null);
                    throw new XmlRdtStateTransitionException(xmlRdtError, true);
                }
                return containers;
            }
        } else {
            // Fallback when the payload has no units; it applies the same one-to-two container
            // range checks.
            List<Container> containers = AbstractPickTbdUnitStateTransitionCondition.getContainerFromXmlRdt(inReported, inContext);
            if (containers.isEmpty()) {
                XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CHE_HANDLE_ZERO_CONTAINERS, null);
                throw new XmlRdtStateTransitionException(xmlRdtError, true);
            } else if (containers.size() > 2) {
                XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CHE_HANDLE_TOO_MANY_CONTAINERS, null);
                throw new XmlRdtStateTransitionException(xmlRdtError, true);
            }
            return containers;
        }
    }

    /**
     * Only the exact pair of two units and one container returns true. Other shapes go to the
     * plain path: two and two pair by index, and one unit with two containers merges onto the
     * first container only.
     */
    private boolean isDetwinNeeded(@NotNull List<Container> inContainers, @NotNull List<TbdUnit> inTbdUnits) {
        // If the payload contains only one container and there are 2 tbd units, then it implies detwin with merge.
        if (inTbdUnits.size() == 2 && inContainers.size() == 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Need to Detwin: Fewer containers lifted >%s< compared to planned # of tbd units >%s<", Ecn4Util.concatenateLogStrings(inContainers), Ecn4Util.concatenateLogStrings(inTbdUnits)));
            }
            return true;
        }
        if (LOGGER.isDebugEnabled()) { 
            LOGGER.debug(String.format("No need to detwin, looking for 2 tbds with 1 container, have %s %s", Ecn4Util.concatenateLogStrings(inContainers), Ecn4Util.concatenateLogStrings(inTbdUnits)));
        }
        return false;
    }

    /**
     * Detwins the two TBD unit work instructions and merges the first one (by sequence number) with the
     * single lifted container.
     */
    private void handleDetwinAndTbdUnitDispatch(@NotNull Che inChe,
                                                @NotNull List<Container> inContainers,
                                                @NotNull List<WorkInstruction> inTbdUnitWorkInstructions,
                                                @NotNull IEcn4Context inContext,
                                                @NotNull IStateContext inStateContext,
                                                @Nullable XmlRdtActionType inActionType) throws XmlRdtStateTransitionException {
        // Detwin the TBD unit WIs and then do the merge
        WorkAssignmentPayloadView planned = new WorkAssignmentPayloadView(inChe.getNaturalKey(), inContext);
        // Detwin helper from the same transitions package; it receives the CHE's planned work
        // assignment view together with the two split instructions.
        DetwinConfigTransition detwinConfig = new DetwinConfigTransition();
        // Sorting in place by sequence number decides which instruction is merged: index 0 is the
        // lowest sequence number.
        Collections.sort(inTbdUnitWorkInstructions, WorkInstructionComparators.COMPARE_BY_SEQUENCE_NUMBER);
        // The lower-sequence instruction is passed as the first list and the other as the second,
        // each as a single-element list.
        detwinConfig.execute(Arrays.asList(inTbdUnitWorkInstructions.get(0)),
                Arrays.asList(inTbdUnitWorkInstructions.get(1)),
                planned,
                inContext,
                LOGGER);
        // Index 0's unit is taken as the TBD unit to merge; the second instruction is neither
        // merged nor waited on here.
        List<TbdUnit> tbdToMerge = Arrays.asList(((TbdUnit) inTbdUnitWorkInstructions.get(0).getUnit()));
        // Reuses the plain dispatch with one container, one unit and one old instruction, so the
        // container-index pairing cannot mismatch.
        handleTbdUnitDispatch(inChe,
                Arrays.asList(inContainers.get(0)),
                tbdToMerge,
                Arrays.asList(inTbdUnitWorkInstructions.get(0)),
                inContext,
                inStateContext,
                inActionType);
    }

    /**
     * Merges the given TBD units with the given containers and dispatches the resulting work instructions
     * together. Assumes that the order in the tbd units list matches the physical container order.
     */
    private void handleTbdUnitDispatch(@NotNull final Che inChe,
                                       @NotNull final List<Container> inContainers,
                                       @NotNull final List<TbdUnit> inTbdUnits,
                                       @NotNull final List<WorkInstruction> inTbdUnitWorkInstructions,
                                       @NotNull final IEcn4Context inContext,
                                       @NotNull IStateContext inStateContext,
                                       @Nullable XmlRdtActionType inActionType) throws XmlRdtStateTransitionException {

        // The merger comes from the context's TBD unit manager and is used for both the move and
        // the substitute calls of every pair.
        ITbdUnitManager tbdUnitManager = inContext.getTbdUnitManager();
        final ITbdUnitMerger tbdUnitMerger = tbdUnitManager.getTbdUnitMerger();

        // Accumulate all the updated work instructions into one list and dispatch them all at once
        List<WorkInstruction> wisToDispatch = new ArrayList<>();

        // Starts at -1 because it is incremented at the top of each pass, so the first TBD unit
        // pairs with container 0, the second with container 1, and so on.
        int containerIndex = -1;
        for (TbdUnit tbdUnit : inTbdUnits) {

            containerIndex++;
            // More units than containers. Example: two units and one container give index 1 >= 1
            // on the second pass. The handler always throws, so the return after it is never
            // reached.
            if (containerIndex >= inContainers.size()) {
                Exception e = new Exception(String.format("Mismatch between number of TBD units %d and containers %d", inTbdUnits.size(), inContainers.size()));
                handleMergeTbdUnitExecutionException(e, false, e.getMessage(), XmlRdtErrorCode.CANNOT_DISPATCH_TBDUNIT, tbdUnit.getNaturalKey());
                return;
            }
            final Container container = inContainers.get(containerIndex);

            try {
                // moveWorkInstruction runs before substitute for each pair, and its returned
                // instruction is the one dispatched later.
                final WorkInstruction wiToDispatch = tbdUnitMerger.moveWorkInstruction(tbdUnit, container);
                tbdUnitMerger.substitute(tbdUnit, container);
                wisToDispatch.add(wiToDispatch);
            } catch (Exception e) {
                final String message = String.format("Error handling tbdUnit dispatch message: Unable to merge %s with %s", tbdUnit.toLogString(), container.toLogString());
                handleMergeTbdUnitExecutionException(e, false, message, XmlRdtErrorCode.CANNOT_MERGE_TBDUNIT, container.getNaturalKey());
                return;
            }
        }
        // Waits for every old TBD work instruction before dispatching, one at a time, so each wait
        // can take up to the gate timeout. With an empty list, dispatch happens at once.
        for (WorkInstruction workInstruction : inTbdUnitWorkInstructions) {
            waitForTBDWorkInstructionDeletefromXPS(workInstruction, inContext);
        }

        // The dispatcher takes key holders rather than the instructions, so each moved instruction
        // is wrapped by its key.
        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
        for (WorkInstruction workInstruction : wisToDispatch) {
           keyHolders.add(WorkInstructionKeyHolder.<WorkInstruction>get(workInstruction.getKey()));
        }
		Dispatcher dispatcher = new Dispatcher(inContext);
        try {
           // All merged instructions go to the CHE in one dispatch call, so a CHE handling two
           // containers receives both in one work assignment.
           WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(inChe.getNaturalKey(), false, keyHolders, null, Boolean.FALSE);
           // Runs in its own write action after dispatch; a failure there lands in the catch below
           // even though dispatch itself succeeded.
           updateCompletionDataWithEQID(workAssignment, inContext);
            if(LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Dispatched %s", workAssignment.toLogString()));
            }
           XmlRdtError xmlRdtUserMessage;
            // A null action type, or any type other than MERGE, gets the lift notification; only
            // MERGE gets the merge notification. All variants name the merged containers.
            if (inActionType == null) {
                LOGGER.warn("Action type is null but container has been merged to tbd, perhaps confirmed from lift");
                xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.MERGE_LIFT_NOTIFICATION, null, Ecn4Util.concatenateNaturalKeys(inContainers));
            } else if (XmlRdtActionType.MERGE.equals(inActionType)) {
                xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.MERGE_NOTIFICATION, null, Ecn4Util.concatenateNaturalKeys(inContainers));
           } else {
               if (LOGGER.isDebugEnabled()) {
                   LOGGER.debug(String.format("Assuming lifted, may have been confirmed lifted %s", Ecn4Util.concatenateNaturalKeys(inContainers)));
               }
               xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.MERGE_LIFT_NOTIFICATION, null, Ecn4Util.concatenateNaturalKeys(inContainers));
            }
            // The same message is set for the CHE and stored as CONTAINER_MESSAGE in the state
            // context for later states to use.
            XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtUserMessage, inContext);
            inStateContext.setAttribute(StateAttributeKey.CONTAINER_MESSAGE, xmlRdtUserMessage);
        } catch (Exception e) {
            final String message = String.format("Error handling tbdUnit dispatch message: Unable to dispatch %s to %s", Ecn4Util.concatenateNaturalKeys(wisToDispatch), inChe.toLogString());
           List<AbstractNaturalKey<Container>> naturalKeyList = Ecn4Util.getNaturalKeys(inContainers);
           // Builds a typed array so the keys fit the varargs parameter of the handler.
           AbstractNaturalKey<Container>[] naturalKeys = naturalKeyList.toArray(new AbstractNaturalKey[naturalKeyList.size()]);
           handleMergeTbdUnitExecutionException(e, false, message, XmlRdtErrorCode.CANNOT_DISPATCH_TBDUNIT, naturalKeys);
        }
    }


    /**
     * Blocks until the given work instruction is seen no longer dispatched to a TBD unit, or until
     * the gate times out. A null instruction, or one whose current version no longer exists,
     * returns at once.
     */
    private void waitForTBDWorkInstructionDeletefromXPS(@Nullable WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {
       if (inWorkInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Work Instruction has already been deleted");
            }
       } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Waiting for %s to be deleted by SPARCS...", inWorkInstruction.toLogString()));
            }
            // Read in its own action, so a deletion that happened before this wait is detected
            // without waiting on the gate.
            final WorkInstruction currentWorkInstruction = getCurrentWorkInstruction(inWorkInstruction, inContext);
            // Possibly it had already changed before we got here
            if (currentWorkInstruction == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format(".. %s has already been deleted", inWorkInstruction.toLogString()));
                }
                return;
            }

            Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(inContext);
            // Waits up to five seconds for a WorkInstruction update that this filter accepts; the
            // gate returns null on timeout.
            WorkInstruction deletedWorkInstruction = gate.waitFor(5L, TimeUnit.SECONDS,
                  WorkInstruction.class, new IDomainObjectFilter() {
                     @Override
                     public boolean accept(@NotNull IDomainObject inCandidate) {
                        final WorkInstruction workInstructionCandidate = (WorkInstruction) inCandidate;
                       // Wait for this particular work instruction to be deleted by SPARCS
                       if (!workInstructionCandidate.equalsByKey(currentWorkInstruction)) {
                          return false;
                       }

                       // Wait for the TBD to no longer be dispatched, meaning that it was removed from XPS
                       if (workInstructionCandidate.isDispatchedToTbdUnit()) {
                             return false;
                       }

                       if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("...received update for WI having correct container, %s was moved to %s", workInstructionCandidate.toLogString(), workInstructionCandidate.toLogString()));
                       }
                       return true;
                     }
                  });
          // A timeout is only logged at debug level and does not throw, so dispatch continues even
          // if the old instruction was never seen leaving.
          if ((deletedWorkInstruction == null) && LOGGER.isDebugEnabled()) LOGGER.debug(String.format("Timed out waiting for %s", currentWorkInstruction.toLogString()));
       }
    }

    /**
     * Reads the latest version of the instruction inside a read action and returns the
     * replicate(..., 0) result; it may be null when no current version exists, which the caller
     * treats as already deleted.
     */
    @Nullable
    private WorkInstruction getCurrentWorkInstruction(@NotNull final WorkInstruction inWorkInstruction, @NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {

        final AbstractAction<WorkInstruction> validateMergeTdbUnitAction = new AbstractReadAction<WorkInstruction>(inContext) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
               WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
                  WorkInstruction currentWorkInstruction = workInstructionHandler.getCurrentVersion(inWorkInstruction);
                  inResult.setResultValue(DomainObjectHandler.replicate(currentWorkInstruction, 0));
            }
        };

        final ActionResult<WorkInstruction> actionResult = validateMergeTdbUnitAction.execute();
        // A failure of the read action is passed to handleInputException with
        // CANNOT_MERGE_TBDUNIT, the same code perform uses.
        handleInputException(actionResult, "Error processing merge tdbunit request", XmlRdtErrorCode.CANNOT_MERGE_TBDUNIT, LOGGER);
        WorkInstruction currentWorkInstruction = actionResult.getResultValue();
        return currentWorkInstruction;
    }

    /**
     * Looks up the dispatched assignment again inside a write action and calls
     * updateCompletionData on that current version, not on the instance returned by dispatch.
     */
    private void updateCompletionDataWithEQID(@NotNull WorkAssignment inAssignment, @NotNull final IEcn4Context inContext) {
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
              WorkAssignment currentWorkAssignment = workInstructionHandler.getCurrentVersion(inAssignment);
              if (currentWorkAssignment == null) {
                 // A vanished assignment fails the write action; throwExceptionIfExists then
                 // surfaces it to handleTbdUnitDispatch's catch.
                 throw new IllegalArgumentException(String.format("%s has disappeared!!", inAssignment.toErrorString()));
              }
              currentWorkAssignment.updateCompletionData(inContext);
            }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Always throws: after logging, an XmlRdtStateTransitionException is rethrown unchanged, and
     * any other exception is wrapped with the given code and the keys joined by ", ". The wrapped
     * error uses the exception's cause when there is one, else the exception itself. Example: a
     * wrapper around an IOException reports the IOException and its message, while the mismatch
     * exception built in handleTbdUnitDispatch has no cause and reports itself.
     */
    private void handleMergeTbdUnitExecutionException(@NotNull Exception inException,
                                                      boolean inUserError,
                                                      @NotNull String inDescription,
                                                      @NotNull XmlRdtErrorCode inErrorCode,
                                                      @NotNull AbstractNaturalKey<? extends IDomainObject>... inNaturalKeys) throws XmlRdtStateTransitionException {
        Ecn4Util.logException(inException, inDescription, LOGGER);
        if (inException instanceof XmlRdtStateTransitionException) {
            // Not using inErrorCode here since we have a embedded the cause itself as an XmlRdtStateTransitionException
            throw ((XmlRdtStateTransitionException) inException);
        } else {
           String naturalKeysString = StringUtils.join(inNaturalKeys, ", ");
           Throwable cause = inException.getCause() != null ? inException.getCause() : inException;
              throw new XmlRdtStateTransitionException(XmlRdtError.create(inErrorCode, cause, naturalKeysString, cause.getMessage()), inUserError);
        }
    }

    /**
     * Shared by every method here and passed to the inherited input handler, the detwin helper and
     * the exception logger, so all output goes to this class's category.
     */
    private static final Logger LOGGER = Logger.getLogger(MergeTbdUnitStateTransitionEvent.class);


}
