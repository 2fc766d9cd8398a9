/*
 * Starts and stops the XML RDT socket server as a bootstrap service. initService reads the enable
 * flag, port and output-validation setting from the context's app settings. It then builds a
 * request processor and server handler, registers the handler with the XML RDT manager as a push
 * message sender, starts a MINA NIO acceptor on the port, and reports the service active to the
 * status manager. destroyService undoes these steps only if a server was started, and the getters
 * return the running server and its handler, or null when there is none.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.AbstractBootstrapService;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.AcceptSocketServer;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.cache.NodeStatus;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Ecn4XmlRdtBootstrap extends AbstractBootstrapService {

    /**
     * Fixed pool that runs the acceptor's connection handling; kept in a field so destroyService
     * can shut it down.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @Nullable
    private Executor _connectionExecutor;
    /**
     * Cached pool behind the NioProcessor that performs socket I/O; destroyService shuts it down
     * as well.
     */
    @SuppressWarnings("FieldCanBeLocal")
    @Nullable
    private Executor _ioExecutor;

    /**
     * Non-null only between a successful start in initService and destroyService; the getters and
     * destroyService treat null as "not running".
     */
    @Nullable
    private AcceptSocketServer _acceptSockerServer = null;

    @NotNull
    private static final String SERVICE_NAME = "XMLRDTService";

    public Ecn4XmlRdtBootstrap(@NotNull Ecn4Bootstrap inBootstrap) {
        super(inBootstrap);
    }

    @Override
    protected void initService() {
        IEcn4Context context = getBootstrap().getContext();
        AppSettings xmlRdtSettings = context.getAppSettings();
        // The enable flag defaults to false, so an absent setting leaves the server off and every
        // field null.
        boolean xmlRdtEnabled = xmlRdtSettings.getSetting(COM_NAVIS_ECN4_XMLRDT_ENABLED).booleanValue(false);
        if (!xmlRdtEnabled) {
            LOGGER.info("XmlRdt server disabled");
            return;
        }

        int port = xmlRdtSettings.getSetting(COM_NAVIS_ECN4_XMLRDT_PORT).integerValue();
        final boolean validateOutput = xmlRdtSettings.getSetting(COM_NAVIS_ECN4_XMLRDT_OUTPUT_VALIDATION).booleanValue();

        try {
            // One thread more than the processor count, e.g. 9 threads on an 8-core machine.
            int connectionThreads = Runtime.getRuntime().availableProcessors() + 1;
            _connectionExecutor = Executors.newFixedThreadPool(connectionThreads);
            _ioExecutor = Executors.newCachedThreadPool();

            XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(validateOutput, context);
            XmlRdtServerHandler xmlRdtHandler = new XmlRdtServerHandler(xmlRdtRequestProcessor);

            IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
            xmlRdtManager.addXmlRdtPushMessageSender(xmlRdtHandler);

            SocketAcceptor acceptor = new NioSocketAcceptor(_connectionExecutor, new NioProcessor(_ioExecutor));
            // The codec filter comes before the ExecutorFilter, so MINA decodes messages on its
            // I/O threads and then hands handler work to the separate cached pool, keeping request
            // processing off the I/O threads.
            acceptor.getFilterChain().addLast("protocol", new ProtocolCodecFilter(new XmlRdtServerCodecFactory()));
            acceptor.getFilterChain().addLast("threadPool", new ExecutorFilter(Executors.newCachedThreadPool()));
            acceptor.setReuseAddress(true);
            _acceptSockerServer = new AcceptSocketServer(port, xmlRdtHandler, (IoAcceptor) acceptor);
            _acceptSockerServer.start();

            context.getStatusManager().started(context.getStatusManager().createNetworkNode(SERVICE_NAME, port, true));
            context.getStatusManager().setStatus(SERVICE_NAME, NodeStatus.ACTIVE, null);

        } catch (Exception ioe) {
            // Any start failure is logged and rethrown as IllegalStateException, so it propagates
            // out of initService instead of being swallowed.
            LOGGER.error("Error starting XmlRdt socket server: " + ioe.getMessage(), ioe);
            throw new IllegalStateException("Cannot run XmlRdt socket server: " + ioe.getMessage(), ioe);
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("XmlRdt socket server listening on port %d", port));
        }
    }

    @Override
    protected void destroyService() {
        IEcn4Context context = getBootstrap().getContext();

        // Does nothing when the server never started, for example when it is disabled.
        if (_acceptSockerServer != null) {
            XmlRdtServerHandler xmlRdtHandler = (XmlRdtServerHandler) _acceptSockerServer.getHandler();
            IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
            xmlRdtManager.removeXmlRdtPushMessageSender(xmlRdtHandler);
            _acceptSockerServer.stop();
            _acceptSockerServer = null;

            // Executors.newFixedThreadPool and newCachedThreadPool return ThreadPoolExecutor
            // instances, so both pools pass this check and are shut down here.
            if (_connectionExecutor != null && _connectionExecutor instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor tpe = (ThreadPoolExecutor) _connectionExecutor;
                Ecn4Util.shutdownThreadPoolExecutor(tpe);
            }
            if (_ioExecutor != null && _ioExecutor instanceof ThreadPoolExecutor) {
                ThreadPoolExecutor tpe = (ThreadPoolExecutor) _ioExecutor;
                Ecn4Util.shutdownThreadPoolExecutor(tpe);
            }

            context.getStatusManager().stop(SERVICE_NAME);
        }
    }

    @Nullable
    public AcceptSocketServer getAcceptSocketServer() {
        return _acceptSockerServer;
    }

    /**
     * Package-private; the cast holds because initService always gives the AcceptSocketServer an
     * XmlRdtServerHandler.
     */
    @Nullable
    XmlRdtServerHandler getXmlRdtHandler() {
        return _acceptSockerServer != null ? (XmlRdtServerHandler) _acceptSockerServer.getHandler() : null;
    }

    private static final Logger LOGGER = Logger.getLogger(Ecn4XmlRdtBootstrap.class);

    @NonNls
    public static final String COM_NAVIS_ECN4_XMLRDT_ENABLED = "com.talbero.ecn4.xmlrdt.ENABLED";

    @NonNls
    public static final String COM_NAVIS_ECN4_XMLRDT_PORT = "com.talbero.ecn4.xmlrdt.PORT";

    @NonNls
    public static final String COM_NAVIS_ECN4_XMLRDT_OUTPUT_VALIDATION = "com.talbero.ecn4.xmlrdt.OUTPUT_VALIDATION";
}
