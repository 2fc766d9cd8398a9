/*
 * Decides whether a CHE is lifting a container other than the one it was dispatched to, where the
 * lifted container has its own active work instruction. accept takes the context and message from
 * the state context and checks that the message has a CHE and at least one position. It then runs
 * a read action that follows the Che to its current work assignment, first work instruction and
 * that instruction's container. It resolves the container at the first reported position through
 * getContainerFromSlot, a second nested read action, and compares the two by key.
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
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IsNotLiftingDispatchedContainerCondition extends AbstractStateTransitionCondition {

    @SuppressWarnings("FeatureEnvy")
    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                          @NotNull final IStateContext inStateContext) {
        // A missing CONTEXT or MESSAGE attribute is thrown as IllegalArgumentException, while
        // every later gap in the data just answers false.
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        final XmlRdtChe xmlChe = message.getChe();
        final CheNaturalKey cheName = message.getCheName();
        // Without the CHE element or its name there is nothing to look up, so the transition is
        // refused rather than failed.
        if (xmlChe == null || cheName == null) {
            LOGGER.error("lift message does not have CHE element");
            return false;
        }
        final List<XmlRdtPosition> xmlRdtPositions = xmlChe.getPositions();
        // Only the first position is used below, but an empty list means no slot can be resolved
        // at all.
        if (xmlRdtPositions.isEmpty()) {
            LOGGER.error("lift message does not have position elements");
            return false;
        }

        final CheHandler cheHandler = new CheHandler(context);
        // The closure captures cheName, context, xmlRdtPositions and cheHandler, and every exit
        // path sets a Boolean on inResult before returning.
        final AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(context) {
            @Override
            protected void run(final ActionResult<Boolean> inResult) {
                final Che che = cheHandler.getCheByNaturalKey(cheName);
                if (che == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("...unable to find Che by CheName >%s<", cheName));
                    }
                    inResult.setResultValue(false);
                    return;
                }
                final WorkAssignment workAssignment = che.getCurrentWorkAssignment(context);
                if (workAssignment == null) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("No work assignment found for the Che > %s",
                                che.getFullName()));
                    }
                    inResult.setResultValue(false);
                    return;
                }
                final List<WorkInstruction> workInstructions = DomainObjectHandler.replicate(
                        workAssignment.getWorkInstructions(context), 0);
                if (workInstructions.isEmpty()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("No work instructions found for the Che > %s",
                                che.getFullName()));
                    }
                    inResult.setResultValue(false);
                    return;
                }
                // Only the first reported position and the first work instruction are compared;
                // any further positions or instructions are ignored.
                final XmlRdtPosition xmlRdtPosition = xmlRdtPositions.get(0);
                final WorkInstruction workInstruction = workInstructions.get(0);
                final Container container = workInstruction.getContainer();
                if (container == null) {
                    LOGGER.error("WI container not found....");
                    inResult.setResultValue(false);
                    return;
                }
                final String pdsLocSlot = xmlRdtPosition.getPositionName();
                // A null, empty or whitespace-only position name gives false before any slot
                // lookup is tried.
                if(StringUtils.isBlank(pdsLocSlot)){
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("lift message does not have position value "));
                    }
                    inResult.setResultValue(false);
                    return;
                }
                // getContainerFromSlot returns null both for an empty slot and for a slot holding
                // several containers, so both cases end here as false.
                final Container liftedContainer = getContainerFromSlot(pdsLocSlot, context);
                if(liftedContainer == null){
                    LOGGER.error(String.format("unable to resolve container from slot %s ", pdsLocSlot));
                    inResult.setResultValue(false);
                    return;
                }
                // A match by key means the lift is the dispatched container, so the condition is
                // false.
                if (container.equalsByKey(liftedContainer)) {
                    inResult.setResultValue(false);
                } else {
                    // A different container counts only if it has an active work instruction
                    // itself: dispatched A with lifted B that has an active WI gives true, and B
                    // with none gives false.
                    final WorkInstruction activeWorkInstruction = liftedContainer.getActiveWorkInstruction(context);
                    if(activeWorkInstruction != null){
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format(
                                    "Lift Container: %s is different from dispatched container: %s ",
                                    liftedContainer.getEquipmentId(), container.getEquipmentId()));
                        }
                        inResult.setResultValue(true);
                    }else{
                        inResult.setResultValue(false);
                    }
                }
            }
        };
        // throwExceptionIfExists rethrows whatever the action captured, so a failed lookup
        // propagates. Because run sets a value on every path, unboxing getResultValue has a value
        // to work with.
        final ActionResult<Boolean> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    /**
     * Resolves a location slot name to the single container in it, or null.
     */
    @Nullable
    private Container getContainerFromSlot(@NotNull final String inPosition, @NotNull final IEcn4Context inContext) {
        final AbstractReadAction<Container> action = new AbstractReadAction<Container>(inContext) {
            @Override
            protected void run(@NotNull final ActionResult<Container> inResult) {
                final ContainerHandler containerHandler = new ContainerHandler(inContext);
                final List<Container> containersInSlot = containerHandler.getContainerListFromLocSlot(inPosition, inContext);
                // Zero containers gives null. More than one logs a warning and also gives null, so
                // an ambiguous slot is treated like an empty one. Exactly one gives that
                // container.
                if(containersInSlot.isEmpty()){
                    inResult.setResultValue(null);
                }else if(containersInSlot.size() > 1){
                    LOGGER.warn(String.format("More than one container found in %s", inPosition));
                    inResult.setResultValue(null);
                }else{
                    inResult.setResultValue(containersInSlot.get(0));
                }
            }
        };
        final ActionResult<Container> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    private static final Logger LOGGER = Logger.getLogger(IsNotLiftingDispatchedContainerCondition.class);
}
