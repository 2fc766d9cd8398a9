/*
 * Checks an incoming message header against one message ID fixed at construction, and rejects any
 * other ID with an IOException whose text gives both values.
 */
package com.talbero.ecn4.util;

import com.talbero.community.message.IMessageHeaderValidator;

import java.io.DataInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public final class DefaultMessageHeaderValidator implements IMessageHeaderValidator {

	private final int _expectedMessageId;

	public DefaultMessageHeaderValidator (final int inExpectedMessageId) {
		_expectedMessageId = inExpectedMessageId;
	}

	@Override
	public void validateHeader (final int inMessageDataLength, final int inMessageId, @NotNull final DataInputStream inInputStream) throws IOException {
		// Only the ID is compared; the data length and stream are not used, so nothing is read
		// from the stream.
		if (inMessageId != _expectedMessageId) {
			final String errorMessage = String.format ("Invalid message ID: expected %s but was %s", _expectedMessageId, inMessageId);
			throw new IOException (errorMessage);
		}
	}
}
