/*
 * Exposes health checks for three named ECN4 services through JMX by looking each name up in the
 * context's status manager and reading the returned node's state. Every check goes through
 * getNodeStatusByNodeName, which yields null when the manager has no node for the name, and
 * callers treat that null as inactive rather than as an error. ping folds the three states into 1
 * or 0, the fetch methods return the state as text, and ecn4BuildVersion reads version text from
 * the class's manifest. The only state held is the context passed to the constructor.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provide status of ECN4 and relevant ECN4 related services as a JMX MBeans.
 *
 */
public class Ecn4ServiceStatusDiagnostics implements Ecn4ServiceStatusDiagnosticsMBean {
    /**
     * Returned by isNodeActiveForGivenNodeByName when no status is found; ping unboxes it to
     * false.
     */
    private static Boolean FALSE = Boolean.FALSE;
    @NotNull
    private final IEcn4Context _context;

    public Ecn4ServiceStatusDiagnostics(@NotNull final IEcn4Context inContext) {
        _context = inContext;
    }

    @Override
    public String ecn4BuildVersion() {
        // A missing manifest is not an error: the call logs a warning and returns a fixed
        // placeholder instead of version text.
        final Manifest manifest = CarinaUtils.getManifest(getClass());
        if (manifest==null) { LOGGER.warn( "manifest is null, so return version as undefined" ); return "### UNDEFINED ###"; }
        String versionInfo = CarinaUtils.extractVersionInfoString(manifest);
        if( LOGGER.isInfoEnabled() ) LOGGER.info( "From Ecn4ServiceStatusDiagnostics Mbean: "+versionInfo );
        return versionInfo;
    }

    @Override
    public int ping() {
        boolean ecn4DaemonNodeStatus = isNodeActiveForGivenNodeByName( "ECN4Daemon" );
        boolean ecn4BentoServiceServerNodeStatus = isNodeActiveForGivenNodeByName( "Ecn4BentoServerService" );
        boolean xmlrdtServiceNodeStatus = isNodeActiveForGivenNodeByName( "XMLRDTService" );
        // Any one service that is missing or not ACTIVE fails the ping; for example daemon ACTIVE,
        // bento missing and XMLRDT ACTIVE logs all three flags and returns 0.
        if( !(ecn4DaemonNodeStatus && ecn4BentoServiceServerNodeStatus && xmlrdtServiceNodeStatus)) {
            LOGGER.warn( String.format( "ECN4Daemon is:>%s< Ecn4BentoServerService is:>%s< XMLRDTService is:>%s<", ecn4DaemonNodeStatus, ecn4BentoServiceServerNodeStatus, xmlrdtServiceNodeStatus ) );
            return 0;
        }
        return 1;
    }

    @Override
    public String fetchEcn4DaemonServiceStatus() {
        return fetchEcn4ServiceStatusByName( "ECN4Daemon" );
    }

    @Override
    public String fetchEcn4BentoServerServiceStatus() {
        return fetchEcn4ServiceStatusByName( "Ecn4BentoServerService" );
    }

    @Override
    public String fetchXMLRDTServiceStatus() {
        return fetchEcn4ServiceStatusByName( SERVICE_NAME );
    }

    @Override
    public String fetchEcn4ServiceStatusByName( @NotNull final String inServiceName) {
        // Names must match one of the three set entries exactly, case included, so "ecn4daemon" or
        // null gets the invalid-name text without the status manager being queried.
        if ( !VALID_ECN_4_SERVICE_NAMES.contains( inServiceName)) {
            LOGGER.warn( String.format( "Invalid service name provided by the user >%s<", inServiceName));
            return "INVALID SERVICE NAME";
        }
        final NodeStatus nodeStatus = getNodeStatusByNodeName( inServiceName);
        // A missing node, or a node whose state is null, is reported as INACTIVE so callers always
        // get a status string.
        if( nodeStatus == null ) {
            LOGGER.warn( String.format( "Node status is NULL for given service name >%s<", inServiceName));
            return NodeStatus.INACTIVE.toString();
        }
        return nodeStatus.toString();
    }

    private Boolean isNodeActiveForGivenNodeByName( @NotNull final String inNodeName) {
        final NodeStatus nodeStatus = getNodeStatusByNodeName( inNodeName );
        if (nodeStatus == null) {
            LOGGER.warn( String.format( "...Node status for given node name >%s< is NULL", inNodeName ) );
            return FALSE;
        }
        if( LOGGER.isInfoEnabled() ) LOGGER.info( String.format( "...Node status for given node name >%s< is >%s<", inNodeName, nodeStatus ) );
        return isNodeActive( nodeStatus );
    }

    @Nullable
    private NodeStatus getNodeStatusByNodeName( @NotNull final String inNodeName ) {
        // Lookup is by exact node name in the context's status manager; no name check happens
        // here, so ping relies on passing only known names.
        final NetworkNode node = _context.getStatusManager().get( inNodeName );
        if (node == null) {
            //TODO Remove this log message and set log level to debug for other log messages also in this class
            LOGGER.warn( "...no existing found for given node name: "+inNodeName );
            return null;
        }
        return node._state;
    }

    /**
     * Only ACTIVE counts as running; any other NodeStatus value yields false.
     */
    private boolean isNodeActive( @NotNull final NodeStatus inNodeStatus) {
        return NodeStatus.ACTIVE.equals( inNodeStatus );
    }

    /**
     * Read-only list of names accepted by fetchEcn4ServiceStatusByName; a new service must be
     * added here before it can be queried by name.
     */
    private final static Set<String> VALID_ECN_4_SERVICE_NAMES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(new String[] {"ECN4Daemon", "Ecn4BentoServerService", "XMLRDTService"})));

    @NotNull
    private static final String SERVICE_NAME = "XMLRDTService";
    private static final Logger LOGGER = Logger.getLogger( Ecn4ServiceStatusDiagnostics.class);
}
