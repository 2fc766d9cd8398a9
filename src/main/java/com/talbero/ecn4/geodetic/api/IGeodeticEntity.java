package com.talbero.ecn4.geodetic.api;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.rest.beans.BlockTypeEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An entity for Geodetic use. Generally represents databases objects
 *
 */
public interface IGeodeticEntity {

    /**
     * @return The key for this entity (e.g. the unit booking number (ufvNumber). Expected to be unique from all other entity keys (for this call.)
     */
    @NotNull
    String getEntityKey();
    /**
     * @return The secondary key for this entity (e.g. CtrGkey). Expected to be nullable for all entities.
     */
    @Nullable
    String getEntitySecondaryKey();

    /**
     * @return Cartesian point of this entity. May be null if there is no Cartesian point defined. If not null may represent
     * the entity's centre, a corner or end point.
     */
    @Nullable
    Point3D getCartesianPoint();

    /**
     * Supported by Geodetic Blocks
     *
     * @return True if the point intersects the block, false otherwise. Needs to specialize this so that callers know this Entity type can
     * actually answer this Q.
     */
    boolean getPointIntersects();

    /**
     * Supported by Geodetic Blocks
     *
     * @return The BlockType for the Block. Needs to specialize this so that callers know this Entity type can actually answer this Q.
     */
    String getBlockType();

    /**
     * Supported by Geodetic Blocks
     *
     * @return The BlockType for the Block. Needs to specialize this so that callers know this Entity type can actually answer this Q.
     */
    BlockTypeEnum getBlockTypeEnum();

    /**
     * @return The Geodetic position for this entity, may be null in some cases. e.g. an entity representing just a gkey such as when
     * Geodetic is called with no matches
     */
    IGeodeticPosition getGeodeticPosition();
}
