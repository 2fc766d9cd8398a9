package com.talbero.ecn4.geodetic.impl;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.geodetic.api.IGeodeticEntity;
import com.talbero.ecn4.geodetic.api.IGeodeticPosition;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.util.restapi.RestApi;
import com.talbero.ecn4.util.restapi.impl.RestUtil;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.sun.jersey.api.representation.Form;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * &#064;Description:  Self-Contained Canned Messaging
 */
@ThreadSafe
public final class LocalGeodeticMessenger extends AbstractGeodeticMessenger {

    /**
     * Constructor stores the context and resets the last simulated POST uri and data.
     *
     * @param inContext - ECN4 Context.
     */
    public LocalGeodeticMessenger(@NotNull final IEcn4Context inContext){
        _context = inContext;

        // The recorded POST values are static, so building any instance clears what earlier
        // instances recorded.
        setLocalLastPostUri (null);
        setLocalLastPostUriData(null);
    }

    /**
     * Get the information of bins for the given Ecn4 IGeodeticPosition.
     *
     * @param inGeodeticPosition Ecn4 geodetic position.
     * @param inRadiusInCms  search radius in cms (not used by this implementation)
     * @return Collection of bins
     */
    @Override
    @NotNull
    public Collection<IGeodeticEntity> getBins(@NotNull final IGeodeticPosition inGeodeticPosition, final long inRadiusInCms) {

        Collection<IGeodeticEntity> bins;
        synchronized (LOCK_MAP_STATE) {
            // Try to obtain bin info via given geo position
            bins = new ArrayList<IGeodeticEntity>(_binsByGeodeticPositionMap.get(inGeodeticPosition.getKey()));
            // If not found try using just the cartesian position (with no origin id)
            if (bins.isEmpty()) {
                bins = new ArrayList<IGeodeticEntity>(_binsByGeodeticPositionMap.get(inGeodeticPosition.getCartesianKey()));
            }
        }
        if (bins.isEmpty()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Bin mapping not found for {%s} or {%s}", inGeodeticPosition.getKey(), inGeodeticPosition.getCartesianKey()));
            }
            // Callers always get a non-null collection; a miss yields an empty list and is logged
            // at info level.
            return Collections.emptyList();
        } else {
            // The wrapper blocks callers from changing the stored entries through the returned
            // collection.
            return Collections.unmodifiableCollection(bins);
        }
    }

    /**
     * Get the information of bins for the given refid and object id
     *
     * @param inRefID : String - A user specified ID, sent in position report ID
     * @param inOriginID : String - Origin ID
     * @return Collection of entries for the given input
     */

    @Override
    @NotNull
    public Collection<IGeodeticEntity> getGeometryByRefID(@NotNull String inRefID , String inOriginID)
    {
        Collection<IGeodeticEntity> bins;
        synchronized (LOCK_MAP_STATE) {
            // The key must match the concatenation used in addBinPositionAndRefIdMapping. A null
            // origin falls back to the bare ref id.
            bins = new ArrayList<IGeodeticEntity>(_binsByPositionAndRefIdMap.get(inOriginID!=null?inRefID+inOriginID:inRefID));
        }
        if (bins.isEmpty()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Bin mapping not found for {%s}", inRefID));
            }
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableCollection(bins);
        }
    }

    /**
     * Get the information of primary container for the given Ecn4 IGeodeticPosition.
     *
     * @param inGeodeticPosition     Ecn4 geodetic position.
     * @param inRadiusInCms search radius in cms (not used by this implementation)
     * @return Collection of containers
     */
    @Override
    @NotNull
    public Collection<IGeodeticEntity> getContainers(@NotNull final IGeodeticPosition inGeodeticPosition, final int inRadiusInCms) {

        Collection<IGeodeticEntity> containers;
        synchronized (LOCK_MAP_STATE) {
            // Try to obtain container info via given geo position
            containers = new ArrayList<IGeodeticEntity>(_containersByGeodeticPositionMap.get(inGeodeticPosition.getKey()));
            // If not found try using just the cartesian position (with no origin id)
            if (containers.isEmpty()) {
                containers = new ArrayList<IGeodeticEntity>(_containersByGeodeticPositionMap.get(inGeodeticPosition.getCartesianKey()));
            }
        }
        if (containers.isEmpty()) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Container mapping not found for {%s} or {%s}", inGeodeticPosition.getKey(), inGeodeticPosition.getCartesianKey()));
            }
            return Collections.emptyList();
        } else {
            return Collections.unmodifiableCollection(containers);
        }
    }

    /**
     * Send position update
     *
     * @param inRefID target Ecn4 advertised entity ID.
     * @param inGeodeticPosition geodetic position holding the object id and its latitude, longitude, altitude and heading.
     * @param inIs40ftSlotOccupant This flag indicates whether the beacon is 'occupant' of a 40 ft. slot.
     * @throws IOException IO exception
     */
    @Override
    public void sendPositionUpdate(@NotNull final String inRefID,
                                   @NotNull final IGeodeticPosition inGeodeticPosition,
                                   final boolean inIs40ftSlotOccupant)
            throws IOException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Simulated positionUpdate restful POST request...");
        }

        // A LinkedHashMap keeps the parameters in insertion order, so the recorded form data comes
        // out in a stable order.
        final Map<String,Object> queryParams = new LinkedHashMap<String, Object>();
        RestUtil.addObjectScopeParameters(queryParams, _context);

        queryParams.put("positionRefID", inRefID);
        // Latitude and longitude are sent only when the position has them, and the cartesian
        // fields likewise. A position with neither sends just the ref id, scope and slot flag.
        if (inGeodeticPosition.hasGeoPosition()) {
            queryParams.put("posLatInDeg", inGeodeticPosition.getLatitude());
            queryParams.put("posLongInDeg", inGeodeticPosition.getLongitude());
        }
        if (inGeodeticPosition.hasCartesianPosition()) {
            queryParams.put("posCartesianX", inGeodeticPosition.getXcoord());
            queryParams.put("posCartesianY", inGeodeticPosition.getYcoord());
            // An empty or null origin id is left out rather than sent blank.
            if (!StringUtils.isEmpty(inGeodeticPosition.getOriginID())) {
                queryParams.put("yardOriginID", inGeodeticPosition.getOriginID());
            }
        }

        // The flag is sent as "Y" or "N" rather than a boolean.
        queryParams.put("is40ftSlot", inIs40ftSlotOccupant ? "Y" : "N");

        // Nothing goes over the network. The would-be URI and form text are recorded in static
        // fields for inspection, so the last call from any instance wins.
        setLocalLastPostUri("spotRailcar");
        final Form _data = RestApi.preparePostData(queryParams);
        setLocalLastPostUriData(_data.toString());
    }

    /**
     * If the provided XPS bin slot is a valid bin, add bin to geodetic map.
     *
     * @param inLatitude  latitude of the twist lock.
     * @param inLongitude longitude of the twist lock.
     * @param inHeight altitude of a reference point measured above a reference ellipsoid.
     * @param inHeading Eastward bearing between true north and the heading of the crane in radians.
     * @param inOriginId A user specified identification of a site origin.
     * @param inBinSlot         XPS bin slot.
     * @param inBlockType Block type
     * @param inXCoordinate    The Easting coordinate of the crane location in meters.
     * @param inYCoordinate    The Northing coordinate of the crane location in meters.
     * @param inZCoordinate    The Up coordinate of the crane location in meters.
     * @param inPointIntersects Whether or not the point intersects any of the bin geometries within the geo json file
     * @return true if resolves to a valid bin within XPS yard model.
     */
    @Override
    public boolean addBinMapping(@NotNull final String inLatitude,
                                 @NotNull final String inLongitude,
                                 @NotNull final String inHeight,
                                 @NotNull final String inHeading,
                                 @NotNull final String inXCoordinate,
                                 @NotNull final String inYCoordinate,
                                 @NotNull final String inZCoordinate,
                                 @Nullable final String inOriginId,
                                 @NotNull final String inBinSlot,
                                 @Nullable final String inBlockType,
                                 final boolean inPointIntersects) {
        final AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(_context) {
            @Override
            protected void run(ActionResult<IXpsYardModel> inResult) {
                final IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
                inResult.setResultValue(xpsYardModel);
            }
        };
        ActionResult<IXpsYardModel> actionResult = action.execute();
        // The result stays null if the read action produced no yard model, and that path returns
        // false without storing anything.
        IXpsYardModel xpsYardModel = actionResult.getResultValue();
        if (xpsYardModel == null) {
            LOGGER.error("Yard Model not found in Domain");
            return false;
        }

        final IGeodeticPosition geodeticPosition = GeodeticPosition.create(
                inLatitude,
                inLongitude,
                inHeight,
                inHeading,
                inXCoordinate,
                inYCoordinate,
                inZCoordinate,
                inOriginId,
                inBinSlot,
                true,
                true
        );

        // The mapping is stored whether or not the slot resolves to a yard bin. The lookup only
        // decides the return value and the Valid/Unknown log word.
        final IXpsYardBin bin = xpsYardModel.getBinFromSlot(inBinSlot);
        // synchronize map access
        synchronized (LOCK_MAP_STATE) {
            _binsByGeodeticPositionMap.put(
                    geodeticPosition.getKey(),
                    GeodeticEntity.create(inBinSlot, geodeticPosition,inPointIntersects,inBlockType)
            );
            // add to cartesian map using just the cartesian position as key
            if (!geodeticPosition.isCartesianOrigin()) {
                _binsByGeodeticPositionMap.put(
                        geodeticPosition.getCartesianKey(),
                        GeodeticEntity.create(inBinSlot, geodeticPosition,inPointIntersects,inBlockType)
                );
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("%s Bin %s added at Geodetic Position %s key %s", (bin != null ? "Valid" : "Unknown"), inBinSlot, geodeticPosition, geodeticPosition.getKey()));
        }
        // True only when the slot is a known bin in the yard model; an unknown slot is still
        // mapped.
        return bin != null;
    }


    /**
     * @param inLatitude latitude of the twist lock.
     * @param inLongitude longitude of the twist lock.
     * @param inHeight altitude of a reference point measured above a reference ellipsoid.
     * @param inHeading Eastward bearing between true north and the heading of the crane in radians.
     * @param inXCoordinate    The Easting coordinate of the crane location in meters.
     * @param inYCoordinate    The Northing coordinate of the crane location in meters.
     * @param inZCoordinate    The Up coordinate of the crane location in meters.
     * @param inOriginId origin id
     * @param inBinSlot Bin slot
     * @param inBinSecondarySlot Secondary bin slot
     * @param inRefId ObjectID
     * @param inBlockType Block type
     * @param inPointIntersects Whether or not the point intersects any of the bin geometries within the geo json file

     * @return true if resolves to a valid bin within XPS yard model.
     */
    public boolean addBinPositionAndRefIdMapping(    @NotNull final String inLatitude,
                                 @NotNull final String inLongitude,
                                 @NotNull final String inHeight,
                                 @NotNull final String inHeading,
                                 @NotNull final String inXCoordinate,
                                 @NotNull final String inYCoordinate,
                                 @NotNull final String inZCoordinate,
                                 @Nullable final String inOriginId,
                                 @NotNull final String inBinSlot,
                                 @Nullable final String inBinSecondarySlot,
                                 @NotNull final String inRefId,
                                 @Nullable final String inBlockType,
                                 final boolean inPointIntersects) {
        final AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(_context) {
            @Override
            protected void run(ActionResult<IXpsYardModel> inResult) {
                final IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
                inResult.setResultValue(xpsYardModel);
            }
        };
        ActionResult<IXpsYardModel> actionResult = action.execute();
        // The same yard model check as in addBinMapping applies: with no model, false is returned
        // and nothing is stored.
        IXpsYardModel xpsYardModel = actionResult.getResultValue();
        if (xpsYardModel == null) {
            LOGGER.error("Yard Model not found in Domain");
            return false;
        }

        final IGeodeticPosition geodeticPosition = GeodeticPosition.create(
                inLatitude,
                inLongitude,
                inHeight,
                inHeading,
                inXCoordinate,
                inYCoordinate,
                inZCoordinate,
                inOriginId,
                inBinSlot,
                true,
                true
        );

        final IXpsYardBin bin = xpsYardModel.getBinFromSlot(inBinSlot);
        // synchronize map access
        synchronized (LOCK_MAP_STATE) {
            // The same entity is stored under two keys, the slot itself and the ref id key, so one
            // bin answers lookups by either.
            _binsByPositionAndRefIdMap.put(
                    inBinSlot,
                    GeodeticEntity.create(inBinSlot, geodeticPosition, inPointIntersects, inBlockType,inBinSecondarySlot)
            );

            // With an origin the key is the ref id followed directly by the origin id, e.g. "R7"
            // and "O2" give "R7O2". getGeometryByRefID must build the key the same way or lookups
            // miss.
            _binsByPositionAndRefIdMap.put(
                    inOriginId!=null?inRefId +inOriginId:inRefId,
                    GeodeticEntity.create(inBinSlot, geodeticPosition, inPointIntersects, inBlockType,inBinSecondarySlot)
            );
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("%s Bin %s added at Geodetic Position %s key %s", (bin != null ? "Valid" : "Unknown"), inBinSlot, geodeticPosition, geodeticPosition.getKey()));
        }
        // True only for a known bin, although unknown slots are stored as well.
        return bin != null;
    }


    /**
     * Add container to geodetic map.
     *
     * @param inLatitude  latitude of the twist lock.
     * @param inLongitude longitude of the twist lock.
     * @param inHeight altitude of a reference point measured above a reference ellipsoid.
     * @param inHeading Eastward bearing between true north and the heading of the crane in radians.
     * @param inXCoordinate The Easting coordinate of the crane location in meters.
     * @param inYCoordinate The Northing coordinate of the crane location in meters.
     * @param inZCoordinate The Up coordinate of the crane location in meters.
     * @param inContainerId A container number.
     * @param inPointIntersects Whether or not the point intersects any of the bin geometries within the geo json file
     * @return true if resolves to a valid container within the domain.
     */
    @Override
    public boolean addContainerMapping(@NotNull final String inLatitude,
                                       @NotNull final String inLongitude,
                                       @NotNull final String inHeight,
                                       @NotNull final String inHeading,
                                       @NotNull final String inXCoordinate,
                                       @NotNull final String inYCoordinate,
                                       @NotNull final String inZCoordinate,
                                       @NotNull final ContainerNaturalKey inContainerId,
                                       final boolean inPointIntersects) {
        final AbstractAction<ContainerNaturalKey> action = new AbstractReadAction<ContainerNaturalKey>(_context) {
            @Override
            protected void run(ActionResult<ContainerNaturalKey> inResult) {
                final ContainerHandler containerHandler = new ContainerHandler(_context);
                final List<Container> matchingContainers = containerHandler.getContainersByPartialNaturalKey(inContainerId);
                if (!matchingContainers.isEmpty()) {
                    // When several containers match the partial key, only the first one's natural
                    // key decides validity.
                    final Container container = matchingContainers.get(0);
                    inResult.setResultValue(container.getNaturalKey());
                }
            }
        };
        final ActionResult<ContainerNaturalKey> actionResult = action.execute();
        // Null here means no container matched. The mapping is still stored under the given id,
        // and only the return value reflects the miss.
        final ContainerNaturalKey containerNaturalKey = actionResult.getResultValue();

        // Container positions carry no origin id or slot, unlike bin positions.
        final IGeodeticPosition geodeticPosition = GeodeticPosition.create(
                inLatitude,
                inLongitude,
                inHeight,
                inHeading,
                inXCoordinate,
                inYCoordinate,
                inZCoordinate,
                null,
                null,
                false,
                false
        );

        // synchronize map access
        synchronized (LOCK_MAP_STATE) {
            _containersByGeodeticPositionMap.put(
                    geodeticPosition.getKey(),
                    GeodeticEntity.create(inContainerId.value(), geodeticPosition,inPointIntersects,null)
            );
            // add to cartesian map using just the cartesian position as key
            if (!geodeticPosition.isCartesianOrigin()) {
                _containersByGeodeticPositionMap.put(
                        geodeticPosition.getCartesianKey(),
                        GeodeticEntity.create(inContainerId.value(), geodeticPosition,inPointIntersects,null)
                );
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("%s Container %s added at Geodetic Position %s", (containerNaturalKey != null ? "Valid" : "Unkown"), inContainerId, geodeticPosition));
        }

        // True only when a matching container was found in the domain.
        return containerNaturalKey != null;
    }

    /**
     * Clear all geodetic position mappings for a specific bin slot
     *
     * @param inBinSlot The bin slot
     * @return true if cleared false otherwise
     */
    @Override
    public boolean clearBinMapping(@NotNull final String inBinSlot) {
        boolean removed = false;
        synchronized (LOCK_MAP_STATE) {
            final IGeodeticEntity geodeticEntityValue = GeodeticEntity.create(inBinSlot);
            // The keys are copied first because removing a key's last value also removes the key,
            // which would upset a live key-set iteration.
            for (final String entry : new HashSet<String>(_binsByGeodeticPositionMap.keySet())) {
                // Each stored entry whose GeodeticEntity equals this slot-only entity is removed,
                // so one call drops every position key the slot was stored under, including the
                // cartesian-only duplicate.
                if (_binsByGeodeticPositionMap.remove(entry, geodeticEntityValue)) {
                    removed = true;
                }
            }
        }
        return removed;
    }

    /**
     * Clear all geodetic position, refid mappings for a specific bin slot
     *
     * @param inBinSlot The bin slot
     * @return true if cleared false otherwise
     */

    public boolean clearBinPositionAndRefIdMapping(@NotNull final String inBinSlot)
    {
        boolean removed = false;
        synchronized (LOCK_MAP_STATE) {
            final IGeodeticEntity geodeticEntityValue = GeodeticEntity.create(inBinSlot);
            // The keys are copied for the same reason as in clearBinMapping; both the slot key and
            // the ref id key are swept, since the same bin entity was stored under each.
            for (final String entry : new HashSet<String>(_binsByPositionAndRefIdMap.keySet())) {
                if (_binsByPositionAndRefIdMap.remove(entry, geodeticEntityValue)) {
                    removed = true;
                }
            }
        }
        return removed;

    }

    /**
     * Clear all geodetic position mappings for a specific container
     *
     * @param inContainerId The container id
     * @return true if cleared false otherwise
     */
    @Override
    public boolean clearContainerMapping(@NotNull final ContainerNaturalKey inContainerId) {
        boolean removed = false;
        synchronized (LOCK_MAP_STATE) {
            final IGeodeticEntity geodeticEntityValue = GeodeticEntity.create(inContainerId.value());
            // The keys are copied so that removing a key's last entry does not disturb the loop.
            for (final String entry : new HashSet<String>(_containersByGeodeticPositionMap.keySet())) {
                if (_containersByGeodeticPositionMap.remove(entry, geodeticEntityValue)) {
                    removed = true;
                }
            }
        }
        return removed;
    }

    /**
     * Clear all geodetic position mappings.
     */
    @Override
    public synchronized void clearAllMappings() {
        // synchronize access to all maps together
        synchronized (LOCK_MAP_STATE) {
            _binsByGeodeticPositionMap.clear();
            _binsByPositionAndRefIdMap.clear();
            _containersByGeodeticPositionMap.clear();
        }
    }

    /**
     * Filter out bin mappings for a specific bin slot
     *
     * @param inBinSlot The bin slot
     * @return the relevant bins
     */
    @Override
    @NotNull
    public Collection<String> showBinMapping(@NotNull final String inBinSlot) {
        final ArrayListMultimap<IGeodeticEntity, String> posByBin = ArrayListMultimap.create();
        synchronized (LOCK_MAP_STATE) {
            // The inverted copy is taken under the lock, and the formatting then runs on that
            // snapshot without holding it.
            Multimaps.invertFrom(_binsByGeodeticPositionMap, posByBin);
        }
        final List<String> bins = new ArrayList<String>();
        bins.add(String.format("%s :\n", inBinSlot));
        // Lookup in the inverted map relies on this slot-only entity equalling the stored entities
        // for the same slot. The first line of output is always the slot header, even when no
        // positions match.
        for (final String pos : posByBin.get(GeodeticEntity.create(inBinSlot, null, false,null))) {
            bins.add(String.format("\t\t->{%s}\n", pos));
        }
        return bins;
    }

    /**
     * Filter out bin mappings for a specific bin slot
     *
     * @param inBinSlot The bin slot
     * @return the relevant bins
     */
    @NotNull
    public Collection<String> showBinPostionAndRefIdMapping(@NotNull final String inBinSlot) {
        final ArrayListMultimap<IGeodeticEntity, String> posByBin = ArrayListMultimap.create();
        synchronized (LOCK_MAP_STATE) {
            Multimaps.invertFrom(_binsByPositionAndRefIdMap, posByBin);
        }
        final List<String> bins = new ArrayList<String>();
        bins.add(String.format("%s :\n", inBinSlot));
        // The ref id map holds each bin under both its slot key and its ref id key, so both keys
        // appear in this listing.
        for (final String pos : posByBin.get(GeodeticEntity.create(inBinSlot, null, false,null))) {
            bins.add(String.format("\t\t->{%s}\n", pos));
        }
        return bins;
    }

    /**
     * Filter out container mappings for a specific container
     *
     * @param inContainerId The container id
     * @return the relevant containers
     */
    @Override
    @NotNull
    public Collection<String> showContainerMapping(@NotNull final ContainerNaturalKey inContainerId) {
        final ArrayListMultimap<IGeodeticEntity, String> posByContainer = ArrayListMultimap.create();
        synchronized (LOCK_MAP_STATE) {
            Multimaps.invertFrom(_containersByGeodeticPositionMap, posByContainer);
        }
        final List<String> containers = new ArrayList<String>();
        containers.add(String.format("%s :\n", inContainerId));
        // The first element is always the container header, even when nothing matches.
        for (final String pos : posByContainer.get(GeodeticEntity.create(inContainerId.value(), null, false, null))) {
            containers.add(String.format("\t\t->{%s}\n", pos));
        }
        return containers;
    }

    /**
     * Show all geodetic map mappings
     *
     * @return all map mappings
     */
    @Override
    @NotNull
    public Collection<String> showAllMappings() {
        final ArrayListMultimap<IGeodeticEntity, String> posByBin = ArrayListMultimap.create();
        final ArrayListMultimap<IGeodeticEntity, String> posByGeodeticBin = ArrayListMultimap.create();
        final ArrayListMultimap<IGeodeticEntity, String> posByContainer = ArrayListMultimap.create();
        // synchronize access to all maps together
        synchronized (LOCK_MAP_STATE) {
            Multimaps.invertFrom(_binsByGeodeticPositionMap, posByBin);
            Multimaps.invertFrom(_binsByPositionAndRefIdMap, posByGeodeticBin);
            Multimaps.invertFrom(_containersByGeodeticPositionMap, posByContainer);
        }
        final List<String> mappings = new ArrayList<String>();
        // Output is grouped by entity, with a header line followed by one indented line per key.
        // Bin-by-position entries come first, then ref id entries, then containers.
        for (final IGeodeticEntity geodeticEntity : posByBin.keySet()) {
            mappings.add(String.format("%s :\n", geodeticEntity.getEntityKey()));
            for (final String entry : posByBin.get(geodeticEntity)) {
                mappings.add(String.format("\t\t->{%s}\n", entry));
            }
        }


        for (final IGeodeticEntity geodeticEntity : posByGeodeticBin.keySet()) {
            mappings.add(String.format("%s :\n", geodeticEntity.getEntityKey()));
            for (final String entry : posByGeodeticBin.get(geodeticEntity)) {
                mappings.add(String.format("\t\t->{%s}\n", entry));
            }
        }

        for (final IGeodeticEntity geodeticEntity : posByContainer.keySet()) {
            mappings.add(String.format("%s :\n", geodeticEntity.getEntityKey()));
            for (final String entry : posByContainer.get(geodeticEntity)) {
                mappings.add(String.format("\t\t->{%s}\n", entry));
            }
        }
        return mappings;
    }

    @Nullable
    public static String getLocalLastPostUri() {
        return LOCAL_LAST_POST_URI;
    }

    public static void setLocalLastPostUri(@Nullable final String inURI) {
        LOCAL_LAST_POST_URI = inURI;
    }

    @Nullable
    public static String getLocalLastPostUriData() {
        return LOCAL_LAST_POST_URI_DATA;
    }

    public static void setLocalLastPostUriData(@Nullable final String inURIData) {
        LOCAL_LAST_POST_URI_DATA = inURIData;
    }

    /**
     * This is a standalone multimap holder with its own lock, independent of the messenger's maps
     * and LOCK_MAP_STATE.
     */
    protected static class GeodeticMapManager {
        /**
         * Search to map for a list of entities matching the search input
         * @param inKey The search value
         * @return The list that matches or null if nothing found
         */
        @Nullable
        public Collection<IGeodeticEntity> find(@NotNull final String inKey) {
            synchronized (LOCK_GEO_MAP_STATE) {
                // The returned collection is the multimap's view for the key. It is empty rather
                // than null for an unknown key, and it is read after the lock is released.
                return _geodeticEntityMap.get(inKey);
            }
        }
        /**
         * Update the map with a new search key to geo entity mapping
         * @param inKey The search key
         * @param inGeodeticEntity The geo entity mapping
         */
        public void update(@NotNull final String inKey, @NotNull final IGeodeticEntity inGeodeticEntity) {
            synchronized (LOCK_GEO_MAP_STATE) {
                _geodeticEntityMap.put(inKey, inGeodeticEntity);
            }
        }
        private final Object LOCK_GEO_MAP_STATE = new Object();
        @GuardedBy("LOCK_GEO_MAP_STATE")
        private final ListMultimap<String, IGeodeticEntity> _geodeticEntityMap = ArrayListMultimap.create();
    }
    @GuardedBy("LOCK_MAP_STATE")
    private final ListMultimap<String, IGeodeticEntity> _binsByGeodeticPositionMap = ArrayListMultimap.create();
    @GuardedBy("LOCK_MAP_STATE")
    private final Multimap<String, IGeodeticEntity> _binsByPositionAndRefIdMap = ArrayListMultimap.create();
    @GuardedBy("LOCK_MAP_STATE")
    private final ListMultimap<String, IGeodeticEntity> _containersByGeodeticPositionMap = ArrayListMultimap.create();
    @NotNull
    private final IEcn4Context _context;
    /**
     * This lock guards all three position maps. Reads and writes of them must hold it.
     */
    private final Object LOCK_MAP_STATE = new Object();
    /**
     * These are static and unguarded, shared by every instance and written without a lock.
     */
    private static String LOCAL_LAST_POST_URI;
    private static String LOCAL_LAST_POST_URI_DATA;
    private static final Logger LOGGER = Logger.getLogger(LocalGeodeticMessenger.class);
}
