/*
 * Holds the current component provider that callers such as RestMessengerUtil fetch. Reads and
 * writes both lock on a per-instance object, so a provider set by one thread is seen by others.
 * The field stays null until setComponentProvider runs, so callers must check for null.
 */
package com.talbero.ecn4.util.restapi.impl;

import com.talbero.ecn4.util.restapi.api.IRestComponentProvider;
import com.talbero.ecn4.util.restapi.api.IRestManager;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;

public class RestManager implements IRestManager {

   @GuardedBy("LOCK_REST_COMPONENT_PROVIDER")
   private IRestComponentProvider _restComponentProvider;

   /**
    * {@inheritDoc}
    */
   @Override
   public IRestComponentProvider getRestComponentProvider() {
      synchronized (LOCK_REST_COMPONENT_PROVIDER) {
         return _restComponentProvider;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setComponentProvider(@NotNull IRestComponentProvider inIRestComponentProvider) {
      synchronized (LOCK_REST_COMPONENT_PROVIDER) {
         _restComponentProvider = inIRestComponentProvider;
      }
   }

   private final Object LOCK_REST_COMPONENT_PROVIDER = new Object();
}
