/*
 * Starts a full ECN4 inside the test JVM through Ecn4Process with the debug HTTP interface on. It
 * checks that the echo path answers while ECN4 runs, then stops it and checks that the echo path
 * no longer answers.
 */
package com.talbero.ecn4;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.testng.annotations.Test;

/**
 * Tests the {@link Ecn4Process} with only echo service.
 */
@Test(groups = "core")
public class Ecn4ProcessSaTestSuite extends Ecn4TestCase {

    @Test
    public void testForkEcn4() throws InterruptedException, IOException {
        // launch embedded ECN4
        TestConfiguration ecn4TestConfig = TestConfiguration.DEFAULT;
        ecn4TestConfig.applyAllProperties();
        System.setProperty("com.talbero.ecn4.debug.ENABLED", "true");
        final Ecn4Process process = new Ecn4Process();
        process.forkEcn4("classpath:" + ecn4TestConfig.getSettingsFile());
        try {
            // just test if the HTTP debug interface replies
            assertTrue("Echo service is available, ECN4 is up", getEcho());
        } finally {
            // Stopped in finally so the embedded process is shut down even when the first
            // assertion fails.
            process.joinEcn4();
        }

        // verify ECN4 is down
        assertFalse("Echo service is available, ECN4 is down", getEcho());

    }

    /**
     * Any IOException, such as a refused connection, counts as no answer. Port 13100 is hard-coded
     * and must be the HTTP port the forked process listens on.
     */
    private boolean getEcho() throws MalformedURLException {
        final URL url = new URL("http://localhost:13100/debug/echo");
        try {
            final URLConnection urlConnection = url.openConnection();
            return urlConnection.getContent() != null;
        } catch (IOException ignored) {
            return false;
        }
    }
}
