/*
 * Gives IWaitForFilter implementations a default Ecn4Exception factory and a rejection log that
 * subclasses fill through reject and callers read back through getRejectionMessage.
 */
package com.talbero.ecn4;

import org.jetbrains.annotations.NotNull;

/**
 * Common implementation for {@link IWaitForFilter}.
 * <p/>
 */
public abstract class AbstractWaitForFilter  implements IWaitForFilter {
    @NotNull
    @Override
    public Ecn4Exception createException(@NotNull String inMessage) {
        return new Ecn4Exception(inMessage);
    }

    @NotNull
    @Override
    public String getRejectionMessage() {
        if(_rejectionMessage.length() == 0) {
            return "";
        }

        // Each reject leaves a trailing comma, which is dropped here: reject("a") then reject("b",
        // "x") stores "a,b: x," and returns "a,b: x". The buffer is never cleared.
        return _rejectionMessage.substring(0, _rejectionMessage.length() - 1);
    }

    protected void reject(@NotNull String inMessage) {
        _rejectionMessage.append(inMessage).append(",");
    }

    protected void reject(@NotNull String inMessage, @NotNull String inReason) {
        _rejectionMessage.append(inMessage).append(": ").append(inReason).append(",");
    }

    private final StringBuffer _rejectionMessage = new StringBuffer();
}
