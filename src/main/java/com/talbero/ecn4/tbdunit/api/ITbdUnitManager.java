package com.talbero.ecn4.tbdunit.api;

import org.jetbrains.annotations.NotNull;

/**
 * ITbdUnitManager interface
 */
public interface ITbdUnitManager {
    /**
     * Returns the service object
     *
     * @return Service object
     */
    @NotNull
    ITbdUnitMerger getTbdUnitMerger();

    /**
     * Sets the service object
     *
     * @param inTbdUnitMerger the service object to use
     */
    void setTbdUnitMerger(@NotNull ITbdUnitMerger inTbdUnitMerger);
}
