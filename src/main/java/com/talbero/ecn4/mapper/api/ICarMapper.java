/*
 * Binds the generic domain object mapper contract to Car and adds no methods.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.Car;

public interface ICarMapper extends IDomainObjectMapper<Car> {
}
