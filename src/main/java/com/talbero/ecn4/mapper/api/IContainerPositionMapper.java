/*
 * Binds the generic domain object mapper contract to ContainerPosition and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.ContainerPosition;

public interface IContainerPositionMapper extends IDomainObjectMapper<ContainerPosition> {
}
