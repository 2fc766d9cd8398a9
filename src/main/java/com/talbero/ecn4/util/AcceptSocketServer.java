/*
 * Wraps a MINA IoAcceptor so that TCP connections on one port are accepted and every session event
 * goes to a single IoHandler. The constructors only configure the acceptor with a wildcard address
 * for the port and with the handler. Nothing listens until start() binds it. stop() unbinds and
 * disposes the acceptor, then shuts down the executor of any filter registered under the name
 * "threadPool". Filters such as that one can be added to an acceptor before it is passed to the
 * second constructor, or later through getAcceptor().
 */
package com.talbero.ecn4.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.jetbrains.annotations.NotNull;

public final class AcceptSocketServer
{
  private final int _port;

  @NotNull
  private final IoHandler /* const, never null */ _handler;

  @NotNull
  private final IoAcceptor /* const, never null */ _acceptor;

//------------------------------------------------------------------------------------------------------------------
//----------------------------------------  Constructor(s)  --------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  public AcceptSocketServer(final int inPort, @NotNull final IoHandler inHandler)
  {
    // The acceptor gets one I/O processor more than the number of available cores, so on a 4-core
    // machine it gets 5.
    this(inPort, inHandler, new NioSocketAcceptor(Runtime.getRuntime().availableProcessors() + 1));
  }

//------------------------------------------------------------------------------------------------------------------

  public AcceptSocketServer(final int inPort, @NotNull final IoHandler inHandler, @NotNull final IoAcceptor inAcceptor)
  {
    _port = inPort;

    // Built from the port alone, the address is the wildcard address on all local interfaces. With
    // port 0, the system picks a free port when the acceptor is bound.
    final InetSocketAddress socketAddress = new InetSocketAddress(_port);

    _handler = inHandler;
    _acceptor = inAcceptor;

    // Only the default address is recorded here. The socket is not opened until start() calls
    // bind().
    _acceptor.setDefaultLocalAddress(socketAddress);
    _acceptor.setHandler(inHandler);
  }

//------------------------------------------------------------------------------------------------------------------
//---------------------------------------------  Methods  ----------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  public void start() throws IOException
  {
    // The isInfoEnabled guard skips the String.format work when info logging is off.
    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("Binding server socket acceptor to %s...", _acceptor.getLocalAddress()));
    }

    // The no-argument bind() uses the default local address set in the constructor. If the port
    // cannot be bound, the IOException passes straight to the caller.
    _acceptor.bind();

    if (LOGGER.isInfoEnabled())
    {
      LOGGER.info(String.format("...server socket acceptor bound to %s", _acceptor.getLocalAddress()));
    }
  }

//------------------------------------------------------------------------------------------------------------------

  public void stop()
  {
    // Unbinding first stops new connections from being accepted before the acceptor and its I/O
    // processors are disposed.
    _acceptor.unbind();
    _acceptor.dispose();

    final DefaultIoFilterChainBuilder filterChain = _acceptor.getFilterChain();
    // The filter is looked up by the fixed name "threadPool". If no filter was added under that
    // name, there is no executor to shut down and the method ends here.
    final IoFilter filter = filterChain.get("threadPool");

    if (filter != null)
    {
      try
      {
        // A filter under that name that is not an ExecutorFilter makes this cast throw. The catch
        // below logs it, so stop() does not throw.
        final ExecutorFilter executorFilter = (ExecutorFilter) filter;
        final Executor executor = executorFilter.getExecutor();

        // Only a ThreadPoolExecutor is handed to the shutdown helper. For any other Executor, only
        // the filter's destroy() is called.
        if (executor instanceof ThreadPoolExecutor)
        {
          final ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) executor;
          Ecn4Util.shutdownThreadPoolExecutor(threadPoolExecutor);
        }

        filter.destroy();
      }
      catch (final Throwable anyEx)
      {
        // Catching Throwable keeps stop() from failing after the acceptor has already been
        // disposed.
        LOGGER.error("unexpected exception during executor shutdown", anyEx);
      }
    }
  }

//------------------------------------------------------------------------------------------------------------------
//--------------------------------------  Standard accessors  ------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  public int getPort()
  {
    return _port;
  }

//------------------------------------------------------------------------------------------------------------------

  @NotNull
  public IoHandler getHandler()
  {
    return _handler;
  }

//------------------------------------------------------------------------------------------------------------------

  @NotNull
  public IoAcceptor getAcceptor()
  {
    return _acceptor;
  }

//------------------------------------------------------------------------------------------------------------------
//---------------------------------------  Variables  --------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  private static final Logger /* const */ LOGGER = Logger.getLogger(AcceptSocketServer.class);

//------------------------------------------------------------------------------------------------------------------
}
