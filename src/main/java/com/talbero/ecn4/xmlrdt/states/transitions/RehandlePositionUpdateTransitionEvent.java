/*
 * Handles a rehandle position update for the CHE named in the request message. It takes the
 * CONTEXT and MESSAGE request attributes and the message's CHE name, and throws
 * IllegalArgumentException if any of them is null. Inside a read action it looks up that CHE's
 * inventoried containers and returns the natural key of the first one. When a key comes back, it
 * is stored as the CHE's REHANDLED_CONTAINER_IDS state attribute. Separately, a LIFT action in the
 * message is recorded through XmlRdtHelper as a lifted rehandle for this CHE.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Transition event run on a rehandle position update; it adds the rehandle bookkeeping to
 * AbstractPositionUpdateTransitionEvent.
 */
public final class RehandlePositionUpdateTransitionEvent extends
                                                   AbstractPositionUpdateTransitionEvent {

    /**
     * The container lookup must run before the LIFT check, but the LIFT registration does not
     * depend on whether that lookup produced a key.
     */
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull final StateId inTo, @NotNull IStateContext inStateContext) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing RehandlePositionUpdate transition action from [%s] to"
                                               + " [%s]", inFrom, inTo));
        }

        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("Message does not have a valid Che attribute");
        }


        // Read action that resolves the CHE and returns the key of its first inventoried
        // container. Its failure paths record an XmlRdtException on the result instead of
        // throwing, and perform never inspects that exception.
        AbstractAction<ContainerNaturalKey> positionUpdateAction = new AbstractReadAction<ContainerNaturalKey>(context) {
            @Override
            protected void run(ActionResult<ContainerNaturalKey> inResult) {
                CheHandler cheHandler = new CheHandler(context);
                Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null) {
                    inResult.setException(new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName)));
                    return;
                }
                // An empty list is reported as CHE_HANDLE_ZERO_CONTAINERS, and no result value is
                // set.
                List<Container> containers = cheHandler.getInventoriedContainer(che);
                if (containers.isEmpty()) {
                    inResult.setException(new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.CHE_HANDLE_ZERO_CONTAINERS, null)));
                    return;
                }
                // Only the first inventoried container is used
                Container firstContainer = containers.get(0);
                inResult.setResultValue(firstContainer.getNaturalKey());
            }
        };

        // Only the result value is read here; UNKNOWN_CHE and zero-container outcomes set no
        // value, so the attribute update below is skipped for them.
        ActionResult<ContainerNaturalKey> actionResult = positionUpdateAction.execute();
        ContainerNaturalKey currentRehandleContainerKey = actionResult.getResultValue();
        //Keep track of the rehandled container
        if (currentRehandleContainerKey != null) {
            // The attribute is written as a one-element collection, replacing whatever collection
            // was stored before rather than appending to it.
            Collection<ContainerNaturalKey> containerNaturalKeys = Collections.singletonList(currentRehandleContainerKey);
            XmlRdtHelper.setStateAttribute(cheName, StateAttributeKey.REHANDLED_CONTAINER_IDS, containerNaturalKeys, context);
        }
        XmlRdtActionType rdtActionType = message.getActionEnum();
        // When assertions are disabled, a null action cannot fail here, because LIFT.equals(null)
        // is false and the LIFT branch is simply skipped.
        assert (rdtActionType != null);
        // If the operator performs a lift after rehandle, register this fact in XmlRdtHelper
        if (XmlRdtActionType.LIFT.equals(rdtActionType)) {
            XmlRdtHelper.setLiftedRehandleMessage(cheName, inStateContext, context);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RehandlePositionUpdateTransitionEvent.class);
}
