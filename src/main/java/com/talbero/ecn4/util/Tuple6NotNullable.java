/*
 * Builds a six-value non-null tuple on Tuple5NotNullable. Five values go up the constructor chain,
 * and the sixth is stored here without a run-time null check.
 */
package com.talbero.ecn4.util;

import org.jetbrains.annotations.NotNull;

public class Tuple6NotNullable<T, U, V, W, X, Y> extends Tuple5NotNullable<T, U, V, W, X> {
	public Tuple6NotNullable(@NotNull  T inFirst, @NotNull U inSecond, @NotNull V inThird, @NotNull W inForth, @NotNull X inFifth, @NotNull Y inSixth) {
		super(inFirst, inSecond, inThird, inForth, inFifth);
		_sixth = inSixth;
	}

	@NotNull
	public Y getSixth() {
		return _sixth;
	}

	@NotNull
	private final Y _sixth;
}
