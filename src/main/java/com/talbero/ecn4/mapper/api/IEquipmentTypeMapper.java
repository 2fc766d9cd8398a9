/*
 * Binds the generic domain object mapper contract to EquipmentType and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.EquipmentType;

public interface IEquipmentTypeMapper extends IDomainObjectMapper<EquipmentType> {
}
