/*
 * Narrows the generic domain object filter predicate to TransferPoint objects, for use in mapper
 * queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.TransferPoint;

public interface ITransferPointFilter extends IDomainObjectFilter<TransferPoint> {

    @Override
    boolean accept(TransferPoint transferPoint);
}
