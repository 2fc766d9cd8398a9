package com.talbero.ecn4.model.api;

/**
 * API for a CAR.
 */
public interface ICar extends IAbstractCar {

}
