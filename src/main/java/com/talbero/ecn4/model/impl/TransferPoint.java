/*
 * Identifies a transfer point by a natural key built from its name.
 */
package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

public class TransferPoint extends AbstractTransferPoint {

	@Override
	@NotNull
	public TransferPointNaturalKey getNaturalKey() {
		return TransferPointNaturalKey.get(getName());
	}

}
