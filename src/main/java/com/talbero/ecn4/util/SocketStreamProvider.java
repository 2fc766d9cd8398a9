/*
 * Opens a TCP connection as soon as it is constructed and hands out that one socket's input and
 * output streams. The read timeout is set once here, so every read on the returned input stream is
 * bounded by it.
 */
package com.talbero.ecn4.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.jetbrains.annotations.NotNull;

public final class SocketStreamProvider implements IStreamProvider {

  /**
   * The connection is made in the constructor, so an unreachable host makes construction throw an
   * IOException.
   */
  public SocketStreamProvider(@NotNull final InetSocketAddress inSocketAddress, int inSocketTimeout) throws IOException {
    final String hostName = inSocketAddress.getHostName();
    final int port = inSocketAddress.getPort();
    _socket = new Socket(hostName, port);
    _socket.setSoTimeout(inSocketTimeout);
  }

  @NotNull
  @Override
  public OutputStream getOutputStream() throws IOException {
    return _socket.getOutputStream();
  }

  @NotNull
  @Override
  public InputStream getInputStream() throws IOException {
    return _socket.getInputStream();
  }

  @Override
  public void close() throws IOException {
    _socket.shutdownInput();
    _socket.shutdownOutput();
    // Turns lingering off, so close does not block waiting for unsent data.
    _socket.setSoLinger(false, 0);
    _socket.close();
  }

  @NotNull private final Socket _socket;

}
