/*
 * Adds an optional debug HTTP area to the application. When the debug setting is on at init time,
 * it registers an echo servlet and a query servlet under /debug with the shared HTTP bootstrap.
 * Otherwise it only logs and registers nothing. It must be initialized before the HTTP bootstrap,
 * so that the servlets are already in place when that one starts.
 */
package com.talbero.ecn4;

import com.talbero.ecn4.util.EchoServlet;
import com.talbero.ecn4.util.Ecn4HttpBootstrap;
import com.talbero.ecn4.util.Ecn4Servlet;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Manages debug bootstrap service.
 */
public final class Ecn4DebugBootstrap extends AbstractBootstrapService {

    private static final Logger LOGGER = Logger.getLogger(Ecn4DebugBootstrap.class);

    @NonNls
    private static final String COM_NAVIS_ECN4_DEBUG_ENABLED = "com.talbero.ecn4.debug.ENABLED";

    @NotNull
    private final Ecn4HttpBootstrap _httpBootstrap;


    public Ecn4DebugBootstrap(@NotNull Ecn4HttpBootstrap inHttpBootstrap) {
        super(inHttpBootstrap.getBootstrap());
        _httpBootstrap = inHttpBootstrap;
    }

    @Override
    protected void initService() {
        // The setting defaults to false, so the debug servlets stay off unless the key is set, as
        // the tests do with a system property.
        final boolean debugEnabled = getBootstrap().getContext().getAppSettings().getSetting(COM_NAVIS_ECN4_DEBUG_ENABLED).booleanValue(false);
        if (!debugEnabled) {
            LOGGER.info("Debug http server disabled");
            return;
        }

        final String context = "/debug";
        final List<String> servletPaths = Arrays.asList("/echo", "/query");
        final List<Ecn4Servlet> servlets = Arrays.<Ecn4Servlet>asList(new EchoServlet(), new DebugServlet());
        _httpBootstrap.registerServlets("Debug", context, servletPaths, servlets);
    }

    @Override
    protected void destroyService() {
        // currently, nothing to be done here
    }

    @NotNull
    public Ecn4HttpBootstrap getHttpBootstrap() {
        return _httpBootstrap;
    }
}
