/*
 * Narrows the generic domain object filter predicate to EquipmentType objects, for use in mapper
 * queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.EquipmentType;

public interface IEquipmentTypeFilter extends IDomainObjectFilter<EquipmentType> {

    @Override
    boolean accept(EquipmentType equipmentType);
}
