/*
 * Copies a UnitType bean field by field into a GeodeticUnitType so it can be used through
 * IGeodeticUnitType. Centroid, equipment ID, gkey, height, length, point-intersects flag and
 * position are passed straight from getter to setter with no conversion.
 */
package com.talbero.ecn4.geodetic.impl;

import com.talbero.ecn4.geodetic.api.IGeodeticUnitType;
import com.talbero.ecn4.rest.beans.UnitType;

import org.jetbrains.annotations.NotNull;

public class GeodeticUnitType extends UnitType implements IGeodeticUnitType {

  public static GeodeticUnitType create(@NotNull UnitType inUnitType) {
    GeodeticUnitType geodeticUnitType = new GeodeticUnitType();
    geodeticUnitType.setCentroid(inUnitType.getCentroid());
    geodeticUnitType.setEquipmentId(inUnitType.getEquipmentId());
    geodeticUnitType.setGkey(inUnitType.getGkey());
    geodeticUnitType.setHeight(inUnitType.getHeight());
    geodeticUnitType.setLength(inUnitType.getLength());
    geodeticUnitType.setPointIntersects(inUnitType.isPointIntersects());
    geodeticUnitType.setPosition(inUnitType.getPosition());
    return geodeticUnitType;
  }
}
