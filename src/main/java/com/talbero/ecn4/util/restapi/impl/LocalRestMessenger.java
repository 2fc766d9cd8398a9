package com.talbero.ecn4.util.restapi.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.rest.beans.ServiceMessage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Local rest messenger implementation.
 * It doesn't send rest request.
 */
public class LocalRestMessenger extends AbstractRestMessenger {


   @NotNull
   private final IEcn4Context _context;


   /**
    * Holds only the context; setByPass always returns null, so callers see the same result as a
    * failed call.
    */
   public LocalRestMessenger(@NotNull IEcn4Context inContext) {
      _context = inContext;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   @Nullable
   public ServiceMessage setByPass(@NotNull Long inWiPkey, @NotNull Long inWiGkey, @Nullable String inDoResetChe) {
      return null;
   }

   @NotNull
   public IEcn4Context getContext() {
      return _context;
   }
}
