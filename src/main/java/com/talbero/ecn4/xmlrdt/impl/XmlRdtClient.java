/*
 * Connects to a TCP server with a MINA NIO connector and sends and receives XmlRdtEnvelope objects
 * through it. The codec filter decodes inbound bytes into lists of envelopes, and the handler
 * passes each envelope to the ResponseProcessor given at construction. The _session field links
 * the methods: connect sets it, send requires it, and close releases it and disposes the
 * connector.
 */
package com.talbero.ecn4.xmlrdt.impl;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XmlRdtClient {

    /**
     * Receives callbacks from the connector's I/O handling, not from the thread that calls connect
     * or send.
     */
    public interface ResponseProcessor {
        void messageReceived(@NotNull XmlRdtEnvelope inReceivedMessage);
        void exceptionCaught(@NotNull Throwable inCause);
    }

    public XmlRdtClient(@NotNull ResponseProcessor inResponseProcessor) {
        _responseProcessor = inResponseProcessor;
    }

    public void connect(@NotNull InetAddress inAddress,
            int inPort) {

        SocketConnector connector = new NioSocketConnector();
        // The connect attempt gives up after 5000 ms, so the wait below is bounded by that limit.
        connector.setConnectTimeoutMillis(5000);
        // The handler below casts every decoded message to List<XmlRdtEnvelope>, so this factory's
        // decoder must emit lists.
        connector.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new XmlRdtServerCodecFactory()));
        connector.setHandler(new IoHandlerAdapter() {

            @Override
            public void messageReceived(@NotNull IoSession inSession,
                    @NotNull Object inMessage) {
                //noinspection unchecked
                List<XmlRdtEnvelope> xmlRdtEnvelopes = (List<XmlRdtEnvelope>) inMessage;
                // One decoded message can carry several envelopes, and each is handed on in list
                // order.
                for (XmlRdtEnvelope xmlRdtEnvelope : xmlRdtEnvelopes) {
                    _responseProcessor.messageReceived(xmlRdtEnvelope);
                }
            }

            @Override
            public void exceptionCaught(IoSession inSession,
                    Throwable inCause) throws Exception {

                _responseProcessor.exceptionCaught(inCause);
            }
        });
        InetSocketAddress socketAddress = new InetSocketAddress(inAddress, inPort);
        connector.setDefaultRemoteAddress(socketAddress);
        ConnectFuture connectFuture = connector.connect(socketAddress);
        // Blocks the caller until the connection succeeds or times out, ignoring interrupts.
        connectFuture.awaitUninterruptibly();
        if (!connectFuture.isConnected()) {
            connector.dispose();
        }
        _session = connectFuture.getSession();
    }

    public void send(@NotNull XmlRdtEnvelope inXmlRdtEnvelope) {

        // Sending is allowed only after connect and before close, or after a close the peer
        // started has begun.
        if (_session == null || _session.isClosing()) {
            throw new IllegalStateException("Client must be connected before messages can be sent.");
        }
        // The write is queued and not awaited, so this returns before the bytes are sent.
        _session.write(inXmlRdtEnvelope);
    }

    public void close() {

        if (_session != null) {
            // Closes at once rather than flushing queued writes, then waits for the close to
            // finish.
            CloseFuture closeFuture = _session.close(true);
            closeFuture.awaitUninterruptibly();
            // Disposes the connector created by connect, which releases its I/O resources.
            _session.getService().dispose();
            // Clearing the session makes a repeated close do nothing and makes send throw.
            _session = null;
        }
    }

    private @Nullable IoSession _session;
    private final @NotNull ResponseProcessor _responseProcessor;
}
