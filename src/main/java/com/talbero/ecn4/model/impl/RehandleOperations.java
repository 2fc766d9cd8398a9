/*
 * Works out which containers must be moved off a yard stack before a CHE can take a target
 * container, and picks the single one to handle next. checkContainerForRehandles runs a read
 * action that asks the section's default yard shift calculator for the containers blocking one
 * target and turns them into natural keys. getRehandleContainers merges those keys for one or two
 * targets. checkContainerForRehandle and checkRehandleByWorkAssignment narrow the merged set to
 * its first entry and test it against other CHEs and pending work, while getNextRehandle and
 * skipBadInventoryAndGetNextRehandle step through the same ordered set. Each call rebuilds the set
 * from current data, so the class keeps no state besides the context and a work assignment
 * handler.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IExtensionManagerRegistry;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IYardShiftCalculator;
import com.talbero.ecn4.model.api.IYardShiftCalculatorManager;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RehandleOperations {

    /**
     * Context used by every read action and handler this class creates; it is fixed at
     * construction.
     */
    @NotNull
    private final IEcn4Context _context;
    /**
     * Built from the same context in the constructor; used only to reload the current version of a
     * work assignment.
     */
    @NotNull
    private final WorkAssignmentHandler _workAssignmentHandler;

    public RehandleOperations(@NotNull IEcn4Context inContext) {
        _context = inContext;
        _workAssignmentHandler = new WorkAssignmentHandler(_context);
    }

    /**
     * @param inChe             the CHE
     * @param inTargetContainer the target containers
     * @param inCurrentRehandle the current rehandle
     * @param inContext         the context
     * @return the current rehandle if it is not marked as bad inventory, otherwise the next rehandle that is not marked as
     *         bad inventory, or null if there is none
     * @throws Ecn4Exception when a problem occurs
     */
    @Nullable
    public ContainerNaturalKey skipBadInventoryAndGetNextRehandle(
            @NotNull Che inChe,
            @NotNull List<Container> inTargetContainer,
            @NotNull ContainerNaturalKey inCurrentRehandle,
            @NotNull IEcn4Context inContext) throws Ecn4Exception {

        // The bad inventory keys are kept as a state attribute on the CHE. A null result means
        // none were recorded, and then the current rehandle is returned unchanged.
        @Nullable List<ContainerNaturalKey> badInventoryContainerNaturalKeys = (List<ContainerNaturalKey>) XmlRdtHelper.
                getStateAttribute(inChe.getNaturalKey(), StateAttributeKey.BAD_INVENTORY_CONTAINER_IDS, inContext);
        if (badInventoryContainerNaturalKeys == null || !badInventoryContainerNaturalKeys.contains(inCurrentRehandle)) {
            return inCurrentRehandle;
        }
        // Each getNextRehandle call recomputes the shift list, so the walk follows the current
        // yard order. Example: shift list {A, B, C}, bad keys {A, B}, current A: the next key is
        // B, B is bad so the loop moves on to C, and C is returned.
        ContainerNaturalKey nextRehandle = getNextRehandle(inChe, inTargetContainer, inCurrentRehandle);
        if (nextRehandle == null) {
            // When nothing follows a bad current rehandle, no usable rehandle remains and null is
            // returned.
            if (badInventoryContainerNaturalKeys.contains(inCurrentRehandle)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Target Container %s, current Rehandle %s  detected as Bad Inventory",
                            inTargetContainer.get(0).getNaturalKey(), inCurrentRehandle));
                }
                return null;
            } else {
                nextRehandle = inCurrentRehandle;
            }
        } else {
            // If every remaining entry is bad, getNextRehandle returns null after the last one and
            // the loop ends with null.
            while (nextRehandle != null && badInventoryContainerNaturalKeys.contains(nextRehandle)) {
                nextRehandle = getNextRehandle(inChe, inTargetContainer, nextRehandle);
            }
        }
        // Logging reads the first target, so the target list must not be empty;
        // getRehandleContainers needs that as well.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Target Container %s, current Rehandle %s, next Rehandle %s",
                    inTargetContainer.get(0).getNaturalKey(), inCurrentRehandle, nextRehandle));
        }
        return nextRehandle;
    }

    /**
     * @param inChe                   the CHE
     * @param inTargetContainer       the target containers
     * @param inCurrentRehandleNatKey the current rehandle
     * @return the next rehandle container after inCurrentRehandleNatKey, the first rehandle container if
     *         inCurrentRehandleNatKey is not among them, or null if there is none
     * @throws Ecn4Exception when a problem occurs
     */
    @Nullable
    public ContainerNaturalKey getNextRehandle(
            @NotNull Che inChe,
            @NotNull List<Container> inTargetContainer,
            @Nullable ContainerNaturalKey inCurrentRehandleNatKey) throws Ecn4Exception {
        // Only the key set of the triple is used here; the two Long values are ignored.
        TripleValue<Set<ContainerNaturalKey>, Long, Long> shiftResult = getRehandleContainers(inChe, inTargetContainer);
        Set<ContainerNaturalKey> rehandles = shiftResult.getFirst();
        assert rehandles != null;
        // found is set on the current key, and the next loop pass returns the entry after it.
        // Example: with {A, B, C} and current B, C is returned; with current C the loop ends with
        // found set, and the method returns null.
        boolean found = false;
        Iterator<ContainerNaturalKey> iterator = rehandles.iterator();
        while (iterator.hasNext()) {
            ContainerNaturalKey rehandleContainerNaturalKey = iterator.next();
            if (found) {
                //Return the rehandle following the current one.
                return rehandleContainerNaturalKey;
            }
            if (rehandleContainerNaturalKey.equals(inCurrentRehandleNatKey)) {
                found = true;
            }
        }
        //Current rehandle not in the list, so try the 1st one
        iterator = rehandles.iterator();
        if (!found && !rehandles.isEmpty()) {
            return iterator.next();
        }
        return null;
    }

    /**
     * @param inChe             the CHE
     * @param inTargetContainer the target containers
     * @return the containers to rehandle, or an empty set if no rehandles are necessary. If several containers have the same
     *         number, then rehandling should be tried in the order given
     * @throws Ecn4Exception when a problem occurs
     */
    @NotNull
    public TripleValue<Set<ContainerNaturalKey>, Long, Long> getRehandleContainers(Che inChe, List<Container> inTargetContainer)
            throws Ecn4Exception {

        // The first target is always checked, so the list must not be empty. Its two Long values
        // are the ones returned in every case.
        TripleValue<Set<ContainerNaturalKey>, Long, Long> resultTripleValue = checkContainerForRehandles(inChe, inTargetContainer.get(0));
        if (inTargetContainer.size() == 1) {
            return resultTripleValue;
        } else if (inTargetContainer.size() == 2) {
            Set<ContainerNaturalKey> shiftList = resultTripleValue.getFirst();
            TripleValue<Set<ContainerNaturalKey>, Long, Long> resultTripleValue1 = checkContainerForRehandles(inChe, inTargetContainer.get(1));
            shiftList.addAll(resultTripleValue.getFirst());
            shiftList.addAll(resultTripleValue1.getFirst());
            return new TripleValue<Set<ContainerNaturalKey>, Long, Long>(
                    shiftList, resultTripleValue.getSecond(), resultTripleValue.getThird());
        }
        // Any other size, including more than two, returns only the first target's result.
        return resultTripleValue;
    }

    /**
     * @param inWorkAssignment the work assignment
     * @return the container to rehandle, or null if no rehandle is necessary
     * @throws Ecn4Exception when a problem occurs
     */
    @Nullable
    public Container checkRehandleByWorkAssignment(@NotNull final WorkAssignment inWorkAssignment) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Checking for rehandle of %s...", inWorkAssignment.toLogString()));
        }

        // The lookup runs inside a read action. An Ecn4Exception is stored on the result and
        // rethrown by throwExceptionIfExists after execute, while a missing CHE raises an
        // IllegalArgumentException from run.
        AbstractAction<Container> action = new AbstractReadAction<Container>(_context) {
            @Override
            protected void run(ActionResult<Container> inResult) {
                // Works on the current version of the assignment, not the passed-in copy, so the
                // CHE and the instructions reflect current data.
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                Che che = currentWorkAssignment.getChe();
                if (che == null) {
                    throw new IllegalArgumentException(String.format("%s has no Che set", currentWorkAssignment.toErrorString()));
                }
                List<WorkInstruction> workInstructions = currentWorkAssignment.getWorkInstructions(_context);
                List<Container> targetContainerList = new ArrayList<>();
                // Targets keep the order of the work instructions, which decides whose blockers
                // come first in the merged shift set.
                for (WorkInstruction workInstruction : workInstructions) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Investigating %s...", workInstruction.toLogString()));
                    }
                    // An instruction dispatched to a TBD unit contributes no target container.
                    if (workInstruction.isDispatchedToTbdUnit()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("%s is assigned to a TBD unit so there will be no rehandle",
                                    workInstruction.toLogString()));
                        }
                        continue;
                    }
                    Container container = workInstruction.getContainer();
                    targetContainerList.add(container);

                }
                try {
                    // An empty target list gives null here, so the result value stays unset and
                    // the method returns null.
                    Container containerToRehandle = checkContainerForRehandle(che, targetContainerList);
                    if (containerToRehandle != null) {
                        inResult.setResultValue(containerToRehandle);
                    }
                } catch (Ecn4Exception exp) {
                    LOGGER.error("Exception while checking rehandles :" + exp);
                    inResult.setException(exp);
                }
            }
        };
        ActionResult<Container> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        Container containerToRehandle = actionResult.getResultValue();
        if (containerToRehandle != null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...checked for rehandle of %s. Decided rehandle of %s necessary",
                        inWorkAssignment.toLogString(), containerToRehandle.toLogString()));
            }
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...checked for rehandle of %s. Decided no rehandle necessary.",
                        inWorkAssignment.toLogString()));
            }
        }
        return containerToRehandle;
    }

    /**
     * Check the containers, in the order given, for necessary rehandles. Return the first container to rehandle, or
     * nothing if none.
     *
     * @param inChe             the CHE
     * @param inTargetContainer the containers
     * @return the container to rehandle, or null if none
     * @throws Ecn4Exception when a problem occurs
     */
    @Nullable
    public Container checkContainerForRehandle(@NotNull final Che inChe, @NotNull List<Container> inTargetContainer)
            throws Ecn4Exception {
        // Without targets there is nothing to check, and getRehandleContainers would otherwise
        // call get(0) on an empty list.
        if (inTargetContainer.isEmpty()) {
            return null;
        }

        TripleValue<Set<ContainerNaturalKey>, Long, Long> shiftResult = getRehandleContainers(inChe, inTargetContainer);
        // Copied into a list so that targets can be removed without changing the shift result's
        // set, and so that the first entry can be read by index.
        List<ContainerNaturalKey> rehandles = new ArrayList();
        rehandles.addAll(shiftResult.getFirst());
        assert rehandles != null;
        // Containers that are themselves targets are dropped from the candidates before the first
        // one is chosen.
        removeTrgContainersFromRehandles(inTargetContainer, rehandles);
        if (!rehandles.isEmpty()) {
            final ContainerHandler handler = new ContainerHandler(_context);
            final ContainerNaturalKey firstContainerKey = rehandles.get(0); // Only the first rehandle is used

            //Check that the first rehandle container is not already being rehandled by another che.
            AbstractAction<Container> action = new AbstractReadAction<Container>(_context) {
                @Override
                protected void run(ActionResult<Container> inResult) {
                    // The candidate is loaded by key and then reloaded as its current version, so
                    // the decision uses the latest inventory state.
                    final Container rehandle = handler.getContainerByNaturalKey(firstContainerKey);
                    Container currentRehandledContainer = handler.getRequiredCurrentVersion(rehandle);
                    Che inventoriedByChe = currentRehandledContainer.getInventoriedByChe();
                    // The candidate is passed over when a different CHE holds it in inventory
                    // while that CHE is in REHANDLING status. A holder that is the same CHE, or
                    // one in any other status, does not block it. No other candidate is tried, so
                    // the method then returns null.
                    if (inventoriedByChe != null && inventoriedByChe.getCheECState() != null
                            && CheStatus.REHANDLING == inventoriedByChe.getCheECState().getCheStatusEnum()
                            && !inventoriedByChe.getNaturalKey().equals(inChe.getNaturalKey())) {
                        if (LOGGER.isInfoEnabled())
                            LOGGER.info(String.format("%s no need rehandle %s, since it is already inventoried by another che %s",
                                    inChe.toLogString(), currentRehandledContainer.toLogString(), inventoriedByChe.toLogString()));
                    } else if (addRehandleContainerToList(rehandle, inChe)) {
                        // A replica of the loaded container is returned, not the instance read
                        // inside the action.
                        inResult.setResultValue(DomainObjectHandler.replicate(rehandle, 0));
                    }
                }
            };
            ActionResult<Container> actionResult = action.execute();
            actionResult.throwExceptionIfExists();
            Container containerToRehandle = actionResult.getResultValue();
            return containerToRehandle;
        }
        return null;
    }

    /**
     * @param inRehandleContainer  the Container to Rehandle
     * @param inChe Che
     * @return the true ,if Container has to be added in rehandle or else false
     */
    private boolean addRehandleContainerToList(@Nullable Container inRehandleContainer, @NotNull Che inChe){

        // No container, no next work instruction, or an instruction that is not both dispatched
        // and PLANNED all give true. A dispatched PLANNED instruction gives false for a STRAD CHE
        // in REQUIRE_HANDLER mode, or for a CHE that is not carry equipment, and true otherwise.
        // The kind and mode tested are those of the requesting CHE, not of the CHE the instruction
        // was dispatched to.
        if (inRehandleContainer == null) {
            return true;
        }
        WorkInstruction workInstruction = inRehandleContainer.getNextWorkInstruction(_context);
        if (workInstruction == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No Work Instruction found for the Rehandle container %s,so added to rehandle list ",
                        inRehandleContainer.toLogString()));
            }
            return true;
        }
        // The work execution is read without a null check, so it must exist whenever there is an
        // instruction.
        WorkExecutionMoveStage moveStage = workInstruction.getWorkExecution().getMoveStageEnum();
        if (workInstruction.isDispatched() && (WorkExecutionMoveStage.PLANNED.equals(moveStage))) {

            CheKind cheKind = inChe.getCheKindEnum();
            CheOperatingMode cheOperatingMode = inChe.getCheOperatingModeEnum();
            if (CheKind.STRAD.equals(cheKind) && CheOperatingMode.REQUIRE_HANDLER.equals(cheOperatingMode)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s has dispatched to other Straddle >%s<, in re-quire handle mode. skipping the addition in re-handle ",
                            workInstruction.toLogString(), inChe.toLogString()));
                }
                return false;
            }else if (workInstruction.isDispatched() && !CheKind.isCarryEquipment(inChe.getCheKind())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s has dispatched the Rehandle container %s to another  Che which is not a carry che, skipping the addition in re-handle ",
                            workInstruction.toLogString(), inRehandleContainer.toLogString()));
                }
                return false;
            }
            return true;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s has not dispatched the Rehandle container %s,and Move stage is not PLANNNED %s, so skipping the addition to rehandle list ",
                        workInstruction.toLogString(),inRehandleContainer.toLogString(), moveStage));
            }
            return true;
        }
    }

    /**
     * Remove all containers in inTargetContainer from inRehandles.
     *
     * @param inTargetContainer (in) the target containers
     * @param inRehandles       (inout) the rehandle containers to remove the target containers from
     * @return true if any container was removed
     */
    public boolean removeTrgContainersFromRehandles(@NotNull Iterable<Container> inTargetContainer, Iterable<ContainerNaturalKey> inRehandles) {
        // Target keys are copied into an immutable list before removal, so the predicate reads a
        // fixed snapshot. Lookup uses equals and is linear in the number of targets.
        final List<ContainerNaturalKey> targetContainerKeys = ImmutableList.copyOf(Iterables.transform(inTargetContainer,
                new Function<Container, ContainerNaturalKey>() {
                    @Override
                    public ContainerNaturalKey apply(Container inContainer) {
                        return inContainer.getNaturalKey();
                    }
                }));

        // Iterables.removeIf removes entries from inRehandles itself, so that iterable must be
        // modifiable; checkContainerForRehandle passes an ArrayList.
        return Iterables.removeIf(inRehandles, new Predicate<ContainerNaturalKey>() {
            @Override
            public boolean apply(ContainerNaturalKey inContainerNaturalKey) {
                return targetContainerKeys.contains(inContainerNaturalKey);
            }
        });
    }

    @NotNull
    private TripleValue<Set<ContainerNaturalKey>, Long, Long> checkContainerForRehandles(
            @NotNull Che inChe,
            @NotNull final Container inTargetContainer) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Checking for rehandles of %s...", inTargetContainer.toLogString()));
        }

        final ContainerHandler containerHandler = new ContainerHandler(_context);
        final PositionableHandler positionableHandler = new PositionableHandler(_context);

        AbstractAction<TripleValue<Set<ContainerNaturalKey>, Long, Long>> action = new AbstractReadAction<TripleValue<Set<ContainerNaturalKey>, Long, Long>>(_context) {
            @Override
            protected void run(ActionResult<TripleValue<Set<ContainerNaturalKey>, Long, Long>> inResult) {

                // Every early exit returns this triple: an empty ordered set with both Long values
                // null.
                Set<ContainerNaturalKey> shiftList = new LinkedHashSet();
                TripleValue<Set<ContainerNaturalKey>, Long, Long> resultTripleValue =
                        new TripleValue<Set<ContainerNaturalKey>, Long, Long>(shiftList, null, null);
                Container currentTargetContainer = containerHandler.getRequiredCurrentVersion(inTargetContainer);
                Character locType = currentTargetContainer.getLocType();
                // Blockers are worked out only for containers with the yard location type; any
                // other type gives the empty result.
                if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s is not in a yard location >%s<",
                                currentTargetContainer.toLogString(), locType));
                    }
                    inResult.setResultValue(resultTripleValue);
                    return;
                }
                // A move stage past CARRY_READY ends the check with the empty result. A missing
                // instruction or a null stage goes on to the stack check.
                WorkInstruction workInstruction = currentTargetContainer.getNextWorkInstruction(_context);
                if (workInstruction != null) {
                    WorkExecutionMoveStage moveStage = workInstruction.getWorkExecution().getMoveStageEnum();
                    if (moveStage != null && moveStage.isAfter(WorkExecutionMoveStage.CARRY_READY)) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("%s has move stage CARRY_UNDERWAY or later", currentTargetContainer.toLogString()));
                        }
                        inResult.setResultValue(resultTripleValue);
                        return;
                    }
                }
                IXpsYardBin bin = positionableHandler.getBin(currentTargetContainer);
                // Any bin that is not an XpsYardStack, including null, gives the empty result.
                if (!(bin instanceof XpsYardStack)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s is not in a yard stack >%s<", currentTargetContainer.toLogString(), bin));
                    }
                    inResult.setResultValue(resultTripleValue);
                    return;
                }
                XpsYardStack stack = (XpsYardStack) bin;
                XpsYardSection section = stack.getParentSection();
                IExtensionManagerRegistry managerRegistry = _context.getExtensionManagerRegistry();
                IYardShiftCalculatorManager yardShiftCalculatorManager = managerRegistry.getYardShiftCalculatorManager();
                // The calculator is chosen for this CHE and the stack's parent section. It then
                // builds the shift list for this CHE and target.
                IYardShiftCalculator yardShiftCalculator = yardShiftCalculatorManager.getDefault(inChe, section, _context);
                TripleValue<Set<Container>, Long, Long> tripleValueCreateShift = yardShiftCalculator.createShiftList(inChe,
                        currentTargetContainer);
                // Null entries are skipped, and the LinkedHashSet keeps the calculator's order
                // while dropping duplicate keys. The two Long values are passed through unchanged.
                Set<Container> containerRehandle = tripleValueCreateShift.getFirst();
                assert containerRehandle != null;
                Set<ContainerNaturalKey> containerKeyList = new LinkedHashSet();
                Iterator<Container> iterator = containerRehandle.iterator();
                while (iterator.hasNext()) {
                    Container container = iterator.next();
                    if (container != null) {
                        containerKeyList.add(container.getNaturalKey());
                    }
                }
                resultTripleValue = new TripleValue<Set<ContainerNaturalKey>, Long, Long>(
                        containerKeyList, tripleValueCreateShift.getSecond(), tripleValueCreateShift.getThird());
                inResult.setResultValue(resultTripleValue);
            }
        };
        // Exceptions stored during run are raised here through throwExceptionIfExists. Otherwise a
        // result is expected, since each path through run sets one.
        ActionResult<TripleValue<Set<ContainerNaturalKey>, Long, Long>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        TripleValue<Set<ContainerNaturalKey>, Long, Long> shiftResult = actionResult.getResultValue();
        assert shiftResult != null;
        Set<ContainerNaturalKey> containerToRehandles = shiftResult.getFirst();
        assert containerToRehandles != null;
        if (!containerToRehandles.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...checked for rehandle of %s. Decided rehandle necessary",
                        inTargetContainer.toLogString()));
            }

        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...checked for rehandle of %s. Decided no rehandle necessary.",
                        inTargetContainer.toLogString()));
            }
        }
        return shiftResult;
    }

    /**
     * Shared class logger. Debug and info messages are built only when that level is enabled.
     */
    private static final Logger LOGGER = Logger.getLogger(RehandleOperations.class);

}
