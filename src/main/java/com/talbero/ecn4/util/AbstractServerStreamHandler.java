package com.talbero.ecn4.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.stream.StreamIoHandler;
import org.jetbrains.annotations.NotNull;

/**
 * Service handler to support server side operation
 *
 */
public abstract class AbstractServerStreamHandler extends StreamIoHandler {

	private static final Logger		LOGGER	= Logger.getLogger(AbstractServerStreamHandler.class);

	@NotNull
	private final ExecutorService	_threadPool;

	/**
	 * Creates a default server handler instance. The internal thread pool is
	 * as described by {@link Executors#newCachedThreadPool()}.
	 */
	protected AbstractServerStreamHandler() {
		// A cached pool grows without bound, one thread per concurrent session, and reuses idle
		// threads.
		this(Executors.newCachedThreadPool());
	}

	/**
	 * Creates a server handler instance which uses the thread pool
	 * passed in.
	 *
	 * @param inThreadPool The thread pool to use. Can't be <code>null</code>.
	 */
	protected AbstractServerStreamHandler(@NotNull ExecutorService inThreadPool) {
		_threadPool = inThreadPool;
	}

	/**
	 * Main method which is to be overwritten. There's implemented no code to
	 * close the input and output streams, that is left upon the implementing
	 * class.
	 *
	 * @param inInputStream The input stream as presented.
	 * @param inOutputStream The output stream as presented.
	 * @throws IOException In case of any errors occurred.
	 */
	public abstract void executeAction(@NotNull InputStream inInputStream,
							  @NotNull OutputStream inOutputStream) throws IOException;

	/**
	 * Hands the streams of the session to a worker of the thread pool, which calls
	 * {@link #executeAction(java.io.InputStream, java.io.OutputStream)} and closes the
	 * session afterwards.
	 *
	 * @param inSession The session created which hosts communication.
	 * @param inInputStreamWrapper The input stream, managed by the MINA Framework.
	 * @param inOutputStreamWrapper The output stream, managed by the MINA Framework.
	 */
	protected void processStreamIo(@NotNull IoSession inSession,
								   @NotNull InputStream inInputStreamWrapper,
								   @NotNull OutputStream inOutputStreamWrapper) {

		// Work is moved off the MINA I/O thread because executeAction blocks on the streams.
		final Worker worker = new Worker(inSession, inInputStreamWrapper, inOutputStreamWrapper);
		_threadPool.execute(worker);
	}

	/** {@inheritDoc} */
	@Override
	public void sessionClosed(@NotNull IoSession inSession) throws Exception {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Session closed: " + inSession);
			LOGGER.debug("# Bytes read: " + inSession.getReadBytes());
			LOGGER.debug("# Bytes written: " + inSession.getWrittenBytes());
		}

		// Debug logging only; the stream handling of the super class must still run.
		super.sessionClosed(inSession);
	}

	/**
	 * Logs the exception at debug level and delegates to the super implementation. Subclasses
	 * may override this method to change the way the exception is being handled.
	 *
	 * @param inSession session hosting the error
	 * @param inCause exception
	 */
	@Override
	public void exceptionCaught(@NotNull IoSession inSession, Throwable inCause) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Session has thrown exception: " + inSession, inCause);
		}

		// The super class closes the streams and session on error, so overriding without calling
		// it changes that behaviour.
		super.exceptionCaught(inSession, inCause);
	}

	/**
	 * Executes the action in parallel. Simply wraps a call to the overwritten {@link #executeAction(java.io.InputStream, java.io.OutputStream)}.
	 */
	private final class Worker implements Runnable {

		@NotNull
		private final InputStream _inputStreamWrapper;
		@NotNull
		private final OutputStream _outputStreamWrapper;
		@NotNull
		private final IoSession _session;

		private Worker(@NotNull IoSession inSession,
					   @NotNull InputStream inInputStreamWrapper,
					   @NotNull OutputStream inOutputStreamWrapper) {
			_session = inSession;
			_inputStreamWrapper = inInputStreamWrapper;
			_outputStreamWrapper = inOutputStreamWrapper;
		}

		/** {@inheritDoc} */
		@Override
		public void run() {
			try {
				// An IOException here usually means the client went away, so it is logged at info
				// level rather than as an error.
				executeAction(_inputStreamWrapper, _outputStreamWrapper);
			} catch (IOException ioe) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Connection closed by client " + ioe.getMessage());
				}
			} catch (Throwable t) {
				LOGGER.error("Error processing action: " + t.getMessage(), t);
			} finally {
				// The session is closed in every case, including success, so executeAction must
				// finish all its writing before returning.
				_session.close(true);
			}
		}
	}
}
