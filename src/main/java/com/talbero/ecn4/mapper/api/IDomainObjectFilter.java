/*
 * Predicate over domain objects that mappers apply in filter-based lookups returning the first
 * match or all matches.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.api.IDomainObject;

public interface IDomainObjectFilter<T extends IDomainObject> {

    boolean accept(T domainObject);
}
