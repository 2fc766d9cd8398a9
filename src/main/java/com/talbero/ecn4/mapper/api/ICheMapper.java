/*
 * Binds the generic domain object mapper contract to Che and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.Che;

public interface ICheMapper extends IDomainObjectMapper<Che> {
}
