package com.talbero.ecn4.standardmessage.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.ecn4.util.SocketStreamProviderFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Wires the local in-process stream provider factories for TOS, the planning server and the decking service into the shared
 * component provider. Another ECN4 is this program itself, so the ECN4 ping (the single-instance
 * check at start) goes over a socket to the address of its Bento node.
 */
public final class LocalStandardMessageComponentProvider extends StandardMessageComponentProvider {

  public LocalStandardMessageComponentProvider(@NotNull final IEcn4Context inContext) {
    super(inContext, new LocalN4StandardMessageStreamProviderFactory(inContext), new LocalXpsStandardMessageStreamProviderFactory(inContext),
        new LocalXdStandardMessageStreamProviderFactory(inContext), SocketStreamProviderFactory.createStreamProviderFactory(NavisEndPoint.ECN4, inContext));
  }
}
