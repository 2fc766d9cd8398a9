/*
 * Holds the messenger currently in use and lets it be replaced at runtime. Reads and writes both
 * synchronize on one private lock, so a reader always gets the last messenger set.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.jetbrains.annotations.NotNull;

@ThreadSafe
public final class StandardMessageManager implements IStandardMessageManager {
    public StandardMessageManager() {
        // Starting with EmptyStandardMessenger means getStandardMessenger never returns null
        // before the first setStandardMessenger call.
        _standardMessenger = new EmptyStandardMessenger();
    }

    @NotNull
    public IStandardMessenger getStandardMessenger() {
        synchronized (LOCK_STANDARD_MESSENGER_MERGER) {
            return _standardMessenger;
        }
    }

    public void setStandardMessenger(@NotNull IStandardMessenger inStandardMessenger) {
        synchronized (LOCK_STANDARD_MESSENGER_MERGER) {
            _standardMessenger = inStandardMessenger;
        }
    }

    /**
     * The lock is a per-instance field despite its constant-style name, so each manager is guarded
     * separately.
     */
    private final Object LOCK_STANDARD_MESSENGER_MERGER = new Object();


    @GuardedBy("LOCK_STANDARD_MESSENGER_MERGER")
    @NotNull
    private IStandardMessenger _standardMessenger;
}
