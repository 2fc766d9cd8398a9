/*
 * Narrows the generic domain object filter predicate to TbdUnit objects for mapper queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.TbdUnit;

public interface ITbdUnitFilter extends IDomainObjectFilter<TbdUnit> {

    @Override
    boolean accept(TbdUnit tbdUnit);
}
