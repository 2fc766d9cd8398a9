/*
 * Binds the generic domain object mapper contract to CheECState and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.CheECState;

public interface ICheECStateMapper extends IDomainObjectMapper<CheECState> {
}
