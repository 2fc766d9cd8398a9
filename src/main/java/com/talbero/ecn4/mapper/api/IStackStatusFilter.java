/*
 * Narrows the generic domain object filter predicate to StackStatus objects for mapper queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.StackStatus;

public interface IStackStatusFilter extends IDomainObjectFilter<StackStatus> {

    @Override
    boolean accept(StackStatus stackStatus);
}
