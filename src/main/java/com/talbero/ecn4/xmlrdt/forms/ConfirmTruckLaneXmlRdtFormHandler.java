package com.talbero.ecn4.xmlrdt.forms;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.impl.CARMGHandler;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ConfirmTruckLaneXmlRdtFormHandler extends ConfirmTruckXmlRdtFormHandler {

    /**
     * Keeps only the first active work instruction to use in the move direction; if there is none,
     * falls back to the work instructions at the CHE's origin or destination.
     *
     * @param inChe                 the CHE
     * @param inWorkInstructionList the work instructions of the job
     * @param inContext             current ECN4 context
     * @return List<WorkInstruction>
     */
    @Override
    public List<WorkInstruction> filterJobWorkInstructions(@NotNull Che inChe, @NotNull final List<WorkInstruction> inWorkInstructionList,
                                                           @NotNull IEcn4Context inContext) {

        final CARMGHandler carmgHandler = new CARMGHandler(inContext);
        final CheHandler cheHandler   = new CheHandler(inContext);

        // Only active work instructions take part, so completed moves never select the direction
        // or the first move.
        List<WorkInstruction> uncompletedWorkInstructions = cheHandler.getCheActiveWorkInstructions(inWorkInstructionList);

        CarmgDirectionKind carmgDirectionKind = carmgHandler.getMoveDirection(uncompletedWorkInstructions);

        // May be null, for example when no active instruction qualifies; the origin/destination
        // fallback handles that.
        final WorkInstruction firstWorkInstructionToUse = carmgHandler.getFirstWorkInstructionToUse(uncompletedWorkInstructions, carmgDirectionKind);

        if (null != firstWorkInstructionToUse) {
            return Lists.newArrayList(Iterables.filter(uncompletedWorkInstructions, new Predicate<WorkInstruction>() {
                @Override
                public boolean apply(@Nullable WorkInstruction inWorkInstruction) {
                    // Compared by key, not identity, so copies of the same instruction still
                    // match; nulls from the list are skipped.
                    return inWorkInstruction != null && inWorkInstruction.equalsByKey(firstWorkInstructionToUse);
                }
            }));
        }

        // "BOTH" asks for instructions where the CHE is at either the origin or the destination.
        return isCheAtOriginOrDestination(inChe, cheHandler,
                uncompletedWorkInstructions, "BOTH");

    }

}
