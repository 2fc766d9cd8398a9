/*
 * Adds typed accessors for the current, confirmed and previous move stage and completion
 * predicates to the work execution contract. The stage accessors may return null, and inProgress
 * accepts a null move kind.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;

import org.jetbrains.annotations.Nullable;

public interface IWorkExecution extends IAbstractWorkExecution {

    @Nullable
    WorkExecutionMoveStage getMoveStageEnum();

    @Nullable
    WorkExecutionMoveStage getConfMoveStageEnum();

    boolean isComplete();

    boolean isPutComplete();

    boolean isCheWorkAssignmentComplete();

    @Nullable
    WorkExecutionMoveStage getPreviousMoveStageEnum();

    boolean inProgress(@Nullable final WorkInstructionMoveKind moveKind);
}
