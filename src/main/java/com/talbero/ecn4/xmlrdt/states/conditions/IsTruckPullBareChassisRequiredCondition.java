/*
 * Accepts a transition in two cases. The first is when some CHE position in the message fully
 * matches EcOperations.NO_SLOT_PATTERN; an INVALID_YARD_POSITION user message is then set for the
 * CHE before accepting. The second is when the CHE resolved from the message has no work
 * instructions. If any work instruction exists, it rejects. A missing CONTEXT or MESSAGE attribute
 * throws, while a missing CHE element or name rejects.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsTruckPullBareChassisRequiredCondition extends AbstractStateTransitionCondition {
    private static final Logger LOGGER = Logger.getLogger(IsTruckPullBareChassisRequiredCondition.class);

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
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
        if (xmlChe == null || cheName == null) {
            // Cannot really continue without a CHE element
            LOGGER.error("lift message did not contain CHE element");
            return false;
        }

        // A yard position of "NO_SLOT" cannot be resolved to a container: tell the user and accept the transition

        List<XmlRdtPosition> chePositions = message.getChePositions();
        // Positions are checked in message order, and the first match returns, so later positions
        // and the CHE's work instructions are never examined. Example: for positions [blank,
        // NO_SLOT match], the blank one is skipped and the second one accepts.
        for (XmlRdtPosition position : chePositions) {
            // isBlank is true for null, empty and whitespace-only names, so only names with
            // visible characters reach the matcher.
            if (!(StringUtils.isBlank(position.getPositionName()) || StringUtils.isEmpty(position.getPositionName()))) {
                Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(position.getPositionName());
                // matches() requires the whole position name to fit the pattern; a name that only
                // contains it does not count.
                if (m.matches()) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info("Cannot resolve container from NO_SLOT");
                    }
                    // The user message carries the CHE name and the raw position name, and it is
                    // set as a side effect before the condition returns true.
                    XmlRdtHelper.setUserMessage(cheName, XmlRdtError.create(XmlRdtErrorCode.INVALID_YARD_POSITION, null, position.getPositionName()), context);
                    return true;
                }
            }
        }

        final CheHandler cheHandler = new CheHandler(context);
        final Che itv = cheHandler.getChe(xmlChe);
        EcOperations ecOperations = new EcOperations(context);
        List<WorkInstruction> cheWorkInstructions = ecOperations.getCheWorkInstructions(itv);
        // The transition is accepted only when the CHE has no work instructions at all; a single
        // instruction leads to false.
        if (cheWorkInstructions.isEmpty()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("No workinstructions found for the che %s", itv));
            }
            return true;
        }

        return false;
    }
}
