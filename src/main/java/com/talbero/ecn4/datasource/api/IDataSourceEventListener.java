package com.talbero.ecn4.datasource.api;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * Listens to datasource events.
 */
public interface IDataSourceEventListener extends EventListener {

	/**
	 * Called when an object was inserted.
	 * 
	 * @param inEvent
	 *            the associated event
	 */
	void handleInsert(@NotNull IDataSourceEvent inEvent);

	/**
	 * Called when an object was updated.
	 * 
	 * @param inEvent
	 *            the associated event
	 */
	void handleUpdate(@NotNull IDataSourceEvent inEvent);

	/**
	 * Called when an object was deleted.
	 * 
	 * @param inEvent
	 *            the associated event
	 */
	void handleDelete(@NotNull IDataSourceEvent inEvent);

}
