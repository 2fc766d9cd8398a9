package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Natural key for a Car.
 */
public final class CarNaturalKey extends AbstractNaturalKey<Car> {

  private CarNaturalKey(@NotNull String inKey) {
    super(inKey);
  }

  @Override
  @NotNull
  public Class<Car> getDomainObjectClass() {
    return Car.class;
  }

  /**
   * Factory method for creating a new Rail Car natural key.
   *
   * @param inKey Rail Car ID.
   *
   * @return New Rail Car natural key.
   */
  @NotNull
  public static CarNaturalKey get(@NotNull String inKey) {
    // A new instance is made on every call; keys are not interned here.
    CarNaturalKey value = new CarNaturalKey(inKey);
    return value;
  }
}
