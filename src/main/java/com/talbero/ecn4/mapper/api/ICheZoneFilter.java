/*
 * Narrows the generic domain object filter predicate to CheZone objects for mapper queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.CheZone;

public interface ICheZoneFilter extends IDomainObjectFilter<CheZone> {

    @Override
    boolean accept(CheZone cheZone);
}
