/*
 * Narrows the generic domain object filter predicate to EcEvent objects for mapper queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.EcEvent;

public interface IEcEventFilter extends IDomainObjectFilter<EcEvent> {

    @Override
    boolean accept(EcEvent ecEvent);
}
