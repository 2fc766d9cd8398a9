/*
 * Answers ping requests in-process instead of over a connection. handleMessage builds a
 * ping-response node that echoes the request's message with result 0, and createErrorResponse
 * builds one with result -1 and the error text. The response message id is the request id
 * unchanged, and getInputStream always throws, so nothing may read this provider as a stream.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.util.AbstractLocalStreamProvider;
import com.talbero.framework.util.BizFailure;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LocalEcn4StandardMessageStreamProvider extends AbstractLocalStreamProvider {

	LocalEcn4StandardMessageStreamProvider(Ecn4Bootstrap inBootstrap) {
		super(inBootstrap);

	}

	@Override
	protected int getResponseMessageId(int inRequestMessageId) {
		// A response with request id 7 is therefore tagged with id 7.
		return inRequestMessageId;
	}

	@NotNull
	@Override
	public InputStream getInputStream() throws IOException {
		throw new IOException("local ping not supported...");
	}

	@NotNull
	@Override
	protected BentoNode handleMessage(int inRequestMessageId, @NotNull BentoNode inRequestNode) throws BizFailure {
		// The thread name detail goes into the log context only for this request, and the finally
		// block removes it even when reading the request throws.
		MDC.put("ThreadNameDetail", "Ecn4PingRequestProcessor");
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Processing ecn4 bento ping request...");
		}

		BentoNode responseNode = new BentoNode(PING_RESPONSE);
		try {
			// The message is copied to the response as read, so a request carrying "hello" gets
			// "hello" back with result 0.
			String messageValue = inRequestNode.getString("message");
			responseNode.addInteger("result", 0);
			responseNode.addString("message", messageValue);
		} finally {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("...processed enc4 bento ping request");
			}

			MDC.remove("ThreadNameDetail");
		}

		return responseNode;
	}

	@Override
	@NotNull
	protected BentoNode createErrorResponse(@Nullable String inMessage) {
		BentoNode pingErrorResponse = new BentoNode(PING_RESPONSE);
		pingErrorResponse.addInteger("result", -1);
		// inMessage may be null and is stored as given under error-message.
		pingErrorResponse.addString("error-message", inMessage);
		return pingErrorResponse;
	}

	private static final Logger LOGGER = Logger.getLogger(LocalEcn4StandardMessageStreamProvider.class);

	private static final String PING_RESPONSE = "ping-response";

}
