/*
 * Handles HTTP requests for named domain model queries and writes their results as XML. doGet and
 * doPost both lead to processRequest. It takes the query name from the request path and copies
 * every request parameter, with all its values, into a DefaultDomainModelQueryInput. It then looks
 * the query up through the context's query provider, checks the HTTP method against whether the
 * query is read-only, runs the query and writes the result. Each failure stops with sendError: 501
 * for an unknown name, 405 for a disallowed method, and 417 when the query throws
 * DomainModelQueryException.
 */
package com.talbero.ecn4.remotequery;

import com.talbero.ecn4.query.api.DomainModelQueryException;
import com.talbero.ecn4.query.api.IDomainModelQuery;
import com.talbero.ecn4.query.api.IDomainModelQueryProvider;
import com.talbero.ecn4.query.api.IDomainModelQueryResult;
import com.talbero.ecn4.query.api.IDomainModelQueryResultRow;
import com.talbero.ecn4.query.impl.DefaultDomainModelQueryInput;
import com.talbero.ecn4.util.Ecn4Servlet;
import com.talbero.ecn4.util.Ecn4Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Servlet used to process queries
 */
public final class RemoteQueryServlet extends Ecn4Servlet {

    /**
     * GET and POST share one path; which method a query accepts is decided later in
     * checkHttpMethod.
     */
    protected void doGet(@NotNull HttpServletRequest inRequest, @NotNull HttpServletResponse inResponse) throws IOException {
        processRequest(inRequest, inResponse);
    }

    protected void doPost(@NotNull HttpServletRequest inRequest, @NotNull HttpServletResponse inResponse)  throws IOException {
        processRequest(inRequest, inResponse);
    }


    private void processRequest(HttpServletRequest inRequest, HttpServletResponse inResponse) throws IOException {
        String queryName = getQueryName(inRequest);
        DefaultDomainModelQueryInput queryInput = new DefaultDomainModelQueryInput();
        // Each parameter keeps all its values, so a repeated key such as field=a&field=b arrives
        // as a two-element list.
        Map<String, String[]> requestParameters = inRequest.getParameterMap();
        for (Map.Entry<String, String[]> requestParameter : requestParameters.entrySet()) {
            String parameterName = requestParameter.getKey();
            String[] parameterValues = requestParameter.getValue();
            queryInput.addParameters(parameterName, Arrays.asList(parameterValues));
        }

        // query evaluation and response generation
        IDomainModelQueryProvider queryProvider = getContext().getQueryManager().getQueryProvider();
        IDomainModelQuery query = queryProvider.getQuery(queryName);
        // The lookup is checked before the method, so an unknown query answers 501 whatever the
        // HTTP method.
        if (query == null) {
            inResponse.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, String.format("Unknown query >%s<", queryName));
            return;
        }
        if (!checkHttpMethod(query, inRequest, inResponse)) {
            return;
        }

        // execute query
        IDomainModelQueryResult queryResult;
        try {
            // Only DomainModelQueryException becomes a 417; any other runtime exception propagates
            // to the servlet container.
            queryResult = query.query(queryInput);
        } catch (DomainModelQueryException dmqe) {
            String errorMessage = Ecn4Util.buildErrorMessage(dmqe);
            inResponse.sendError(HttpServletResponse.SC_EXPECTATION_FAILED, errorMessage);
            return;
        }

        // query completed without error -> send response as xml to client
        inResponse.setContentType("text/xml");
        // Content type and status are set before getWriter is obtained, so they are in place
        // before any body is written.
        inResponse.setStatus(HttpServletResponse.SC_OK);

        PrintWriter writer = inResponse.getWriter();
        writer.write("<!DOCTYPE queryResult PUBLIC \"-//Navis LLC//ecn4//queryResult\" \"queryResult.dtd\">\n");
        // success follows hasFailed, so a query that returns without throwing but reports failure
        // still gets 200 with success="false".
        writer.write(String.format("<queryResult success=\"%b\">\n", !queryResult.hasFailed()));
        if (queryResult.getMessage() != null) {
            writer.write(String.format("<message>%s</message>\n", StringEscapeUtils.escapeXml(queryResult.getMessage())));
        }
        writer.write("<rows>\n");
        // The names are written once as a header; each row iterates the same set again, so its
        // values line up with these names by position.
        Set<String> attributeNames = queryResult.getAttributeNames();
        writer.write("<fields>\n");
        for (String attributeName : attributeNames) {
            writer.write(String.format("<field name=\"%s\"/>\n", StringEscapeUtils.escapeXml(attributeName)));
        }
        writer.write("</fields>\n");
        // iterate over all rows and send the field values
        List<IDomainModelQueryResultRow> rows = queryResult.getRows();
        for (IDomainModelQueryResultRow row : rows) {
            writer.write("<row>\n");
            for (String attributeName : attributeNames) {
                String attributeValue = row.getAttribute(attributeName);
                // Values are escaped for XML, so quotes, ampersands or angle brackets in data are
                // written as entities inside the attribute.
                writer.write(String.format("<field value=\"%s\"/>\n", StringEscapeUtils.escapeXml(attributeValue)));
            }
            writer.write("</row>\n");
        }
        writer.write("</rows>\n");
        writer.write("</queryResult>\n");
        writer.flush();
    }

    /**
     * Strips the context path and then one leading slash from the request URI: with context
     * /remoteQuery, /remoteQuery/dummyQuery becomes /dummyQuery and then dummyQuery; any further
     * path segments stay part of the name.
     */
    private String getQueryName(HttpServletRequest inRequest) {
        String requestUri = inRequest.getRequestURI();
        String servletContextName = inRequest.getContextPath();
        String servletPath = StringUtils.removeStart(requestUri, servletContextName);
        String queryName = StringUtils.removeStart(servletPath, "/");
        return queryName;
    }

    /**
     * Returns true only for GET on a read-only query or POST on a write query; every other
     * combination, including methods such as PUT, sends 405 naming the method and query and
     * returns false, after which the caller must stop because the error has been sent.
     */
    private boolean checkHttpMethod(@NotNull IDomainModelQuery inQuery, @NotNull HttpServletRequest inRequest, @NotNull HttpServletResponse inResponse) throws IOException {
        if ("GET".equals(inRequest.getMethod())) {
            if (!inQuery.isReadOnly()) {
                inResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, String.format("GET not supported for write query >%s<",
                        inQuery.getName()));
                return false;
            }
            return true;
        } else if ("POST".equals(inRequest.getMethod())) {
            if (inQuery.isReadOnly()) {
                inResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, String.format("POST not supported for read query >%s<", inQuery.getName()));
                return false;
            }
            return true;
        } else {
            inResponse.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, String.format("%s not supported for query >%s<", inRequest.getMethod(), inQuery.getName()));
            return false;
        }
    }

}
