package com.talbero.ecn4.geodetic.api;

/**
 * Part of Geodetic.Block type
 *
 */

public interface IGeodeticBlockType {

    /**
     * Implementations may throw NoSuchMethodException when this type cannot answer whether the
     * point intersects.
     */
    boolean isPointIntersects() throws NoSuchMethodException;
}
