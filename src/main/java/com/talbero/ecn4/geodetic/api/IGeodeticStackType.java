package com.talbero.ecn4.geodetic.api;

/**
 * Part of Geodetic StackType type
 *
 */

public interface IGeodeticStackType {

    /**
     * Implementations may throw NoSuchMethodException when this type cannot answer whether the
     * point intersects.
     */
    boolean isPointIntersects() throws NoSuchMethodException;
}
