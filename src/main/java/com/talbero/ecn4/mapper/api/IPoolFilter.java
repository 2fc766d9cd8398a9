/*
 * Narrows the generic domain object filter predicate to Pool objects for mapper queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.Pool;

public interface IPoolFilter extends IDomainObjectFilter<Pool> {

    @Override
    boolean accept(Pool pool);
}
