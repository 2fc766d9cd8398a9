/*
 * Wraps a string key as a natural key typed to CheECState; get builds a fresh instance on every
 * call because the constructor is private.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

public final class CheECStateNaturalKey extends AbstractNaturalKey<CheECState> {

   private CheECStateNaturalKey(@NotNull String inKey) {
      super(inKey);
   }
   
   @Override
   @NotNull
   public Class<CheECState> getDomainObjectClass() {
      return CheECState.class;
   }

   @NotNull
   public static CheECStateNaturalKey get(@NotNull final String inKey) {
      CheECStateNaturalKey value = new CheECStateNaturalKey(inKey);
      return value;
   }

}
