/*
 * Turns an incoming Mule message into datasource events and hands them to listeners. process reads
 * the message kind and key from inbound properties, builds an event with asDataSourceEvent and
 * calls the matching handler on each listener. The Mule event itself is returned unchanged.
 */
package com.talbero.ecn4.datasource.impl;

import com.talbero.ecn4.datasource.api.EventKind;
import com.talbero.ecn4.datasource.api.IDataSourceEvent;
import com.talbero.ecn4.datasource.api.IDataSourceEventListener;
import com.talbero.xpscache.esb.message.MessageKind;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.processor.MessageProcessor;

public abstract class AbstractMuleToEcn4Bridge implements MessageProcessor {

	@Nullable
	protected MuleEvent process(@NotNull final MuleEvent inEvent,
			final List<IDataSourceEventListener> inListeners)
			throws MuleException {
		final MuleMessage message = inEvent.getMessage();
		final String mkString = (String) message
				.getInboundProperty("Sparcs_MessageKind");
		// Enum valueOf throws IllegalArgumentException for an unknown kind name and
		// NullPointerException when the property is absent.
		final MessageKind mk = MessageKind.valueOf(mkString);
		final Object mkey = message.getInboundProperty("Sparcs_MessageKey");
		// A GET is rejected only inside the loop, so with an empty listener list it passes through
		// without error. A new event object is built for each listener.
		for (final IDataSourceEventListener listener : inListeners) {
			switch (mk) {
			case DELETE:
				listener.handleDelete(asDataSourceEvent(EventKind.delete,
						mkey, message.getPayload()));
				break;
			case INSERT:
				listener.handleInsert(asDataSourceEvent(EventKind.insert, mkey,
						message.getPayload()));
				break;
			case UPDATE:
				listener.handleUpdate(asDataSourceEvent(EventKind.update, mkey,
						message.getPayload()));
				break;
			case GET:
				throw new IllegalArgumentException(
						"GET is not supported by ecn4");
			}
		}
		return inEvent;
	}

	@NotNull
	protected IDataSourceEvent asDataSourceEvent(
			@NotNull final EventKind inEventKind, @NotNull final Object inKey,
			@NotNull final Object inSource) {
		// The payload fills the slots each kind has: delete keeps it as the old value and insert
		// as the new value. Update uses it for both, so old and new are the same object.
		switch (inEventKind) {
		case delete:
			return new DataSourceEvent(inEventKind, inKey, inSource, null);
		case insert:
			return new DataSourceEvent(inEventKind, inKey, null, inSource);
		case update:
			return new DataSourceEvent(inEventKind, inKey, inSource, inSource);
		default:
			throw new IllegalArgumentException("Unknown value for "
					+ inEventKind);
		}
	}

}
