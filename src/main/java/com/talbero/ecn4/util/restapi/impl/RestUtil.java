/*
 * Resolves the REST endpoint URI from the context's endpoint configuration and turns the cache
 * scope coordinates from the app settings into request parameters. The two scope methods do the
 * same work, one for String maps and one for Object maps. RestMessenger uses the Object variant to
 * fill POST form data.
 */
package com.talbero.ecn4.util.restapi.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.configuration.setting.AppSettings;

import java.net.URI;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class RestUtil {

   private RestUtil() {
   }

   @NotNull
   public static String getURI(@NotNull String inUriPath, IEcn4Context inContext) {
      URI uri = inContext.getEndpointConfigurationManager()
            .getEndPointNetworkNodeURI(NavisEndPoint.SPARCS_N4_REST_SERVICE, inUriPath);

      // A missing or inactive node comes back as null and is raised as a RuntimeException that
      // names the endpoint.
      if (uri == null) {
         throw new RuntimeException(String.format("%s Endpoint Network Node URI configuration not found or Node inActive",
               NavisEndPoint.SPARCS_N4_REST_SERVICE));
      }
      return uri.toASCIIString();
   }

   public static void addScopeParameters(@NotNull Map<String, String> inQueryParams, IEcn4Context inContext) {
      AppSettings appSettings = inContext.getAppSettings();
      String[] cacheScopeCoordinates = Ecn4Util.getCacheScopeCoordinates(appSettings);

      // There is one tag per coordinate, and only four tags exist, so a fifth coordinate would
      // overflow SCOPE_TAGS. That is why longer arrays are rejected before the loop.
      if (cacheScopeCoordinates.length > 4) {
         throw new IllegalArgumentException("No more than 4 coordinates supported");
      }

      // With no coordinates, a single entry with an empty key and the value "/" is added, and no
      // scope tags are added.
      if (cacheScopeCoordinates.length == 0) {
         inQueryParams.put("", "/");
         return;
      }

      int index = 0;
      // Coordinates map to tags by position. For example, {"A","B"} gives operatorId=A and
      // complexId=B, and leaves out facilityId and yardId.
      for (String coordinate : cacheScopeCoordinates) {
         inQueryParams.put(SCOPE_TAGS[index], coordinate);
         index++;
      }
   }

   public static void addObjectScopeParameters(@NotNull Map<String, Object> inQueryParams, IEcn4Context inContext) {
      AppSettings appSettings = inContext.getAppSettings();
      String[] cacheScopeCoordinates = Ecn4Util.getCacheScopeCoordinates(appSettings);

      if (cacheScopeCoordinates.length > 4) {
         throw new IllegalArgumentException("No more than 4 coordinates supported");
      }

      if (cacheScopeCoordinates.length == 0) {
         // Same empty-scope entry as in addScopeParameters, placed in the Object map.
         inQueryParams.put("", "/");
         return;
      }

      int index = 0;
      for (String coordinate : cacheScopeCoordinates) {
         inQueryParams.put(SCOPE_TAGS[index], coordinate);
         index++;
      }
   }

   /**
    * Tag order must match the order of the coordinates returned from the settings.
    */
   private static final String[] SCOPE_TAGS = new String[]{"operatorId", "complexId", "facilityId", "yardId"};
}
