/*
 * Shared postProcess for decking post events. It reads the context, message and che key from the
 * state context and decks the rehandled containers recorded for that che, unless the message
 * carries TBD unit ids. Container and che data come from getDispatchedCheData. The list passed to
 * the abstract performDecking is either the two containers already given, or what
 * addTwinContainerToListBeforeDecking builds from the first one and its twin. A missing context,
 * message or che attribute ends the transition with IllegalArgumentException before anything is
 * read.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class AbstractRequestGeneralDeckingPostEvent extends AbstractPostEvent {

    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {
        IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if(context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if(message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }
        CheNaturalKey cheNaturalKey = (CheNaturalKey)inStateContext.getAttribute(StateAttributeKey.CHE_ID);
        if(cheNaturalKey == null) {
            throw new IllegalArgumentException("State context does not have a valid CHE attribute");
        }

        // Any TBD unit id in the message means no bin is decked, so the method returns before any
        // container is loaded.
        List<TbdUnitNaturalKey> tbdNaturalKeys = message.getTbdUnitIds();
        if (!tbdNaturalKeys.isEmpty()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Detected TBDs " + tbdNaturalKeys.toString() + " not a need to deck bin");
            }
            return;
        }

        // The rehandled container keys are read as a state attribute stored for this che; a null
        // or empty list only logs at trace level and skips decking.
        List<ContainerNaturalKey> containerNaturalKeys = (List<ContainerNaturalKey>)XmlRdtHelper.getStateAttribute(cheNaturalKey, StateAttributeKey.REHANDLED_CONTAINER_IDS, context);
        if (containerNaturalKeys != null && !containerNaturalKeys.isEmpty()) {

            TripleValue<List<Container>, Che, List<WorkInstruction>> returnValue = getDispatchedCheData(context, cheNaturalKey, containerNaturalKeys);
            // A null triple is not treated as an error: it is logged at debug level and decking is
            // skipped.
            if(returnValue == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Job Accept action with no Dispached data");
                }
                return;
            }

            List<Container> containers = returnValue.getFirst();
            if(containers == null) {
                LOGGER.error("unknown container from dispatch");
                throw new IllegalArgumentException("unknown container from PDS message");
            }

            Che che = returnValue.getSecond();
            if(che == null) {
                LOGGER.error("unknown che from message");
                throw new IllegalArgumentException("unknown container from PDS message");
            }

            // Unless two containers are already given, look for a twin container to deck along with the first one
            List<Container> containersToDeck = containers.size() == 2 ? null : addTwinContainerToListBeforeDecking(containers, che, context);
            // Example: one rehandled container whose next work instruction has a twin gives two
            // containers to deck. Three given containers give only the first plus any twin. If the
            // helper returns null, the loaded list is decked unchanged.
            performDecking(che, containersToDeck == null ? containers : containersToDeck, context);

        } else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Job Accept action with no containers");
            }
        }
    }

    /**
     * Implementations do the actual decking of inContainers by inChe; this class only decides
     * which containers are passed and when the call happens.
     */
    protected abstract void performDecking(@NotNull Che inChe, @NotNull List<Container> inContainers, @NotNull IEcn4Context inContext);

    private static final Logger LOGGER = Logger.getLogger(AbstractRequestGeneralDeckingPostEvent.class);
}
