/*
 * Starts a socket server for remote commands during bootstrap, but only when the enabled setting
 * is true, and refuses to start if the interactive command-line setting is also on. It reads the
 * port from the application settings and builds one RemoteCommandProcessor bound to the bootstrap.
 * That processor is wrapped in a stream handler and handed, together with an NIO acceptor, to
 * AcceptSocketServer. destroyService stops that server and clears the field that
 * getAcceptSocketServer exposes, so callers see a non-null server only between a successful
 * initService and destroyService.
 */
package com.talbero.ecn4.remotecommand;

import com.talbero.ecn4.AbstractBootstrapService;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.util.AbstractServerStreamHandler;
import com.talbero.ecn4.util.AcceptSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bootstrap the remote command service.
 */
public final class Ecn4RemoteCommandBootstrap extends AbstractBootstrapService {

  /**
   * Create this service.
   *
   * @param inBootstrap -- the bootstrap which this service is a part of
   */
  public Ecn4RemoteCommandBootstrap(@NotNull Ecn4Bootstrap inBootstrap) {
    super(inBootstrap);
  }

  /**
   * Initiate this bootstrap.
   */
  @Override
  protected void initService() {
    // A missing setting defaults to false, so the server stays off unless it is explicitly
    // enabled. Returning here leaves _acceptSockerServer null.
    boolean remoteCommandsEnabled = getBootstrap().getContext().getAppSettings().getSetting(COM_NAVIS_ECN4_REMOTECOMMANDS_ENABLED).booleanValue(false);
    if (!remoteCommandsEnabled) {
      LOGGER.info("Remote command socket server disabled");
      return;
    }

    // Checked only once remote commands are enabled. Having both on makes startup fail with
    // IllegalStateException instead of running both servers.
    boolean commandLineEnabled = getBootstrap().getContext().getAppSettings().getSetting("com.talbero.ecn4.INTERACTIVE").booleanValue(false);
    if (commandLineEnabled) {
      LOGGER.fatal("Command line server enabled");
      throw new IllegalStateException("INTERACTIVE command line server can not be enabled along with REMOTE command server");
    }

    int port = getBootstrap().getContext().getAppSettings().getSetting(COM_NAVIS_ECN4_REMOTECOMMANDS_PORT).integerValue();

    try {
      // One processor is shared by every connection. Its only state is the final bootstrap
      // reference.
      final RemoteCommandProcessor remoteCommandProcessor = new RemoteCommandProcessor(getBootstrap());
      IoHandler remoteCommandStreamHandler = new AbstractServerStreamHandler() {
        @Override
        public void executeAction(@NotNull InputStream inInputStreamWrapper, @NotNull OutputStream inOutputStreamWrapper) throws IOException {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Processing remote command...");
          }

          // Blocks for the whole session: process returns only when the client ends the stream,
          // sends shutdown, or an I/O error occurs.
          remoteCommandProcessor.process(inInputStreamWrapper, inOutputStreamWrapper);

          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("...finished processing remote command");
          }
        }
      };

      SocketAcceptor acceptor = new NioSocketAcceptor();
      // Lets the port be bound again soon after a previous server on it closed, for example across
      // repeated launches in tests.
      acceptor.setReuseAddress(true);
      _acceptSockerServer = new AcceptSocketServer(port, remoteCommandStreamHandler, acceptor);
      _acceptSockerServer.start();
    } catch (Exception ioe) {
      LOGGER.error("Error starting remote command socket server: " + ioe.getMessage(), ioe);
      throw new IllegalStateException("Cannot start remote command server: " + ioe.getMessage(), ioe);
    }

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(String.format("Remote command socket server listening on port %d", port));
    }
  }

  /**
   * Destroys this bootstrap.
   */
  @Override
  protected void destroyService() {
    // The null check makes destroy do nothing when the service was disabled. Clearing the field
    // makes a second call do nothing.
    if (_acceptSockerServer != null) {
      _acceptSockerServer.stop();
      _acceptSockerServer = null;
    }
  }

  /**
   * Returns the AcceptSocketServer.  May be null if system properties were not set to enable the remote command server.
   *
   * @return the AcceptSocketServer.
   */
  @Nullable
  public AcceptSocketServer getAcceptSocketServer() {
    return _acceptSockerServer;
  }

  /**
   * Assigned in initService just before start() and cleared by destroyService.
   */
  @Nullable
  private AcceptSocketServer _acceptSockerServer = null;

  private static final Logger LOGGER = Logger.getLogger(Ecn4RemoteCommandBootstrap.class);

  /**
   * Package-private so the test suite in this package can set the port as a system property.
   */
  @NonNls
  static final String COM_NAVIS_ECN4_REMOTECOMMANDS_PORT = "com.talbero.ecn4.remotecommands.PORT";

  /**
   * Public because RemoteCommander reads the same setting to refuse connecting when the server is
   * disabled.
   */
  @NonNls
  public static final String COM_NAVIS_ECN4_REMOTECOMMANDS_ENABLED = "com.talbero.ecn4.remotecommands.ENABLED";

}
