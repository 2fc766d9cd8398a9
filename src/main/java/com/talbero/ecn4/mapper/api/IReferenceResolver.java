package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.api.IDomainObject;

import java.util.Set;

/**
 * This interface provides the list of domain classes that may refer to current domain class. Lack of
 * referrers (an empty set) means that the current domain class can't be referred to.
 */
public interface IReferenceResolver {

    /**
     * An empty set, not null, signals that nothing can refer to this class.
     */
    Set<Class<? extends IDomainObject>> getReferringDomainClasses();
}
