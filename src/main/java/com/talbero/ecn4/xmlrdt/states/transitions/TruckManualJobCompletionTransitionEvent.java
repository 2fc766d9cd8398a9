/*
 * Supplies the truck-specific step for the manual job completion run by the parent class. It
 * completes the given work instruction within its work assignment by calling
 * EcOperations.manuallyCompleteTTJob on an EcOperations built over the supplied context.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;

import org.jetbrains.annotations.NotNull;

/**
 * An XML RDT state transition event handler that manually completes a truck job.
 */
public final class TruckManualJobCompletionTransitionEvent extends AbstractManualJobCompletionTransitionEvent {

    /**
     * A new EcOperations is built for each call, and any Ecn4Exception from the completion passes
     * straight to the caller.
     */
    @Override
    void manuallyCompleteJob(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkAssignment inWorkAssignment, @NotNull IEcn4Context inContext) throws Ecn4Exception {
        EcOperations operations = new EcOperations(inContext);
        operations.manuallyCompleteTTJob(inWorkInstruction, inWorkAssignment);
    }
}
