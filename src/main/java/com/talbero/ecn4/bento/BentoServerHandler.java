package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.impl.BentoRequestProcessorManager;
import com.talbero.ecn4.util.Ecn4Util;

import java.net.SocketAddress;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class handles Bento requests received via socket
 */
public final class BentoServerHandler extends IoHandlerAdapter {

    /**
     * Instantiate a new instance
     * @param inBentoRequestProcessorManagerFinder manager lookup
     * @param inContext context
     */
    public BentoServerHandler(@NotNull IBentoRequestProcessorManagerFinder inBentoRequestProcessorManagerFinder,
                              @NotNull IEcn4Context inContext) {
        _bentoRequestProcessorManagerFinder = inBentoRequestProcessorManagerFinder;
        _context = inContext;
    }


    // Logic invoked when Bento message is received
    @Override
    public void messageReceived(@NotNull IoSession inSession, @NotNull Object inMessage) {
        final BentoNodeEnvelope requestEnvelope = (BentoNodeEnvelope)inMessage;

        // Determine correct request processor and run it
        final BentoRequestProcessorManager bentoRequestProcessorManager = (BentoRequestProcessorManager)_bentoRequestProcessorManagerFinder.findBentoRequestProcessorManager();
        final IBentoRequestProcessor requestProcessor = bentoRequestProcessorManager.get(requestEnvelope, _context);
        if (requestProcessor == null) {
            throw new IllegalStateException("No request processor available to handle message: " +
                                            BentoNodeEnvelope.getSimpleString(requestEnvelope));
        }
        final SocketAddress socketAddress = inSession.getRemoteAddress();
        BentoNodeEnvelope responseEnvelope;
        THREAD_INSTANCE.set(socketAddress);
        try {
            if(LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Received from %s message %s", socketAddress, BentoNodeEnvelope.getSimpleString(requestEnvelope)));
            }
            responseEnvelope = requestProcessor.process(requestEnvelope);
        }
        catch (RuntimeException e) {
            // The processor answers for a request it failed on, in its own response form.
            LOGGER.error(Ecn4Util.buildErrorMessage("Error processing " + BentoNodeEnvelope.getSimpleString(requestEnvelope), e), e);
            responseEnvelope = requestProcessor.getErrorResponse(e);
        }
        finally { //ensure the thread local address is cleaned
            THREAD_INSTANCE.remove();
        }

        // Return response
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("...replying " + BentoNodeEnvelope.getSimpleString(responseEnvelope));
        }
        inSession.write(responseEnvelope);
    }


    /**
     * Log uncaught exception and tell the client
     * @param inSession   session
     * @param inCause     cause
     */
    @Override
    public void exceptionCaught(@NotNull IoSession inSession, @NotNull Throwable inCause) {

        // Log uncaught exception
        LOGGER.error(Ecn4Util.buildErrorMessage("Uncaught exception", inCause), inCause);

        // Build error response
        BentoNode errorResponse = new BentoNode(RESPONSE_HEADER);
        errorResponse.addInteger("result", -1);
        errorResponse.addString("error-message", StringUtils.defaultString(inCause.getMessage() != null ? inCause.getMessage() : inCause.toString()));
        BentoNodeEnvelope responseEnvelope = BentoNodeEnvelope.fromMessage(errorResponse, -1);

        // Return response
        if(LOGGER.isTraceEnabled()) {
            LOGGER.trace("...replying " + BentoNodeEnvelope.getSimpleString(responseEnvelope));
        }
        inSession.write(responseEnvelope);
    }

    /**
     * Returns the remote address of the current running thread. The current thread must own a session.
     * @return remote address or <code>null</code> if not running on session context.
     */
    @Nullable
    public static SocketAddress getRemoteAddress() {
        return THREAD_INSTANCE.get();
    }

    private static final ThreadLocal<SocketAddress> THREAD_INSTANCE = new ThreadLocal<SocketAddress>() {
        @Override
        @Nullable
        protected SocketAddress initialValue() {
            return null;
        }
    };


    // Constants
    static final String RESPONSE_HEADER = "BentoServerResponse";

    // Members
    @NotNull private final IBentoRequestProcessorManagerFinder _bentoRequestProcessorManagerFinder;
    @NotNull private final IEcn4Context _context;
    private static final Logger LOGGER = Logger.getLogger(BentoServerHandler.class);
}
