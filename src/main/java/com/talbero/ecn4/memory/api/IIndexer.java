package com.talbero.ecn4.memory.api;

import org.jetbrains.annotations.NotNull;

/**
 * Builds or clears a derived lookup over the domain model.
 */
public interface IIndexer {
  /**
   * Indexes the domain model
   */
  void index();

  /**
   * Clear index
   */
  void destroy();

  /**
   * Get a descriptive name for the index
   */
  @NotNull String getName();
}
