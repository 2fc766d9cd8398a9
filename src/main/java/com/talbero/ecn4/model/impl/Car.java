/*
 * Car entity that adds a natural key, derived from its car id, to AbstractCar; marked not
 * thread-safe.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.ICar;

import net.jcip.annotations.NotThreadSafe;

import org.jetbrains.annotations.NotNull;

@NotThreadSafe
public class Car extends AbstractCar implements ICar {

    protected Car() {
    }

    @NotNull
    @Override
    public CarNaturalKey getNaturalKey() {
        // A key is obtained from the current car id on each call.
        return CarNaturalKey.get(getCarId());
    }
}
