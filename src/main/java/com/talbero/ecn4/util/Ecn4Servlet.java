package com.talbero.ecn4.util;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Abstract base class for all Ecn4-related servlets for defined context.
 */
public abstract class Ecn4Servlet extends HttpServlet {
  /**
   * The initial parameter key publishing the servlet's container {@link com.talbero.ecn4.Ecn4Bootstrap}.
   */
  @SuppressWarnings({"HardCodedStringLiteral"})
  @NonNls
  public final static String ECN4_BOOTSTRAP = "ECN4_BOOTSTRAP";

  @NotNull
  protected final IEcn4Context getContext() {
    return getBootstrap().getContext();
  }

  @NotNull
  protected final Ecn4Bootstrap getBootstrap() {
    final ServletContext servletContext = getServletContext();
    // Set by Ecn4HttpBootstrap when the context is created; a servlet in a context not created
    // there gets null.
    final Ecn4Bootstrap ecn4Bootstrap = (Ecn4Bootstrap) servletContext.getAttribute(ECN4_BOOTSTRAP);
    return ecn4Bootstrap;
  }
}
