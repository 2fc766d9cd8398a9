/*
 * Binds the generic domain object mapper contract to CheZone and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.CheZone;

public interface ICheZoneMapper extends IDomainObjectMapper<CheZone> {
}
