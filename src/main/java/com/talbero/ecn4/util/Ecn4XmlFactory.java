package com.talbero.ecn4.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.ext.EntityResolver2;

/**
 * XML parsing related functions. Consider this class the starting point if your class needs XML handling.
 */
public final class Ecn4XmlFactory {

    @NonNls
    public static final String PATH_QUERY_RESULT_DTD = "classpath:/queryResult.dtd";

    @NonNls
    public static final String PATH_XML_RDT_REQUEST_XSD = "classpath:/xmlRdtRequest.xsd";

    @NonNls
    public static final String PATH_XML_RDT_RESPONSE_XSD = "classpath:/xmlRdtResponse.xsd";

    @NonNls
    public static final String PUBLIC_ID_QUERY_RESULT = "-//Navis LLC//ecn4//queryResult";

    private Ecn4XmlFactory() {
    }

    /**
     * Creates a builder for XML based on a schema and a name without namespaces.
     *
     * @param inNoNamespaceSchemaLocation describes the source schema, must not be null
     * @return a new instance, never null
     */
    @NotNull
    public static SAXBuilder createBuilder(@NotNull String inNoNamespaceSchemaLocation) {
        return createBuilder(inNoNamespaceSchemaLocation, true);
    }

    /**
     * Creates a builder for XML based on a schema and a name without namespaces.
     *
     * @param inNoNamespaceSchemaLocation describes the source schema, must not be null
     * @param inValidating               whether the builder will validate against the schema
     * @return a new instance, never null
     */
    @NotNull
    public static SAXBuilder createBuilder(@NotNull String inNoNamespaceSchemaLocation,
                                           boolean inValidating) {
        // The Xerces parser class is named explicitly so the feature and property URIs below are
        // recognised; swapping the parser class may make setFeature throw.
        final SAXBuilder builder = new SAXBuilder("com.sun.org.apache.xerces.internal.parsers.SAXParser",
            inValidating);
        // Schema validation is switched on even when inValidating is false; the flag passed to the
        // constructor decides whether validation errors are reported.
        builder.setFeature("http://apache.org/xml/features/validation/schema", true);
        // External DTDs are still loaded so that DOCTYPE declarations resolve through the
        // classpath resolver, while external general and parameter entities stay disabled.
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // A missing schema fails here, at builder creation, rather than later during parsing.
        final URL schemaResource = Ecn4Util.getResource(inNoNamespaceSchemaLocation);
        if (schemaResource == null) {
            throw new RuntimeException(String.format("Can't locate >%s<", inNoNamespaceSchemaLocation));
        }
        // The schema applies only to documents without a namespace, so it is the resolved URL
        // string that gets set, not the "classpath:" location.
        builder.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
            schemaResource.toString());
        builder.setEntityResolver(getEntityResolver());    // for DTD
        return builder;
    }

    /**
     * Creates a builder for XML without schema validation.
     *
     * @param inValidating whether the builder will validate against a DTD
     * @return a new instance, never null
     */
    @NotNull
    public static SAXBuilder createBuilder(boolean inValidating) {
        final SAXBuilder builder = new SAXBuilder("com.sun.org.apache.xerces.internal.parsers.SAXParser",
            inValidating);
        // Unlike the schema variant, this builder validates only against a DTD named in the
        // document's DOCTYPE.
        builder.setFeature("http://apache.org/xml/features/validation/schema", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", true);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setEntityResolver(getEntityResolver());    // for DTD
        return builder;
    }

    /**
     * Parses a document from input.
     *
     * @param inReader                   provides access to the XML text representation
     * @param inNoNamespaceSchemaLocation describes the source schema, must not be null
     * @return an enriched representation of the original XML, never null
     */
    @NotNull
    public static Document buildDocument(@NotNull Reader inReader,
                                         @NotNull String inNoNamespaceSchemaLocation) {
        try {
            // Whether validation happens is decided by a system property read on every call, so
            // changing the property takes effect on the next parse.
            final SAXBuilder builder = Ecn4XmlFactory.createBuilder(inNoNamespaceSchemaLocation,
                isXmlRdtValidationEnabled());
            return builder.build(inReader);
        } catch (Exception e) {
            // Every parse or setup failure, including a missing schema, is rethrown as
            // IllegalArgumentException with the original as its cause.
            throw new IllegalArgumentException("Could not parse XML: " + e.getMessage(), e);
        } finally {
            // The reader is always closed, even when parsing succeeds, so callers must not reuse
            // it; close failures are ignored so they cannot hide the parse result.
            try {
                inReader.close();
            } catch (IOException e) {
                // troubles while closing
            }
        }
    }

    /**
     * Parses a document from input.
     *
     * @param inReader provides access to the XML text representation
     * @return an enriched representation of the original XML, never null
     */
    @NotNull
    public static Document buildDocument(@NotNull Reader inReader, boolean inValidating) {
        try {
            final SAXBuilder builder = Ecn4XmlFactory.createBuilder(inValidating);
            return builder.build(inReader);
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not parse XML: " + e.getMessage(), e);
        } finally {
            try {
                inReader.close();
            } catch (IOException e) {
                // troubles while closing
            }
        }
    }

    /**
     * A single shared resolver instance is returned; it holds no state, so sharing it is fine.
     */
    public static EntityResolver getEntityResolver() {
        return ECN4_ENTITY_RESOLVER;
    }
    ///////////////////////
    //   INNER CLASSES   //
    ///////////////////////

    private static class ClasspathDtdResolver implements EntityResolver2 {
        @Override
        @Nullable
        public InputSource getExternalSubset(@Nullable String inName, @Nullable String inBaseURI) {
            return null;
        }

        @Override
        @Nullable
        public InputSource resolveEntity(@Nullable String inName, @Nullable String inPublicId,
                                         @Nullable String inBaseURI, @Nullable String inSystemId) {
            final InputSource source = resolveEntity(inPublicId, inSystemId);
            // An external DTD that is not served from the classpath is replaced by an empty one.
            if (source == null && "[dtd]".equals(inName)) {
                return new InputSource(new StringReader(""));
            }
            return source;
        }

        @Override
        @Nullable
        public InputSource resolveEntity(@Nullable String inPublicId, @Nullable String inSystemId) {
            // The public id is checked first, so a known DOCTYPE resolves to the bundled DTD
            // whatever system id the document gives.
            if (PUBLIC_ID_QUERY_RESULT.equals(inPublicId)) {
                return getEntityFromClasspath(PATH_QUERY_RESULT_DTD);
            } else {
                // Only system ids starting with "classpath:/" are served from the classpath; any
                // other id falls through to null.
                if (inSystemId != null && inSystemId.startsWith("classpath:/")) {
                    return getEntityFromClasspath(inSystemId);
                }
            }

            // Returning null lets the parser fall back to its default resolution of the system id.
            return null;
        }

        private InputSource getEntityFromClasspath(@NotNull String inDtdFileName) {
            final URL resource = Ecn4Util.getResource(inDtdFileName);
            if (resource == null) {
                // An entity that should be on the classpath but is missing fails hard instead of
                // returning null, which would make the parser try to fetch the id itself.
                throw new RuntimeException(String.format("Can't locate >%s< on classpath", inDtdFileName));
            }
            try {
                // The stream is handed to the parser inside the InputSource, so the parser is the
                // one that reads and closes it.
                final InputStream dtdStream = resource.openStream();
                return new InputSource(dtdStream);
            } catch (IOException e) {
                throw new RuntimeException(String.format("Can't open stream for >%s<: %s", inDtdFileName, e), e);
            }
        }
    }
    ///////////////////////////
    //   STATIC          //
    ///////////////////////////

    private static boolean isXmlRdtValidationEnabled() {
        // Any value other than "true" (case-insensitive) disables validation; when the property is
        // unset the default turns validation on.
        boolean isValidationRequired = Boolean.valueOf(System.getProperty(COM_NAVIS_ECN4_XMLRDT_VALIDATE, COM_NAVIS_ECN4_XMLRDT_VALIDATE_DEFAULT));
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("isXmlRdtValidationEnabled : %s", isValidationRequired));
        }
        return isValidationRequired;
    }

    ///////////////////////////
    //   MEMBERS         //
    ///////////////////////////
    private static final EntityResolver ECN4_ENTITY_RESOLVER = new ClasspathDtdResolver();

    public static final String COM_NAVIS_ECN4_XMLRDT_VALIDATE = "com.talbero.ecn4.xmlrdt.VALIDATE";
    private static final String COM_NAVIS_ECN4_XMLRDT_VALIDATE_DEFAULT = Boolean.TRUE.toString();

    private static final Logger LOGGER = Logger.getLogger(Ecn4XmlFactory.class);
}
