/*
 * Gives messengers a service base with empty init and destroy hooks. Its default setByPass sends
 * nothing and returns null; subclasses override it either to post over HTTP or to answer locally.
 */
package com.talbero.ecn4.util.restapi.impl;

import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.rest.beans.ServiceMessage;
import com.talbero.ecn4.util.restapi.api.IRestMessenger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRestMessenger extends AbstractService implements IRestMessenger {
   /**
    * {@inheritDoc}
    */
   @Override
   @Nullable
   public ServiceMessage setByPass(@NotNull Long inWiPkey, @NotNull Long inWiGkey, @Nullable String inDoResetChe) {
      // Callers must treat null as "no reply".
      return null;
   }
   /**
    * {@inheritDoc}
    */
   @Override
   protected void destroyService() {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void initService() {

   }
}
