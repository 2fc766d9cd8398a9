/*
 * A singleton naming convention that maps four sparcs attribute names of a TbdUnit to its getters:
 * DBSQ to the object version, EQID to the equipment ID, LOPR to the line operator and TRKC to the
 * trucking company. All four are read-only. Each setValue throws UnsupportedOperationException, so
 * these values can be read but never written back through this convention.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.TbdUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class allows one to convert from a sparcs attribute name to the corresponding attribute value of a
 * TbdUnit object.
 */
public final class TbdUnitSparcsNamingConvention extends AbstractSparcsNamingConvention<TbdUnit> {

  private TbdUnitSparcsNamingConvention() {
    super("TbdUnit");
    // DBSQ maps to the object version, the same as in StackStatusSparcsNamingConvention.
    addMapping("DBSQ", new IConverter<TbdUnit>() {
      @Nullable
      @Override
      public Object getValue(@NotNull final TbdUnit inDomainObject) {
        return inDomainObject.getObjectVersion();
      }

      @Override
      public void setValue(@NotNull final TbdUnit inDomainObject, @Nullable final String inValue) {
        throw new UnsupportedOperationException("setValue not supported for DBSQ");
      }
    });
    addMapping("EQID", new IConverter<TbdUnit>() {
      @Nullable
      @Override
      public Object getValue(@NotNull final TbdUnit inDomainObject) {
        return inDomainObject.getTbduEquipID();
      }

      @Override
      public void setValue(@NotNull final TbdUnit inDomainObject, @Nullable final String inValue) {
        // This message names both the attribute and the type, so the failing mapping can be told
        // apart from the others.
        throw new UnsupportedOperationException("setValue not supported for attribute EQID of TbdUnit");

      }
    });
    addMapping("LOPR", new IConverter<TbdUnit>() {
      @Nullable
      @Override
      public Object getValue(@NotNull final TbdUnit inDomainObject) {
        return inDomainObject.getTbduLineOperator();
      }

      @Override
      public void setValue(@NotNull final TbdUnit inDomainObject, @Nullable final String inValue) {
        throw new UnsupportedOperationException("setValue not supported for attribute LOPR of TbdUnit");

      }
    });
    addMapping("TRKC", new IConverter<TbdUnit>() {
      @Nullable
      @Override
      public Object getValue(@NotNull final TbdUnit inDomainObject) {
        return inDomainObject.getTbduTruckingCompany();
      }

      @Override
      public void setValue(@NotNull final TbdUnit inDomainObject, @Nullable final String inValue) {
        throw new UnsupportedOperationException("setValue not supported for attribute TRKC of TbdUnit");

      }
    });
  }

  public static TbdUnitSparcsNamingConvention getInstance() {
    return INSTANCE;
  }

  /**
   * The instance is created at class load, so all four mappings exist before getInstance first
   * returns.
   */
  private static final TbdUnitSparcsNamingConvention INSTANCE = new TbdUnitSparcsNamingConvention();
}
