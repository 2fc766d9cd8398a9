/*
 * Creates HTTP messengers. Each getRestMessenger call reads the required USERNAME setting and
 * builds a new RestMessenger for the given URI path with that name, which RestApi then sends as
 * the user id header. The subclass for local answers reuses the constructor and getContext.
 */
package com.talbero.ecn4.util.restapi.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.restapi.api.IRestComponentProvider;
import com.talbero.ecn4.util.restapi.api.IRestMessenger;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class RestComponentProvider implements IRestComponentProvider {

   @NotNull
   private final IEcn4Context _context;

   @NotNull
   private final AppSettings _restSettings;

   /**
    * Key looked up in the rest settings on every getRestMessenger call.
    */
   @NonNls
   private static final String REST_USER_NAME = "USERNAME";


   public RestComponentProvider(@NotNull IEcn4Context inContext, @NotNull AppSettings inRestSettings) {
      _context = inContext;
      _restSettings = inRestSettings;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IRestMessenger getRestMessenger(@NotNull String inUri) {
      // The setting is required, so it must be configured before any messenger is created.
      String userName = _restSettings.getSetting(REST_USER_NAME).getRequiredValue();
      IRestMessenger restMessenger = new RestMessenger(_context, inUri, userName);
      return restMessenger;
   }

   @NotNull
   public IEcn4Context getContext() {
      return _context;
   }


}
