/*
 * Gives a read-only view of a shift worked at a point of work: the owning PointOfWork, the visit,
 * the start time and duration, crane operator and clerk names and logins, production rates, first
 * and last lift times, the next shift, and RTG and fork counts and settings. The next shift is
 * returned as a Long, unlike the owning point of work, which is returned as an object.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.PointOfWork;

import java.util.Date;

/**
 * API for an abstract representation of a work shift of a point of work.
 */
public interface IAbstractWorkShift extends IDomainObject {

    String getVisit();

    PointOfWork getOwnerPow();

    Long getProduction();

    Long getDualProduction();

    Long getAboveDeckPenalty();

    Date getStartTime();

    /**
     * No unit is stated for this Long, and no end time getter exists, so any end time has to be
     * derived from this value and getStartTime.
     */
    Long getDuration();

    Float getCost();

    String getCraneOperator();

    String getClerk1();

    String getClerk2();

    String getCraneOperatorLogin();

    String getClerk1Login();

    String getRadioId();

    Long getNextShift();

    Long getNextShiftPriority();

    Long getWorkState();

    Long getBerthLocation();

    String getShiftName();

    Date getFirstLiftTime();

    Date getLastLiftTime();

    Long getTwinProduction();

    Long getShiftRTGs();

    Long getShiftForks();

    Long getShiftRTGAssignment();

    Long getShiftForkAssignment();

    Boolean getShiftRTGFollowQC();

    Boolean getShiftForkFollowQC();

    Long getTandemProduction();

    Long getQuadProduction();
}
