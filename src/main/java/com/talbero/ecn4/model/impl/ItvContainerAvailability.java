package com.talbero.ecn4.model.impl;

/**
 * Represents whether the ITV is able to carry a container
 */
public enum ItvContainerAvailability {
    /**
     * Anything other than ABLE_TO_TAKE_CONTAINER is treated as a refusal by FilterByPool.
     */
    UNKNOWN,
    ABLE_TO_TAKE_CONTAINER,
    NOT_RIGHT_STATE,
    NOT_A_TRUCK,
    LADEN_OR_LOGGEDOUT
}
