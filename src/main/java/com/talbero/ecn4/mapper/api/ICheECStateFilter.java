/*
 * Narrows the generic domain object filter predicate to CheECState objects for mapper queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.CheECState;

public interface ICheECStateFilter extends IDomainObjectFilter<CheECState> {

    @Override
    boolean accept(CheECState cheECState);
}
