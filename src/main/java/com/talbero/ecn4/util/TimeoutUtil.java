/*
 * Resolves the socket timeout for an endpoint from the application settings, with a shared
 * fallback. The DEFAULT setting is read first, with 2000 when it is unset. Each of four endpoints
 * has its own setting that overrides it, and any other endpoint gets the default.
 * SocketStreamProviderFactory passes the result to Socket.setSoTimeout, so it is in milliseconds.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.NavisEndPoint;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/** Timeout utilities.
 *
 */
public final class TimeoutUtil {

  private TimeoutUtil() {
  }

  @NonNls private static final String COM_NAVIS_ECN4_TIMEOUTS_BENTO_DEFAULT = "com.talbero.ecn4.timeouts.bento.DEFAULT";
  @NonNls private static final String COM_NAVIS_ECN4_TIMEOUTS_BENTO_N4 = "com.talbero.ecn4.timeouts.bento.N4";
  @NonNls private static final String COM_NAVIS_ECN4_TIMEOUTS_BENTO_XPS = "com.talbero.ecn4.timeouts.bento.XPS";
  @NonNls private static final String COM_NAVIS_ECN4_TIMEOUTS_BENTO_XD = "com.talbero.ecn4.timeouts.bento.XD";
  @NonNls private static final String COM_NAVIS_ECN4_TIMEOUTS_BENTO_ECN4= "com.talbero.ecn4.timeouts.bento.ECN4";

  public static int getConfiguredTimeout(@NotNull final AppSettings inAppSettings, @NotNull final NavisEndPoint inEndPoint) {
    // Example, taking integerValue's argument as the value used when a setting is unset: with
    // DEFAULT unset and N4 set to 5000, SPARCS_N4 gets 5000 and XPS gets 2000. With DEFAULT at
    // 3000 and XPS unset, XPS gets 3000.
    int defaultValue = inAppSettings.getSetting(COM_NAVIS_ECN4_TIMEOUTS_BENTO_DEFAULT).integerValue(2000);
    switch (inEndPoint) {
      case SPARCS_N4: {
        int n4Timeout = inAppSettings.getSetting(COM_NAVIS_ECN4_TIMEOUTS_BENTO_N4).integerValue(defaultValue);
        return n4Timeout;
      }
      case XPS: {
        int xpsTimeout = inAppSettings.getSetting(COM_NAVIS_ECN4_TIMEOUTS_BENTO_XPS).integerValue(defaultValue);
        return xpsTimeout;
      }
      case XD: {
        int xdTimeout = inAppSettings.getSetting(COM_NAVIS_ECN4_TIMEOUTS_BENTO_XD).integerValue(defaultValue);
        return xdTimeout;
      }
      case ECN4: {
        int ecn4Timeout = inAppSettings.getSetting(COM_NAVIS_ECN4_TIMEOUTS_BENTO_ECN4).integerValue(defaultValue);
        return ecn4Timeout;
      }
      // Any NavisEndPoint value without its own key falls back to the DEFAULT setting.
      default: {
        return defaultValue;
      }
    }
  }
}
