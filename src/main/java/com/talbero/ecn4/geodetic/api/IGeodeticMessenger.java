package com.talbero.ecn4.geodetic.api;

import com.talbero.ecn4.IService;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.util.ValidationException;

import java.io.IOException;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for communicating with the Geodetic component.
 *
 */

public interface IGeodeticMessenger extends IService {

    /**
     * @param inGeodeticPosition Geopoint for radius search
     * @param inRadiusInCms      Radius for point search
     * @return Collection of matching blockIds - empty collection if none.
     * @throws java.io.IOException        Low level I/O problem. Means either unable to send or receive
     * @throws ValidationException
     * @throws NullPointerException       If inGeoPointLat or inGeoPointLong were null. Caller ignores it.
     * @throws IllegalArgumentException   If radius is negative. Caller ignores it.
     */
    @NotNull
    Collection<IGeodeticEntity> getBins(@NotNull final IGeodeticPosition inGeodeticPosition, final long inRadiusInCms) throws IOException, ValidationException;

    /**
     * @param inRefId
     * @param inOriginId
     * @return Collection of matching blockIds - empty collection if none.
     * @throws IOException
     * @throws ValidationException
     */
    @NotNull
    Collection<IGeodeticEntity> getGeometryByRefID(@NotNull final String inRefId, @Nullable final String inOriginId) throws IOException, ValidationException;

    /**
     * @param inGeodeticPosition Geopoint for radius search
     * @param inRadiusInCms Radius for point search
     * @return Collection of matching ctrIds - empty collection if none.
     * @throws java.io.IOException      Low level I/O problem. Means either unable to send or receive
     * @throws NullPointerException     If inGeoPointLat or inGeoPointLong were null. Caller ignores it.
     * @throws IllegalArgumentException If radius is negative. Caller ignores it.
     * @throws ValidationException
     */
    @NotNull
    Collection<IGeodeticEntity> getContainers(@NotNull final IGeodeticPosition inGeodeticPosition, final int inRadiusInCms) throws IOException, ValidationException;

    /**
     * @param inRefId                  the RefId for this position update
     * @param inGeodeticPosition           the position parameters to use for the update
     * @param inIs40ftSlotOccupant If True then this occupant is treated as though it is occupying both 20ft slots. False otherwise.
     * @throws java.io.IOException Low level I/O problem. Means either unable to send or receive
     */
    public void sendPositionUpdate(@NotNull final String inRefId, @NotNull IGeodeticPosition inGeodeticPosition, final boolean inIs40ftSlotOccupant)
            throws IOException;

    /**
     * Add the mapping for the bin and geopoint at setup/test time o a temporary mapping that is cleared at the end of the setup/test session.
     * Can be used for both test mode and validation mode
     *
     * @param inGeoPointLat
     * @param inGeoPointLong
     * @param inGeoPointHeight
     * @param inGeoPointHeading
     * @param inGeoPointCartX
     * @param inGeoPointCartY
     * @param inGeoPointCartZ
     * @param inOriginId
     * @param inBinSlot
     * @param inBlockType
     * @param inPointIntersects
     * @return true if the mapping was successfully added. that means nothing was on that geoPoint already. false otherwise
     */
    boolean addBinMapping(
            @NotNull final String inGeoPointLat,
            @NotNull final String inGeoPointLong,
            @NotNull final String inGeoPointHeight,
            @NotNull final String inGeoPointHeading,
            @NotNull final String inGeoPointCartX,
            @NotNull final String inGeoPointCartY,
            @NotNull final String inGeoPointCartZ,
            @Nullable final String inOriginId,
            @NotNull final String inBinSlot,
            @Nullable final String inBlockType,
            final boolean inPointIntersects);

    /**
     * Add the mapping for the container and geopoint at setup/test time
     *
     * @param inGeoPointLat
     * @param inGeoPointLong
     * @param inGeoPointHeight
     * @param inGeoPointHeading
     * @param inGeoPointCartX
     * @param inGeoPointCartY
     * @param inGeoPointCartZ
     * @param inContainerId
     * @param inPointIntersects
     * @return true if the mapping was successfully added. that means nothing was on that geoPoint already. false otherwise
     */
    boolean addContainerMapping(
            @NotNull final String inGeoPointLat,
            @NotNull final String inGeoPointLong,
            @NotNull final String inGeoPointHeight,
            @NotNull final String inGeoPointHeading,
            @NotNull final String inGeoPointCartX,
            @NotNull final String inGeoPointCartY,
            @NotNull final String inGeoPointCartZ,
            @NotNull final ContainerNaturalKey inContainerId,
            final boolean inPointIntersects);

    /**
     * Clear out the bin mapping for the bin slot.
     *
     * @param inBinSlot
     * @return boolean true if there was a mapping to be cleared
     */
    boolean clearBinMapping(@NotNull final String inBinSlot);

    /**
     * Clear out the container mapping for the container id
     *
     * @param inContainerId
     * @return boolean true if there was a mapping to be cleared
     */
    boolean clearContainerMapping(@NotNull final ContainerNaturalKey inContainerId);

    /**
     * Clear out all mappings
     */
    void clearAllMappings();

    /**
     * @param inBinSlot
     * @return collection of mappings for the bin slot, empty list of none
     */
    @NotNull
    Collection<String> showBinMapping(@NotNull final String inBinSlot);

    /**
     * @param inContainerId
     * @return collection of mappings for the container id, empty list of none
     */
    @NotNull
    Collection<String> showContainerMapping(@NotNull final ContainerNaturalKey inContainerId);

    /**
     * @return a list of all mappings
     */
    @NotNull
    Collection<String> showAllMappings();


}
