/*
 * Translates between cache table names and ids. It consults the mappings given to the constructor
 * first and falls back to XpsDbManagerId for anything they lack.
 */
package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.cache.api.ICacheTableManager;
import com.talbero.xpscache.XpsDbManagerId;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * XPS cache utility that maps XPS table ids to their corresponding names and the other way around.
 */
public final class CacheTableManager implements ICacheTableManager {

    /**
     * Copy of the supplied mappings and its inverse, both built once in the constructor and never
     * changed afterwards.
     */
    private final Map<String, Integer> _defaultMappings;
    private final Map<Integer, String> _defaultMappingsReverse;

    public CacheTableManager(@NotNull final Map<String, Integer> inDefaultMappings) {
        _defaultMappings = new HashMap<String, Integer>(inDefaultMappings);
        _defaultMappingsReverse = new HashMap<Integer, String>();
        Collection<Integer> values = _defaultMappings.values();
        // The inverse map needs unique ids. For {"A"=1, "B"=1} the values collection has size 2
        // but its set has size 1, so construction fails instead of one name silently replacing the
        // other.
        if (values.size() != new HashSet<Integer>(values).size()) {
            throw new IllegalArgumentException("map must not contain duplicate table ids >" + inDefaultMappings + "<");
        }
        Set<Map.Entry<String, Integer>> stringIntegerEntries = _defaultMappings.entrySet();
        for (Map.Entry<String, Integer> entry : stringIntegerEntries) {
            _defaultMappingsReverse.put(entry.getValue(), entry.getKey());
        }
    }

    @Override
    public int getTableId(@NotNull final String inTableName) {
        Integer tableId = _defaultMappings.get(inTableName);
        // A name missing from the supplied mappings is looked up in XpsDbManagerId, so any name
        // that class knows can be resolved.
        return tableId == null ? XpsDbManagerId.getTableId(inTableName) : tableId;
    }

    @Override
    @NotNull
    public String getTableName(final int inTableId) {
        String tableName = _defaultMappingsReverse.get(inTableId);
        return tableName == null ? XpsDbManagerId.getTableName(inTableId) : tableName;
    }
}
