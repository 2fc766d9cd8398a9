/*
 * Overrides only the attached-pull rule of DefaultChassisValidator, taking every other check from
 * it. The decision rests on the move stage of the chassis's next work instruction, which is looked
 * up through the context.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.equipment.api.IChassisValidator;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AllowAttachedPullChassisValidator extends DefaultChassisValidator implements IChassisValidator {

  /**
   * Allows the attached chassis to be pulled unless its next job has already
   * reached the carry underway stage or later.
   */
  @Override
  public boolean isAttachedChassisPullAllowed(@NotNull Container inChassis, @NotNull AbstractChassisValidator.ValidationType inValidationType, @Nullable Che inChe) {
      // With no pending work instruction there is no move in progress, so the pull is allowed.
      WorkInstruction workInstruction = inChassis.getNextWorkInstruction(getContext());
      if (workInstruction == null) {
        if (LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("No work instruction for %s allowing pull", inChassis.toLogString()));
        }
        return true;
      }
      // getWorkExecution is dereferenced with no null test, so each work instruction reaching this
      // line is expected to have an execution.
      WorkExecution workExecution = workInstruction.getWorkExecution();
      WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
      // isBeforeOrEqual is called on CARRY_UNDERWAY, so this is true when moveStage is
      // CARRY_UNDERWAY or any later stage. A null stage is treated as not started, and the pull is
      // allowed.
      if (moveStage != null && WorkExecutionMoveStage.CARRY_UNDERWAY.isBeforeOrEqual(moveStage)) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("attempting to pull %s >= carry underway", inChassis.toLogString()));
        }
        return false;
      }
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Allowing attached %s pull", inChassis.toLogString()));
      }
      return true;
  }

  private static final Logger LOGGER = Logger.getLogger(AllowAttachedPullChassisValidator.class);
}
