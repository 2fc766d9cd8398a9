/*
 * Contract for the provider-specific logic to which OcrServerHandler forwards each received MINA
 * message and each caught exception.
 */
package com.talbero.ecn4.ocr.server;

import org.apache.mina.core.session.IoSession;
import org.jetbrains.annotations.NotNull;

/**
 * MINA framework specific implementation delegate.
 */
public interface IOcrServerHandlerDelegate {

    void messageReceived(@NotNull IoSession inSession, @NotNull Object inMessage) throws Exception;

    void exceptionCaught(@NotNull IoSession inSession, @NotNull Throwable inCause);
}
