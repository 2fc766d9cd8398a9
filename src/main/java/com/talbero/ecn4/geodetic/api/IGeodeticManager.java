package com.talbero.ecn4.geodetic.api;

import org.jetbrains.annotations.NotNull;

/**
 * The controller interface for Geodetic-related processing. Provides access to the IGeodetic message handler. Required to do this as a
 * manager pattern so that we can switch the messenger at runtimes, e.g. in a test harness.
 *
 */

public interface IGeodeticManager {
    /**
     * @return a Geodetic communications interface.
     */
    @NotNull
    IGeodeticMessenger getGeodeticMessenger();

    /**
     * Switch in a new Geodetic messenger.
     *
     * @param inGeodeticMessenger Geodetic messenger to use in place of the existing messenger.
     */
    void setRestMessenger(@NotNull final IGeodeticMessenger inGeodeticMessenger);

}
