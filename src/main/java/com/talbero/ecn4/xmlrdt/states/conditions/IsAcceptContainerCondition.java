/*
 * Decides whether the accept-container step applies to a message. accept returns false for any
 * action other than LIFT, for messages that already carry containers, and for messages without Che
 * positions. Otherwise it needs the confirmation condition to pass or the positions to lie on the
 * quay, and in either case more than one work-instruction list. That list is taken from the state
 * context when present, or else computed from the Che's pow or pool name and the spreader
 * position.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.AcceptContainerOperations;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.IXmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtSposType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsAcceptContainerCondition extends AbstractStateTransitionCondition {
    /**
     * Returns true if accept container confirmation/selection needs to be sent or not
     */
    @Override
    public boolean accept(@NotNull StateId inFrom , @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        //get Ecn4 context and message wrapper from the state context
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        // Allow only for Lifts
        XmlRdtActionType rdtActionType = message.getActionEnum();
        // Each of the three early checks returns false before AcceptContainerOperations is created
        // or any model lookup is made.
        if (!XmlRdtActionType.LIFT.equals(rdtActionType)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Accept Container applicable for LIFT action only");
            }
            return false;
        }

        // Always skip Accept Container confirmation if the message already contains containers
        List<XmlRdtContainer> containers=message.getContainers();
        if(!containers.isEmpty()){
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Container(s) in a message, therefore skip accept container list");
            }
            return false;
        }

        //collect the Che positions reported in the message
        List<IXmlRdtPosition> positions = new ArrayList<IXmlRdtPosition>();
        List<XmlRdtPosition> chePositions = message.getChePositions();
        for(XmlRdtPosition position : chePositions){
            positions.add(position);
        }
        if(positions.isEmpty()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("No Position specifed for Che or Container in a message, therefore skip accept container list");
            }
            return false;
        }

        XmlRdtSposType sposType = message.getSpreaderPositionEnum();
        final CheNaturalKey cheName = message.getCheName();
        assert(cheName != null);

        final AcceptContainerOperations acceptContainerOperations = new AcceptContainerOperations(context);
        //Check whether confirmation is required
        boolean isConfirmationRequired = IS_CONFIRMATION_REQUIRED_CONDITION.accept(inFrom, inTo, inStateContext);
        boolean isQuayLocation = acceptContainerOperations.isQuayPosition(positions);
        // A list already stored under ACCEPT_CONTAINER_WI_LIST is reused. When none is stored, the
        // list is computed, and the computed list is not written back to the state context here.
        List<List<WorkInstruction>> listOflist = (List<List<WorkInstruction>>) inStateContext.getAttribute(StateAttributeKey.ACCEPT_CONTAINER_WI_LIST);
        if (listOflist == null) {
            String powOrPoolName = acceptContainerOperations.getChePowName(cheName);
            listOflist = acceptContainerOperations.getContainersInQuay(powOrPoolName, sposType);
        }
        // For example, with no confirmation required but quay positions and two lists, the result
        // is true. With one list it is false, and it is also false for any number of lists when
        // neither check passes.
        return (isConfirmationRequired || isQuayLocation) && listOflist.size() > 1;
    }
    private static final IsConfirmationRequiredCondition IS_CONFIRMATION_REQUIRED_CONDITION = new IsConfirmationRequiredCondition();

    private static final Logger LOGGER = Logger.getLogger(IsAcceptContainerCondition.class);
}
