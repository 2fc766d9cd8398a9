/*
 * Builds a GeodeticMessenger from the held context and the user name read from the supplied
 * geodetic settings.
 */
package com.talbero.ecn4.geodetic.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.geodetic.api.IGeodeticComponentProvider;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * There is only one impl of this at this time.
 *
 */

public class GeodeticComponentProvider implements IGeodeticComponentProvider {

    public GeodeticComponentProvider(@NotNull final IEcn4Context inContext, @NotNull final AppSettings inGeodeticSettings) {
        _context = inContext;
        _geodeticSettings = inGeodeticSettings;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public IGeodeticMessenger getGeodeticMessenger() {
        // Each call reads the setting again and constructs a new GeodeticMessenger, so nothing is
        // cached and every caller gets its own instance.
        final String userName = _geodeticSettings.getSetting(GEODETIC_USER_NAME).getRequiredValue();

        final GeodeticMessenger geodeticMessenger = new GeodeticMessenger(userName, _context);
        return geodeticMessenger;
    }

    @NotNull
    public IEcn4Context getContext() {
        return _context;
    }

    @NotNull
    private final IEcn4Context _context;

    @NotNull
    private final AppSettings _geodeticSettings;

    /**
     * Key looked up in the geodetic settings to obtain the user name passed to GeodeticMessenger.
     */
    @NonNls
    private static final String GEODETIC_USER_NAME = "USERNAME";



}
