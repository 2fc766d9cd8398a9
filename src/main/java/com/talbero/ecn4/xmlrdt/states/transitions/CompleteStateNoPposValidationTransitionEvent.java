package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class extends CompleteStateTransitionEvent class to override the default validation and just have it
 * pass along whatever value is entered.
 *
 */
public class CompleteStateNoPposValidationTransitionEvent extends CompleteStateTransitionEvent {

    /**
     * Validate the user's slot position. No validation is performed.
     *
     * @param inPpos The typed position.
     * @param inLocType - Type of location or position type from RDT PPOS attribute.
     * @param inUnit Active unit obtained from PUID.
     * @param inEcOperation Operation specified in the original XML RDT message
     * @param inContext Active session context object.
     * @throws XmlRdtStateTransitionException Never thrown by this implementation.
     */
    @Override
    void validateSlotPosition(@Nullable final String inPpos, @NotNull final Character inLocType,
                              @Nullable final IUnit inUnit, @NotNull final EcOperations inEcOperation,
                              @NotNull final IEcn4Context inContext)
            throws XmlRdtStateTransitionException {
        /* leave empty, so no validation occurs */
    }
}
