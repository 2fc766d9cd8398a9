package com.talbero.ecn4.bento;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class represents simple implementation of {@link IBentoRequestProcessorProvider}. The only one simple thing,
 * which this class does is iterating through all available processors registered with it, to find corresponding
 * {@link IBentoRequestProcessor}
 */
public final class DefaultBentoRequestProcessorProvider implements IBentoRequestProcessorProvider {

  @NotNull
  private final List<IBentoRequestProcessor> _processors;

  /**
   * The list is copied, so later changes to the caller's list do not affect lookups.
   */
  public DefaultBentoRequestProcessorProvider(@NotNull List<IBentoRequestProcessor> inProcessors) {
    _processors = new ArrayList<>(inProcessors);
  }

  @Override
  @Nullable
  public IBentoRequestProcessor findRequestProcessor(@NotNull BentoNodeEnvelope inRequestEnvelope) {
    // The first processor whose accept returns true wins, so registration order decides which
    // processor handles overlapping requests. Null is returned when none accepts.
    for (IBentoRequestProcessor processor : _processors) {
      if (processor.accept(inRequestEnvelope)) {
        return processor;
      }
    }
    return null;
  }

  @Override
  public int getRequestProcessorSize() {
    return _processors.size();
  }
}
