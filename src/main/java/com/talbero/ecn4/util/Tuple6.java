/*
 * Builds a six-value tuple on top of Tuple5. The first five values go up the constructor chain,
 * and the sixth, which may be null, is kept here.
 */
package com.talbero.ecn4.util;

import org.jetbrains.annotations.Nullable;

public class Tuple6<T, U, V, W, X, Y> extends Tuple5<T, U, V, W, X> {
	public Tuple6(@Nullable  T inFirst, @Nullable U inSecond, @Nullable V inThird, @Nullable W inForth, @Nullable X inFifth, @Nullable Y inSixth) {
		super(inFirst, inSecond, inThird, inForth, inFifth);
		_sixth = inSixth;
	}

	@Nullable
	public Y getSixth() {
		return _sixth;
	}

	@Nullable
	private final Y _sixth;
}
