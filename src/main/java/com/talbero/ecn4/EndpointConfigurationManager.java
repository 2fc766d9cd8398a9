/*
 * Resolves socket addresses and URIs for NavisEndPoint values by mapping each endpoint to a
 * service name and asking the status manager for it. The REST service lookups pass the global
 * scope, while the other lookups use the unscoped call. For XD, the remote address of the current
 * Bento connection decides between the Expert Decker address and the XPS address. Endpoints
 * without a mapping are logged as errors and yield null.
 */
package com.talbero.ecn4;

import com.talbero.ecn4.bento.BentoServerHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class describes the Endpoint Configuration Manager that returns the endpoint location i.e Address or a URI e.g. for N4 ,XD and WebService Endpoints */

public final class EndpointConfigurationManager implements IEndpointConfigurationManager {

    /**
     * Every address and URI lookup is delegated to this manager.
     */
    @NotNull
    private final IStatusManager _statusManager;

    // Global scope used when looking up the N4 REST service
    private static final String GLOBAL_SCOPE = "/";

    public EndpointConfigurationManager(@NotNull final IStatusManager inStatusManager) {
        _statusManager = inStatusManager;
    }

    /**
     * Returns whatever the status manager reports, which may be null when a service is not
     * registered.
     */
    @Override
    @Nullable
    public InetSocketAddress getEndPointLocation(@NotNull NavisEndPoint inEndPoint) {
        switch (inEndPoint) {
            case SPARCS_N4_REST_SERVICE:
                return _statusManager.getServiceAddress("N4RestWebService", GLOBAL_SCOPE);
            case SPARCS_N4:
                return _statusManager.getServiceAddress("N4BentoService");
            case XPS:
                return _statusManager.getServiceAddress("XPSMessageService");
            case XD:
                final InetSocketAddress xdAddress = _statusManager.getServiceAddress("ExpertDeckerService");
                // This remote address is compared by host only; ports are ignored.
                final SocketAddress socketAddress = BentoServerHandler.getRemoteAddress();
                //Check if the Xd is local or remote. If remote, use its own address, otherwise use XPS address
                if (xdAddress != null && (!(socketAddress instanceof InetSocketAddress) || !((InetSocketAddress) socketAddress).getAddress().equals(xdAddress.getAddress()))) {
                    return xdAddress;
                } else {
                    // Also reached when no XD address is registered.
                    return _statusManager.getServiceAddress("XPSMessageService");
                }
            case ECN4:
                return _statusManager.getServiceAddress("Ecn4BentoServerService");
            // Logs an error and returns null for any endpoint without a case above.
            default:
                LOGGER.error(String.format("EndPoint Location is not supported on this %s endpoint", inEndPoint.name()));
                return null;
        }
    }


    /**
     * Only the REST service has a URI mapping; any other endpoint is logged and gets null.
     */
    @Override
    public URI getEndPointNetworkNodeURI(@NotNull NavisEndPoint inEndPoint, @NotNull String inUrlPath) {
        switch (inEndPoint) {
            case SPARCS_N4_REST_SERVICE:
                return _statusManager.getServiceURI("N4RestWebService", GLOBAL_SCOPE, inUrlPath);
            default:
                LOGGER.error(String.format("URI is not supported on this %s endpoint", inEndPoint.name()));
                return null;
        }
    }

    /**
     * Convenience shortcut that goes through the scoped REST service lookup.
     */
    @Override
    public InetSocketAddress getN4RestEndpoint() {
        return getEndPointLocation(NavisEndPoint.SPARCS_N4_REST_SERVICE);
    }

    private static final Logger LOGGER = Logger.getLogger(EndpointConfigurationManager.class);
}
