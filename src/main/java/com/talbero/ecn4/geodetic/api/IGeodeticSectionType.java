package com.talbero.ecn4.geodetic.api;

/**
 * Part of Geodetic SectionType type
 *
 */

public interface IGeodeticSectionType {

    /**
     * Implementations may throw NoSuchMethodException when this type cannot answer whether the
     * point intersects.
     */
    boolean isPointIntersects() throws NoSuchMethodException;
}
