/*
 * Narrows the generic domain object filter predicate to Che objects for mapper queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.Che;

public interface ICheFilter extends IDomainObjectFilter<Che> {

    @Override
    boolean accept(Che che);
}
