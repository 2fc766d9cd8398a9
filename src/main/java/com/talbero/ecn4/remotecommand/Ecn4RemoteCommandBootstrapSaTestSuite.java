/*
 * Tests that the remote command server comes up when its enabled and port settings are supplied as
 * system properties, and that it answers clients. Each test runs a CacheTemplate whose
 * launcher-side execute talks to the server on the local host. One test sends shutdown through
 * RemoteCommander and then waits on the bootstrap. The other asserts that the accept socket server
 * exists and replays a telnet-like session of raw command lines, requiring a line back for each
 * one.
 */
package com.talbero.ecn4.remotecommand;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Launcher;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.util.AcceptSocketServer;
import com.talbero.xpscache.util.CacheHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Test that the remote command boostrap can be enabled.
 */
@Test(groups = "core")
public class Ecn4RemoteCommandBootstrapSaTestSuite extends Ecn4TestCase {

  /**
   * The server is told this port through the system property, and simulateTelnetSession connects
   * to it, so both depend on this one value.
   */
  private static final int CUSTOM_REMOTECOMMAND_PORT = 13444;

  @BeforeMethod
  @Override
  protected void setUp() throws Exception {
    super.setUp();
    // Set before every test method, so each launch inside the template sees the server enabled on
    // CUSTOM_REMOTECOMMAND_PORT.
    System.setProperty(Ecn4RemoteCommandBootstrap.COM_NAVIS_ECN4_REMOTECOMMANDS_PORT, String.valueOf(CUSTOM_REMOTECOMMAND_PORT));
    System.setProperty(Ecn4RemoteCommandBootstrap.COM_NAVIS_ECN4_REMOTECOMMANDS_ENABLED, "true");
  }

  @Test
  public void testSendShutdownCommand() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
      }

      @Override
      protected void execute(@NotNull Ecn4Launcher inLauncher) {
        // Shutdown goes through the same client class a user would run; the launcher then waits
        // for the bootstrap to register the shutdown request.
        new RemoteCommander().shutdown();
        inLauncher.getBootstrap().waitForShutdownRequested();
      }
    };

    template.initAndExecute();
  }

  @Test
  public void testSendCommand() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
      }

      @Override
      protected void execute(@NotNull Ecn4Launcher inLauncher) {
        final Ecn4RemoteCommandBootstrap remoteCommandBootstrap = inLauncher.getEcn4RemoteCommandBootstrap();
        final AcceptSocketServer acceptSocketServer = remoteCommandBootstrap.getAcceptSocketServer();
        // Fails before any socket is opened if the properties did not enable the server.
        TestCase.assertNotNull("if system properties are set to enable the remote command server, accept socket server must be available", acceptSocketServer);
        // Replies lag one line behind the commands. After "open" the first readLine returns the
        // server's "Enter command..." prompt. After "shutdown" it returns the blank line the
        // server sent in answer to "open". The acknowledgement itself is never read.
        simulateTelnetSession("open\r\n", "shutdown\r\n");
      }
    };

    template.initAndExecute();
  }

  /*
   * Open a socket connection to the remote command server (it runs locally so the address for localhost is the one we need to use).
   * Send a command and confirm we get a return value.
   */
  private static void simulateTelnetSession(@NotNull String... inCommands) {
    BufferedReader in = null;

    InetAddress addr;
    try {
      // A null host name resolves to the loopback address, matching a server started in this JVM.
      addr = InetAddress.getByName(null);
    }
    catch (UnknownHostException uhe) {
      throw new RuntimeException("Error getting address for localhost:", uhe);
    }

    Socket cliSocket = null;
    try {
      cliSocket = new Socket(addr, CUSTOM_REMOTECOMMAND_PORT);

      OutputStream out = cliSocket.getOutputStream();
      InputStream inputHandler = cliSocket.getInputStream();
      InputStreamReader inputReader = new InputStreamReader(inputHandler);
      in = new BufferedReader(inputReader);

      for (String inCommand : inCommands) {
        // Each command carries its own CRLF because the processor reads whole lines.
        out.write(inCommand.getBytes("US-ASCII"));
        out.flush();

        // Pauses to give the server time to write before the blocking readLine.
        CacheHelper.sleep(2);
        String telnetResponse = in.readLine();

        // Only non-null is checked. readLine returns null at end of stream, so this fails only if
        // the server closed the connection without sending a line.
        assertNotNull(String.format("Did not receive a response from the remote command >%s< from server", inCommand), telnetResponse);
      }
    }
    catch (IOException ioe) {
      cleanupSocket(cliSocket);
      throw new RuntimeException("Error reading or writing to stream: ", ioe);
    } finally {
      cleanupReader(in);
      cleanupSocket(cliSocket);
    }
  }

  /**
   * Accepts null because the reader exists only once the connection succeeded. Close failures
   * become unchecked so these helpers can be called from finally without declarations.
   */
  private static void cleanupReader(@Nullable Reader inReader) {
    if (inReader == null) return;
    try {
      inReader.close();
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  private static void cleanupSocket(@Nullable Socket inSocket) {
    if (inSocket == null) return;
    try {
      inSocket.close();
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

}
