package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

/**
 * Natural key of a WorkShift.
 */
public final class WorkShiftNaturalKey extends AbstractNaturalKey<WorkShift> {

	/**
	 * Default class constructor.
	 */
	private WorkShiftNaturalKey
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
	public Class<WorkShift> getDomainObjectClass() {
		return WorkShift.class;
	}

	/**
	 * Creates a new WorkShiftNaturalKey.
	 */
	@NotNull
	public static WorkShiftNaturalKey get
	(
			@NotNull final String inKey
	)
	{
		// Returns a new instance on every call.
		final WorkShiftNaturalKey value = new WorkShiftNaturalKey(inKey);
		return value;
	}
}
