/*
 * Binds the generic domain object mapper contract to WorkShift and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.WorkShift;

public interface IWorkShiftMapper extends IDomainObjectMapper<WorkShift> {
}
