/*
 * Checks the debug bootstrap end to end without the full launcher. With debug off, the shared HTTP
 * bootstrap ends up with no server. With debug on, it starts one on port 15001 that answers the
 * echo and query paths under /debug. Both tests wire the three services by hand and init them in
 * the order bootstrap, debug, HTTP, so the servlets are registered before the HTTP service starts.
 * They destroy the services in reverse order in a finally block.
 */
package com.talbero.ecn4;

import com.talbero.ecn4.util.Ecn4HttpBootstrap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.mortbay.jetty.Server;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Stand-alone tests for {@link Ecn4DebugBootstrap}.
 */

@Test(groups = "core")
public class Ecn4DebugBootstrapSaTestSuite extends Ecn4TestCase {

    private static final String COM_NAVIS_ECN4_DEBUG_ENABLED = "com.talbero.ecn4.debug.ENABLED";

    private static final String COM_NAVIS_ECN4_HTTP_PORT = "com.talbero.ecn4.http.PORT";

    @Test
    public void testDebugDisabled() {
        // System properties are global to the JVM, so each test sets the debug flag itself rather
        // than relying on whatever the other test left behind.
        System.setProperty(COM_NAVIS_ECN4_DEBUG_ENABLED, "false");

        final Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap(TestConfiguration.DEFAULT);
        final Ecn4HttpBootstrap httpBootstrap = new Ecn4HttpBootstrap(bootstrap);
        final Ecn4DebugBootstrap debugBootstrap = new Ecn4DebugBootstrap(httpBootstrap);

        try {
            bootstrap.init();
            debugBootstrap.init();
            httpBootstrap.init();

            final Server server = debugBootstrap.getHttpBootstrap().getServer();
            // With no servlets registered, the test expects the HTTP bootstrap to have created no
            // server at all.
            assertNull(server);

        } finally {
            httpBootstrap.destroy();
            debugBootstrap.destroy();
            bootstrap.destroy();
        }
    }

    @Test
    public void testDebugEnabled() throws IOException, SAXException, XpathException {
        System.setProperty(COM_NAVIS_ECN4_DEBUG_ENABLED, "true");
        // The port set here must match the port in every URL below.
        System.setProperty(COM_NAVIS_ECN4_HTTP_PORT, "15001");

        final Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap(TestConfiguration.DEFAULT);
        final Ecn4HttpBootstrap httpBootstrap = new Ecn4HttpBootstrap(bootstrap);
        final Ecn4DebugBootstrap debugBootstrap = new Ecn4DebugBootstrap(httpBootstrap);

        try {
            bootstrap.init();
            debugBootstrap.init();
            httpBootstrap.init();

            final Server server = debugBootstrap.getHttpBootstrap().getServer();
            assertNotNull(server);
            assertTrue(server.isRunning());

            // verify echo
            final URL url = new URL("http://localhost:15001/debug/echo");
            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            assertEquals(200, connection.getResponseCode());
            assertEquals("OK", connection.getResponseMessage());
            connection.disconnect();

            // verify query without parameters still answers
            final URL url2 = new URL("http://localhost:15001/debug/query");
            final HttpURLConnection connection2 = (HttpURLConnection) url2.openConnection();
            connection2.connect();
            assertEquals(200, connection2.getResponseCode());
            connection2.disconnect();

            // verify real query works
            final String staffCommand = "ContainerReport(TEST0000001, EQID, EQTP, TRWT, QWGT, CPOS) \n \r \t";
            // The expected lines must match the default test configuration's data exactly, line
            // breaks included, since extractString rejoins the body with \n.
            final String staffResponse = "EQID: TEST0000001\n" +
                    "  EQTP: 2000\n" +
                    "  TRWT: 0\n" +
                    "  QWGT: 30000\n" +
                    "  CPOS: M27F35.A";
            
            // The command is URL-encoded as UTF-8 so that its parentheses, commas and whitespace
            // survive the query string.
            final URL url3 = new URL("http://localhost:15001/debug/query?command=" +
                    URLEncoder.encode(staffCommand, "UTF-8"));
            final HttpURLConnection connection3 = (HttpURLConnection) url3.openConnection();
            connection3.connect();
            assertEquals(200, connection3.getResponseCode());
            try {
                final String text = extractString(connection3.getInputStream());
                assertContains(DebugServlet.trimStafCommand(staffCommand), text);
                assertContains(staffResponse, text);
            } finally {
                connection3.disconnect();
            }
        } finally {
            // Checked before and after destroy, showing that destroying the HTTP bootstrap clears
            // its server reference.
            assertNotNull(httpBootstrap.getServer());

            httpBootstrap.destroy();
            debugBootstrap.destroy();
            bootstrap.destroy();

            assertNull(httpBootstrap.getServer());
        }
    }

    /**
     * Reads the whole stream as text in the platform default charset and ends every line, the last
     * one included, with \n. Because readLine drops the line terminators, a CRLF body comes back
     * with plain \n endings. The reader, and the stream with it, is closed even if reading fails.
     */
    private String extractString(InputStream inInputStream) throws IOException {
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inInputStream));

        try {
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }

            return stringBuilder.toString();
        } finally {
            bufferedReader.close();
        }
    }
}
