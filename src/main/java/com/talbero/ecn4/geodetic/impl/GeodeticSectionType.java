/*
 * Turns a SectionType bean into a GeodeticSectionType by copying its fields one by one through
 * setters. The overridden setStack appends to the inherited stack list and creates that list on
 * first use, so the copy gets its own list holding the same StackType elements.
 */
package com.talbero.ecn4.geodetic.impl;

import com.talbero.ecn4.geodetic.api.IGeodeticSectionType;
import com.talbero.ecn4.rest.beans.SectionType;
import com.talbero.ecn4.rest.beans.StackType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GeodeticSectionType extends SectionType implements IGeodeticSectionType {

  public static GeodeticSectionType create(@NotNull SectionType inSectionType) {
    GeodeticSectionType geodeticSectionType = new GeodeticSectionType();
    geodeticSectionType.setAltName(inSectionType.getAltName());
    geodeticSectionType.setBinType(inSectionType.getBinType());
    geodeticSectionType.setGkey(inSectionType.getGkey());
    geodeticSectionType.setPointIntersects(inSectionType.isPointIntersects());
    geodeticSectionType.setPolygon(inSectionType.getPolygon());
    geodeticSectionType.setName(inSectionType.getName());
    geodeticSectionType.setStack(inSectionType.getStack());
    return geodeticSectionType;
  }

  /**
   * Calling this twice adds up the entries instead of replacing them; inStack must be non-null,
   * because addAll throws on null.
   */
  public void setStack(List<StackType> inStack) {
    if (stack == null) {
      stack = new ArrayList<>();
    }
    stack.addAll(inStack);
  }
}
