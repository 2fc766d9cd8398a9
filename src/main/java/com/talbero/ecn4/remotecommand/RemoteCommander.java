/*
 * Client that asks an ECN4 server on the same host to shut down. It takes the port from the
 * settings file lookup and refuses to continue if remote commands are disabled. It then connects
 * over loopback and reads the prompt. Only when the prompt starts with "Enter command" does it
 * send shutdown and read the blank line and the acknowledgement, logging each line. Settings,
 * lookup, connection and stream failures all surface as RuntimeException or IllegalStateException,
 * and the socket is closed in finally once connected.
 */
package com.talbero.ecn4.remotecommand;

import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.configuration.setting.AppSettingsFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class for sending remote commands to the ECN4 server.
 */
public class RemoteCommander {

  /**
   * Shutdown the ECN4 server remotely.
   */
  public void shutdown() {
    
    // Resolved first, so a disabled or missing configuration fails before any network work.
    int remoteCommandPort = getRemoteCommandPort();

    BufferedReader in = null;
    BufferedWriter out = null;

    InetAddress addr = null;
    try {
      addr = InetAddress.getByName(null);
    }
    catch (UnknownHostException uhe) {
      String message = createErrorMessage("Error getting address for localhost: ", uhe, null);
      throw new RuntimeException(message, uhe);
    }

    Socket cliSocket = null;
    try {
      // A connection failure is logged and rethrown, so cliSocket is non-null past this point; the
      // finally block's close relies on that.
      cliSocket = new Socket(addr, remoteCommandPort);
    }
    catch (IOException e) {
      LOGGER.fatal(e, e);
      throw new RuntimeException(e);
    }

    try {
      in = new BufferedReader(new InputStreamReader(cliSocket.getInputStream(), RemoteCommandProcessor.ASCII_ENCODING));
      out = new BufferedWriter(new OutputStreamWriter(cliSocket.getOutputStream(), RemoteCommandProcessor.ASCII_ENCODING));

      // Expects the server to send a prompt, then an empty line and an acknowledgement reply to the command.

      String serverPrompt = in.readLine();
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info("< " + serverPrompt);
      }

      // A null prompt, meaning the server closed the connection, or any other prompt text skips
      // the command and just closes the connection.
      if (serverPrompt != null && serverPrompt.startsWith("Enter command")) {
        out.write(RemoteCommandProcessor.SHUTDOWN + RemoteCommandProcessor.CRLF);
        out.flush();
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("> " + RemoteCommandProcessor.SHUTDOWN);
        }

        // The reply order mirrors RemoteCommandProcessor: one blank line per command, then the
        // acknowledgement. Reading the acknowledgement shows the server accepted the command,
        // since it writes that line just before requesting shutdown.
        String replyEmptyLine = in.readLine();
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("< " + replyEmptyLine);
        }

        String replyACK = in.readLine();
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("< " + replyACK);
        }
      }

      // Closes the streams on the normal path; the socket is closed again in finally on every
      // path.
      out.close();
      in.close();
    }
    catch (IOException e) {
      String errorMessage = createErrorMessage("Error writing to stream", e, addr);
      throw new RuntimeException(errorMessage, e);
    }
    finally {
      try {
        cliSocket.close();
      }
      catch (IOException e) {
        // ignore
      }
    }

  }

  private int getRemoteCommandPort() {
    // A null lookup result is treated as missing settings rather than falling back to defaults.
    AppSettings appSettings = AppSettingsFactory.lookup("com.talbero.ecn4.settings.file", "/ecn4_settings_prod.xml");
    if (appSettings == null) {
      throw new IllegalStateException("Ecn4 settings are missing");
    }

    // Same enabled flag and false default the server checks, so the client fails fast instead of
    // trying to connect to a port nothing listens on.
    if (!appSettings.getSetting(Ecn4RemoteCommandBootstrap.COM_NAVIS_ECN4_REMOTECOMMANDS_ENABLED).booleanValue(false)) {
      LOGGER.fatal("Remote command socket server disabled");
      throw new IllegalStateException("Remote command socket server disabled");
    }

    return appSettings.getSetting(Ecn4RemoteCommandBootstrap.COM_NAVIS_ECN4_REMOTECOMMANDS_PORT).integerValue();
  }

  @NotNull
  private static String createErrorMessage(@NotNull String inBaseMessage, @NotNull Exception inException, @Nullable InetAddress inAddress) {
    StringBuilder message = new StringBuilder();
    message.append(inBaseMessage);
    message.append(inException.getMessage());
    message.append("\n");
    message.append("Address: ");
    message.append(inAddress);
    message.append("\n");
    message.append("Port: ");
    return message.toString();
  }

  private static final Logger LOGGER = Logger.getLogger(RemoteCommander.class);
}
