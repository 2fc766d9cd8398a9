/*
 * Handles a drop message from an ITV. The containers named in the message are matched against the
 * che's work instructions, and each matching instruction is passed to
 * undispatchWorkInstructionLeaveMoveStage against the che's current work assignment. The
 * transition then ends by throwing PartialStateTransitionException with "New Form Required". The
 * lookup runs in a read action that hands back the work assignment and the matched instructions;
 * the undispatch calls run afterwards, outside that action. A missing che name, che or work
 * assignment, or an undispatch failure, ends perform with only a logged error.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcOperationsFactory;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

//Handles the dropping of a container from an ITV
//Drop messages with containers should be undispatched and form required should be generated
public final class UndispatchDroppedContainerFromITVTransitionEvent extends AbstractStateTransitionEvent {

    /**
     * Missing CONTEXT or MESSAGE attributes throw IllegalArgumentException, but a missing che name
     * is only logged and returns normally.
     */
    @Override
    public void perform(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) throws PartialStateTransitionException {

        // CONTEXT attribute
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }
        // MESSAGE attribute
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            LOGGER.error("Drop message did not contain CHE element");
            return;
        }
        // The read below keeps only instructions whose unit key equals one of these container ids.
        final List<ContainerNaturalKey> droppedContainers = message.getContainerIds();

        DoubleValue<WorkAssignment, List<WorkInstruction>> domainModelDate = getWorkAssignmentAndDroppedWorkInstructions(cheName, droppedContainers, context);
        WorkAssignment workAssignment = domainModelDate.getFirst();
        // The lookup returns a null work assignment when the che is unknown or has no current work
        // assignment, so both cases end here.
        if (workAssignment == null) {
            LOGGER.error(String.format("Could not get workAssignemnt for %s", cheName));
            return;
        }
        List<WorkInstruction> workInstructions = domainModelDate.getSecond();
        if (workInstructions == null) {
            LOGGER.error(String.format("Could not get CHE work instructions for %s", cheName));
            return;
        }

        // One operations object for the ToCARMGBlock direction is created and reused for every
        // instruction.
        EcOperations ecOperations = EcOperationsFactory.getECOperations(CarmgDirectionKind.ToCARMGBlock, context);
        // With no matching instructions the loop does nothing, and the partial transition below is
        // still thrown.
        for (WorkInstruction workInstruction : workInstructions) {
            try {
                ecOperations.undispatchWorkInstructionLeaveMoveStage(workAssignment, workInstruction);
            } catch (Ecn4Exception e) {
                // The first failure stops the loop. Instructions before it stay undispatched,
                // later ones remain dispatched, and no PartialStateTransitionException is thrown.
                LOGGER.error(String.format("Unable to undispatch %s from %s error %s", workAssignment.toErrorString(), workInstruction.toErrorString(), e.getMessage()));
                return;
            }
        }

        //this should be the last statement
        throw new PartialStateTransitionException("New Form Required");
    }

    /**
     * Looks up the che, its current work assignment and its work instructions in a read action,
     * keeping those whose unit natural key equals a dropped container key. Example: with dropped
     * [C1, C3] and che instructions for units C1 and C2, only the C1 instruction is kept; a
     * container named twice still yields one instruction. An unknown che or a missing work
     * assignment gives (null, empty list).
     */
    @NotNull
    private DoubleValue<WorkAssignment, List<WorkInstruction>> getWorkAssignmentAndDroppedWorkInstructions(
            final CheNaturalKey inCheName,
            final List<ContainerNaturalKey> inDroppedContainers,
            @NotNull final IEcn4Context inContext) {
        // Created outside the read action and captured by it.
        final CheHandler cheHandler = new CheHandler(inContext);
        DoubleValue<WorkAssignment, List<WorkInstruction>> retval = new
                AbstractReadAction<DoubleValue<WorkAssignment, List<WorkInstruction>>>(inContext) {
                    @Override
                    protected void run(ActionResult<DoubleValue<WorkAssignment, List<WorkInstruction>>> inResult) {
                        Che che = cheHandler.getCheByNaturalKey(inCheName);
                        if (che == null) {
                            LOGGER.error(String.format("Could not find che from %s", inCheName));
                            inResult.setResultValue(new DoubleValue<WorkAssignment, List<WorkInstruction>>(null, Collections.emptyList()));
                            return;
                        }
                        WorkAssignment cheWorkAssignment = che.getCurrentWorkAssignment(inContext);
                        if (cheWorkAssignment == null) {
                            LOGGER.error(String.format("%s does not have an active workassignment", inCheName));
                            inResult.setResultValue(new DoubleValue<WorkAssignment, List<WorkInstruction>>(null, Collections.emptyList()));
                            return;
                        }

                        List<WorkInstruction> cheWorkInstructions = cheHandler.getCheWorkInstructions(che);
                        // inDroppedContainers must be non-null whenever the che has work
                        // instructions, because Iterables.tryFind rejects a null iterable.
                        List<WorkInstruction> droppedWorkInstructions = Lists.newArrayList(Iterables.filter(cheWorkInstructions, new Predicate<WorkInstruction>() {
                            @Override
                            public boolean apply(@Nullable WorkInstruction inWorkInstruction) {
                                // Null entries in the che's list are dropped rather than matched.
                                if (inWorkInstruction == null) {
                                    return false;
                                }
                                IUnit unit = inWorkInstruction.getUnit();
                                final AbstractNaturalKey naturalKey = unit.getNaturalKey();
                                Optional<ContainerNaturalKey> optionalFoundContainer = Iterables.tryFind(inDroppedContainers, new Predicate<ContainerNaturalKey>() {
                                    @Override
                                    public boolean apply(ContainerNaturalKey inContainerNaturalKey) {
                                        return inContainerNaturalKey.equals(naturalKey);
                                    }
                                });
                                return optionalFoundContainer.isPresent();

                            }
                        }));
                        // Both the assignment and the matched list go through
                        // DomainObjectHandler.replicate before being handed out of the read
                        // action.
                        inResult.setResultValue(new DoubleValue<WorkAssignment, List<WorkInstruction>>(DomainObjectHandler.replicate(cheWorkAssignment, 0), DomainObjectHandler.replicate(droppedWorkInstructions, 0)));

                    }

                }.execute().getResultValue();
        // A null result value is replaced by (null, empty list), which perform handles as a
        // missing work assignment and returns.
        return (retval != null) ? retval : new DoubleValue<WorkAssignment, List<WorkInstruction>>(null, Collections.emptyList());
    }

    private static final Logger LOGGER = Logger.getLogger(UndispatchDroppedContainerFromITVTransitionEvent.class);
}
