/*
 * Extends the non-null tuple chain to seven values. The constructor passes six values down through
 * Tuple6NotNullable and Tuple5NotNullable to the four-value base, and stores the seventh in its
 * own final field.
 */
package com.talbero.ecn4.util;

import org.jetbrains.annotations.NotNull;

public class Tuple7NotNullable<T, U, V, W, X, Y, Z> extends Tuple6NotNullable<T, U, V, W, X, Y> {
	public Tuple7NotNullable(@NotNull  T inFirst, @NotNull U inSecond, @NotNull V inThird, @NotNull W inForth, @NotNull X inFifth, @NotNull Y inSixth, @NotNull Z inSeventh) {
		super(inFirst, inSecond, inThird, inForth, inFifth, inSixth);
		_seventh = inSeventh;
	}

	@NotNull
	public Z getSeventh() {
		return _seventh;
	}

	@NotNull
	private final Z _seventh;
}
