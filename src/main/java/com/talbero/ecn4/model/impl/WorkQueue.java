/*
 * Resolves which work shift, and which point of work, a queue has at a given time. It walks a
 * chain of shifts that starts at getFirstRelatedShift and is followed through getNextShift with
 * the data provider's shift mapper.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.model.api.IDataProvider;
import com.talbero.ecn4.model.api.IWorkQueue;

import java.util.Date;

import net.jcip.annotations.NotThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Standard Ecn4 IWorkQueue
 */
@NotThreadSafe
public class WorkQueue extends AbstractWorkQueue implements IWorkQueue {
  private static final Logger LOGGER = Logger.getLogger(WorkQueue.class);

  /**
   * Default protected constructor.
   */
  protected WorkQueue() {
    super();
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public PointOfWork getCurrentPointOfWork(@NotNull final IDataProvider inDataProvider) {
    Date now = new Date();
    WorkShift workShift = getWorkShiftAtTime(now, inDataProvider);
    // Returns null when no shift was found, and also when the shift has no owner point of work.
    PointOfWork pointOfWork = workShift != null ? workShift.getOwnerPow() : null;
    return pointOfWork;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  @Nullable
  public WorkShift getWorkShiftAtTime
  (
      @NotNull final Date inTargetTime,
      @NotNull final IDataProvider inDataProvider
  ) 
  {
    IWorkShiftMapper workShiftMapper = inDataProvider.getWorkShiftMapper();
    WorkShift lastShift = null;

    WorkShift targetShift = getFirstRelatedShift();

    // A missing first shift, or one whose key is 0, ends the walk at once and returns null,
    // without falling back to any other shift.
    if(targetShift == null || targetShift.getKey() == 0 ){
      LOGGER.error("Target shift is null or Key is 0");
      return null;
    }

    long beginTimeMillis = 0L;
    long targetTimeMillis = inTargetTime.getTime();
    long targetShiftEndTimeMillis;
    
    // Each shift covers the window from the previous shift's end time to its own end time, and the
    // first window starts at 0. For example, with shifts ending at 1000 and 2000, a target of 1500
    // misses the first window, then falls in [1000, 2000) and returns the second shift. A target
    // of 2500 runs off the end of the chain, so the last shift is returned.
    while(targetShift != null && targetShift.getKey() != 0) {

      targetShiftEndTimeMillis = targetShift.getEndTime().getTime();

      if(targetTimeMillis >= beginTimeMillis && targetTimeMillis < targetShiftEndTimeMillis){
        if(LOGGER.isTraceEnabled()) {
          LOGGER.trace(String.format("Found targetShift %s", targetShift.toLogString()));
        }
        return targetShift;
      } else {
        lastShift = targetShift;
        targetShift = workShiftMapper.getByKey(targetShift.getNextShift()); 
        
        // The next window begins where this shift ends. getEndTime falls back to the current time
        // when a shift has no start time.
        beginTimeMillis = lastShift.getEndTime().getTime();
      }
      
    }

    if(LOGGER.isTraceEnabled()){
      LOGGER.trace(String.format("returning lastShift %s since nextShift is null or Key is 0", lastShift == null ? "null":lastShift.toLogString()));
    }
    return lastShift;
  }


  @Nullable
  public WorkQueueType getWorkQueueTypeEnum(){
    try{
      Long workQueueTypeLong = getType();
      // The numeric type indexes the enum's constants, where 0 is DISCHARGE_WORK_QUEUE. A null
      // type or an out-of-range index throws, is logged and yields null.
      WorkQueueType workQueueType = WorkQueueType.valueOf(workQueueTypeLong.intValue());
      return workQueueType;
    } catch (Exception e){
      LOGGER.error("Cannot convert WorkQueueType integer to WorkQueueType enumeration constant", e);
    }

    return null;
  }

  @Override
  @NotNull
  public WorkQueueNaturalKey getNaturalKey() {
    return WorkQueueNaturalKey.get(getName());
  }
}
