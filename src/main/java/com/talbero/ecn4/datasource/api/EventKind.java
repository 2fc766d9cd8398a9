package com.talbero.ecn4.datasource.api;

/**
 * Enumeration for representing the kind of event.
 */
public enum EventKind {
	/**
	 * Constant names are lower case; asDataSourceEvent and dispatch switch on them directly.
	 */
	insert, delete, update;
}
