/*
 * Maps names to converters that read or write one value of a domain object, kept in a HashMap that
 * subclasses fill through addMapping. getValue and setValue look the name up and delegate to its
 * converter, so a name must be added before use; an unregistered name throws
 * IllegalArgumentException quoting the name and the map name.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.model.api.IDomainObject;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class AbstractSparcsNamingConvention<T extends IDomainObject> implements ISparcsNamingConvention<T> {

	@NotNull
	private final String _mapName;
	@NotNull
	private final Map<String, IConverter<T>> _map;

	/**
	 *
	 * @param inMapName Only used on error messages to better describe the error.
	 */
	protected AbstractSparcsNamingConvention(@NotNull String inMapName) {
		_mapName = inMapName;
		_map = new HashMap<String, IConverter<T>>();
	}

	protected void addMapping(@NotNull String inSparcsName, @NotNull IConverter<T> inConverter) {
		// Checking first keeps the first converter for a name, since HashMap.put would otherwise
		// replace it silently.
		if (containsMapping(inSparcsName)) {
			throw new IllegalArgumentException("Duplicate name: " + inSparcsName);
		}

		_map.put(inSparcsName, inConverter);
	}

	@Override
	public boolean containsMapping(@NotNull String inSparcsName) {
		return _map.containsKey(inSparcsName);
	}

	/**
	 *
	 * @param inDomainObject
	 * @param inSparcsName
	 * @return the value delivered by the converter of the mapping
	 * @throws IllegalArgumentException if no such mapping is defined
	 */
	@Override
	@Nullable
	public Object getValue(@NotNull T inDomainObject, @NotNull String inSparcsName) {

		// Without this check an unknown name would make _map.get return null, and the call below
		// would fail with a NullPointerException instead of a descriptive message.
		if (!containsMapping(inSparcsName)) {
			throw new IllegalArgumentException(
					"Mapping '" + inSparcsName + "' is not defined for entity '" + _mapName + "'");
		}

		return _map.get(inSparcsName).getValue(inDomainObject);
	}

	@Override
	public void setValue(@NotNull T inDomainObject, @NotNull String inSparcsName, @Nullable String inValue) {

		if (!containsMapping(inSparcsName)) {
			throw new IllegalArgumentException(
					"Mapping '" + inSparcsName + "' is not defined for entity '" + _mapName + "'");
		}

		_map.get(inSparcsName).setValue(inDomainObject, inValue);
	}
}
