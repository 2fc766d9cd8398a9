package com.talbero.ecn4.model.api;

/**
 * API for an abstract representation of a yard bin stack status.
 */
public interface IAbstractStackStatus extends IDomainObject {

    /**
     * The bin name and grid lane together locate the stack that the status characters describe.
     */
    String getBinName();

    Long getGridLane();

    String getStatusChars();
}
