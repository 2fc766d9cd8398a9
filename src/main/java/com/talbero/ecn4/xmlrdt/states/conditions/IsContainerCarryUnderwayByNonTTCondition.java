/*
 * Decides whether a lift transition should fire because a container named in the message is
 * already being carried by equipment that is not a terminal tractor. It requires a context and
 * message, checks the CHE fields, then walks the message's container IDs inside a single read
 * action. For each container it reads the active work instruction and its move stage. The first
 * container at or past CARRY_UNDERWAY whose carry CHE is missing or not a TT makes the result
 * true. An unknown container, or one without a work instruction, stops the walk with false.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.base.Joiner;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Checks if the container being lifted is orchestrated to be carry underway by *a non tt* container handler
 */
public class IsContainerCarryUnderwayByNonTTCondition extends AbstractStateTransitionCondition {

    private static final Logger LOGGER = Logger.getLogger(IsContainerCarryUnderwayByNonTTCondition.class);

    /**
     * Check that at least one of the containers on the message is carry underway by a non TT (eg., by a Lift truck)
     */
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

        // A missing context or message is a wiring error and throws, while missing CHE data below
        // is a message problem that only returns false.
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        XmlRdtChe xmlChe = message.getChe();
        final CheNaturalKey cheName = message.getCheName();
        if (xmlChe == null || cheName == null) {
            LOGGER.error("lift message did not contain CHE element");
            return false;
        }


        // With no container IDs in the message there is nothing to check, so the lift is treated
        // as not carried.
        final List<ContainerNaturalKey> containerKeys = message.getContainerIds();

        if (containerKeys.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Standard PDS Lift message for %s does not contain the container ID. Assuming it is not carry underway before lift.", cheName));
            }
            return false;
        }

        // Both handlers are built from the same context the read action runs with and are captured
        // by run.
        final ContainerHandler containerHandler = new ContainerHandler(context);
        final CheHandler cheHandler = new CheHandler(context);

        // check that the container is not carryunderway
        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(context) {

            @Override
            protected void run(ActionResult<Boolean> inResult) {

                // Containers are checked in message order, and the first decisive one ends the
                // loop: with keys A and B where A is unknown, B is never checked and the result is
                // false.
                for (ContainerNaturalKey naturalKey : containerKeys) {
                    // check the assigned moveStage
                    Container container = containerHandler.getContainerByNaturalKey(naturalKey);
                    if (container == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("container %s not found", naturalKey));
                        }
                        inResult.setResultValue(false);
                        return;
                    }
                    // Uses the active work instruction; a container with none is logged as an
                    // error and stops the walk with false.
                    final WorkInstruction workInstruction = container.getActiveWorkInstruction(context);
                    if (workInstruction == null) {
                        LOGGER.error(String.format("container %s has no WI", naturalKey));
                        inResult.setResultValue(false);
                        return;
                    }

                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                    assert moveStage != null;

                    // Containers at a stage before CARRY_UNDERWAY are skipped and the loop goes on
                    // to the next key.
                    if (moveStage.isAfterOrEqual(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
                        Long carryCheId = workExecution.getCarryCheId();

                        // check if a CHE is a TT
                        Che carryChe = cheHandler.getCheByCheID(carryCheId);

                        // A carry-underway container with no resolvable carry CHE is counted as
                        // carried by a non-TT, which makes the result true.
                        if (carryChe == null) {
                            LOGGER.error(String.format("%s is carry underway but no che is carry che", naturalKey));
                            inResult.setResultValue(true);
                            return;
                        }
                        // A TT carrier lets the loop continue; only a carrier of another kind
                        // returns true.
                        if (!CheKind.isTT(carryChe.getCheKind())) {
                            LOGGER.error(String.format("cannot dispatch to container %s, already carryunderway by che %s", naturalKey, carryChe.toLogString()));
                            inResult.setResultValue(true);
                            return;
                        }
                    }
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s is NOT carry underway by a non TT ", Joiner.on(", ").join(containerKeys)));
                }
                // Reached only when every container was found, had a work instruction, and was
                // either before carry underway or carried by a TT.
                inResult.setResultValue(false);
            }

        };

        ActionResult<Boolean> actionResult = readAction.execute();
        // Surfaces any exception the action recorded before its value is read.
        actionResult.throwExceptionIfExists();
        Boolean result = actionResult.getResultValue();
        // An unset value counts as not carried, so the transition does not fire.
        return result != null ? result : false;
    }
}
