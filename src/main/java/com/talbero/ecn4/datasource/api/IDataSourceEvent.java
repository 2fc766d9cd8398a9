package com.talbero.ecn4.datasource.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for generic datasource events.
 */
public interface IDataSourceEvent {

	/**
	 * Getter for old value.
	 * 
	 * @return the old value
	 */
	@Nullable
	Object getOldValue();

	/**
	 * Get the new value.
	 * 
	 * @return the new value
	 */
	@Nullable
	Object getNewValue();

	/**
	 * The EventKind associated with this event.
	 * 
	 * @return the EventKind for this event.
	 */
	@NotNull
	EventKind getEventKind();

	/**
	 * Identifies the changed object; never null.
	 */
	@NotNull
	Object getKey();

	/**
	 * Calls the listener method matching getEventKind.
	 */
	void dispatch(@NotNull IDataSourceEventListener inDataSourceEventListener);
}
