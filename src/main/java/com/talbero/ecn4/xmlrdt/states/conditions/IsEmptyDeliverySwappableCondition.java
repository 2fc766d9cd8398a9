/*
 * Decides whether a state transition may go ahead by checking that the empty delivery for the
 * message's first container can be swapped. accept takes the context and the message from the
 * request attributes. checkEmptySwapDelivery then loads the CHE, the uniquely matching container
 * and that container's next work instruction inside a read action, and returns them as a triple.
 * Outside the read action, SwapOperations checks the swap. When it reports an error, the container
 * key is stored on the CHE as a rehandled-container state attribute and the error becomes the
 * CHE's user message before false is returned.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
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
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsEmptyDeliverySwappableCondition extends AbstractStateTransitionCondition{
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        // The from and to state ids play no part; the outcome depends only on the request
        // attributes and the loaded data.
        return isContainerSwappable(inStateContext);
    }

    private boolean isContainerSwappable(@NotNull IStateContext inStateContext) {
        // Both request attributes are required, and a missing one fails fast with
        // IllegalArgumentException rather than producing a false result.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // We need a valid che name.
        CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("CHE Name missing from MESSAGE");
        }

        // The container key is passed on unchecked here; whatever the container lookup does with
        // it decides the outcome.
        ContainerNaturalKey containerNaturalKey = message.getFirstContainerId();
        return checkEmptySwapDelivery(context, cheName, containerNaturalKey);
    }

    /**
     * Throws the read action's error (unknown CHE, no unique container, no next work instruction);
     * returns false when the swap check reports an error; a rejection also records the container
     * as rehandled and shows the error to the CHE user.
     */
    public boolean checkEmptySwapDelivery(final IEcn4Context inContext, final CheNaturalKey inCheName, final ContainerNaturalKey inContainerNaturalKey) {
        // The loading runs in run() so it happens within the read action that execute() drives;
        // errors thrown there are collected in the ActionResult rather than escaping directly.
        AbstractAction<TripleValue<Che, WorkInstruction, Container>> readAction = new AbstractReadAction<TripleValue<Che, WorkInstruction, Container>>(inContext) {
            @Override
            protected void run(ActionResult<TripleValue<Che, WorkInstruction, Container>> inResult) throws XmlRdtStateTransitionException {
                // Load the CHE.
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheName);
                if (che == null) {
                    XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheName);
                    throw new XmlRdtStateTransitionException(xmlRdtError, true);
                }

                ContainerHandler containerHandler = new ContainerHandler(inContext);
                List<Container> matchingContainers = containerHandler.getContainersByPartialNaturalKey(inContainerNaturalKey);
                containerHandler.doUniqueContainerValidation(matchingContainers, inContainerNaturalKey);
                // get(0) assumes the match list is not empty; an empty list at this point would
                // raise IndexOutOfBoundsException.
                Container firstContainer = matchingContainers.get(0);
                WorkInstruction workInstruction = firstContainer.getNextWorkInstruction(inContext);

                if (workInstruction == null) {
                    XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_WORKINSTRUCTION, null);
                    throw new XmlRdtStateTransitionException(xmlRdtError);
                }

                // Set the return value.
                TripleValue<Che, WorkInstruction, Container> result = new TripleValue<>((Che)che.replicate(0), (WorkInstruction) workInstruction.replicate(0), (Container) firstContainer.replicate(0));
                inResult.setResultValue(result);
            }
        };

        ActionResult<TripleValue<Che, WorkInstruction, Container>> actionResult = readAction.execute();
        // This must run before getResultValue, so that a failed read surfaces its exception
        // instead of leaving a missing result to be unpacked.
        actionResult.throwExceptionIfExists();
        TripleValue<Che, WorkInstruction, Container> result = actionResult.getResultValue();
        Che che = result.getFirst();
        WorkInstruction workInstruction = result.getSecond();
        Container container = result.getThird();
        // The assert only runs when assertions are enabled with -ea; otherwise a null CHE would
        // surface at getNaturalKey below.
        assert che != null;

        // run() throws when the work instruction is null, so this false branch is taken only when
        // the triple itself came back holding nulls.
        if(container != null && workInstruction != null) {
            // Check whether the empty delivery can be swapped.
            SwapOperations swpOperations = new SwapOperations(inContext);
            XmlRdtError swappableError = swpOperations.checkSwapEmptyDelivery(workInstruction, container, inContext);
            if(swappableError != null) {
                Collection<ContainerNaturalKey> containerNaturalKeys = Collections.singletonList(container.getNaturalKey());
                // The rehandled key is recorded under the CHE's natural key before the user
                // message is set, so both are stored whenever the transition is refused.
                XmlRdtHelper.setStateAttribute(che.getNaturalKey(), StateAttributeKey.REHANDLED_CONTAINER_IDS, containerNaturalKeys, inContext);
                XmlRdtHelper.setUserMessage(che.getNaturalKey(), swappableError,
                        inContext);
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    public Logger getLogger() {
        return LOGGER;
    }

    private static final Logger LOGGER = Logger.getLogger(IsEmptyDeliverySwappableCondition.class);
}
