/*
 * accept tests each work instruction against the che in a fixed order. Promoted instructions pass
 * first, then preconditions are checked, then instructions this same che set aside for rehandling
 * pass, and finally the coverage check decides. Coverage looks up the queue's current pow. If that
 * pow is in the supplied list and the che has a dedicated pow, the reason becomes
 * MATCHED_DEDICATED_POW. The reason is then handed to the overridable determinePowCheRange. Here
 * that method returns false, so in this class any instruction whose queue has a current pow counts
 * as inside coverage.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.JobOkReasonType;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.util.CheLocale;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Filter {@link com.talbero.ecn4.model.impl.WorkInstruction}s from the job list by whether or not they are inside of a
 * {@link com.talbero.ecn4.model.impl.Che}'s specific {@link com.talbero.ecn4.model.impl.CheZone}
 *
 */
public class PowCheRangeJobListFilter extends AbstractJobListFilter {
  @NotNull
  private static final String FILTER_NAME_PROPERTY = "name.PowCheRangeJobListFilter";
  private static final Logger LOGGER = Logger.getLogger(PowCheRangeJobListFilter.class);


  private static final String FILTER_NAME = "Pow CheRange";

  @NotNull
  @Override
  public String getName() {
    // The name comes from the joblistFilters bundle for the che's locale. Subclasses use their own
    // property key.
    return ResourceBundleLoader.INSTANCE.getString("joblistFilters", CheLocale.get(), FILTER_NAME_PROPERTY);
  }

  @NotNull
  @Override
  public String toLogString() {
    return FILTER_NAME;
  }

  @Override
  public void init() {
    super.init();
  }

  @Override
  public boolean accept(
          @NotNull final Che inChe,
          @NotNull final WorkInstruction inWorkInstruction,
          @NotNull final List<PointOfWork> inPointOfWorkList
  ) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("Processing %s...", inWorkInstruction.toLogString()));
    }

    WorkExecution execution = inWorkInstruction.getWorkExecution();
    WorkExecutionMoveStage moveStage = execution.getMoveStageEnum();
    WorkQueue workQueue = inWorkInstruction.getQueue();

    // This check runs before doesPassPreConditions, so a promoted instruction is accepted even if
    // it would fail the preconditions.
    if (super.isPromotedWorkInstructionOnJobList(inChe, inWorkInstruction, moveStage)) {
      return true;
    }

    if (!doesPassPreConditions(inChe, inWorkInstruction)) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("..rejecting %s: failed preConditions", inWorkInstruction.toLogString()));
      }

      return false;
    }

    // These assertions run only when JVM assertions are enabled, and only after the preconditions
    // have passed.
    assert workQueue != null;
    assert moveStage != null;

    //Add work instructions that have been put aside by this che and are being rehandled.
    if (execution.getIsBeingRehandled() && inWorkInstruction.getIntendedCheId().equals(inChe.getCheId())) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...added %s: che has set it aside and it is being rehandled", inWorkInstruction.toLogString()));
      }

      return true;
    }

    // isOutsideOfCoverage returns true for reject, so its result is negated to give the accept
    // value.
    boolean shouldBeOnList = !isOutsideOfCoverage(
            inChe,
            inWorkInstruction,
            inPointOfWorkList,
            moveStage,
            workQueue);

    if (LOGGER.isTraceEnabled()) {
      if (shouldBeOnList) {
        LOGGER.trace(String.format("...added %s: inside of coverage", inWorkInstruction.toLogString()));
      } else {
        LOGGER.trace(String.format("...rejecting %s: outside of coverage", inWorkInstruction.toLogString()));
      }
    }

    return shouldBeOnList;
  }

  @Override
  protected boolean isOutsideOfCoverage(@NotNull final Che inChe,
                                        @NotNull final WorkInstruction inWorkInstruction,
                                        @NotNull final List<PointOfWork> inPointOfWorkList,
                                        @NotNull final WorkExecutionMoveStage inMoveStage,
                                        @NotNull final WorkQueue inWorkQueue) {

    // Work instruction is outside of coverage if its queue has no current Pow; otherwise
    // determinePowCheRange decides, based on whether the che is dedicated to that Pow.
    PointOfWork wiOwnerPow = inWorkQueue.getCurrentPointOfWork(getContext());
    if (wiOwnerPow == null) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...rejecting %s: work instruction's %s has null owner pow", inWorkInstruction.toLogString(), inWorkQueue.toLogString()));
      }

      return true;
    } else {
      JobOkReasonType jobOkReasonType = JobOkReasonType.UNKNOWN;
      // Pows are compared by their long keys, not by object identity.
      long wiOwnerPowKey = wiOwnerPow.getKey();

      // The loop stops at the first matching key. For example, when the owner pow is in the list
      // but inChe.getPow() is null, the reason stays UNKNOWN.
      for (final PointOfWork pointOfWorkIt : inPointOfWorkList) {
        long pointOfWorkItKey = pointOfWorkIt.getKey();
        if (pointOfWorkItKey == wiOwnerPowKey) {
          if (inChe.getPow() != null) {
            jobOkReasonType = JobOkReasonType.MATCHED_DEDICATED_POW;
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace(String.format("...%s: Che has dedicated pow %s", inWorkInstruction.toLogString(), inChe.getPow().toString()));
            }
          }
          break;
        }
      }

      if (!jobOkReasonType.equals(JobOkReasonType.MATCHED_DEDICATED_POW) && LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...%s: Che is dedicated to this pow, checking che range", inWorkInstruction.toLogString()));
      }

      // The queue's current pow, not the che's dedicated pow, is passed on as the owner pow.
      return determinePowCheRange(jobOkReasonType,
                                  inChe,
                                  inWorkInstruction,
                                  inMoveStage,
                                  wiOwnerPow);
    }
  }

  /**
   * @return true if the work instruction is outside of coverage
   */
  protected boolean determinePowCheRange(@NotNull final JobOkReasonType inJobOkReason,
                                         @NotNull final Che inChe,
                                         @NotNull final WorkInstruction inWorkInstruction,
                                         @NotNull final WorkExecutionMoveStage inMoveStage,
                                         @NotNull final PointOfWork inWiOwnerPow) {
    // Do nothing in the base class which means return false
    return false;
  }
}
