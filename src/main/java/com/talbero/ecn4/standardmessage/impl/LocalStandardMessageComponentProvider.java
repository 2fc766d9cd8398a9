package com.talbero.ecn4.standardmessage.impl;

import com.talbero.ecn4.IEcn4Context;

import org.jetbrains.annotations.NotNull;

/**
 * Wires the local in-process stream provider factories for N4, XPS, XD and ECN4 into the shared
 * component provider.
 */
public final class LocalStandardMessageComponentProvider extends StandardMessageComponentProvider {

  public LocalStandardMessageComponentProvider(@NotNull final IEcn4Context inContext) {
    super(inContext, new LocalN4StandardMessageStreamProviderFactory(inContext), new LocalXpsStandardMessageStreamProviderFactory(inContext),
        new LocalXdStandardMessageStreamProviderFactory(inContext), new LocalEcn4StandardMessageStreamProviderFactory(inContext));
  }
}
