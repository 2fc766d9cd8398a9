/*
 * Gives a read-only view of a work queue: its order, type, location and name, double-cycle range
 * and companion, productivity for single, dual, twin, tandem and quad moves, capacity and priority
 * settings, and a set of Q-prefixed Boolean flags. The first related WorkShift is the only linked
 * object, and it is returned as the concrete class. Every getter returns a reference type, so any
 * value may be null.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.WorkShift;

import java.util.Date;

/**
 * API for an abstract representation of a work queue.
 */
public interface IAbstractWorkQueue extends IDomainObject {

    Float getObjectOrder();

    Long getType();

    Long getFission();

    WorkShift getFirstRelatedShift();

    Character getLocationQualifier();

    String getLocation();

    String getCode();

    String getDeck();

    String getRow();

    String getName();

    Date getDeleteReadinessTime();

    /**
     * The double-cycle range is split over two Long getters, the from sequence and the to
     * sequence, and they are read together with getDoubleCycleCompanion.
     */
    Long getDoubleCycleFromSequence();

    String getNote();

    Long getComputed20sProjectionCount();

    Long getComputed40sProjectionCount();

    Long getVesselLcg();

    Long getDoubleCycleToSequence();

    Long getDoubleCycleCompanion();

    /**
     * This Boolean stands apart from the Long productivity getters, and nothing in this interface
     * applies it to them.
     */
    Boolean getUseProductivity();

    Long getProductivity();

    Long getDualProductivity();

    Long getAbsBerthCallSlaveId();

    Long getMaximumTeuCap();

    Long getPercentCapToStartPriority();

    Long getPenaltyForExceedingPerCap();

    Long getTwinProductivity();

    Long getTlsWqSortKey();

    Long getTlsWqIdKey();

    Boolean getQhasWIsSentToTLS();

    Boolean getQSaveCompletedMoves();

    Boolean getQIsBlue();

    Boolean getQPermanent();

    Boolean getQServiceOrderQueue();

    Boolean getQAllowCntr40();

    Boolean getQAllowCntr20();

    Boolean getQManualSequenceMode();

    Boolean getQYardLoadbackQueue();

    Long getTandemProductivity();

    Long getQuadProductivity();

    Long getDriveInstructionPlannedCount();

    Long getDriveInstructionUnderwayCount();

}
