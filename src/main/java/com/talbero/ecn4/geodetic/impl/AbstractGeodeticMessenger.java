/*
 * Supplies do-nothing defaults for every IGeodeticMessenger operation, so a subclass overrides
 * only the calls it actually serves. Query calls return empty collections, add and clear mapping
 * calls return false, show calls return empty immutable lists, and the lifecycle hooks and
 * position update do nothing. Callers therefore see "no matches" or "nothing added" rather than an
 * exception from any call a subclass leaves alone. The class also holds string constants for
 * parameter names, command names and URI paths, kept package-private except for one public path.
 */
package com.talbero.ecn4.geodetic.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.geodetic.api.IGeodeticEntity;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.ecn4.geodetic.api.IGeodeticPosition;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.util.ValidationException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract implementation of the GeodeticMessenger service.
 *
 */
public abstract class AbstractGeodeticMessenger extends AbstractService implements IGeodeticMessenger {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initService() {

    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Collection<IGeodeticEntity> getGeometryByRefID(@NotNull String inRefId, @Nullable String inOriginId)
            throws IOException, ValidationException {
        // An empty list means "no matches" under the interface contract, so a subclass that does
        // not override this reports nothing found instead of failing.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void destroyService() {

    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Collection<IGeodeticEntity> getBins(@NotNull final IGeodeticPosition inGeodeticPosition, final long inRadiusInCms)
            throws IOException, ValidationException {
        // The radius is not checked here, so a negative value yields an empty result rather than
        // the IllegalArgumentException the interface describes.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Collection<IGeodeticEntity> getContainers(@NotNull final IGeodeticPosition inGeodeticPosition, final int inRadiusInCms)
            throws IOException, ValidationException {
        // The radius is an int here but a long in getBins; overriding subclasses must match each
        // signature exactly.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendPositionUpdate(@NotNull String inRefId, @NotNull IGeodeticPosition inGeodeticPosition, boolean inIs40ftSlotOccupant)
            throws IOException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addBinMapping(@NotNull String inLatitude, @NotNull String inLongitude, @NotNull String inHeight, @NotNull String inHeading, @NotNull String inXCoordinate,
                                 @NotNull String inYCoordinate, @NotNull String inZCoordinate, @Nullable String inOriginId, @NotNull String inBinSlot, @Nullable String inBlockType, boolean inPointIntersects) {
        // Under the interface contract, false tells the caller the mapping was not added, so a
        // subclass without mapping support always reports a failed add.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addContainerMapping(@NotNull String inLatitude, @NotNull String inLongitude, @NotNull String inHeight, @NotNull String inHeading, @NotNull String inXCoordinate,
                                       @NotNull String inYCoordinate, @NotNull String inZCoordinate, @NotNull ContainerNaturalKey inContainerId, boolean inPointIntersects) {
        // Same default as addBinMapping: no container mapping is stored, so the add is always
        // reported as failed.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean clearBinMapping(@NotNull String inBinSlot) {
        // False reads as "there was no mapping to clear", which holds because this class never
        // stores one.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean clearContainerMapping(@NotNull ContainerNaturalKey inContainerId) {
        // Consistent with addContainerMapping, which never stores a mapping, so there is never one
        // to clear.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clearAllMappings() {
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Collection<String> showBinMapping(@NotNull String inBinSlot) {
        // ImmutableList.of() is an immutable empty list, so callers must not add to the returned
        // collection.
        return ImmutableList.of();
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Collection<String> showContainerMapping(@NotNull ContainerNaturalKey inContainerId) {
        // Same immutable empty result as showBinMapping; an add on it throws
        // UnsupportedOperationException.
        return ImmutableList.of();
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Collection<String> showAllMappings() {
        // Empty because no add call in this class ever records a mapping.
        return ImmutableList.of();
    }

    /**
     * Package-private, so only classes in this package can refer to these position and circle
     * names.
     */
    static final String POSITION_REFID = "positionRefID";
    static final String POSITION_LATITUDE = "posLatInDeg";
    static final String POSITION_LONGIITUDE = "posLongInDeg";
    static final String POSITION_CARTESIAN_X = "posCartesianX";
    static final String POSITION_CARTESIAN_Y = "posCartesianY";
    static final String POSITION_IS40FTSLOT = "is40ftSlot";
    static final String CIRCLE_CENTRE_LATITUDE = "circleCenterLat";
    static final String CIRCLE_CENTER_LONGITUDE = "circleCenterLong";
    static final String CIRCLE_RADIUS_CMS = "circleRadiusCm";
    static final String CIRCLE_CENTRE_XCOORD = "circleCenterXcoord";
    static final String CIRCLE_CENTER_YCOORD = "circleCenterYcoord";
    static final String CIRCLE_CENTER_ORIGIN_ID = "yardOriginID";

    /**
     * Command name strings, again visible only within this package.
     */
    static final String GETGEODETIC_COMMAND = "getYardBinsGeodeticInfo";
    static final String GETBINS_COMMAND = "getIntersectingYardBinsLatLong";
    static final String GETUNITS_COMMAND = "getYardUfvsWithinLatLongCircle";

    static final String POSITIONUPDATE_COMMAND = "spotRailcar";

    /**
     * Holds the package name of the rest beans, such as BlockTypeEnum, as a plain string.
     */
    static final String COM_NAVIS_ECN4_REST_BEANS = "com.talbero.ecn4.rest.beans";

    @NonNls
    static final String N4_SPATIAL_YARD_REST_URI_PATH = "/yard/bizFacade";

    /**
     * The only public constant here, so code outside this package can use this path.
     */
    @NonNls
    public static final String N4_POSITION_UPDATE_REST_URI_PATH = "/railQuery";
}
