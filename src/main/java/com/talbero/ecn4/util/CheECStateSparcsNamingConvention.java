/*
 * Maps six attribute codes to getters on CheECState and shares one instance through getInstance.
 * Each code is registered in the private constructor through addMapping with an anonymous
 * converter. getValue returns the matching CheECState property, while setValue always throws
 * UnsupportedOperationException, so this convention only supports reading. The codes are DBSQ,
 * DISP, LSJD, JBSS, CTLR and WKLD.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.impl.CheECState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CheECStateSparcsNamingConvention extends AbstractSparcsNamingConvention<CheECState> {
  /**
   * Built eagerly when the class loads, so the mappings exist before the first call to
   * getInstance.
   */
  private static final CheECStateSparcsNamingConvention INSTANCE = new CheECStateSparcsNamingConvention();

  /**
   * Construct a new CheECStateSparcsNamingConvention
   */
  private CheECStateSparcsNamingConvention() {
    super("CheECState");

    // DBSQ returns the object version, the same mapping the Car convention uses.
    addMapping(
        "DBSQ",
        new ISparcsNamingConvention.IConverter<CheECState>() {
          @Override
          @Nullable
          public Object getValue(@NotNull CheECState inDomainObject) {
            return inDomainObject.getObjectVersion();
          }

          @Override
          public void setValue(@NotNull CheECState inDomainObject, @Nullable String inValue) {
            throw new UnsupportedOperationException("setValue not supported for DBSQ");
          }
        }
    );

    // DISP returns getCheStatus, so the code and the property have different names; a search by
    // code will not find the getter.
    addMapping(
        "DISP",
        new ISparcsNamingConvention.IConverter<CheECState>() {
          @Override
          @Nullable
          public Object getValue(@NotNull CheECState inDomainObject) {
            return inDomainObject.getCheStatus();
          }

          @Override
          public void setValue(@NotNull CheECState inDomainObject, @Nullable String inValue) {
            // The exception message names both the code and the class, which shows which mapping
            // rejected a write.
            throw new UnsupportedOperationException("setValue not supported for attribute DISP of CheECState");
          }
        }
    );

    addMapping(
        "LSJD",
        new ISparcsNamingConvention.IConverter<CheECState>() {
          @Override
          @Nullable
          public Object getValue(@NotNull CheECState inDomainObject) {
            return inDomainObject.getLastPut();
          }

          @Override
          public void setValue(@NotNull CheECState inDomainObject, @Nullable String inValue) {
            throw new UnsupportedOperationException("setValue not supported for attribute LSJD of CheECState");
          }
        }
    );

    addMapping(
        "JBSS",
        new ISparcsNamingConvention.IConverter<CheECState>() {
          @Override
          @Nullable
          public Object getValue(@NotNull CheECState inDomainObject) {
            // JBSS reads getJobStepState; the value is returned as is, and any conversion to text
            // is left to the caller.
            return inDomainObject.getJobStepState();
          }

          @Override
          public void setValue(@NotNull CheECState inDomainObject, @Nullable String inValue) {
            throw new UnsupportedOperationException("setValue not supported for attribute JBSS of CheECState");
          }
        }
    );

    // CTLR and WKLD follow the same read-only pattern. Adding a new code needs its own addMapping
    // call here, with both getValue and setValue implemented.
    addMapping(
        "CTLR",
        new ISparcsNamingConvention.IConverter<CheECState>() {

          @Override
          @Nullable
          public Object getValue(@NotNull CheECState inDomainObject) {
            return inDomainObject.getCheTrailer();
          }

          @Override
          public void setValue(@NotNull CheECState inDomainObject, @Nullable String inValue) {
            throw new UnsupportedOperationException("setValue not supported for attribute CTLR of CheECState");
          }
        }
    );

    addMapping(
        "WKLD",
        new ISparcsNamingConvention.IConverter<CheECState>() {

          @Override
          @Nullable
          public Object getValue(@NotNull CheECState inDomainObject) {
            return inDomainObject.getWorkLoad();
          }

          @Override
          public void setValue(@NotNull CheECState inDomainObject, @Nullable String inValue) {
            throw new UnsupportedOperationException("setValue not supported for attribute WKLD of CheECState");
          }
        }
    );

  }

  /**
   * Returns the single instance created when the class loads; because the constructor is private,
   * no other instance can be made.
   */
  public static CheECStateSparcsNamingConvention getInstance() {
    return INSTANCE;
  }
}
