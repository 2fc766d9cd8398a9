/*
 * Immutable holder of an entity key, optional secondary key, optional position, an intersect flag
 * and a block type string. The three factory methods all route to the private constructor; the
 * single-argument one builds a key-only entity with no position and the flag false. Equality and
 * hashing use only the entity key, so sets and maps treat two entities with the same key as one.
 * Comparing an entity with a String throws rather than returning false.
 */
package com.talbero.ecn4.geodetic.impl;

import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.ecn4.geodetic.api.IGeodeticEntity;
import com.talbero.ecn4.geodetic.api.IGeodeticPosition;
import com.talbero.ecn4.rest.beans.BlockTypeEnum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a Geodetic entity, e.g. a unit, block, etc. Assumes the key itself in geodetic terms is a string. Can have additional optional
 * fields, e.g. the primary key from a database.
 *
 */

public class GeodeticEntity implements IGeodeticEntity {

    /**
     * Same as the five-argument factory with the secondary key left null.
     */
    public static GeodeticEntity create(
            @Nullable final String inEntityKey, @NotNull final IGeodeticPosition inGeodeticPosition, final boolean inPointIntersects, @Nullable final String inBlockType) {
        return new GeodeticEntity(inEntityKey, inGeodeticPosition, inPointIntersects, inBlockType, null);
    }

    public static GeodeticEntity create(
            @Nullable final String inEntityKey,
            @NotNull final IGeodeticPosition inGeodeticPosition,
            final boolean inPointIntersects,
            @Nullable final String inBlockType,
            @Nullable final String inEntitySecondaryKey) {
        return new GeodeticEntity(inEntityKey, inGeodeticPosition, inPointIntersects, inBlockType, inEntitySecondaryKey);
    }

    /**
     * Key-only entity: the position is null, so getCartesianPoint and getGeodeticPosition return
     * null and getPointIntersects returns false.
     */
    public static GeodeticEntity create(@Nullable final String inUnitNbr) {
        return new GeodeticEntity(inUnitNbr, null, false,null, null);
    }

    /**
     * No null checks are made, yet hashCode and equals dereference the key, so an entity with a
     * null key throws NullPointerException once hashed or compared.
     */
    private GeodeticEntity(@Nullable final String inInEntityKey, @Nullable final IGeodeticPosition inGeodeticPosition, final boolean inPointIntersects, @Nullable final String inBlockType,
                           @Nullable final String inSecondaryKey) {
        _entityKey = inInEntityKey;
        _entitySecondaryKey = inSecondaryKey;
        _geodeticPosition = inGeodeticPosition;
        _pointIntersects = inPointIntersects;
        _blockType = inBlockType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Should only be the key for hash equality.
        return _entityKey.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(@Nullable final Object inObj) {
        // Same instance short-cuts straight to true before any key lookup.
        if (inObj == this) {
            return true;
        } else if (inObj == null) {
            return false;
        } else if (inObj instanceof String) {
            // Most likely reason is to check a collection of Entities.contains(containerKeyString)
            final String message = String.format("GeodeticEntity >%s< must not be compared with a String >%s<", _entityKey, inObj);
            // Makes a mistaken contains(keyString) on a collection of entities fail loudly instead
            // of quietly returning false.
            throw new IllegalArgumentException(message);
        }

        // We can compare two same type objects
        if (inObj.getClass() != getClass()) {
            // Exact class match, so an instance of a subclass is never equal to a plain
            // GeodeticEntity even when the keys match.
            return false;
        }

        // Entities keyed "A" at different positions compare equal, since only the keys are
        // compared.
        final GeodeticEntity other = (GeodeticEntity) inObj;

        // Deliberately just the key - we don't expect the secondary keys to differ.
        return getEntityKey().equals(other.getEntityKey());
    }


    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String getEntityKey() {
        return _entityKey;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getEntitySecondaryKey() {
        return _entitySecondaryKey;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getPointIntersects() {
        return _pointIntersects;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public Point3D getCartesianPoint() {
        // Guards against the key-only case, which has no position and so returns null instead of
        // throwing.
        return _geodeticPosition != null ? _geodeticPosition.getCartesianCoord() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getBlockType() {
        return _blockType;
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public IGeodeticPosition getGeodeticPosition() {
        return _geodeticPosition;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BlockTypeEnum getBlockTypeEnum() {
        // Converted from the stored string on each call, so the result follows whatever
        // BlockTypeEnum.fromValue does with that value, null included.
        return BlockTypeEnum.fromValue(_blockType);
    }

    /**
     * All fields are final and set only in the constructor, so an entity never changes after
     * creation.
     */
    private final String _entityKey;
    private final String _entitySecondaryKey;
    private final IGeodeticPosition _geodeticPosition;
    private final boolean _pointIntersects;
    private final String _blockType;
}
