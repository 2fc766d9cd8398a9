/*
 * Narrows the generic domain object filter predicate to ContainerPosition objects, so mapper
 * filter queries can test positions directly.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.ContainerPosition;

public interface IContainerPositionFilter extends IDomainObjectFilter<ContainerPosition> {

    @Override
    boolean accept(ContainerPosition containerPosition);
}
