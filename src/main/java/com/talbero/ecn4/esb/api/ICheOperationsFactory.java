package com.talbero.ecn4.esb.api;

import org.jetbrains.annotations.NotNull;

/**
 * Factory creating instances of ICheOperations for an ECN4 CHE.
 *
 */
public interface ICheOperationsFactory {

    /**
     * Creates a new instance of ICheOperations providing CHE operations for the ECN4.
     *
     * @return the ICheOperations.
     */
    @NotNull
    ICheOperations create();
}
