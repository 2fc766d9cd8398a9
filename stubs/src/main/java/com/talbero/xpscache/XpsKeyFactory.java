// Stand-in for the cache library's XpsKeyFactory (not served by any registry).
package com.talbero.xpscache;

import org.jetbrains.annotations.NotNull;

/**
 * Builds the map key of a cached object: table id and cache key (the pkey), as "tableId:cacheKey",
 * e.g. "34:1234". Two objects have the same map key when they belong to the same table and have
 * the same cache key. See {@link IXpsObjectMetadata#getCacheMapKey()}.
 */
public final class XpsKeyFactory {

    private XpsKeyFactory() {
    }

    @NotNull
    public static String createXpsObjectKey(final int inTableId, final long inCacheKey) {
        return inTableId + ":" + inCacheKey;
    }
}
