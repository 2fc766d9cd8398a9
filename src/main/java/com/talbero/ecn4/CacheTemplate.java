package com.talbero.ecn4;

import org.jetbrains.annotations.NotNull;

/**
 * A simple convenience class to launch a cache operation.
 * <p/>
 */
public abstract class CacheTemplate {
    public CacheTemplate() {
        // Uses the default test configuration.
        this(TestConfiguration.DEFAULT);
    }

    public CacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
        _testConfiguration = inTestConfiguration;
    }

    /**
     * Initializes the framework and starts the execution of this launch.
     */
    public final void initAndExecute() {
        final Ecn4Bootstrap bootstrap = createBootStrap();
        initAndExecute(bootstrap);
    }

    /**
     * Override to supply a different bootstrap. Only the no-argument initAndExecute uses this.
     */
    protected Ecn4Bootstrap createBootStrap() {
        return new Ecn4TestBootstrap(_testConfiguration);
    }

    /**
     * Initializes the framework and starts the execution of this launch.
     * A normal usage within main methods.
     */
    public final void initAndExecute(@NotNull Ecn4Bootstrap inBootstrap) {
        // The anonymous launcher forwards its execute back to this template, so subclasses
        // implement execute(Ecn4Bootstrap) and receive the launcher's bootstrap.
        Ecn4Launcher launcher = new Ecn4Launcher(inBootstrap) {
            @Override
            public void execute() throws Exception {
                CacheTemplate.this.execute(this);
            }
        };

        launcher.initAndExecute();
    }

    protected void execute(@NotNull Ecn4Launcher inLauncher) throws Exception {
        execute(inLauncher.getBootstrap());
    }

    protected abstract void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception;

    @NotNull
    public TestConfiguration getTestConfiguration() {
        return _testConfiguration;
    }

    @NotNull
    private final TestConfiguration _testConfiguration;
}
