/*
 * Narrows PowCheRangeJobListFilter's coverage test. The reason must be MATCHED_DEDICATED_POW and
 * the instruction must lie in the che's range; in that case the result of isCheNotLinkedToPow,
 * called with reason MATCHED_CHE_RANGE, decides. In every other case the method returns true,
 * which the parent treats as outside coverage, so the instruction is rejected.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.JobOkReasonType;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.CheLocale;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PowAndCheRangeJobListFilter extends PowCheRangeJobListFilter {
  @NotNull
  private static final String FILTER_NAME_PROPERTY = "name.PowAndCheRangeJobListFilter";
  private static final Logger LOGGER = Logger.getLogger(PowAndCheRangeJobListFilter.class);

  private static final String FILTER_NAME = "Pow and CheRange";

  @NotNull
  @Override
  public String getName() {
    // The display name is looked up in the joblistFilters bundle for the che's locale. toLogString
    // keeps the fixed English name.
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
  protected boolean determinePowCheRange(@NotNull final JobOkReasonType inJobOkReason,
                                         @NotNull final Che inChe,
                                         @NotNull final WorkInstruction inWorkInstruction,
                                         @NotNull final WorkExecutionMoveStage inMoveStage,
                                         @NotNull final PointOfWork inWiOwnerPow) {

    // A che with no dedicated pow, or an owner pow missing from the list, arrives here as UNKNOWN
    // and falls through to true.
    if (JobOkReasonType.MATCHED_DEDICATED_POW == inJobOkReason && wiInCheRange(inWorkInstruction, inChe)) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("...%s: is inside Che range", inWorkInstruction.toLogString()));
      }

      return isCheNotLinkedToPow(inChe, inWorkInstruction, inMoveStage, inWiOwnerPow, JobOkReasonType.MATCHED_CHE_RANGE);
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("...%s: is outside Che range", inWorkInstruction.toLogString()));
    }

    //super.isOutsideOfCoverage will reject this WI
    return true;
  }

}
