/*
 * Answers GET requests with a minimal HTML page whose heading shows the four cache scope
 * coordinates taken from the application settings, joined by slashes.
 */
package com.talbero.ecn4.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;

/**
 * Simple diagnostic servlet printing the four cache scope coordinates as an HTML page.
 * <pre class="brush: xml">{@code
 <servlet>
 <servlet-name>echo</servlet-name>
 <servlet-class>com.talbero.ecn4.util.EchoServlet</servlet-class>
 </servlet>

 <servlet-mapping>
 <servlet-name>echo</servlet-name>
 <url-pattern>/echo</url-pattern>
 </servlet-mapping>
 * }</pre>
 */
public final class EchoServlet extends Ecn4Servlet {

    /**
     * The coordinates are looked up again on every request; the servlet keeps no state of its own.
     */
    protected void doGet(@NotNull final HttpServletRequest inRequest, @NotNull final HttpServletResponse inResponse)
                                                                                                            throws IOException {
        // Indices 0 to 3 are read below, so an array shorter than four entries would raise
        // ArrayIndexOutOfBoundsException.
        final String[] coords = Ecn4Util.getCacheScopeCoordinates(getContext().getAppSettings());
        // The content type is set before getWriter is called, because the servlet API uses it then
        // to choose the writer's character encoding.
        inResponse.setContentType("text/html");
        inResponse.setStatus(HttpServletResponse.SC_OK);
        final PrintWriter writer = inResponse.getWriter();
        writer.println("<html><head><title>ECN4 Configuration</title></head><body>");
        // For coordinates a, b, c and d the heading reads "ECN4: a/b/c/d".
        writer.println(String.format("<h1>ECN4: %s/%s/%s/%s</h1>", coords[0], coords[1], coords[2], coords[3]));
        writer.println("</body></html>");
        writer.flush();
    }
}
