/*
 * Exercises Ecn4RemoteQueryBootstrap end to end: each test sets the enable flag (and, when
 * enabled, the HTTP port) as system properties, builds a test bootstrap, an Ecn4HttpBootstrap on
 * it and the remote query bootstrap on that, and initializes them in that order. The disabled test
 * expects no HTTP server afterwards. The enabled test sends real HTTP requests on port 15000,
 * checks the status code and message of each error path in RemoteQueryServlet, and then parses and
 * checks the XML of a successful read. Finally blocks destroy the services.
 */
package com.talbero.ecn4.remotequery;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.query.impl.AbstractDomainModelQuery;
import com.talbero.ecn4.util.Ecn4HttpBootstrap;
import com.talbero.ecn4.util.Ecn4XmlFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.http.HttpServletResponse;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.XMLAssert;
import org.custommonkey.xmlunit.XMLUnit;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.mortbay.jetty.Server;
import org.testng.annotations.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Test suite for {@link Ecn4RemoteQueryBootstrap}
 */
@SuppressWarnings({"OverlyCoupledClass"})
@Test(groups = {"core"})
public class Ecn4RemoteQueryBootstrapSaTestSuite extends Ecn4TestCase {


    @Test
    public void testRemoteQueryDisabled() {
        // Arrange
        System.setProperty(COM_NAVIS_ECN4_REMOTE_QUERY_ENABLED, "false");
        // The property set above uses the key that Ecn4RemoteQueryBootstrap.initService reads;
        // with false it logs and returns without registering RemoteQueryServlet.
        Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap(TestConfiguration.DEFAULT);
        Ecn4HttpBootstrap httpBootstrap = new Ecn4HttpBootstrap(bootstrap);
        Ecn4RemoteQueryBootstrap remoteQueryBootstrap = new Ecn4RemoteQueryBootstrap(httpBootstrap);

        try {
            // Act
            bootstrap.init();
            // The remote query service is initialized before the HTTP bootstrap, so any servlet
            // registration happens before httpBootstrap.init runs.
            remoteQueryBootstrap.init();
            httpBootstrap.init();

            // Assert
            Server server = remoteQueryBootstrap.getHttpBootstrap().getServer();
            // With no servlet registered, the test expects getServer to stay null.
            assertNull(server);
        } finally {
            // Cleanup
            remoteQueryBootstrap.destroy();
            bootstrap.destroy();
        }
    }

    @Test
    public void testRemoteQueryEnabled() throws IOException, SAXException, XpathException {
        // Arrange
        System.setProperty(COM_NAVIS_ECN4_REMOTE_QUERY_ENABLED, "true");
        // Port 15000 must match the port in every URL used below.
        System.setProperty(COM_NAVIS_ECN4_HTTP_PORT, "15000");
        Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap(TestConfiguration.DEFAULT);

        Ecn4HttpBootstrap httpBootstrap = new Ecn4HttpBootstrap(bootstrap);

        Ecn4RemoteQueryBootstrap remoteQueryBootstrap = new Ecn4RemoteQueryBootstrap(httpBootstrap);
        try {
            // Act
            bootstrap.init();
            remoteQueryBootstrap.init();
            // Same order as the disabled test: the servlet is registered first, then the HTTP
            // bootstrap is initialized and the server is expected to be running.
            httpBootstrap.init();

            // Assert server up and reachable via http
            Server server = remoteQueryBootstrap.getHttpBootstrap().getServer();
            assertNotNull(server);
            assertTrue(server.isRunning());

            // Provoke unknown query
            URL unknownQueryUrl = new URL("http://localhost:15000/remoteQuery/dummyQuery");
            HttpURLConnection connection = (HttpURLConnection) unknownQueryUrl.openConnection();
            connection.connect();
            int responseCode = connection.getResponseCode();
            // No query is named dummyQuery, so the servlet answers 501 and puts the query name in
            // the status message.
            assertEquals(HttpServletResponse.SC_NOT_IMPLEMENTED, responseCode);
            assertEquals("Unknown query >dummyQuery<", connection.getResponseMessage());
            // For a 4xx or 5xx status HttpURLConnection gives the body through getErrorStream and
            // getInputStream would throw, so the error stream is the one closed before
            // disconnecting.
            connection.getErrorStream().close();			// close the error stream
            connection.disconnect();

            // provoke query exception
            LoggingSuppressor loggingSuppressor = new LoggingSuppressor(AbstractDomainModelQuery.class) {
                @Override
                protected void execute() throws IOException {
                    final URL noEntityUrl = new URL("http://localhost:15000/remoteQuery/ecn4GenericRead");
                    HttpURLConnection connection = (HttpURLConnection) noEntityUrl.openConnection();
                    connection.connect();
                    int responseCode = connection.getResponseCode();
                    TestCase.assertEquals(HttpServletResponse.SC_EXPECTATION_FAILED, responseCode);
                    // Only containment is checked, because the message comes from
                    // Ecn4Util.buildErrorMessage rather than a fixed literal.
                    Ecn4RemoteQueryBootstrapSaTestSuite.assertContains("Attribute >entity< required", connection.getResponseMessage());
                    connection.getErrorStream().close();			// close the error stream
                    connection.disconnect();
                }
            };
            loggingSuppressor.initAndExecute();

            // provoke post not supported
            final URL unsupportedPostUrl = new URL("http://localhost:15000/remoteQuery/ecn4GenericRead");
            connection = (HttpURLConnection) unsupportedPostUrl.openConnection();
            // The 405 message shows ecn4GenericRead is read-only, so checkHttpMethod rejects POST
            // before the query runs.
            connection.setRequestMethod("POST");
            connection.connect();
            responseCode = connection.getResponseCode();
            assertEquals(HttpServletResponse.SC_METHOD_NOT_ALLOWED, responseCode);
            assertEquals("POST not supported for read query >ecn4GenericRead<", connection.getResponseMessage());
            connection.getErrorStream().close();			// close the error stream
            connection.disconnect();

            // Provoke correct generic read query
            URL genericReadQueryUrl = new URL("http://localhost:15000/remoteQuery/ecn4GenericRead?entity=containers&field=EQID&naturalKey=TEST0000002");
            connection = (HttpURLConnection) genericReadQueryUrl.openConnection();
            connection.connect();
            responseCode = connection.getResponseCode();
            assertEquals(HttpServletResponse.SC_OK, responseCode);
            try {
                // get result back and check the returned entity
                XMLUnit.setTestEntityResolver(Ecn4XmlFactory.getEntityResolver());
                Document doc = XMLUnit.buildTestDocument(new InputSource(connection.getInputStream()));

                XMLAssert.assertXpathExists("/queryResult", doc);
                XMLAssert.assertXpathValuesEqual("1", "count(/queryResult/rows)", doc);
                XMLAssert.assertXpathValuesEqual("1", "count(/queryResult/rows/fields)", doc);
                XMLAssert.assertXpathValuesEqual("1", "count(/queryResult/rows/fields/field)", doc);
                XMLAssert.assertXpathValuesEqual("EQID", "/queryResult/rows/fields/field/name", doc);
                XMLAssert.assertXpathValuesEqual("1", "count(/queryResult/rows/row)", doc);
                XMLAssert.assertXpathValuesEqual("TEST0000002", "/queryResult/rows/row/field/value", doc);
            } finally {
                connection.getInputStream().close();
                connection.disconnect();
            }
        } finally {
            // Cleanup
            assertNotNull(httpBootstrap.getServer());
            httpBootstrap.destroy();				// destroying the httpBootstrap stops the server
            remoteQueryBootstrap.destroy();
            bootstrap.destroy();

            assertNull(httpBootstrap.getServer());
        }
    }

    // Same key that Ecn4RemoteQueryBootstrap reads, repeated here as a literal so the test can set
    // it.
    private static final String COM_NAVIS_ECN4_REMOTE_QUERY_ENABLED = "com.talbero.ecn4.remotequery.ENABLED";
    private static final String COM_NAVIS_ECN4_HTTP_PORT = "com.talbero.ecn4.http.PORT";
}
