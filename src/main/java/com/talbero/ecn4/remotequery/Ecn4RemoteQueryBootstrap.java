package com.talbero.ecn4.remotequery;

import com.talbero.ecn4.AbstractBootstrapService;
import com.talbero.ecn4.util.Ecn4HttpBootstrap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Provides a http interface for triggering a query on the domain model
 * <p>
 * A query could be requested via the sub-uri {@code /<query-name>} where the filter criteria
 * of the query are realized as key=value pairs appended to the query name.
 * If the query has any results then it is returned in the result in xml format.
 * </p>
 */
public final class Ecn4RemoteQueryBootstrap extends AbstractBootstrapService {


    /**
     * The HTTP bootstrap's own bootstrap becomes this service's bootstrap, so both read the same
     * context and settings.
     */
    public Ecn4RemoteQueryBootstrap(@NotNull Ecn4HttpBootstrap inHttpBootstrap) {
        super(inHttpBootstrap.getBootstrap());
        _httpBootstrap = inHttpBootstrap;
    }

    @Override
    protected void initService() {
        // The setting falls back to false, so the servlet is registered only when the setting is
        // explicitly enabled.
        boolean remoteQueryEnabled = getBootstrap().getContext().getAppSettings().getSetting(COM_NAVIS_ECN4_REMOTEQUERY_ENABLED).booleanValue(false);

        if (!remoteQueryEnabled) {
            LOGGER.info("Remote Query http server disabled");
            return;
        }

        String contextPath = "/remoteQuery";
        String servletMatch = "/*";
        RemoteQueryServlet remoteQueryServlet = new RemoteQueryServlet();
        // Every path under /remoteQuery reaches this servlet, and the rest of the path is taken as
        // the query name. This runs in init, before the HTTP bootstrap starts its server.
        _httpBootstrap.registerServlet("RemoteQuery", contextPath, servletMatch, remoteQueryServlet);
    }

    @Override
    protected void destroyService() {
        // no special destroy logic required
    }

    @NotNull
    public Ecn4HttpBootstrap getHttpBootstrap() {
        return _httpBootstrap;
    }

    @NotNull
    private final Ecn4HttpBootstrap _httpBootstrap;

    private static final Logger LOGGER = Logger.getLogger(Ecn4RemoteQueryBootstrap.class);



    @NonNls
    private static final String COM_NAVIS_ECN4_REMOTEQUERY_ENABLED = "com.talbero.ecn4.remotequery.ENABLED";
}
