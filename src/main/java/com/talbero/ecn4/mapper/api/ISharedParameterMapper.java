/*
 * Binds the generic domain object mapper contract to SharedParameter and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.SharedParameter;

public interface ISharedParameterMapper extends IDomainObjectMapper<SharedParameter> {
}
