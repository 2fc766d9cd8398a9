/*
 * Single-constant enum holding one Ecn4StandaloneCacheLauncher, created when the constant is
 * initialized and returned by every call to its getter.
 */
package com.talbero.ecn4;

import org.jetbrains.annotations.NotNull;

public enum Ecn4WindowServiceLauncher {
    WINDOW_SERVICE_LAUNCHER_INSTANCE;

    /**
     * Returns WS Launcher.
     *
     * @return the {@link Ecn4StandaloneCacheLauncher} instance.
     */
    public Ecn4StandaloneCacheLauncher getWindowServiceLauncher() {
        return _ecn4Launcher;
    }

    @NotNull
    private final Ecn4StandaloneCacheLauncher _ecn4Launcher = new Ecn4StandaloneCacheLauncher();
}
