/*
 * Accepts a lift transition when the lifted location holds no container. Any CHE position whose
 * name fully matches EcOperations.NO_SLOT_PATTERN rejects at once. Otherwise the first position of
 * the message's CHE element is looked up through ContainerHandler inside a read action, and the
 * condition holds only if that slot returns an empty container list. Missing CONTEXT or MESSAGE
 * attributes throw IllegalArgumentException, while a missing CHE element or CHE name is logged and
 * gives false.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class NoContainerLiftCondition extends AbstractStateTransitionCondition {
    @Override
    public boolean accept(@NotNull StateId inFrom,
                          @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext) {
        final IEcn4Context context =
                inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException(
                    "inStateContext does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException(
                    "inStateContext does not have a valid MESSAGE attribute"
            );
        }

        // This list is used twice: a no-slot match rejects here, and if the list is empty the read
        // action later throws.
        List<XmlRdtPosition> chePositions = message.getChePositions();
        // a position matching the no-slot pattern rejects the condition
        for (XmlRdtPosition position : chePositions) {
            final Matcher m =
                    EcOperations.NO_SLOT_PATTERN.matcher(position.getPositionName());
            if (m.matches()) {
                return false;
            }
        }

        final XmlRdtChe xmlChe = message.getChe();
        final CheNaturalKey cheName = message.getCheName();

        if (xmlChe != null && cheName != null) {
            final List<XmlRdtPosition> xmlRdtPositions = xmlChe.getPositions();
            // An empty position list on the CHE element is rejected before the action runs, so
            // get(0) inside run always has an element to read.
            if (xmlRdtPositions.isEmpty()) {
                LOGGER.error("lift message did not contain position elements");
                return false;
            }

            // Locals used inside run are final because the anonymous action captures them.
            final ContainerHandler containerHandler = new ContainerHandler(context);
            final AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(context) {
                @Override
                protected void run(ActionResult<Boolean> inResult) throws XmlRdtStateTransitionException {
                    final XmlRdtPosition xmlRdtPosition = xmlRdtPositions.get(0);
                    // get container in location
                    final String positionName = xmlRdtPosition.getPositionName();
                    // The container query runs before the chePositions check, so the lookup
                    // happens even when the action then throws.
                    List<Container> containers = containerHandler.getContainerListFromLocSlot(positionName, context);
                    // without a CHE position the lifted container cannot be determined
                    if (chePositions.isEmpty()) {
                        LOGGER.error(String.format("PDS lift on %s has null position", cheName));
                        XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.CANNOT_DETERMINE_LIFTED, null);
                        throw new XmlRdtStateTransitionException(xmlRdtUserMessage, true);
                    }
                    else {
                        // check if the location holds no container
                        if (containers.isEmpty()) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Found Empty containers for lift of  %s has null position", cheName));
                            }
                            inResult.setResultValue(true);
                            return;
                        }
                        else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("did not find  Empty containers for lift of  %s has null position", cheName));
                            }
                            inResult.setResultValue(false);
                            return;
                        }
                    }
                }
            };
            ActionResult<Boolean> actionResult = readAction.execute();
            actionResult.throwExceptionIfExists();
            // The result is the Boolean that run stored, unboxed on return.
            return actionResult.getResultValue();
        }
        else {
            // This is reached when either getChe() or getCheName() returned null; the method then
            // returns false.
            LOGGER.error("lift message did not contain CHE element");
        }
        return false;
    }

    private static final Logger LOGGER = Logger.getLogger(NoContainerLiftCondition.class);
}
