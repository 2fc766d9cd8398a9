/*
 * Accepts a state transition when any CHE position in the request's XML-RDT message has a name
 * that fully matches EcOperations.VESSEL_PATTERN. Both the CONTEXT and MESSAGE request attributes
 * must be present; a missing one throws IllegalArgumentException before any position is examined.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;
import java.util.regex.Matcher;

import org.jetbrains.annotations.NotNull;

public class IsVESSELCondition extends AbstractStateTransitionCondition {
    @Override
    public boolean accept(@NotNull StateId inFrom,
                          @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext) {
        IEcn4Context context =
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

        List<XmlRdtPosition> chePositions = message.getChePositions();
        // find "VESSEL" pattern in the pds_lift message
        for (XmlRdtPosition position : chePositions) {
            final Matcher m =
                    EcOperations.VESSEL_PATTERN.matcher(position.getPositionName());
            // matches() needs the whole position name to fit the pattern, not just a substring.
            // The first hit returns true, and an empty position list falls through to false.
            if (m.matches()) {
                return true;
            }
        }
        return false;
    }
}
