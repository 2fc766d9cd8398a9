/*
 * Wraps a string as the natural key of a SharedParameter. The constructor is private, so the
 * static get method is the only way to create one, and it builds a new instance on each call.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

public final class SharedParameterNaturalKey extends AbstractNaturalKey<SharedParameter> {

	public
	@Override
	@NotNull
	Class<SharedParameter> getDomainObjectClass() {
		return SharedParameter.class;
	}

	private SharedParameterNaturalKey(@NotNull final String inKey) {
		super(inKey);
	}

	@NotNull
	public static SharedParameterNaturalKey get(@NotNull final String inKey) {
		final SharedParameterNaturalKey value = new SharedParameterNaturalKey(inKey);
		return value;
	}
}
