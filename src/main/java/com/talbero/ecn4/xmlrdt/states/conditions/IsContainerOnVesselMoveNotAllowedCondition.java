/*
 * Decides whether a lift transition should fire because lifting a container off a vessel is not
 * allowed; a true result blocks the lift. Inside one read action it first lets the lift through
 * when the VS_LOAD shared parameter is set or the lifting CHE's kind is WSVGC. Otherwise it checks
 * each container ID from the message, skipping any it cannot find or that is not in a vessel
 * location. It blocks on the first vessel container whose next work instruction is missing or
 * still PLANNED. Unlike the carry-underway check, an unset result defaults to blocking.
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
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.SharedParameterHandler;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Checks if the container being lifted is on a vessel,
 * but unloading vessel itself is not allowed.
 * <p/>
 * Lifts from the vessel are blocked when the container has no WI or its move stage is still planned,
 * unless the VSLOAD parameter is set or the CHE is a WSVGC.
 * <p/>
 * ONE LINER: to disallow unloading vessel lifts
 */
public class IsContainerOnVesselMoveNotAllowedCondition extends AbstractStateTransitionCondition {



    /**
     * Context and message are mandatory and throw when absent; a message lacking CHE data or
     * container IDs returns false, which lets the lift proceed.
     */
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {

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
        // Both the XML CHE and its natural key must be present, because the key is used inside the
        // action to look up the CHE kind.
        if (xmlChe == null || cheName == null) {
            LOGGER.error("lift message did not contain CHE element");
            return false;
        }


        final List<ContainerNaturalKey> containerKeys = message.getContainerIds();

        // With no container IDs, nothing can be shown to sit on a vessel, so the lift is allowed.
        if (containerKeys.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Standard PDS Lift message for %s does not contain the container ID. Assuming it is not on vessel.", cheName));
            }
            return false;
        }

        final ContainerHandler containerHandler = new ContainerHandler(context);
        final CheHandler cheHandler = new CheHandler(context);

        // check whether lifting the containers from the vessel is allowed
        AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(context) {

            @Override
            protected void run(ActionResult<Boolean> inResult) {

                // The parameter is read inside the action on every call, so a change to VS_LOAD
                // applies to the next message.
                SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(context);
                boolean vsLoad = sharedParameterHandler.getEcParameterAsBoolean(EcParameter.VS_LOAD);

                // VS_LOAD overrides every later check: with it on, even a planned container on a
                // vessel may be lifted.
                if (vsLoad) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("VSLOAD true allowing lift of planned container %s on vessel", containerKeys.toString()));
                    }
                    inResult.setResultValue(false);
                    return;
                }

                //VSLOAD is false, still allow for all WSVGC
                Che che = cheHandler.getCheByNaturalKey(cheName);
                // Unlike the checks made before the action, an unknown CHE here is thrown from
                // inside run rather than answered with false.
                if (che == null) {
                    throw new IllegalArgumentException("No che found with natural key >" + cheName + "<");
                }

                // WSVGC equipment is exempt from the vessel rule, whatever each container's plan.
                if (CheKind.WSVGC.equals(che.getCheKindEnum())) {

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("WSVGC is always allowed lift of container %s on vessel", containerKeys.toString()));
                    }

                    inResult.setResultValue(false);
                    return;
                }

                for (ContainerNaturalKey containerNaturalKey : containerKeys) {

                    // A lookup by partial key may match several containers; only the first match
                    // is examined, and no match skips the key rather than blocking.
                    List<Container> containerList = containerHandler.getContainersByPartialNaturalKey(containerNaturalKey);
                    Container container = containerList.isEmpty() ? null : containerList.get(0);

                    if (container == null) {

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("container %s not found", containerNaturalKey));
                        }
                        continue;
                    }

                    ContainerPosition position = container.getContainerPosition();
                    // Only containers whose position has the vessel location type are subject to
                    // the rule; containers in any other location are skipped.
                    if (!AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(position.getLocType())) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(String.format("container %s is not on vessel", containerNaturalKey));
                        }
                        continue;
                    }

                    // check the assigned moveStage
                    final WorkInstruction workInstruction = container.getNextWorkInstruction(context);
                    if (workInstruction == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Not allowing unplanned move from vessel: container %s has no WI", containerNaturalKey));
                        }
                        inResult.setResultValue(true);
                        return;
                    } else {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                        // Only PLANNED blocks; any other stage lets the loop go on to the next
                        // key. For example, with A on a vessel at PLANNED and B in the yard, A
                        // returns true before B is looked up.
                        if (WorkExecutionMoveStage.PLANNED.equals(moveStage)) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Disallow move %s on vessel, move stage is planned", containerNaturalKey));
                            }
                            inResult.setResultValue(true);
                            return;
                        }
                    }
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("By default %s is not on vessel and is allowed", Joiner.on(", ").join(containerKeys)));
                }

                // Reached when no key hit a blocking case, including when every key was unknown or
                // not on a vessel.
                inResult.setResultValue(false);
            }

        };

        ActionResult<Boolean> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        Boolean result = actionResult.getResultValue();
        // The default here is true, so an action that leaves no value blocks the lift.
        return result != null ? result : true;
    }

    private static final Logger LOGGER = Logger.getLogger(IsContainerOnVesselMoveNotAllowedCondition.class);
}
