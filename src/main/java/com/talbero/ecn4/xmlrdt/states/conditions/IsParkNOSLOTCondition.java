/*
 * Reports true when a park-chassis message from a CHE names a position matching
 * EcOperations.NO_SLOT_PATTERN. accept requires CONTEXT and MESSAGE and throws
 * IllegalArgumentException without them. It then filters on the action type, checks that the
 * message has a CHE, and scans the CHE positions for the first match.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IsParkNOSLOTCondition extends AbstractStateTransitionCondition {
    @SuppressWarnings({"FeatureEnvy"})
    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                          @NotNull final IStateContext inStateContext) {
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        // Only PARK_CHASSIS and PARK_CHASSIS_AND_WAIT actions are considered; any other action
        // returns false without looking at the CHE.
        if (!(XmlRdtActionType.PARK_CHASSIS.equals(message.getActionEnum()) ||
                XmlRdtActionType.PARK_CHASSIS_AND_WAIT.equals(message.getActionEnum()))) {
            return false;
        }
        final XmlRdtChe xmlChe = message.getChe();
        final CheNaturalKey cheName = message.getCheName();
        if (xmlChe == null || cheName == null) {
            LOGGER.error("PARK message did not contain CHE element");
            return false;
        }
        // Any single matching position is enough. matches requires the whole position name to fit
        // the pattern, not just a substring.
        final List<XmlRdtPosition> chePositions = message.getChePositions();
        for (final XmlRdtPosition position : chePositions) {
            final Matcher m = EcOperations.NO_SLOT_PATTERN.matcher(position.getPositionName());
            if (m.matches()) {
                //NO_SLOT found.
                LOGGER.error(String.format("PDS park to NO_SLOT detected by %s", cheName));
                return true;
            }
        }
        // An empty position list, or one with no matching name, gives false.
        return false;
    }

    private static final Logger LOGGER = Logger.getLogger(IsParkNOSLOTCondition.class);
}
