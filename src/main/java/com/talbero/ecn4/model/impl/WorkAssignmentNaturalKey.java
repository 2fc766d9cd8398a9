/*
 * Natural key that resolves to a WorkAssignment; instances are made only through the static get,
 * because the constructor is private.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

public final class WorkAssignmentNaturalKey
		extends AbstractNaturalKey<WorkAssignment> {
	private WorkAssignmentNaturalKey(@NotNull final String inKey) {
		super(inKey);
	}
	
	@NotNull
	@Override
	public Class<WorkAssignment> getDomainObjectClass() {
		return WorkAssignment.class;
	}
	
	@NotNull
	public static WorkAssignmentNaturalKey get(@NotNull final String inKey) {
		final WorkAssignmentNaturalKey value = new WorkAssignmentNaturalKey(inKey);
		return value;
	}
}
