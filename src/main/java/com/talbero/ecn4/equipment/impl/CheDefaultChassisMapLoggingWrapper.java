/*
 * Wraps another ICheDefaultChassisMap extension and forwards each call to it unchanged. Every call
 * is bracketed by logCall and logReturn from AbstractLoggingWrapper, so the entry and the exit are
 * both logged through the logger this class passes to the base class.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.ICheDefaultChassisMap;
import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;
import com.talbero.ecn4.model.impl.Che;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Logging wrapper for <tt>ICheDefaultChassisMap</tt> interface.
 *
 */
public final class CheDefaultChassisMapLoggingWrapper extends AbstractLoggingWrapper<ICheDefaultChassisMap>
    implements ICheDefaultChassisMap
{

  /**
   * Factory method.
   *
   * @param inExtension  extension being wrapped
   * @return logging wrapper
   */
  public static ICheDefaultChassisMap getInstance(final ICheDefaultChassisMap inExtension)
  {
    // Returns a new wrapper around the given extension on each call, so two calls give two
    // separate wrappers.
    return new CheDefaultChassisMapLoggingWrapper(inExtension);
  }

  /**
   * Constructor.
   *
   * @param inExtension  extension being wrapped
   */
  public CheDefaultChassisMapLoggingWrapper(final ICheDefaultChassisMap inExtension)
  {
    // LOGGER is declared further down, but as a static field it is set before any instance is
    // built, so the base class never receives null here.
    super(inExtension, LOGGER);
  }

  @Override
  public String getDefaultChassis(@Nullable final Che inChe)
  {
    // The finally block runs logReturn even when the wrapped call throws, so every logged entry
    // gets a matching exit.
    try
    {
      logCall();
      return getExtension().getDefaultChassis(inChe);
    }
    finally
    {
      logReturn();
    }
  }

  @Override
  @NotNull
  public IEcn4Context getContext()
  {
    // Same call and return bracketing as getDefaultChassis, here for reading the context.
    try
    {
      logCall();
      return getExtension().getContext();
    }
    finally
    {
      logReturn();
    }
  }

  @Override
  public void setContext(@NotNull final IEcn4Context inContext)
  {
    // The context is stored on the wrapped extension, not on this wrapper.
    try
    {
      logCall();
      getExtension().setContext(inContext);
    }
    finally
    {
      logReturn();
    }
  }

  /**
   * This logger is shared by every instance and handed to the base class by the constructor.
   */
  private static final Logger LOGGER = Logger.getLogger(CheDefaultChassisMapLoggingWrapper.class);
}
