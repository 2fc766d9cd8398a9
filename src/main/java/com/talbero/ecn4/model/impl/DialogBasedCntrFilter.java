/*
 * Dialog-based container filter whose natural key is built from its name; the protected
 * constructor limits creation to subclasses and same-package code.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IDialogBasedCntrFilter;

import org.jetbrains.annotations.NotNull;

public class DialogBasedCntrFilter extends AbstractDialogBasedCntrFilter implements IDialogBasedCntrFilter
{
	/**
	 * Default constructor
	 */
	protected DialogBasedCntrFilter()
	{
	}

	@NotNull
	@Override
	public AbstractNaturalKey getNaturalKey()
	{
		return DialogBasedCntrFilterNaturalKey.get(getName());
	}

}
