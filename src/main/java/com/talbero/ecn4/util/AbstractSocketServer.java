package com.talbero.ecn4.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates an open socket server based on NIO. Accepted sockets are forwarded to the
 * implementation of the server.
 *
 */
public abstract class AbstractSocketServer {

	private static final Logger	LOGGER	= Logger.getLogger(AbstractSocketServer.class);

	private final int			_port;

	@Nullable
	private final String		_name;

	@Nullable
	private Thread				_acceptorThread;

	@Nullable
	private SelectionKey		_selectionKey;

	@NotNull
	private final ExecutorService _executorService;

	/**
	 * Creates the server instance.
	 *
	 * @param inPort The port for which the server hosts.
	 * @param inName Node name for the server for readability.
	 */
	public AbstractSocketServer(int inPort, @Nullable String inName) {
		_port = inPort;
		_name = inName;
		_acceptorThread = null;
		_selectionKey = null;
		_executorService = Executors.newCachedThreadPool();
	}

	/**
	 * Starts to accept incoming calls. This includes the creation of a new
	 * thread which is used for acting on the selector.
	 *
	 * @throws IOException In case any error occurs. See for example {@link ServerSocketChannel#open()}
	 */
	public final void start() throws IOException {
		// Lets start() return only once the acceptor thread is actually running.
		final CountDownLatch latch = new CountDownLatch(1);

		final Selector selector = Selector.open();
		final InetSocketAddress socketAddress = new InetSocketAddress(_port);
		final ServerSocketChannel serverSocketChannel = ServerSocketChannel.open();

		// this socket operates not with blocking IO
		serverSocketChannel.configureBlocking(false);

		// start listening on the specific socket address
		serverSocketChannel.socket().bind(socketAddress);

		// register the server with the selector
		_selectionKey = serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);

		// start the thread which accepts the incoming selections
		_acceptorThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					latch.countDown();
				} catch (Exception e) {
					LOGGER.error("Error while counting down latch: " + e.toString(), e);
				}

				try {
					// The loop ends when stop() closes the selector, or when select returns 0, for
					// example after a wakeup with nothing ready.
					while (selector.isOpen() && selector.select() > 0) {
						final Set<SelectionKey> readyKeys = selector.selectedKeys();
						final Iterator<SelectionKey> it = readyKeys.iterator();
						while (it.hasNext()) {
							final SelectionKey key = it.next();
							// Selected keys must be removed by hand, else the same key is reported
							// again on the next select.
							it.remove();

							if (key.isValid() && key.isAcceptable()) {
								LOGGER.debug("Accepted incoming request over socket");
								final ServerSocketChannel ssc = (ServerSocketChannel) key.channel();
								if (ssc.isOpen()) {
									final SocketChannel socketChannel;
									try {
										socketChannel = ssc.accept();
									} catch (IOException ioe) {
										LOGGER.error("Error accepting connection on socket: " + ioe.getMessage(), ioe);
										// A failed accept skips only this key; the server keeps
										// listening.
										continue;
									}

									final Socket socket = socketChannel.socket();
									// acceptSocket runs on the pool so a slow handler cannot hold
									// up further accepts.
									_executorService.submit(new Runnable() {
										@Override
										public void run() {
											acceptSocket(socket);
										}
									});
								}
							}
						}
					}
				} catch (IOException ioe) {
					// error received; most likely, the selector has been closed.
					LOGGER.error("Error running socket server: " + ioe.getMessage(), ioe);
				}
			}
		});

		// Thread.setName throws on null, so the name is only set when one is given.
		if (_name != null) {
			_acceptorThread.setName(_name);
		}
		_acceptorThread.start();

		try {
			latch.await();
		} catch (Exception e) {
			LOGGER.error("Error while waiting at latch: " + e.toString(), e);
		}
	}

	/**
	 * Accept the socket. This method is supposed to be implemented by the individual server instances.
	 *
	 * @param inSocket The socket to operate with for this incoming connection.
	 */
	protected abstract void acceptSocket(@NotNull final Socket inSocket);

	/**
	 * Stops the server by wait for 30s to let the thread finish. Duplicate calls to {@link #stop()}
	 * have no sideeffects, no check is necessary.
	 */
	public final void stop() {
		if (_selectionKey != null) {
			// trigger the internal thread to finish by simply closing the selector
			try {
				// Closing the selector breaks the acceptor loop; the server channel is closed too
				// so the port is released.
				_selectionKey.selector().close();
				_selectionKey.channel().close();
				_selectionKey = null;
			} catch (IOException ioe) {
				LOGGER.error("Error closing selector: " + ioe.getMessage(), ioe);
			}
		}

		if (_acceptorThread != null) {
			// wait for the thread to be finished
			try {
				// Waits at most 30 seconds; if the thread is still alive afterwards the field is
				// cleared anyway.
				_acceptorThread.join(30000L);
				_acceptorThread = null;
			} catch (InterruptedException ie) {
				LOGGER.error("Error while joining socket server thread: " + ie.getMessage(), ie);
			}
		}
	}

	/**
	 * Gets {@link #_port}.
	 *
	 * @return {@link #_port}.
	 */
	public final int getPort() {
		return _port;
	}
}
