/*
 * Runs one line-based session over a connection's streams. It sends a prompt, then reads US-ASCII
 * lines and answers each with a blank line. The session ends when the client closes the stream or
 * sends "shutdown" in any letter case. On shutdown it writes an acknowledgement and asks the
 * bootstrap to shut down. I/O errors are logged and rethrown, and the reader is closed in finally.
 */
package com.talbero.ecn4.remotecommand;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.util.Ecn4Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Handles processing commands.
 */
public final class RemoteCommandProcessor {

  public RemoteCommandProcessor(@NotNull Ecn4Bootstrap inBootstrap) {
    _bootstrap = inBootstrap;
  }

  public void process(InputStream inInputStreamWrapper, OutputStream inOutputStreamWrapper) throws IOException {
    BufferedReader reader = null;
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(inOutputStreamWrapper, ASCII_ENCODING));

    try {
      // RemoteCommander sends shutdown only if the prompt starts with "Enter command", so changing
      // this text breaks that client.
      writer.write("Enter command 'shutdown' to shutdown ECN4 server." + CRLF);
      writer.flush();

      reader = new BufferedReader(new InputStreamReader(inInputStreamWrapper, ASCII_ENCODING));

      String command;
      while ((command = reader.readLine()) != null) {
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug(String.format("Received remote command >%s<)", command));
        }

        // Sent for every line, known or not, so clients must read this blank line before any
        // acknowledgement; RemoteCommander reads it as replyEmptyLine.
        writer.write("\r\n");
        writer.flush();

        // readLine has already stripped the CRLF, so "SHUTDOWN\r\n" matches. Surrounding spaces
        // are not trimmed, so " shutdown" does not.
        if (SHUTDOWN.equalsIgnoreCase(command)) {
          writer.write("Received shutdown command. ECN4 will be shutdown..." + CRLF);
          writer.flush();
          _bootstrap.requestShutdown();
          // Ends the session right after the request, so any lines sent afterwards are not read.
          break;
        }
      }
    }
    catch (IOException ioe) {
      LOGGER.error(Ecn4Util.buildErrorMessage("Error processing remote command", ioe), ioe);
      throw ioe;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException ioe) {
          LOGGER.error(Ecn4Util.buildErrorMessage("Error closing input stream", ioe), ioe);
        }
      }
    }
  }

  @NotNull
  private final Ecn4Bootstrap _bootstrap;

  private static final Logger LOGGER = Logger.getLogger(RemoteCommandProcessor.class);

  /**
   * Package-private so RemoteCommander uses the same command text, encoding and line ending as the
   * server.
   */
  @NonNls
  static final String SHUTDOWN = "shutdown";

  @NonNls
  static final String ASCII_ENCODING = "US-ASCII";

  @NonNls
  static final String CRLF = "\r\n";
}
