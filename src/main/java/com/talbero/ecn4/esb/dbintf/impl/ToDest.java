/*
 * Handles a to-destination report by changing nothing: execute opens no write action and returns
 * the inherited results map, wrapped read-only.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.dbintf.api.IToDestAscCommandQueueUpdate;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ToDest  extends AbstractCommandQueueUpdate implements IToDestAscCommandQueueUpdate {

  public ToDest(@NotNull final Map<String, Object> inResults) {
    super(inResults);
  }

  @Override
  public Map<String, Object> execute(@NotNull final IEcn4Context inContext) {
    //TODO use AbstractWriteAction if needed
    return Collections.unmodifiableMap(_resultsMap);
  }
}
