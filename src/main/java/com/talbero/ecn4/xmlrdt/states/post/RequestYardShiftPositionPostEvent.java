/*
 * Yard-shift form of the general decking post event: postProcess hands the whole transition to the
 * superclass, and performDecking overrides the decking step so that each container is rehandled
 * through ExpertDeckingHelper.performReHandleDecking for the given CHE.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.standardmessage.impl.ExpertDeckingHelper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Post Event for requesting yard location for Yard Shift transaction.
 */
public class RequestYardShiftPositionPostEvent extends AbstractRequestGeneralDeckingPostEvent {

    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {

        // No yard-shift specific work is added around the superclass call, and any
        // StateMachineException it throws propagates unchanged.
        super.postProcess(inFrom, inTo, inStateContext);

    }

    @Override
    protected void performDecking(@NotNull Che inChe, @NotNull List<Container> inContainersToDeck, @NotNull IEcn4Context inContext) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Performing Rehandle on Decking,,, inside RequestYardShiftPositionPostEvent");
        }

        // Containers are rehandled one at a time in list order; an empty list logs the info line
        // and does nothing else.
        for (Container container: inContainersToDeck) {

            if (LOGGER.isTraceEnabled()){
                LOGGER.trace(String.format(" Che %s is Performing rehandle on decking for container %s",
                    inChe.toLogString(), container.toLogString()));
            }
            ExpertDeckingHelper.performReHandleDecking(container, inChe, inContext, LOGGER);
        }
    }

    private static final Logger LOGGER = Logger.getLogger(RequestYardShiftPositionPostEvent.class);
}
