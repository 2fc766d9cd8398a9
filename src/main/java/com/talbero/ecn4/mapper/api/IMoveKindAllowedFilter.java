/*
 * Narrows the generic domain object filter predicate to MoveKindAllowed objects, for use in mapper
 * queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.MoveKindAllowed;

public interface IMoveKindAllowedFilter extends IDomainObjectFilter<MoveKindAllowed> {

    @Override
    boolean accept(MoveKindAllowed moveKindAllowed);
}
