// Stand-in for the cache library's ContainerPositionMetafieldLoader (not served by any registry).
package com.talbero.xpscache.metafields;

import com.talbero.xpscache.ContainerPositionBizMetafield;

import org.jetbrains.annotations.NotNull;

/**
 * Declares the fields of {@link ContainerPositionBizMetafield} under the entity name "ContainerPosition".
 */
public class ContainerPositionMetafieldLoader extends AbstractBizMetafieldLoader {

    public ContainerPositionMetafieldLoader(@NotNull final String inSource) {
        super(inSource, "ContainerPosition", ContainerPositionBizMetafield.class);
    }
}
