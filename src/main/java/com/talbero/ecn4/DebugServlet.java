/*
 * Serves an HTML debug page on which a STAF command can be typed and sent. Both GET and POST go
 * through processRequest. It logs every request parameter, trims the command parameter, has
 * Ecn4StafCommandFactory build and run the command, and writes the result into a fixed page
 * template. Command-building and execution errors come back as text inside the page, not as HTTP
 * errors. The page is always sent with status 200, and the command is echoed back into its
 * textarea.
 */
package com.talbero.ecn4;

import com.talbero.ecn4.staf.Ecn4StafCommandFactory;
import com.talbero.ecn4.util.Ecn4Servlet;
import com.talbero.xpscache.staf.command.IStafCommand;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A debug facility for sending STAF commands into the ECN4 server and receiving the response in an HTML
 * page.
 */
public final class DebugServlet extends Ecn4Servlet {
    @Override
    protected void doGet(@NotNull HttpServletRequest inRequest, @NotNull HttpServletResponse inResponse)
            throws IOException {
        processRequest(inRequest, inResponse);
    }

    protected void doPost(@NotNull HttpServletRequest inRequest, @NotNull HttpServletResponse inResponse)
            throws IOException {
        processRequest(inRequest, inResponse);
    }

    /**
     * Without a command parameter, the empty form is shown. A command that is blank after trimming
     * is not treated as missing and still goes to the factory.
     */
    private void processRequest(@NotNull HttpServletRequest inRequest, @NotNull HttpServletResponse inResponse)
            throws IOException {
        logParameters(inRequest.getParameterNames(), inRequest);

        // The parameter name matches the textarea's name attribute in HTML_PAGE_TEMPLATE.
        String stafCommand = trimStafCommand(inRequest.getParameter(COMMAND));
        if(stafCommand == null) {
            writeResponse(inResponse, "", "");
        } else {
            try {
                final String stafResponse = processStafRequest(stafCommand);
                writeResponse(inResponse, stafCommand, stafResponse);
            } catch(Throwable e) {
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug(e);
                }
                writeResponse(inResponse, stafCommand, e.getMessage());
            }
        }
    }

    @Nullable
    static String trimStafCommand(@Nullable final String inParameter) {
        if(inParameter == null) {
            return null;
        }
        return inParameter.trim();
    }

    private void writeResponse(@NotNull HttpServletResponse inResponse, @NotNull String inStafCommand,
                               @NotNull String inStafResponse) throws IOException {
        inResponse.setContentType("text/html");
        inResponse.setStatus(HttpServletResponse.SC_OK);
        PrintWriter writer = inResponse.getWriter();
        // Both values are HTML-escaped before substitution, so markup in a command or result shows
        // as text. String.replace swaps every occurrence, and each placeholder appears once in the
        // template.
        writer.println(HTML_PAGE_TEMPLATE.replace(QUERY_PLACE_HOLDER, StringEscapeUtils.escapeHtml(inStafCommand))
                .replace(RESULT_PLACE_HOLDER, StringEscapeUtils.escapeHtml(inStafResponse)));
        writer.flush();
    }

    @NotNull
    private String processStafRequest(@NotNull final String inStafCommand) {
        IStafCommand command;
        try {
            // A new factory is built for every request from the servlet's bootstrap.
            Ecn4StafCommandFactory stafCommandFactory = new Ecn4StafCommandFactory(getBootstrap());
            command = stafCommandFactory.createCommand(inStafCommand);
        } catch(Exception e) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(e);
            }
            LOGGER.error(String.format("Error creating command >%s<: %s", inStafCommand, e.getMessage()));
            // Errors are returned as text framed by three dashes: an unknown command FOO yields
            // "---Unknown command >FOO<---".
            return "---Error creating command >" + inStafCommand + "<: " + e.getMessage() + "---";
        }
        if(command == null) {
            return "---Unknown command >" + inStafCommand + "<---";
        }

        try {
            final String result = command.execute();
            // A null result is shown as an empty result area.
            return result != null ? result : "";
        } catch(Exception e) {
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(e);
            }
            LOGGER.error(String.format("Error executing command >%s<: %s", inStafCommand, e.getMessage()));
            return "---Error executing command >" + inStafCommand + "<: " + e.getMessage() + "---";
        }
    }

    @SuppressWarnings({"unchecked"})
    private void logParameters(@NotNull Enumeration inParameterNames, @NotNull HttpServletRequest inRequest) {
        // Every parameter, including the submit button's and the type selector's, is logged at
        // INFO with its first value.
        while(inParameterNames.hasMoreElements()) {
            String name = (String) inParameterNames.nextElement();
            String value = inRequest.getParameter(name);
            if(LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("%s => %s", name, value));
            }
        }
    }

    private static final String COMMAND = "command";
    private static final String COMBO_TYPE = "type";
    private static final String QUERY = "query";
    /**
     * Gives "${query}", which marks where the echoed command goes in the textarea.
     */
    private static final String QUERY_PLACE_HOLDER = "${" + QUERY + "}";
    private static final String RESULT_PLACE_HOLDER = "${result}";
    /**
     * The form posts to the relative path query. The script adds the bordered format class to the
     * result block only when its text is not blank.
     */
    private static final String HTML_PAGE_TEMPLATE =
            "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\n" +
                    "    \"http://www.w3.org/TR/html4/loose.dtd\">\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "<style>\n" +
                    ".format\n" +
                    "{\n" +
                    "border: 3px rgb(70, 116, 234) solid;\n" +
                    "font-size: smaller;\n" +
                    "padding: 5px;\n" +
                    "}\n" +
                    "</style>\n" +
                    "<script type=\"text/javascript\">\n" +
                    "    function applyCss() {\n" +
                    "        var result = document.getElementById(\"result\");\n" +
                    "        var value = result.innerText;\n" +
                    "        if (!(value === undefined || value === null || value.trim() === '')) {\n" +
                    "            result.className = \"format\";\n" +
                    "        } else {\n" +
                    "        result.className = \"\";\n" +
                    "        }\n" +
                    "    }\n" +
                    "</script>\n" +
                    "<title>Debug</title>\n" +
                    "</head>\n" +
                    "<body onload=\"applyCss()\">\n" +
                    "<h2>Debug</h2>\n" +
                    "<table>\n" +
                    "<form id=\"command\" name=\"command\" action=\"query\" method=\"POST\" " +
                    "accept-charset=\"ISO-8859-1\">\n" +
                    "<tr>\n" +
                    "<td align=\"left\">\n" +
                    "<select name=\"type\" size=\"1\">\n" +
                    "<option>STAF</option>\n" +
                    "</select>\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td align=\"left\">\n" +
                    "<textarea name=\"command\" rows=\"10\" cols=\"80\">" + QUERY_PLACE_HOLDER + "</textarea>\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "<tr>\n" +
                    "<td align=\"left\">\n" +
                    "<input name=\"send\" type=\"submit\" value=\"Send Command\">\n" +
                    "<input name=\"reset\" type=\"reset\" value=\"Reset\">\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "</form>\n" +
                    "<tr>\n" +
                    "<td align=\"left\">\n" +
                    "<h4>Result: </h4>\n" +
                    "<pre id=\"result\">" + RESULT_PLACE_HOLDER + "</pre>\n" +
                    "</td>\n" +
                    "</tr>\n" +
                    "</table>\n" +
                    "</body>\n" +
                    "</html>";

    private static final Logger LOGGER = Logger.getLogger(DebugServlet.class);
}
