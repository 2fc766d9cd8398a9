package com.talbero.ecn4.geodetic.api;

/**
 * Part of Geodetic UnitType type
 *
 */

public interface IGeodeticUnitType {

    /**
     * Implementations may throw NoSuchMethodException when this type cannot answer whether the
     * point intersects.
     */
    boolean isPointIntersects() throws NoSuchMethodException;
}
