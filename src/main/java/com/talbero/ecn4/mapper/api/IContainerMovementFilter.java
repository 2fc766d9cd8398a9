/*
 * Narrows the generic domain object filter predicate to ContainerMovement objects, so mapper
 * filter queries can test movements directly.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.ContainerMovement;

public interface IContainerMovementFilter extends IDomainObjectFilter<ContainerMovement> {

    @Override
    boolean accept(ContainerMovement containerMovement);
}
