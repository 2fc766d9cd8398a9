/*
 * Narrows the generic domain object filter predicate to Car objects for mapper queries.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.impl.Car;

public interface ICarFilter extends IDomainObjectFilter<Car> {

    @Override
    boolean accept(Car car);
}
