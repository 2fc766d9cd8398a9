/*
 * Default ASC abort extension: execute only logs at info level and returns the shared results map
 * itself, not the read-only view the other command-queue updates return.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.IEcn4Context;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DefaultAscAbortExtensionProcessor extends AbstractCommandQueueUpdate {
  private static final Logger LOGGER = Logger.getLogger(DefaultAscAbortExtensionProcessor.class);
  @Override
  public Map<String, Object> execute(@NotNull IEcn4Context inContext) {
    if(LOGGER.isInfoEnabled()) {
      LOGGER.info("Executing DefaultAscAbortExtension");
    }
    // Default implementation does nothing besides logging
    return _resultsMap;
  }
}
