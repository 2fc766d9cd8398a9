/*
 * Wraps a string key as a natural key for WorkInstruction; the private constructor leaves get as
 * the only way in, and it builds a new instance on every call.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

@Deprecated
public class WorkInstructionNaturalKey extends AbstractNaturalKey<WorkInstruction> {

	private WorkInstructionNaturalKey(@NotNull final String inKey) {
		super(inKey);
	}

	@Override
	@NotNull
	public Class<WorkInstruction> getDomainObjectClass() {
		return WorkInstruction.class;
	}

	@NotNull
	public static WorkInstructionNaturalKey get(@NotNull final String inKey) {
		final WorkInstructionNaturalKey value = new WorkInstructionNaturalKey(inKey);
		return value;
	}

}
