/*
 * Forwards a chassis-details query to the N4 REST endpoint over HTTP GET and returns the response
 * body, or an empty string on any failure. The query string comes from the message's
 * "query-params" outbound property. Host and port come from the EndpointConfigurationManager in
 * the Mule registry.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.EndpointConfigurationManager;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

/**
 * Queries the N4 REST endpoint for chassis details.
 */
public class ChassisDetailsRestClient implements Callable {

    /**
     * Interface method
     *
     * @param inEventContext
     * @return the response body content, or an empty string on failure.
     * @throws Exception
     */
    public Object onCall(MuleEventContext inEventContext) throws Exception {

        // Sent unchanged as the raw query string; the cast fails if the property holds a
        // non-String value.
        String query = (String) inEventContext.getMessage().getOutboundProperty("query-params");

        EndpointConfigurationManager endpointManager = inEventContext.getMuleContext().getRegistry().lookupObject(EndpointConfigurationManager.class);
        String host = endpointManager.getN4RestEndpoint().getAddress().getHostAddress();
        int port = endpointManager.getN4RestEndpoint().getPort();

        HttpClient client = new HttpClient();
        // Holds only scheme, host and port; setPath below supplies the resource path.
        String url = "http://" + host + ":" + port;
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("URL String: " + url + ", query params: " + query);
        }

        GetMethod method = new GetMethod(url);
        method.setPath("/apex/rest/roadQuery/chassisDetails");
        method.setQueryString(query);
        try {
        int statusCode = 0;
        try {
            statusCode = client.executeMethod(method);
        }catch(Throwable t) {
            LOGGER.error(t);
            return "";
        }

        // Only exactly 200 counts as success; any other 2xx status also ends in an empty string.
        if(statusCode == 200) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Success: " + method.getResponseBodyAsString());
            }
            return method.getResponseBodyAsString();
        }
        else {
            LOGGER.warn("Chassis query to N4 error status code: " + statusCode+", status: "+method.getStatusText()+", content: "+method.getResponseBodyAsString());
        }


        return "";
        } finally {
            // Runs on every exit path, including the early return after a failed execute, so the
            // connection is always given back to the client.
            method.releaseConnection();
        }
    }



    private static final Logger LOGGER = Logger.getLogger(ChassisDetailsRestClient.class);

}
