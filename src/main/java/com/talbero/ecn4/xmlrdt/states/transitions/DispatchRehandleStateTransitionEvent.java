/*
 * Carries out the state transition that dispatches a rehandled container to a CHE. It pulls the
 * context and message from the request attributes and surfaces any pre-event error. It then loads
 * two per-CHE state attributes: the swap work-instruction key holder, and the rehandled container
 * keys that DropAutoRehandleStateTransitionEvent stores before rejecting its own transition. A
 * read action validates them and returns replicas of the CHE, container and work instruction.
 * Those replicas go through the swap check, the empty-delivery swap, the container dispatch and
 * the job-step mark, in that order. The swap key attribute is cleared only after every earlier
 * step has succeeded.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.Iterables;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class DispatchRehandleStateTransitionEvent extends AbstractStateTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
            throws XmlRdtStateTransitionException,
                   RejectedStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing rehandle dispatch transition action from [%s] to [%s]...", inFrom, inTo));
        }
        // Both CONTEXT and MESSAGE are required. A missing one raises an unchecked
        // IllegalArgumentException, not an XmlRdtStateTransitionException, so it does not take the
        // state-error path.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // Report any error found before the event
        final CheNaturalKey cheName = message.getCheName();
        assert cheName != null;
        // An error recorded before the event is first pushed to the CHE as a user message and then
        // thrown. None of the swap or dispatch work below runs in that case.
        XmlRdtError xmlRdtPreEventError = (XmlRdtError) inStateContext.getRequestAttribute(StateRequestAttributeKey.PRE_EVENT_ERROR);
        if (xmlRdtPreEventError != null) {
            XmlRdtHelper.setUserMessage(cheName, xmlRdtPreEventError, context);
            throw new XmlRdtStateTransitionException(xmlRdtPreEventError,
                                                      true);
        }

        // Get swap workinstructionkey and rehandled container keys
        IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder<WorkInstruction>)
                                                           XmlRdtHelper.getStateAttribute(cheName,
                                                                                          StateAttributeKey.SWAP_WI_KEY_HOLDER,
                                                                                          context);
        @SuppressWarnings("unchecked") Collection<ContainerNaturalKey> containerNaturalKeys =
                (Collection<ContainerNaturalKey>) XmlRdtHelper.getStateAttribute(cheName,
                                                                                 StateAttributeKey.REHANDLED_CONTAINER_IDS,
                                                                                 context);
        // Only the first key is used. For example, with keys [A, B], A is rehandled and this debug
        // line records that B was ignored.
        if (containerNaturalKeys != null && containerNaturalKeys.size() > 1 && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("more then 1 rehandled containers >%s<, rehandling the first container", containerNaturalKeys));
        }
        // A null or empty collection leaves the key null. That null is then passed as-is to the
        // partial-key lookup and the unique-container check inside the read action.
        final ContainerNaturalKey containerNaturalKey = ((containerNaturalKeys == null) || (containerNaturalKeys.isEmpty())) ?
                                                        null : Iterables.get(containerNaturalKeys, 0);

        // Validate swap request and get che, container, workinstruction
        AbstractAction<TripleValue<Che, Container, WorkInstruction>> validateDispatchAction = new AbstractReadAction<TripleValue<Che, Container, WorkInstruction>>(context) {
            @Override
            protected void run(ActionResult<TripleValue<Che, Container, WorkInstruction>> inResult) throws XmlRdtStateTransitionException {
                CheHandler cheHandler = new CheHandler(context);
                Che che = cheHandler.getCheByNaturalKey(cheName);
                // An unknown CHE name aborts with UNKNOWN_CHE carrying the name. The true flag is
                // the same one handleDispatchExecutionException receives as inUserError.
                if (che == null) {
                    XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE,
                                                                 null,
                                                                 cheName);
                    throw new XmlRdtStateTransitionException(xmlRdtError, true);
                }
                // Validate that the rehandled container key matches a unique container
                ContainerHandler containerHandler = new ContainerHandler(context);
                List<Container> matchingContainers = containerHandler.getContainersByPartialNaturalKey(containerNaturalKey);
                containerHandler.doUniqueContainerValidation(matchingContainers, containerNaturalKey);

                // get(0) relies on doUniqueContainerValidation having let the list through. On an
                // empty list it would throw IndexOutOfBoundsException inside the action.
                Container firstContainer = matchingContainers.get(0);

                // The key holder comes from the SWAP_WI_KEY_HOLDER state attribute. If it no
                // longer resolves to a work instruction, the action fails with
                // UNKNOWN_WORKINSTRUCTION.
                WorkInstruction workInstruction = (new WorkInstructionHandler(context)).get(workInstructionKeyHolder);
                if (workInstruction == null) {
                    XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_WORKINSTRUCTION,
                                                                 null,
                                                                 workInstructionKeyHolder);
                    throw new XmlRdtStateTransitionException(xmlRdtError, true);
                }

                TripleValue<Che, Container, WorkInstruction> result = new TripleValue<Che, Container, WorkInstruction>((Che) che.replicate(0),
                                                                                                                       (Container) firstContainer.replicate(0),
                                                                                                                       (WorkInstruction) workInstruction.replicate(0));
                inResult.setResultValue(result);
            }
        };
        ActionResult<TripleValue<Che, Container, WorkInstruction>> actionResult = validateDispatchAction.execute();
        // handleInputException receives the action result with CANNOT_DISPATCH as the fallback
        // code and a description for the log. The result value is read only after it returns.
        handleInputException(actionResult, "Error processing rehandle dispatch request", XmlRdtErrorCode.CANNOT_DISPATCH, LOGGER);

        TripleValue<Che, Container, WorkInstruction> result = actionResult.getResultValue();
        Che che = result.getFirst();
        Container selectedContainer = result.getSecond();
        WorkInstruction workInstruction = result.getThird();

        assert che != null;
        assert selectedContainer != null;
        assert workInstruction != null;

        // Swap the empty delivery onto the rehandled container
        SwapOperations swpOperations = new SwapOperations(context);
        // This is a dry-run check before the real swap. A non-null error rejects the transition
        // rather than failing it, so the CHE returns to the rehandle-required state instead of
        // getting an error.
        XmlRdtError swappableValidationError = swpOperations.checkSwapEmptyDelivery(workInstruction, selectedContainer, context);

        if (swappableValidationError != null) {
            // Swap not possible; go back to the rehandle required state
            throw new RejectedStateTransitionException("Rehandle(s) required");
        }

        // The actual swap can still fail after the check passed. That error is raised as a
        // user-flagged state exception, not as a rejection.
        XmlRdtError swappableError = swpOperations.swapEmptyDelivery(workInstruction, selectedContainer, context);
        if (swappableError != null) {
            throw new XmlRdtStateTransitionException(swappableError, true);
        }

        // Work Instruction swap successful; now try to dispatch the rehandled container
        handleContainerDispatch(che, selectedContainer, context);
        // The job-step transition is marked only after the dispatch returns without throwing, and
        // it uses the natural key of the replicated CHE.
        markJobStepStateTransition(che.getNaturalKey(), context);

        // Clearing happens last. On any exception above, SWAP_WI_KEY_HOLDER stays set for the CHE.
        XmlRdtHelper.clearStateAttribute(cheName,
                                         StateAttributeKey.SWAP_WI_KEY_HOLDER,
                                         context);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed rehandle dispatch transition action from [%s] to [%s]", inFrom, inTo));
        }
    }


    /**
     * Asks a Dispatcher to assign the container to the CHE by their natural keys and logs the
     * resulting work assignment at info level. Any exception, checked or unchecked, goes to
     * handleDispatchExecutionException with CANNOT_DISPATCH_CONTAINER and the user-error flag
     * false.
     */
    private void handleContainerDispatch(@NotNull Che inChe,
                                         @NotNull Container inContainer,
                                         @NotNull IEcn4Context inContext)
            throws XmlRdtStateTransitionException {
        // Now dispatch the container
        try {
            Dispatcher dispatcher = new Dispatcher(inContext);
            WorkAssignment workAssignment = dispatcher.dispatchContainer(inChe.getNaturalKey(),
                                                                         inContainer.getNaturalKey());
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Dispatched %s",
                                          workAssignment.toLogString()));
            }
        } catch (Exception e) {
            String message =
                    String.format("Error handling container dispatch message for %s and %s",
                                  inContainer.toLogString(),
                                  inChe.toLogString());
            handleDispatchExecutionException(e, message, XmlRdtErrorCode.CANNOT_DISPATCH_CONTAINER, inContainer.getNaturalKey(), false);
        }
    }


    /**
     * Logs the exception, then rethrows it unchanged when it is already an
     * XmlRdtStateTransitionException. Anything else is wrapped in a new state exception whose
     * error carries the given code, the natural key's string form and the cause's message. The
     * cause is the exception's own cause when it has one. For example, a RuntimeException wrapping
     * an SQLException reports the SQLException and its message.
     */
    private void handleDispatchExecutionException(@NotNull Exception inException,
                                                  @NotNull String inDescription,
                                                  @NotNull XmlRdtErrorCode inErrorCode,
                                                  @NotNull AbstractNaturalKey inNaturalKey,
                                                  boolean inUserError)
            throws XmlRdtStateTransitionException {
        Ecn4Util.logException(inException, inDescription, LOGGER);
        if (inException instanceof XmlRdtStateTransitionException) {
            throw (XmlRdtStateTransitionException) inException;
        }
        Throwable cause = (inException.getCause() != null) ? inException.getCause() : inException;
        throw new XmlRdtStateTransitionException(XmlRdtError.create(inErrorCode,
                                                                    cause,
                                                                    inNaturalKey.toString(),
                                                                    cause.getMessage()),
                                                 inUserError);
    }

    private static final Logger LOGGER = Logger.getLogger(DispatchRehandleStateTransitionEvent.class);

}
