/*
 * Opens a MINA TCP connection to an OCR server and passes each decoded envelope or error to the
 * ResponseProcessor given at construction. connect builds the connector and stores the session.
 * send writes through that session. close closes the session, then shuts down the connector and
 * thread pool it reaches from that session. Calling send before connect or after close throws
 * IllegalStateException.
 */
package com.talbero.ecn4.ocr;

import com.talbero.ecn4.ocr.protocol.IOcrEnvelope;
import com.talbero.ecn4.ocr.protocol.aps.ApsServerCodecFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.UnorderedThreadPoolExecutor;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class OcrClient
{

    /**
     * Null before connect succeeds and again after close; send refuses to write while it is null
     * or closing.
     */
    @Nullable
    private IoSession _session;

    /**
     * Callbacks run on threads of the UnorderedThreadPoolExecutor, so for one session they may run
     * concurrently and not in arrival order.
     */
    public interface ResponseProcessor
    {
        void messageReceived(@NotNull IOcrEnvelope inOcrEnvelope);
        void exceptionCaught(@NotNull Throwable inCause);
    }

    private final ResponseProcessor _responseProcessor;

    public OcrClient(@NotNull ResponseProcessor inResponseProcessor)
    {
        _responseProcessor = inResponseProcessor;
    }

    public void connect(@NotNull InetAddress inAddress, int inPort)
    {
        final SocketConnector connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(5000);
        // The codec filter sits before the executor filter, so bytes are decoded on the I/O thread
        // and only decoded envelopes reach the pool.
        connector.getFilterChain().addLast(
                "protocol", new ProtocolCodecFilter(new ApsServerCodecFactory()));
        final UnorderedThreadPoolExecutor executor = new UnorderedThreadPoolExecutor();
        // close finds this filter by the name "threadPool" to shut its executor down, so the two
        // names must stay equal.
        connector.getFilterChain().addLast(
                "threadPool", new ExecutorFilter(executor));
        // Disables Nagle's algorithm so small envelopes go out at once.
        connector.getSessionConfig().setTcpNoDelay(true);
        final InetSocketAddress socketAddress = new InetSocketAddress(inAddress, inPort);
        connector.setDefaultRemoteAddress(socketAddress);
        connector.setHandler(new IoHandlerAdapter()
        {

            @Override
            public void messageReceived(@NotNull IoSession inSession, @NotNull Object inMessage)
            {
                final IOcrEnvelope ocrEnvelope = (IOcrEnvelope) inMessage;
                _responseProcessor.messageReceived(ocrEnvelope);
            }

            @Override
            public void exceptionCaught(IoSession inSession, Throwable inCause)
                    throws Exception
            {
                _responseProcessor.exceptionCaught(inCause);
            }

        });
        final ConnectFuture connectFuture = connector.connect(socketAddress);
        connectFuture.awaitUninterruptibly();
        try
        {
            // getSession rethrows a connect failure as a RuntimeException. The catch then disposes
            // the connector and stops the pool, releasing the failed attempt's threads, before
            // rethrowing.
            _session = connectFuture.getSession();
        }
        catch (RuntimeException e)
        {
            connector.dispose();
            executor.shutdown();
            throw e;
        }
    }

    public void send(@NotNull IOcrEnvelope inOcrEnvelope)
    {
        if (_session == null || _session.isClosing())
        {
            throw new IllegalStateException("Client must be connected before messages can be sent.");
        }
        _session.write(inOcrEnvelope);
    }

    public void close()
    {
        if (_session != null)
        {
            // close(true) closes at once without flushing queued writes, and the wait ensures the
            // session is closed before the service is disposed.
            final CloseFuture closeFuture = _session.close(true);
            closeFuture.awaitUninterruptibly();
            final ExecutorFilter executorFilter =
                    (ExecutorFilter) _session.getService().getFilterChain().get("threadPool");
            _session.getService().dispose();
            ((ExecutorService) executorFilter.getExecutor()).shutdown();
            // Resetting makes a second close do nothing and makes send throw again.
            _session = null;
        }
    }

}
