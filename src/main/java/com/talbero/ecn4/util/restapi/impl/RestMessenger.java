/*
 * Sends the work instruction bypass as an HTTP POST through RestApi and returns the parsed
 * ServiceMessage. setByPass resolves the endpoint URI from the context and the stored path. It
 * then adds the scope parameters, the pkey, the gkey and the optional reset flag, posts to the
 * bypassWi command, and unmarshals the reply with the rest beans package.
 */
package com.talbero.ecn4.util.restapi.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.rest.beans.ServiceMessage;
import com.talbero.ecn4.util.restapi.RestApi;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RestMessenger extends AbstractRestMessenger {

   @NotNull
   private final IEcn4Context _ecn4Context;
   @NotNull
   private String _uriPath;
   @NotNull
   private final String _userName;

   private static final String WI_PKEY = "wiPKey";
   private static final String WI_GKEY = "wiGKey";
   private static final String IS_RESET_CHE = "doResetChe";
   private static final String WI_BYPASS_COMMAND = "bypassWi";
   private static final String COM_NAVIS_ECN4_REST_BEANS = "com.talbero.ecn4.rest.beans";


   public RestMessenger(@NotNull IEcn4Context inEcn4Context, @NotNull String inUriPath,
                        @NotNull String inUserName) {
      _ecn4Context = inEcn4Context;
      _uriPath = inUriPath;
      _userName = inUserName;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   @Nullable
   public ServiceMessage setByPass(@NotNull Long inWiPkey, @NotNull Long inWiGkey, @Nullable String inDoResetChe) {
      if (LOGGER.isDebugEnabled()) {
         LOGGER.debug("sending work instruction bypass restful request...");
      }
      // getURI throws when no endpoint is configured; because this call is outside the try, that
      // exception reaches the caller instead of turning into null.
      String uri = RestUtil.getURI(_uriPath, getEcn4Context());
      Map<String, Object> queryParams = new HashMap<String, Object>();
      // Scope keys differ from the work instruction keys added next, so neither set overwrites the
      // other.
      RestUtil.addObjectScopeParameters(queryParams, getEcn4Context());
      queryParams.put(WI_PKEY, inWiPkey.toString());
      queryParams.put(WI_GKEY, inWiGkey.toString());
      // A null flag leaves the parameter out of the form entirely.
      if (inDoResetChe != null) {
         queryParams.put(IS_RESET_CHE, inDoResetChe);
      }
      try {
         ServiceMessage serviceMessage = (ServiceMessage) RestApi.post(uri, WI_BYPASS_COMMAND, _userName,
               queryParams, COM_NAVIS_ECN4_REST_BEANS, getEcn4Context());
         return serviceMessage;
      } catch (Throwable e) {
         LOGGER.error("...error occurred during work instruction bypass restful call " + e.toString());
         return null;
      }
   }

   @NotNull
   public IEcn4Context getEcn4Context() {
      return _ecn4Context;
   }

   /**
    * Changes the path that later setByPass calls resolve.
    */
   public void setUriPath(@NotNull String inUriPath) {
      _uriPath = inUriPath;
   }

   @NotNull
   public String getUriPath() {
      return _uriPath;
   }

   @NotNull
   public String getUserName() {
      return _userName;
   }

   private static final Logger LOGGER = Logger.getLogger(RestMessenger.class);

}
