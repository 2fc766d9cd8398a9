package com.talbero.ecn4.util;

import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.MemoryStream;
import com.talbero.community.message.Message;
import com.talbero.ecn4.ECN4BizFailureException;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.framework.util.BizFailure;
import com.talbero.xpscache.SharedMessageIds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper class to execute a communication flow with ECN4 in the same VM. The stream interface is
 * realized with a memory stream.
 *
 */
public abstract class AbstractLocalStreamProvider implements IStreamProvider {

	private static final Logger		LOGGER	= Logger.getLogger(AbstractLocalStreamProvider.class);

	@NotNull
	private final Ecn4Bootstrap		_ecn4Bootstrap;

	@NotNull
	private final MemoryStream		_memoryStream;

	/**
	 * Creates the stream provider.
	 *
	 * @param inEcn4Bootstrap The ECN4 bootstrap instance.
	 */
	public AbstractLocalStreamProvider(@NotNull Ecn4Bootstrap inEcn4Bootstrap) {
		_ecn4Bootstrap = inEcn4Bootstrap;
		_memoryStream = new MemoryStream();
	}

	/** {@inheritDoc} */
	@Override
	@NotNull
	public OutputStream getOutputStream() {
		// Each request must start from an empty buffer, otherwise bytes of the previous exchange
		// would be read as part of this request.
		_memoryStream.reset();
		return _memoryStream;
	}

	/**
	 * Gets the input stream but also executes the call to the handler. For more information refer
	 * to {@link #handleMessage(int, BentoNode)} and {@link #createErrorResponse(String)}.
	 *
	 * @return The input stream used to fetch the response from the handler.
	 */
	@Override
	@NotNull
	public InputStream getInputStream() throws IOException {
		// Reads back what the caller wrote through getOutputStream, so that must be called and
		// filled first.
		final DataInputStream readStream = _memoryStream.getReadStream();

		final Message requestMessage = new Message();
		requestMessage.receive(readStream, SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER);

		final BentoNode requestNode = new BentoNode();
		requestNode.readFromStream(requestMessage);

		final int requestMessageId = requestMessage.getMessageID();

		BentoNode responseNode;
		// Any handler failure, not only BizFailure, is turned into an error response, so the
		// caller always receives a well-formed reply message.
		try {
			responseNode = handleMessage(requestMessageId, requestNode);
		} catch (final Exception inException) {
			LOGGER.error(inException.getMessage(), inException);
			responseNode = createErrorResponse(inException.getMessage());
		}

		// Write the obtained response
		_memoryStream.reset();

		final int responseMessageId = getResponseMessageId(requestMessageId);
		final Message responseMessage = new Message(responseMessageId);
		responseNode.writeToStream(responseMessage);

		// Closing the data stream also closes the memory stream underneath; the read stream
		// fetched afterwards is still expected to return the written response.
		DataOutputStream dataOutputStream = null;
		try {
			dataOutputStream = new DataOutputStream(_memoryStream);
			responseMessage.send(dataOutputStream, SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER);
		} finally {
			if (dataOutputStream != null) {
				dataOutputStream.close();
			}
		}

		// The handler has already run by the time this returns, so calling getInputStream twice
		// would re-run it on the response bytes.
		return _memoryStream.getReadStream();
	}

	/**
	 * Closes the memory stream. This doesn't change the handling of the method
	 * {@link #handleMessage(int, BentoNode)}, so no other processing has to be done here.
	 *
	 * @throws IOException Unlikely.
	 */
	@Override
	public void close() throws IOException {
		_memoryStream.close();
	}

	/**
	 * Gets the ID to be associated with a response message.
	 *
	 * @param inRequestMessageId
	 * @return The ID for the response message.
	 */
	protected abstract int getResponseMessageId(int inRequestMessageId);

	/**
	 * Handles the incoming message by executing the appropriate handler. This method can also
	 * decide to return an empty node. The decision between an error response is left upon the
	 * implementing class.
	 *
	 * @param inMessageId The ID received.
	 * @param inRequestNode BentoNode associated with the message.
	 * @return The response node.
	 * @throws BizFailure to be thrown in case of validation errors.
	 */
	@NotNull
	protected abstract BentoNode handleMessage(int inMessageId, @NotNull BentoNode inRequestNode) throws BizFailure, ValidationException;

	/**
	 * Creates an error response.
	 *
	 * @param inMessage The message describing the failure.
	 * @return The error node.
	 */
	@NotNull
	protected abstract BentoNode createErrorResponse(@Nullable String inMessage);

	/**
	 * Compares a message id to an expected name.
	 *
	 * @param inMessageId The message id fetched from the request message.
	 * @param inExpectedName The expected name.
	 * @param inName The name fetched from the request node.
	 * @throws com.talbero.framework.util.BizFailure Throws if the names are different.
	 */
	protected void assertMessageId(final int inMessageId, @NotNull String inExpectedName, @NotNull String inName)
			throws BizFailure {
		// Only the names are compared; the id is used solely to make the error message readable.
		if (!inExpectedName.equals(inName)) {
			throw ECN4BizFailureException.create(String.format(
					"Message id '%d' expects request node name '%s' but gets '%s'.", inMessageId, inExpectedName, inName));
		}
	}

	/**
	 * Gets the {@link #_ecn4Bootstrap}.
	 *
	 * @return the {@link #_ecn4Bootstrap}
	 */
	@NotNull
	protected final Ecn4Bootstrap getEcn4Bootstrap() {
		return _ecn4Bootstrap;
	}

	/**
	 * Gets the context of the associated bootstrap.
	 *
	 * @return The context.
	 */
	@NotNull
	protected final IEcn4Context getContext() {
		return _ecn4Bootstrap.getContext();
	}

	/**
	 * Resolves a Pkey with an associated WorkInstruction.
	 *
	 * @param inPkey The pkey.
	 * @return The associated work instruction.
	 * @throws com.talbero.framework.util.BizFailure In case the WI couldn't be found.
	 */
	@NotNull
	protected final WorkInstruction getWorkInstruction(final long inPkey) throws BizFailure {
		// The lookup runs as a read action on the bootstrap context; any exception inside it
		// surfaces through the result rather than directly.
		final AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(getContext()) {
			@Override
			protected void run(ActionResult<WorkInstruction> inResult) {
				final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(AbstractLocalStreamProvider.this.getContext());
				final WorkInstruction workInstruction = workInstructionHandler.getWorkInstructionByFilter(
						new IWorkInstructionFilter() {
							@Override
							public boolean accept(WorkInstruction inCandidate) {
								final Long candidatePKey = inCandidate.getKey();
								// Uses a null-aware comparison because a candidate's key may be
								// null, and a null key never matches.
								return Ecn4Util.equalsAndNotNull(candidatePKey, inPkey);
							}
						}
				);
				inResult.setResultValue( workInstruction );
			}
		};

		final ActionResult<WorkInstruction> result = action.execute();
		// Rethrows a failure from the action before the null check, so a lookup error is not
		// reported as "not found".
		result.throwExceptionIfExists();

		final WorkInstruction workInstruction = result.getResultValue();
		if (workInstruction == null) {
			throw ECN4BizFailureException.create("Could not find WorkInstruction with Pkey " + inPkey);
		}

		return workInstruction;
	}
}
