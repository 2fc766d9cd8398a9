/*
 * Binds the generic domain object mapper contract to PointOfWork and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.PointOfWork;

public interface IPointOfWorkMapper extends IDomainObjectMapper<PointOfWork> {
}
