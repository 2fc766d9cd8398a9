/*
 * Wraps a Long WorkInstruction key so it can be sorted and used in hash-based collections.
 * Instances come only from the static get factory, which builds a new object on each call, so
 * holders must be compared with equals rather than ==.
 */
package com.talbero.ecn4.memory.api;

import com.talbero.ecn4.model.impl.WorkInstruction;

import org.jetbrains.annotations.NotNull;

public class WorkInstructionKeyHolder implements IKeyHolder<WorkInstruction> {
  @Override
  public Long getKey() {
    return _id;
  }

  @Override
  public String toString() {
    return _id.toString();
  }

  private WorkInstructionKeyHolder(@NotNull final Long inId) {
    _id = inId;
  }

  public static WorkInstructionKeyHolder get(@NotNull final Long inId) {
    return new WorkInstructionKeyHolder(inId);
  }

  @Override
  public int compareTo(final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder) {
    // Orders by key value, so keys 5 and 7 give a negative result; the other holder only needs to
    // be an IKeyHolder, whereas equals also requires the same class.
    return getKey().compareTo(inWorkInstructionIKeyHolder.getKey());
  }

  @Override
  public boolean equals(final Object inO) {
    if (this == inO) {
      return true;
    }
    if (inO == null || getClass() != inO.getClass()) {
      return false;
    }
    final WorkInstructionKeyHolder o1 = (WorkInstructionKeyHolder) inO;
    return getKey() != null ? getKey().equals(o1.getKey()) : o1.getKey() == null;
  }

  @Override
  public int hashCode() {
    return getKey() != null ? getKey().hashCode() : 0;
  }

  private final Long _id;
}
