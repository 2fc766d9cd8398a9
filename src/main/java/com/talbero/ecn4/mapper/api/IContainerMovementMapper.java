/*
 * Binds the generic domain object mapper contract to ContainerMovement and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.ContainerMovement;

public interface IContainerMovementMapper extends IDomainObjectMapper<ContainerMovement> {
}
