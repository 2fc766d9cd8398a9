/*
 * Wraps a DefaultPdsSerialMessageFilter that is created once in the constructor and passes every
 * filter call to it unchanged. This lets the wrapped parser do all the work wherever an
 * AbstractMessageFilter is expected. init does nothing, and both name methods return a fixed
 * literal.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.xmlrdt.filters.DefaultPdsSerialMessageFilter;
import com.talbero.ecn4.xmlrdt.filters.impl.AbstractMessageFilter;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class MockSerialPdsFilter extends AbstractMessageFilter {
  private static final Logger LOGGER = Logger.getLogger(MockSerialPdsFilter.class);
  @NotNull
  private final DefaultPdsSerialMessageFilter _serialMessageParser;

  public MockSerialPdsFilter() {
    super();
    _serialMessageParser = new DefaultPdsSerialMessageFilter();
  }

  @NotNull
  @Override
  public Element filter(@NotNull final Element inElement, @NotNull final IStateContext inStateContext) throws StateMachineException {
    // Returns whatever the wrapped parser produces for the same element and state context. A
    // StateMachineException thrown by the parser propagates to the caller unchanged.
    return _serialMessageParser.filter(inElement, inStateContext);
  }

  @Override
  public void init() {
  }

  @NotNull
  @Override
  public String getName() {
    return "";
  }

  @NotNull
  @Override
  public String toLogString() {
    return "";
  }
}
