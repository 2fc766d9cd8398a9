/*
 * Decides whether a set of work instructions may go to one piece of equipment (a Che), then
 * creates, extends or reuses that Che's WorkAssignment and sends it out. Each public entry point
 * follows the same order. First it resolves keys and runs the validation chain inside an
 * AbstractAction. Next, inside a write action, determineWorkAssignmentAndOldCHE picks the
 * assignment and reports any Che the work was taken from. Last, dispatchWorkAssignment sends the
 * assignment through EcOperations, and for an ASC also submits it to the ASC service. Validation
 * failures surface as IllegalStateException, IllegalArgumentException or
 * XmlRdtStateTransitionException, and are recorded in the ActionResult. After the action they are
 * rethrown as Ecn4Exception, though some paths let an XmlRdtStateTransitionException through
 * unchanged. The context and the handlers built from it are the only state, and they are shared by
 * every call on the instance.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentTwinDispatchValidator;
import com.talbero.ecn4.equipment.impl.EquipmentTwinDispatchValidator;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IWorkAssignmentFilter;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.DoubleNotNullableValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.measure.quantity.Length;
import javax.measure.quantity.Mass;
import javax.measure.unit.SI;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

/**
 * Stateless apart from the final context and handler fields, so one instance can serve repeated
 * dispatch requests; each request rebuilds its own actions and reads current domain state through
 * the handlers.
 */
public class Dispatcher {

    /**
     * Builds every handler from the same context, so Che, container, work instruction, position
     * and parameter lookups all see the same data store the actions run against.
     */
    public Dispatcher(@NotNull IEcn4Context inContext) {
        _context = inContext;
        _workInstructionHandler = new WorkInstructionHandler(_context);
        _containerHandler = new ContainerHandler(_context);
        _cheHandler = new CheHandler(_context);
        _positionableHandler = new PositionableHandler(_context);
        _sharedParameterHandler = new SharedParameterHandler(_context);
    }


    /**
     * Dispatches the next work instruction of each named container to the Che. One write action
     * resolves the containers and collects their work instructions plus twin companions. It then
     * checks them against the first instruction's slots and decides the assignment. Outside the
     * action, the previous Che is refreshed if the work moved, and the assignment is sent unless
     * it is being reused. Callers can rely on a non-null assignment or an exception.
     */
    @NotNull
    public WorkAssignment dispatchContainer(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final ContainerNaturalKey... inContainerNaturalKeys) throws Ecn4Exception {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Received dispatch request for Container(s) >%s< and Che >%s<...", StringUtils.join(inContainerNaturalKeys, ", "), inCheNaturalKey));
        }

        // A write action is used because determineWorkAssignmentAndOldCHE must run inside one: it
        // can cancel a stale assignment and create or append a work assignment. Results leave the
        // action only through the ActionResult quadruple.
        final AbstractAction<QuadrupleValue<WorkAssignment, Boolean, CheNaturalKey, List<IKeyHolder<WorkInstruction>>>> action = new AbstractWriteAction<QuadrupleValue<WorkAssignment, Boolean, CheNaturalKey, List<IKeyHolder<WorkInstruction>>>>(_context) {
            @Override
            protected void run(@NotNull ActionResult<QuadrupleValue<WorkAssignment, Boolean, CheNaturalKey, List<IKeyHolder<WorkInstruction>>>> inResult) {
                // An unknown Che key is thrown here, outside the try block below, so it does not
                // pass through inResult.setException like the later validation errors.
                Che che = _cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    String message = "Unknown che id >" + inCheNaturalKey + "<";
                    throw new IllegalArgumentException(message);
                }
                // Sized by the number of keys only as a hint; partial-key matches and twin
                // companions can make the list longer.
                List<WorkInstruction> workInstructions = new ArrayList<>(inContainerNaturalKeys.length);
                for (ContainerNaturalKey containerNaturalKey : inContainerNaturalKeys) {
                    // A partial key may match several containers, and every match is considered.
                    // If any single key matches nothing, the whole request fails rather than
                    // dispatching the containers that were found.
                    List<Container> matchingContainers = _containerHandler.getContainersByPartialNaturalKey(containerNaturalKey);
                    if (matchingContainers.isEmpty()) {
                        String message = "Unknown container id >" + containerNaturalKey + '<';
                        throw new IllegalArgumentException(message);
                    }

                    for (Container container : matchingContainers) {
                        // Null entries in the match list are logged and skipped, so they neither
                        // fail the request nor add work.
                        if (container == null) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format("Matching container for >%s< is null..", containerNaturalKey.toString()));
                            }
                            continue;
                        }

                        // A container with no next work instruction is skipped rather than
                        // rejected; if every container is skipped, the list stays empty and the
                        // get(0) below fails inside the try, which turns into an Ecn4Exception for
                        // the caller.
                        WorkInstruction workInstruction = container.getNextWorkInstruction(_context);
                        if (workInstruction == null) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format("No Work Instruction found for Matching container for >%s< ", container.toLogString()));
                            }
                            continue;
                        }
                        // The contains check stops a work instruction reached through two keys
                        // from being added twice. Twin companions are pulled in only when an
                        // instruction is first added, so each twin pair is expanded once.
                        if (!workInstructions.contains(workInstruction)) {
                            workInstructions.add(workInstruction);
                            _workInstructionHandler.addRelatedTwinWorkInstructionstoDispatcher(workInstructions,workInstruction,che);
                        }
                    }

                }
                // Keys are taken before validation so the same list can be logged and passed to
                // dispatchWorkAssignment after the action ends.
                List<IKeyHolder<WorkInstruction>> wiKeyHolders = WorkInstructionHandler.getWorkInstructionKeys(workInstructions);

                try {
                    // The first instruction's destination and origin slots, reduced to bin names
                    // by StorageIndex.getBinNameForSlot, stand for the whole list in the
                    // men-working and position checks of automated equipment.
                    WorkInstruction firstWorkInstruction = workInstructions.get(0);
                    doDispatchChecks(che, workInstructions, StorageIndex.getBinNameForSlot(firstWorkInstruction.getLocSlot())
                                    , StorageIndex.getBinNameForSlot(firstWorkInstruction.getFromLocSlot())
                                    );
                    // Passes inCheCanBeUnavailable as false, so this path only dispatches to a Che
                    // whose EC state reports it available.
                    TripleValue<WorkAssignment, Boolean, CheNaturalKey> retVal = determineWorkAssignmentAndOldCHE(che,  false, workInstructions);
                    // The keys are packed with the triple so the caller gets the assignment, the
                    // reuse flag, the old Che and the keys from one ActionResult.
                    QuadrupleValue<WorkAssignment, Boolean, CheNaturalKey, List<IKeyHolder<WorkInstruction>>> mainRetVal = new QuadrupleValue<>(retVal.getFirst(), retVal.getSecond(), retVal.getThird(), wiKeyHolders);
                    inResult.setResultValue(mainRetVal);
                } catch (Exception e) {
                    inResult.setException(e);
                }
            }
        };

        // XmlRdtStateTransitionException is rethrown unchanged so callers keep its XmlRdtError;
        // any other failure is wrapped in an Ecn4Exception that carries the original as cause.
        ActionResult<QuadrupleValue<WorkAssignment, Boolean, CheNaturalKey, List<IKeyHolder<WorkInstruction>>>> actionResult = action.execute();
        if (actionResult.hasException()) {
            LOGGER.error("Error preparing work assignment to dispatch: " + actionResult.getException().getMessage(), actionResult.getException());
            Throwable throwable = actionResult.getException();
            if (throwable instanceof XmlRdtStateTransitionException) {
                throw (XmlRdtStateTransitionException) throwable;

            }
            throw new Ecn4Exception(actionResult.getException().toString(), actionResult.getException());
        }

        QuadrupleValue<WorkAssignment, Boolean, CheNaturalKey, List<IKeyHolder<WorkInstruction>>> result = actionResult.getResultValue();

        WorkAssignment workAssignment = result.getFirst();
        Boolean isExisting = result.getSecond();
        CheNaturalKey oldChe = result.getThird();
        List<IKeyHolder<WorkInstruction>> keyHolders = result.getForth();
        // These asserts run only when JVM assertions are enabled; otherwise a null here would fail
        // at the unboxing of isExisting below.
        assert (workAssignment != null);
        assert (isExisting != null);
        assert (keyHolders != null);
        // A non-null old Che means the instructions were taken over from another Che's assignment,
        // so that Che is told to refresh and drop the work.
        if (oldChe != null) {
            EcOperations ecOperations = new EcOperations(_context);
            ecOperations.pushCheRefresh(oldChe);
        }
        // A reused assignment already holds every requested instruction, so nothing is sent again
        // and the current assignment is returned as is.
        if (isExisting) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("...finished dispatch request for Container(s) >%s< and >%s<. Reusing without dispatch current %s using %s.",
                        StringUtils.join(inContainerNaturalKeys, ", "),
                        workAssignment.getChe().toLogString(),
                        workAssignment.toLogString(),
                        Joiner.on(", ").join(keyHolders)));
            }
            return workAssignment; // reusing current wa
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Determined to dispatch new %s for Container(s) >%s< to %s using %s",
                    workAssignment.toLogString(),
                    StringUtils.join(inContainerNaturalKeys, ", "),
                    workAssignment.getChe().toLogString(),
                    Joiner.on(", ").join(keyHolders)));
        }
        // Container-based dispatch always reports itself as not manually dispatched.
        dispatchWorkAssignment(workAssignment, keyHolders,false);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...finished dispatch request for Container(s) >%s< and >%s<. Dispatched new %s using %s.",
                    StringUtils.join(inContainerNaturalKeys, ", "),
                    workAssignment.getChe().toLogString(),
                    workAssignment.toLogString(),
                    Joiner.on(", ").join(keyHolders)));
        }
        return workAssignment;
    }


    /**
     * Convenience form with an Unknown move purpose, blank to/from positions and the dispatch
     * checks left on (inHasDispatchValidated false); the manual flag is passed through.
     */
    @NotNull
    public  WorkAssignment dispatchWorkInstructions( @NotNull final CheNaturalKey inCheNaturalKey
                                                   , final boolean inCheCanBeUnavailable
                                                   , @NotNull final List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys
                                                   , @Nullable final ContainerNaturalKey inChassisNaturalKey,Boolean inManuallyDispatched
                                                   ) throws Ecn4Exception {

        return dispatchWorkInstructions( inCheNaturalKey
                                       , inCheCanBeUnavailable
                                       , inWorkInstructionKeys
                                       , inChassisNaturalKey
                                       , CheMovePurpose.Unknown
                                       , ""
                                       , ""
                                       , false,inManuallyDispatched);
    }

    /**
     * Convenience form that keeps the caller's move purpose and positions but always runs the
     * checks and marks the dispatch as not manual.
     */
    @NotNull
    public  WorkAssignment dispatchWorkInstructions( @NotNull final CheNaturalKey inCheNaturalKey
            , final boolean inCheCanBeUnavailable
            , @NotNull final List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys
            , @Nullable final ContainerNaturalKey inChassisNaturalKey
            , final @NotNull CheMovePurpose inCheMovePurpose
            , @NotNull String inToPosition
            , @NotNull String inFromPosition
                                                   ) throws Ecn4Exception {

        return dispatchWorkInstructions( inCheNaturalKey
                                       , inCheCanBeUnavailable
                                       , inWorkInstructionKeys
                                       , inChassisNaturalKey
                                       , inCheMovePurpose
                                       , inToPosition
                                       , inFromPosition
                                       , false,false);
    }


    /**
     * Main work-instruction dispatch, in three separate actions. validateDispatch is a read action
     * that resolves keys and checks them. processChassisInDispatchMessage is a write action that
     * decides the assignment and nominates a chassis. dispatchWorkAssignment then sends the
     * assignment. Because the checks and the assignment decision run in different actions, a
     * caller passing inHasDispatchValidated true must already have run the same checks.
     */
    @NotNull
    public  WorkAssignment dispatchWorkInstructions( @NotNull final CheNaturalKey inCheNaturalKey
            , final boolean inCheCanBeUnavailable
            , @NotNull final List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys
            , @Nullable final ContainerNaturalKey inChassisNaturalKey
            , final @NotNull CheMovePurpose inCheMovePurpose
            , @NotNull String inToPosition
            , @NotNull String inFromPosition
            , boolean inHasDispatchValidated,Boolean inManuallyDispatched
                                                   ) throws Ecn4Exception {

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Received dispatch request for WorkInstruction(s) >%s< and Che >%s<...", Joiner.on(", ").join(inWorkInstructionKeys), inCheNaturalKey));
        }

        // Returns the instructions as produced by DomainObjectHandler.replicate inside the read
        // action; these, not the keys, drive the assignment decision.
        List<WorkInstruction> workInstructions = validateDispatch( inCheNaturalKey,  inWorkInstructionKeys, inChassisNaturalKey, inToPosition, inFromPosition, inHasDispatchValidated);
        // Reuse detection, old-Che detection and chassis nomination all happen in this one write
        // action.
        TripleValue<WorkAssignment, Boolean, CheNaturalKey> keyTripleValue = processChassisInDispatchMessage(inCheNaturalKey, inCheCanBeUnavailable, workInstructions, inChassisNaturalKey, inCheMovePurpose);
        WorkAssignment workAssignment = keyTripleValue.getFirst();
        Boolean isExisting = keyTripleValue.getSecond();
        CheNaturalKey oldCheNaturalKey = keyTripleValue.getThird();
        assert (workAssignment != null);
        assert (isExisting != null);
        if (oldCheNaturalKey != null) {
            EcOperations ecOperations = new EcOperations(_context);
            ecOperations.pushCheRefresh(oldCheNaturalKey);
        }
        if (isExisting) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("...finished dispatch request for WorkInstruction(s) >%s< and >%s<. Reusing without dispatch current %s.", Joiner.on(", ").join(inWorkInstructionKeys), workAssignment.getChe().toLogString(), workAssignment.toLogString()));
            }
            return workAssignment; // reusing current wa
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Determined to dispatch new %s to %s using WorkInstruction(s) >%s<", workAssignment.toLogString(), workAssignment.getChe().toLogString(), Joiner.on(", ").join(inWorkInstructionKeys)));
        }

        // The caller's original key list is what gets dispatched, even if key resolution returned
        // fewer instructions.
        dispatchWorkAssignment(workAssignment, inWorkInstructionKeys,inManuallyDispatched);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...finished dispatch request for WorkInstruction(s) >%s< and >%s<. Dispatched new %s.", Joiner.on(", ").join(inWorkInstructionKeys), workAssignment.getChe().toLogString(), workAssignment.toLogString()));
        }
        return workAssignment;

    }


    /*
     * Does preparatory work for dispatch with a few checks/validations.
     */
    @NotNull
    public List<WorkInstruction> validateDispatch(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys, @Nullable final ContainerNaturalKey inChassisNaturalKey, @NotNull final String inToPosition, @NotNull final String inFromPosition, final boolean inHasDispatchValidated) throws Ecn4Exception {

        // An empty key list is rejected before any action runs, so no lookup or check is
        // attempted.
        if (inWorkInstructionKeys.isEmpty()) {
            String message = "No work instructions specified";
            throw new IllegalStateException("No work instructions specified");
        }
        // Only lookups and checks happen here, so a read action is enough; nothing is changed
        // until processChassisInDispatchMessage.
        final AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
            @Override
            protected void run(@NotNull ActionResult<List<WorkInstruction>> inResult) {
                Che che = _cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    String message = "Unknown che id >" + inCheNaturalKey + "<";
                    throw new IllegalArgumentException(message);
                }
                // If the lookup produces no instructions at all, the request fails. A partial
                // resolution passes on with whatever instructions were found.
                List<WorkInstruction> workInstructions = _workInstructionHandler.getWorkInstructionsFromNaturalKeys(inWorkInstructionKeys);
                if (workInstructions.isEmpty()) {
                    String message = "Unknown work instruction id >" + inWorkInstructionKeys + "<";
                    throw new IllegalStateException(message);
                }
                try {
                    // With a nominated chassis the TT chassis check runs first, and the full
                    // checks also learn about the chassis so that a TBD unit with a nominated
                    // chassis is refused.
                    if (!inHasDispatchValidated) {
                        if (inChassisNaturalKey == null) {
                            doDispatchChecks(che, workInstructions, inToPosition, inFromPosition);
                        } else {
                            doDispatchChecksWithNominatedChassis(che, workInstructions, inChassisNaturalKey, inToPosition, inFromPosition);
                        }
                    }
                } catch (Exception e) {
                    inResult.setException(e);
                }
                // The result value is set after the try block whether or not a check recorded an
                // exception; the caller looks at hasException first, so a failed check still ends
                // the request.
                inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 0));
            }
        };

        ActionResult<List<WorkInstruction>> actionResult = action.execute();
        if (actionResult.hasException()) {
            LOGGER.error("Error preparing work assignment to dispatch: " + actionResult.getException().getMessage(), actionResult.getException());
            Throwable throwable = actionResult.getException();
            if (throwable instanceof XmlRdtStateTransitionException) {
                throw ((XmlRdtStateTransitionException) throwable);
            }
            throw new Ecn4Exception(actionResult.getException().toString(), actionResult.getException());
        }

        List<WorkInstruction> workInstructions = actionResult.getResultValue();
        // A null result value becomes an empty list, so callers never receive null.
        return workInstructions != null ? workInstructions : Collections.<WorkInstruction>emptyList();
    }

    /**
     * Decides the assignment inside a write action and, when a chassis key is given, records that
     * chassis as the Che's nominated trailer. An unknown chassis or a Che that already has a
     * trailer is only logged, and the dispatch still goes ahead. Every recorded failure is wrapped
     * in an Ecn4Exception, including XmlRdtStateTransitionException.
     */
    @NotNull
    private TripleValue<WorkAssignment, Boolean, CheNaturalKey> processChassisInDispatchMessage(@NotNull final CheNaturalKey inCheNaturalKey, final boolean inCheCanBeUnavailable, @NotNull final List<WorkInstruction> inWorkInstructions, @Nullable final ContainerNaturalKey inChassisNaturalKey, final @NotNull CheMovePurpose inCheMovePurpose) throws Ecn4Exception {

        AbstractAction<TripleValue<WorkAssignment, Boolean, CheNaturalKey>> writeAction = new AbstractWriteAction<TripleValue<WorkAssignment, Boolean, CheNaturalKey>>(_context) {

            @Override
            protected void run(ActionResult<TripleValue<WorkAssignment, Boolean, CheNaturalKey>> inResult) {


                Che che = _cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    String message = "Unknown che id >" + inCheNaturalKey + "<";
                    throw new IllegalArgumentException(message);
                }
                try {
                    // The Che is re-read inside the action because
                    // determineWorkAssignmentAndOldCHE must see and change state within the same
                    // write action.
                    TripleValue<WorkAssignment, Boolean, CheNaturalKey> retval = determineWorkAssignmentAndOldCHE(che, inCheCanBeUnavailable, inWorkInstructions, inCheMovePurpose);
                    inResult.setResultValue(retval);

                } catch (IllegalStateException e) {
                    // Only IllegalStateException is recorded; returning at once means no chassis
                    // is nominated for a dispatch that was refused.
                    inResult.setException(e);
                    return;
                }
                // The result value is already set at this point, so every early return below still
                // hands back the assignment.
                if (inChassisNaturalKey == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s dispatch to %s no chassis involved", che.toLogString(), Ecn4Util.concatenateLogStrings(inWorkInstructions)));
                    }
                    return;
                }
                Container chassis = _containerHandler.getContainerByNaturalKey(inChassisNaturalKey);
                // A chassis key that resolves to nothing does not stop the dispatch; only the
                // nomination is skipped.
                if (chassis == null) {
                    LOGGER.error(String.format("Could not find Chassis from %s for %s %s", inChassisNaturalKey, Ecn4Util.concatenateLogStrings(inWorkInstructions), che.toLogString()));
                    return;
                }
                CheECState cheECState = che.getCheECState();
                ContainerNaturalKey chassisNaturalKey = chassis.getNaturalKey();
                // An existing trailer attachment is kept as it is; nominating a second chassis
                // would overwrite the attached id.
                if (cheECState.isTrailerAttached()) {
                    LOGGER.warn(String.format("%s is already attached to %s cannot be told to attach to %s", che.toLogString(), cheECState.getAttachedChassisId(), chassisNaturalKey));
                    return;
                }
                // Marks the Che as having a nominated trailer with the chassis id, then persists
                // the EC state through its mapper in the same write action as the assignment.
                cheECState.setHasTrailerEnum(HasTrailer.HAS_NOMINATED_TRAILER);
                cheECState.setAttachedChassisId(chassisNaturalKey.toString());
                final ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                cheECStateMapper.update(cheECState);
            }
        };

        ActionResult<TripleValue<WorkAssignment, Boolean, CheNaturalKey>> tripleValueActionResult = writeAction.execute();
        // Unlike the other entry paths, any exception from this action, whatever its type, reaches
        // the caller as an Ecn4Exception.
        if (tripleValueActionResult.hasException()) {
            LOGGER.error("Error preparing work assignment to dispatch: " + tripleValueActionResult.getException().getMessage(), tripleValueActionResult.getException());
            throw new Ecn4Exception(tripleValueActionResult.getException().toString(), tripleValueActionResult.getException());
        }

        TripleValue<WorkAssignment, Boolean, CheNaturalKey> keyTripleValue = tripleValueActionResult.getResultValue();
        return keyTripleValue;
    }

    /**
     * Overload used by dispatchContainer; the move purpose defaults to Unknown.
     */
    TripleValue<WorkAssignment, Boolean, CheNaturalKey> determineWorkAssignmentAndOldCHE(@NotNull Che inChe, boolean inCheCanBeUnavailable, @NotNull List<WorkInstruction> inWorkInstructions) {
        return determineWorkAssignmentAndOldCHE(inChe, inCheCanBeUnavailable, inWorkInstructions, CheMovePurpose.Unknown);
    }


    /*
    * <h3>{@link #determineWorkAssignmentAndOldCHE}</h3>
    * <P>
    *   Must be called within a write action
    * </P>
    */
    @NotNull
    TripleValue<WorkAssignment, Boolean, CheNaturalKey> determineWorkAssignmentAndOldCHE(@NotNull Che inChe, boolean inCheCanBeUnavailable, @NotNull final List<WorkInstruction> inDispatchedWorkInstructions, final @NotNull CheMovePurpose inCheMovePurpose) {
        // Runs in a fixed order. Cheap checks come first: twin flags, Che availability and at most
        // one current assignment. A stale current assignment is then cancelled. A non-TT Che with
        // a current assignment either reuses it or fails. Otherwise every non-finalized assignment
        // of the same TT kind is scanned for a clash on the same unit. Finally an assignment is
        // created or appended, and the key of any Che the work was taken from is returned.
        validateTwinFlagsOnWorkInstructions(inDispatchedWorkInstructions);
        // Throws before any assignment is read if the Che is not in an acceptable state.
        validateCheAvailable(inChe, inCheCanBeUnavailable);

        // More than one current assignment is treated as corrupt state, and the Che must be reset
        // before it can be dispatched again.
        List<WorkAssignment> cheCurrentWorkAssignments = inChe.getCurrentWorkAssignments(_context);
        validateCurrentWorkAssignmentsSize(inChe, cheCurrentWorkAssignments);


        // After the size check there is at most one current assignment, so the first element is
        // it, or null when the Che is idle.
        WorkAssignment cheCurrentWorkAssignment = !cheCurrentWorkAssignments.isEmpty() ? cheCurrentWorkAssignments.get(0) : null;
        // An assignment whose instructions are all complete, or that has none, is cancelled here
        // and comes back as null, so the Che is then handled as idle.
        WorkAssignment cleanedCheCurrentWorkAssignment = cleanBadWorkAssignments(inChe, cheCurrentWorkAssignment);
        if (cleanedCheCurrentWorkAssignment != null) {
            // double dispatch to ITV behaves differently than for other Che types
            List<WorkInstruction> currentWorkInstructions = cleanedCheCurrentWorkAssignment.getWorkInstructions(_context);
            // A non-TT Che with an open assignment can only take the same work again. A TT instead
            // falls through and has the new instructions appended to its current assignment.
            if (!CheKind.isTT(inChe.getCheKind())) {
                 // For example, with instruction A on the current assignment, dispatching [A]
                 // reuses the assignment, while dispatching [A, B] is rejected because the Che is
                 // busy with work the request does not fully match.
                 if (!cleanedCheCurrentWorkAssignment.containsAllWorkInstructions(inDispatchedWorkInstructions,_context)) {
                     // the che is already handling a work assignment that does not contain all the dispatched work instructions
                     String msg = String.format("Che >%s< is already handling work instruction%s >%s< through work assignment >%s %s<", inChe.getNaturalKey() ,
                             currentWorkInstructions.size() > 1 ? "s" : "",
                             Ecn4Util.concatenateNaturalKeys(currentWorkInstructions),
                             cleanedCheCurrentWorkAssignment.getNaturalKey() ,cleanedCheCurrentWorkAssignment.getStatusEnum());
                     throw new IllegalStateException(msg);
                 }
                // reusing the current work assignment
                return new TripleValue<>(DomainObjectHandler.replicate(cleanedCheCurrentWorkAssignment, 0), true , null /*oldCheNaturalKey*/);
            }

            // A TT may hold several instructions at once, but they must all be chassis-like or all
            // not chassis-like.
            validateTTNotCrossDispatched(inChe, inDispatchedWorkInstructions, currentWorkInstructions);

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("...reusing %s for %s and %s", cleanedCheCurrentWorkAssignment.toLogString(), Ecn4Util.concatenateLogStrings(inDispatchedWorkInstructions), inChe.toLogString()));
            }
        }
        // Job list mode changes the scan below: an instruction already held by another Che is then
        // checked for a unit clash instead of being treated as swappable.
        boolean isCheOnJobListMode = Ecn4Util.isCheInJobListMode(inChe, _context);
        // Throws if any instruction is held by another Che at or past CARRY_UNDERWAY; otherwise
        // returns that Che's assignment when the work can still be taken over.
        WorkAssignment dispatchedWIExistingAssignment = getWorkInstructionWorkAssignment(inChe, inDispatchedWorkInstructions);
        // The Che the work is being taken from; its key is returned so the caller can push a
        // refresh to it.
        Che oldITV = dispatchedWIExistingAssignment != null ? dispatchedWIExistingAssignment.getChe() : null;

        // check each non finalized wa and its wis against the set of wis to dispatch
        List<WorkAssignment> activeWorkAssignments = getNonFinalizedWorkAssignmentsForCheKind(inChe);
        // Only non-finalized assignments for Ches of the same TT kind as the target are scanned,
        // so a container on a TT does not block a yard Che, and the reverse holds too.
        for (WorkAssignment nonFinalizedWorkAssignment : activeWorkAssignments) {
            Che che = nonFinalizedWorkAssignment.getChe();
            List<WorkInstruction> waWorkInstructions = nonFinalizedWorkAssignment.getWorkInstructions(_context);
            for (WorkInstruction waWorkInstruction : waWorkInstructions) {
                // Completed instructions can no longer clash with new work.
                if (waWorkInstruction.isComplete()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Ignoring %s as it is complete", waWorkInstruction.toLogString()));
                    }
                    // skipped completed wi work instructions
                    continue;
                }
                // Every pair of an open held instruction and a requested instruction is compared,
                // so the cost grows with both list sizes.
                for (WorkInstruction workInstruction : inDispatchedWorkInstructions) {

                    if (workInstruction.equalsByKey(waWorkInstruction)) {
                        // Only same-Che pairs or job-list-mode pairs reach the checks below; a
                        // same-key instruction on another Che, outside job list mode, is left to
                        // getWorkInstructionWorkAssignment, which has already decided whether it
                        // may move.
                        if (che.equalsByKey(inChe) || isCheOnJobListMode) {
                            // same work instruction on the same che, or che in job list mode: checked further below
                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Ignore %s as this can be swapped to che %s", workInstruction.toLogString(), inChe.toLogString()));
                            }
                            continue;
                        }
                        // The same instruction on the same Che is the normal re-dispatch case and
                        // is not a clash.
                        if (che.equalsByKey(inChe)) {
                            /** ignore work instruction that is currently dispatched to the current che in question */
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Ignore %s as this is dispatched to the current che %s in question", workInstruction.toLogString(), inChe.toLogString()));
                            }
                            continue;
                        }
                    }

                    /** otherwise work instruction is different, but may relate to the same container  */
                    IUnit unitToDispatch = workInstruction.getUnit();
                    // Reached for different instructions, or for the same instruction on another
                    // Che in job list mode. If both move the same unit, the request is refused,
                    // unless the target is an ASC and the holding Che is a TT. For example,
                    // dispatching an ASC to a container whose other instruction is on a TT passes,
                    // while two yard Ches on one container fail here.
                    if (unitToDispatch != null && unitToDispatch.equalsByKeyUnit(waWorkInstruction.getUnit())) {
                        /** ignore work instruction that is currently on a TT while being dispatched to an ASC */
                        if (isCheDispatchedToContainerOnITV(inChe, che, CheKind.ASC)) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("ignore %s because is dispatched to ASC %s", waWorkInstruction.toLogString(), che.toLogString()));
                            }
                            continue;
                        }
                        // The message names the holding Che and its assignment so an operator can
                        // find and release the blocking work.
                        String msg = String.format("Container >%s< of work instruction >%s< is already handled by che >%s< through work assignment >%s< which has work instruction >%s<"
                                , unitToDispatch.getNaturalKey()
                                , workInstruction.toLogString()
                                , che.toLogString()
                                , nonFinalizedWorkAssignment.getNaturalKey()
                                , waWorkInstruction.toLogString());

                        throw new IllegalStateException(msg);
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("ignore %s as the unit to dispatch does not match", waWorkInstruction.toLogString()));
                        }
                    }
                }
            }
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Creating new WorkAssignment for %s and %s", Ecn4Util.concatenateLogStrings(inDispatchedWorkInstructions), inChe.toLogString()));
        }
        // Chooses what to append to: the Che's own current assignment when it has one, otherwise
        // the assignment taken from another Che, otherwise null, which makes
        // createOrAppendExistingWorkAssignment start a new one.
        WorkAssignment existingAssignment = cleanedCheCurrentWorkAssignment == null && dispatchedWIExistingAssignment != null ? dispatchedWIExistingAssignment : cleanedCheCurrentWorkAssignment;
        // Also flags every requested instruction's work execution as dispatched before the
        // assignment is built.
        WorkAssignment workAssignment = createOrAppendExistingWorkAssignment(inChe, inDispatchedWorkInstructions, existingAssignment , inCheMovePurpose);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...created new %s for %s and %s", workAssignment.toLogString(), Ecn4Util.concatenateLogStrings(inDispatchedWorkInstructions), inChe.toLogString()));
        }
        // The second value false tells the caller to send the assignment; the third is null unless
        // work was taken from another Che.
        return new TripleValue<>(DomainObjectHandler.replicate(workAssignment, 0), false , oldITV != null ? oldITV.getNaturalKey() : null);
    }

    /**
     * Compares each requested instruction with each instruction already on the TT. Pairs with the
     * same key are ignored; any other pair must agree on being chassis-like, and a missing
     * container counts as not chassis-like. For example, a chassis requested while a box is
     * already assigned is refused, while two boxes pass.
     */
    private void validateTTNotCrossDispatched(@NotNull Che inChe, @NotNull List<WorkInstruction> inDispatchedWorkInstructions, @NotNull List<WorkInstruction> inCurrentWorkInstructions) {
        for (WorkInstruction dispatchedWI : inDispatchedWorkInstructions) {
            for (WorkInstruction currentWI : inCurrentWorkInstructions) {
                if (dispatchedWI.equalsByKey(currentWI))
                    continue; // all ok, ignore this
                Container dispatchedContainer = dispatchedWI.getContainer();
                Container currentContainer = currentWI.getContainer();
                // Compares the two chassis-like flags, so two non-chassis instructions, or two
                // chassis instructions, both pass.
                if ((dispatchedContainer != null && dispatchedContainer.isChassisLike()) == (currentContainer != null && currentContainer.isChassisLike()))
                    continue; // all ok
                // at this point, one of the work instructions is for a chassis and the other is not
                String errorMsg = String.format("Cannot dispatch %s to %s because %s %s chassis like, where as already dispatched %s %s chassis like"
                        , dispatchedWI.toLogString(), inChe.toLogString()
                        , dispatchedWI.getUnit().toLogString(), dispatchedContainer != null && dispatchedContainer.isChassisLike() ? "is" : "is not"
                        , currentWI.getUnit().toLogString(), currentContainer != null && currentContainer.isChassisLike() ? "is" : "is not");

                throw new IllegalStateException(errorMsg);
            }
        }
    }


    /**
     * Only a lone instruction is checked, because a still-twinned instruction without its
     * companion implies the pair was split; this only logs and does not block the dispatch.
     */
    private void validateTwinFlagsOnWorkInstructions(@NotNull List<WorkInstruction> inWorkInstructions){
        if (inWorkInstructions.size() == 1){
            WorkInstruction wi = inWorkInstructions.get(0);
            if(wi.isTwinCarryFwd() || wi.isTwinCarryAft()){
                LOGGER.error(String.format("ARGO-24072 Attempt to dispatch a single work instruction that's still twinned: %s",wi.toLogString()));
            }

        }
    }

    /**
     * With inCheCanBeUnavailable false the EC state must report available. With true, an
     * UNAVAILABLE status is also accepted. For example, a Che in UNAVAILABLE passes only when the
     * flag is true, and any other unavailable status fails either way.
     */
    void validateCheAvailable(@NotNull Che inChe, boolean inCheCanBeUnavailable) {
        CheStatus cheStatus = inChe.getECState().getCheStatusEnum();
        // special case - accept the CHE in UNAVAILABLE state
        if (inCheCanBeUnavailable) {
            if (!inChe.getECState().isAvailable() && !CheStatus.UNAVAILABLE.equals(cheStatus)) {
                String message = String.format("Che >%s< must be in WORKING or UNAVAILABLE state but is %s", inChe.getNaturalKey(), cheStatus);
                throw new IllegalStateException(message);
            }
        } else {
            // che not available, so it is in an incorrect state
            if (!inChe.getECState().isAvailable()) {
                String message = String.format("Che >%s< must be in WORKING state but is %s", inChe.getNaturalKey(), cheStatus);
                throw new IllegalStateException(message);
            }
        }
    }

    /**
     * Zero or one current assignment is accepted; two or more is logged with the assignments
     * listed and refused until the Che is reset.
     */
    private void validateCurrentWorkAssignmentsSize(@NotNull Che inChe, @NotNull List<WorkAssignment> inCurrentWorkAssignments) {
        if (inCurrentWorkAssignments.size() > 1) {
            // not expected, bad state detected
            String logStrings = Ecn4Util.concatenateLogStrings(inCurrentWorkAssignments);
            LOGGER.error(String.format("%s has more than 1 (%d) current work assignments: %s", inChe.toLogString(), inCurrentWorkAssignments.size(), logStrings));

            String message = String.format("Che >%s< has more than 1 (%d) current work assignments and needs to be reset.", inChe.getNaturalKey(), inCurrentWorkAssignments.size());
            throw new IllegalStateException(message);
        }
    }

    /*
     * <h3>{@link #validateCheState}</h3>
     * <P>
     *      Ensure that the che state are as expected
     * </P>
     */
    void validateCheState(@NotNull Che inChe, boolean inCheCanBeUnavailable) {
        // Applies the same availability rule as validateCheAvailable, with the same messages.
        CheStatus cheStatus = inChe.getECState().getCheStatusEnum();

        // special case - accept the CHE in UNAVAILABLE state
        if (inCheCanBeUnavailable) {
            if (!inChe.getECState().isAvailable() && !CheStatus.UNAVAILABLE.equals(cheStatus)) {
                String message = String.format("Che >%s< must be in WORKING or UNAVAILABLE state but is %s", inChe.getNaturalKey(), cheStatus);
                throw new IllegalStateException(message);
            }
        } else {
            // che not available, so it is in an incorrect state
            if (!inChe.getECState().isAvailable()) {
                String message = String.format("Che >%s< must be in WORKING state but is %s", inChe.getNaturalKey(), cheStatus);
                throw new IllegalStateException(message);
            }
        }
    }

    @NotNull
    private List<WorkAssignment> getNonFinalizedWorkAssignmentsForCheKind(@NotNull Che inChe) {
        // Computed once so the filter below compares every candidate against the target's TT kind
        // without re-reading the Che.
        final boolean isDispatchedToTT = CheKind.isTT(inChe.getCheKind());
        final IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
        // Returns the assignments the mapper accepts through this filter; the filter rejects
        // nulls, finalized assignments, assignments without a Che and those whose Che differs in
        // TT kind from the target.
        return workAssignmentMapper.getByFilter(new IWorkAssignmentFilter() {

            @Override
            public boolean accept(WorkAssignment inCandidate) {
                // Null entries are logged as errors and rejected rather than failing the scan.
                if (inCandidate == null) {
                    LOGGER.error("found a null work assignment in the work assignment mapper");
                    return false; // strange but not expected to be found at this point
                }
                // Finalized assignments can stay in the mapper until they are collected, so they
                // are filtered out here and not treated as clashes.
                if (inCandidate.isFinalized()) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Found work assignment %s to be finalized in the work assignment mapper. This is expected, it has not yet been garbage collected", inCandidate.toLogString()));
                    }
                    return false; // don't care about finalized work assignments
                }
                Che candidateChe = inCandidate.getChe();
                if (candidateChe == null) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Found work assignment %s with null che", inCandidate.toLogString()));
                    }
                    return false;
                }
                // For example, when dispatching to an ASC, assignments held by TTs are dropped
                // here and only non-TT assignments are scanned for clashes.
                if (isDispatchedToTT != CheKind.isTT(candidateChe.getCheKind())) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Found non finalized work assignment %s dispatched to %s %s This is expected should not be considered during dispatch checks",
                                inCandidate.toLogString(),
                                CheKind.isTT(candidateChe.getCheKind()) ? "TT" : "non TT",
                                candidateChe.toLogString()));
                    }
                    return false; // don't get it
                }
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Found non finalized work assignment %s dispatched to %s %s This is expected",
                            inCandidate.toLogString(),
                            CheKind.isTT(candidateChe.getCheKind()) ? "TT" : "non TT",
                            candidateChe.toLogString()));
                }
                return true;
            }
        });
    }

    /**
     * Full checks with no nominated chassis, which lets a TBD unit go to a TT.
     */
    private void doDispatchChecks(@NotNull final Che inChe, @NotNull final List<WorkInstruction> inWorkInstructions, @NotNull String inToPosition, @NotNull String inFromPosition) throws XmlRdtStateTransitionException {
        doFullDispatchChecks(inChe, inWorkInstructions, null, inToPosition, inFromPosition);
    }


    /**
     * The chassis must first be acceptable to the Che; only then do the full checks run, now aware
     * of the chassis.
     */
    private void doDispatchChecksWithNominatedChassis(@NotNull final Che inChe, @NotNull final List<WorkInstruction> inWorkInstructions, @NotNull final ContainerNaturalKey inChassisNaturalKey, @NotNull String inToPosition, @NotNull String inFromPosition) throws XmlRdtStateTransitionException {
        doChassisCheDispatchChecks(inChe, inChassisNaturalKey);
        doFullDispatchChecks(inChe, inWorkInstructions, inChassisNaturalKey, inToPosition, inFromPosition);
    }


    /**
     * Only TT Ches are checked. ChassisOperations reports its verdict as an XmlRdtError, and any
     * id other than OK is thrown as a state transition exception, so the caller keeps the error
     * code.
     */
    private void doChassisCheDispatchChecks(@NotNull Che inChe, @NotNull ContainerNaturalKey inChassisNaturalKey) throws XmlRdtStateTransitionException {
        if (!CheKind.isTT(inChe.getCheKind())) {
            return; // not a tt
        }
        XmlRdtError isChassisAcceptedByChe = ChassisOperations.isChassisValidForChe(inChassisNaturalKey.toString(), inChe, _context);
        // Compares error ids rather than object identity, so any error instance carrying OK's id
        // counts as success.
        if (XmlRdtErrorCode.OK.getId() != isChassisAcceptedByChe.getId()) {
            throw new XmlRdtStateTransitionException(isChassisAcceptedByChe);
        }
    }



    /**
     * Runs three stages. First, per-instruction checks run that apply to any unit, and the
     * containers are collected. Then weight checks run over all collected containers together.
     * Last, container-only checks run: chassis, automated equipment, twins, reefers, pre-advised
     * load, and rehandles with lift-over height. Any check can throw, and the first failure stops
     * everything that follows.
     */
    private void doFullDispatchChecks(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions, @Nullable ContainerNaturalKey inChassisNaturalKey, @NotNull String inToPosition, @NotNull String inFromPosition) throws XmlRdtStateTransitionException {

        // Read once from the settings for the whole request rather than per instruction.
        final long maximumAllowedJobsForChe = getMaximumNumberOfDispatchedJobs();
        List<Container> targetContainers = new ArrayList<>();

        for (WorkInstruction workInstruction : inWorkInstructions) {
            // Move stage is checked first, before any unit lookup, so instructions in an invalid
            // stage fail with the stage message.
            doMoveStageDispatchChecks(inChe, workInstruction);
            // Throws if the instruction has no unit, so everything later may assume one.
            IUnit unit = getUnit(workInstruction);

            doTBDUnitDispatchedToITVWithNominatedChassisChecks(unit, inChe, inChassisNaturalKey);

            doRailPinsPreventDispatch(_context, workInstruction, inChe);

            doRailConesPreventDispatch(inChe, workInstruction, _context);

            doDispatchFromProtectedBinChecks(workInstruction, inChe, _context);

            // The total request size is passed so a Che with no current assignment is judged on
            // the whole batch.
            doMaxAllowedDispatchesCheck(workInstruction, inChe, maximumAllowedJobsForChe, inWorkInstructions.size());


            // TBD instructions have no container yet, so they are left out of the weight checks.
            Container container = workInstruction.getContainer(); // note that the special case of TBD containers aren't dealt w here
            if (container != null) {
                targetContainers.add(workInstruction.getContainer());
            }
        }
        // The weights of all collected containers together must fit the Che's lift capacity; with
        // two containers this covers a twin lift.
        doCheckCheLiftCapacity(targetContainers, inChe);
        // Applies only when exactly two containers were collected, as for a twin lift.
        doUnitWeightDifferenceCheck(targetContainers, inChe);

        for (WorkInstruction workInstruction : inWorkInstructions) {
            IUnit unit = getUnit(workInstruction);


            // check wi positions aren't colliding with commitments for another overlapping move
            if (unit.isAContainer()) {

                // Only real containers get these checks; a TBD unit has no position or weight to
                // inspect yet.
                Container targetContainer = (Container) unit; // from here on, its definitely a container
                // check that if unit is a chassis and it is already attached then can do nothing more
                doUnitIsAChassisDispatchChecks((Container) unit, inChe);

                // For automated Ches this also compares the dispatched to/from positions with the
                // instruction's own slots.
                doAutomatedEquipmentDispatchChecks((Container) unit, workInstruction, inChe, inToPosition, inFromPosition);
                // twin equipment checks only for twin lift capable che
                boolean twinLiftCapable = inChe.getTwinLiftCapable();
                // Only a twin-lift capable Che checks whether the twinned containers' equipment
                // can be carried together.
                if (twinLiftCapable) {
                    validateTwinEquipments(workInstruction);
                }
                // Runs for every Che kind; for a TT it is skipped only when the TRK_RFR parameter
                // is on.
                checkFetchReeferContainerOnPower(inChe, targetContainer);
                doCheckPreAdvisedExportContainerDirectVesselLoad(targetContainer, workInstruction);

                // check rehandle containers for fetch containers, not applicable for TTs
                TripleValue<Set<ContainerNaturalKey>, Long, Long> shiftResult = getShiftRehandles(inChe, targetContainer);
                // Null means no rehandle data, either because the Che is a TT or because the
                // lookup failed, and then every rehandle-based check is skipped. The triple holds
                // the rehandle keys, the required stacking height and the highest intermediate
                // stack height.
                if (shiftResult != null) {
                    // Containers that are themselves part of this dispatch are taken out of the
                    // rehandles, so they are not counted as in the way of each other.
                    DoubleNotNullableValue<Set<ContainerNaturalKey>, Long> doubleValue = removeTargetContainerData(shiftResult, targetContainer, targetContainers);
                    Set<ContainerNaturalKey> rehandleContainerKeys = doubleValue.getFirst();
                    // A missing height becomes 0 through Ecn4Util.toPrimitive, so later
                    // comparisons never unbox a null.
                    long maxIntermediateStackHeight = Ecn4Util.toPrimitive(doubleValue.getSecond(), 0L);

                    checkRehandleReeferContainerOnPower(inChe, targetContainer, shiftResult, _context);

                    String locSlot = targetContainer.getLocSlot();
                    Character locType = targetContainer.getLocType();

                    // Lift-over height is not checked for slots in the yard vessel transfer zone.
                    if (isLiftOverCalculationRequiredForSlot(locType, locSlot)) {
                        long requiredStackingHeightCM = Ecn4Util.toPrimitive(shiftResult.getSecond(), 0L);
                        checkMaxLiftOverHeight(inChe, targetContainer, rehandleContainerKeys, requiredStackingHeightCM, maxIntermediateStackHeight);
                    }
                    // Each remaining rehandle container is checked on its own against the Che's
                    // lift capacity.
                    if (rehandleContainerKeys != null) {
                        doCheckCheLiftCapacityForShift(rehandleContainerKeys, inChe, unit);
                    }

                }
            }
        }
    }

    /**
     * Takes the dispatched containers out of the rehandle set and lowers the highest intermediate
     * stack height to match. The height is only lowered when removeTrgContainersFromRehandles
     * reports that it removed something. It is then cut by the target's physical height and
     * floored at 0. For example, 500 and 260 give 240, while 200 and 260 give 0. A null set comes
     * back as an empty immutable set.
     */
    @NotNull
    private DoubleNotNullableValue<Set<ContainerNaturalKey>, Long> removeTargetContainerData(@NotNull TripleValue<Set<ContainerNaturalKey>, Long, Long> inShiftResult, @NotNull Container inTargetContainer, @NotNull List<Container> inAllTargetContainers) {
        Set<ContainerNaturalKey> rehandleContainerKeys = inShiftResult.getFirst();
        long maxIntermediateStackHeight = Ecn4Util.toPrimitive(inShiftResult.getThird(), 0L);
        if (rehandleContainerKeys != null && !rehandleContainerKeys.isEmpty()) {
            RehandleOperations rehandleOperations = new RehandleOperations(_context);
            // The set passed in is the one filtered, so the caller's shift result also loses the
            // removed keys.
            if (rehandleOperations.removeTrgContainersFromRehandles(inAllTargetContainers, rehandleContainerKeys)) {
                maxIntermediateStackHeight = inShiftResult.getThird() - inTargetContainer.getPhysicalHeight(_context);
                maxIntermediateStackHeight = maxIntermediateStackHeight < 0 ? 0 : maxIntermediateStackHeight;
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...some of target containers %s found in the Rehandles are removed. Filtered Rehandles %s", Ecn4Util.concatenateNaturalKeys(inAllTargetContainers), Ecn4Util.concatenateKeys(rehandleContainerKeys)));
                }
            }
        }
        // Normalizes to an empty set so the DoubleNotNullableValue holder never carries null.
        rehandleContainerKeys = rehandleContainerKeys == null ? ImmutableSet.<ContainerNaturalKey>of() : rehandleContainerKeys;
        return new DoubleNotNullableValue<>(rehandleContainerKeys, maxIntermediateStackHeight);
    }

    /**
     * Checks each rehandle container alone against the Che's capacity, because each one is lifted
     * on its own during the shift. A key that resolves to no container gives an empty list and
     * passes. A failure is rethrown with a rehandle-specific error naming both the target unit and
     * the blocking container.
     */
    private void doCheckCheLiftCapacityForShift(@NotNull Set<ContainerNaturalKey> inRehandleContainerKeys, @NotNull Che inChe, @NotNull IUnit inUnit) throws XmlRdtStateTransitionException {

        ContainerHandler containerHandler = new ContainerHandler(_context);
        for (ContainerNaturalKey containerNaturalKey : inRehandleContainerKeys) {
            // A new ContainerHandler is built per call, though it shares the same context as the
            // field.
            Container rehandleContainer = containerHandler.getContainerByNaturalKey(containerNaturalKey);

            try {
                doCheckCheLiftCapacity(rehandleContainer != null ? ImmutableList.of(rehandleContainer) : Collections.<Container>emptyList(), inChe);
            } catch (XmlRdtStateTransitionException e) {

                // The capacity is held in the QL weight unit and the container weight in KG. Both
                // are converted to KG for the message, so the operator sees one unit.
                Amount<Mass> cheCapacity = Amount.valueOf(inChe.getMaximumWeight(), WeightUnitType.QL.getUnit());
                Amount<Mass> totalWeight = Amount.valueOf(rehandleContainer != null ? rehandleContainer.getWeight() : 0, WeightUnitType.KG.getUnit());

                // The original exception is attached as the cause; the trailing true is passed the
                // same way as in the other weight checks.
                XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_LIFT_CONTAINER__REHANDLE_CONTAINER_WEIGHT_EXCEED_CHE_CAPACITY, e, inUnit.getNaturalKey(), rehandleContainer != null ? rehandleContainer.getNaturalKey() : "", totalWeight.to(WeightUnitType.KG.getUnit()).toString(), cheCapacity.to(WeightUnitType.KG.getUnit()).toString());
                throw new XmlRdtStateTransitionException(xmlRdtError, true);
            }

        }

    }


    /**
     * Reads the per-Che job limit from the component settings, falling back to 8 when the key is
     * absent. The default is also handed to longValue.
     */
    protected long getMaximumNumberOfDispatchedJobs() {
        AppSettings dispatcherSetting = _context.getAppSettings().getComponent(COM_NAVIS_ECN4_DISPATCHER);
        if (!dispatcherSetting.containsSetting(COM_NAVS_ECN4_MAX_NUMBER_OF_DISPATCHED_JOBS)) {
            return MAX_NUMBER_OF_DISPATCHED_JOBS_DEFAULT_VALUE;
        }
        return dispatcherSetting.getSetting(COM_NAVS_ECN4_MAX_NUMBER_OF_DISPATCHED_JOBS).longValue(MAX_NUMBER_OF_DISPATCHED_JOBS_DEFAULT_VALUE);
    }


    /**
     * With a current assignment, the open instructions related to it are counted, leaving out the
     * one being dispatched, and the limit is reached at that count. Without one, the request size
     * itself must not exceed the limit. For example, with a limit of 8 and 8 open instructions,
     * re-dispatching one of them leaves 7 and passes, while a new instruction leaves 8 and fails.
     * An idle Che accepts 8 and refuses 9.
     */
    protected void doMaxAllowedDispatchesCheck(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe, Long inMaximumAllowedJobsForChe, int inWorkInstructionsSize) {
        WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(_context);
        if (workAssignment != null) {
            // Related non-complete instructions of the current assignment, as collected by the
            // work instruction handler.
            List<WorkInstruction> workInstructions = _workInstructionHandler.getRelatedNonCompleteWorkInstructions(Arrays.asList(workAssignment));
            // Removing the instruction under check means re-dispatching an instruction already on
            // the assignment is not counted against the limit.
            workInstructions.remove(inWorkInstruction);
            if (workInstructions.size() >= inMaximumAllowedJobsForChe) {
                XmlRdtError xmlError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_HANDLE_CHE_REACHED_MAX_DISPATCHED_JOBS_AT_A_TIME, null, inChe.getNaturalKey().value(), inMaximumAllowedJobsForChe);
                throw new IllegalArgumentException(xmlError.getDescription());
            }
        } else if (inWorkInstructionsSize > inMaximumAllowedJobsForChe) {
            // Both branches raise IllegalArgumentException carrying the XmlRdtError description,
            // not a state transition exception.
            XmlRdtError xmlError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_HANDLE_CHE_REACHED_MAX_DISPATCHED_JOBS_AT_A_TIME, null, inChe.getNaturalKey().value(), inMaximumAllowedJobsForChe);
            throw new IllegalArgumentException(xmlError.getDescription());
        }
    }


    /**
     * Returns null for TTs, which do not fetch from stacks, and also when the rehandle lookup
     * fails. A lookup failure therefore only logs and skips the lift-over and rehandle reefer
     * checks rather than blocking the dispatch.
     */
    @Nullable
    private TripleValue<Set<ContainerNaturalKey>, Long, Long> getShiftRehandles(@NotNull Che inChe, @NotNull Container inContainer) {
        if (CheKind.isTT(inChe.getCheKind())) {
            return null;
        }
        RehandleOperations rehandleOperations = new RehandleOperations(_context);
        try {
            // Asks for the containers that must be shifted to reach this one target; the returned
            // triple is used as described in doFullDispatchChecks.
            return rehandleOperations.getRehandleContainers(inChe, Arrays.asList(inContainer));
        } catch (Ecn4Exception e) {
            LOGGER.error(String.format("Error %s retrieving ShiftList for target container %s, cannot validate max lift over height and Rehandle container(s) reefer connectivity dispatched of CHE %s ", e, inContainer.toErrorString(), inChe.getEntityName()));
            return null;
        }
    }


    /**
     * The decision lies with the work instruction; here a positive answer becomes an
     * IllegalStateException carrying the rail-pins error text.
     */
    private void doRailPinsPreventDispatch(@NotNull IEcn4Context inContext, @NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe) {
        if (inWorkInstruction.doRailPinsPreventDispatch(inChe, inContext)) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.RAIL_PINS_PREVENT_DISPATCH, null);
            throw new IllegalStateException(xmlRdtError.getDescription());
        }
    }

    /**
     * Same pattern as the rail-pins check, using the rail-cones error.
     */
    private void doRailConesPreventDispatch(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        if (inWorkInstruction.doRailConesPreventDispatch(inChe, inContext)) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.RAIL_CONES_PREVENT_DISPATCH, null);
            throw new IllegalStateException(xmlRdtError.getDescription());
        }
    }

    /**
     * A non-container unit sent to a TT together with a nominated chassis is refused. Without a
     * chassis, or for any non-TT Che, the call does nothing.
     */
    private void doTBDUnitDispatchedToITVWithNominatedChassisChecks(@NotNull IUnit inUnit, @NotNull Che inChe, @Nullable ContainerNaturalKey inChassisNaturalKey) {
        if (inUnit.isAContainer() || !CheKind.isTT(inChe.getCheKind())) {
            // only a TBD unit dispatched to a TT is checked here
            return;
        }
        if (inChassisNaturalKey != null) {
            // a TBD unit cannot be dispatched to a TT together with a nominated chassis
            String message = String.format("Cannot dispatch %s to %s with a nominatedChassis %s", inUnit.toErrorString(), inChe.toErrorString(), inChassisNaturalKey.toString());
            throw new IllegalStateException(message);
        }
    }


    /**
     * Applies only to STRAD Ches, and not in REQUIRE_HANDLER operating mode. It gathers the yard
     * slots the move touches. For a TBD unit that is only the destination. Otherwise it is
     * whichever of origin and destination are yard slots, or both. The move is refused when any of
     * those slots belongs to a protected bin. Moves touching no yard slot are not checked.
     */
    private void doDispatchFromProtectedBinChecks(@NotNull final WorkInstruction inWorkInstruction, @NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
        if (! CheKind.STRAD.equals(inChe.getCheKindEnum())) {
            return;
        }
         /* for straddle based on operational mode */
        if (CheKind.STRAD.equals(inChe.getCheKindEnum()) && CheOperatingMode.REQUIRE_HANDLER.equals(inChe.getCheOperatingModeEnum())){
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Skipping the validation for Straddle >%s< with >%s< operational mode", inChe.toLogString(), inChe.getCheOperatingModeEnum()));
            }
            return;
        }

        ImmutableList<String> locSlots;
        // A TBD instruction has no origin slot to check, so only a yard destination is considered.
        if (inWorkInstruction.isDispatchedToTbdUnit()) {
            if (! AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getLocType())) {
                return;
            }
            locSlots = ImmutableList.of(inWorkInstruction.getLocSlot());
        } else {
            // A yard-to-yard move checks both ends, so leaving or entering a protected bin is
            // blocked either way.
            if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getLocType())
                    && AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getFromLocType(inContext))) {
                locSlots = ImmutableList.of(inWorkInstruction.getFromLocSlot(), inWorkInstruction.getLocSlot());
            } else if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getFromLocType(inContext))) {
                locSlots = ImmutableList.of(inWorkInstruction.getFromLocSlot());
            } else if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getLocType())) {
                locSlots = ImmutableList.of(inWorkInstruction.getLocSlot());
            } else {
                return;
            }
        }
        // Collections2.filter returns a lazy view, so the predicate runs again for isEmpty and for
        // the join in the message; the bin lookups are repeated, not cached.
        Collection<String> protectedBins = Collections2.filter(locSlots, new Predicate<String>() {
            @Override
            public boolean apply(@Nullable String inLocSlot) {
                // Each slot is reduced to its bin name before lookup; a slot whose bin is unknown
                // counts as not protected.
                IXpsYardBin yardBin = Ecn4Util.getBin(StorageIndex.getBinNameForSlot(inLocSlot), inContext);
                return yardBin != null && yardBin.isProtectedBin();
            }
        });
        // The error is built as a state transition exception for its message and logging, but what
        // is thrown is an IllegalStateException.
        if (!protectedBins.isEmpty()) {
            XmlRdtStateTransitionException errorMsg = new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CONTAINER_MOVEMENT_NOT_ALLOWED_PROTECTED_BIN, null, Joiner.on(", ").join(protectedBins)));
            LOGGER.error(errorMsg.getMessage(), errorMsg);
            throw new IllegalStateException(errorMsg.getMessage());
        }
    }


    /**
     * Returns false only when AreaType.forLocType reports YardVesselTZ; any other area, including
     * an unknown one, still requires the lift-over calculation.
     */
    private boolean isLiftOverCalculationRequiredForSlot(@Nullable Character inLocType, @Nullable String inLocSlot) {
        // no lift over calculation when the slot is in the yard vessel transfer zone
        AreaType vesselTZAreaType = AreaType.forLocType(inLocType, inLocSlot, _context);
        if (AreaType.YardVesselTZ.equals(vesselTZAreaType)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Area type is %s so no need for LiftOverCalculation", vesselTZAreaType.toString()));
            }
            return false;
        }
        return true;
    }

    /**
     * Is the dispatched Che of the given Che Kind while the work Che is an ITV
     *
     * @param inDispatchedChe
     * @param inWorkChe
     * @param inCheKind
     * @return true when the dispatched che is of inCheKind and the work che is a TT
     */
    private boolean isCheDispatchedToContainerOnITV(@NotNull Che inDispatchedChe, @NotNull Che inWorkChe, @NotNull final CheKind inCheKind) {
        return inCheKind.equals(inDispatchedChe.getCheKindEnum()) && CheKind.isTT(inWorkChe.getCheKind());
    }


    /**
     * Same lookup and cleanup as the start of determineWorkAssignmentAndOldCHE, so a stale
     * assignment is cancelled and null is returned.
     */
    @Nullable
    private WorkAssignment getCheCurrentWorkAssignment(Che inChe) {
        WorkAssignment cheCurrentAssignment = inChe.getCurrentWorkAssignment(_context);
        return cleanBadWorkAssignments(inChe, cheCurrentAssignment);
    }


    /**
     * Cancels an assignment with no open work, returning null so dispatch treats the Che as idle.
     * The assignment is cancelled when it has no instructions or when every one reports a complete
     * work execution. For example, with three instructions all complete it is cancelled with
     * CANCEL_JOB, while one open instruction keeps it. A failed cancel becomes an
     * IllegalStateException, so dispatch never builds on a stuck assignment.
     */
    @Nullable
    private WorkAssignment cleanBadWorkAssignments(@NotNull final Che inChe, @Nullable WorkAssignment inCurrentAssignment) {
        if (inCurrentAssignment == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s is not dispatched", inChe.toLogString()));
            }
            return null;
        }

        List<WorkInstruction> allCheWorkInstructions = inCurrentAssignment.getWorkInstructions(_context);
        // Null entries count as not complete, so a list holding nulls is never cancelled on the
        // size comparison alone.
        List<WorkInstruction> allCompleteCheWorkInstructions = Lists.newArrayList(Iterables.filter(allCheWorkInstructions, new Predicate<WorkInstruction>() {
            @Override
            public boolean apply(@Nullable WorkInstruction inCandidate) {
                if (inCandidate != null) {
                    WorkExecution workExecution = inCandidate.getWorkExecution();
                    return workExecution.isComplete();
                }
                return false;
            }

        }));

        // Comparing list sizes works because the filtered list is a subset of the full list.
        if (allCheWorkInstructions.isEmpty() || allCheWorkInstructions.size() == allCompleteCheWorkInstructions.size()) {
            // the work assignment has no open work instructions, so it is in a bad state and gets cancelled
            String msg;
            try {
                LOGGER.error(String.format("Deleting bad work assignment %s during dispatch of %s", inCurrentAssignment.toLogString(), inChe.toLogString()));
                // Cancelling happens inside the caller's write action, so it is part of the same
                // change as the new assignment.
                new EcOperations(_context).cancelWorkAssignment(inCurrentAssignment, CheResetStyle.CANCEL_JOB);
                return null;
            } catch (Ecn4Exception e) {
                msg = String.format("Work assignment %s for Che %s has no work instruction. Not able to cancel the work assignment.", inCurrentAssignment.getNaturalKey(), inChe.getNaturalKey());
                LOGGER.error(msg, e);
                throw new IllegalStateException(msg);
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Successfully found dispatched wa %s for che %s", inCurrentAssignment.toLogString(), inChe.toLogString()));
        }
        return inCurrentAssignment;
    }


    /**
     * Finds whether any requested instruction is held by another Che of the relevant kind and may
     * still be taken over. Assignments of the target Che, finalized assignments and missing
     * assignments are ignored. An instruction elsewhere before CARRY_UNDERWAY can move, and its
     * assignment is remembered. At or after CARRY_UNDERWAY, or in an unknown stage, the request is
     * refused. When several instructions qualify, the last one's assignment is returned.
     */
    @Nullable
    private WorkAssignment getWorkInstructionWorkAssignment(@NotNull final Che inChe, @NotNull final List<WorkInstruction> inWorkInstructions) {
        int isDispatchedToAnotherCheCount = 0;
        WorkAssignment workInstructionAssignment = null;

        for (WorkInstruction workInstruction : inWorkInstructions) {
            WorkExecution workExecution = workInstruction.getWorkExecution();
            // The assignment is looked up by the target Che's kind, so a TT dispatch looks at the
            // TT assignment and a yard Che dispatch at the yard one.
            WorkAssignment wiCurrentWorkAssignment = workExecution.getWorkAssignmentByCheKind(inChe);
            if (wiCurrentWorkAssignment == null || wiCurrentWorkAssignment.isFinalized()) {
                // not dispatched or last assignment is finalized
                continue;
            }
            Che che = wiCurrentWorkAssignment.getChe();

            // Work already on the target Che is not a takeover.
            if (inChe.equalsByKey(che)) {
                continue;
            }
            WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();

            // When the move stage is before CARRY_UNDERWAY, the work can still be re-assigned to another che
            if (moveStage != null && moveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
                // The counter only records whether any takeover was found; its value is not
                // otherwise used.
                isDispatchedToAnotherCheCount++;
                workInstructionAssignment = wiCurrentWorkAssignment;
            } else {
                String msg = String.format("WorkInstruction >%s< is already handled by che >%s< through work assignment >%s<", workInstruction.getKeyHolder(), che != null ? che.getNaturalKey() : null, wiCurrentWorkAssignment.getNaturalKey());
                throw new IllegalStateException(msg);
            }
        }
        // Null tells determineWorkAssignmentAndOldCHE that no other Che is involved, so no refresh
        // is pushed.
        if (isDispatchedToAnotherCheCount == 0) {
            return null;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Detected WI which was dispatched to another Che.");
        }
        return workInstructionAssignment;
    }


    /*
     * Ensures that the move stage of the work instruction allows it to be dispatched to the che.
     */
    private void doMoveStageDispatchChecks(@NotNull Che inChe, @NotNull final WorkInstruction inWorkinstruction) {
        // Rules by move stage. A null stage is refused. PLANNED is refused when the move comes
        // from a vessel, unless the Che is carry or vessel equipment or VS_LOAD is on.
        // FETCH_UNDERWAY, CARRY_READY and CARRY_COMPLETE pass. CARRY_UNDERWAY needs the target to
        // be the carry Che or its put Che. Every other stage is refused.
        WorkExecution workExecution = inWorkinstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        if (moveStage == null) {
            String message = String.format("WorkInstruction >%s< in invalid move stage null", inWorkinstruction.getKeyHolder());
            throw new IllegalStateException(message);
        }
        switch (moveStage) {
            case PLANNED:
                // a planned work instruction from a vessel is only allowed for carry or vessel equipment, or when VS_LOAD is enabled
                if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inWorkinstruction.getFromLocType(_context))
                        && !CheKind.isCarryEquipment(inChe.getCheKind())
                        && !CheKind.isVesselEquipment(inChe.getCheKind())
                        && !Ecn4Util.toPrimitiveDefaultFalse(_sharedParameterHandler.getEcParameterAsBoolean(EcParameter.VS_LOAD))
                        ) {
                    String message = String.format("WorkInstruction >%s< is on vessel %s", inWorkinstruction.getKeyHolder(), moveStage);
                    throw new IllegalStateException(message);
                }
                break;
            case FETCH_UNDERWAY:
            case CARRY_READY:
            case CARRY_COMPLETE:
                break;
            case CARRY_UNDERWAY:
                // The carry Che id is compared by value with Long.equals, so the same id in two
                // boxed objects still matches.
                final Long carryCheID = workExecution.getCarryCheId();
                if (!carryCheID.equals(inChe.getCheId())) {
                    Che carryChe = _cheHandler.getCheByCheID(carryCheID);
                    if (carryChe != null) {
                        // A different Che may only take an underway carry when the Che handler
                        // confirms it is the put Che paired with the carry Che.
                        if (!_cheHandler.isCarryCheAndPutChe(carryChe, inChe)) {
                            throw new IllegalStateException(String.format("%s in move stage CARRY_UNDERWAY cannot be dispatched to %s (mismatch between %s and work instruction's carry che %s)", inWorkinstruction.toErrorString(), inChe.toErrorString(), inChe.toErrorString(), carryChe.toErrorString()));
                        }
                    } else {
                        // If the carry Che cannot be found, the mismatch is only logged and the
                        // dispatch goes ahead.
                        LOGGER.error(String.format("%s in move stage CARRY_UNDERWAY should not be dispatched to %s because the carry che is null.", inWorkinstruction.toLogString(), inChe.toLogString()));
                    }
                }
                break;
            default:
                String message = String.format("WorkInstruction >%s< in invalid move stage %s", inWorkinstruction.getKeyHolder(), moveStage);
                throw new IllegalStateException(message);
        }
    }

    /**
     * Turns a missing unit into an IllegalStateException naming the instruction, so later checks
     * may assume a unit.
     */
    private IUnit getUnit(@NotNull WorkInstruction inWorkinstruction) {
        IUnit unit = inWorkinstruction.getUnit();
        if (unit == null) {
            String message = String.format("WorkInstruction >%s< not for a container", inWorkinstruction.getKeyHolder());
            throw new IllegalStateException(message);
        }
        return unit;
    }

    /**
     * Applies only to chassis-like containers. If the Che is attached to a specific trailer, only
     * that same equipment id may be dispatched. If it has any other trailer attached, no chassis
     * may be dispatched. A Che with no trailer accepts any chassis.
     */
    private void doUnitIsAChassisDispatchChecks(@NotNull Container inContainer, @NotNull Che inChe) {
        if (!inContainer.isChassisLike())
            return;

        CheECState cheECState = inChe.getCheECState();
        if (cheECState.isAttachedToSpecificTrailer()) {
            String attachedChassisid = cheECState.getAttachedChassisId();
            String equipmentID = inContainer.getEquipmentId();
            // The attached id is compared with the container's equipment id as plain strings, so
            // case or spacing differences count as different chassis.
            if (attachedChassisid.equals(equipmentID)) {
                return; // the dispatched chassis is the one already attached
            }
            String message = String.format("%s is already attached to chassis %s, cannot dispatch %s", inChe.toErrorString(), attachedChassisid, inContainer.toErrorString());
            throw new IllegalStateException(message);
        }
        // Covers trailers attached without a specific chassis id, which the first branch did not
        // handle.
        if (cheECState.isTrailerAttached()) {
            String message = String.format("%s is already attached to chassis, cannot dispatch another %s", inChe.toErrorString(), inContainer.toErrorString());
            throw new IllegalStateException(message);
        }
    }

    /**
     * Applies only to automated Ches, which cannot take a TBD unit. It then rejects a move whose
     * dispatched path crosses stacks where men are working, after the dispatched positions are
     * matched to the instruction's slots. Finally it inspects the container and instruction at
     * both origin and destination for blocking containers and imminent conflicting work.
     */
    private void doAutomatedEquipmentDispatchChecks(@NotNull Container inContainer, @NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe, @NotNull String inToPosition, @NotNull String inFromPosition) {

        if (!CheKind.isAutomatedEquipment(inChe.getCheKind())) {
            return; // nothing to do here
        }
        if (inWorkInstruction.isDispatchedToTbdUnit()) {
            String message = String.format("Cannot dispatch a TBD unit >%s< to an automated %s", inContainer.getNaturalKey(), inChe.toErrorString());
            throw new IllegalStateException(message);
        }

        // Also throws if the dispatched positions differ from the instruction's own slots; see
        // validateWorkInstructionPositionsMatchDispatch.
        if (doesMoveTraverseMenWorking(inWorkInstruction, inChe, inToPosition, inFromPosition)) {
            String message = String.format("Cannot dispatch WI >%s< to an automated %s, plan traverses men working stacks", inWorkInstruction.toLogString(), inChe.toErrorString());
            throw new IllegalStateException(message);
        }

        // The four inspections run in this order, and the first conflict found is the one
        // reported.
        inspectContainerOrigin(inWorkInstruction, inChe, inContainer);
        inspectContainerDestination(inWorkInstruction, inChe);
        inspectWorkInstructionOrigin(inWorkInstruction, inChe, inContainer);
        inspectWorkInstructionDestination(inWorkInstruction, inChe);
    }


    /**
     * Compares the dispatched to/from bin names with the instruction's own slots reduced to bin
     * names and trimmed. It returns false only when the instruction lacks a slot, which skips the
     * men-working check. A mismatch throws, and true means both ends match. For example, a
     * dispatch whose destination bin differs from the instruction's destination bin is refused
     * before any men-working lookup.
     */
    private boolean validateWorkInstructionPositionsMatchDispatch(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe, @NotNull String inTrimmedToPos, @NotNull String inTrimmedFromPos) {
        // ensure that the work instruction stack positions match the ones being dispatched
        String workInstructionToPos = inWorkInstruction.getLocSlot();
        String workInstructionFromPos = inWorkInstruction.getFromLocSlot();
        // Missing slots are not treated as an error; the men-working check is simply not done for
        // this move.
        if (workInstructionToPos == null || workInstructionFromPos == null) {
            return false; // unidentified position on the work instruction
        }
        // trimmed values
        String trimmedWIToStack = StorageIndex.getBinNameForSlot(workInstructionToPos).trim();
        String trimmedWIFromStack = StorageIndex.getBinNameForSlot(workInstructionFromPos).trim();

        if (!inTrimmedToPos.equals(trimmedWIToStack)) {
            String message = String.format("Cannot dispatch >%s< to an automated >%s<, trimmed toPosition >%s< is different to trimmed stack >%s<", inWorkInstruction.toLogString(), inChe.toErrorString(), inTrimmedToPos, trimmedWIToStack);
            throw new IllegalStateException(message);
        }
        // if the fromPositions are different
        if (!inTrimmedFromPos.equals(trimmedWIFromStack)) {
            String message = String.format("Cannot dispatch WI >%s< to an automated %s, fromPosition is different %s to %s", inWorkInstruction.toLogString(), inChe.toErrorString(), inTrimmedFromPos, trimmedWIFromStack);
            throw new IllegalStateException(message);
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("positions matched dispatch, returning true %s %s", inTrimmedToPos, inTrimmedFromPos));
        }
        return true; // trimmed to and from positions are the same, nothing more to do here
    }

    /**
     * Gives a stack position for the men-working check. A from-position that is a stack is used
     * unchanged. If it is a block, the first stack of the section at the Che's last yard position
     * is used. Anything else is logged and returned unchanged.
     */
    private String validateMenWorkingScreeningFromPosition(@NotNull String inFromPosition, @NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe)
    {
        // a stack position is used as is; for a block the first stack of the che's last yard section is used
        IXpsYardBin bin = Ecn4Util.getBin(inFromPosition, _context);
        if (bin != null && bin instanceof XpsYardStack) {
            // standard case
            return inFromPosition;
        }
        // A block names no single stack, so the Che's last known section is used to pick a
        // concrete one.
        if (bin instanceof IXpsYardBlock) {
            String lastChePosition = inChe.getCheECState().getLastYardPosition();
            IXpsYardBin cheBin = Ecn4Util.getBin(lastChePosition, _context);
            if (cheBin != null && cheBin instanceof XpsYardSection){
                XpsYardSection section = (XpsYardSection)cheBin;
                // Stack 1 of the section is taken as the starting point of the move for screening.
                IXpsYardStack stack = section.getStack(1);
                if (stack != null) {
                    // The position is rendered for a 20 basic length; the empty tier argument is
                    // passed as is.
                    String firstStackPos = stack.getUiFullPositionWithTier(EquipBasicLengthEnum.BASIC20, "");
                    if (firstStackPos != null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Refined WI >%s< fromPosition >%s< to >%s< for men working screening.", inWorkInstruction.toLogString(), inFromPosition, firstStackPos));
                        }
                        return firstStackPos;
                    }
                }
            }

        }
        // Reached for unknown bins and for blocks whose Che position cannot be resolved; screening
        // then uses the dispatched position unchanged.
        LOGGER.warn(String.format("Invalid fromPosition >%s< detected for WI >%s< for men working screening.", inFromPosition, inWorkInstruction.toLogString()));
        return inFromPosition;
    }


    private boolean doesMoveTraverseMenWorking(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe, @NotNull String inToPosition, @NotNull String inFromPosition) {
        // trimmed input values
        String trimmedToPos = inToPosition.trim();
        // Positions are trimmed before the bin names are taken, so padded input from the dispatch
        // request still matches.
        String trimmedFromPos = inFromPosition.trim();
        String trimmedDispatchedToStackPosition = StorageIndex.getBinNameForSlot(trimmedToPos);
        String trimmedDispatchedFromStackPosition = StorageIndex.getBinNameForSlot(trimmedFromPos);

        // False here means the instruction lacks slot data, and the move is then treated as not
        // crossing men-working stacks.
        if (!validateWorkInstructionPositionsMatchDispatch(inWorkInstruction, inChe, trimmedDispatchedToStackPosition, trimmedDispatchedFromStackPosition)) {
            return false; // nothing more to do here
        }
        // Only the from-position is refined; the destination bin name is used as matched.
        trimmedDispatchedFromStackPosition = validateMenWorkingScreeningFromPosition(trimmedDispatchedFromStackPosition, inWorkInstruction, inChe);

        PositionHandler positionHandler = new PositionHandler(_context);
        // PositionHandler makes the actual path test between the two stack positions.
        if (positionHandler.doesMoveTraverseMenWorking(inWorkInstruction, inChe, trimmedDispatchedToStackPosition, trimmedDispatchedFromStackPosition)) {
            LOGGER.warn(String.format("Detected %s to %s traverses over men working stacks", inWorkInstruction, inChe));
            return true;
        }
        return false;
    }


    /**
     * Refuses a pickup whose container has other containers stacked above it. Instructions at or
     * after CARRY_UNDERWAY are skipped, since the container is already lifted. So are containers
     * with no bin, bins that are not yard stacks, and tier 0, which marks an unknown tier. For
     * example, a target at tier 2 with a container in tier 3 is refused.
     */
    private void inspectContainerOrigin(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe, @NotNull Container inContainer) {
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        if (moveStage != null && moveStage.isAfterOrEqual(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No container conflict as %s is UNDERWAY or COMPLETE", inWorkInstruction.toLogString()));
            }
            return;
        }

        IXpsYardBin bin = _positionableHandler.getBin(inContainer);
        if (bin == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Bin is not defined for slot %s of %s", inContainer.getLocSlot(), inContainer.toLogString()));
            }
            return;
        }

        if (bin instanceof XpsYardStack) {
            int tier = _positionableHandler.getTier(inContainer);
            if (tier == 0) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Tier is not defined for slot %s of %s", inContainer.getLocSlot(), inContainer.toLogString()));
                }
                return;
            }

            // The iterator is built for Container contents, so only physical containers above the
            // target count as covering it.
            StowedTierIterator tierIterator = StowedTierIterator.createUpwardIterator((XpsYardStack) bin, Container.class, _context);
            while (tierIterator.hasUp()) {
                StowedTier stowedTier = tierIterator.up();
                // Tiers at or below the target are skipped; only higher tiers can cover it.
                if (stowedTier.getTier() > tier) {
                    List<IPositionable> content = stowedTier.getContents();
                    if (!content.isEmpty()) {
                        String message = String.format("WorkInstruction >%s< cannot be dispatched to Che >%s< (Container >%s< at %s covered by Container(s) >%s<)", inWorkInstruction.toLogString(), inChe.getNaturalKey(), inContainer.getNaturalKey(), inContainer.getLocSlot(), Ecn4Util.concatenateNaturalKeys(content));
                        throw new IllegalStateException(message);
                    }
                }
            }
        }
    }


    /**
     * Refuses a yard stack destination that is occupied, or that would leave the container
     * hanging. The bin must exist, and the cast assumes the caller has already confirmed it is an
     * XpsYardStack. An unknown tier (0) skips the check. Any tier yielded before the destination
     * that is empty means the container would hang. At the destination tier, contents are allowed
     * only when they are a chassis carrying at most one container.
     */
    private void inspectContainerDestinationYardStack(@NotNull PositionableHandler inPositionableHandler, @NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe) {
        IXpsYardBin bin = inPositionableHandler.getBin(inWorkInstruction);
        if (bin == null) {
            String message = String.format("Bin YardStack is not defined for slot %s of %s", inWorkInstruction.getLocSlot(), inWorkInstruction.toLogString());
            throw new IllegalStateException(message);
        }
        int tier = inPositionableHandler.getTier(inWorkInstruction);
        if (tier == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Tier is not defined for slot %s of %s", inWorkInstruction.getLocSlot(), inWorkInstruction.toLogString()));
            }
            return;
        }

        // Container contents are walked upward and the loop stops at the destination tier, so
        // tiers above it are not inspected.
        StowedTierIterator tierIterator = StowedTierIterator.createUpwardIterator((XpsYardStack) bin, Container.class, _context);
        while (tierIterator.hasUp()) {
            StowedTier stowedTier = tierIterator.up();
            List<IPositionable> content = stowedTier.getContents();
            // Tiers below the destination must be filled for the container to rest on them.
            if (stowedTier.getTier() != tier) {
                if (content.isEmpty()) {
                    String message = String.format("WorkInstruction >%s< cannot be dispatched to Che >%s< (Destination %s is hanging)", inWorkInstruction.toLogString(), inChe.getNaturalKey(), inWorkInstruction.getLocSlot());
                    throw new IllegalStateException(message);
                }
                continue;
            }
            // For example, a destination tier holding only a chassis passes, because the container
            // is placed on that chassis.
            if (!content.isEmpty() && !isOnChassis(content)) {
                String message = String.format("WorkInstruction >%s< cannot be dispatched to Che >%s< (Destination %s occupied by Container(s) >%s<)", inWorkInstruction.toLogString(), inChe.getNaturalKey(), inWorkInstruction.getLocSlot(), Ecn4Util.concatenateNaturalKeys(content));
                throw new IllegalStateException(message);
            }
            break;
        }
    }


    /**
     * A destination without a bin is skipped. External truck deliveries to a transfer-zone chassis
     * stack are not checked for occupancy; any other yard stack destination goes through the
     * occupied and hanging checks.
     */
    private void inspectContainerDestination(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe) {

        IXpsYardBin bin = _positionableHandler.getBin(inWorkInstruction);
        if (bin == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Bin is not defined for slot %s of %s", inWorkInstruction.getLocSlot(), inWorkInstruction.toLogString()));
            }
            return;
        }

        // Truck delivery slots in a transfer zone hold chassis positions rather than stacked
        // containers, so the stack test would not apply.
        if (!isExternalTruckDelivery(_positionableHandler, inWorkInstruction)) {
            if (bin instanceof XpsYardStack) {
                inspectContainerDestinationYardStack(_positionableHandler, inWorkInstruction, inChe);
            }
        }

    }


    /**
     * True only for a DLVR move whose destination is a chassis bin that is a yard stack belonging
     * to a block flagged as a transfer zone. A missing bin or owner block gives false.
     */
    private boolean isExternalTruckDelivery(@NotNull PositionableHandler inPositionableHandler, @NotNull WorkInstruction inWorkInstruction) {
        IXpsYardBin bin = inPositionableHandler.getBin(inWorkInstruction);
        if (bin == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Bin undefined for slot %s of %s", inWorkInstruction.getLocSlot(), inWorkInstruction.toLogString()));
            }
            return false;
        }

        if (!WorkInstructionMoveKind.DLVR.equals(inWorkInstruction.getMoveKindEnum())) {
            return false;
        }

        if (bin.isChassisBin()) {
            if (bin instanceof XpsYardStack) {
                XpsYardStack tBlock = (XpsYardStack) bin;
                IXpsYardBlock ownerBlock = tBlock.getBlock();
                if (ownerBlock == null) {
                    return false;
                }
                return ownerBlock.isTransferZone();
            }
        }

        return false;
    }

    /**
     * Treats up to two contents as a container on a chassis when any of them is a chassis-like
     * container. More than two contents, or any non-container reached before a chassis, gives
     * false. For example, a box and a chassis give true in either order; two boxes give false;
     * three items give false.
     */
    private boolean isOnChassis(@NotNull List<IPositionable> inContent) {
        if (inContent.size() > 2) {
            return false;
        }
        for (IPositionable positionable : inContent) {
            if (!(positionable instanceof Container)) {
                return false;
            }
            // Each entry is checked in turn, so the chassis can sit in either position.
            Container firstContainer = (Container) positionable;
            if (firstContainer.isChassisLike()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Refuses the dispatch when another instruction in the origin stack is already dispatched and
     * past CARRY_READY, since that move would touch the stack at the same time. Instructions at or
     * after CARRY_UNDERWAY, a missing bin, a non-stack bin or an unknown tier skip the check. The
     * cast assumes the caller passes a Container.
     */
    private void inspectWorkInstructionOrigin(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe, @NotNull IUnit inUnit) {
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        if (moveStage != null && moveStage.isAfterOrEqual(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
            // no overlap checks for underway or complete wis
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No conflict as %s is UNDERWAY or COMPLETE", inWorkInstruction.toLogString()));
            }
            return;
        }
        Container container = (Container) inUnit;

        IXpsYardBin bin = _positionableHandler.getBin(container);
        if (bin == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Bin is not defined for slot %s of %s", container.getLocSlot(), container.toLogString()));
            }
            return;
        }

        if (bin instanceof XpsYardStack) {
            int tier = _positionableHandler.getTier(container);
            if (tier == 0) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Tier is not defined for slot %s of %s", container.getLocSlot(), container.toLogString()));
                }
                return;
            }

            // This iterator yields work instruction positions rather than containers, so it finds
            // planned moves into or out of the stack at every tier, not only above the target.
            StowedTierIterator tierIterator = StowedTierIterator.createUpwardIterator((XpsYardStack) bin, WorkInstruction.class, _context);
            while (tierIterator.hasUp()) {
                StowedTier stowedTier = tierIterator.up();
                List<IPositionable> content = stowedTier.getContents();
                List<IPositionable> contentList = new ArrayList<>();
                contentList.addAll(content);

                // The instruction under check can appear in its own stack's contents, so it is
                // removed from a copy to avoid a self-conflict.
                if (contentList.contains(inWorkInstruction)) {
                    contentList.remove(inWorkInstruction);
                }

                for (IPositionable positionable : contentList) {
                    if (positionable instanceof WorkInstruction) {
                        WorkInstruction workInstruction = (WorkInstruction) positionable;
                        WorkExecutionMoveStage conflictingMoveStage = workInstruction.getWorkExecution().getMoveStageEnum();
                        // Only dispatched instructions past CARRY_READY count; planned or merely
                        // ready work elsewhere in the stack does not block.
                        if (workInstruction.isDispatched() && conflictingMoveStage != null && conflictingMoveStage.isAfter(WorkExecutionMoveStage.CARRY_READY)) {
                            String message = String.format("WorkInstruction >%s< cannot be dispatched to Che >%s< (Container >%s< at %s has potential conflict with WorkInstruction(s) >%s< in imminent-timeframe)", inWorkInstruction.toLogString(), inChe.getNaturalKey(), container.getNaturalKey(), container.getLocSlot(), Ecn4Util.concatenateNaturalKeys(content));
                            throw new IllegalStateException(message);
                        }
                    }
                }
            }
        }
    }


    /**
     * Same conflict rule as inspectWorkInstructionOrigin, applied to the destination stack of the
     * instruction under check; the message lists only the other instructions.
     */
    private void inspectWorkInstructionDestination(@NotNull WorkInstruction inWorkInstruction, @NotNull Che inChe) {

        IXpsYardBin bin = _positionableHandler.getBin(inWorkInstruction);
        if (bin == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Bin is not defined for slot %s of %s", inWorkInstruction.getLocSlot(), inWorkInstruction.toLogString()));
            }
            return;
        }

        if (bin instanceof XpsYardStack) {
            int tier = _positionableHandler.getTier(inWorkInstruction);
            if (tier == 0) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Tier is not defined for slot %s of %s", inWorkInstruction.getLocSlot(), inWorkInstruction.toLogString()));
                }
                return;
            }

            // Instructions at every tier of the destination stack are examined, not only the
            // destination tier.
            StowedTierIterator tierIterator = StowedTierIterator.createUpwardIterator((XpsYardStack) bin, WorkInstruction.class, _context);
            while (tierIterator.hasUp()) {
                StowedTier stowedTier = tierIterator.up();
                List<IPositionable> content = stowedTier.getContents();

                List<IPositionable> contentList = new ArrayList<>();
                contentList.addAll(content);

                if (contentList.contains(inWorkInstruction)) {
                    contentList.remove(inWorkInstruction);
                }

                for (IPositionable positionable : contentList) {
                    if (positionable instanceof WorkInstruction) {
                        WorkInstruction workInstruction = (WorkInstruction) positionable;
                        WorkExecutionMoveStage conflictingMoveStage = workInstruction.getWorkExecution().getMoveStageEnum();
                        if (workInstruction.isDispatched() && conflictingMoveStage != null && conflictingMoveStage.isAfter(WorkExecutionMoveStage.CARRY_READY)) {
                            String message = String.format("WorkInstruction >%s< cannot be dispatched to Che >%s< (Destination %s occupied by WorkInstruction(s) >%s< in imminent-timeframe)", inWorkInstruction.toLogString(), inChe.getNaturalKey(), inWorkInstruction.getLocSlot(), Ecn4Util.concatenateNaturalKeys(contentList));
                            throw new IllegalStateException(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Before the assignment is built, each instruction's work execution is flagged: the ITV
     * dispatch flag for a TT Che, the plain dispatch flag otherwise. This tells a TT leg apart
     * from a yard leg of the same move. The work assignment handler then appends to the given
     * assignment, or creates one when it is null.
     */
    @NotNull
    private WorkAssignment createOrAppendExistingWorkAssignment(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions, @Nullable WorkAssignment inCurrentWorkAssignment, @NotNull CheMovePurpose inCheMovePurpose) {

        for (WorkInstruction workInstruction : inWorkInstructions) {
            WorkExecution workExecution = workInstruction.getWorkExecution();
            if (CheKind.isTT(inChe.getCheKind())) {
                workExecution.setEcStateItvDispatch(true);
            } else {
                workExecution.setEcStateDispatch(true);
            }
        }
        // A new handler per call, built on the same context as the action in progress.
        WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
        WorkAssignment workAssignment = workAssignmentHandler.createOrAppendExistingWorkAssignment(inChe, inWorkInstructions, inCurrentWorkAssignment, inCheMovePurpose);
        return workAssignment;
    }


    /**
     * EcOperations sends the assignment first; an ASC additionally gets it submitted as a job, so
     * an exception from the first step means no ASC job is created.
     */
    private void dispatchWorkAssignment(@NotNull WorkAssignment inWorkAssignment, @NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys,Boolean inManuallyDispatched) throws Ecn4Exception {
        EcOperations ecOperations = new EcOperations(_context);
        ecOperations.dispatchWorkAssignment(inWorkAssignment, inWorkInstructionKeys,inManuallyDispatched);
        // The Che kind is compared by enum identity, which is exact for enum constants.
        if (inWorkAssignment.getChe().getCheKindEnum() == CheKind.ASC) {
            _context.getAscService().submitJob(inWorkAssignment);
        }
    }

    /**
     * Refuses a lift whose containers together weigh more than the Che's maximum weight. A maximum
     * of 0 disables the check, and an empty list weighs 0 and always passes. Container weights are
     * summed in KG and compared against the capacity in the QL unit, with Amount converting
     * between them. For example, two containers of 15000 kg each exceed a capacity equal to 25000
     * kg.
     */
    public void doCheckCheLiftCapacity(@NotNull List<Container> inContainers, @NotNull Che inChe) throws XmlRdtStateTransitionException {

        if (inChe.getMaximumWeight() == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No Lift capacity check made because %s max weight is 0", inChe.toLogString()));
            }
            return;
        }
        Amount<Mass> cheCapacity = Amount.valueOf(inChe.getMaximumWeight(), WeightUnitType.QL.getUnit());
        // Starts from a zero KG amount so the sum keeps a single unit.
        Amount<Mass> totalWeight = Amount.valueOf(0, WeightUnitType.KG.getUnit());
        for (IUnit unit : inContainers) {
            Amount<Mass> unitWeight = Amount.valueOf(unit.getWeight(), WeightUnitType.KG.getUnit());
            totalWeight = totalWeight.plus(unitWeight);
        }
        // Strictly greater: a total equal to the capacity is allowed.
        if (totalWeight.isGreaterThan(cheCapacity)) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CONTAINER_LIFT_WEIGHT_EXCEED_CHE_CAPACITY, null, Ecn4Util.concatenateNaturalKeys(inContainers), totalWeight.to(WeightUnitType.KG.getUnit()).toString(), cheCapacity.to(WeightUnitType.KG.getUnit()).toString());
            throw new XmlRdtStateTransitionException(xmlRdtError, true);
        }
    }

    /**
     * For exactly two containers, refuses a pair whose weights differ by more than the Che's twin
     * allowance. An allowance of 0 disables the check. For example, 20000 kg and 12000 kg differ
     * by 8000 kg and fail against any allowance below that. A difference equal to the allowance
     * passes.
     */
    private void doUnitWeightDifferenceCheck(@NotNull List<Container> inContainers, @NotNull Che inChe) throws XmlRdtStateTransitionException {

        if (inContainers.size() != 2) {
            return;
        }
        double diffAllowed = inChe.getTwinDiffWgtAllowance();
        if (diffAllowed == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No Weight difference check made because %s weight difference allowed is 0", inChe.toLogString()));
            }
            return;
        }
        // The allowance is held in the QL unit, while the container weights below are in KG.
        Amount<Mass> diffAllowedAmount = Amount.valueOf(diffAllowed, WeightUnitType.QL.getUnit());

        Amount<Mass> containerWeight1 = Amount.valueOf(inContainers.get(0).getWeight(), WeightUnitType.KG.getUnit());
        Amount<Mass> containerWeight2 = Amount.valueOf(inContainers.get(1).getWeight(), WeightUnitType.KG.getUnit());

        // abs makes the order of the two containers irrelevant.
        Amount<Mass> difference = containerWeight1.minus(containerWeight2).abs();
        if (diffAllowedAmount.isLessThan(difference)) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CONTAINER_WEIGHT_DIFFERENCE_EXCEED_CHE_CAPACITY, null, Ecn4Util.concatenateNaturalKeys(inContainers), difference.to(WeightUnitType.KG.getUnit()).toString(), diffAllowedAmount.to(WeightUnitType.KG.getUnit()).toString());
            throw new XmlRdtStateTransitionException(xmlRdtError, true);
        }
    }

    /**
     * Only a twinned instruction meant to be carried together is validated. Its twin companion for
     * carry is looked up; if there is none, nothing is checked. Otherwise the validator compares
     * the two containers' equipment for the instruction.
     */
    public void validateTwinEquipments(@NotNull WorkInstruction inWorkInstruction) throws XmlRdtStateTransitionException {

        // The validator gets the context before the early returns, so it is ready whichever path
        // is taken.
        IEquipmentTwinDispatchValidator dispatchValidator = new EquipmentTwinDispatchValidator();
        dispatchValidator.setContext(_context);

        if (!inWorkInstruction.isTwinned()) {
            return;
        }

        // Twins not intended to be carried together need no equipment pairing check.
        if (!inWorkInstruction.getTwinIntendedCarry()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Skipping  validation of Twin equipment dispatch, Since >%s< is NOT yard twin", inWorkInstruction));
            }
            return;
        }
        Container firstContainer = inWorkInstruction.getContainer();

        WorkInstruction relWorkInstruction = _workInstructionHandler.getTwinCompanionForCarry(inWorkInstruction, _context);
        if (relWorkInstruction == null) {
            return;
        }
        Container secondContainer = relWorkInstruction.getContainer();
        dispatchValidator.validateEquipmentType(firstContainer, secondContainer, inWorkInstruction);

    }


    /**
     * Applies only to over-height Ches. The Che's lift-over height must be at least the required
     * stacking height and at least the highest intermediate stack on the way. Zero heights are
     * only logged and then compare as zero. The error reports the larger of the two heights and
     * the number of rehandle containers.
     */
    private void checkMaxLiftOverHeight(@NotNull Che inChe, @NotNull Container inTarget, @NotNull Set<ContainerNaturalKey> inRehandleContainerNaturalKeys, long inRequiredStackingHeightCM, long inMaxIntermediateStackHeightCM) {

        // The calling code turns missing heights into 0, which is why 0 is logged as a null value.
        if (inRequiredStackingHeightCM == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Required Stacking Height of Target container is null and setting it to 0");
            }
        }
        if (inMaxIntermediateStackHeightCM == 0) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Highest intermediate Stack Height of the Rehandle containers is null and setting it to 0");
            }
        }
        Amount<Length> requiredStackingHeight = Amount.valueOf(inRequiredStackingHeightCM, SI.MILLIMETER);
        Amount<Length> maxIntermediateStackHeight = Amount.valueOf(inMaxIntermediateStackHeightCM, SI.MILLIMETER);
        Amount<Length> cheLiftOverHeight = inChe.getLiftOverHeight();

        if (inChe.isOverHeightChe()) {
            // Either height exceeding the Che's lift-over height is enough to refuse the dispatch.
            if (cheLiftOverHeight.isLessThan(requiredStackingHeight) || cheLiftOverHeight.isLessThan(maxIntermediateStackHeight)) {
                // The height reported is whichever of the two is greater, converted to centimetres
                // for the message.
                XmlRdtError xmlRDTError = XmlRdtError.create(XmlRdtErrorCode.CHE_LIFT_OVER_HEIGHT, null, inChe.getNaturalKey(), cheLiftOverHeight.to(SI.CENTIMETER), inTarget.getEquipmentId(), (inRehandleContainerNaturalKeys != null && !inRehandleContainerNaturalKeys.isEmpty()) ? Integer.valueOf(inRehandleContainerNaturalKeys.size()) : "0", requiredStackingHeight.isGreaterThan(maxIntermediateStackHeight) ? requiredStackingHeight.to(SI.CENTIMETER) : maxIntermediateStackHeight.to(SI.CENTIMETER));
                throw new IllegalStateException(xmlRDTError.getDescription());
            }
        }
    }

    /**
     * Refuses to fetch a container that is connected to power. A TT is exempt when the TRK_RFR
     * parameter is on. When refusing, a user message is set on the Che before throwing, so the
     * operator sees the reason on the device.
     */
    private void checkFetchReeferContainerOnPower(@NotNull Che inChe, @NotNull Container inTargetContainer) {

        if (CheKind.isTT(inChe.getCheKind())) {
            if (Ecn4Util.toPrimitiveDefaultFalse(_sharedParameterHandler.getEcParameterAsBoolean(EcParameter.TRK_RFR))) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("inChe %s is Truck %s and TRK_RFR EC parameter is enabled. No need to validate the reefer on  Power.. can be dispatched", inChe.toLogString(), inTargetContainer.getEquipmentId()));
                }
                return;
            }
        }
        if (inTargetContainer.getOnPower()) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.FETCH_REEFER_CONNECTED, null, inTargetContainer.getEquipmentId());
            // The user message is stored for the Che before the exception, so it remains even
            // though the dispatch fails.
            XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtError, _context);
            throw new IllegalStateException(xmlRdtError.getDescription());

        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Container %s is not connected to Power.. can be dispatched", inTargetContainer.getEquipmentId()));
        }
    }


    /**
     * Refuses the dispatch when any rehandle container that must be moved is connected to power,
     * setting a user message on the Che first. Keys that resolve to no container are skipped, and
     * a null rehandle set only logs.
     */
    private void checkRehandleReeferContainerOnPower(@NotNull Che inChe, @NotNull Container inTargetContainer, @NotNull TripleValue<Set<ContainerNaturalKey>, Long, Long> inShiftResult, @NotNull IEcn4Context inIEcn4Context) {

        Set<ContainerNaturalKey> containerRehandle = inShiftResult.getFirst();
        if (containerRehandle != null) {
            Iterator<ContainerNaturalKey> iterator = containerRehandle.iterator();
            ContainerHandler containerHandler = new ContainerHandler(inIEcn4Context);
            while (iterator.hasNext()) {
                Container containerTest = containerHandler.getContainerByNaturalKey(iterator.next());
                // The first powered container found stops the scan, so only one container is named
                // even if several are powered.
                if (containerTest != null && containerTest.getOnPower()) {
                    XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.REHANDLE_REEFER_CONNECTED, null, containerTest.getEquipmentId());
                    XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtError, inIEcn4Context);
                    throw new IllegalStateException(xmlRdtError.getDescription());
                }
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No Rehandle Container(s) for the Fetch Container %s.  Skipping the validation of Rehandle Reefer connectivity..", inTargetContainer.getEquipmentId()));
            }
        }

    }


    /**
     * Refuses a vessel load when all four conditions hold. The destination is a vessel. The
     * instruction's original from qualifier is the community location type. The container is not
     * in the yard. Its category is export. A container already in the yard, or one that is not
     * export, may still be loaded.
     */
    private void doCheckPreAdvisedExportContainerDirectVesselLoad(@NotNull Container inContainer, @NotNull WorkInstruction inWorkInstruction) {
        if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inWorkInstruction.getLocType()) &&
                AbstractXpsYardBin.LOC_TYPE_COMMUNITY.toString().equals(inWorkInstruction.getOriginalFromQual()) &&
                !AbstractXpsYardBin.LOC_TYPE_YARD.equals(inContainer.getLocType()) &&
                QCategoryType.EXPORT.getQCatType().equals(inContainer.getQCategory())) {
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.PREADVISED_VESSEL_LOAD, null);
            throw new IllegalStateException(xmlRdtError.getDescription());
        }
    }


    /**
     * Shared by every instance; most messages are guarded by level checks so their strings are
     * only built when that level is on.
     */
    private static final Logger LOGGER = Logger.getLogger(Dispatcher.class);


    /**
     * Settings component under which the dispatcher's limits are read.
     */
    private static final String COM_NAVIS_ECN4_DISPATCHER = "com.talbero.ecn4.dispatcher";
    /**
     * Public key for the per-Che dispatched job limit read by getMaximumNumberOfDispatchedJobs.
     */
    public static final String COM_NAVS_ECN4_MAX_NUMBER_OF_DISPATCHED_JOBS = "MAX_NUMBER_OF_DISPATCHED_JOBS";
    /**
     * Used when the setting is absent, so a Che may hold at most 8 open instructions by default.
     */
    private static final long MAX_NUMBER_OF_DISPATCHED_JOBS_DEFAULT_VALUE = 8;
    public static final Collection<WorkInstructionMoveKind> OUTBOUND_MOVE = EnumSet.of(WorkInstructionMoveKind.LOAD,WorkInstructionMoveKind.RLOD, WorkInstructionMoveKind.DLVR);


    /**
     * Context shared by every handler and every action this instance creates; it also supplies the
     * mappers, settings and ASC service.
     */
    @NotNull
    private final IEcn4Context _context;
    /**
     * Resolves Ches by natural key or id, and decides carry/put pairing for underway moves.
     */
    @NotNull
    private final CheHandler _cheHandler;
    /**
     * Resolves containers, including partial-key matches used by dispatchContainer.
     */
    @NotNull
    private final ContainerHandler _containerHandler;
    /**
     * Resolves instruction keys and finds twin companions and related open instructions.
     */
    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;
    /**
     * Resolves the bin and tier of containers and instructions for the stack inspections.
     */
    @NotNull
    private final PositionableHandler _positionableHandler;
    /**
     * Reads EC parameters such as VS_LOAD and TRK_RFR; a missing value is treated as false by the
     * callers.
     */
    @NotNull
    private final SharedParameterHandler _sharedParameterHandler;

}
