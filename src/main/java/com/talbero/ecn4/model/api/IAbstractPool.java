package com.talbero.ecn4.model.api;

/**
 * API for an abstract representation of a pool of CHEs in the terminal.
 */
public interface IAbstractPool extends IDomainObject {

    /**
     * @return name of pool owner
     */
    String getOwner();

    /**
     * @return name of pool
     */
    String getName();

    /**
     * The lock flags are boxed Booleans; null is a third state that callers must not unbox
     * blindly.
     */
    Boolean getPoolLocked();

    Boolean getDispatcherLocked();

    Boolean getIttPool();

    Boolean getPrimeRoutePool();

    /**
     * The dispatcher address is a numeric Long, not a host name.
     */
    Long getDispatcherAddress();
}
