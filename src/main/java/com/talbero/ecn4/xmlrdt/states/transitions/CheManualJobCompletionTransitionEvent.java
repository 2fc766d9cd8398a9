/*
 * Supplies the CHE-specific job completion step for the manual job-completion transition that this
 * class extends.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;

import org.jetbrains.annotations.NotNull;

/**
 * This Transition class manually completes the job of a work instruction for a CHE.
 */
public final class CheManualJobCompletionTransitionEvent extends AbstractManualJobCompletionTransitionEvent {

    /**
     * {@inheritDoc}
     */
    @Override
    void manuallyCompleteJob(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkAssignment inWorkAssignment, @NotNull IEcn4Context inContext) throws Ecn4Exception {
        // A new EcOperations is built on the given context for each call. Any Ecn4Exception from
        // manuallyCompleteJob propagates to the caller.
        final EcOperations operations = new EcOperations(inContext);
        operations.manuallyCompleteJob(inWorkInstruction, inWorkAssignment);
    }

}
