/*
 * Maps four attribute codes to read-only getters on Car and shares one instance. The private
 * constructor registers each code with addMapping, pairing it with a converter whose getValue
 * reads a Car property and whose setValue always throws UnsupportedOperationException. As a
 * result, these codes can be read but never written through this convention.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.Car;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CarSparcsNamingConvention extends AbstractSparcsNamingConvention<Car> {
  /**
   * Created eagerly when the class loads, so every caller of getInstance shares the mappings
   * registered in the constructor.
   */
  private static final CarSparcsNamingConvention INSTANCE = new CarSparcsNamingConvention();

  /**
   * Construct a new CarSparcsNamingConvention
   */
  private CarSparcsNamingConvention() {
    super("Car");

    addMapping(
        "DBSQ",
        new ISparcsNamingConvention.IConverter<Car>() {
          @Override
          @Nullable
          public Object getValue(@NotNull Car inDomainObject) {
            // DBSQ returns the object version rather than a Car-specific property.
            return inDomainObject.getObjectVersion();
          }

          @Override
          public void setValue(@NotNull Car inDomainObject, @Nullable String inValue) {
            // Writes are refused for every code in this class, so callers must either avoid
            // setValue or handle UnsupportedOperationException.
            throw new UnsupportedOperationException("setValue not supported for DBSQ");
          }
        }
    );

    addMapping(
        "CLDP",
        new ISparcsNamingConvention.IConverter<Car>() {
          @Override
          @Nullable
          public Object getValue(@NotNull Car inDomainObject) {
            // The code names and the getter names differ, for example CLDP reads getLoadPattern,
            // so a search by code will not find the getter.
            return inDomainObject.getLoadPattern();
          }

          @Override
          public void setValue(@NotNull Car inDomainObject, @Nullable String inValue) {
            throw new UnsupportedOperationException("setValue not supported for attribute CLDP of Car");
          }
        }
    );

    addMapping(
        "RCSP",
        new ISparcsNamingConvention.IConverter<Car>() {
          @Override
          @Nullable
          public Object getValue(@NotNull Car inDomainObject) {
            return inDomainObject.getSpottingStatus();
          }

          @Override
          public void setValue(@NotNull Car inDomainObject, @Nullable String inValue) {
            throw new UnsupportedOperationException("setValue not supported for attribute RCSP of Car");
          }
        }
    );

    addMapping(
        "CLTP",
        new ISparcsNamingConvention.IConverter<Car>() {
          @Override
          @Nullable
          public Object getValue(@NotNull Car inDomainObject) {
            return inDomainObject.getPlatTransferPoints();
          }

          @Override
          public void setValue(@NotNull Car inDomainObject, @Nullable String inValue) {
            throw new UnsupportedOperationException("setValue not supported for attribute CLTP of Car");
          }
        }
    );
  }

  /**
   * The class has no setter or reset, so the instance and its mappings stay fixed once the class
   * has loaded.
   */
  public static CarSparcsNamingConvention getInstance() {
    return INSTANCE;
  }
}
