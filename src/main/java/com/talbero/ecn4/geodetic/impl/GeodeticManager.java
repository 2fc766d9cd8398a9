package com.talbero.ecn4.geodetic.impl;

import com.talbero.ecn4.geodetic.api.IGeodeticManager;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;

/**
 * Controller class for Geodetic-related processing. Provides access to the IGeodetic message handler. Required to do this as a manager
 * pattern so that we can switch the messenger at runtimes, e.g. in a test harness.
 *
 */
@ThreadSafe
public final class GeodeticManager implements IGeodeticManager {

    public GeodeticManager() {
        // Starts with a messenger whose calls throw IOException, so use before setRestMessenger
        // fails visibly instead of returning empty results.
        _geodeticMessenger = new EmptyGeodeticMessenger();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @NotNull
    public IGeodeticMessenger getGeodeticMessenger() {
        // Reads under the same lock as the setter, so a messenger swapped in on another thread is
        // visible here.
        synchronized (LOCK_STANDARD_MESSENGER_MERGER) {
            return _geodeticMessenger;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRestMessenger(@NotNull final IGeodeticMessenger inGeodeticMessenger) {
        synchronized (LOCK_STANDARD_MESSENGER_MERGER) {
            // Replaces the messenger only. The old instance is not destroyed here, and calls
            // already in progress keep using it.
            _geodeticMessenger = inGeodeticMessenger;
        }
    }

    @GuardedBy("LOCK_STANDARD_MESSENGER_MERGER")
    @NotNull
    private IGeodeticMessenger _geodeticMessenger;

    /**
     * A private lock object, so outside code cannot hold this monitor and block the get and set
     * calls.
     */
    private final Object LOCK_STANDARD_MESSENGER_MERGER = new Object();
}
