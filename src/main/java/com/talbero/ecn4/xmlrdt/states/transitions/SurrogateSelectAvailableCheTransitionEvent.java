/*
 * Adds an availability check to the surrogate CHE selection. An assigned CHE whose EC state is not
 * available is rejected with CANNOT_ASSIGN_UNAVAILABLE_CHE, naming its short name; otherwise the
 * base class's kind check decides.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;

import org.jetbrains.annotations.NotNull;

/**
 * Validate selecting a CHE that is surrogate. The assigned CHE must also be available.
 */
public final class SurrogateSelectAvailableCheTransitionEvent extends SurrogateSelectCheTransitionEvent
{
    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    protected XmlRdtError validateAssignedChe(@NotNull final Che inAssingedChe)
    {
        final CheECState assignedCheEcState = inAssingedChe.getCheECState();
        // Availability is checked first, so an unavailable CHE of an unsupported kind reports
        // unavailability rather than an invalid kind.
        if (!assignedCheEcState.isAvailable()){
            return XmlRdtError.create(XmlRdtErrorCode.CANNOT_ASSIGN_UNAVAILABLE_CHE, null, inAssingedChe.getShortName());
        }
        return super.validateAssignedChe(inAssingedChe);
    }
}
