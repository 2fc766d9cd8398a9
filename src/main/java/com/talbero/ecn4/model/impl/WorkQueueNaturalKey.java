package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Natural key of a WorkQueue.
 */
public final class WorkQueueNaturalKey extends AbstractNaturalKey<WorkQueue> {

  /**
   * Default class constructor.
   */
  private WorkQueueNaturalKey
  (
      @NotNull final String inKey
  ) 
  {
    super(inKey);
  }

  /**
   * Get domain object class
   */
  @Override
  @NotNull
  public Class<WorkQueue> getDomainObjectClass() {
    return WorkQueue.class;
  }

  /**
	 * Creates a new WorkQueueNaturalKey.
	 */
	@NotNull
	public static WorkQueueNaturalKey get
	(
		@NotNull final String inKey
	)
	{
		// Returns a new instance on every call.
		final WorkQueueNaturalKey value = new WorkQueueNaturalKey(inKey);
		return value;
	}
}
