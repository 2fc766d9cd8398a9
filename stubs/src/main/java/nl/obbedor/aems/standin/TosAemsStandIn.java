// Stand-in for the AEMS server (a host that can't be had): serves TosAemsService over SOAP on localhost with Axis 1.4's own server.
package nl.obbedor.aems.standin;

import com.talbero.ecn4.esb.aems.LocalTosAemsOperations;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The AEMS stand-in: an Axis {@link SimpleAxisServer} on localhost, deployed with
 * {@code deploy-TosAemsService.wsdd} (beside this class on the class path), whose one service object
 * {@link TosAemsStandInBinding} passes every call to the program's AEMS emulator {@link LocalTosAemsOperations}.
 * Clients call {@code http://localhost:<port>/msplus/services/TosAemsService} (the service is found by the
 * namespace of the request, so the path is not checked).
 * <p>
 * {@link #main} takes the port as first argument or as system property {@code aems.standin.PORT} (default 8080).
 * The emulator is configured like the program's local AEMS mode, from system properties
 * {@code aems.standin.ASC_STATUS_SLEEP} and {@code .ORDER_STATUS_SLEEP} (ms before each status answer, default
 * 1000), {@code .INITIAL_CHE_LIST} (default {@code ASC051(assignable-Automatic-Idle-Green)}, the sample ASC) and
 * {@code .INITIAL_MODULE_STATUS} (default {@code 27}, the sample ASC block's module, no areas); lists are
 * comma-separated in the emulator's formats.
 */
public final class TosAemsStandIn {

    public static final int DEFAULT_PORT = 8080;
    public static final String PATH = "/msplus/services/TosAemsService";
    public static final String SERVICE_NAME = "TosAemsService";

    public TosAemsStandIn(@NotNull LocalTosAemsOperations inOperations) {
        _binding = new TosAemsStandInBinding(inOperations);
    }

    /**
     * Starts serving on the given port of localhost (0 picks a free port).
     */
    public void start(int inPort) throws Exception {
        InputStream wsdd = TosAemsStandIn.class.getResourceAsStream("deploy-TosAemsService.wsdd");
        if (wsdd == null) {
            throw new IllegalStateException("deploy-TosAemsService.wsdd not found beside " + TosAemsStandIn.class.getName());
        }
        _server = new SimpleAxisServer();
        _server.setMyConfig(new FileProvider(wsdd));
        _server.setServerSocket(new ServerSocket(inPort, 50, InetAddress.getByName("localhost")));
        _server.getAxisServer().getApplicationSession().set(SERVICE_NAME, _binding);
        _server.start(true);
        LOGGER.info("AEMS stand-in serving " + getAddress());
    }

    public void stop() {
        if (_server != null) {
            _server.stop();
        }
    }

    public int getPort() {
        return _server.getServerSocket().getLocalPort();
    }

    @NotNull
    public String getAddress() {
        return "http://localhost:" + getPort() + PATH;
    }

    /**
     * The emulator behind the service: its state can be read and set directly (e.g. setAscStatus,
     * setExceptionalStateTransition).
     */
    @NotNull
    public LocalTosAemsOperations getOperations() {
        return _binding.getOperations();
    }

    /**
     * Builds the emulator from the {@code aems.standin.*} system properties (see the class comment).
     */
    @NotNull
    public static LocalTosAemsOperations createOperations() {
        int ascStatusSleep = Integer.getInteger(PROPERTY_PREFIX + "ASC_STATUS_SLEEP", 1000);
        int orderStatusSleep = Integer.getInteger(PROPERTY_PREFIX + "ORDER_STATUS_SLEEP", 1000);
        List<String> initialCheList = list(System.getProperty(PROPERTY_PREFIX + "INITIAL_CHE_LIST", "ASC051(assignable-Automatic-Idle-Green)"));
        List<String> initialModuleStatus = list(System.getProperty(PROPERTY_PREFIX + "INITIAL_MODULE_STATUS", "27"));
        return new LocalTosAemsOperations(ascStatusSleep, orderStatusSleep, initialCheList, initialModuleStatus);
    }

    /**
     * Starts the stand-in and serves until the JVM ends.
     */
    public static void main(String[] inArgs) throws Exception {
        int port = inArgs.length > 0 ? Integer.parseInt(inArgs[0]) : Integer.getInteger(PROPERTY_PREFIX + "PORT", DEFAULT_PORT);
        TosAemsStandIn standIn = new TosAemsStandIn(createOperations());
        standIn.start(port);
        System.out.println("AEMS stand-in ready at " + standIn.getAddress());
        Thread.currentThread().join();
    }

    @NotNull
    private static List<String> list(@NotNull String inValue) {
        return inValue.trim().isEmpty() ? Collections.<String>emptyList() : Arrays.asList(inValue.trim().split("\\s*,\\s*"));
    }

    private final TosAemsStandInBinding _binding;
    private SimpleAxisServer _server;

    private static final String PROPERTY_PREFIX = "aems.standin.";
    private static final Logger LOGGER = Logger.getLogger(TosAemsStandIn.class);
}
