/*
 * Maps an OCR provider to a new handler delegate on each call; APS is the only supported provider,
 * and any other value throws IllegalArgumentException.
 */
package com.talbero.ecn4.ocr.server;

import com.talbero.ecn4.ocr.Providers;
import com.talbero.ecn4.ocr.server.aps.ApsServerHandler;

import org.jetbrains.annotations.NotNull;

public final class ServerHandlerProvider {

    private ServerHandlerProvider() {
    }

    @NotNull
    public static IOcrServerHandlerDelegate getServerHandler(@NotNull Providers inProvider) {
        switch (inProvider) {
            case APS:
                // A fresh instance per call, so no two handlers share one delegate.
                IOcrServerHandlerDelegate ocrServerHandler = new ApsServerHandler();

                return ocrServerHandler;
            default:
                throw new IllegalArgumentException(String.format("unsupported OCR provider >%s<", inProvider));
        }
    }
}
