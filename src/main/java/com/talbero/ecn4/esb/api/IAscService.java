package com.talbero.ecn4.esb.api;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.model.impl.WorkAssignment;

import org.jetbrains.annotations.NotNull;

/**
 * ASC management service.
 *
 */
public interface IAscService {

    /**
     * Represents an unknown ASC position.
     */
    String UNKNOWN_POSITION = "ASC???";

    /**
     * Submits a work assignment to the ASC; failures are thrown as Ecn4Exception.
     */
    void submitJob(@NotNull WorkAssignment inJob) throws Ecn4Exception;

    /**
     * Checks whether the area status is enabled.
     *
     * @return true if area status enabled, false otherwise.
     */
    boolean isAreaStatusEnabled();

    /**
     * Tells whether the transfer point feature is enabled for this service.
     */
    boolean isTransferPointEnabled();

}
