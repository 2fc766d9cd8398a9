// Stand-in for the cache library's IXpsObjectMetadata (not served by any registry).
package com.talbero.xpscache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The header of a cached object: which table (entity kind) it belongs to, its keys, version and
 * origin. See {@link XpsObjectMetadata} for the table ids and the key rules.
 */
public interface IXpsObjectMetadata {

    /** @return numeric table id, e.g. 32 for work instructions (see {@link XpsDbManagerId}) */
    int getTableId();

    /** @return the key the object is cached under inside its table: the pkey */
    long getCacheKey();

    /** @return table id and cache key as one string, see {@link XpsKeyFactory#createXpsObjectKey(int, long)} */
    @NotNull
    String getCacheMapKey();

    long getGkey();

    long getPkey();

    /** @return the key the planning server knows the object by: the pkey */
    long getSparcsKey();

    /** @return the display name of the object, e.g. a container's equipment id */
    @Nullable
    String getEntityName();

    int getObjectVersion();

    @NotNull
    Originator getOriginator();

    /** @return the change group the object is sent in, null when none was set */
    @Nullable
    Long getGroupId();

    /** @return true once the object has been marked as deleted */
    boolean isDeleted();
}
