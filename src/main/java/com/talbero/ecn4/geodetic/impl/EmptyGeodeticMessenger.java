/*
 * Overrides the three query calls and the position update to throw IOException, so any attempt to
 * reach the Geodetic component through it fails at once. The mapping calls keep the inherited
 * defaults of false, empty lists and no-op. GeodeticManager installs one in its constructor and
 * keeps it until setRestMessenger swaps in another messenger.
 */
package com.talbero.ecn4.geodetic.impl;

import com.talbero.ecn4.geodetic.api.IGeodeticEntity;
import com.talbero.ecn4.geodetic.api.IGeodeticPosition;
import com.talbero.ecn4.util.ValidationException;

import java.io.IOException;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A geodetic messenger that only errors back. Used as the initial messenger, for example. The query and position update calls throw an
 * {@link IOException}.
 *
 */
public final class EmptyGeodeticMessenger extends AbstractGeodeticMessenger {

    /**
     * IOException is within the declared throws clause, so callers' existing I/O error handling
     * catches this in place of the base class's empty result.
     */
    @NotNull
    @Override
    public Collection<IGeodeticEntity> getBins(@NotNull IGeodeticPosition inGeodeticPosition, long inRadiusInCms) throws IOException, ValidationException {
        throw new IOException("EmptyGeodeticMessenger does not support getBins");
    }

    @NotNull
    @Override
    public Collection<IGeodeticEntity> getGeometryByRefID(@NotNull String inRefId, String inOriginId) throws IOException, ValidationException {
        throw new IOException("EmptyGeodeticMessenger does not support getGeometryByRefID");
    }

    @NotNull
    @Override
    public Collection<IGeodeticEntity> getContainers(@NotNull IGeodeticPosition inGeodeticPosition, int inRadiusInCms) throws IOException, ValidationException {
        throw new IOException("EmptyGeodeticMessenger does not support getContainers");
    }

    /**
     * Throws where the base class silently does nothing, so an update sent before a real messenger
     * is installed is not lost without notice.
     */
    @Override
    public void sendPositionUpdate(@NotNull String inRefId, @NotNull IGeodeticPosition inGeodeticPosition, boolean inIs40ftSlotOccupant) throws IOException {
        throw new IOException("EmptyGeodeticMessenger does not support sendPositionUpdate");
    }
}
