/*
 * Declares getters for one container movement: its location, whether it is a correction, its move
 * kind, distances, a series of timestamps, twin flags and per-step CHE indices.
 */
package com.talbero.ecn4.model.api;

import com.talbero.community.bento.datatypes.Point3D;

import java.util.Date;

public interface IAbstractContainerMovement extends IDomainObject
{
    /**
     * LocType is a boxed Character, so a missing type is null.
     */
    Character getLocType();

    String getLocId();

    String getLocSlot();

    Long getLocOrientation();

    Point3D getLocPdsCoordinates();

    Boolean getCorrectionOnly();

    Boolean getHasMoveInfo();

    String getMoveKind();

    Long getDistToStart();

    Long getDistOfCarry();

    Date getTimeCarryComplete();

    Date getTimeDispatch();

    Date getTimeFetch();

    Date getTimeDischarge();

    Date getTimePut();

    Date getTimeCarryCheFetchReady();

    Date getTimeCarryChePutReady();

    Date getTimeCarryCheDispatch();

    Long getRehandleCount();

    /**
     * Twin flags here and the CHE indices below both come as fetch, carry and put triples.
     */
    Boolean getTwinFetch();

    Boolean getTwinCarry();

    Boolean getTwinPut();

    String getServiceOrder();

    Long getCheIndexFetch();

    Long getCheIndexCarry();

    Long getCheIndexPut();

    String getWiPow();

    Long getLocSlotOnCarriage();
}
