/*
 * Forwards every IAscCommandQueueExtension call to the wrapped extension, with logCall before it
 * and logReturn in a finally block. The return is logged even when the delegate throws. The
 * delegate is kept by AbstractLoggingWrapper and read back through getExtension.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.dbintf.api.IAscCommandQueueExtension;
import com.talbero.ecn4.extensions.impl.AbstractLoggingWrapper;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Ecn4 Extensions logging wrapper with all the logging aspect to an
 * instance of {@link com.talbero.ecn4.esb.dbintf.api.IAscCommandQueueExtension}
 */
public final class AscCommandQueueExtensionLoggingWrapper
    extends AbstractLoggingWrapper<IAscCommandQueueExtension>
    implements IAscCommandQueueExtension  {

  /**
   * Hands the delegate and a logger named for this class to AbstractLoggingWrapper.
   */
  public AscCommandQueueExtensionLoggingWrapper(@NotNull IAscCommandQueueExtension inAscAbortExtension) {
    super(inAscAbortExtension, LOGGER);
  }

  @Override
  public void init(@NotNull Map<String, Object> inResults) {
    // The same try/finally shape is used in each method, so logReturn runs even if logCall or the
    // delegate throws.
    try {
      logCall();
      getExtension().init(inResults);
    } finally {
      logReturn();
    }
  }

  @Override
  public Map<String, Object> execute(@NotNull IEcn4Context inContext) {
    try {
      logCall();
      return getExtension().execute(inContext);
    } finally {
      logReturn();
    }
  }

  @Override
  public Map<String, Object> onExecute(@NotNull IEcn4Context inContext) {
    try {
      logCall();
      return getExtension().onExecute(inContext);
    }  finally {
      logReturn();
    }
  }

  @NotNull
  @Override
  public IEcn4Context getContext() {
    try {
      logCall();
      return getExtension().getContext();
    } finally {
      logReturn();
    }
  }

  @Override
  public void setContext(@NotNull IEcn4Context inContext) {
    try {
      logCall();
      getExtension().setContext(inContext);
    } finally {
      logReturn();
    }
  }

  private static final Logger LOGGER =
      Logger.getLogger(AscCommandQueueExtensionLoggingWrapper.class);
}
