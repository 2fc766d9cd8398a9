/*
 * Extension contract for tracking which work instructions are promoted for each carrier Che.
 * Promotion takes a carrier, a context and varargs instructions. Clearing is offered per carrier
 * with varargs, or for a single instruction without a carrier. getPromotedWorkInstructions returns
 * Long values rather than WorkInstruction objects, and promotion can be checked with or without a
 * specific carrier.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public interface IWorkInstructionPromoter extends IExtension {

    @NotNull
    Set<Long> getPromotedWorkInstructions(@NotNull final Che carrier);

    void promoteWorkInstructions(@NotNull final Che carrier, @NotNull final IEcn4Context context, @NotNull final WorkInstruction... workInstructions);

    boolean isWorkInstructionPromoted(@NotNull final WorkInstruction workInstruction);

    boolean isWorkInstructionPromotedByChe(@NotNull final Che carrier, @NotNull final WorkInstruction workInstruction);

    void clearPromotedWorkInstructions(@NotNull final Che carrier, @NotNull final WorkInstruction... workInstructions);

    void clearPromotedWorkInstruction(@NotNull final WorkInstruction workInstruction);

}
