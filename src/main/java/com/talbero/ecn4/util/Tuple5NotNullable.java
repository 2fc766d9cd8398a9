/*
 * Adds a fifth value to the non-null four-value tuple. The first four go to the parent constructor
 * and the fifth is stored in this class's own final field.
 */
package com.talbero.ecn4.util;

import org.jetbrains.annotations.NotNull;

public class Tuple5NotNullable<T, U, V, W, X> extends QuadrupleNotNullableValue<T, U, V, W> {
	public Tuple5NotNullable(@NotNull  T inFirst, @NotNull U inSecond, @NotNull V inThird, @NotNull W inForth, X inFifth) {
		super(inFirst, inSecond, inThird, inForth);
		_fifth = inFifth;
	}

	@NotNull
	public X getFifth() {
		return _fifth;
	}

	@NotNull
	private final X _fifth;
}
