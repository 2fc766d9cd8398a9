/*
 * Hands out messengers that answer bypass requests from the local model instead of over HTTP.
 * Neither the URI argument nor the rest settings given to the parent affect which messenger is
 * returned.
 */
package com.talbero.ecn4.util.restapi.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.restapi.api.IRestMessenger;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;

public class LocalRestComponentProvider extends RestComponentProvider {

   public LocalRestComponentProvider(@NotNull IEcn4Context inContext, @NotNull AppSettings inRestSettings) {
      super(inContext, inRestSettings);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IRestMessenger getRestMessenger(@NotNull String inUri) {
      // Every call builds a new messenger that shares the parent's context.
      IRestMessenger restMessenger = new LocalRestMessenger(getContext());
      return restMessenger;
   }
}
