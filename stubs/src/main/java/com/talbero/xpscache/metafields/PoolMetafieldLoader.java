// Stand-in for the cache library's PoolMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.PoolBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link PoolBizMetafield} under the entity name "Pool".
 */
public class PoolMetafieldLoader extends AbstractBizMetafieldLoader {

    public PoolMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "Pool", PoolBizMetafield.class);
    }
}
