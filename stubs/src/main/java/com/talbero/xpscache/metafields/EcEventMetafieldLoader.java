// Stand-in for the cache library's EcEventMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.EcEventBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link EcEventBizMetafield} under the entity name "EcEvent".
 */
public class EcEventMetafieldLoader extends AbstractBizMetafieldLoader {

    public EcEventMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "EcEvent", EcEventBizMetafield.class);
    }
}
