/*
 * Narrows the generic domain object filter predicate to SharedParameter objects, for use in mapper
 * queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.SharedParameter;

public interface ISharedParameterFilter extends IDomainObjectFilter<SharedParameter> {

    @Override
    boolean accept(SharedParameter sharedParameter);
}
