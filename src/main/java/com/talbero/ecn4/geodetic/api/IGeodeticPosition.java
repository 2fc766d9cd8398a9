package com.talbero.ecn4.geodetic.api;

import com.talbero.community.bento.datatypes.Point3D;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An interface specifying the geodetic positionParams information this component understands and uses.
 * Needs to support setting using strings because that's how we get data back from an incoming query (no numerics in message structure).
 *
 */

public interface IGeodeticPosition {
    //
    // Geo position values - may be null/no data
    //
    @Nullable
    public String getLatitude();

    @Nullable
    public String getLongitude();

    @Nullable
    public String getHeight();

    @Nullable
    public String getHeading();

    //
    // Cartesian position values - may be null/no data
    //
    @Nullable
    public String getXcoord();

    @Nullable
    public String getYcoord();

    @Nullable
    public String getZcoord();

    @Nullable
    public String getOriginID();

    /**
     * Not nullable, unlike the geo and Cartesian values, so callers may use it as a lookup key
     * even when no position data is set.
     */
    @NotNull
    public String getKey();

    /**
     * Also never null, even when the Cartesian X, Y and Z values are absent.
     */
    @NotNull
    public String getCartesianKey();

    @Nullable
    Point3D getCartesianCoord();


    //
    // To match internally
    //

    @Nullable
    String getSlotName();

    /**
     * The only mutator here; every other value is read-only through this interface.
     */
    void setSlotName(String inSlotName);


    //
    // Behavior
    //
    boolean isCartesianOrigin();

    /**
     * Callers should check this before reading latitude or longitude, which may be null.
     */
    boolean hasGeoPosition();

    /**
     * Callers should check this before using the Cartesian values or getCartesianCoord, which may
     * be null.
     */
    boolean hasCartesianPosition();
}
