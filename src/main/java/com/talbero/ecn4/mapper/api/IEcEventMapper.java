/*
 * Binds the generic domain object mapper contract to EcEvent and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.EcEvent;

public interface IEcEventMapper extends IDomainObjectMapper<EcEvent> {
}
