/*
 * Runs an embedded Jetty HTTP server as a bootstrap service, configured from the
 * "com.talbero.ecn4.http" settings component. The server is created lazily, the first time a
 * servlet context is registered. Each registration builds a session-enabled context that carries
 * the bootstrap as an attribute, adds servlets to it and logs each service URL, built from the
 * first connector. initService starts the server only if some registration already created it;
 * otherwise HTTP stays disabled. Registration must therefore happen before initService for
 * anything to be served, and destroyService stops the server and waits for it to finish.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.AbstractBootstrapService;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.framework.configuration.setting.AppSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.BoundedThreadPool;

public final class Ecn4HttpBootstrap extends AbstractBootstrapService {
  public Ecn4HttpBootstrap(@NotNull Ecn4Bootstrap inBootstrap) {
    super(inBootstrap);
  }

  @Override
  protected void initService() {
    // A null server means no context was registered before start-up, so the service runs without
    // HTTP.
    if (_jetty == null) {
      LOGGER.info("Http server disabled");
      return;
    }
    try {
      _jetty.start();
    } catch (Exception e) {
      LOGGER.error("Error starting http server: " + e.getMessage(), e);
      // A start failure is rethrown unchecked, so initialisation fails instead of carrying on
      // without the HTTP server.
      throw new IllegalStateException("Cannot run http server: " + e.getMessage(), e);
    }
    if (LOGGER.isInfoEnabled()) {
      // Only one connector is ever added, in addSelectChannelConnector, so index 0 holds the
      // configured port.
      LOGGER.info(String.format("Http server listening on port %d", _jetty.getConnectors()[0].getPort()));
    }
  }

  public void registerServlet(@NotNull String inServletContext, @NotNull ServletContextEditor inServletContextEditor) {
    // The new context is attached to the shared server by its constructor, and the editor decides
    // which servlets go into it.
    final Context jettyContext = createContext(inServletContext);
    inServletContextEditor.registerServlets(jettyContext);
  }

  /**
   * Register a single servlet.
   *
   * @param inServlet            Handled servlet
   */
  public void registerServlet(@NotNull String inAppName, @NotNull String inServletContextPath,
                              @NotNull String inServletPath, @NotNull HttpServlet inServlet) {
    registerServlets(inAppName, inServletContextPath, Collections.singletonList(inServletPath), Collections.singletonList(inServlet));
  }

  /**
   * Register a set of servlets in the same web application.
   *
   * @param inServletPaths       Each servlet handles a single servlet path
   * @param inServlets           Handled servlets
   */
  public void registerServlets(@NotNull String inAppName, @NotNull String inServletContextPath,
                               @NotNull List<String> inServletPaths, @NotNull List<? extends HttpServlet> inServlets) {
    final Context jettyContext = createContext(inServletContextPath);
    final String urlBase = getBaseUrl(jettyContext);
    // Paths and servlets are paired by index and the loop runs over the servlets. The path list
    // must be at least as long: extra paths are ignored, and a shorter list throws
    // IndexOutOfBoundsException.
    for (int i = 0; i < inServlets.size(); i++) {
      final HttpServlet servlet = inServlets.get(i);
      final String servletPath = inServletPaths.get(i);

      final ServletHolder servletHolder = new ServletHolder(servlet);
      jettyContext.addServlet(servletHolder, servletPath);
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("ECN4 %s Service available at %s%s", inAppName, urlBase, servletPath));
      }
    }
  }

  private Context createContext(String inServletContext) {
    // Every call builds a new Context, so registering the same context path twice yields two
    // separate contexts on one server.
    final Context jettyContext = new Context(getOrCreateServer(), inServletContext, Context.SESSIONS);
    // Ecn4Servlet.getBootstrap reads this attribute back from its servlet context, which is how
    // servlets in these contexts reach the owning bootstrap.
    jettyContext.setAttribute(Ecn4Servlet.ECN4_BOOTSTRAP, getBootstrap());
    return jettyContext;
  }

  @Nullable
  public Server getServer() {
    return _jetty;
  }

  @NotNull
  private Server getOrCreateServer() {
    if (_jetty == null) {
      _jetty = createServer();
    }
    return _jetty;
  }

  @NotNull
  private Server createServer() {
    final AppSettings httpSettings = getBootstrap().getContext().getAppSettings().getComponent(COM_NAVIS_ECN4_HTTP);
    final Server jetty = new Server();
    jetty.setSendServerVersion(true);
    jetty.setSendDateHeader(true);
    // The server gets up to 10 000 ms to shut down gracefully when stopped.
    jetty.setGracefulShutdown(10_000);
    addThreadPool(jetty, httpSettings);
    addSelectChannelConnector(jetty, httpSettings);
    return jetty;
  }

  private void addThreadPool(@NotNull Server inJetty, @NotNull AppSettings inHttpSettings) {
    BoundedThreadPool boundedThreadPool = new BoundedThreadPool();
    // The LOW_THREADS setting feeds both the low-threads threshold and the minimum pool size, and
    // MAX_THREADS caps the pool.
    boundedThreadPool.setLowThreads(inHttpSettings.getSetting(COM_NAVIS_ECN4_HTTP_LOW_THREADS).integerValue());
    boundedThreadPool.setMaxThreads(inHttpSettings.getSetting(COM_NAVIS_ECN4_HTTP_MAX_THREADS).integerValue());
    boundedThreadPool.setMinThreads(inHttpSettings.getSetting(COM_NAVIS_ECN4_HTTP_LOW_THREADS).integerValue());
    inJetty.setThreadPool(boundedThreadPool);
  }

  private void addSelectChannelConnector(@NotNull Server inJetty, @NotNull AppSettings inHttpSettings) {
    final SelectChannelConnector selectChannelConnector = new SelectChannelConnector();
    final String host = inHttpSettings.getSetting(COM_NAVIS_ECN4_HTTP_HOST).asString("");
    // An empty or missing HOST setting leaves the host unset, so the connector listens on all
    // interfaces and getBaseUrl falls back to the local host name.
    if (!"".equals(host)) {
      selectChannelConnector.setHost(host);
    }
    selectChannelConnector.setPort(inHttpSettings.getSetting(COM_NAVIS_ECN4_HTTP_PORT).integerValue());
    // Idle connections close after 30 s, with two acceptor threads. Once more than 5 000
    // connections are open, the idle timeout drops to 5 s.
    selectChannelConnector.setMaxIdleTime(30_000);
    selectChannelConnector.setAcceptors(2);
    selectChannelConnector.setStatsOn(false);
    selectChannelConnector.setLowResourcesConnections(5_000);
    selectChannelConnector.setLowResourceMaxIdleTime(5_000);
    inJetty.addConnector(selectChannelConnector);
  }

  @Override
  protected void destroyService() {
    if (_jetty == null) {
      return;
    }
    // A server that was created but never started is left in place. _jetty is cleared only after a
    // clean stop and join, so a failed stop keeps the reference.
    if (_jetty.isRunning()) {
      try {
        _jetty.stop();
        _jetty.join();
        _jetty = null;
      } catch (Exception e) {
        LOGGER.error("Error shutting down http server: " + e.toString(), e);
      }
    }
  }

  @NotNull
  public static String getBaseUrl(@NotNull Context inContext) {
    final Connector connector = inContext.getServer().getConnectors()[0];
    final String configuredHost = retrieveHostname(connector);
    final String urlBase = "http://" + configuredHost + ":" + connector.getPort() + inContext.getContextPath();
    return urlBase;
  }

  @NotNull
  private static String retrieveHostname(@NotNull Connector inConnector) {
    final String configuredHost = inConnector.getHost();
    if (configuredHost != null) {
      return configuredHost;
    }
    try {
      return InetAddress.getLocalHost().getCanonicalHostName();
    } catch (UnknownHostException uhe) {
      // A failed lookup falls back to "localhost", so building the URL for logging never throws.
      LOGGER.warn("Cannot find localhost: " + uhe.getMessage(), uhe);
      return "localhost";
    }
  }

  /**
   * The jetty server for this instance or <code>null</code> if not used in a web application.
   */
  @Nullable
  private Server _jetty = null;

  private static final Logger LOGGER = Logger.getLogger(Ecn4HttpBootstrap.class);

  /**
   * Name of the settings component; the keys below are read from it in createServer, addThreadPool
   * and addSelectChannelConnector.
   */
  @NonNls
  private static final String COM_NAVIS_ECN4_HTTP = "com.talbero.ecn4.http";
  @NonNls
  private static final String COM_NAVIS_ECN4_HTTP_HOST = "com.talbero.ecn4.http.HOST";
  @NonNls
  private static final String COM_NAVIS_ECN4_HTTP_PORT = "com.talbero.ecn4.http.PORT";
  @NonNls
  private static final String COM_NAVIS_ECN4_HTTP_LOW_THREADS = "com.talbero.ecn4.http.LOW_THREADS";
  @NonNls
  private static final String COM_NAVIS_ECN4_HTTP_MAX_THREADS = "com.talbero.ecn4.http.MAX_THREADS";
}
