/*
 * Checks the program's start and stop from outside: the first test connects to the four listening
 * ports, stops the program through RemoteCommander, waits for the stop and expects every port to
 * refuse connections; the second, run only after the first, drives the Windows service entry point
 * with Start on its own thread, then an unrecognised command that must leave it running, then
 * STOP, which must end that thread.
 */
package com.talbero.ecn4;

import java.net.ConnectException;
import java.net.Socket;

import com.talbero.ecn4.remotecommand.RemoteCommander;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * The program starts with its services listening, and the stop command from a second process' point of view
 * (RemoteCommander, as `Ecn4StandaloneCacheLauncher stop` uses it) shuts it down; the Windows service hooks start
 * and stop the JVM's shared launcher.
 */
public class StartStopTest extends Ecn4StartedTestBase {

    @Test
    public void startsListeningAndStopsOnRemoteShutdown() throws Exception {
        Assert.assertEquals(context().getLifeCycleState(), LifeCycleState.RUNNING);
        // A connect that succeeds proves a listener on the port; the socket is closed at once
        // since only the handshake matters.
        for (int port : new int[]{_xmlRdtPort, _bentoPort, _remoteCommandPort, _httpPort}) {
            new Socket("localhost", port).close();
        }

        new RemoteCommander().shutdown();

        // Probing before the stop has completed could still find a port open and fail the test
        // wrongly.
        _launcher.waitForStopCompleted();
        for (int port : new int[]{_xmlRdtPort, _bentoPort, _remoteCommandPort, _httpPort}) {
            try {
                new Socket("localhost", port).close();
                Assert.fail("port " + port + " still open after shutdown");
            } catch (ConnectException expected) {
                // closed, as it should be
            }
        }
    }

    /**
     * TestNG skips this test if the first one fails, and otherwise runs it after that test has
     * stopped the program.
     */
    @Test(dependsOnMethods = "startsListeningAndStopsOnRemoteShutdown")
    public void windowsServiceStartsAndStopsTheSharedLauncher() throws Exception {
        final Ecn4StandaloneCacheLauncher serviceLauncher =
                Ecn4WindowServiceLauncher.WINDOW_SERVICE_LAUNCHER_INSTANCE.getWindowServiceLauncher();
        // Start runs on a separate thread because the call stays inside until the service is
        // stopped, as the isAlive checks below expect.
        Thread service = new Thread(new Runnable() {
            @Override
            public void run() {
                Ecn4StandaloneCacheLauncher.windowsService(new String[]{"Start"});
            }
        }, "ecn4-windows-service");
        service.start();
        serviceLauncher.waitForStartupCompleted();
        new Socket("localhost", _bentoPort).close();

        Ecn4StandaloneCacheLauncher.windowsService(new String[]{"pause"});
        Assert.assertTrue(service.isAlive(), "an unexpected command leaves the service running");

        Ecn4StandaloneCacheLauncher.windowsService(new String[]{"STOP"});
        serviceLauncher.waitForStopCompleted();
        service.join(START_TIMEOUT_SECONDS * 1000);
        Assert.assertFalse(service.isAlive());
    }
}
