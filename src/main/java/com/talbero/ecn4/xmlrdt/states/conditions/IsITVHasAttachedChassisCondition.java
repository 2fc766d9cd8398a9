package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.constants.HasTrailer;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * If an ITV HAS <b>AN ATTACHED CHASSIS</b> this condition will evaluate to true.
 *
 *@see StateId
 *
 */
public final class IsITVHasAttachedChassisCondition extends AbstractITVContainersCondition {

    /**
     * Throws on a missing MESSAGE, CONTEXT or CHE name; returns false for a CHE that is not a TT
     * or whose trailer status is unknown.
     */
    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo, @NotNull final IStateContext inStateContext) {
        // Get the MESSAGE attribute (must be wrapper for XmlRdtMessage)
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        // Get the CONTEXT attribute.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        // Get the ITV CHE name
        CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("ITV does not have valid CHE name");
        }

        // Get the Che of this ITV.
        Che che = getChe(cheName, context);
        // Only TT CHEs can pull a chassis, so every other kind is rejected here.
        if (!CheKind.isTT(che.getCheKind())) {
            if (LOGGER.isDebugEnabled()) {
                CheKind cheKind = che.getCheKindEnum();
                LOGGER.debug(String.format("%s is not a TT CHE (type=%s)", che.getFullName(), cheKind != null ? cheKind.name() : "(unknown CHE kind)"));
            }
            return false;
        }

        // Get the current che state.
        CheECState cheECState = che.getCheECState();

        // If an ITV HAS <b>AN ATTACHED CHASSIS</b> this condition will evaluate to true.
        HasTrailer hasTrailer = cheECState.getHasTrailerEnum();
        if (hasTrailer == null) {
            // We do not know the trailer status;  assume no attached chassis.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot determine trailer status for %s:  assume no attached chassis", che.getFullName()));
            }
            return false;
        }
        boolean hasAttachedChassis;
        // The three "has trailer" states count as attached, including an invalid specific trailer;
        // every other state, present or added later, counts as not attached.
        switch (hasTrailer) {
            case HAS_A_TRAILER:
                // Drop through
            case HAS_SPECIFIC_TRAILER:
                // Drop through
            case HAS_SPECIFIC_INVALID_TRAILER:
                hasAttachedChassis = true;
                break;
            default:
                hasAttachedChassis = false;
                break;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                            "%s trailer status: %s attached chassis: %s",
                            che.getFullName(), hasTrailer.toString(), cheECState.getAttachedChassisId()));
        }
        return hasAttachedChassis;
    }

    private static final Logger LOGGER = Logger.getLogger(IsITVHasAttachedChassisCondition.class);
}
