/*
 * Resolves where configured endpoints live, as a socket address or network node URI per
 * NavisEndPoint; both resolve methods may return null.
 */
package com.talbero.ecn4;

import java.net.InetSocketAddress;
import java.net.URI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IEndpointConfigurationManager {

    @Nullable
    InetSocketAddress getEndPointLocation(@NotNull NavisEndPoint navisEndPoint);

    @Nullable
    URI getEndPointNetworkNodeURI(@NotNull NavisEndPoint navisSparcsEndPoint, String endpoint);

    InetSocketAddress getN4RestEndpoint();
}
