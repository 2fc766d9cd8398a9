/*
 * Binds the generic domain object mapper contract to Container and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.Container;

public interface IContainerMapper extends IDomainObjectMapper<Container> {
}
