/*
 * MINA IoHandler that chooses a provider-specific delegate once, at construction, and forwards
 * received messages and exceptions to it; anything thrown while handling a message is routed to
 * the same delegate's exceptionCaught instead of reaching MINA.
 */
package com.talbero.ecn4.ocr.server;

import com.talbero.ecn4.ocr.Providers;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.jetbrains.annotations.NotNull;

public final class OcrServerHandler extends IoHandlerAdapter {

    public OcrServerHandler(@NotNull Providers inProvider) {
        _ocrServerHandlerDelegate = ServerHandlerProvider.getServerHandler(inProvider);
    }

    @Override
    public void messageReceived(@NotNull IoSession inSession, @NotNull Object inMessage) {
        try {
            _ocrServerHandlerDelegate.messageReceived(inSession, inMessage);
        } catch (Throwable allExceptions) { //NOPMD
            exceptionCaught(inSession, allExceptions);
        }
    }

    @Override
    public void exceptionCaught(@NotNull IoSession inSession, @NotNull Throwable inCause) {
        _ocrServerHandlerDelegate.exceptionCaught(inSession, inCause);
    }

    @NotNull
    private final IOcrServerHandlerDelegate _ocrServerHandlerDelegate;
}
