package com.talbero.ecn4.geodetic.impl;

import com.talbero.ecn4.geodetic.api.IGeodeticBlockType;
import com.talbero.ecn4.rest.beans.BlockType;
import com.talbero.ecn4.rest.beans.SectionType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The holder of geodetic BlockType values.
 *
 */
public class GeodeticBlockType extends BlockType implements IGeodeticBlockType {

    /**
     * @param inBlockType The BlockType (rest) object that we are going to convert to a geodetic version of
     * @return A GeodeticBlockType that matches the details of the BlockType params
     */
    public static GeodeticBlockType create(@NotNull final BlockType inBlockType) {
        // Copies the bean field by field. A field added to BlockType is lost unless it is also
        // copied here.
        final GeodeticBlockType geodeticBlockType = new GeodeticBlockType();
        geodeticBlockType.setAltName(inBlockType.getAltName());
        geodeticBlockType.setBinType(inBlockType.getBinType());
        geodeticBlockType.setBlockType(inBlockType.getBlockType());
        geodeticBlockType.setGkey(inBlockType.getGkey());
        geodeticBlockType.setPointIntersects(inBlockType.isPointIntersects());
        geodeticBlockType.setPolygon(inBlockType.getPolygon());
        geodeticBlockType.setName(inBlockType.getName());
        // The overridden setSection appends, and a new instance starts with no sections, so this
        // copies the source list.
        geodeticBlockType.setSection(inBlockType.getSection());
        geodeticBlockType.setCartesianX(inBlockType.getCartesianX());
        geodeticBlockType.setCartesianY(inBlockType.getCartesianY());
        geodeticBlockType.setCartesianZ(inBlockType.getCartesianZ());
        geodeticBlockType.setLatDeg(inBlockType.getLatDeg());
        geodeticBlockType.setLongDeg(inBlockType.getLongDeg());

        return geodeticBlockType;
    }

    /**
     * Appends the given sections to the existing ones.
     */
    public void setSection(final List<SectionType> inSections) {
        // Lazily creates the list, so the first call on a new instance works without a prior list.
        if (this.section == null) {
            this.section = new ArrayList<>();
        }

        // Appends rather than replaces. Calling it twice duplicates sections, and a null argument
        // throws NullPointerException.
        this.section.addAll(inSections);
    }

}
