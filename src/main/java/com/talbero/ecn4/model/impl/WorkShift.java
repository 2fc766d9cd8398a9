package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IWorkShift;

import java.util.Date;

import net.jcip.annotations.NotThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@NotThreadSafe
public class WorkShift extends AbstractWorkShift implements IWorkShift {

  /**
   * Default protected constructor.
   */
  protected WorkShift() {
    super();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Long getDuration() {
    return super.getDuration();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public PointOfWork getOwnerPow() {
    return super.getOwnerPow();
  }
  
  /**
   * Calculate the end time and return it based off of the start time
   * and the duration.  
   * 
   * If the start time is not set, return now + duration.
   * 
   * @return the calculated end time of the work shift
   */
  @NotNull
  public Date getEndTime() {
    // With no start time the end is computed from now, so repeated calls give different results.
    Date startTime = getStartTime() != null ? getStartTime() : new Date();
    
    // duration is in seconds
    long durationInMillis = getDuration() * 1000L;
    
    Date endTime = new Date(startTime.getTime() + durationInMillis);
    return endTime;
  }
  
  /** {@inheritDoc} */
  @Override
  @NotNull
  public WorkShiftNaturalKey getNaturalKey() {
    // The key is the numeric key as text, so a null key throws.
    return WorkShiftNaturalKey.get(getKey().toString());
  }
}
