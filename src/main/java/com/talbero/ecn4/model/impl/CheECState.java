package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.ICheECState;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.NotThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * CheECState holds the equipment control state of a Che. When a Che is unavailable,
 * its CheStatus is set to UNAVAILABLE.
 */
@NotThreadSafe
public class CheECState extends AbstractCheECState implements ICheECState {

   /**
    * Only these two states count as attached; a null or any other trailer state never matches.
    */
   private static final Collection<HasTrailer> TRAILER_ATTACHED = EnumSet.of(HasTrailer.HAS_A_TRAILER, HasTrailer.HAS_SPECIFIC_TRAILER);

   /**
    * Kept only in memory on this object and written by no setter of the abstract base.
    */
   private boolean _isParkedAndWaiting;

   /**
    * Group 1 is the word qualifier with its colon, group 2 the rest: word characters with at most
    * one '.' or '-' among them. For example "Y:CG1-0" gives "Y:" and "CG1-0", and "IJ:" gives
    * "IJ:" and "".
    */
   private static final String LAST_POSITION_REGEX = "(^\\w+:)(\\w*[\\.-]?\\w*)";
   private static final Pattern LAST_POSITION_PATTERN = Pattern.compile(LAST_POSITION_REGEX);

   private static final Logger LOGGER = Logger.getLogger(CheECState.class);

   @Override
   @NotNull
   String computeEntityName() {
      // The entity name is the key text itself, through the natural key.
      return getNaturalKey().value();
   }

   /**
    * Gets the XmlRdtProgramType enum constant that maps to the stored program value of the Che.
    *
    * @return XmlRdtProgramType which maps to the integer value, or null if it cannot be converted.
    */
   @SuppressWarnings({"ConstantConditions"})
   @Override
   @Nullable
   public XmlRdtProgramType getInProgramEnum() {
      // Stays null when the stored value is null or has no matching constant; both cases are
      // caught and logged below.
      XmlRdtProgramType xmlRDTProgramType = null;
      try {
         Long inProgram = getInProgram();
         xmlRDTProgramType = XmlRdtProgramType.valueOf(inProgram.intValue());
      } catch (Exception e) {
         LOGGER.error("Cannot convert XmlRdtProgramType integer to XmlRdtProgramType enumeration constant", e);
      }
      return xmlRDTProgramType;
   }

   /**
    * This is a convenience method which takes the enum as an argument
    * and sets the integer which maps to a particular XmlRdtProgramType
    * enum constant.
    *
    * @param inXmlRDTProgramType XmlRdtProgramType to set
    *                            the mapped integer value.
    */
   @SuppressWarnings("BoxedValueEquality")
   public void setInProgramEnum(@NotNull XmlRdtProgramType inXmlRDTProgramType) {
      // The ordinal is stored, so reordering the enum constants changes the meaning of stored
      // values.
      setInProgram((long) inXmlRDTProgramType.ordinal());
   }

   /**
    * This method gets the CheStatus which maps to the stored integer value.
    *
    * @return CheStatus which maps to the integer value, or null if it cannot be converted.
    */
   @SuppressWarnings({"ConstantConditions"})
   @Override
   @Nullable
   public CheStatus getCheStatusEnum() {
      // Stays null when the stored value is null or cannot be mapped; the failure is logged, not
      // thrown.
      CheStatus cheStatus = null;
      try {
         Long cheStatusInteger = getCheStatus();
         cheStatus = CheStatus.valueOf(cheStatusInteger.intValue());
      } catch (Exception e) {
         LOGGER.error("Cannot convert CheStatus integer to CheStatus enumeration constant", e);
      }
      return cheStatus;
   }

   /**
    * This is a convenience method which takes the CheStatus enum as an argument
    * and sets the integer (the ordinal) which maps to that enum constant.
    *
    * @param inCheStatus CheStatus to set   the mapped integer value.
    */
   @SuppressWarnings("BoxedValueEquality")
   public void setCheStatusEnum(@NotNull CheStatus inCheStatus) {
      // The ordinal is stored, so the order of the CheStatus constants must stay fixed.
      setCheStatus((long) inCheStatus.ordinal());
   }

   /**
    * This method gets the JobStepStatus which maps to the stored integer value.
    *
    * @return JobStepStatus which maps to the integer value, or null if it cannot be converted.
    */
   @SuppressWarnings({"ConstantConditions"})
   @Override
   @Nullable
   public JobStepStatus getJobStepStateEnum() {
      // Stays null when the stored value is null or cannot be mapped; a null current state then
      // allows no straddle transition.
      JobStepStatus jobStepState = null;
      try {
         Long jobStepStateInteger = getJobStepState();
         jobStepState = JobStepStatus.valueOf(jobStepStateInteger.intValue());
      } catch (Exception e) {
         LOGGER.error("Cannot convert JobStepStatus integer to JobStepStatus enumeration constant", e);
      }
      return jobStepState;
   }

   /**
    * Determines whether the given straddle job step state is a permitted successor of the current one.
    * This prevents job step states that arrive out of order from being applied to the model.
    *
    * @param inJobStepStatus the job step state to be applied
    * @return boolean true if the argument follows the current job step state, or the current state is IDLE and the argument is not.
    */
   public boolean isStraddleJobStepStateBefore(@NotNull JobStepStatus inJobStepStatus) {
      // Allowed order is IDLE, then EMPTY_TO_ROW, then EMPTY_AT_ROW, then LADEN_TO_ROW, then
      // LADEN_AT_ROW; forward steps may be skipped, but no state returns to an earlier one or
      // repeats.
      JobStepStatus currentJobStep = getJobStepStateEnum();
      if (JobStepStatus.IDLE.equals(currentJobStep) && !JobStepStatus.IDLE.equals(inJobStepStatus)) {
         // From IDLE any state but IDLE is taken, so a new cycle may start at any step.
         return true;
      } else if (JobStepStatus.EMPTY_TO_ROW.equals(currentJobStep)
            && (JobStepStatus.EMPTY_AT_ROW.equals(inJobStepStatus)
            || JobStepStatus.LADEN_TO_ROW.equals(inJobStepStatus)
            || JobStepStatus.LADEN_AT_ROW.equals(inJobStepStatus))) {
         return true;
      }
      // case empty_at_row -> laden_to_row or laden_at_row
      else if (JobStepStatus.EMPTY_AT_ROW.equals(currentJobStep)
            && (inJobStepStatus.equals(JobStepStatus.LADEN_TO_ROW)
            || JobStepStatus.LADEN_AT_ROW.equals(inJobStepStatus))) {
         return true;
         // case laden_to_row -> laden_at_row
      } else {
         // From LADEN_AT_ROW nothing is accepted here; only setting IDLE directly starts the next
         // cycle.
         return JobStepStatus.LADEN_TO_ROW.equals(currentJobStep) && JobStepStatus.LADEN_AT_ROW.equals(inJobStepStatus);
      }
   }

   /**
    * This is a convenience method which takes the  JobStepStatus enum as an argument
    * and sets the integer (the ordinal) which maps to that enum constant.
    * The transition time is updated only when the state changes.
    *
    * @param inJobStepStatus JobStepStatus to set   the mapped integer value.
    */
   @SuppressWarnings("BoxedValueEquality")
   public void setJobStepStateEnum(@NotNull JobStepStatus inJobStepStatus) {
      JobStepStatus jobStepStatus = getJobStepStateEnum();
      // Enum identity comparison: setting the same state leaves the transition time untouched.
      if (jobStepStatus == inJobStepStatus) {
         return; // no change
      }
      // The time is set before the state, and both only change on a real change of state.
      Date now = new Date();
      setLastJobstepTransition(now);
      setJobStepState((long) inJobStepStatus.ordinal());
   }

   /*
    * This method sets the last known yard position, adding the Y: qualifier when it is missing.
    * A blank value clears the last position.
    */
   public void setLastYardPosition(@Nullable String inLastPosition) {
      //if pos qual could pattern just match valid yard pos
      if (inLastPosition != null && EcOperations.POS_WITH_YARD_QUAL_PATTERN.matcher(inLastPosition).matches()) {
         // The guard skips building the log text when debug is off.
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Detected trying to set last yard pos to %s as %s", toLogString(), inLastPosition));
         }
         // The value already carries a yard qualifier, so it is stored unchanged.
         super.setLastPosition(inLastPosition);
         //if not blank add qual
      } else if (StringUtils.isNotBlank(inLastPosition)) {
         // For example "303A01.A" is stored as "Y:303A01.A".
         String lastYardPosition = String.format("Y:%s", inLastPosition);
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Added the yard qualifier to set the last known pos as %s as %s", toLogString(), lastYardPosition));
         }
         super.setLastPosition(lastYardPosition);
         //blank clear
      } else {
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Clearing the last yard pos for %s", toLogString()));
         }
         // Null, empty or whitespace-only input clears the position.
         super.setLastPosition(null);
      }
   }

   /**
    * Set the state of an Che to unavailable.
    */
   public void makeUnavailable() {
      // IDLE resets the step sequence, so the next non-IDLE step passes the straddle order check.
      setCheStatusEnum(CheStatus.UNAVAILABLE);
      setJobStepStateEnum(JobStepStatus.IDLE);
      setTimeAvailableUnavailable(new Date());
   }

   /**
    * Gets the last known position with its qualifier (e.g. Y:) removed.
    *
    * @return the last position without its qualifier, or the stored value unchanged if it has no qualifier
    */
   @Nullable
   public String getLastYardPosition() {
      // Any word qualifier is stripped, not only "Y:"; a value with no qualifier, or one the
      // pattern cannot match, is returned as stored.
      String lastPosition = super.getLastPosition();
      if (lastPosition != null) {
         Matcher matcher = LAST_POSITION_PATTERN.matcher(lastPosition);
         if (matcher.matches()) {
            // For example "Y:" gives "", and "IJ:k" gives "k".
            return matcher.group(2);
         }
      }
      return lastPosition;
   }

   /**
    * Gets the natural key of the entity, built from its key.
    *
    * @return CheECStateNaturalKey that identifies the entity.
    */
   @NotNull
   @Override
   public CheECStateNaturalKey getNaturalKey() {
      // A new key object is built on every call from the key's string form.
      return CheECStateNaturalKey.get(getKey().toString());
   }

  /**
    * Gets the trailer state using the {@link HasTrailer} enum which maps to the stored has trailer value.
    * @return the trailer state
    */
   @Nullable
   public HasTrailer getHasTrailerEnum() {
      // A null stored value means the trailer state was never set, so null is returned.
      Long hasTrailer = getHasTrailer();
      if (hasTrailer == null) {
         return null;
      }
      HasTrailer hasTrailerEnum = HasTrailer.fromSerialValue(hasTrailer.intValue());
      return  hasTrailerEnum;
   }

   /**
    * Sets the trailer state by using {@link HasTrailer} that maps to an integer for persistence.
    * @param inHasTrailer trailer detachment state.
    */
   public void setHasTrailerEnum(@NotNull HasTrailer inHasTrailer){
      // The enum's own serial value is stored, not its ordinal.
      long hasTrailerLong = inHasTrailer.toSerialValue();
      setHasTrailer(hasTrailerLong);
   }


   /**
    * Determines if the CHE has a trailer.
    * @return true if the HasTrailer field is set to HasTrailer.HAS_A_TRAILER or HasTrailer.HAS_SPECIFIC_TRAILER
    */
   @Override
   public boolean isTrailerAttached() {
      // A null enum is simply not contained, so this returns false.
      return TRAILER_ATTACHED.contains(getHasTrailerEnum());
   }

   /**
    * Determines if the trailer status of the CHE is unknown.
    * @return true if the HasTrailer field is set to HasTrailer.UNKNOWN
    */
   @Override
   public boolean isTrailerStatusUnknown() {
      HasTrailer hasTrailer = getHasTrailerEnum();
      return HasTrailer.UNKNOWN.equals(hasTrailer);
   }

   /**
    * Determines if the CHE is attached to a specific trailer.
    * @return true if the HasTrailer field is set to HasTrailer.HAS_SPECIFIC_TRAILER
    */
   @Override
   public boolean isAttachedToSpecificTrailer() {
      HasTrailer hasTrailer = getHasTrailerEnum();
      return HasTrailer.HAS_SPECIFIC_TRAILER.equals(hasTrailer);
   }

   /*
   * Determines if a Che is available.
   *
   * @return true if the Che status is CheStatus.WORKING, false otherwise
   */
   @Override
   public boolean isAvailable() {
      // Any status but WORKING, null included, counts as unavailable.
      return CheStatus.WORKING.equals(getCheStatusEnum());
   }

   /**
    * This boolean is here to signal that the CHE is "parked and waiting" for a work instruction
    * @return is parked and waiting
    */
   public boolean isParkedAndWaiting() {
      return _isParkedAndWaiting;
   }

   /**
    * This boolean is here to signal that the CHE is "parked and waiting" for a work instruction
    * @param inIsParkedAndWaiting is parked and waiting
    */
   public void setParkedAndWaiting(boolean inIsParkedAndWaiting) {
      _isParkedAndWaiting = inIsParkedAndWaiting;
   }
}
