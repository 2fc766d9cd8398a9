package com.talbero.ecn4;

import org.jetbrains.annotations.NotNull;

/**
 * Base class for services which use the bootstrap.
 */
public abstract class AbstractBootstrapService extends AbstractService {

    /**
     * Constructor with service name derived from implementation class name.
     */
    protected AbstractBootstrapService(@NotNull Ecn4Bootstrap inBootstrap) {
        // This constructor implicitly calls super(), so the service name becomes the short class
        // name of the concrete subclass.
        _bootstrap = inBootstrap;
    }

    /**
     * Main constructor.
     */
    protected AbstractBootstrapService(@NotNull Ecn4Bootstrap inBootstrap, @NotNull String inServiceName) {
        super(inServiceName);
        _bootstrap = inBootstrap;
    }

    @NotNull
    public Ecn4Bootstrap getBootstrap() {
        return _bootstrap;
    }

    @NotNull
    private final Ecn4Bootstrap _bootstrap;
}
