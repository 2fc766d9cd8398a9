/*
 * Copies a StackType bean field by field into a GeodeticStackType so it can be used through
 * IGeodeticStackType. Each value is passed straight from getter to setter with no conversion,
 * covering the name and key fields, the polygon, the Cartesian x, y and z, and the latitude and
 * longitude in degrees.
 */
package com.talbero.ecn4.geodetic.impl;

import com.talbero.ecn4.geodetic.api.IGeodeticStackType;
import com.talbero.ecn4.rest.beans.StackType;

import org.jetbrains.annotations.NotNull;

public class GeodeticStackType extends StackType implements IGeodeticStackType {

  public static GeodeticStackType create(@NotNull StackType inStackType) {
    GeodeticStackType geodeticStackType = new GeodeticStackType();
    geodeticStackType.setAltName(inStackType.getAltName());
    geodeticStackType.setBinType(inStackType.getBinType());
    geodeticStackType.setGkey(inStackType.getGkey());
    geodeticStackType.setName(inStackType.getName());
    geodeticStackType.setPointIntersects(inStackType.isPointIntersects());
    geodeticStackType.setPolygon(inStackType.getPolygon());
    geodeticStackType.setCartesianX(inStackType.getCartesianX());
    geodeticStackType.setCartesianY(inStackType.getCartesianY());
    geodeticStackType.setCartesianZ(inStackType.getCartesianZ());
    geodeticStackType.setLatDeg(inStackType.getLatDeg());
    geodeticStackType.setLongDeg(inStackType.getLongDeg());
    return geodeticStackType;
  }
}
