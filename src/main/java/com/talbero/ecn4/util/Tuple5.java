/*
 * Extends the four-value nullable tuple with a fifth value that may also be null. The first four
 * go to the parent constructor and the fifth is kept here.
 */
package com.talbero.ecn4.util;

import org.jetbrains.annotations.Nullable;

public class Tuple5<T, U, V, W, X> extends QuadrupleValue<T, U, V, W> {
	public Tuple5(@Nullable  T inFirst, @Nullable U inSecond, @Nullable V inThird, @Nullable W inForth, @Nullable X inFifth) {
		super(inFirst, inSecond, inThird, inForth);
		_fifth = inFifth;
	}

	@Nullable
	public X getFifth() {
		return _fifth;
	}

	@Nullable
	private final X _fifth;
}
