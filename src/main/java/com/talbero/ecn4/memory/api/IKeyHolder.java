package com.talbero.ecn4.memory.api;

import com.talbero.ecn4.model.api.IDomainObject;

/**
 * This interface is a wrapper interface.
 *
 */
public interface IKeyHolder<T extends IDomainObject> extends Comparable<IKeyHolder<T>> {
  /**
   * Ordering of holders follows the natural order of this key.
   */
  Long getKey();
}
