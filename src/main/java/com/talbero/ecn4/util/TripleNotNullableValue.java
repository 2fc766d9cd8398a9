/*
 * Holds three values that are fixed at construction and returned unchanged by getters. The
 * @NotNull marks state that none of the three may be null, but the constructor stores its
 * arguments without checking them.
 */
package com.talbero.ecn4.util;

import net.jcip.annotations.Immutable;

import org.jetbrains.annotations.NotNull;

@Immutable
public final class TripleNotNullableValue<T, U, V> {
	@NotNull
	private final T _first;

	@NotNull
	private final U _second;

	@NotNull
	private final V _third;

	public TripleNotNullableValue(@NotNull T inFirst, @NotNull U inSecond, @NotNull V inThird) {
		_first = inFirst;
		_second = inSecond;
		_third = inThird;
	}

	@NotNull
	public T getFirst() {
		return _first;
	}

	@NotNull
	public U getSecond() {
		return _second;
	}

	@NotNull
	public V getThird() {
		return _third;
	}
}
