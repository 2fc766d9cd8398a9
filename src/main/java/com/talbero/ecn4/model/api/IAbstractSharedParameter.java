package com.talbero.ecn4.model.api;

import java.util.Collection;

/**
 * API for an abstract representation of a named list of related parameter values.
 */
public interface IAbstractSharedParameter extends IDomainObject {

    /**
     * @return scope of parameter
     */
    String getId();

    /**
     * @return parameters version
     */
    Long getVersion();

    /**
     * @return token
     */
    String getName();

    /**
     * @return parameters
     */
    Collection<String> getParameters();
}
