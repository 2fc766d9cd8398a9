/*
 * Sends GET or POST requests to a REST endpoint formed from a base URL and a method path, asks for
 * an XML reply and unmarshals it with JAXB into objects of the given context path. Each call runs
 * prepareWebResource, then buildQueryString or preparePostData, then prepareHeader, and finally
 * processResponse. get and post hold one static lock for the whole exchange, so concurrent calls
 * run one at a time. Any failure becomes a RuntimeException whose message is an error tree built
 * by XmlRdtHelper.
 */
package com.talbero.ecn4.util.restapi;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.api.client.filter.LoggingFilter;
import com.sun.jersey.api.representation.Form;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ThreadSafe
public class RestApi {

   private RestApi() {
   }

   @Nullable
   public static Object get(String inURL, @NotNull String inMethodCommand,
                            @NotNull String inUserName, @NotNull Map<String, String> inParams,
                            @NotNull String inContextPath, @NotNull IEcn4Context inEcn4Context) {
      Object response;
      // The lock spans sending and parsing, so a second thread waits until the first call's reply
      // has been unmarshalled.
      synchronized (LOCK_REST_API) {
         String xmlResponse;
         try {
            WebResource resource = prepareWebResource(inURL, inMethodCommand);
            // queryParam returns a new WebResource, so the request must be built from this result
            // and not from resource.
            WebResource webResource = buildQueryString(resource, inParams);
            WebResource.Builder builder = prepareHeader(webResource, inUserName);

            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug(String.format("Sending GET request >%s<...", webResource.getURI().toASCIIString()));
            }

            // Blocks until the whole reply body has been read as a string.
            xmlResponse = builder.get(String.class);

         } catch (Throwable e) {
            XmlTree errorMessage = XmlRdtHelper.createErrorMessage(XmlRdtErrorCode.COMMUNICATION_ERROR, e,
                  "Exception occurred during RESTful GET operation", inEcn4Context);
            throw new RuntimeException(errorMessage.getTreeString());
         }
         // Parsing stays outside the try, so a RuntimeException from processResponse is not caught
         // by the Throwable handler and wrapped a second time.
         response = processResponse(inContextPath, xmlResponse, inEcn4Context);

         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...received response >%s<", xmlResponse));
         }
      }
      return response;
   }


   @Nullable
   public static Object post(String inURL, @NotNull String inMethodCommand, @NotNull String inUserName,
                             @NotNull Map<String, Object> inParams, @NotNull String inContextPath,
                             @NotNull IEcn4Context inEcn4Context) {
      Object response;
      synchronized (LOCK_REST_API) {
         String xmlResponse;
         try {

            WebResource webResource = prepareWebResource(inURL, inMethodCommand);
            // A List value becomes several values under one key, and any other value becomes a
            // single value.
            Form data = preparePostData(inParams);
            WebResource.Builder builder = prepareHeader(webResource, inUserName);

            xmlResponse = builder.post(String.class, data);
            // The URI and the debug line are read only after the POST has returned.
            String postURI = webResource.getURI().toASCIIString();

            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug(String.format("Sending POST request >%s< parameters >%s<...",
                     postURI, data.toString()));
            }
         } catch (Throwable e) {
            XmlTree errorMessage = XmlRdtHelper.createErrorMessage(XmlRdtErrorCode.COMMUNICATION_ERROR, e,
                  "Exception occured during RESTful POST operation", inEcn4Context);
            throw new RuntimeException(errorMessage.getTreeString());
         }
         // As in get, parsing sits outside the try so its RuntimeException passes through
         // unwrapped.
         response = processResponse(inContextPath, xmlResponse, inEcn4Context);

         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...received response >%s<", xmlResponse));
         }
      }
      return response;
   }

   public static Object processResponse(String inContextPath, String inXmlResponse, IEcn4Context inEcn4Context) {
      try {
         // A JAXB context is built on every call from the package path. The Java type of the
         // result depends on the XML root element, so callers cast it.
         JAXBContext jaxbContext = JAXBContext.newInstance(inContextPath);
         Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
         // DTDs and external entities are disabled for the response parser
         XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
         xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
         xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
         // The XML is read from the reply string through the stream reader set up above.
         XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(new StringReader(inXmlResponse));
         Object response = unmarshaller.unmarshal(xmlReader);
         return response;
      } catch (JAXBException | XMLStreamException e) {
         XmlTree errorMessage = XmlRdtHelper.createErrorMessage(XmlRdtErrorCode.COMMUNICATION_ERROR, e,
               "Exception occured during RESTful GET operation", inEcn4Context);
         throw new RuntimeException(errorMessage.getTreeString());
      }
   }

   public static WebResource.Builder prepareHeader(@NotNull WebResource inWebResource, @NotNull String inUserName) {
      WebResource.Builder builder;
      // StringUtils.isNotEmpty is false for both null and "", so in those cases no user header is
      // sent.
      if (StringUtils.isNotEmpty(inUserName)) {
         // Asking for application/xml matches what processResponse expects to parse.
         builder = inWebResource.accept(MediaType.APPLICATION_XML_TYPE).header(URI_HEADER_USER_ID, inUserName);
      } else {
         builder = inWebResource.accept(MediaType.APPLICATION_XML_TYPE);
      }
      return builder;
   }

   public static WebResource prepareWebResource(@NotNull String inURLStr, @NotNull String inMethodPath) {
      StringBuilder urlBuf = new StringBuilder(inURLStr);
      // A slash is added only when the base does not already end with one. For example, "svc/wi"
      // plus "bypassWi" gives "svc/wi/bypassWi", and "svc/wi/" plus the same path gives the same
      // result. An empty base makes charAt(-1) throw.
      if ('/' != urlBuf.charAt(urlBuf.length() - 1)) {
         urlBuf.append('/');
      }
      urlBuf.append(inMethodPath);

      // Each call creates a new Client from the shared config, with its own logging filter.
      Client client = Client.create(DEFAULT_CLIENT_CONFIG);
      client.addFilter(new LoggingFilter());
      WebResource res = client.resource(urlBuf.toString());
      return res;
   }

   public static WebResource buildQueryString(@NotNull WebResource inRes, @NotNull Map<String, String> inParams) {
      // Parameters are added in the map's iteration order.
      for (Map.Entry<String, String> entry : inParams.entrySet()) {
         inRes = inRes.queryParam(entry.getKey(), entry.getValue());
      }
      return inRes;
   }

   public static Form preparePostData(@NotNull Map<String, Object> inParams) {
      Form formData = new Form();
      for (Map.Entry<String, Object> entry : inParams.entrySet()) {
         Object value = entry.getValue();
         // A List replaces all values under its key; any other value is appended as one more
         // value.
         if (value instanceof List) {
            formData.put(entry.getKey(), (List) value);
         } else {
            formData.add(entry.getKey(), value);
         }
      }
      return formData;
   }

   /**
    * All clients created by prepareWebResource share this configuration.
    */
   @GuardedBy("LOCK_REST_API")
   @NotNull
   private static final ClientConfig DEFAULT_CLIENT_CONFIG = new DefaultClientConfig();
   /**
    * Both get and post synchronize on this single object.
    */
   private static final Object LOCK_REST_API = new Object();
   private static final Logger LOGGER = Logger.getLogger(RestApi.class);

   /**
    * Name of the header that carries the user name set by prepareHeader.
    */
   private static final String URI_HEADER_USER_ID = "x-user-id";

}
