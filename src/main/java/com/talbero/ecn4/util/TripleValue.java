/*
 * Holds three values, any of which may be null, that are set once in the constructor and read back
 * through getters. The class and its fields are final, so a built instance cannot be reassigned.
 */
package com.talbero.ecn4.util;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.Nullable;

@Immutable
public final class TripleValue<T, U, V> {
	@Nullable
	private final T _first;

	@Nullable
	private final U _second;

	@Nullable
	private final V _third;

	public TripleValue(@Nullable T inFirst, @Nullable U inSecond, @Nullable V inThird) {
		_first = inFirst;
		_second = inSecond;
		_third = inThird;
	}

	@Nullable
	public T getFirst() {
		return _first;
	}

	@Nullable
	public U getSecond() {
		return _second;
	}

	@Nullable
	public V getThird() {
		return _third;
	}
}
