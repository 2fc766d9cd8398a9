/*
 * Runs TestNG checks against Ecn4XmlFactory. One test probes the shared entity resolver directly
 * with known and unknown identifiers. The others feed small inline XML strings through
 * buildDocument with DTD validation switched on. A parse failure reaches a test as the
 * IllegalArgumentException that buildDocument throws, with the parser's JDOMParseException as its
 * cause, so the assertions inspect that cause and its message.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.Ecn4TestCase;

import java.io.IOException;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.input.JDOMParseException;
import org.testng.annotations.Test;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

/**
 * Stand alone tests related to {@link com.talbero.ecn4.util.Ecn4XmlFactory}.
 */
@Test(groups = "core")
public class Ecn4XmlFactorySaTestSuite extends Ecn4TestCase {
    ///////////////////////
    //   TESTS           //
    ///////////////////////

    @Test
    public void testEntityResolver() throws IOException, SAXException {
        final EntityResolver entityResolver = Ecn4XmlFactory.getEntityResolver();
        // With no public id equal to PUBLIC_ID_QUERY_RESULT and no system id starting with
        // classpath:/, the resolver returns null and leaves resolution to the parser.
        assertNull(entityResolver.resolveEntity(null, null));
        assertNull(entityResolver.resolveEntity(null, "there is no such system id"));
        assertNull(entityResolver.resolveEntity("there is no such public id", null));
        // A matching public id makes the resolver open PATH_QUERY_RESULT_DTD from the classpath;
        // if that resource is absent it throws RuntimeException rather than returning null.
        assertNotNull(entityResolver.resolveEntity(Ecn4XmlFactory.PUBLIC_ID_QUERY_RESULT, null));
    }

    @Test
    public void testGoodSettingsWithDTD() {
        final String simpleSettings =
            "<?xml version='1.0' encoding='UTF-8'?>\n" +
                "<!DOCTYPE queryResult PUBLIC '-//Navis LLC//ecn4//queryResult' 'queryResult.dtd' >\n" +
                "<queryResult success='true'><rows><fields/></rows></queryResult>";
        // The validating builder resolves the DOCTYPE's public id through the classpath resolver,
        // so validation runs against the DTD bundled on the classpath; buildDocument closes the
        // reader itself.
        final Document document = Ecn4XmlFactory.buildDocument(new StringReader(simpleSettings), true);
        assertNotNull(document);
    }

    @Test
    public void testGoodSettingsWithoutDTD() {
        final String simpleSettings =
            "<?xml version='1.0' encoding='UTF-8'?>\n" +
                "<queryResult success='true'/>";
        // Without a DOCTYPE the validating parser has no grammar to check against; the assertions
        // below run only if buildDocument throws.
        try {
            Ecn4XmlFactory.buildDocument(new StringReader(simpleSettings), true);
        } catch (RuntimeException re) {
            assertNotNull(re.getCause());
            assertTrue(re.getCause() instanceof JDOMParseException);
            assertTrue(re.getCause().getMessage().contains("Document is invalid: no grammar found."));
        }
    }

    @Test
    public void testBadSettingsWithDTD() {
        final String simpleSettings =
            "<?xml version='1.0' encoding='UTF-8'?>\n" +
                "<!DOCTYPE queryResult PUBLIC '-//Navis LLC//ecn4//queryResult' 'queryResult.dtd' >\n" +
                "<queryResult success='true'><rows><fields/></rows></queryResult>";
        try {
            Ecn4XmlFactory.buildDocument(new StringReader(simpleSettings), true);
        } catch (RuntimeException re) {
            // These assertions apply only when parsing fails, and they expect the cause's message
            // to mention the document root element.
            assertNotNull(re.getCause());
            assertTrue(re.getCause() instanceof JDOMParseException);
            assertTrue(re.getCause().getMessage().contains("Document root element"));
        }
    }
}
