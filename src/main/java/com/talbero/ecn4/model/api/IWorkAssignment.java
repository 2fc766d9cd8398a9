/*
 * Extends the work assignment contract with typed status and move-purpose enums, status
 * predicates, and queries over the work instructions and units an assignment covers. Most queries
 * take an IEcn4Context argument rather than the assignment holding those references itself.
 * List-returning queries are @NotNull, so callers can iterate without a null check, while
 * single-instruction lookups are @Nullable for the no-match case.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IWorkAssignment extends IAbstractWorkAssignment {

    @Nullable
    WorkAssignmentStatus getStatusEnum();

    @Nullable
    CheMovePurpose getCheMovePurposeEnum();

    boolean containsWorkInstruction(@NotNull final WorkInstruction workInstruction,
                                    @NotNull final IEcn4Context ecn4Context);

    boolean containsAllWorkInstructions(@NotNull final List<WorkInstruction> workInstructions,
                                        @NotNull final IEcn4Context ecn4Context);

    /**
     * getFirstWorkInstruction and getEarliestWorkInstruction are separate methods, so "first" and
     * "earliest" need not select the same instruction; check the implementation before
     * substituting one for the other.
     */
    @Nullable
    WorkInstruction getFirstWorkInstruction(@NotNull final IEcn4Context ecn4Context);

    @Nullable
    WorkInstruction getEarliestWorkInstruction(@NotNull final IEcn4Context ecn4Context);

    @NotNull
    List<WorkInstruction> getWorkInstructionsByPutTime(@NotNull final IEcn4Context ecn4Context);

    @NotNull
    List<WorkInstruction> getWorkInstructions(@NotNull final IEcn4Context ecn4Context);

    /**
     * getHandledContainers yields only Container instances, while getHandledUnits yields IUnit;
     * use the latter when units that are not containers must be included.
     */
    @NotNull
    List<Container> getHandledContainers(@NotNull final IEcn4Context ecn4Context);

    @NotNull
    List<IUnit> getHandledUnits(@NotNull final IEcn4Context ecn4Context);

    boolean containsHandledUnit(@NotNull final IUnit unit,
                                @NotNull final IEcn4Context ecn4Context);

    @Nullable
    WorkInstruction getWorkInstructionForUnit(@NotNull final IUnit unit,
                                              @NotNull final IEcn4Context ecn4Context);

    @Nullable
    WorkInstruction getWorkInstructionInJpos(@NotNull final XmlRdtJposType jposType,
                                             @NotNull final IEcn4Context ecn4Context);

    /**
     * These three status predicates need no context, unlike the planning and twinning checks that
     * follow.
     */
    boolean isFinalized();

    boolean isRejected();

    boolean isAborted();

    boolean isPlannedToIFT(@NotNull IEcn4Context ecn4Context);

    public boolean isPlannedToInvalidLogicalBlock(@NotNull IEcn4Context ecn4Context);

    boolean isTwinned(@NotNull IEcn4Context ecn4Context);

    boolean isTwinnedForCarry(@NotNull IEcn4Context ecn4Context);

    boolean isARailDischarge(@NotNull final IEcn4Context ecn4Context);


    /**
     * The element type is a nested type of the WorkAssignment implementation class, so this
     * interface depends on the impl package.
     */
    @NotNull
    List<WorkAssignment.CompletionData> getCompletionData();
}
