/*
 * Owns the fixed list of services that make up a running ECN4 and drives their lifecycle around a
 * subclass's execute step. initAndExecute initializes every service in array order, runs execute,
 * then tears down whatever was initialized, in reverse order. All services share one bootstrap,
 * and the remote query and debug services also share one HTTP bootstrap.
 */
package com.talbero.ecn4;

import com.talbero.ecn4.bento.Ecn4BentoServerBootstrap;
import com.talbero.ecn4.commandline.Ecn4CommandLineBootstrap;
import com.talbero.ecn4.ocr.Ecn4OcrBootstrap;
import com.talbero.ecn4.remotecommand.Ecn4RemoteCommandBootstrap;
import com.talbero.ecn4.remotequery.Ecn4RemoteQueryBootstrap;
import com.talbero.ecn4.staf.Ecn4StafBootstrap;
import com.talbero.ecn4.util.Ecn4HttpBootstrap;
import com.talbero.ecn4.xmlrdt.impl.Ecn4XmlRdtBootstrap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Common launcher functions for all manner of Ecn4 launch configurations.
 */
public abstract class Ecn4Launcher {

    private static final Logger LOGGER = Logger.getLogger(Ecn4Launcher.class);

    @NotNull
    private final IService[] _services;

    public Ecn4Launcher(@NotNull Ecn4Bootstrap inBootstrap) {
        // The HTTP bootstrap sits after the remote query and debug services in the array, so it is
        // initialized only once they have registered their servlets. The getters below read the
        // fixed indices 0, 1 and 5, so reordering the array means updating them.
        final Ecn4HttpBootstrap httpBootstrap = new Ecn4HttpBootstrap(inBootstrap);

        // create the list of services to start.
        _services = new IService[]{
            inBootstrap,
            new Ecn4XmlRdtBootstrap(inBootstrap),
            new Ecn4BentoServerBootstrap(inBootstrap),
            new Ecn4OcrBootstrap(inBootstrap),
            new Ecn4CommandLineBootstrap(inBootstrap),
            new Ecn4RemoteCommandBootstrap(inBootstrap),
            new Ecn4RemoteQueryBootstrap(httpBootstrap),
            new Ecn4DebugBootstrap(httpBootstrap),
            httpBootstrap,
            new Ecn4StafBootstrap(inBootstrap)
        };

    }

    /**
     * Inits and executes the process.
     */
    public final void initAndExecute() {
        LOGGER.info("ECN4 is starting...");

        try {
            initServices();
            execute();
        } catch (RuntimeException rte) {
            // Runtime exceptions are logged and rethrown as they are, while any other Throwable
            // from init or execute is wrapped in a RuntimeException.
            LOGGER.error("Error starting/running ECN4: " + rte.getMessage(), rte);
            throw rte;
        } catch (Throwable t) {
            LOGGER.error("Error starting/running ECN4: " + t.getMessage(), t);
            throw new RuntimeException(t);
        } finally {
            // Runs on success and on failure alike, so services initialized before a failure are
            // still shut down.
            destroyServices();
        }
    }

    /**
     * Execute the process.
     *
     * @throws Exception If an unexpected condition or error is encountered.
     */
    protected abstract void execute() throws Exception;

    /**
     * Initilize Ecn4 Services
     */
    private void initServices() {
        for (IService service : _services) {
            service.init();
        }
    }

    /**
     * Shutdown all services.
     */
    private void destroyServices() {
        // Walking backwards destroys the HTTP bootstrap before the services that registered with
        // it. Services that report themselves not initialized are skipped. A failure in one is
        // logged so the rest are still destroyed.
        for (int i = _services.length - 1; i > -1; i--) {
            if (_services[i].isInitialized()) {
                try {
                    _services[i].destroy();
                } catch (Throwable t) {
                    LOGGER.error("Error destroying service >" + _services[i].getName() + "<: " + t.toString(), t);
                }
            }
        }
    }

    @NotNull
    public Ecn4Bootstrap getBootstrap() {
        return (Ecn4Bootstrap) _services[0];
    }

    @NotNull
    public Ecn4XmlRdtBootstrap getXmlRdtBootstrap() {
        return (Ecn4XmlRdtBootstrap) _services[1];
    }

    @NotNull
    public Ecn4RemoteCommandBootstrap getEcn4RemoteCommandBootstrap() {
        return (Ecn4RemoteCommandBootstrap) _services[5];
    }

}
