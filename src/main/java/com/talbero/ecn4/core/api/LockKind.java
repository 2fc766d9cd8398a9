package com.talbero.ecn4.core.api;

/**
 * List of identifiers for each kind of lock owned by the ECN-4 application.
 * By using an enumerator the priority of each lock can be maintained across the whole application.
 */
public enum LockKind {

    /**
     * Specifies a lock protecting access to the domain object model.
     */
    DomainModel,

    /**
     * Specifies a lock protecting access to an equipment queue.
     */
    EquipmentQueue,


    /**
     * Declaration order matters: enum compareTo follows it, so DomainModel sorts before
     * EquipmentQueue.
     */
    ;
}
