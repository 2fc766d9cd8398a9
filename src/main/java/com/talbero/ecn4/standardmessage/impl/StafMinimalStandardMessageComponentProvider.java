/*
 * Builds the standard message components with a local N4 stream provider factory in place of the
 * SPARCS_N4 socket. XPS, XD and ECN4 traffic still goes through socket factories, passed in the
 * parent's positional order.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.ecn4.util.SocketStreamProviderFactory;

import org.jetbrains.annotations.NotNull;

public final class StafMinimalStandardMessageComponentProvider extends StandardMessageComponentProvider {
    public StafMinimalStandardMessageComponentProvider(@NotNull IEcn4Context inContext) {
        super(inContext, new LocalN4StandardMessageStreamProviderFactory(inContext), SocketStreamProviderFactory.createStreamProviderFactory(NavisEndPoint.XPS, inContext),
                SocketStreamProviderFactory.createStreamProviderFactory(NavisEndPoint.XD, inContext),
                SocketStreamProviderFactory.createStreamProviderFactory(NavisEndPoint.ECN4, inContext));
    }
}
