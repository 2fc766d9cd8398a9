/*
 * Binds the generic domain object mapper contract to MoveKindAllowed and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.MoveKindAllowed;

public interface IMoveKindAllowedMapper extends IDomainObjectMapper<MoveKindAllowed> {
}
