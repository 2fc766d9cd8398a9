/*
 * Swaps a work instruction's empty delivery onto a container the CHE chose, then dispatches the
 * CHE. perform reads the context and message from the state context's request attributes. It then
 * runs a read action that loads three things: the work instruction held under the CHE's
 * SWAP_WI_KEY_HOLDER state attribute, the CHE itself and the chosen container. Next,
 * SwapOperations checks and performs the swap, and a shared DispatchStateTransitionEvent carries
 * out the state change. Finally, a user message is raised if the container changed and the key
 * holder attribute is cleared; any failing step throws, so no later step runs.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.TripleNotNullableValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps one DispatchStateTransitionEvent per instance and delegates the actual state change to it
 * after the swap has succeeded.
 */
public class SelectEmptyDispatchStateTransitionEvent extends AbstractStateTransitionEvent {

    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
            throws XmlRdtStateTransitionException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing Select Empty and Dispatch transition action from [%s] to [%s]",
                    inFrom, inTo));
        }

        // Both request attributes are required; a missing one is treated as a caller error and
        // raises IllegalArgumentException rather than an XmlRdtStateTransitionException.
        IEcn4Context context = (IEcn4Context) inStateContext
                .getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException(
                    "State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext
                .getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException(
                    "State context does not have a valid MESSAGE attribute");
        }

        //validate

        TripleNotNullableValue<WorkInstruction, Container, Che> resultValues = validatePreConditionsAndGetData(message, context);
        // The CHE, the third member of the triple, is loaded only so that its existence is
        // validated; perform itself uses just the work instruction and the container.
        WorkInstruction workInstruction = resultValues.getFirst();
        // The order of the next three steps matters. The swap runs before the dispatch transition,
        // so a rejected or failed swap leaves the state unchanged. The SWAP_WI_KEY_HOLDER
        // attribute is cleared only after both have succeeded, so it is still present if either
        // throws.
        Container selectedContainer = resultValues.getSecond();

        //SWAP
        swapEmptyDelivery(workInstruction, selectedContainer, context);

        //Transition
        performTransition(inFrom, inTo, inStateContext);

        //userMessage and clearAttribute
        setUserMessageAndClearAttribute(workInstruction, selectedContainer,inStateContext);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed Select Empty and Dispatch transition action from [%s] to [%s]",
                    inFrom, inTo));
        }
    }


    /*
    * Perform pre conditions and return workInstruction, container and che.
    */
    @NotNull
    protected TripleNotNullableValue<WorkInstruction, Container, Che> validatePreConditionsAndGetData(
            @NotNull XmlRdtMessageWrapper inMessageWrapper,@NotNull final IEcn4Context inContext) throws XmlRdtStateTransitionException {

        // The CHE name is both the key for the state attribute read below and the key for the CHE
        // lookup inside the read action.
        final CheNaturalKey cheName = inMessageWrapper.getCheName();

        // May be null; the read action then resolves the container from the CHE's PDS data instead
        // of looking it up by natural key.
        final ContainerNaturalKey containerNaturalKey = inMessageWrapper.getFirstContainerId();
        // The unchecked cast expects a work-instruction key holder under SWAP_WI_KEY_HOLDER for
        // this CHE; the same attribute is removed in setUserMessageAndClearAttribute after a
        // successful transition.
        final IKeyHolder<WorkInstruction> workInstructionKeyHolder =
                (IKeyHolder<WorkInstruction>) XmlRdtHelper.getStateAttribute(cheName, StateAttributeKey.SWAP_WI_KEY_HOLDER, inContext);

        // Created outside the read action and captured by it; it is used only on the path where no
        // container key was sent.
        final EcOperations ecOperations = new EcOperations(inContext);

        // All lookups run inside one read action and each failure throws from run. The checks go
        // in the order work instruction, CHE, container, TIP position, so the first failing check
        // decides which error code the caller sees.
        AbstractAction<TripleNotNullableValue<WorkInstruction, Container, Che>> readAction =  new AbstractReadAction<TripleNotNullableValue<WorkInstruction, Container, Che>>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<TripleNotNullableValue<WorkInstruction, Container, Che>> inResult)
                    throws XmlRdtStateTransitionException {

                WorkInstruction workInstruction = new WorkInstructionHandler(inContext).get(workInstructionKeyHolder);
                if (workInstruction == null) {
                    XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_WORKINSTRUCTION, null, workInstructionKeyHolder);
                    throw new XmlRdtStateTransitionException(xmlRdtError, true);
                }

                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null) {
                    XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName);
                    throw new XmlRdtStateTransitionException(xmlRdtError, true);
                }

                ContainerHandler containerHandler = new ContainerHandler(inContext);
                Container firstContainer;
                // A partial natural key may match several containers; get(0) is reached only after
                // doUniqueContainerValidation has returned for that list.
                if (containerNaturalKey != null) {
                    List<Container> matchingContainers = containerHandler.getContainersByPartialNaturalKey(containerNaturalKey);
                    containerHandler.doUniqueContainerValidation(matchingContainers, containerNaturalKey);
                    firstContainer = matchingContainers.get(0);
                } else {
                    XmlRdtChe xmlChe = inMessageWrapper.getChe();
                    firstContainer = ecOperations.resolveContainerFromPDS(xmlChe);
                }
                // Guards the container from either path before its position is read.
                if (firstContainer == null) {
                    XmlRdtError xmlrdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CONTAINER, null, containerNaturalKey);
                    throw new XmlRdtStateTransitionException(xmlrdtError, true);
                }
                ContainerPosition containerPosition = firstContainer.getContainerPosition();
                // A container whose position is a TIP cannot take a swapped empty delivery, so the
                // transition is rejected with CANNOT_SWAP_EMPTY_DELIVERY_IN_TIP.
                if (containerPosition.isTIP(inContext)) {
                    XmlRdtError xmlrdtError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_SWAP_EMPTY_DELIVERY_IN_TIP, null, containerNaturalKey);
                    throw new XmlRdtStateTransitionException(xmlrdtError, true);
                }

                // The triple holds the replicate(0) results of each entity rather than the
                // instances the handlers returned; these are what leave the read action and reach
                // the swap and the message step.
                TripleNotNullableValue<WorkInstruction, Container, Che> tripleNotNullableValue = new TripleNotNullableValue<WorkInstruction, Container, Che>(
                        (WorkInstruction) workInstruction.replicate(0), (Container) firstContainer.replicate(0), (Che) che.replicate(0));
                inResult.setResultValue(tripleNotNullableValue);
            }
        };

        // throwExceptionIfExists is called before getResultValue, so a failure recorded by the
        // action is raised here and the result is read only after that check.
        ActionResult<TripleNotNullableValue<WorkInstruction, Container, Che>> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        TripleNotNullableValue<WorkInstruction, Container, Che> resultValues = actionResult.getResultValue();

        return resultValues;
    }


    /*
    * Perform swap and throw exceptions if any validation error occurs.
    */
    private void swapEmptyDelivery(@NotNull WorkInstruction inWorkInstruction, @NotNull Container inSelectedContainer, @NotNull IEcn4Context inContext) throws XmlRdtStateTransitionException {
        // Both the check and the swap report problems as a returned XmlRdtError instead of
        // throwing; each non-null error becomes an XmlRdtStateTransitionException. A failed check
        // therefore stops before swapEmptyDelivery is ever called.
        SwapOperations swpOperations = new SwapOperations(inContext);

        XmlRdtError swappableValidationError = swpOperations.checkSwapEmptyDelivery(inWorkInstruction, inSelectedContainer, inContext);
        if (swappableValidationError != null) {
            throw new XmlRdtStateTransitionException(swappableValidationError, true);
        }
        XmlRdtError swappableError = swpOperations.swapEmptyDelivery(inWorkInstruction, inSelectedContainer, inContext);
        if (swappableError != null) {
            throw new XmlRdtStateTransitionException(swappableError, true);
        }
    }

    /*
    * Transition to Destination State.
    */
    private void performTransition(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws XmlRdtStateTransitionException {
        // Reuses the dispatch event's behaviour with the same from state, to state and state
        // context that this event received.
        _dispatchStateTransition.perform(inFrom, inTo, inStateContext);
    }

    /**
    * Remove the swap work instruction attribute from the state.
    * The container message is set only if the expected container and swapped container are different.
    */
    private void setUserMessageAndClearAttribute(@NotNull WorkInstruction inWorkInstruction, @NotNull
                                                 Container inSelectedContainer,
                                                 @NotNull IStateContext inStateContext) {

        // Context and message are read again from the state context rather than passed in from
        // perform, with the same IllegalArgumentException checks.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException(
                    "State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext
                .getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException(
                    "State context does not have a valid MESSAGE attribute");
        }


        // Compares the containers by key unit. If the work instruction's container is A and the
        // selected one is B, a SWAPPED_EMPTY_DELIVERY message naming B and the work instruction
        // summary is set twice: as the CHE's user message and as the CONTAINER_MESSAGE state
        // attribute. If the selected container is A itself, neither is set.
        if (!inWorkInstruction.getContainer().equalsByKeyUnit(inSelectedContainer)) {
            XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.SWAPPED_EMPTY_DELIVERY,
                    null, inSelectedContainer.getNaturalKey(), inWorkInstruction.toSummaryString());
            XmlRdtHelper.setUserMessage(message.getCheName(), xmlRdtUserMessage, context);
            inStateContext.setAttribute(StateAttributeKey.CONTAINER_MESSAGE, xmlRdtUserMessage);
        }

        // Runs whether or not a message was set above.
        XmlRdtHelper.clearStateAttribute(message.getCheName(), StateAttributeKey.SWAP_WI_KEY_HOLDER, context);
    }


    /**
     * Created once per instance; performTransition uses it for the state change after a successful
     * swap.
     */
    private final DispatchStateTransitionEvent _dispatchStateTransition = new DispatchStateTransitionEvent();

    private static final Logger    LOGGER = Logger.getLogger(SelectEmptyDispatchStateTransitionEvent.class);
}
