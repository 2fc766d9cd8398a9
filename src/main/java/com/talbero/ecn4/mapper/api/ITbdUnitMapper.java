/*
 * Binds the generic domain object mapper contract to TbdUnit and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.TbdUnit;

public interface ITbdUnitMapper extends IDomainObjectMapper<TbdUnit> {
}
