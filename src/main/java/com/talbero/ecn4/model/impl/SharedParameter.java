/*
 * Gives a shared parameter a natural key built only from its name by
 * SharedParameterNaturalKey.get.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.ISharedParameter;

import org.jetbrains.annotations.NotNull;

public class SharedParameter extends AbstractSharedParameter implements ISharedParameter {

	@Override
	@NotNull
	public AbstractNaturalKey getNaturalKey() {
		return SharedParameterNaturalKey.get(getName());
	}
}
