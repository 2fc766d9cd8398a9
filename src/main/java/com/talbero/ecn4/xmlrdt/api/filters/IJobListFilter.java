package com.talbero.ecn4.xmlrdt.api.filters;

import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The interface of an object who provide filtering for the list of work instructions, which should be returned to operator' PRM.
 */
public interface IJobListFilter extends IEcn4ContextDependent, IExtension {

    /**
     * Checks whether the work instruction should be included in the job list of the CHE.
     *
     * @param inChe            CHE of the RDT
     * @param inWorkInstruction work instruction to check
     * @param inPointsOfWork   points of work associated with work assignments of the work instruction
     * @return true if the work instruction is accepted, false otherwise
     */
    boolean accept(final @NotNull Che inChe, final @NotNull WorkInstruction inWorkInstruction, final @NotNull List<PointOfWork> inPointsOfWork);

    /**
     * Sets the user parameter.
     *
     * @param inUserParameter user's parameter.
     */
    void setUserParameter(final @NotNull String inUserParameter);

    /**
     * Returns previously stored (by setUserParameter) value of user parameter.
     *
     * @return user's parameter.
     */
    @Nullable
    String getUserParameter();

    /**
     * Further refines the list of work instructions.
     *
     * @param inChe         Che
     * @param inInstructions List of work instructions
     * @return the same or refined list of work instructions.
     */
    @NotNull
    List<WorkInstruction> getFurtherRefinedList(final @NotNull Che inChe, final @NotNull List<WorkInstruction> inInstructions);
}
