package com.talbero.ecn4;

import org.jetbrains.annotations.NotNull;

public interface IService {
    /**
     * Returns the service's name.
     */
    @NotNull
    String getName();

    /** Initialize this service. */
    void init();

    /** Destroy this service. */
    void destroy();

    /**
     * @return Returns true if the service has been initialized.
     */
    boolean isInitialized();
}
