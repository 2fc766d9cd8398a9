package com.talbero.ecn4.memory.api;

import com.talbero.ecn4.model.api.IDomainObject;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * This interface is used to provide a method to extract the index key from a domain object.
 *
 */
public interface IIndexKeyExtractor<T extends IDomainObject, K> {
  /**
   * A set is returned so that one object can be filed under several keys, or under none if the set
   * is empty.
   */
  @NotNull Set<K> getKey(@NotNull final T inDomainObject);
}
