/*
 * Extends the nullable tuple chain to seven values. The constructor hands six values to Tuple6,
 * which hands five to Tuple5. The seventh, which may be null, is kept here.
 */
package com.talbero.ecn4.util;

import org.jetbrains.annotations.Nullable;

public class Tuple7<T, U, V, W, X, Y, Z> extends Tuple6<T, U, V, W, X, Y> {
	public Tuple7(@Nullable  T inFirst, @Nullable U inSecond, @Nullable V inThird, @Nullable W inForth, @Nullable X inFifth, @Nullable Y inSixth, @Nullable Z inSeventh) {
		super(inFirst, inSecond, inThird, inForth, inFifth, inSixth);
		_seventh = inSeventh;
	}

	@Nullable
	public Z getSeventh() {
		return _seventh;
	}

	@Nullable
	private final Z _seventh;
}
