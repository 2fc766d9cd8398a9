package com.talbero.ecn4;

import java.net.ConnectException;
import java.net.Socket;

import com.talbero.ecn4.remotecommand.RemoteCommander;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * J37: the program starts with its services listening, and the stop command from a second process' point of view
 * (RemoteCommander, as `Ecn4StandaloneCacheLauncher stop` uses it) shuts it down.
 */
public class StartStopTest extends Ecn4StartedTestBase {

    @Test
    public void startsListeningAndStopsOnRemoteShutdown() throws Exception {
        Assert.assertEquals(context().getLifeCycleState(), LifeCycleState.RUNNING);
        for (int port : new int[]{_xmlRdtPort, _bentoPort, _remoteCommandPort, _httpPort}) {
            new Socket("localhost", port).close();
        }

        new RemoteCommander().shutdown();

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
}
