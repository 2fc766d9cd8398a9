package com.talbero.ecn4.tbdunit.api;

import org.jetbrains.annotations.NotNull;

/**
 * ITbdUnitComponentProvider interface
 */
public interface ITbdUnitComponentProvider {
    /**
     * Returns the ITbdUnitMerger implementation
     *
     * @return an implementation of ITbdUnitMerger
     */
    @NotNull
    ITbdUnitMerger getTbdUnitMerger();
}
