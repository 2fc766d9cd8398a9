// Stand-in for the framework's MetafieldIdFactory (not served by any registry).
package com.talbero.framework.metafields;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

/**
 * Makes {@link MetafieldId}s from field names. The same name always gives the same (and an equal) id.
 */
public final class MetafieldIdFactory {

    private MetafieldIdFactory() {
    }

    /**
     * @param inFieldId field name, e.g. "gKey"
     * @return the id of that field name
     */
    @NotNull
    public static MetafieldId valueOf(@NotNull final String inFieldId) {
        MetafieldId id = IDS.get(inFieldId);
        if (id == null) {
            final MetafieldId created = new MetafieldId(inFieldId);
            id = IDS.putIfAbsent(inFieldId, created);
            if (id == null) {
                id = created;
            }
        }
        return id;
    }

    private static final ConcurrentMap<String, MetafieldId> IDS = new ConcurrentHashMap<String, MetafieldId>();
}
