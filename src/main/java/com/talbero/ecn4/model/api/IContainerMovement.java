package com.talbero.ecn4.model.api;

/**
 * API for a movement involving a physical container.
 */
public interface IContainerMovement extends IAbstractContainerMovement {

    /**
     * True only when automated equipment completed the movement.
     */
    boolean isCompletedByAutomatedEquipment();
}
