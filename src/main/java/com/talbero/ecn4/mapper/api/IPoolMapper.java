/*
 * Binds the generic domain object mapper contract to Pool and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.Pool;

public interface IPoolMapper extends IDomainObjectMapper<Pool> {
}
