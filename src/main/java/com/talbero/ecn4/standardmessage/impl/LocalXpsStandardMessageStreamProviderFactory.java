/*
 * Makes a new LocalXpsStandardMessageStreamProvider on each createStreamProvider call. It takes
 * the Ecn4Bootstrap stored under the ECN4_BOOTSTRAP attribute of the context given to the
 * constructor. Providers therefore share only what that class keeps in static fields, such as its
 * stack-status key counter.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.AbstractLocalStreamProvider;
import com.talbero.ecn4.util.IStreamProvider;
import com.talbero.ecn4.util.IStreamProviderFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of an IStreamProviderFactory that createStreamProvider()s a LocalXpsStandardMessageStreamProvider instance.
 */
final class LocalXpsStandardMessageStreamProviderFactory implements IStreamProviderFactory {

  @NotNull
  private final IEcn4Context _ecn4Context;

  public static final String ATTRIBUTE_KEY = "LOCAL_XPS_STANDARD_MESSAGE_STREAM_PROVIDER_FACTORY";

  LocalXpsStandardMessageStreamProviderFactory(@NotNull IEcn4Context inEcn4Context) {
    _ecn4Context = inEcn4Context;
  }

  @NotNull
  @Override
  public IStreamProvider createStreamProvider() {
    // The attribute must hold an Ecn4Bootstrap, and it is read on every call, not cached in this
    // factory.
    Ecn4Bootstrap ecn4Bootstrap = (Ecn4Bootstrap) _ecn4Context.getAttribute("ECN4_BOOTSTRAP");
    AbstractLocalStreamProvider streamProvider = new LocalXpsStandardMessageStreamProvider(ecn4Bootstrap);
    return streamProvider;
  }
}
