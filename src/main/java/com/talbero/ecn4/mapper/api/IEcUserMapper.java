/*
 * Binds the generic domain object mapper contract to EcUser and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.EcUser;

public interface IEcUserMapper extends IDomainObjectMapper<EcUser> {
}
