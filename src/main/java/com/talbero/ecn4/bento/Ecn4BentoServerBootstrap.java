/*
 * Starts a socket server for Bento messages when the bootstrap service initialises and stops it
 * when the service is destroyed. The port comes from app settings, and an NIO acceptor decodes
 * incoming messages with the Bento codec before passing them on a thread pool to a handler. The
 * handler finds the request processor manager through the context's extension manager registry. A
 * status node is registered and marked active only after the server has started, and destroy stops
 * the server and that status entry.
 */
package com.talbero.ecn4.bento;

import com.talbero.ecn4.AbstractBootstrapService;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.util.AcceptSocketServer;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.cache.NodeStatus;

import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bootstrap for Bento server component.
 */
public final class Ecn4BentoServerBootstrap extends AbstractBootstrapService {

    /**
     * Create a Bento server service.
     * @param inBootstrap Ecn4Bootstrap
     */
    public Ecn4BentoServerBootstrap( @NotNull Ecn4Bootstrap inBootstrap ) {
        super( inBootstrap );
    }

    @Override
    protected void initService() {

        final IEcn4Context ecn4Context = getBootstrap().getContext();
        AppSettings appSettings = ecn4Context.getAppSettings();

        // The listening port comes from the app setting com.talbero.ecn4.bento.PORT.
        int port = appSettings.getSetting( COM_NAVIS_ECN4_BENTO_PORT ).integerValue();

        try {
            // The finder asks the registry for the processor manager on each call instead of
            // holding one captured reference.
            IoHandler bentoServerHandler =
                    new BentoServerHandler( new IBentoRequestProcessorManagerFinder() {
                        @Override
                        public IExtensionManager<IBentoRequestProcessor> findBentoRequestProcessorManager() {
                            return ecn4Context.getExtensionManagerRegistry().getBentoRequestProcessorManager();
                        }
                    }, ecn4Context );

            SocketAcceptor acceptor =
                new NioSocketAcceptor( Runtime.getRuntime().availableProcessors() + 1 );
            // The codec filter sits before the executor filter, so messages are decoded on the I/O
            // threads and then handed to the handler on threads from the cached pool.
            acceptor.getFilterChain().addLast( "protocol", new ProtocolCodecFilter( new BentoServerCodecFactory( "Bento" ) ) );
            acceptor.getFilterChain().addLast( "threadPool", new ExecutorFilter( Executors.newCachedThreadPool() ) );
            // Lets the port be bound again while an earlier socket on it is still closing.
            acceptor.setReuseAddress( true );

            _acceptSockerServer = new AcceptSocketServer( port, bentoServerHandler, acceptor );
            _acceptSockerServer.start();

            // The status node is created and marked active only once start() has returned without
            // error.
            ecn4Context.getStatusManager().started(
                ecn4Context.getStatusManager().createNetworkNode( SERVICE_NAME, port, true ) );
            ecn4Context.getStatusManager().setStatus( SERVICE_NAME, NodeStatus.ACTIVE, null );
        }
        catch ( Exception ioe ) {
            // Any failure is logged and rethrown as IllegalStateException, so service
            // initialisation fails and the success log below is skipped.
            LOGGER.error( "Error starting Bento socket server: " + ioe.getMessage(), ioe );
            throw new IllegalStateException( "Cannot run Bento socket server: " + ioe.getMessage(), ioe );
        }

        if ( LOGGER.isInfoEnabled() ) {
            LOGGER.info( String.format( "Bento socket server listening on port %d", port ) );
        }
    }

    @Override
    protected void destroyService() {
        // Does nothing if the server was never created or was already destroyed; clearing the
        // field makes a second call a no-op.
        if ( _acceptSockerServer != null ) {
            _acceptSockerServer.stop();
            _acceptSockerServer = null;
            getBootstrap().getContext().getStatusManager().stop(SERVICE_NAME );
        }
    }

    /**
     * Get the socket server component.
     * @return socket server
     */
    @Nullable
    public AcceptSocketServer getAcceptSocketServer() {
        // Null before initService has created the server and after destroyService has run.
        return _acceptSockerServer;
    }

    @Nullable
    private AcceptSocketServer _acceptSockerServer = null;

    private static final Logger LOGGER =
        Logger.getLogger( Ecn4BentoServerBootstrap.class );
    @NonNls
    private static final String COM_NAVIS_ECN4_BENTO_PORT = "com.talbero.ecn4.bento.PORT";
    /**
     * Used both as the name of the network status node and as the key for later status changes.
     */
    @NotNull private static final String SERVICE_NAME = "Ecn4BentoServerService";
}
