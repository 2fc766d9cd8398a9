/*
 * Passes the context and settings straight to the GeodeticComponentProvider constructor and
 * overrides only the messenger factory.
 */
package com.talbero.ecn4.geodetic.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.geodetic.api.IGeodeticMessenger;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;

/**
 * LocalGeodeticComponentProvider supplies a {@link LocalGeodeticMessenger} bound to
 * the current Ecn4 context.
 *
 * @see GeodeticComponentProvider
 */
public final class LocalGeodeticComponentProvider extends GeodeticComponentProvider {

  public LocalGeodeticComponentProvider(@NotNull IEcn4Context inContext, @NotNull AppSettings inGeodeticSettings) {
    super(inContext, inGeodeticSettings);
  }

  @NotNull
  @Override
  public IGeodeticMessenger getGeodeticMessenger() {
    // Each call builds a new messenger from the context held by the superclass, so callers never
    // share one instance.
    LocalGeodeticMessenger geodeticMessenger = new LocalGeodeticMessenger(getContext());
    return geodeticMessenger;
  }
}
