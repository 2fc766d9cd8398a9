/*
 * Narrows the generic domain object filter predicate to EcUser objects for mapper queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.EcUser;

public interface IEcUserFilter extends IDomainObjectFilter<EcUser> {

    @Override
    boolean accept(EcUser ecUser);
}
