/*
 * A singleton naming convention that maps the sparcs attribute DBSQ of a StackStatus to its object
 * version. This is the only mapping registered here.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.StackStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class allows one to convert from a sparcs attribute name to the corresponding attribute value of a
 * StackStatus object.
 */
public final class StackStatusSparcsNamingConvention extends AbstractSparcsNamingConvention<StackStatus> {

  private StackStatusSparcsNamingConvention() {
    super("StackStatus");
    addMapping("DBSQ", new IConverter<StackStatus>() {
      @Nullable
      @Override
      public Object getValue(@NotNull final StackStatus inDomainObject) {
        return inDomainObject.getObjectVersion();
      }

      @Override
      public void setValue(@NotNull final StackStatus inDomainObject, @Nullable final String inValue) {
        // Writes are refused, so DBSQ can be read from a StackStatus but never set from an
        // incoming value.
        throw new UnsupportedOperationException("setValue not supported for DBSQ");
      }
    });
  }

  public static StackStatusSparcsNamingConvention getInstance() {
    return INSTANCE;
  }

  /**
   * The instance is built eagerly at class load, so the mapping is registered once, before
   * getInstance can return it.
   */
  private static final StackStatusSparcsNamingConvention INSTANCE = new StackStatusSparcsNamingConvention();
}
