/*
 * Builds stream providers for one endpoint. The static factory reads that endpoint's timeout from
 * the application settings and keeps the endpoint configuration manager. Each createStreamProvider
 * call then looks up the endpoint's address and opens a new socket to it. The address is fetched
 * on every call, not cached here.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IEndpointConfigurationManager;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.framework.configuration.setting.AppSettings;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class SocketStreamProviderFactory implements IStreamProviderFactory {

  @NotNull
  public static IStreamProviderFactory createStreamProviderFactory(@NotNull final NavisEndPoint inDesiredEndPoint,
                                                                   @NotNull final IEcn4Context inContext) {
    AppSettings appSettings = inContext.getAppSettings();
    // The timeout is fixed when the factory is built, so later setting changes do not reach
    // providers made by this factory.
    int configuredTimeout = TimeoutUtil.getConfiguredTimeout(appSettings, inDesiredEndPoint);

    IStreamProviderFactory streamProviderFactory = new SocketStreamProviderFactory(inContext.getEndpointConfigurationManager(),
                                                                                   inDesiredEndPoint,
                                                                                   configuredTimeout);
    return streamProviderFactory;
  }

  @NotNull
  @Override
  public IStreamProvider createStreamProvider() throws IOException {
    final InetSocketAddress n4EndPointLocation = _endpointConfigurationManager.getEndPointLocation(_desiredEndPoint);
    // If no location resolves, this throws an IOException with the endpoint's correction message
    // rather than returning null, which keeps the @NotNull contract.
    if (n4EndPointLocation == null) {
      throw new IOException(String.format("Unable to connect to %s. %s", _desiredEndPoint, _desiredEndPoint.correctionMessage()));
    } else {
      if (LOGGER.isInfoEnabled()) {
        // This is logged before the socket is opened, so the "Connected" message appears even if
        // the connection then fails.
        LOGGER.info(String.format("Connected to %s, end point is %s", _desiredEndPoint, n4EndPointLocation));
      }
      final SocketStreamProvider socketStreamProvider = new SocketStreamProvider(n4EndPointLocation, _socketTimeout);
      return socketStreamProvider;
    }
  }

  /**
   * The constructor is private, so instances come only from createStreamProviderFactory.
   */
  private SocketStreamProviderFactory(@NotNull final IEndpointConfigurationManager inEndpointConfigurationManager,
                                      @NotNull final NavisEndPoint inDesiredEndPoint, int inSocketTimeout) {
    _endpointConfigurationManager = inEndpointConfigurationManager;
    _desiredEndPoint = inDesiredEndPoint;
    _socketTimeout = inSocketTimeout;
  }

  @NotNull private final IEndpointConfigurationManager _endpointConfigurationManager;
  @NotNull private final NavisEndPoint _desiredEndPoint;
  private final int _socketTimeout;
  private static final Logger LOGGER = Logger.getLogger(SocketStreamProviderFactory.class);

}
