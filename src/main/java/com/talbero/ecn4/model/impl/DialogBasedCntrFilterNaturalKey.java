/*
 * Natural key wrapping a string for DialogBasedCntrFilter; instances come only from get, which
 * builds a new key on every call without caching.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

public final class DialogBasedCntrFilterNaturalKey extends AbstractNaturalKey<DialogBasedCntrFilter>
{
	private DialogBasedCntrFilterNaturalKey(@NotNull String inKey)
	{
		super(inKey);
	}

	@NotNull
	@Override
	public Class<DialogBasedCntrFilter> getDomainObjectClass()
	{
		return DialogBasedCntrFilter.class;
	}

	@NotNull
	public static DialogBasedCntrFilterNaturalKey get(@NotNull String inKey)
	{
		DialogBasedCntrFilterNaturalKey value = new DialogBasedCntrFilterNaturalKey(inKey);

		return value;
	}
}
