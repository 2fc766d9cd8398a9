/*
 * Adds the movement linked to a container position, and the previous location's type, id, slot,
 * orientation and coordinates, plus a geodetic point. Every accessor is marked @Nullable, so
 * callers must handle null for each one.
 */
package com.talbero.ecn4.model.api;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.model.impl.ContainerMovement;

import org.jetbrains.annotations.Nullable;

/**
 * API for the position of a physical container.
 */
public interface IContainerPosition extends IAbstractContainerPosition {

    @Nullable ContainerMovement getMovement();

    @Nullable Character getPreviousLocType();

    @Nullable String getPreviousLocId();

    @Nullable String getPreviousLocSlot();

    @Nullable Long getPreviousLocOrientation();

    @Nullable Point3D getPreviouslocPdsCoordinates();

    @Nullable Point3D getGeodeticPosition();
}
