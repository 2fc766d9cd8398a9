/*
 * Holds a datasource event whose kind, key, old value and new value are fixed at construction.
 * dispatch routes the event to the listener method matching its kind: handleInsert, handleUpdate
 * or handleDelete.
 */
package com.talbero.ecn4.datasource.impl;

import com.talbero.ecn4.datasource.api.EventKind;
import com.talbero.ecn4.datasource.api.IDataSourceEvent;
import com.talbero.ecn4.datasource.api.IDataSourceEventListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation class for IDataSourceEvent
 */
public class DataSourceEvent implements IDataSourceEvent {
	
	private final Object _oldValue;
	private final Object _newValue;
	private final EventKind _eventKind;
	private final Object _key;
	
	/**
	 * Constructor.
	 * @param inEventKind the associated EventKind
	 * @param inKey the key for the value
	 * @param inOldValue the old value
	 * @param inNewValue the new value
	 */
	public DataSourceEvent(@NotNull final EventKind inEventKind, @NotNull final Object inKey, 
			@Nullable final Object inOldValue, @Nullable final Object inNewValue) {
		super();
		_eventKind = inEventKind;
		_key = inKey;
		_oldValue = inOldValue;
		// Values are stored as given. Which of old and new is null depends on the kind; a delete
		// built by the bridge, for example, has no new value.
		_newValue = inNewValue;
	}
	
	@Override
	@Nullable
	public Object getOldValue() {
		return _oldValue;
	}
	
	@Override
	@Nullable
	public Object getNewValue() {
		return _newValue;
	}
	
	@Override
	@NotNull
	public String toString() {
		// The key is left out of this text; only the kind and the two values appear.
		final String format = String.format("%s event for %s -> %s", _eventKind, _oldValue, _newValue);
		return format;
	}
	
	@Override
	@NotNull
	public EventKind getEventKind() {
		return _eventKind;
	}

	@Override
	@NotNull
	public Object getKey() {
		return _key;
	}

	@Override
	public void dispatch(@NotNull final IDataSourceEventListener inDataSourceEventListener) {
		switch(_eventKind) {
		  case insert:
			  inDataSourceEventListener.handleInsert(this);
			  break;
		  case update:
			  inDataSourceEventListener.handleUpdate(this);
			  break;
		  case delete:
			  inDataSourceEventListener.handleDelete(this);
			  break;
		  // Not reachable with the three current kinds; a kind added later without a matching case
		  // ends here.
		  default:
			  throw new IllegalStateException(String.format("unsupported event kind >%s<", _eventKind));
		}
	}
}
