package com.talbero.ecn4.geodetic.api;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps Ecn4 classes 'smart' about Geodetic use, e.g. so that if Geodetic is turned on they can make additional Geodetic queries.
 * Restful mode.
 *
 */

public interface IGeodeticComponentProvider {
    /**
     * @return A Geodetic communication interface.
     */
    @NotNull
    IGeodeticMessenger getGeodeticMessenger();
}
