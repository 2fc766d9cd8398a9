/*
 * Narrows the generic domain object filter predicate to PointOfWork objects for mapper queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.PointOfWork;

public interface IPointOfWorkFilter extends IDomainObjectFilter<PointOfWork> {

    @Override
    boolean accept(PointOfWork pointOfWork);
}
