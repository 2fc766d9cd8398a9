/*
 * Gives a read-only view of a transfer point: its name, type, block and number, claim, reservation
 * and occupant holders, and settings for blocking, direction, stacking, enlargement and twin
 * carry. getBlocked and getReservationSent return Long codes, while getAssignable and
 * getEnlargeable return Boolean.
 */
package com.talbero.ecn4.model.api;

import java.util.Date;

/**
 * API for an abstract representation of a transfer point.
 */
public interface IAbstractTransferPoint extends IDomainObject {

    /**
     * @return name of transfer point
     */
    String getName();

    Long getType();

    String getBlockName();

    Long getTpNumber();

    String getClaimOwner();

    String getFutureReservationOwner();

    Date getFutureReservationTime();

    String getImmediateReservationOwner();

    String getOccupantChe();

    Boolean getAssignable();

    Long getBlocked();

    Long getReservationSent();

    Long getReservationGranted();

    Long getDirection();

    Long getStacking();

    Long getEnlargement();

    Long getTwinCarry();

    Boolean getEnlargeable();

    String getGroupName();

}
