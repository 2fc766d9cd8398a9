/*
 * Declares read-only accessors for a point of work's settings and live state: its owning pool,
 * crane widths, reaches and production rates, dispatch and double-cycling options, lane, buffer
 * and yard crane links, PMS limits, priorities and last access or dispatch times. Every getter
 * returns a boxed or reference type, so each may yield null, and unboxing a Boolean or Long
 * straight into a primitive would then throw NullPointerException. getOwnerPool is the only getter
 * that returns a related object, and it returns the concrete Pool class rather than an interface.
 */
package com.talbero.ecn4.model.api;

import com.talbero.ecn4.model.impl.Pool;

import java.util.Date;

/**
 * API for an abstract representation of one point of work inside the terminal.
 */
public interface IAbstractPointOfWork extends IDomainObject {

    Pool getOwnerPool();

    /**
     * Returns the name
     */
    String getName();

    String getClerk();

    String getVisit();

    Long getCheId();

    Float getCraneWidth();

    Float getProduction();

    Float getDualProduction();

    Long getDispatchMode();

    Boolean getDoubleCycling();

    Boolean getNeedSendVisitToAbb();

    Boolean getIsBulkRunPow();

    Boolean getIsRailPow();

    /**
     * can two twenties in one slot load?
     */
    Boolean getDoesTwoTwentiesLoad();

    /**
     * can two twenties in one slot discharge?
     */
    Boolean getDoesTwoTwentiesDischarge();

    Boolean getIsDischargingToBuffer();

    Boolean getIsRoadPow();

    String getLaneName();

    Long getQuayOrder();

    Long getLoadRequest();

    Long getLoadAck();

    /**
     * The five numbered yard crane getters stand side by side rather than as a collection, so code
     * that needs all of them must call getYardCrane1 through getYardCrane5 one by one.
     */
    Long getYardCrane1();

    Long getYardCrane2();

    Long getYardCrane3();

    Long getYardCrane4();

    Long getYardCrane5();

    Long getMaximumPms();


    Long getPushRate();

    Boolean getAutoPushRate();

    Long getRelativePriority();

    String getVoiceChannel();

    Date getLastQuayOrRailAccess();

    String getQcVesselReference();

    Long getQcLastMoveType();

    String getQcVesselBay();

    Long getRoadObjective();

    String getBufferName();

    Float getCraneReachLeft();

    Float getCraneReachRight();

    Boolean getDoNotMakeLate();

    String getTerminalCode();

    Float getTwinProduction();

    Date getLastDispatchTime();

    Long getMinimumPms();

    Long getJobListPriority();

    String getCheWaitingAtPow();

    Float getTandemProduction();


    Float getQuadProduction();

    String getPowDriveDirection();

    Long getPowUncompletedWorkSort();
}
