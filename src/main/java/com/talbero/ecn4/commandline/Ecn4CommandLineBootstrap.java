/*
 * Starts a console command processor on its own background thread when the interactive setting is
 * on, and stops it when the service is destroyed. initService creates the processor and executor
 * together, and only after both checks pass, so destroyService treats a null executor as "never
 * started". Enabling remote commands together with the interactive setting makes startup fail.
 */
package com.talbero.ecn4.commandline;

import com.talbero.ecn4.AbstractBootstrapService;
import com.talbero.ecn4.Ecn4Bootstrap;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class Ecn4CommandLineBootstrap extends AbstractBootstrapService {

    private ExecutorService _executorService;
    private Ecn4CommandLineProcessor _commandLineProcessor;

    @NonNls
    public static final String COM_NAVIS_ECN4_INTERACTIVE = "com.talbero.ecn4.INTERACTIVE";

    public Ecn4CommandLineBootstrap(@NotNull Ecn4Bootstrap inBootstrap) {
        super(inBootstrap);
    }

    @Override
    protected void initService() {
        final boolean commandLineEnabled = getBootstrap().getContext().getAppSettings().getSetting(
                COM_NAVIS_ECN4_INTERACTIVE).booleanValue();

        // With the interactive setting off, nothing is created and destroyService later does
        // nothing.
        if (!commandLineEnabled) {
            LOGGER.info("Command line server disabled");
            return;
        } else {
            final boolean remoteCommandsEnabled = getBootstrap().getContext().getAppSettings().getSetting(
                    "com.talbero.ecn4.remotecommands.ENABLED").booleanValue(false);
            // The interactive and remote command servers exclude each other; startup aborts with
            // IllegalStateException rather than running both.
            if (remoteCommandsEnabled) {
                LOGGER.fatal("Remote Command server can not be enabled");
                throw new IllegalStateException("Remote Command server can not be enabled along with INTERACTIVE command server");
            }
        }

        _commandLineProcessor = new Ecn4CommandLineProcessor(getBootstrap());
        // One thread is enough, because the processor is a single long-running loop reading
        // standard input.
        _executorService = Executors.newSingleThreadExecutor();
        _executorService.execute(_commandLineProcessor);
    }

    @Override
    protected void destroyService() {
        if (_executorService != null) {
            // The flag is checked only between lines, so a thread blocked in readLine keeps
            // waiting until a line or end of input arrives.
            _commandLineProcessor.stop();
            _executorService.shutdown();
            try {
                // Waits at most 30 seconds and then returns whether or not the reader thread has
                // finished.
                _executorService.awaitTermination(30, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                LOGGER.error("Error while awaiting termination of executor: "
                    + ie.toString(), ie);
            }
        }
    }

    private static final Logger LOGGER = Logger.getLogger(Ecn4CommandLineBootstrap.class);
}
